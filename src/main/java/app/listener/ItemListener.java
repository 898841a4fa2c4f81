/*
 * Callback for a product's quantity change at a list position; it may throw.
 */
package app.listener;

import app.model.Product;

public interface ItemListener {

    void onItemChanged(Product product, double quantity, int position) throws Exception;
}
