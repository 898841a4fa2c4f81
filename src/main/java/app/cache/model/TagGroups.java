/*
 * Carries a flat tag list, a list of tag groups and an enabled flag, and moves them through an
 * Android Parcel.
 */
package app.cache.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TagGroups implements Parcelable {
    public boolean enabled;
    public List<String> tags;
    public List<List<String>> groups;

    /**
     * Leaves enabled false, so callers set it after construction.
     */
    public TagGroups(List<String> tags, List<List<String>> groups) {
        this.tags = tags;
        this.groups = groups;
    }

    /**
     * Reads in the order writeToParcel writes: tags, then groups, then the flag stored as one
     * byte, where any nonzero value means true.
     */
    private TagGroups(Parcel in) {
        tags = in.createStringArrayList();
        groups = new ArrayList<>();
        in.readList(groups, ArrayList.class.getClassLoader());
        enabled = in.readByte() != 0;
    }

    public static final Creator CREATOR = new Creator() {
        public TagGroups createFromParcel(Parcel in) {
            return new TagGroups(in);
        }

        public TagGroups[] newArray(int size) {
            return new TagGroups[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(tags);
        dest.writeList(groups);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
