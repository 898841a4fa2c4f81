/*
 * Holds a note with an optional date and a one-character status, and makes it parcelable so it can
 * be passed between Android components. validateObservation is a separate static check that
 * callers must invoke themselves, since neither constructor applies it.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class Observation implements Parcelable {

    public int code;
    public Date date;
    public String note;
    public char status;

    public Observation(final int code, final Date date, final String note, final char status) {
        this.code = code;
        this.date = date;
        this.note = note;
        this.status = status;
    }

    /**
     * Throws only when the date is null and the note is also null or empty; a date alone or a note
     * alone passes.
     */
    public static final void validateObservation(final Date date, final String note) throws Exception {
        if (date == null && (note == null || note.isEmpty()))
            throw new Exception("Observação inválida!");
    }

    /**
     * Observation status values, held as boxed Characters; setStatus takes a char, so they unbox
     * when passed in.
     */
    public static final class ObservationCodes {
        public static final Character pendingCode = 'P';
        public static final Character expiredCode = 'E';
    }

    /**
     * Mirrors writeToParcel's field order. A stored -1 restores the date as null, and the status
     * int is narrowed back to a char.
     */
    public Observation(Parcel in) {
        code = in.readInt();
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        note = in.readString();
        status = (char) in.readInt();
    }

    public void setStatus(final char status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public char getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeString(note);
        dest.writeInt(status);
    }

    public static final Creator<Observation> CREATOR = new Creator<Observation>() {
        @Override
        public Observation createFromParcel(Parcel in) {
            return new Observation(in);
        }

        @Override
        public Observation[] newArray(int size) {
            return new Observation[size];
        }
    };
}
