/*
 * Maps clients between the SQLite table clientes and Client objects, as the Repository for
 * clients. Every database access opens its own connection from a new DatabaseHelper on the stored
 * context, runs one statement, and closes the cursor and database before returning, through
 * try-with-resources or closeQuietly. Reads go through queryOne or queryList, which build a Client
 * per row and fetch its observation through ObservationService. searchByStatus instead joins
 * receivables and installments and groups the installments under each client. The shared fields
 * limit and eagerLoad change later calls: limit caps list queries, and eagerLoad decides whether
 * queryOne loads details.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.model.Address;
import app.model.Client;
import app.model.DebtStatus;
import app.model.Installment;
import app.model.Receivable;
import app.orders.ObservationService;
import app.orders.ReceivableService;
import app.text.TextFormat;
import app.util.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ClientDao implements Repository {

    /**
     * Whitelist of column names that query accepts. The field name is concatenated into the
     * statement, so any other name is rejected with IllegalArgumentException before SQL is built.
     */
    private static final Set<String> COLUMNS = new HashSet<String>(Arrays.asList(
        "cli_codigo", "cli_apelido", "cli_nome", "cli_cpf", "cli_rg", "cli_telefone", "cli_email",
        "cli_logradouro", "cli_numero", "cli_bairro", "cli_cidade", "cli_uf", "cli_referencia",
        "cli_cep", "cli_ult_compra", "cli_status"));

    /**
     * Read only by queryOne; queryList and searchByStatus call loadDetails whatever this holds.
     */
    public boolean eagerLoad = true;
    /**
     * Passed to every DatabaseHelper and service created here. The constructor sets it, and it
     * must be non-null before any database call.
     */
    public Context context;
    /**
     * Appended as the LIMIT of findByAddress, query and getAll; a value of 0 makes those return an
     * empty list.
     */
    public int limit;

    @Override
    public long insert(Object object) {

        // A non-Client argument throws ClassCastException, and a null client or null address fails
        // with NullPointerException below.
        final Client client = (Client) object;

        try (SQLiteDatabase cx = new DatabaseHelper(context).getWritableDatabase()) {

            final ContentValues content = new ContentValues();
            content.put("cli_codigo", client.code);
            // Nickname, name and the street, neighborhood, city and reference texts go through
            // ContextUtils.escapeSql. The other fields are stored as given, and ContentValues
            // binds every value instead of inlining it.
            content.put("cli_apelido", ContextUtils.escapeSql(client.nickname));
            content.put("cli_nome", ContextUtils.escapeSql(client.name));
            content.put("cli_cpf", client.cpf);
            content.put("cli_rg", client.rg);
            content.put("cli_telefone", client.phone);
            content.put("cli_email", client.email);
            content.put("cli_logradouro", ContextUtils.escapeSql(client.address.street));
            content.put("cli_numero", client.address.number);
            content.put("cli_bairro", ContextUtils.escapeSql(client.address.neighborhood));
            content.put("cli_cidade", ContextUtils.escapeSql(client.address.city));
            content.put("cli_uf", client.address.state);
            content.put("cli_referencia", ContextUtils.escapeSql(client.address.reference));
            content.put("cli_cep", client.address.zip);
            content.put("cli_ult_compra", client.lastPurchase);
            // Stored as text; every reader takes charAt(0) of cli_status, so this string must not
            // be empty.
            content.put("cli_status", client.getStatus().toString());

            // Returns the new row id, or -1 when SQLiteDatabase.insert fails without throwing.
            return cx.insert("clientes", null, content);
        }
    }

    @Override
    public void update(Object object) {

        final Client client = (Client) object;

        // Builds one UPDATE statement as text. Each TextFormat call appends the previous column's
        // value, then the closing quote, comma, next column name and opening quote, so the calls
        // must stay in column order. For example, the nickname O'Neil becomes cli_apelido =
        // 'O''Neil' , cli_nome = '.
        final StringBuilder sql = TextFormat.newBuilder("UPDATE clientes SET cli_apelido = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.nickname), sql, "' , ", "cli_nome", " = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.name), sql, "' , ", "cli_cpf", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.cpf), "' , ", "cli_rg", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.rg), "' , ", "cli_telefone", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.phone), "' , ", "cli_email", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.email), "' , ", "cli_logradouro", " = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.address.street), sql, "' , ", "cli_numero", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.address.number), "' , ", "cli_bairro", " = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.address.neighborhood), sql, "' , ", "cli_cidade", " = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.address.city), sql, "' , ", "cli_uf", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.address.state), "' , ", "cli_referencia", " = '");
        TextFormat.appendEncodedThree(escapeQuotes(client.address.reference), sql, "' , ", "cli_cep", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.address.zip), "' , ", "cli_ult_compra", " = '");
        TextFormat.appendFourTexts(sql, escapeQuotes(client.lastPurchase), "' , ", "cli_status", " = '");
        // The status closes the last quoted value and the code is appended unquoted as a number.
        // Only rows whose cli_codigo equals client.code change, and no row changes when none
        // matches.
        execute(sql.append(client.getStatus()).append("'  WHERE ").append("cli_codigo").append(" = ").append(client.code).toString());
    }

    public final List<Client> queryList(String sql) {
        return queryList(sql, null);
    }

    /**
     * Args are bound to ? placeholders in sql, and only query passes them. The result list is
     * empty when no row matches.
     */
    private List<Client> queryList(String sql, String[] args) {

        List<Client> list = new ArrayList<Client>();
        SQLiteDatabase cx = null;
        Cursor cursor = null;
        Client item;

        try {
            cx = new DatabaseHelper(context).getReadableDatabase();
            cursor = cx.rawQuery(sql, args);

            // One ObservationService serves the whole cursor with showOnUi off, and each row costs
            // one getObservation lookup by client code.
            final ObservationService obsDao = new ObservationService(context);
            obsDao.showOnUi = false;

            while (cursor.moveToNext()) {

                // getColumnIndex needs every named column in the result, which SELECT * on
                // clientes provides. A null or empty cli_status throws at charAt(0).
                item = new Client(cursor.getInt(cursor.getColumnIndex("cli_codigo")),
                    cursor.getString(cursor.getColumnIndex("cli_apelido")),
                    cursor.getString(cursor.getColumnIndex("cli_nome")),
                    cursor.getString(cursor.getColumnIndex("cli_cpf")),
                    cursor.getString(cursor.getColumnIndex("cli_rg")),
                    cursor.getString(cursor.getColumnIndex("cli_telefone")),
                    cursor.getString(cursor.getColumnIndex("cli_email")),
                    new Address(
                        cursor.getString(cursor.getColumnIndex("cli_logradouro")),
                        cursor.getString(cursor.getColumnIndex("cli_numero")),
                        cursor.getString(cursor.getColumnIndex("cli_bairro")),
                        cursor.getString(cursor.getColumnIndex("cli_cidade")),
                        cursor.getString(cursor.getColumnIndex("cli_uf")),
                        cursor.getString(cursor.getColumnIndex("cli_referencia")),
                        cursor.getString(cursor.getColumnIndex("cli_cep"))
                    ),
                    obsDao.getObservation(cursor.getInt(cursor.getColumnIndex("cli_codigo"))),
                    cursor.getString(cursor.getColumnIndex("cli_ult_compra")),
                    cursor.getString(cursor.getColumnIndex("cli_status")).charAt(0)
                );

                // Runs for every row regardless of eagerLoad, so large lists pay for each client's
                // details.
                item.loadDetails(); // faz o carregamento das aggregations

                list.add(item);
            }
        } finally {
            closeQuietly(cursor, cx);
        }
        return list;
    }

    /**
     * Reads only the first row of the result and returns null when there is none.
     */
    public final Client queryOne(String sql) {

        // Opened before the try, so a failure here leaves nothing for closeQuietly to close.
        SQLiteDatabase cx = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        Client item = null;

        try {

            cursor = cx.rawQuery(sql, null);

            final ObservationService obsService = new ObservationService(context);
            obsService.showOnUi = false;

            if (cursor.moveToFirst()) {

                item = new Client(cursor.getInt(cursor.getColumnIndex("cli_codigo")),
                    cursor.getString(cursor.getColumnIndex("cli_apelido")),
                    cursor.getString(cursor.getColumnIndex("cli_nome")),
                    cursor.getString(cursor.getColumnIndex("cli_cpf")),
                    cursor.getString(cursor.getColumnIndex("cli_rg")),
                    cursor.getString(cursor.getColumnIndex("cli_telefone")),
                    cursor.getString(cursor.getColumnIndex("cli_email")),
                    new Address(
                        cursor.getString(cursor.getColumnIndex("cli_logradouro")),
                        cursor.getString(cursor.getColumnIndex("cli_numero")),
                        cursor.getString(cursor.getColumnIndex("cli_bairro")),
                        cursor.getString(cursor.getColumnIndex("cli_cidade")),
                        cursor.getString(cursor.getColumnIndex("cli_uf")),
                        cursor.getString(cursor.getColumnIndex("cli_referencia")),
                        cursor.getString(cursor.getColumnIndex("cli_cep"))
                    ),
                    obsService.getObservation(cursor.getInt(cursor.getColumnIndex("cli_codigo"))),
                    cursor.getString(cursor.getColumnIndex("cli_ult_compra")),
                    cursor.getString(cursor.getColumnIndex("cli_status")).charAt(0)
                );

                if (eagerLoad) {
                    item.loadDetails(); // faz o carregamento das aggregations
                }
            }

        } finally {
            closeQuietly(cursor, cx);
        }

        return item;
    }

    /**
     * City is always filtered, while neighborhood and street are added only when non-null and
     * non-empty. For example, city X, neighborhood "" and street Y give WHERE cli_cidade = 'X' AND
     * cli_logradouro = 'Y' ORDER BY cli_nome LIMIT 100000 with the default limit.
     */
    public List<Client> findByAddress(String city, String neighborhood, String street) {

        String sql = TextFormat.concatThree("SELECT * FROM CLIENTES WHERE cli_cidade = '", escapeQuotes(city), "' ");

        if (neighborhood != null && !neighborhood.equals("")) {
            sql = TextFormat.concatFour(sql, " AND cli_bairro = '", escapeQuotes(neighborhood), "' ");
        }

        if (street != null && !street.equals("")) {
            sql = TextFormat.concatFour(sql, " AND cli_logradouro = '", escapeQuotes(street), "' ");
        }

        return queryList(TextFormat.concatToBuilder(sql, " ORDER BY cli_nome LIMIT ").append(limit).toString());
    }

    public List<Client> searchByStatus(DebtStatus status, Date start, Date end, String city, String neighborhood, String street) {

        // esse método possui condicionais para montar dinamicamente
        // a query de acordo com os parâmetros passados

        String tables = "", strStatus = "";
        // Due dates are compared as integers, so crp_data_vencimento must hold epoch milliseconds
        // as text, which the parse below also needs.
        String dateFrom = " AND  CAST(crp_data_vencimento AS INTEGER) >= ";
        String dateTo =  " AND  CAST(crp_data_vencimento AS INTEGER) <= ";

        // tratando o intervalo de datas
        dateFrom += start == null ? "0" : String.valueOf(start.getTime());
        // Open ends become 0 and Long.MAX_VALUE, so they match every date. With no start and an
        // end at 1000 ms, the range is >= 0 AND <= 1000.
        dateTo += end == null ? String.valueOf(Long.MAX_VALUE) : String.valueOf(end.getTime());

        // ATRASADO drops the date range and keeps only installments due before the current time.
        // PAGO drops it too, adds recebimentos and joins it on crd_codigo = rec_codigo. Any other
        // status keeps the date range with no extra condition.
        if (status.equals(DebtStatus.ATRASADO)) {
            strStatus = TextFormat.concatThree(" AND CAST(crp_data_vencimento AS INTEGER) < ", String.valueOf(new Date().getTime()), " ");
            dateTo = dateFrom = "";
        } else if (status.equals(DebtStatus.PAGO)) {
            tables = ", recebimentos";
            strStatus = " AND crd_codigo = rec_codigo ";
            dateTo = dateFrom = "";
        }

        // define as condicionais de pesquisa por cidade, bairro e logradouro
        String cityStr = city == null || city.equals("") ? "" : TextFormat.concatThree(" AND cli_cidade = '", escapeQuotes(city), "' ");
        // Each optional filter is an empty string when its argument is null or empty, so it adds
        // nothing to the WHERE clause.
        String neighborhoodStr = neighborhood == null || neighborhood.equals("") ? "" : TextFormat.concatThree(" AND cli_bairro = '", escapeQuotes(neighborhood), "' ");
        String streetStr = street == null || street.equals("") ? "" : TextFormat.concatThree(" AND cli_logradouro = '", escapeQuotes(street), "' ");

        // monta a query final construída anteriormente
        final StringBuilder sql = new StringBuilder();
        // The columns are listed by name because client and installment fields are read by name
        // from the joined result.
        sql.append("SELECT cli_codigo, cli_apelido, cli_nome, cli_cpf, cli_rg, cli_telefone, cli_email, cli_logradouro, cli_numero, cli_bairro, cli_cidade, cli_uf, cli_referencia, cli_cep, cli_ult_compra, cli_status, crp_codigo, crp_parcela, crp_valor, crp_saldo, crp_data_vencimento, crp_tipo_doc, crp_status FROM ")
            .append("clientes, contas_receber, parcelas_contas_receber")
            .append(tables)
            .append(" WHERE ");
        // With the next two calls this yields cli_codigo = crd_cliente AND crd_codigo =
        // crp_codigo. The date range, status condition and city filter follow directly, each
        // bringing its own leading AND.
        sql.append("cli_codigo").append(" = ");
        TextFormat.appendFourTexts(sql, "crd_cliente", " AND ", "crd_codigo", " = ");
        TextFormat.appendFourTexts(sql, "crp_codigo", dateFrom + dateTo, strStatus, cityStr);
        sql.append(neighborhoodStr).append(streetStr)
            .append(" ORDER BY ").append("cli_nome");

        // executa a query e monta os objetos
        SQLiteDatabase cx = null;
        Cursor cursor = null;
        Client item;
        Installment ii;
        Date vencimento;

        try {

            cx = new DatabaseHelper(context).getReadableDatabase();
            cursor = cx.rawQuery(sql.toString(), null);

            final ReceivableService rservice = new ReceivableService(context);
            rservice.showOnUi = false;
            final List<Client> list = new ArrayList<Client>();

            while (cursor.moveToNext()) {

                // The observation is left null here, unlike queryList and queryOne.
                item = new Client(cursor.getInt(cursor.getColumnIndex("cli_codigo")),
                    cursor.getString(cursor.getColumnIndex("cli_apelido")),
                    cursor.getString(cursor.getColumnIndex("cli_nome")),
                    cursor.getString(cursor.getColumnIndex("cli_cpf")),
                    cursor.getString(cursor.getColumnIndex("cli_rg")),
                    cursor.getString(cursor.getColumnIndex("cli_telefone")),
                    cursor.getString(cursor.getColumnIndex("cli_email")),
                    new Address(
                        cursor.getString(cursor.getColumnIndex("cli_logradouro")),
                        cursor.getString(cursor.getColumnIndex("cli_numero")),
                        cursor.getString(cursor.getColumnIndex("cli_bairro")),
                        cursor.getString(cursor.getColumnIndex("cli_cidade")),
                        cursor.getString(cursor.getColumnIndex("cli_uf")),
                        cursor.getString(cursor.getColumnIndex("cli_referencia")),
                        cursor.getString(cursor.getColumnIndex("cli_cep"))
                    ), null,
                    cursor.getString(cursor.getColumnIndex("cli_ult_compra")),
                    cursor.getString(cursor.getColumnIndex("cli_status")).charAt(0)
                );

                // Long.parseLong throws NumberFormatException if the due date is null or not
                // numeric.
                vencimento = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("crp_data_vencimento"))));
                ii = new Installment(
                    cursor.getInt(cursor.getColumnIndex("crp_codigo")),
                    cursor.getInt(cursor.getColumnIndex("crp_parcela")),
                    cursor.getDouble(cursor.getColumnIndex("crp_valor")),
                    cursor.getDouble(cursor.getColumnIndex("crp_saldo")),
                    vencimento,
                    cursor.getString(cursor.getColumnIndex("crp_tipo_doc")),
                    cursor.getString(cursor.getColumnIndex("crp_status")).charAt(0));
                // The paid flag tested next is read after settleWith receives what
                // rservice.findById returns for this installment.
                ii.settleWith(rservice.findById(ii));

                // filtra as parcelas de acordo com o status especificado
                if (status.equals(DebtStatus.PAGO) && !ii.paid) {
                    continue;
                } else if (!status.equals(DebtStatus.PAGO) && ii.paid) {
                    continue;
                }

                // Runs for each kept row, even when the client is already in the list and this
                // instance is then discarded.
                item.loadDetails(); // faz o carregamento das aggregations

                // contains and indexOf rely on Client.equals. A new client gets a fresh list
                // holding just this installment, replacing whatever loadDetails left in
                // installments. A repeated client adds the installment to the first instance's
                // list, unless Installment.equals finds it there already.
                if (!list.contains(item)) {

                    List<Installment> installments = new ArrayList<Installment>();
                    installments.add(ii);
                    item.installments = installments;

                    list.add(item);
                } else {

                    if (!list.get(list.indexOf(item)).installments.contains(ii)) {
                        list.get(list.indexOf(item)).installments.add(ii);
                    }
                }
            }

            // Returned from inside the try; the finally block still closes the cursor and
            // database.
            return list;
        } finally {
            closeQuietly(cursor, cx);
        }
    }

    @Override
    public List<Client> query(String field, Object value) {
        if (!COLUMNS.contains(field)) {
            throw new IllegalArgumentException("Unknown column: " + field);
        }
        // CPF is matched as a prefix and other columns as a substring. For example, cli_nome with
        // ana becomes %ana%, and cli_cpf with 123 becomes 123%. A null value becomes the text
        // null.
        final String pattern = (!"cli_cpf".equals(field) ? "%" : "") + String.valueOf(value) + "%";
        return queryList("SELECT * FROM CLIENTES  WHERE " + field + " LIKE ?  ORDER BY cli_nome LIMIT " + limit,
            new String[]{pattern});
    }

    public Client findByReceipt(Receivable ree) {
        // Joins each client to its receivables and receipts and filters by the code of ree.source.
        // Through queryOne it returns the first match or null, and eagerLoad applies.
        return queryOne(TextFormat.newBuilder("SELECT cli_codigo, cli_apelido, cli_nome, cli_cpf, cli_rg, cli_telefone, cli_email, cli_logradouro, cli_numero, cli_bairro, cli_cidade, cli_uf, cli_referencia, cli_cep, cli_ult_compra, cli_status FROM clientes, contas_receber, recebimentos WHERE cli_codigo = crd_cliente AND crd_codigo = rec_codigo AND rec_codigo = ")
            .append(ree.source.getCode()).toString());
    }

    public Client findByCpf(String cpf) {
        // Exact match on CPF; when several rows share it, only the first is returned.
        return queryOne("SELECT * FROM clientes WHERE cli_cpf = '" + escapeQuotes(cpf) + "'");
    }

    public int count() {

        SQLiteDatabase cx = null;
        Cursor cursor = null;

        try {

            cx = new DatabaseHelper(context).getReadableDatabase();
            cursor = cx.rawQuery("SELECT COUNT(cli_codigo) FROM clientes", null);

            if (cursor.moveToFirst()) {
                // SQLite names an unaliased result column after its expression text, so the count
                // is read under COUNT(cli_codigo).
                return cursor.getInt(cursor.getColumnIndex("COUNT(cli_codigo)"));
            }

        } finally {
            closeQuietly(cursor, cx);
        }

        // Reached only if the cursor has no row.
        return 0;
    }

    /**
     * The nested finally closes the database even when closing the cursor throws; that exception
     * still propagates afterwards. Null arguments are skipped.
     */
    public final void closeQuietly(Cursor cursor, SQLiteDatabase cx) {
        try {

            if (cursor != null) {
                cursor.close();
            }

        } finally {
            if (cx != null) {
                cx.close();
            }
        }
    }

    /**
     * Runs one statement that returns no rows on a writable database, closed afterwards; update,
     * removeAt and clear all go through here.
     */
    public final void execute(String sql) {
        try (SQLiteDatabase cx = new DatabaseHelper(context).getWritableDatabase()) {
            cx.execSQL(sql);
        }
    }

    // duplica as aspas simples para uso seguro em literais SQL
    private static String escapeQuotes(String value) {
        // Null passes through unchanged, so callers get null rather than an empty string.
        return value == null ? null : value.replace("'", "''");
    }

    public void setEagerLoad(boolean eagerLoad) {
        this.eagerLoad = eagerLoad;
    }

    @Override
    public void removeAt(int index) {
        // Deletes the row whose cli_codigo equals the argument, not the row at a list position.
        execute("DELETE FROM clientes WHERE cli_codigo = " + index);
    }

    @Override
    public void clear() {
        // Removes every row of clientes and no other table.
        execute("DELETE FROM clientes");
    }

    @Override
    public Client get(int code) {
        // Returns null when no client has this code, and it loads details only when eagerLoad is
        // true.
        return queryOne("SELECT * FROM CLIENTES " + " WHERE cli_codigo = " + code);
    }

    @Override
    public List<Client> getAll() {
        // Every client ordered by name, capped at limit rows.
        return queryList(TextFormat.newBuilder("SELECT * FROM CLIENTES  ORDER BY cli_nome LIMIT ").append(limit).toString());
    }

    public List<String> listCities() {

        final List<String> list = new ArrayList<String>();
        SQLiteDatabase cx = null;
        Cursor cursor = null;

        try {
            cx = new DatabaseHelper(context).getReadableDatabase();
            // The <> '' test also excludes NULL cities, since a comparison with NULL is never
            // true.
            cursor = cx.rawQuery("SELECT DISTINCT cli_cidade FROM clientes WHERE cli_cidade <> '' ORDER BY cli_cidade", null);

            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndex("cli_cidade")));
            }

        } finally {
            closeQuietly(cursor, cx);
        }

        return list;
    }

    public List<String> listNeighborhoods(String city) {

        // Unlike listCities, empty or null neighborhoods are not filtered out; column 0 is the
        // only selected column.
        final String sql = TextFormat.concatFour("SELECT DISTINCT cli_bairro FROM clientes WHERE cli_cidade = '", escapeQuotes(city), "' ORDER BY ", "cli_bairro");
        SQLiteDatabase cx = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;

        try {

            cursor = cx.rawQuery(sql, null);
            final List<String> list = new ArrayList<String>();

            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            return list;

        } finally {
            closeQuietly(cursor, cx);
        }
    }

    public List<String> listStreets(String neighborhood) {

        // Filters by neighborhood alone, so streets from same-named neighborhoods in different
        // cities are merged.
        final String sql = TextFormat.concatFour("SELECT DISTINCT cli_logradouro FROM clientes WHERE cli_bairro = '", escapeQuotes(neighborhood), "' ORDER BY ", "cli_logradouro");
        SQLiteDatabase cx = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;

        try {

            cursor = cx.rawQuery(sql, null);
            final List<String> list = new ArrayList<String>();

            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            return list;

        } finally {
            closeQuietly(cursor, cx);
        }
    }

    /**
     * Sets the default limit of 100000; eagerLoad starts true from its field initializer.
     */
    public ClientDao(Context context) {
        this.context = context;
        this.limit = 100000;
    }


}
