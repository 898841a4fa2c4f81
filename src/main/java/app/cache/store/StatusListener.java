/*
 * Reports progress and result messages and lets callers poll for cancellation.
 */
package app.cache.store;

public interface StatusListener {

    boolean isCancelled();

    void notifyProgress(String message);

    void notifyResult(String message);
}
