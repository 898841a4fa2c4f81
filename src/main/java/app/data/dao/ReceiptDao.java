/*
 * Stores payment receipts in the local SQLite table recebimentos and rebuilds them as Receivable
 * objects. A row is keyed by rec_codigo plus rec_parcela: parcela 0 with origin 'V' marks an order
 * payment, and an installment's orderCode with origin 'P' marks an installment payment. Each
 * public method opens its own database through DatabaseHelper and closes it before returning, so
 * calls share no open connection. Reads go through queryReceipts or a similar cursor loop that
 * turns each row's origin back into its Order or Installment through OrderService or
 * ReceivableSync. Writes run through insert, or as SQL text through executeSql.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.contract.Billable;
import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.Receivable;
import app.cache.store.Repository;
import app.orders.OrderService;
import app.orders.ReceivableSync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ReceiptDao implements Repository {

    /**
     * Used to open a DatabaseHelper on every call and handed to OrderService and ReceivableSync
     * when rows are rebuilt into receipts.
     */
    public Context context;

    public ReceiptDao(Context newContext) {
        context = newContext;
    }

    @Override
    @Deprecated
    public void removeAt(int index) {
    }

    @Override
    public void clear() {
        // Removes every receipt row and leaves the table in place; it does not touch
        // contas_receber or clientes.
        executeSql("DELETE FROM recebimentos");
    }

    @Override
    @Deprecated
    public List<Receivable> query(String sql, Object value) {
        return null;
    }

    @Override
    @Deprecated
    public Object get(int index) {
        return null;
    }

    @Override
    public List<Receivable> getAll() {
        // Sorting by code and then installment keeps an order's row, parcela 0, ahead of
        // installment rows that share its code.
        return queryReceipts("SELECT * FROM recebimentos ORDER BY rec_codigo, rec_parcela");
    }

    public List<Receivable> findByClient(Client client) {
        // Joins each receipt to contas_receber by rec_codigo = crd_codigo, then to the client by
        // crd_cliente. The selected columns include rec_origem, which queryReceipts needs to pick
        // how to rebuild each source.
        StringBuilder builder = new StringBuilder()
                .append("SELECT ")
                .append("rec_codigo").append(", ")
                .append("rec_parcela").append(", ")
                .append("rec_dinheiro").append(", ")
                .append("rec_cheque").append(", ")
                .append("rec_desconto").append(", ")
                .append("rec_data").append(", ")
                .append("rec_impressao").append(", ")
                .append("rec_status").append(", ")
                .append("rec_juros").append(", ")
                .append("rec_origem").append(" ")
                .append("FROM recebimentos, contas_receber, clientes WHERE ")
                .append("rec_codigo").append(" = ")
                .append("crd_codigo").append(" AND ")
                .append("crd_cliente").append(" = ")
                .append("cli_codigo").append(" AND ")
                .append("cli_codigo").append(" = ").append(client.code).append(" ")
                .append("ORDER BY ").append("rec_codigo").append(", ")
                .append("rec_parcela");
        return queryReceipts(builder.toString());
    }

    /**
     * Runs the same join as findByClient without building objects and returns the number of joined
     * rows. A client with no receipts gives 0.
     */
    public int countByClient(Client client) {
        SQLiteDatabase db;
        int count;
        StringBuilder builder = new StringBuilder()
            .append("SELECT ")
            .append("rec_codigo").append(", ")
            .append("rec_parcela").append(", ")
            .append("rec_dinheiro").append(", ")
            .append("rec_cheque").append(", ")
            .append("rec_desconto").append(", ")
            .append("rec_data").append(", ")
            .append("rec_impressao").append(", ")
            .append("rec_status").append(", ")
            .append("rec_juros").append(" ")
            .append("FROM recebimentos, contas_receber, clientes WHERE ")
            .append("rec_codigo").append(" = ")
            .append("crd_codigo").append(" AND ")
            .append("crd_cliente").append(" = ")
            .append("cli_codigo").append(" AND ")
            .append("cli_codigo").append(" = ").append(client.code).append(" ")
            .append("ORDER BY ").append("rec_codigo").append(", ").append("rec_parcela");
        String sql = builder.toString();
        db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // The null check covers a null cursor from rawQuery; otherwise getCount runs the query
            // and reports its row count.
            count = (null == cursor) ? 0 : cursor.getCount();
        } finally {
            // Runs even when the query throws, so the cursor and database are closed before the
            // exception leaves the method.
            releaseResources(cursor, db);
        }
        return count;
    }

    public List<Receivable> findByStatus(char status) {
        // The status char is placed between single quotes, so it is compared as a one-character
        // text value in rec_status.
        StringBuilder builder = new StringBuilder()
                .append("SELECT * FROM recebimentos WHERE ").append("rec_status")
                .append(" = ").append("'").append(status).append("'")
                .append(" ORDER BY ").append("rec_codigo").append(", ").append("rec_parcela");
        return queryReceipts(builder.toString());
    }

    /**
     * Looks up the one receipt row for a charge and returns null when none exists. An Order
     * matches parcela 0 with origin 'V'; any other Billable is cast to Installment and matches its
     * orderCode with origin 'P'.
     */
    public Receivable findByCharge(Billable charge) {
        StringBuilder builder = new StringBuilder();
        String sql;
        if (charge instanceof Order) {
            builder.append("SELECT * FROM recebimentos WHERE ")
                    .append("rec_codigo").append(" = ").append(charge.getCode()).append(" AND ")
                    .append("rec_parcela").append(" = 0 AND ")
                    .append("rec_origem").append(" = ").append("'V' ");
        } else {
            // A Billable that is neither an Order nor an Installment fails here with a
            // ClassCastException before any query runs.
            Installment installment = (Installment) charge;
            builder.append("SELECT * FROM recebimentos WHERE ")
                    .append("rec_codigo").append(" = ").append(charge.getCode()).append(" AND ")
                    .append("rec_parcela").append(" = ").append(installment.orderCode).append(" AND ")
                    .append("rec_origem").append(" = ").append("'P' ");

        }
        sql = builder.toString();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        Receivable receivable = null;
        try {
            cursor = db.rawQuery(sql, null);
            // Only the first row is read; a missing row leaves receivable null.
            if (cursor.moveToFirst()) {
                ReceivableSync receivableSync = new ReceivableSync(context);
                // Both helpers have showOnUi turned off because this lookup runs as data access
                // rather than as a screen action.
                receivableSync.showOnUi = false;
                OrderService orderService = new OrderService(context);
                orderService.showOnUi = false;
                Billable source;
                // The stored origin, not the type of the charge passed in, chooses how the source
                // is rebuilt.
                char kind = cursor.getString(cursor.getColumnIndex("rec_origem")).charAt(0);
                int code = cursor.getInt(cursor.getColumnIndex("rec_codigo"));
                int installment = cursor.getInt(cursor.getColumnIndex("rec_parcela"));
                if (kind == 'V') {
                    source = orderService.getOrderById(code, true);
                } else {
                    source = receivableSync.findInstallment(code, installment);
                }
                receivable = new Receivable(source,
                        cursor.getDouble(cursor.getColumnIndex("rec_dinheiro")),
                        cursor.getDouble(cursor.getColumnIndex("rec_cheque")),
                        cursor.getDouble(cursor.getColumnIndex("rec_desconto")),
                        cursor.getDouble(cursor.getColumnIndex("rec_juros")),
                        new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("rec_data")))),
                        cursor.getInt(cursor.getColumnIndex("rec_impressao")),
                        cursor.getString(cursor.getColumnIndex("rec_status")).charAt(0));
                // For installment receipts the rebuilt Installment is linked back to this receipt
                // through settleWith, which the order branch does not do.
                if (kind == 'P') {
                    ((Installment) source).settleWith(receivable);
                }
            }
        } finally {
            releaseResources(cursor, db);
        }
        return receivable;
    }

    /**
     * Deletes by the same key that insert writes, taken from the receipt's source. For example, an
     * installment with code 15 and orderCode 2 deletes rec_codigo 15, rec_parcela 2, and an order
     * with code 15 deletes rec_codigo 15, rec_parcela 0. rec_origem is not part of this filter.
     */
    public void delete(Receivable receivable) {
        String sql;
        StringBuilder builder = new StringBuilder();
        if (receivable.source instanceof Installment) {
            Installment installment = (Installment) receivable.source;
            builder.append("DELETE FROM ").append("recebimentos").append(" WHERE ")
                    .append("rec_codigo").append(" = ").append(installment.code)
                    .append(" AND ").append("rec_parcela").append(" = ").append(installment.orderCode);
        } else {
            builder.append("DELETE FROM ").append("recebimentos").append(" WHERE ")
                    .append("rec_codigo").append(" = ").append(receivable.source.getCode())
                    .append(" AND ").append("rec_parcela").append(" = ").append("0");
        }
        sql = builder.toString();
        executeSql(sql);
    }

    @Override
    public long insert(Object value) {
        // The Object argument must be a Receivable, or the cast throws.
        Receivable receivable = (Receivable) value;
        // try-with-resources closes the writable database even when building the values or
        // inserting fails.
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues contentValues = new ContentValues();
            // Orders get parcela 0, matching the key that findByCharge and delete expect for 'V'
            // rows.
            int installment = receivable.source instanceof Installment
                    ? ((Installment) receivable.source).orderCode : 0;
            contentValues.put("rec_codigo", receivable.source.getCode());
            contentValues.put("rec_parcela", installment);
            contentValues.put("rec_origem", String.valueOf(receivable.getKind()));
            contentValues.put("rec_dinheiro", receivable.principalPaid);
            contentValues.put("rec_cheque", receivable.chequePaid);
            contentValues.put("rec_juros", receivable.interest);
            contentValues.put("rec_desconto", receivable.discountValue);
            Date date = receivable.date;
            // Dates are stored as the text of their millisecond value so queryReceipts can parse
            // them back with Long.parseLong; a null date is stored as "0".
            contentValues.put("rec_data", String.valueOf((null == date) ? 0 : date.getTime()));
            contentValues.put("rec_impressao", receivable.sequence);
            contentValues.put("rec_status", String.valueOf(receivable.getType()));
            // Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert
            // fails.
            return db.insert("recebimentos", null, contentValues);
        }
    }

    /**
     * Rewrites every stored field except the key columns; the row is chosen by the source's code
     * and parcela, derived the same way as in insert.
     */
    @Override
    public void update(Object value) {
        Receivable receivable = (Receivable) value;
        Date date = receivable.date;
        // Uses the same null-date rule as insert, so both methods write 0 for a missing date.
        long value1 = (null == date) ? 0L : date.getTime();
        Billable source = receivable.source;
        int orderCode = (source instanceof Installment) ? ((Installment) source).orderCode : 0;
        StringBuilder builder = new StringBuilder()
                .append("UPDATE ").append("recebimentos").append(" SET ")
                .append("rec_origem").append(" = '").append(receivable.getKind()).append("', ")
                .append("rec_dinheiro").append(" = ").append(receivable.principalPaid).append(", ")
                .append("rec_cheque").append(" = ").append(receivable.chequePaid).append(", ")
                .append("rec_desconto").append(" = ").append(receivable.discountValue).append(", ")
                .append("rec_data").append(" = '").append(value1).append("' , ")
                .append("rec_impressao").append(" = ").append(receivable.sequence).append(", ")
                .append("rec_status").append(" = '").append(receivable.getType()).append("', ")
                .append("rec_juros").append(" = ").append(receivable.interest)
                .append(" WHERE ")
                .append("rec_codigo").append(" = ").append(receivable.source.getCode())
                .append(" AND ").append("rec_parcela").append(" = ").append(orderCode);
        executeSql(builder.toString());
    }

    /**
     * Adds cash and cheque amounts over the client's joined receipt rows. Discount and interest
     * are not part of the total.
     */
    public double sumByClient(Client client) {
        StringBuilder builder = new StringBuilder()
                .append("SELECT SUM(")
                .append("rec_dinheiro").append(" + ").append("rec_cheque")
                .append(") FROM recebimentos, contas_receber, clientes WHERE ")
                .append("rec_codigo").append(" = ")
                .append("crd_codigo").append(" AND ")
                .append("crd_cliente").append(" = ")
                .append("cli_codigo").append(" AND ")
                .append("cli_codigo").append(" = ").append(client.code);
        String sql = builder.toString();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        double value = 0.0;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // The column is found by the exact text of the SUM expression, so that text must
                // stay the same as in the SELECT above.
                value = cursor.getDouble(cursor.getColumnIndex("SUM(rec_dinheiro + rec_cheque)"));
            }
        } finally {
            releaseResources(cursor, db);
        }
        return value;
    }

    /**
     * Same cash plus cheque total as sumByClient but over the whole table, with no join.
     */
    public double sumAll() {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        double value = 0.0;
        try {
            cursor = db.rawQuery("SELECT SUM(rec_dinheiro + rec_cheque) FROM recebimentos", null);
            if (cursor.moveToFirst()) {
                value = cursor.getDouble(cursor.getColumnIndex("SUM(rec_dinheiro + rec_cheque)"));
            }
        } finally {
            releaseResources(cursor, db);
        }
        return value;
    }

    /**
     * Runs any SELECT over recebimentos whose result has the columns read below and rebuilds one
     * Receivable per row in cursor order. An empty result gives an empty list.
     */
    public final List<Receivable> queryReceipts(String sql) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        List<Receivable> receiptList;
        try {
            cursor = db.rawQuery(sql, null);
            receiptList = new ArrayList<Receivable>();
            // The two helpers are built once before the loop and reused for every row.
            ReceivableSync receivableSync = new ReceivableSync(context);
            receivableSync.showOnUi = false;
            OrderService orderService = new OrderService(context);
            orderService.showOnUi = false;
            while (cursor.moveToNext()) {
                Billable source;
                char kind = cursor.getString(cursor.getColumnIndex("rec_origem")).charAt(0);
                int code = cursor.getInt(cursor.getColumnIndex("rec_codigo"));
                int installment = cursor.getInt(cursor.getColumnIndex("rec_parcela"));
                // 'V' rows rebuild an Order; any other origin is treated as an installment and
                // looked up by code and parcela.
                if (kind == 'V') {
                    source = orderService.getOrderById(code, true);
                } else {
                    try {
                        source = receivableSync.installmentStore.findByCodeAndNumber(code, installment);
                    } catch (Exception e) {
                        // A failed installment lookup is reported through ReceivableSync and the
                        // receipt is still added with a null source, so callers of this list can
                        // get receipts whose source is null.
                        receivableSync.reportError("Erro ao recuperar a parcela por c\u00f3digo externo e parcela!", e);
                        source = null;
                    }
                }
                receiptList.add(new Receivable(source,
                        cursor.getDouble(cursor.getColumnIndex("rec_dinheiro")),
                        cursor.getDouble(cursor.getColumnIndex("rec_cheque")),
                        cursor.getDouble(cursor.getColumnIndex("rec_desconto")),
                        cursor.getDouble(cursor.getColumnIndex("rec_juros")),
                        new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("rec_data")))),
                        cursor.getInt(cursor.getColumnIndex("rec_impressao")),
                        cursor.getString(cursor.getColumnIndex("rec_status")).charAt(0)));
            }
        } finally {
            releaseResources(cursor, db);
        }
        return receiptList;
    }

    /**
     * The nested try/finally closes the database even if closing the cursor throws; either
     * argument may be null, as when rawQuery failed before a cursor existed.
     */
    public final void releaseResources(Cursor cursor, SQLiteDatabase db) {
        try {
            if (null != cursor) {
                cursor.close();
            }
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Runs one statement on a writable database opened for this call alone and closes it
     * afterwards, also when execSQL throws.
     */
    public final void executeSql(String sql) {
        try (SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase()) {
            database.execSQL(sql);
        }
    }
}
