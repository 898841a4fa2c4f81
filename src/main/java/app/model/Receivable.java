/*
 * Records one payment against a Billable source, an Installment or an Order, split into principal
 * and cheque amounts with an optional discount and interest. validateReceipt checks a proposed
 * payment against an installment before a Receivable is built. The balance methods compare what
 * was paid with interest plus principal for installments, or with netTotal for orders. isUnderpaid
 * and getBalance cast any non-Installment source to Order, so for them the source must be one of
 * those two types.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import app.contract.Billable;
import app.exception.InvalidReceivableException;
import app.util.CurrencyFormatter;

public final class Receivable implements Parcelable {

    public Billable source;
    public double principalPaid;
    public double chequePaid;
    public double discountValue;
    public double interest;
    public Date date;
    public int sequence;
    public char type;

    public static final class ReceivableCodes {
        public static final Character installmentCode = 'P';
        public static final Character entryCode = 'E';
    }

    /**
     * Leaves discountValue, interest, sequence and type at their zero defaults.
     */
    public Receivable(final Billable source, final double principalPaid, final double chequePaid, final Date date) {
        this.source = source;
        this.principalPaid = principalPaid;
        this.chequePaid = chequePaid;
        this.date = date;
    }

    public Receivable(final Billable source, final double principalPaid, final double chequePaid, final double discountValue, final double interest, final Date date, final int sequence, final char type) {
        this.source = source;
        this.principalPaid = principalPaid;
        this.chequePaid = chequePaid;
        this.interest = interest;
        this.discountValue = discountValue;
        this.date = date;
        this.sequence = sequence;
        this.type = type;
    }

    /**
     * Interest is taken from an Installment source and rounded. For any other source it stays 0.
     */
    public Receivable(final Billable source, final double principalPaid, final double chequePaid, final double discountValue, final Date date, final int sequence, final char type) {
        this.source = source;
        this.principalPaid = principalPaid;
        this.chequePaid = chequePaid;
        if (source instanceof Installment)
            this.interest = CurrencyFormatter.round(((Installment) source).interest);
        this.discountValue = discountValue;
        this.date = date;
        this.sequence = sequence;
        this.type = type;
    }

    public static void validateReceipt(
            final Installment i,
            final double principalPaid,
            final double chequePaid,
            final double discount,
            final double maxDiscountRate)
            throws InvalidReceivableException {
        if (i == null)
            throw new NullPointerException("Parcela inexistente!");
        // Neither amount may be negative, and at least one must be positive.
        if (principalPaid < 0
                || chequePaid < 0
                || (principalPaid == 0 && chequePaid == 0))
            throw new InvalidReceivableException("Valor à receber inválido!");
        if (discount < 0)
            throw new InvalidReceivableException("Desconto inválido!");
        if (maxDiscountRate < 0)
            throw new InvalidReceivableException("Taxa do desconto inválida, menor que 0%!");
        // A zero rate forbids any positive discount, and rates outside 0 to 100 are rejected.
        if (maxDiscountRate == 0 && discount > 0)
            throw new InvalidReceivableException("Desconto não permitido!");
        if (maxDiscountRate > 100)
            throw new InvalidReceivableException("Taxa do desconto inválida, acima de 100%!");
        double paidAmount = principalPaid + chequePaid + discount;
        double outstandingValue = CurrencyFormatter.round(i.total);
        // paidAmount must be positive and no more than outstandingValue, so outstandingValue is
        // positive below and the division cannot be by zero.
        if (paidAmount <= 0 || paidAmount > outstandingValue)
            throw new InvalidReceivableException();
        // discount expressed as a percentage of the outstanding value
        double effectiveDiscountRate = 100 - ((outstandingValue - discount) * 100 / outstandingValue);
        // Example: outstanding 200 and discount 10 give 100 - (190 * 100 / 200) = 5, so a
        // maxDiscountRate of 4 throws.
        if (effectiveDiscountRate > maxDiscountRate)
            throw new InvalidReceivableException("Desconto superior ao permitido!");
    }

    public double getRemaining() {
        if (source instanceof Installment) {
            Installment i = (Installment) source;
            // With no interest recorded, nothing is reported as remaining.
            if (interest == 0)
                return 0d;
            double paidSum = principalPaid + chequePaid + discountValue;
            // Exact settlement of interest plus principal yields 0. Otherwise the result is
            // interest minus the paid sum, floored at 0, so interest 10 and paid 4 give 6.
            if (paidSum == interest + i.principal)
                return 0d;
            double remaining = interest - paidSum;
            return remaining > 0 ? remaining : 0d;
        }
        return 0d;
    }

    public boolean isUnderpaid() {
        boolean b;
        if (source instanceof Installment) {
            Installment i = (Installment) source;
            b = principalPaid + chequePaid + discountValue < interest + i.principal;
        } else {
            // A non-Installment source is cast to Order, which throws ClassCastException for other
            // types. For orders the discount does not count toward payment.
            Order o = (Order) source;
            b = (principalPaid + chequePaid) < o.netTotal;
        }
        return b;
    }

    public double getBalance() {
        if (source instanceof Installment) {
            Installment i = (Installment) source;
            double sum = principalPaid + chequePaid + discountValue;
            // Example: interest 10, principal 100 and sum 30 give 80. A sum of 5, below the
            // interest, leaves the full principal of 100.
            return sum < interest
                    ? i.principal
                    : (interest + i.principal) - sum;
        }
        Order o = (Order) source;
        return o.netTotal - (principalPaid + chequePaid);
    }

    public Receivable(Parcel in) {
        // Reads in the order writeToParcel writes, with interest before discountValue.
        source = in.readParcelable(Billable.class.getClassLoader());
        principalPaid = in.readDouble();
        chequePaid = in.readDouble();
        interest = in.readDouble();
        discountValue = in.readDouble();
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        sequence = in.readInt();
        type = (char) in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public char getKind() {
        // Returns 'P' for an installment source and 'V' for any other source.
        return source instanceof Installment ? 'P' : 'V';
    }

    public char getType() {
        return type;
    }

    /**
     * Excludes discountValue and interest.
     */
    public double getTotalPaid() {
        return principalPaid + chequePaid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
        dest.writeDouble(principalPaid);
        dest.writeDouble(chequePaid);
        dest.writeDouble(interest);
        dest.writeDouble(discountValue);
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeInt(sequence);
        // The char travels as an int, and the Parcel constructor casts it back.
        dest.writeInt(type);
    }

    public static final Creator<Receivable> CREATOR = new Creator<Receivable>() {
        @Override
        public Receivable createFromParcel(Parcel in) {
            return new Receivable(in);
        }

        @Override
        public Receivable[] newArray(int size) {
            return new Receivable[size];
        }
    };
}
