/*
 * Holds an order's header, client, payment method and item list, and derives its weight and money
 * totals from the items. recalculateTotals prices each item through the payment method, rewrites
 * each item's value and total, and then stores rounded totals on the order, so callers run it
 * after changing items or the payment method. Orders pass between Android components as
 * Parcelables, and the write and read sequences must stay in step. Identity rests on id plus
 * internalCode.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import app.contract.Billable;
import app.util.CurrencyFormatter;

public final class Order implements Parcelable, Billable {

    public int id;
    public int storeCode;
    public int internalCode;
    public int number;
    public Client client;
    public PaymentMethod paymentMethod;
    public List<OrderItem> items;
    /**
     * The field-wise constructor never sets this, so it stays null unless the order is rebuilt
     * from a Parcel.
     */
    public List<Product> products;
    public double weight;
    public double discountTotal;
    public double feeTotal;
    public double totalValue;
    public double netTotal;
    public Date date;
    public String observation;
    public String installmentFlag;
    /**
     * isDraft and isEnded compare this against the OrderStatus letters, and it crosses the Parcel
     * as an int.
     */
    public char status;

    public Order(final int id, final int storeCode, final int internalCode, final int number, final Client client, final PaymentMethod paymentMethod, final List<OrderItem> items, final double weight, final double discountTotal, final double feeTotal, final double totalValue, final double netTotal, final Date date, final String observation, final String installmentFlag, final char status) {
        this.id = id;
        this.storeCode = storeCode;
        this.internalCode = internalCode;
        this.number = number;
        this.client = client;
        this.paymentMethod = paymentMethod;
        this.items = items;
        this.weight = weight;
        this.discountTotal = discountTotal;
        this.feeTotal = feeTotal;
        this.totalValue = totalValue;
        this.netTotal = netTotal;
        this.date = date;
        this.observation = observation;
        this.installmentFlag = installmentFlag;
        this.status = status;
    }

    /**
     * Matching goes through Product.equals, which compares ids, so another instance with the same
     * id counts. A null product, or a null or empty item list, gives false.
     */
    public boolean containsProduct(final Product product) {
        if (product == null || !hasItems())
            return false;
        for (OrderItem i : items)
            if (i.product.equals(product))
                return true;
        return false;
    }

    public void recalculateTotals() {
        // A null or empty item list resets all five totals to zero and leaves the items untouched.
        if (!hasItems()) {
            weight = 0d;
            discountTotal = 0d;
            feeTotal = 0d;
            totalValue = 0d;
            netTotal = 0d;
            return;
        }
        // These locals shadow the fields, so the fields change only once, after the loop. Weight
        // is stored unrounded, while the money totals are rounded.
        double weight = 0, discountTotal = 0, feeTotal = 0, totalValue = 0;
        for (OrderItem oi : items) {
            double unitPrice = 0d;
            // Without a payment method the listed price stays zero and the item falls back to its
            // own value below.
            if (paymentMethod != null) {
                unitPrice = paymentMethod.priceFor(oi.product);
            }
            weight += oi.quantity * oi.product.unitWeight;
            // Discount and fee amounts come from the listed price before the fallback, and each is
            // multiplied by quantity into its total.
            double discount = CurrencyFormatter.percentOf(unitPrice, oi.discount);
            discountTotal += oi.quantity * discount;
            double fee = CurrencyFormatter.percentOf(unitPrice, oi.surcharge);
            feeTotal += oi.quantity * fee;
            // without a listed price the item keeps its own value
            if (unitPrice <= 0d)
                unitPrice = oi.value;
            // Example: price 10, discount amount 1, fee 0.5 and quantity 2 give value 9.5 and
            // total 19. They add 20 to totalValue, 2 to discountTotal and 1 to feeTotal, so
            // netTotal is 19.
            oi.value = (unitPrice - discount) + fee;
            totalValue += oi.quantity * unitPrice;
            oi.total = oi.value * oi.quantity;
        }
        this.weight = weight;
        this.discountTotal = CurrencyFormatter.round(discountTotal);
        this.feeTotal = CurrencyFormatter.round(feeTotal);
        this.totalValue = CurrencyFormatter.round(totalValue);
        // Net total is built from the fields after they are rounded, not from the raw sums.
        netTotal = CurrencyFormatter.round(this.totalValue - this.discountTotal + this.feeTotal);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a change to one must be mirrored in the
     * other.
     */
    public Order(Parcel in) {
        id = in.readInt();
        storeCode = in.readInt();
        internalCode = in.readInt();
        number = in.readInt();
        client = in.readParcelable(Client.class.getClassLoader());
        paymentMethod = in.readParcelable(PaymentMethod.class.getClassLoader());
        items = in.createTypedArrayList(OrderItem.CREATOR);
        products = in.createTypedArrayList(Product.CREATOR);
        weight = in.readDouble();
        discountTotal = in.readDouble();
        feeTotal = in.readDouble();
        totalValue = in.readDouble();
        netTotal = in.readDouble();
        long tmpDate = in.readLong();
        // -1 marks a null date, matching writeToParcel.
        date = tmpDate == -1 ? null : new Date(tmpDate);
        observation = in.readString();
        installmentFlag = in.readString();
        status = (char) in.readInt();
    }

    /**
     * Letters stored in status. isDraft and isEnded compare against them after status is
     * autoboxed.
     */
    public static final class OrderStatus {
        public static final Character openStatus = 'A';
        public static final Character endedStatus = 'E';
        public static final Character draftStatus = 'D';
    }

    @Override
    public int getCode() {
        // The Billable code is internalCode, not id.
        return internalCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Order other = (Order) obj;
        // Two orders are equal when both id and internalCode match. Every other field is ignored.
        return (other.id == id)
                && other.internalCode == internalCode;
    }

    public boolean isDraft() {
        return OrderStatus.draftStatus.equals(status);
    }

    public boolean isEnded() {
        return OrderStatus.endedStatus.equals(status);
    }

    /**
     * Throws NullPointerException when installmentFlag is null. isCash checks "N", so any value
     * other than "S" or "N" is neither installment nor cash.
     */
    public boolean isInstallment() {
        return installmentFlag.equals("S");
    }

    public String getInstallmentFlag() {
        return installmentFlag;
    }

    public Character getStatus() {
        return status;
    }

    public boolean isCash() {
        return installmentFlag.equals("N");
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    @Override
    public int hashCode() {
        // Sums the same two fields that equals compares, so equal orders share a hash.
        return 64 + id + internalCode;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Pedido{id=").append(id)
                .append(", codigoInterno=").append(internalCode)
                .append('}')
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(storeCode);
        dest.writeInt(internalCode);
        dest.writeInt(number);
        dest.writeParcelable(client, flags);
        dest.writeParcelable(paymentMethod, flags);
        dest.writeTypedList(items);
        dest.writeTypedList(products);
        dest.writeDouble(weight);
        dest.writeDouble(discountTotal);
        dest.writeDouble(feeTotal);
        dest.writeDouble(totalValue);
        dest.writeDouble(netTotal);
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeString(observation);
        dest.writeString(installmentFlag);
        // The char is written as an int, and the Parcel constructor casts it back.
        dest.writeInt(status);
    }

    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
