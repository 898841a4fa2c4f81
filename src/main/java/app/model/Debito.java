/*
 * Holds one account receivable of a client: its id, its installments, a total and a one-letter
 * status. The constructor leaves total at 0 until a caller sets it.
 */
package app.model;

import java.util.List;

// an account receivable (contas_receber) of a client and its installments
public class Debito {

    public int id;
    public Client client;
    public List<Installment> installments;
    public double total;
    public char status;

    public Debito(int id, Client client, List<Installment> installments, char status) {
        this.id = id;
        this.client = client;
        this.installments = installments;
        this.status = status;
    }

    public Character getStatus() {
        return status;
    }
}
