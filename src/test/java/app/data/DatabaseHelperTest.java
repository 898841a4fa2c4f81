package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.data.dao.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void createsEveryTableInTheAppsDatabaseFile() {
        // try-with-resources closes the database before the test ends.
        try (SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase()) {
            assertEquals(context.getDatabasePath("sysmobile.db").getPath(), db.getPath());
            assertTrue(names(db, "SELECT name FROM sqlite_master WHERE type = 'table'").containsAll(Arrays.asList(
                    "clientes", "observacao", "produtos", "contas_receber", "parcelas_contas_receber",
                    "recebimentos", "formas_pagamento", "pedidos", "pedido_itens")));
        }
    }

    @Test
    public void upgradeFromVersion1AddsEveryLaterColumn() {
        // The file is made by hand first, so the helper finds an existing version-1 database and
        // must upgrade it instead of creating one.
        File file = context.getDatabasePath("sysmobile.db");
        // The databases directory may not exist yet in a fresh test run.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Just two tables with a few columns, so every column checked below must come from the
            // upgrade.
            db.execSQL("CREATE TABLE clientes (cli_codigo INTEGER PRIMARY KEY, cli_nome VARCHAR(50))");
            db.execSQL("CREATE TABLE recebimentos (rec_codigo INTEGER, rec_parcela INTEGER)");
            // Stores 1 as the file's user version, the value getVersion reads back.
            db.setVersion(1);
        }
        try (SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase()) {
            assertEquals(4, db.getVersion());
            assertTrue(names(db, "pragma table_info(clientes)").containsAll(Arrays.asList("cli_cep", "cli_ult_compra")));
            assertTrue(names(db, "pragma table_info(recebimentos)").contains("rec_origem"));
        }
    }

    /**
     * Collects each row's name column into a set, so the checks ignore order and duplicates.
     */
    private static Set<String> names(SQLiteDatabase db, String sql) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext())
                names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }
}
