/*
 * A serializable generic store contract: list all, clear, update, insert returning a long, get and
 * remove by position, and query by a column and a value.
 */
package app.cache.store;

import java.io.Serializable;
import java.util.List;

public interface Repository<T> extends Serializable {

    List<T> getAll();

    void clear();

    void update(T value);

    void removeAt(int position);

    List<T> query(String col, Object value);

    T get(int position);

    long insert(T object);
}
