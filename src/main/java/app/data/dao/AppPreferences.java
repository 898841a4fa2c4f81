/*
 * Static helpers that keep app data and settings in two SharedPreferences files whose names come
 * from string resources. The persistencia_manual file holds the client, product and payment lists,
 * the sync dates, search histories, the last order id, the collaborator, the key and the company
 * data, and this class writes to it. The persistencia_auto file holds connection, module and
 * behaviour settings, and this class only reads from it. Lists are turned into JSON with Gson, and
 * dates are stored as millisecond strings. getConnectionConfig runs checkConnectionConfigured
 * before it builds the host and port, so a bad setup throws SyncException instead of returning an
 * empty host.
 */
package app.data.dao;

import android.content.Context;
import android.content.SharedPreferences;

import app.cache.model.DeviceInfo;
import app.cache.model.PageInfo;
import app.model.Client;
import app.model.PaymentMethod;
import app.model.Product;
import app.sales.DatabaseConnection;
import app.exception.SyncException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivono.sysmobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Classe padrão utilizada para salvar/resgatar informações diversas do aplicativo de forma rápida
 * para dados que não necessitam de um banco de dados. Eles ficam salvos localmente em
 * SharedPreferences.
 */
public final class AppPreferences {

    /**
     * Serialises the whole list to JSON and replaces whatever was stored under key_clientes.
     * apply() updates the in-memory copy at once and writes to disk in the background.
     */
    public static void saveClients(Context context, ArrayList<Client> clients) {
        Gson gson = new Gson();
        String json = gson.toJson(clients);

        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        persistencia.edit().putString(context.getString(R.string.key_clientes), json).apply();
    }

    /**
     * Same pattern as saveClients, but the JSON replaces the value under key_produtos.
     */
    public static void saveProducts(Context context, ArrayList<Product> products) {
        Gson gson = new Gson();
        String json = gson.toJson(products);

        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        persistencia.edit().putString(context.getString(R.string.key_produtos), json).apply();
    }

    /**
     * Same pattern as saveClients, but the JSON replaces the value under key_pagamentos.
     */
    public static void savePayments(Context context, ArrayList<PaymentMethod> payments) {
        Gson gson = new Gson();
        String json = gson.toJson(payments);

        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        persistencia.edit().putString(context.getString(R.string.key_pagamentos), json).apply();
    }

    /**
     * The date is kept as epoch milliseconds in a string. For example, "86400000" gives a Date one
     * day after the epoch. When the key is missing, the default "" makes parseLong throw, and the
     * catch turns that into a null result.
     */
    public static Date getClientDate(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String time = persistencia.getString(context.getString(R.string.key_data_cliente), "");
        Date resultDate;
        try {
            Long timeMills = Long.parseLong(time);
            resultDate = new Date(timeMills);
        } catch (Exception e) {
            // Null here means "never synced" or "cleared by setClientDate(null)".
            resultDate = null;
        }

        return resultDate;
    }

