/*
 * Catalog product with prices, discount limits, stock and optional components, plus normalized
 * copies of name, unit, code and category that normalizeTexts fills from the originals. addStock
 * and removeStock change stock only by positive amounts. getAvailableStock replaces the stored
 * stock with a component sum whenever components exist. Identity is the numeric id alone, and the
 * Parcel form must be read in the same order it is written.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

import app.contract.Chargeable;
import app.text.TextFormat;

public class Product implements Chargeable, Parcelable {

    public int id;
    public String code;
    public String name;
    /**
     * These normalized fields are null until normalizeTexts runs, unless the product is restored
     * from a Parcel.
     */
    public String normalizedName;
    public String normalizedUnit;
    public String unit;
    public String normalizedCode;
    public String normalizedCategory;
    public String category;
    public String brand;
    public String group;
    public String barcode;
    public double unitWeight;
    public double salePrice;
    public double salePrice2;
    public double costPrice;
    public double maxDiscount;
    public double authorizedDiscount;
    public double stock;
    /**
     * Separate from unitWeight and not set by the field constructor, so it carries data only
     * through the Parcel.
     */
    public double weight;
    public char kind;
    public Date updatedAt;
    public List<ProductComponent> components;

    public Product(int id, String name, String code, String unit, String category, String brand, String group, double unitWeight, double salePrice, double salePrice2, double costPrice, double maxDiscount, double authorizedDiscount, double stock, char kind) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.unit = unit;
        this.category = category;
        this.brand = brand;
        this.group = group;
        // A zero or negative unit weight is stored as 0. The Parcel constructor applies no such
        // clamp.
        this.unitWeight = unitWeight > 0 ? unitWeight : 0;
        this.salePrice = salePrice;
        this.salePrice2 = salePrice2;
        this.costPrice = costPrice;
        this.maxDiscount = maxDiscount;
        this.authorizedDiscount = authorizedDiscount;
        this.stock = stock;
        this.kind = kind;
    }

    public Product(Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
        unit = in.readString();
        category = in.readString();
        brand = in.readString();
        group = in.readString();
        barcode = in.readString();
        unitWeight = in.readDouble();
        salePrice = in.readDouble();
        salePrice2 = in.readDouble();
        costPrice = in.readDouble();
        maxDiscount = in.readDouble();
        authorizedDiscount = in.readDouble();
        stock = in.readDouble();
        weight = in.readDouble();
        components = in.createTypedArrayList(ProductComponent.CREATOR);
        kind = (char) in.readInt();
        long tmpUpdatedAt = in.readLong();
        updatedAt = tmpUpdatedAt == -1 ? null : new Date(tmpUpdatedAt);
        normalizedName = in.readString();
        normalizedUnit = in.readString();
        normalizedCode = in.readString();
        normalizedCategory = in.readString();
    }

    /**
     * Rejects zero and negative amounts with a plain Exception and leaves stock unchanged.
     */
    public void addStock(final double units) throws Exception {
        if (units <= 0d)
            throw new Exception("Quantidade inválida!");
        stock += units;
    }

    public void removeStock(final double units) throws Exception {
        if (units <= 0d)
            throw new Exception("Quantidade inválida!");
        // Only the argument is checked, so the resulting stock may go below zero.
        stock -= units;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Must be called again after name, unit, code or category changes, because the normalized
     * copies are only refreshed here.
     */
    public void normalizeTexts() {
        normalizedName = TextFormat.normalize(name);
        normalizedUnit = TextFormat.normalize(unit);
        normalizedCode = TextFormat.normalize(code);
        normalizedCategory = TextFormat.normalize(category);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof admits subclasses, and only id is compared, so two products with the same id
        // are equal whatever their other fields hold.
        if (!(obj instanceof Product))
            return false;
        Product other = (Product) obj;
        return id == other.id;
    }

    // a composed product's stock is the sum of its components
    public double getAvailableStock() {
        if (components == null || components.isEmpty())
            return stock;
        // Example: components with units 2 and 3 give 5, whatever the stock field holds.
        double cachedStock = 0d;
        for (ProductComponent pc : components)
            cachedStock += pc.units;
        return cachedStock;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is built from id only, which keeps it consistent with equals.
        result = prime * result + id;
        return result;
    }

    public String getCategory() {
        return category;
    }

    public Character getKind() {
        return kind;
    }

    public String getGroup() {
        return group;
    }

    public String getNormalizedUnit() {
        return normalizedUnit;
    }

    public boolean hasStock() {
        // Uses the stored stock field, not getAvailableStock, so a composed product is judged by
        // its own stock.
        return stock > 0;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Produto ")
                .append(id)
                .append(", ")
                .append(name)
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(unit);
        dest.writeString(category);
        dest.writeString(brand);
        dest.writeString(group);
        dest.writeString(barcode);
        dest.writeDouble(unitWeight);
        dest.writeDouble(salePrice);
        dest.writeDouble(salePrice2);
        dest.writeDouble(costPrice);
        dest.writeDouble(maxDiscount);
        dest.writeDouble(authorizedDiscount);
        dest.writeDouble(stock);
        dest.writeDouble(weight);
        // Components go as a typed list, read back with ProductComponent.CREATOR.
        dest.writeTypedList(components);
        // The char is written as an int and cast back on read.
        dest.writeInt(kind);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        dest.writeString(normalizedName);
        dest.writeString(normalizedUnit);
        dest.writeString(normalizedCode);
        dest.writeString(normalizedCategory);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
