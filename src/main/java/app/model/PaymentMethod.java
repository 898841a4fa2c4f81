/*
 * Parcelable payment form whose identity is its code alone: equals and hashCode use only code, so
 * two objects with different names or price lists still compare equal. The price field selects
 * which of a product's two sale prices priceFor returns. The Parcel constructor must read the four
 * fields in the same order writeToParcel writes them, or every field after the first mismatch
 * comes back wrong.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

// a payment form and the price list (1 or 2) its orders are sold at
public class PaymentMethod implements Parcelable {

    public int code;
    public String name;
    public int price;
    /**
     * Left null by the three-argument constructor.
     */
    public String description;

    public PaymentMethod(int code, String name, int price) {
        this.code = code;
        this.name = name;
        this.price = price;
    }

    public PaymentMethod(Parcel in) {
        code = in.readInt();
        name = in.readString();
        price = in.readInt();
        description = in.readString();
    }

    // price list 1 is the product's PRECO1, 2 its PRECO2
    public double priceFor(Product product) {
        // Any value other than 2, 0 included, falls back to the first sale price.
        return price == 2 ? product.salePrice2 : product.salePrice;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PaymentMethod))
            return false;
        return code == ((PaymentMethod) obj).code;
    }

    @Override
    public int hashCode() {
        // Returning the code keeps objects that are equal by code in the same hash bucket.
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(name);
        dest.writeInt(price);
        dest.writeString(description);
    }

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
