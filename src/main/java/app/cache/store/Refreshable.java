/*
 * A serializable contract with one refresh operation that takes and returns nothing.
 */
package app.cache.store;

import java.io.Serializable;

public interface Refreshable extends Serializable {

    void refresh();
}
