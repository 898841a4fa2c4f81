/*
 * A serializable marker type that declares no methods of its own.
 */
package app.cache.store;

import java.io.Serializable;

public interface Placeholder extends Serializable {
}
