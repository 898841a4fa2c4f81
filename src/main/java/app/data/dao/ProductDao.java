/*
 * Stores and reads Product rows in the SQLite table produtos. Every operation opens its own
 * connection through a new DatabaseHelper built from context, and closes it before returning.
 * Reads turn each cursor row into a Product by column position. Writes go through ContentValues or
 * through raw SQL strings run by execute. The list methods build a SELECT ordered by name and
 * capped by rowLimit, then hand it to queryList.
 */
package app.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cache.store.DefaultRepository;
import app.text.TextFormat;
import app.model.Product;

import java.util.ArrayList;
import java.util.List;

public final class ProductDao implements DefaultRepository {

    /**
     * Every DatabaseHelper this class creates gets this context, so it must be set before any
     * query runs.
     */
    public Context context;
    /**
     * get requests exactly these columns, and both get and queryList read the cursor by index 0 to
     * 14 in this order, with index 14 being the status column read as one character.
     */
    public static final String[] COLUMNS = {
            "pro_codigo",
            "pro_nome",
            "pro_grupo",
            "pro_marca",
            "pro_secao",
            "pro_referencia",
            "pro_unid",
            "pro_peso",
            "pro_preco1",
            "pro_preco2",
            "pro_preco_custo",
            "pro_descmax",
            "pro_descmaxaut",
            "pro_estoque",
            "pro_status"
    };

    /**
     * Appended as LIMIT to getAll, listInStock and every searchBy query, so with the constructor's
     * 100000 no list returns more than 100000 products.
     */
    public int rowLimit;
    /**
     * Only get checks this flag; queryList calls normalizeTexts on every row regardless.
     */
    public boolean computeDerived = true;

    public ProductDao(Context context) {
        this.context = context;
        this.rowLimit = 100_000;
    }

    @Override
    public void clear() {
        // Deletes all rows but keeps the table, so later inserts need no schema work.
        execute("DELETE FROM produtos");
    }

