/*
 * Maps Debito objects to rows of the SQLite table contas_receber, which store an id, a client code
 * and a status. Each method opens its own database through DatabaseHelper and closes it before
 * returning. Reads rebuild each Debito by loading its client through ClientDao and its
 * installments through InstallmentDao, both keyed from the row. Updates and deletes are sent as
 * raw SQL strings through execute.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.model.Client;
import app.model.Debito;
import app.text.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe que encapsula o acesso as contas a receber.
 */
public final class ReceivableDao implements Repository {

    /**
     * Must be set through the constructor before any call, since every method opens a
     * DatabaseHelper with it.
     */
    public Context context;
    public InstallmentDao installmentDao;
    public ClientDao clientDao;

    @Override
    public long insert(Object object) {

        final Debito debito = (Debito) object;

        try (SQLiteDatabase cx = new DatabaseHelper(context).getWritableDatabase()) {

            final ContentValues content = new ContentValues();
            content.put("crd_codigo", debito.id);
            content.put("crd_cliente", debito.client.code);
            // The status is stored as text, but reads keep only its first character, so any longer
            // string loses the rest.
            content.put("crd_status", debito.getStatus().toString());

            // Returns the new row id, or -1 if SQLite rejects the insert.
            return cx.insert("contas_receber", null, content);
        }
    }

    @Override
    public void update(Object object) {

        final Debito debito = (Debito) object;

        // The statement is built by string concatenation: the status goes between single quotes,
        // and the row is matched on crd_codigo equal to debito.id.
        final StringBuilder sql = TextFormat.newBuilder("UPDATE contas_receber SET crd_cliente = ");
        TextFormat.appendIntThree(sql, debito.client.code, ", ", "crd_status", " = '");
        execute(sql.append(debito.getStatus()).append("'  WHERE ").append("crd_codigo").append(" = ").append(debito.id).toString());
    }

    @Override
    public List<Debito> query(String field, Object value) {
        return null;
    }

    @Override
    public Object get(int code) {

        final String sql = TextFormat.concatNumber("SELECT * FROM contas_receber WHERE crd_codigo = ", code);
        // Both helpers are rebuilt on every read and overwrite the fields, so the fields hold
        // whichever instances the last read created.
        installmentDao = new InstallmentDao(context);
        clientDao = new ClientDao(context);

        SQLiteDatabase cx = null;
        Cursor cursor = null;

        try {
            cx = new DatabaseHelper(context).getReadableDatabase();
            cursor = cx.rawQuery(sql, null);

            // Only the first matching row is used; if there is none, the method falls through to
            // return null.
            if (cursor.moveToFirst()) {
                return new Debito(cursor.getInt(cursor.getColumnIndex("crd_codigo")),
                    clientDao.get(cursor.getInt(cursor.getColumnIndex("crd_cliente"))),
                    installmentDao.findByCode(cursor.getInt(cursor.getColumnIndex("crd_codigo"))),
                    cursor.getString(cursor.getColumnIndex("crd_status")).charAt(0)
                );
            }
        } finally {
            // Runs even if building the Debito throws, so the cursor and database are still
            // closed.
            closeQuietly(cursor, cx);
        }

        return null;
    }

    @Override
    public void removeAt(int index) {
        // The argument is matched against crd_codigo, so it is a record code, not a list position.
        execute("DELETE FROM contas_receber WHERE crd_codigo = " + index);
    }

    @Override
    public void clear() {
        execute("DELETE FROM contas_receber");
    }

    @Override
    public List<Debito> getAll() {
        return queryList("SELECT * FROM contas_receber ORDER BY crd_codigo");
    }

    public final List<Debito> queryList(String sql) {

        installmentDao = new InstallmentDao(context);
        clientDao = new ClientDao(context);
        List<Debito> list = new ArrayList<Debito>();
        SQLiteDatabase cx = null;
        Cursor cursor = null;

        try {
            cx = new DatabaseHelper(context).getReadableDatabase();
            cursor = cx.rawQuery(sql, null);

            // The cursor starts before the first row, so moveToNext visits every row; an empty
            // result gives an empty list rather than null.
            while (cursor.moveToNext()) {

                // Each row costs one client lookup and one installment lookup, so N rows trigger
                // 2N further queries.
                list.add(new Debito(cursor.getInt(cursor.getColumnIndex("crd_codigo")),
                    clientDao.get(cursor.getInt(cursor.getColumnIndex("crd_cliente"))),
                    installmentDao.findByCode(cursor.getInt(cursor.getColumnIndex("crd_codigo"))),
                    cursor.getString(cursor.getColumnIndex("crd_status")).charAt(0))
                );
            }
        } finally {
            closeQuietly(cursor, cx);
        }
        return list;
    }

    public int countByClient(Client client) {

        final String sql = TextFormat.newBuilder("SELECT * FROM contas_receber WHERE crd_cliente = ").append(client.code).append(" ORDER BY ").append("crd_codigo").toString();
        SQLiteDatabase cx = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = cx.rawQuery(sql, null);
            // The count comes from getCount on the full fetched rows rather than from a COUNT
            // query.
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            closeQuietly(cursor, cx);
        }
    }

    public List<Debito> findByClient(Client client) {

        final String sql = TextFormat.newBuilder("SELECT * FROM contas_receber WHERE crd_cliente = ").append(client.code).append(" ORDER BY ").append("crd_codigo").toString();
        return queryList(sql);
    }

    /**
     * The nested finally closes the database even when closing the cursor throws.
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

    public final void execute(String sql) {
        // The try-with-resources statement closes the database right after the statement runs.
        try (SQLiteDatabase cx = new DatabaseHelper(context).getWritableDatabase()) {
            cx.execSQL(sql);
        }
    }

    public ReceivableDao(Context context) {
        this.context = context;
    }
}
