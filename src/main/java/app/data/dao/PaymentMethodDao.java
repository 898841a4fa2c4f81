/*
 * Reads and writes rows of the formas_pagamento table as PaymentMethod objects, opening and
 * closing a database through a new DatabaseHelper on each call. Single-row reads go through
 * findOne and list reads through queryList, and both release the cursor and connection in
 * closeQuietly. The withDetails flag affects only findOne: when it is set, the returned method
 * also gets a description decoded from its stored name. The fpg_codigo column is the key used by
 * get, removeAt and update.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.text.TextFormat;
import app.model.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public final class PaymentMethodDao implements Repository {

    public Context context;
    /**
     * The constructor starts this at true. setWithDetails changes it, and findOne reads it on
     * every call.
     */
    public boolean withDetails;

    public PaymentMethodDao(Context context) {
        withDetails = true;
        this.context = context;
    }

    @Override
    public void clear() {
        execute("DELETE FROM formas_pagamento");
    }

    @Override
    public PaymentMethod get(int id) {
        return findOne("SELECT * FROM formas_pagamento WHERE fpg_codigo = " + id);
    }

    /**
     * Returns the first result row as a PaymentMethod, or null when the query yields no rows. Any
     * further rows are ignored.
     */
    public final PaymentMethod findOne(String query) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            PaymentMethod method = null;
            if (cursor.moveToFirst()) {
                method = new PaymentMethod(
                        cursor.getInt(cursor.getColumnIndex("fpg_codigo")),
                        cursor.getString(cursor.getColumnIndex("fpg_nome")),
                        cursor.getInt(cursor.getColumnIndex("fpg_preco"))
                );
                if (withDetails) {
                    // The description is derived from the name already read, so it holds that name
                    // passed through TextFormat.fromDatabase. When withDetails is false,
                    // description is left unset.
                    method.description = TextFormat.fromDatabase(method.name);
                }
            }
            return method;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    @Override
    public void removeAt(int id) {
        execute("DELETE FROM formas_pagamento WHERE fpg_codigo = " + id);
    }

    @Override
    public List<PaymentMethod> getAll() {
        // Ordering by code gives callers the same sequence on every call.
        return queryList("SELECT * FROM formas_pagamento ORDER BY fpg_codigo");
    }

    @Override
    public List<PaymentMethod> query(String key, Object value) {
        return null;
    }

    @Override
    public long insert(Object o) {
        PaymentMethod method = (PaymentMethod) o;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // The caller supplies the key explicitly. db.insert returns the new row ID, or -1 if
            // the insert fails.
            values.put("fpg_codigo", method.code);
            values.put("fpg_nome", TextFormat.toDatabase(method.name));
            values.put("fpg_preco", method.price);
            return db.insert("formas_pagamento", null, values);
        }
    }

    @Override
    public void update(Object o) {
        PaymentMethod method = (PaymentMethod) o;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("fpg_nome", TextFormat.toDatabase(method.name));
            values.put("fpg_preco", method.price);
            // Only name and price change, on the row whose fpg_codigo equals method.code. The code
            // itself is never altered.
            db.update("formas_pagamento", values, "fpg_codigo = ?", new String[]{String.valueOf(method.code)});
        }
    }

    public void setWithDetails(boolean details) {
        withDetails = details;
    }

    public int count() {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(fpg_codigo) FROM formas_pagamento", null);
            // The result column is looked up by its expression text, COUNT(fpg_codigo). The method
            // returns 0 when the cursor has no row.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("COUNT(fpg_codigo)")) : 0;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    /**
     * Unlike findOne, this always fills description, whatever withDetails holds. It returns an
     * empty list, not null, when no rows match.
     */
    public final List<PaymentMethod> queryList(String query) {
        List<PaymentMethod> list = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                PaymentMethod method = new PaymentMethod(
                        cursor.getInt(cursor.getColumnIndex("fpg_codigo")),
                        cursor.getString(cursor.getColumnIndex("fpg_nome")),
                        cursor.getInt(cursor.getColumnIndex("fpg_preco"))
                );
                // Each description is the stored name run through TextFormat.fromDatabase, the
                // counterpart of the toDatabase call used when writing.
                method.description = TextFormat.fromDatabase(method.name);
                list.add(method);
            }
            return list;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    public final void execute(String query) {
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            db.execSQL(query);
        }
    }

    /**
     * Closes the cursor first. The finally block still closes the database if closing the cursor
     * throws. A null argument is skipped.
     */
    public final void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
