/*
 * Holds a client's address as seven strings. Gson fills it from JSON through the @SerializedName
 * keys, and Parcel carries it between Android components. Writing to and reading from a Parcel
 * follow one fixed field order, shared by writeToParcel and the Parcel constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

// a client's address; the keys are the ones ViaCEP answers with
public class Address implements Parcelable {

    @SerializedName("logradouro")
    public String street;
    public String number;
    @SerializedName("bairro")
    public String neighborhood;
    @SerializedName("localidade")
    public String city;
    @SerializedName("uf")
    public String state;
    @SerializedName("complemento")
    public String reference;
    @SerializedName("cep")
    public String zip;

    /**
     * Leaves every field null until it is set.
     */
    public Address() {
    }

    public Address(String street, String number, String neighborhood, String city, String state, String reference, String zip) {
        this.street = street;
        this.number = number;
        this.neighborhood = neighborhood;
        this.city = city;
        this.state = state;
        this.reference = reference;
        this.zip = zip;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every later field.
     */
    public Address(Parcel in) {
        street = in.readString();
        number = in.readString();
        neighborhood = in.readString();
        city = in.readString();
        state = in.readString();
        reference = in.readString();
        zip = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street);
        dest.writeString(number);
        dest.writeString(neighborhood);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(reference);
        dest.writeString(zip);
    }

    /**
     * Android uses this to rebuild addresses, and arrays of them, from a Parcel.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
