/*
 * Fixes the generic repository contract to Product elements and adds no methods.
 */
package app.cache.store;

import app.model.Product;

public interface DefaultRepository extends Repository<Product> {
}
