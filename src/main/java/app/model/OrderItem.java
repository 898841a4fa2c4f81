/*
 * One line of an order: a product, a quantity, a unit value with discount and surcharge, and the
 * line total. Order.recalculateTotals rewrites value and total, while the static validators check
 * a discount against the product's limits and check a quantity before use. Sameness has two forms:
 * equals and hashCode use orderCode and code, whereas matches compares order, product and rounded
 * unit value.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.exception.InvalidDiscountException;
import app.util.CurrencyFormatter;

public class OrderItem implements Parcelable {

    public int code;
    public int orderCode;
    public Product product;
    public double quantity;
    public double value;
    public double surcharge;
    public double discount;
    public double total;
    public String note;


    /**
     * Leaves code at zero, so items built this way are equal under equals whenever their orderCode
     * matches.
     */
    public OrderItem(int orderCode, Product product, double quantity, double value, double discount, double surcharge, double total, String note) {
        this.orderCode = orderCode;
        this.product = product;
        this.quantity = quantity;
        this.value = value;
        this.discount = discount;
        this.surcharge = surcharge;
        this.total = total;
        this.note = note;
    }

    public OrderItem(int code, int orderCode, Product product, double quantity, double value, double discount, double surcharge, double total, String note) {
        this.code = code;
        this.orderCode = orderCode;
        this.product = product;
        this.quantity = quantity;
        this.value = value;
        this.discount = discount;
        this.surcharge = surcharge;
        this.total = total;
        this.note = note;
    }

    /**
     * Throws NullPointerException for a null product, before any limit is read.
     */
    public static void validateDiscount(double discount, Product product) throws InvalidDiscountException {
        if (product == null)
            throw new NullPointerException("Impossível validar o desconto, pois o produto é nulo!");
        // the allowed discount is the larger of the product's two limits, never below zero
        double allowedDiscount = product.authorizedDiscount;
        double maxDiscount = product.maxDiscount;
        if (!(allowedDiscount > maxDiscount))
            allowedDiscount = maxDiscount;
        if (allowedDiscount < 0)
            allowedDiscount = 0;
        // Example: authorizedDiscount 5 and maxDiscount 8 allow 8, so 8 passes and 8.01 throws. If
        // both limits are negative, only discounts of zero or less pass.
        if (discount > allowedDiscount)
            throw new InvalidDiscountException();
    }

    public OrderItem(Parcel in) {
        code = in.readInt();
        orderCode = in.readInt();
        product = in.readParcelable(Product.class.getClassLoader());
        quantity = in.readDouble();
        value = in.readDouble();
        discount = in.readDouble();
        surcharge = in.readDouble();
        total = in.readDouble();
        note = in.readString();
    }

    /**
     * Zero and negative quantities throw, and any positive fraction passes.
     */
    public static void validateQuantity(double quantity) {
        if (quantity <= 0)
            throw new IllegalArgumentException("Quantidade inválida!");
    }

    /**
     * Ignores code and quantity. Product equality is by id, and values are compared after
     * rounding, so two values that round alike match. Both i and this.product must be non-null.
     */
    public boolean matches(OrderItem i) {
        return this.orderCode == i.orderCode
                && this.product.equals(i.product)
                && Double.compare(CurrencyFormatter.round(value), CurrencyFormatter.round(i.value)) == 0;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || OrderItem.class != obj.getClass())
            return false;
        OrderItem other = (OrderItem) obj;
        // Identity is orderCode plus code, the same pair hashCode mixes.
        return this.orderCode == other.orderCode && this.code == other.code;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + orderCode;
        result = prime * result + code;
        return result;
    }

    @Override
    public String toString() {
        // This reads product.name, so a null product throws here.
        return new StringBuilder()
                .append("Item [codigo=").append(code).append(", codigoPedido=").append(orderCode)
                .append(", produto=").append(product.name).append(']')
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        dest.writeInt(code);
        dest.writeInt(orderCode);
        dest.writeParcelable(product, flags);
        dest.writeDouble(quantity);
        dest.writeDouble(value);
        dest.writeDouble(discount);
        dest.writeDouble(surcharge);
        dest.writeDouble(total);
        dest.writeString(note);
    }

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
}
