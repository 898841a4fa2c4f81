/*
 * A plain mutable pair of a position and its text, with no behaviour.
 */
package app.cache.model;

public class Tag {
    public int position;
    public String text;

    public Tag(int position, String text) {
        this.position = position;
        this.text = text;
    }
}
