/*
 * A plain mutable record of a rank, a label and a note, with no behaviour.
 */
package app.cache.model;

public class Row {
    public int rank;
    public String label;
    public String note;

    public Row(int rank, String label, String note) {
        this.rank = rank;
        this.label = label;
        this.note = note;
    }
}
