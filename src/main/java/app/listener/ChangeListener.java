/*
 * Callback with no arguments, for telling a listener that something changed.
 */
package app.listener;

public interface ChangeListener {

    void notifyChange();
}