    /**
     * A null date is stored as "", which getClientDate reads back as null, so the round trip keeps
     * the null.
     */
    public static void setClientDate(Context context, Date date) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String time = (date == null) ? "" : Long.toString(date.getTime());
        persistencia.edit().putString(context.getString(R.string.key_data_cliente), time).apply();
    }

    /**
     * Mirror of getClientDate for key_data_produto. A missing or non-numeric value gives null.
     */
    public static Date getProductDate(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String time = persistencia.getString(context.getString(R.string.key_data_produto), "");
        Date resultDate;
        try {
            Long timeMills = Long.parseLong(time);
            resultDate = new Date(timeMills);
        } catch (Exception e) {
            resultDate = null;
        }

        return resultDate;
    }

    /**
     * Mirror of setClientDate: null is stored as "" so that getProductDate returns null.
     */
    public static void setProductDate(Context context, Date date) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String time = (date == null) ? "" : Long.toString(date.getTime());
        persistencia.edit().putString(context.getString(R.string.key_data_produto), time).apply();
    }

    /**
     * Retorna o valor do colaborador salvo.
     *
     * @param context contexto da aplicação.
     * @return id e colaborador selecionado.
     */
    public static PageInfo getCollaborator(Context context) {
        // The id defaults to 0 and the name to "". hasCollaborator treats either default as "no
        // collaborator" through PageInfo's pageNumber and title fields.
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return new PageInfo(
                persistencia.getInt(context.getString(R.string.key_id_colaborador), 0),
                persistencia.getString(context.getString(R.string.key_nome_colaborador), "")
        );
    }

    /**
     * Retorna o valor do último ID.
     *
     * @param context contexto da aplicação.
     * @return último ID salvo.
     */
    public static int getLastOrderId(Context context) {
        // A default of 0 stands for "no order yet", and hasLastOrderId relies on that by testing
        // for a value greater than 0.
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getInt(context.getString(R.string.key_id_ultimo_pedido), 0);
    }

    /**
     * Salva o último ID.
     *
     * @param context      contexto da aplicação.
     * @param lastId último ID salvo.
     */
    public static void setLastOrderId(Context context, int lastId) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        // The value is stored as an int, so a value of 0 or below makes hasLastOrderId report
        // false afterwards.
        persistencia.edit().putInt(context.getString(R.string.key_id_ultimo_pedido), lastId).apply();
    }

    /**
     * With no saved history the JSON is "", and Gson's fromJson returns null for empty input, so
     * callers must handle a null list. For a List type Gson builds an ArrayList, which matches the
     * return type.
     */
    public static ArrayList<String> getClientSearchHistory(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String json = persistencia.getString(context.getString(R.string.key_historico_pesquisa_cliente), "");

        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Replaces the stored client search history as a whole. The list is read back by
     * getClientSearchHistory.
     */
    public static void saveClientHistory(Context context, ArrayList<String> list) {
        String json = new Gson().toJson(list);
        context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_historico_pesquisa_cliente), json).apply();
    }

    /**
     * Same behaviour as getClientSearchHistory, but uses key_historico_pesquisa_pedido. It returns
     * null when nothing has been saved yet.
     */
    public static ArrayList<String> getOrderSearchHistory(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String json = persistencia.getString(context.getString(R.string.key_historico_pesquisa_pedido), "");

        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Writes the list that getOrderSearchHistory reads, replacing any earlier value.
     */
    public static void savePedidoHistory(Context context, ArrayList<String> list) {
        String json = new Gson().toJson(list);
        context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_historico_pesquisa_pedido), json).apply();
    }

    /**
     * Same behaviour as getClientSearchHistory, but uses key_historico_pesquisa_produto. It
     * returns null when nothing has been saved yet.
     */
    public static ArrayList<String> getProductSearchHistory(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        String json = persistencia.getString(context.getString(R.string.key_historico_pesquisa_produto), "");

        return new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Writes the list that getProductSearchHistory reads, replacing any earlier value.
     */
    public static void saveProductHistory(Context context, ArrayList<String> list) {
        String json = new Gson().toJson(list);
        context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.key_historico_pesquisa_produto), json).apply();
    }

    /**
     * Verifica se o app já teve algum pedido (último ID salvo)
     *
     * @param context contexto da aplicação
     * @return true para sim
     */
    public static boolean hasLastOrderId(Context context) {
        return getLastOrderId(context) > 0;
    }

    /**
     * Retorna o nome da razão da empresa.
     *
     * @param context contexto da aplicação.
     * @return nome da empresa.
     */
    public static String getCompanyName(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_razao), "");
    }

    /**
     * Retorna o dispositivo salvo na configuração.
     *
     * @param context contexto de aplicação.
     * @return nome e endereço do dispositivo salvo na configuração.
     */
    public static DeviceInfo getDevice(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        // Name and address each fall back to "" on their own, so a DeviceInfo can come back with
        // either field empty.
        String name = persistencia.getString(context.getString(R.string.key_name_device), "");
        String address = persistencia.getString(context.getString(R.string.key_address_device), "");

        return new DeviceInfo(name, address);
    }

    /**
     * Verifica se há chave e sub-chave salvas.
     *
     * @param context contexto de aplicação.
     * @return true se sim.
     */
    public static boolean hasValidKey(Context context) {
        // Both the main key and the sub-key must be non-empty. If only one is set, the result is
        // false.
        boolean hasKey = !getKey(context).isEmpty();
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);
        boolean hasSubKey = !persistencia.getString(context.getString(R.string.key_sub_chave), "").isEmpty();

        return hasKey && hasSubKey;
    }

    /**
     * Retorna o CNPJ salvo na configuração.
     *
     * @param context contexto de aplicação.
     * @return CNPJ salvo na configuração.
     */
    public static String getCnpj(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_cnpj), "");
    }

    /**
     * Retorna o valor da chave registrada no App.
     *
     * @param context contexto da aplicação.
     * @return chave única do app.
     */
    public static String getKey(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_chave), "");
    }

    /**
     * Retorna o tipo de conexão selecionado na configuração.
     *
     * @param context contexto da aplicação.
     * @return tipo de conexão.
     */
    public static String getConnectionType(Context context) {
        // Read from the auto file. When nothing is chosen, the default is the first entry of
        // array_conexoes, which the connection code treats as IP mode.
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_lista_enderecos), context.getResources().getStringArray(R.array.array_conexoes)[0]);
    }

    /**
     * Retorna o endereço de IP salvo na configuração.
     *
     * @param context contexto da aplicação.
     * @return endereço de IP.
     */
    public static String getIp(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_ip), "");
    }

    /**
     * Retorna o DNS salvo na configuração.
     *
     * @param context contexto da aplicação.
     * @return endereço de DNS.
     */
    public static String getDns(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getString(context.getString(R.string.key_dns), "");
    }

    /**
     * Retorna a porta salva na configuração.
     *
     * @param context contexto da aplicação.
     * @return porta.
     */
    public static int getPort(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);
        int port;

        try {
            // The port is stored as a string. A missing key falls back to "8080", and text such as
            // "abc" fails to parse and also gives 8080. A stored "0" or "-1" parses as is and is
            // later rejected by checkConnectionConfigured.
            port = Integer.parseInt(persistencia.getString(context.getString(R.string.key_porta), "8080"));
        } catch (NumberFormatException e) {
            port = 8080;
        }

        return port;
    }

    /**
     * Verifica se a configuração de conexão é válida, caso negativo verificar se os campos estão preenchidos.
     *
     * @param context contexto da aplicação.
     */
    public static void checkConnectionConfigured(Context context) throws SyncException {
        // All four checks are read before branching. Only the pair that matches the connection
        // type decides the result.
        String connectionType = getConnectionType(context);
        boolean dnsConfigured = !getDns(context).isEmpty();
        boolean isPortValid = getPort(context) > 0;
        boolean ipConfigured = !getIp(context).isEmpty();

        // Only the second entry of array_conexoes selects DNS. Any other value, including an
        // unknown string, is checked as IP plus port.
        if (connectionType.equals(context.getResources().getStringArray(R.array.array_conexoes)[1])) {
            // Usando DNS.
            if (!dnsConfigured || !isPortValid) {
                throw new SyncException();
            }
        } else {
            // Usando IP.
            if (!(ipConfigured && isPortValid)) {
                throw new SyncException();
            }
        }
    }

    /**
     * Retorna o as configurações de conexão.
     *
     * @param context contexto da aplicação.
     * @return objeto com host e porta.
     */
    public static DatabaseConnection getConnectionConfig(Context context) throws SyncException {
        // Throws SyncException before any host is chosen if the fields needed for the current type
        // are empty or the port is 0 or below.
        checkConnectionConfigured(context);

        String connectionType = getConnectionType(context);
        // The IP is used when the type equals the first array_conexoes entry; otherwise the DNS
        // value is used.
        String host = connectionType.equals(context.getResources().getStringArray(R.array.array_conexoes)[0]) ? getIp(context) : getDns(context);
        DatabaseConnection connectionConfig = new DatabaseConnection();
        connectionConfig.host = host;
        // getPort is read again here rather than reusing the value checked above, with the same
        // 8080 fallback.
        connectionConfig.port = getPort(context);

        return connectionConfig;
    }

    /**
     * Retorna o módulo selecionado na configuração.
     *
     * @param context contexto da aplicação.
     * @return módulo selecionado.
     */
    public static String getModuleList(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        // When no module has been chosen, the first entry of array_modulos is returned.
        return persistencia.getString(context.getString(R.string.key_lista_modulos), context.getResources().getStringArray(R.array.array_modulos)[0]);
    }

    /**
     * Read from the manual file as a float, with 0 when unset.
     */
    public static float getInterest(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getFloat(context.getString(R.string.key_juros), 0);
    }

    /**
     * Same as getInterest, but reads key_desconto from the manual file, with 0 when unset.
     */
    public static float getDiscount(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getFloat(context.getString(R.string.key_desconto), 0);
    }

    /**
     * Retorna o valor salvo na configuração do limite de consulta.
     *
     * @param context contexto da aplicação.
     * @return limite de consulta.
     */
    public static int getQueryLimit(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);
        int limit;

        try {
            // Same parsing rules as getPort: a missing key or non-numeric text gives 25.
            limit = Integer.parseInt(persistencia.getString(context.getString(R.string.key_limite_consulta), "25"));
        } catch (NumberFormatException e) {
            limit = 25;
        }

        return limit;
    }

    public static boolean isAskCopyOrder(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        // Defaults to true, so the copy prompt shows until the setting is turned off.
        return persistencia.getBoolean(context.getString(R.string.key_perguntar_se_copiar_pedido), true);
    }

    public static boolean isAskPrintOrder(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        // Defaults to false, like most of the flags below. isAskCopyOrder and isSendReceipt are
        // the exceptions.
        return persistencia.getBoolean(context.getString(R.string.key_perguntar_se_imprimir_pedido), false);
    }

    public static boolean isAskPrintOrder2(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_perguntar_se_imprimir_pedido_2), false);
    }

    public static boolean isAskShare(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_perguntar_se_compartilhar), false);
    }

    public static boolean isAskReceive(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_perguntar_se_receber), false);
    }

    public static boolean isSendReceipt(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        // Defaults to true, so receipts are sent unless the setting is turned off.
        return persistencia.getBoolean(context.getString(R.string.key_enviar_recebimento), true);
    }

    public static boolean isFinancialPreviewEnabled(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_previa_financeira), false);
    }

    public static boolean isLastOrderDateAsked(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_data_ultimo_pedido), false);
    }

    public static boolean isValidateStock(Context context) {
        // Unlike the neighbouring flags, this one comes from the manual file rather than the auto
        // file.
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_manual), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_validar_estoque), false);
    }

    public static boolean isReceiveEntryEnabled(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_receber_entrada_ativado), false);
    }

    public static boolean isSyncRoute(Context context) {
        SharedPreferences persistencia = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);

        return persistencia.getBoolean(context.getString(R.string.key_sincronizar_rota), false);
    }

    /**
     * Verifica se há colaborador registrado.
     *
     * @param context contexto da aplicação.
     * @return true para sim.
     */
    public static boolean hasCollaborator(Context context) {
        // Both the id must be greater than 0 and the name must be non-empty. An id saved without a
        // name still counts as no collaborator.
        PageInfo collaborator = getCollaborator(context);

        return collaborator.pageNumber > 0 && !collaborator.title.isEmpty();
    }
}
