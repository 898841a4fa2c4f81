/*
 * Models an installment of an order that can be marked paid against a matching receivable and that
 * accrues simple daily interest once overdue. An installment is identified by its code together
 * with its order code. applyInterest relies on isOverdue, which requires a due date unless the
 * installment is already paid. All state round-trips through an Android Parcel in a fixed field
 * order.
 */
package app.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

import app.contract.Billable;
import app.util.CurrencyFormatter;

public final class Installment implements Parcelable, Billable {

    public int code;
    public int orderCode;
    public double nominalValue;
    public double principal;
    /**
     * interest and total stay 0 after construction until applyInterest fills them, because the
     * constructor sets neither.
     */
    public double interest;
    public double total;
    public Date dueDate;
    public String label;
    public char status;
    public boolean paid;

    public Installment(final int code, final int orderCode, final double nominalValue, final double principal, final Date dueDate, final String label, final char status) {
        this.code = code;
        this.orderCode = orderCode;
        this.nominalValue = nominalValue;
        this.principal = principal;
        this.dueDate = dueDate;
        this.label = label;
        this.status = status;
        paid = false;
    }

    /**
     * A paid installment is never overdue; otherwise a due date is required. Because both dates
     * are reduced to yyyyMMdd integers, an installment due today is not overdue; only a strictly
     * earlier calendar day makes it overdue.
     */
    @SuppressLint("SimpleDateFormat")
    public boolean isOverdue() {
        if (paid)
            return false;
        if (dueDate == null)
            throw new NullPointerException("A data da parcela não existe!");
        // compares calendar days only, as yyyyMMdd numbers
        int fmtNow = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        int fmtDueDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(dueDate));
        return fmtDueDate < fmtNow;
    }

    /**
     * Sets paid and returns true only when the receivable's source is an Installment with the same
     * code and order code. A null receivable or any other source returns false and leaves paid as
     * it was, so this never resets a paid installment.
     */
    public boolean settleWith(final Receivable receivable) {
        if (receivable != null) {
            Installment installment = receivable.source instanceof Installment
                    ? (Installment) receivable.source
                    : null;
            if (installment != null && installment.code == code && installment.orderCode == orderCode) {
                return (paid = true);
            }
        }
        return false;
    }

    /**
     * The rate is a percentage of the principal charged per overdue day. For example, principal
     * 200 at rate 1 gives a daily amount of 2, so three days late gives interest 6 and total 206.
     * Negative rates throw. A zero rate, a missing due date, a due date not yet passed, or a paid
     * installment sets interest to 0 and total to principal.
     */
    public void applyInterest(final double interestRate) {
        if (interestRate < 0)
            throw new IllegalArgumentException("A taxa de juros é inválida!");
        // Checking dueDate first keeps isOverdue from throwing for an unpaid installment with no
        // due date.
        if (dueDate != null && isOverdue() && interestRate != 0) {
            // simple daily interest for each day past the due date
            double dailyInterest = interestRate * principal / 100;
            // Days.daysBetween counts whole days between the due instant and now, so the count
            // also depends on the time of day stored in dueDate.
            int numberOfDays = Days.daysBetween(new DateTime(dueDate), new DateTime(new Date())).getDays();
            double interestAmount = CurrencyFormatter.round(dailyInterest * numberOfDays);
            interest = interestAmount;
            total = principal + interestAmount;
        } else {
            interest = 0;
            total = principal;
        }
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality, like hashCode, uses only code and orderCode, so installments with different
     * amounts, status or paid flags still compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Installment))
            return false;
        Installment other = (Installment) obj;
        if (code != other.code)
            return false;
        return orderCode == other.orderCode;
    }

    /**
     * Boxes the char status into a Character for callers.
     */
    public Character getStatus() {
        return status;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        result = prime * result + orderCode;
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public Installment(Parcel in) {
        code = in.readInt();
        orderCode = in.readInt();
        nominalValue = in.readDouble();
        principal = in.readDouble();
        interest = in.readDouble();
        total = in.readDouble();
        long tmpDueDate = in.readLong();
        // -1 is the value writeToParcel writes for a null due date.
        dueDate = tmpDueDate == -1 ? null : new Date(tmpDueDate);
        label = in.readString();
        // The status is written as an int, so it is narrowed back to a char here.
        status = (char) in.readInt();
        paid = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(orderCode);
        dest.writeDouble(nominalValue);
        dest.writeDouble(principal);
        dest.writeDouble(interest);
        dest.writeDouble(total);
        dest.writeLong(dueDate != null ? dueDate.getTime() : -1L);
        dest.writeString(label);
        dest.writeInt(status);
        dest.writeByte((byte) (paid ? 1 : 0));
    }

    public static final Creator<Installment> CREATOR = new Creator<Installment>() {
        @Override
        public Installment createFromParcel(Parcel in) {
            return new Installment(in);
        }

        @Override
        public Installment[] newArray(int size) {
            return new Installment[size];
        }
    };
}
