package com.brivono.sysmobile.view.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.cache.model.TagGroups;
import app.data.dao.DatabaseHelper;
import app.testutil.ServerRule;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static com.brivono.sysmobile.view.activity.MenuDrawerTest.idle;
import static com.brivono.sysmobile.view.activity.MenuDrawerTest.prepare;
import static com.brivono.sysmobile.view.activity.MenuDrawerTest.seller;
import static com.brivono.sysmobile.view.activity.MenuDrawerTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The background sync: each action's task against the stand-in server, and the menu following the work. */
@RunWith(RobolectricTestRunner.class)
public class TrabalhoSincronizacaoTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        prepare();
        seller();
    }

    /** Client 1, product 10 at 20,00, payment form 1 and the unsent order 30 (2 x product 10). */
    public static void localOrder(Context context) {
        sql(context, "INSERT INTO clientes (cli_codigo, cli_nome, cli_status) VALUES (1, 'JOSÉ PEREIRA', 'A')",
                "INSERT INTO produtos VALUES (10, 'ARROZ', '', '', '', '', 'PCT', 5, 20, 20, 19, 5, 8, 120, 'A')",
                "INSERT INTO formas_pagamento VALUES (1, 'À VISTA', 1)",
                "INSERT INTO pedidos (ped_codigo_servidor, ped_codigo_interno, ped_vendedor, ped_cliente, ped_forma_pagamento, ped_peso,"
                        + " ped_desconto, ped_acrescimo, ped_sub_total, ped_total, ped_data_time, ped_enviado, ped_status)"
                        + " VALUES (0, 30, 1, 1, 1, 10, 0, 0, 55, 55, '1717400000000', 'N', 'A')",
                "INSERT INTO pedido_itens (pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco, pdi_desconto, pdi_acrescimo, pdi_total,"
                        + " pdi_enviado) VALUES (30, 10, 2, 27.5, 0, 0, 55, 'N')");
    }

    public static void sql(Context context, String... statements) {
        try (SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase()) {
            for (String statement : statements)
                db.execSQL(statement);
        }
    }

    /** The rows of a query on the app's SQLite database, columns joined by "|", rows by ", ". */
    public static String rows(Context context, String query) {
        StringBuilder s = new StringBuilder();
        try (SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase(); Cursor c = db.rawQuery(query, null)) {
            while (c.moveToNext()) {
                s.append(s.length() == 0 ? "" : ", ").append(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++)
                    s.append('|').append(c.getString(i));
            }
        }
        return s.toString();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the queued sync of the app run: the network constraint is met. */
    public static WorkInfo runQueuedSync(Context context) throws Exception {
        WorkInfo queued = WorkManager.getInstance(context).getWorkInfosByTag(context.getString(R.string.app_name)).get().get(0);
        UUID id = queued.getId();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        return WorkManager.getInstance(context).getWorkInfoById(id).get();
    }

    private Result run(int action, boolean erase) {
        Data input = new Data.Builder().putInt("acao_intent_service", action)
                .putBoolean("deletar_dados_intent_service", erase).putBoolean("deletar_pedidos_intent_service", erase).build();
        return TestWorkerBuilder.from(app, TrabalhoSincronizacao.class, new SynchronousExecutor())
                .setInputData(input).build().doWork();
    }

    private Object onServer(String query) throws Exception {
        return server.server.value(query);
    }

    @Test
    public void menuShowsProgressAndIsBusyUntilTheWorkFinishes() throws Exception {
        localOrder(app);
        Menu menu = start();
        menu.agendarSincronizacao(654, false, false);
        waitFor(() -> menu.syncing);
        assertEquals(View.VISIBLE, menu.progressBar.getVisibility());

        assertEquals(WorkInfo.State.SUCCEEDED, runQueuedSync(app).getState());
        waitFor(() -> !menu.syncing);
        assertEquals(View.GONE, menu.progressBar.getVisibility());
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
    }

    @Test
    public void sendOrdersSendsTheUnsentOrderWithItsItems() throws Exception {
        localOrder(app);
        assertEquals(Result.success(new Data.Builder().putString("mensagem", "Registros enviados com sucesso!").build()), run(656, false));
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDO_ITENS JOIN PEDIDOS ON PDI_PEDIDO = PED_CODIGO WHERE PED_CODIGO_APP = 30"));
        assertEquals("30|S", rows(app, "SELECT ped_codigo_interno, ped_enviado FROM pedidos"));
    }

    @Test
    public void refreshAllWithEraseReplacesTheDeviceData() throws Exception {
        localOrder(app);
        assertEquals(Result.success(new Data.Builder().putString("mensagem", "Registros atualizados com sucesso!").build()), run(123, true));
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
        assertEquals("", rows(app, "SELECT * FROM pedidos"));
        assertEquals("1, 2, 3, 4", rows(app, "SELECT cli_codigo FROM clientes ORDER BY 1"));
        assertEquals("10|25.9, 11|8.49, 12|7.29, 13|17.9", rows(app, "SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
        assertEquals("3", rows(app, "SELECT COUNT(*) FROM formas_pagamento"));
    }

    @Test
    public void clientDownloadKeepsToTheChosenRoute() {
        app.setListener(new TagGroups(Collections.singletonList("LAVRAS"), Collections.singletonList(Arrays.asList("Todos os bairros", "CENTRO"))));
        run(789, false);
        assertEquals("1, 2", rows(app, "SELECT cli_codigo FROM clientes ORDER BY 1"));
        assertEquals("5001|1, 5002|2", rows(app, "SELECT crd_codigo, crd_cliente FROM contas_receber ORDER BY 1"));
    }

    @Test
    public void newProductsAreAddedAndKnownOnesKept() {
        localOrder(app);
        run(987, false);
        assertEquals("10|20, 11|8.49, 12|7.29, 13|17.9", rows(app, "SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
    }

    @Test
    public void fullProductUpdateSendsOrdersAndRefreshesPrices() throws Exception {
        localOrder(app);
        run(456, false);
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
        assertEquals("10|25.9, 11|8.49, 12|7.29, 13|17.9", rows(app, "SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
        assertEquals("3", rows(app, "SELECT COUNT(*) FROM formas_pagamento"));
    }

    @Test
    public void aTaskErrorFailsTheWorkWithItsMessage() {
        app.setListener(new TagGroups(Collections.singletonList("ITUMIRIM"), Collections.singletonList(Arrays.asList("Todos os bairros", "CENTRO"))));
        assertEquals(Result.failure(new Data.Builder().putString("mensagem", "Não existem novos clientes!").build()), run(789, false));
    }
}
