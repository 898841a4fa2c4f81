/*
 * Holds a page number and a title that can travel between Android components in a Parcel;
 * equality, hashing and toString set how it behaves in collections and list views.
 */
package app.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PageInfo implements Parcelable {

    public int pageNumber;
    public String title;

    public PageInfo(int pageNumber, String title) {
        this.pageNumber = pageNumber;
        this.title = title;
    }

    /**
     * Reads fields in the order writeToParcel writes them, int first and then string; changing one
     * order without the other corrupts the result.
     */
    public PageInfo(Parcel in) {
        pageNumber = in.readInt();
        title = in.readString();
    }

    public static final Creator CREATOR = new Creator() {
        public PageInfo createFromParcel(Parcel in) {
            return new PageInfo(in);
        }

        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PageInfo.class != o.getClass()) return false;

        PageInfo pageInfo = (PageInfo) o;
        // Only pageNumber counts, so two pages with the same number but different titles are
        // equal.
        return pageNumber == pageInfo.pageNumber;
    }

    @Override
    public int hashCode() {
        return pageNumber * 31;
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageNumber);
        dest.writeString(title);
    }
}
