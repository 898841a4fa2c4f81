/*
 * Declares two operations, flush and reset, with no contract beyond their signatures.
 */
package app.cache.store;

public interface BufferControl {

    void flush();

    void reset();
}
