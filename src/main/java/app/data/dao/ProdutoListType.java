/*
 * Gson type token for deserialising JSON into a List of Product.
 */
package app.data.dao;

import app.model.Product;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ProdutoListType extends TypeToken<List<Product>> {
}
