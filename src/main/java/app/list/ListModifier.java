/*
 * Lets a holder of a list replace, insert or remove an item by position.
 */
package app.list;

public interface ListModifier<T> {

    void setItem(T item, int position);

    void addItem(T item, int position);

    void removeItem(int position);
}
