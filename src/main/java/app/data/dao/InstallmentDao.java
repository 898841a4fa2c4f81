/*
 * Stores installments of receivables in a local SQLite table and reads them back. Each operation
 * opens its own database through DatabaseHelper and closes it before returning, so no connection
 * is held between calls. Writes either build SQL text directly or use ContentValues. Reads turn
 * each row into an Installment, and the list queries also look up a receipt through ReceiptDao for
 * every installment and pass it to settleWith. Due dates are stored as epoch milliseconds in text
 * form, with "0" written when the installment has no date.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.model.Installment;
import app.model.Receivable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class InstallmentDao implements Repository {

    /**
     * Used to build a new DatabaseHelper on every call, so it must be set before any query or
     * write runs.
     */
    public Context context;

    public InstallmentDao(Context newContext) {
        context = newContext;
    }

    @Override
    public void removeAt(int accountCode) {
        // Matches on the account code alone, so every installment number under that code is
        // deleted.
        executeSql("DELETE FROM parcelas_contas_receber WHERE crp_codigo = " + accountCode);
    }

    @Override
    public void clear() {
        executeSql("DELETE FROM parcelas_contas_receber");
    }

    @Override
    public List<Installment> getAll() {
        return queryInstallments("SELECT * FROM parcelas_contas_receber ORDER BY crp_data_vencimento");
    }

    @Override
    public long insert(Object value) {
        Installment installment = (Installment) value;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues contentValues = new ContentValues();
            // Starts at 0 so a null due date is stored as "0"; a date at 1000 ms after the epoch
            // is stored as "1000". The readers parse this text back with Long.parseLong.
            Long dueDate = 0L;
            contentValues.put("crp_codigo", installment.code);
            contentValues.put("crp_parcela", installment.orderCode);
            contentValues.put("crp_valor", installment.nominalValue);
            contentValues.put("crp_saldo", installment.principal);
            if (null != installment.dueDate) {
                dueDate = installment.dueDate.getTime();
            }
            contentValues.put("crp_data_vencimento", dueDate.toString());
            contentValues.put("crp_tipo_doc", installment.label);
            contentValues.put(STATUS, installment.getStatus().toString());
            // Returns the new row id that SQLiteDatabase.insert gives, or -1 when the insert
            // fails.
            return db.insert("parcelas_contas_receber", null, contentValues);
        }
    }

    @Override
    public void update(Object value) {
        Installment installment = (Installment) value;
        // Uses the same encoding as insert, so the readers can parse rows written by either
        // method.
        String date = (null == installment.dueDate) ? "0" : String.valueOf(installment.dueDate.getTime());
        // The row is found by code and installment number, and the number is written back
        // unchanged, so an update never moves an installment to another number. Quotes in the
        // label are doubled so the text stays inside its SQL string: a label of it's is written as
        // it''s.
        StringBuilder builder = new StringBuilder()
                .append("UPDATE parcelas_contas_receber SET ")
                .append("crp_parcela").append(" = ").append(installment.orderCode).append(", ")
                .append("crp_valor").append(" = ").append(installment.nominalValue).append(", ")
                .append("crp_saldo").append(" = ").append(installment.principal).append(", ")
                .append("crp_data_vencimento").append(" = '").append(date).append("' , ")
                .append("crp_tipo_doc").append(" = '")
                .append(String.valueOf(installment.label).replace("'", "''")).append("' , ")
                .append("crp_status").append(" = '").append(installment.getStatus()).append("'  ")
                .append("WHERE ").append("crp_codigo").append(" = ").append(installment.code)
                .append(" AND ").append("crp_parcela").append(" = ").append(installment.orderCode);
        executeSql(builder.toString());
    }

    @Override
    public List<Installment> query(String sql, Object value) {
        return null;
    }

    @Override
    @Deprecated
    public Object get(int index) {
        return null;
    }

    public void delete(Installment installment) {
        StringBuilder builder = new StringBuilder()
                .append("DELETE FROM ").append("parcelas_contas_receber").append(" WHERE ")
                .append("crp_codigo").append(" = ").append(installment.code).append(" AND ")
                .append("crp_parcela").append(" = ").append(installment.orderCode);
        executeSql(builder.toString());
    }

    /**
     * Returns null when no row has this code and number.
     */
    public Installment findByCodeAndNumber(int code, int number) {
        String sql = "SELECT * FROM parcelas_contas_receber WHERE crp_codigo = " + code
                + " AND crp_parcela = " + number;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Installment installment = null;
        try {
            db = new DatabaseHelper(context).getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // The stored text must be a whole number; a date saved as "0" comes back as the
                // epoch itself, not as null. The status is read as the first character of its
                // column.
                Date date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("crp_data_vencimento"))));
                installment = new Installment(cursor.getInt(cursor.getColumnIndex("crp_codigo")),
                        cursor.getInt(cursor.getColumnIndex("crp_parcela")),
                        cursor.getDouble(cursor.getColumnIndex("crp_valor")),
                        cursor.getDouble(cursor.getColumnIndex("crp_saldo")),
                        date,
                        cursor.getString(cursor.getColumnIndex("crp_tipo_doc")),
                        cursor.getString(cursor.getColumnIndex(STATUS)).charAt(0));

            }
        } finally {
            // Runs even when parsing throws, so the cursor and database are still closed.
            releaseResources(cursor, db);
        }
        return installment;
    }

    public List<Installment> findByCode(int code) {
        String sql = "SELECT * FROM parcelas_contas_receber WHERE crp_codigo = "
                + code + " ORDER BY crp_data_vencimento";
        return queryInstallments(sql);
    }

    //region UTILITY

    public final void releaseResources(Cursor cursor, SQLiteDatabase db) {
        // The nested finally closes the database even if closing the cursor throws.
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

    public final void executeSql(String sql) {
        // Try-with-resources closes the database after the single statement has run.
        try (SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase()) {
            database.execSQL(sql);
        }
    }

    public final List<Installment> queryInstallments(String sql) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<Installment> installments = new ArrayList<Installment>();
        // One ReceiptDao is created and reused for every row in the loop.
        ReceiptDao receiptDao = new ReceiptDao(context);
        try {
            db = new DatabaseHelper(context).getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            // moveToNext starts before the first row, so an empty result gives an empty list,
            // never null.
            while (cursor.moveToNext()) {
                Date date = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("crp_data_vencimento"))));
                Installment installment = new Installment(cursor.getInt(cursor.getColumnIndex("crp_codigo")),
                        cursor.getInt(cursor.getColumnIndex("crp_parcela")),
                        cursor.getDouble(cursor.getColumnIndex("crp_valor")),
                        cursor.getDouble(cursor.getColumnIndex("crp_saldo")),
                        date,
                        cursor.getString(cursor.getColumnIndex("crp_tipo_doc")),
                        cursor.getString(cursor.getColumnIndex(STATUS)).charAt(0));
                // The installment built from this row is used to look up its receipt before it is
                // added to the list.
                Receivable receipt = receiptDao.findByCharge(installment);
                installment.settleWith(receipt);
                installments.add(installment);
            }
        } finally {
            releaseResources(cursor, db);
        }
        return installments;
    }

    /**
     * Shared by insert and both readers so they use the same status column.
     */
    private final static String STATUS = "crp_status";
    //endregion
}
