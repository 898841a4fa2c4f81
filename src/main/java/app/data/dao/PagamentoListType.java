/*
 * Gson type token for deserialising JSON into a List of PaymentMethod.
 */
package app.data.dao;

import app.model.PaymentMethod;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class PagamentoListType extends TypeToken<List<PaymentMethod>> {
}