    @Override
    public Product get(int id) {
        // Matches on the code with a bound parameter and returns null when no row has that code.
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            db = helper.getReadableDatabase();
            cursor = db.query("produtos", COLUMNS, "pro_codigo=?", new String[]{Integer.toString(id)}, null, null, null);
            
            Product product = null;
            // At most the first row is used; if the status column is null or empty, charAt(0)
            // throws before a Product is returned.
            if (cursor.moveToFirst()) {
                product = new Product(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getDouble(7),
                        cursor.getDouble(8),
                        cursor.getDouble(9),
                        cursor.getDouble(10),
                        cursor.getDouble(11),
                        cursor.getDouble(12),
                        cursor.getDouble(13),
                        cursor.getString(14).charAt(0)
                );
                
                if (computeDerived) {
                    product.normalizeTexts();
                }
            }
            return product;
        } finally {
            // Runs on both return and exception, so the connection is closed even when row mapping
            // throws.
            closeQuietly(cursor, db);
        }
    }

    @Override
    public void removeAt(int id) {
        // id is an int, so the concatenated WHERE clause only ever holds a number.
        execute("DELETE FROM produtos WHERE pro_codigo = " + id);
    }

    @Override
    public List<Product> getAll() {
        // Rows come back sorted by name, for example up to 100000 of them with the default
        // rowLimit.
        return queryList("SELECT * FROM produtos ORDER BY pro_nome LIMIT " + rowLimit);
    }

    @Override
    public List<Product> query(String key, Object value) {
        return null;
    }

    @Override
    public long insert(Product o) {
        Product product = (Product) o;
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // The caller supplies the key, and db.insert returns the new row id, or -1 if SQLite
            // rejects the row, for example on a duplicate code.
            values.put("pro_codigo", product.id);
            values.put("pro_nome", TextFormat.toDatabase(product.name));
            values.put("pro_grupo", TextFormat.toDatabase(product.getCode()));
            values.put("pro_marca", TextFormat.toDatabase(product.getUnit()));
            values.put("pro_secao", TextFormat.toDatabase(product.getCategory()));
            values.put("pro_referencia", TextFormat.toDatabase(product.brand));
            values.put("pro_unid", product.getGroup());
            values.put("pro_peso", product.unitWeight);
            values.put("pro_preco1", product.salePrice);
            values.put("pro_preco2", product.salePrice2);
            values.put("pro_preco_custo", product.costPrice);
            values.put("pro_descmax", product.maxDiscount);
            values.put("pro_descmaxaut", product.authorizedDiscount);
            values.put("pro_estoque", product.getAvailableStock());
            // Stored as text, and get and queryList read back only its first character.
            values.put("pro_status", product.getKind().toString());
            return db.insert("produtos", null, values);
        }
    }

    @Override
    public void update(Product o) {
        Product product = (Product) o;
        // pro_codigo is left out of the values, so the key never changes; if no row has
        // product.id, nothing is written and no error is raised.
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("pro_nome", TextFormat.toDatabase(product.name));
            values.put("pro_grupo", TextFormat.toDatabase(product.getCode()));
            values.put("pro_marca", TextFormat.toDatabase(product.getUnit()));
            values.put("pro_secao", TextFormat.toDatabase(product.getCategory()));
            values.put("pro_referencia", TextFormat.toDatabase(product.brand));
            values.put("pro_unid", product.getGroup());
            values.put("pro_peso", product.unitWeight);
            values.put("pro_preco1", product.salePrice);
            values.put("pro_preco2", product.salePrice2);
            values.put("pro_preco_custo", product.costPrice);
            values.put("pro_descmax", product.maxDiscount);
            values.put("pro_descmaxaut", product.authorizedDiscount);
            values.put("pro_estoque", product.getAvailableStock());
            values.put("pro_status", String.valueOf(product.getKind()));
            db.update("produtos", values, "pro_codigo = ?", new String[]{String.valueOf(product.id)});
        }
    }

    public void updateStock(Product product) {
        // Writes only the stock column, leaving the other fields of the row untouched.
        execute("UPDATE produtos SET pro_estoque = " + product.getAvailableStock() + " WHERE pro_codigo = " + product.id);
    }

    public List<Product> listInStock() {
        // The filter is strictly greater than zero, so products with zero or negative stock are
        // left out.
        return queryList("SELECT * FROM produtos WHERE pro_estoque > 0 " + " ORDER BY pro_nome LIMIT " + rowLimit);
    }

    public List<Product> searchByBrand(String pattern, boolean hasStock) {
        // The pattern is wrapped in % on both sides, so it matches anywhere in the field; for
        // example the pattern ab builds pro_marca LIKE '%ab%'.
        String query = "SELECT * FROM produtos WHERE pro_marca LIKE '%" + escapeQuotes(pattern) + "%' ";
        // Adds the same stock filter as listInStock; the leading space keeps the SQL words apart.
        if (hasStock) {
            query += " AND pro_estoque > 0";
        }
        query += " ORDER BY pro_nome LIMIT " + rowLimit;
        return queryList(query);
    }

    public List<Product> searchByName(String pattern, boolean hasStock) {
        String query = "SELECT * FROM produtos WHERE pro_nome LIKE '%" + escapeQuotes(pattern) + "%' ";
        if (hasStock) {
            query += " AND pro_estoque > 0";
        }
        query += " ORDER BY pro_nome LIMIT " + rowLimit;
        return queryList(query);
    }

    public List<Product> searchByGroup(String pattern, boolean hasStock) {
        String query = "SELECT * FROM produtos WHERE pro_grupo LIKE '%" + escapeQuotes(pattern) + "%' ";
        if (hasStock) {
            query += " AND pro_estoque > 0";
        }
        query += " ORDER BY pro_nome LIMIT " + rowLimit;
        return queryList(query);
    }

    public List<Product> searchByReference(String pattern, boolean hasStock) {
        // Only a trailing % is added here, so the reference must start with the pattern: 12
        // matches 123 but not 512.
        String query = "SELECT * FROM produtos WHERE pro_referencia LIKE '" + escapeQuotes(pattern) + "%' ";
        if (hasStock) {
            query += " AND pro_estoque > 0";
        }
        query += " ORDER BY pro_nome LIMIT " + rowLimit;
        return queryList(query);
    }

    public List<Product> searchBySection(String pattern, boolean hasStock) {
        String query = "SELECT * FROM produtos WHERE pro_secao LIKE '%" + escapeQuotes(pattern) + "%' ";
        if (hasStock) {
            query += " AND pro_estoque > 0";
        }
        query += " ORDER BY pro_nome LIMIT " + rowLimit;
        return queryList(query);
    }

    // Doubles single quotes so the pattern stays inside the SQL string literal
    private static String escapeQuotes(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    public int count() {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            // COUNT counts only rows whose code is not null, and SQLite names the result column
            // after the expression text, which is what getColumnIndex looks up.
            cursor = db.rawQuery("SELECT COUNT(pro_codigo) FROM produtos", null);
            // An aggregate query always returns one row, so the 0 branch only covers an empty
            // cursor.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("COUNT(pro_codigo)")) : 0;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    /**
     * Columns are read by position, so the SELECT * queries depend on the table storing its
     * columns in the same order as COLUMNS. A query with no matches yields an empty list, not
     * null.
     */
    public final List<Product> queryList(String query) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            List<Product> products = new ArrayList<>();
            while (cursor.moveToNext()) {
                Product product = new Product(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getDouble(7),
                        cursor.getDouble(8),
                        cursor.getDouble(9),
                        cursor.getDouble(10),
                        cursor.getDouble(11),
                        cursor.getDouble(12),
                        cursor.getDouble(13),
                        cursor.getString(14).charAt(0)
                );
                // Runs for every row no matter what computeDerived holds, unlike get.
                product.normalizeTexts();
                products.add(product);
            }
            return products;
        } finally {
            closeQuietly(cursor, db);
        }
    }

    /**
     * Runs a single statement that returns nothing, and try-with-resources closes the writable
     * connection even if execSQL throws; the SQL error still reaches the caller.
     */
    public final void execute(String query) {
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            db.execSQL(query);
        }
    }

    /**
     * Null arguments are skipped, which happens when opening the database failed before the cursor
     * or database was assigned.
     */
    public final void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } finally {
            // Placed in finally so the database is still closed if closing the cursor throws.
            if (db != null) {
                db.close();
            }
        }
    }
}
