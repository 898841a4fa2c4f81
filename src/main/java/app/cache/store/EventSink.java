/*
 * A serializable receiver for events, each described by a category, an action and a label.
 */
package app.cache.store;

import java.io.Serializable;

public interface EventSink extends Serializable {

    void logEvent(String category, String action, String label);
}
