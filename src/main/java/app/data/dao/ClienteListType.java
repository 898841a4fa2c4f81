/*
 * Gson type token for deserialising JSON into a List of Client.
 */
package app.data.dao;

import app.model.Client;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ClienteListType extends TypeToken<List<Client>> {
}
