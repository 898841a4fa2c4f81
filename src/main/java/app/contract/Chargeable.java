/*
 * Declares an empty interface; implementing it adds no methods.
 */
package app.contract;

public interface Chargeable {
}
