/*
 * Maps rows of the observacao table to Observation objects and back, using a new DatabaseHelper
 * built from the stored Context on each call. Every method opens its own connection and closes it
 * before returning, so no connection is held between calls. Reads go through get or queryList,
 * which both clean up in closeQuietly. Writes go through insert, update or execute. The row key is
 * obs_cliente, the date is stored as epoch milliseconds in text form, and the status is stored as
 * a one-character string.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.Repository;
import app.text.TextFormat;
import app.model.Observation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ObservationDao implements Repository {

    /**
     * Every database method builds a DatabaseHelper from this context, so it must be set before
     * any of them runs.
     */
    public Context context;

    public ObservationDao(Context context) {
        this.context = context;
    }

    @Override
    public void clear() {
        execute("delete from observacao");
    }

    /**
     * Reads only the first row whose obs_cliente equals id, even if several match, and returns
     * null when none does.
     */
    @Override
    public Object get(int id) {
        String query = "select * from observacao where obs_cliente = " + id;
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            Observation obs = null;
            if (cursor.moveToFirst()) {
                // The date text is parsed back to milliseconds, so a row saved without a date
                // comes back as the epoch instant (0 ms). The first character of obs_status
                // becomes the status.
                obs = new Observation(
                        cursor.getInt(cursor.getColumnIndex("obs_cliente")),
                        new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("obs_data")))),
                        cursor.getString(cursor.getColumnIndex("obs_texto")),
                        cursor.getString(cursor.getColumnIndex("obs_status")).charAt(0)
                );
            }
            return obs;
        } finally {
            // Runs on both return and exception, so the cursor and database are released even when
            // reading a column throws.
            closeQuietly(cursor, db);
        }
    }

    @Override
    public void removeAt(int id) {
        execute("delete from observacao where obs_cliente = " + id);
    }

    @Override
    public List<Observation> getAll() {
        return queryList("select * from observacao");
    }

    @Override
    public List<Observation> query(String key, Object value) {
        return null;
    }

    @Override
    public long insert(Object o) {
        Observation obs = (Observation) o;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("obs_cliente", obs.code);
            // A null date is written as "0" rather than left out, so get can still parse the
            // column.
            Long dateTime = 0L;
            Date date = obs.date;
            if (date != null) {
                dateTime = Long.valueOf(date.getTime());
            }
            values.put("obs_data", dateTime.toString());
            values.put("obs_texto", TextFormat.toDatabase(obs.note));
            // The status char becomes a one-character string, for example 'A' becomes "A", and
            // readers restore it with charAt(0).
            values.put("obs_status", String.valueOf(obs.getStatus()));
            return db.insert("observacao", null, values);
        }
    }

    @Override
    public void update(Object o) {
        Observation obs = (Observation) o;
        Date date = obs.date;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("obs_data", String.valueOf(date != null ? date.getTime() : 0L));
            values.put("obs_texto", TextFormat.toDatabase(obs.note));
            values.put("obs_status", String.valueOf(obs.getStatus()));
            // Changes only the row keyed by obs.code, and never rewrites the key itself. If no row
            // has that code, nothing changes.
            db.update("observacao", values, "obs_cliente = ?", new String[]{String.valueOf(obs.code)});
        }
    }

    /**
     * Builds one Observation per row, in cursor order. Returns an empty list, not null, when
     * nothing matches.
     */
    public final List<Observation> queryList(String query) {
        List<Observation> list = new ArrayList<Observation>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                list.add(new Observation(
                        cursor.getInt(cursor.getColumnIndex("obs_cliente")),
                        new Date(cursor.getLong(cursor.getColumnIndex("obs_data"))),
                        cursor.getString(cursor.getColumnIndex("obs_texto")),
                        cursor.getString(cursor.getColumnIndex("obs_status")).charAt(0)
                ));
            }
            return list;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    public List<Observation> findByStatus(char status) {
        // The status is quoted so that it compares as text with the stored one-character string.
        String query = "select * from observacao where obs_status = '" + status + "'";
        return queryList(query);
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
