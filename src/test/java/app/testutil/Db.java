package app.testutil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data.dao.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

/** The app's SQLite database, written and read directly. */
public final class Db {

    public static void exec(String... statements) {
        // Each call opens and closes its own database, so nothing stays open between calls.
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            for (String statement : statements)
                db.execSQL(statement);
        }
    }

    /** The first row of a query, columns joined by "|"; null when there is none. */
    public static String row(String sql) {
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            // No row gives null rather than an empty string.
            return c.moveToFirst() ? columns(c) : null;
        }
    }

    /** The rows of a query, columns joined by "|", rows by ", ". */
    public static String rows(String sql) {
        StringBuilder s = new StringBuilder();
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext())
                s.append(s.length() == 0 ? "" : ", ").append(columns(c));
        }
        return s.toString();
    }

    private static String columns(Cursor c) {
        // A column read as null shows up as the text "null" once joined after the first column.
        String s = c.getString(0);
        for (int i = 1; i < c.getColumnCount(); i++)
            s += "|" + c.getString(i);
        return s;
    }
}
