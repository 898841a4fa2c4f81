/*
 * One release operation that may throw any checked exception, so callers must handle Exception.
 */
package app.cache.store;

public interface Releasable{

    void release() throws Exception;
}
