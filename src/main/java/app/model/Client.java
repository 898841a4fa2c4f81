/*
 * Models a client together with the installment lists and debt totals that the debt screens read.
 * validaDados checks form input before a client is built. loadDetails rewrites the texts for
 * display. The has* methods and getTotalDebt answer questions from the installment list and from
 * the stored totals. A client can travel in a Parcel, and writeToParcel and the Parcel constructor
 * must keep one field order. Equality and hashing use only the code, so two instances with the
 * same code count as one in sets and lists.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.exception.ValidationException;
import app.util.ContextUtils;

// a client (clientes), with the installments and totals the debt screens work on
public class Client implements Parcelable {

    public int code;
    public String nickname;
    public String name;
    public String cpf;
    public String rg;
    public String phone;
    public String email;
    public Address address;
    public Observation observation;
    public String lastPurchase;
    /**
     * Holds one of the ClientCodes, 'A' or 'P'. It travels in a Parcel as an int.
     */
    public char status;
    public List<Installment> installments;
    /**
     * Not written to the Parcel, so a client rebuilt from a Parcel has it null.
     */
    public List<Installment> openInstallments;
    /**
     * Set by callers and never derived here from installments. getTotalDebt adds it to
     * interestTotal.
     */
    public double openTotal;
    public double interestTotal;
    public boolean hasPendingDebt;

    public static final class ClientCodes {
        public static final Character defaultCode = 'A';
        public static final Character pendingCode = 'P';
    }

    public Client(int code) {
        this.code = code;
    }

    public Client(int code, String nickname, String name, String cpf, String rg, String phone, String email, Address address, Observation observation, String lastPurchase, char status) {
        this.code = code;
        this.nickname = nickname;
        this.name = name;
        this.cpf = cpf;
        this.rg = rg;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.observation = observation;
        this.lastPurchase = lastPurchase;
        this.status = status;
    }

    public Client(Parcel in) {
        code = in.readInt();
        nickname = in.readString();
        name = in.readString();
        cpf = in.readString();
        rg = in.readString();
        phone = in.readString();
        email = in.readString();
        address = in.readParcelable(Address.class.getClassLoader());
        observation = in.readParcelable(Observation.class.getClassLoader());
        lastPurchase = in.readString();
        // Reverses writeInt(status). The int holds the char's code, so the cast gives back the
        // same letter.
        status = (char) in.readInt();
        // Rebuilds the list written by writeTypedList, using each Installment's CREATOR.
        installments = in.createTypedArrayList(Installment.CREATOR);
        openTotal = in.readDouble();
        interestTotal = in.readDouble();
        // Booleans travel as one byte, 1 for true, and any other value than 0 reads back as true.
        hasPendingDebt = in.readByte() != 0;
    }

    /**
     * Checks the fields in order name, cpf, rg, phone, and throws on the first bad one. For cpf,
     * only its digits are counted, so 11 (CPF) or 14 (CNPJ) digits pass. For example,
     * "123.456.789-09" keeps 11 digits and passes, while null or "123" fails.
     */
    public static void validaDados(String nome, String cpf, String rg, String fone) throws ValidationException {
        if (nome == null || nome.trim().isEmpty())
            throw new ValidationException("Erro, o nome é inválido!");
        int digits = cpf == null ? 0 : cpf.replaceAll("\\D", "").length();
        if (digits != 11 && digits != 14)
            throw new ValidationException("Erro, o cpf/cnpj é inválido!");
        if (rg == null || rg.trim().isEmpty())
            throw new ValidationException("Erro, o rg é inválido!");
        if (fone == null || fone.trim().isEmpty())
            throw new ValidationException("Erro, o telefone é inválido!");
    }

    // the texts as shown: the server pads them with blanks and the optional ones may be null
    public void loadDetails() {
        nickname = ContextUtils.format(nickname);
        name = ContextUtils.format(name);
        cpf = ContextUtils.format(cpf);
        rg = ContextUtils.format(rg);
        phone = ContextUtils.format(phone);
        email = ContextUtils.format(email);
        lastPurchase = ContextUtils.format(lastPurchase);
    }

    public Character getStatus() {
        return status;
    }

    /**
     * Only a non-null, non-empty date counts. Call it after loadDetails so the displayed form is
     * what gets tested.
     */
    public boolean hasLastPurchase() {
        return lastPurchase != null && !lastPurchase.isEmpty();
    }

    /**
     * True even when every installment is paid. hasOpenInstallments tells whether any is unpaid.
     */
    public boolean hasDebts() {
        return installments != null && !installments.isEmpty();
    }

    /**
     * A null list gives false, and so does a list in which every installment has paid set.
     */
    public boolean hasOpenInstallments() {
        if (installments != null)
            for (Installment i : installments)
                if (!i.paid)
                    return true;
        return false;
    }

    // principal and interest still open
    public double getTotalDebt() {
        // For example, an openTotal of 100.00 plus an interestTotal of 5.50 gives 105.50. Both
        // come from the fields, not from the installments.
        return openTotal + interestTotal;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the code decides equality, so two clients with equal codes but different names are
        // equal. hashCode returns the code to match.
        if (this == obj)
            return true;
        if (!(obj instanceof Client))
            return false;
        return code == ((Client) obj).code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads. Any new field must go at the same
        // place in both methods.
        dest.writeInt(code);
        dest.writeString(nickname);
        dest.writeString(name);
        dest.writeString(cpf);
        dest.writeString(rg);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeParcelable(address, flags);
        dest.writeParcelable(observation, flags);
        dest.writeString(lastPurchase);
        dest.writeInt(status);
        dest.writeTypedList(installments);
        dest.writeDouble(openTotal);
        dest.writeDouble(interestTotal);
        dest.writeByte((byte) (hasPendingDebt ? 1 : 0));
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            return new Client(in);
        }

        @Override
        public Client[] newArray(int size) {
            return new Client[size];
        }
    };
}
