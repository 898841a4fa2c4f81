/*
 * Holds the stock units of one part of a composed product, as one double, and passes it through a
 * Parcel. It can be built only from a Parcel, so any instance comes from the CREATOR or from code
 * that already holds a Parcel.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

// a part of a composed product and the units of it in stock
public class ProductComponent implements Parcelable {

    public double units;

    /**
     * Reads the single double written by writeToParcel.
     */
    public ProductComponent(Parcel in) {
        units = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(units);
    }

    public static final Creator<ProductComponent> CREATOR = new Creator<ProductComponent>() {
        @Override
        public ProductComponent createFromParcel(Parcel in) {
            return new ProductComponent(in);
        }

        @Override
        public ProductComponent[] newArray(int size) {
            return new ProductComponent[size];
        }
    };
}
