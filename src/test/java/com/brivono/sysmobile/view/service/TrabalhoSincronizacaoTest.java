package com.brivono.sysmobile.view.service;

import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import app.cache.model.TagGroups;
import app.testutil.Db;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;

import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static app.testutil.Screens.open;
import static org.junit.Assert.assertEquals;

/** The background sync: each action's task against the stand-in server, and the menu following the work. */
@RunWith(RobolectricTestRunner.class)
public class TrabalhoSincronizacaoTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.prepareMenu();
    }

    /** Client 1, product 10 at 20,00, payment form 1 and the unsent order 30 (2 x product 10). */
    public static void localOrder() {
        // Order 30 is unsent ('N'): 2 units at 27,5 make 55, with no discount or surcharge.
        Db.exec("INSERT INTO clientes (cli_codigo, cli_nome, cli_status) VALUES (1, 'JOSÉ PEREIRA', 'A')",
                "INSERT INTO produtos VALUES (10, 'ARROZ', '', '', '', '', 'PCT', 5, 20, 20, 19, 5, 8, 120, 'A')",
                "INSERT INTO formas_pagamento VALUES (1, 'À VISTA', 1)",
                "INSERT INTO pedidos (ped_codigo_servidor, ped_codigo_interno, ped_vendedor, ped_cliente, ped_forma_pagamento, ped_peso,"
                        + " ped_desconto, ped_acrescimo, ped_sub_total, ped_total, ped_data_time, ped_enviado, ped_status)"
                        + " VALUES (0, 30, 1, 1, 1, 10, 0, 0, 55, 55, '1717400000000', 'N', 'A')",
                "INSERT INTO pedido_itens (pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco, pdi_desconto, pdi_acrescimo, pdi_total,"
                        + " pdi_enviado) VALUES (30, 10, 2, 27.5, 0, 0, 55, 'N')");
    }

    /**
     * One flag sets both erase keys, so data and orders are erased together or not at all.
     */
    private Result run(int action, boolean erase) {
        Data input = new Data.Builder().putInt("acao_intent_service", action)
                .putBoolean("deletar_dados_intent_service", erase).putBoolean("deletar_pedidos_intent_service", erase).build();
        // The synchronous executor runs doWork on this thread, so its result and database changes
        // are in place on return.
        return TestWorkerBuilder.from(app, TrabalhoSincronizacao.class, new SynchronousExecutor())
                .setInputData(input).build().doWork();
    }

    private static String finalMessage() {
        // The closing toast is posted to the main looper, so the looper is drained before the
        // toast is read.
        Tasks.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private Object onServer(String query) throws Exception {
        return server.server.value(query);
    }

    @Test
    public void menuShowsProgressAndIsBusyUntilTheWorkFinishes() throws Exception {
        localOrder();
        Menu menu = Screens.open(Menu.class);
        // This only enqueues the work, which runs at runQueuedWork; the menu must show busy before
        // the work runs and idle after it ends.
        menu.agendarSincronizacao(654, false, false);
        Tasks.waitFor(() -> menu.syncing);
        assertEquals(View.VISIBLE, menu.progressBar.getVisibility());

        assertEquals(WorkInfo.State.SUCCEEDED, Tasks.runQueuedWork().getState());
        Tasks.waitFor(() -> !menu.syncing);
        assertEquals(View.GONE, menu.progressBar.getVisibility());
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
    }

    @Test
    public void sendOrdersSendsTheUnsentOrderWithItsItems() throws Exception {
        localOrder();
        assertEquals(Result.success(), run(656, false));
        assertEquals("Registros enviados com sucesso!", finalMessage());
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDO_ITENS JOIN PEDIDOS ON PDI_PEDIDO = PED_CODIGO WHERE PED_CODIGO_APP = 30"));
        // The sent order stays on the device, now marked 'S'.
        assertEquals("30|S", Db.rows("SELECT ped_codigo_interno, ped_enviado FROM pedidos"));
    }

    @Test
    public void refreshAllWithEraseReplacesTheDeviceData() throws Exception {
        localOrder();
        assertEquals(Result.success(), run(123, true));
        assertEquals("Registros atualizados com sucesso!", finalMessage());
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
        // The order reaches the server before the device tables are erased and refilled.
        assertEquals("", Db.rows("SELECT * FROM pedidos"));
        assertEquals("1, 2, 3, 4", Db.rows("SELECT cli_codigo FROM clientes ORDER BY 1"));
        // Product 10's local 20 is replaced by the server's 25,9.
        assertEquals("10|25.9, 11|8.49, 12|7.29, 13|17.9", Db.rows("SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
        assertEquals("3", Db.rows("SELECT COUNT(*) FROM formas_pagamento"));
    }

    @Test
    public void clientDownloadKeepsToTheChosenRoute() {
        // Only this route's clients come down, with their receivables.
        app.setRota(new TagGroups(Collections.singletonList("LAVRAS"), Collections.singletonList(Arrays.asList("Todos os bairros", "CENTRO"))));
        run(789, false);
        assertEquals("1, 2", Db.rows("SELECT cli_codigo FROM clientes ORDER BY 1"));
        assertEquals("5001|1, 5002|2", Db.rows("SELECT crd_codigo, crd_cliente FROM contas_receber ORDER BY 1"));
    }

    @Test
    public void newProductsAreAddedAndKnownOnesKept() {
        localOrder();
        run(987, false);
        // Product 10 keeps its local 20 here, unlike the full update below; only unknown products
        // are added.
        assertEquals("10|20, 11|8.49, 12|7.29, 13|17.9", Db.rows("SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
    }

    @Test
    public void fullProductUpdateSendsOrdersAndRefreshesPrices() throws Exception {
        localOrder();
        run(456, false);
        assertEquals(1L, onServer("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
        assertEquals("10|25.9, 11|8.49, 12|7.29, 13|17.9", Db.rows("SELECT pro_codigo, pro_preco1 FROM produtos ORDER BY 1"));
        assertEquals("3", Db.rows("SELECT COUNT(*) FROM formas_pagamento"));
    }

    @Test
    public void aTaskErrorFailsTheWorkWithItsMessage() {
        // A route with no new clients fails the work, and the message shown is the task's own.
        app.setRota(new TagGroups(Collections.singletonList("ITUMIRIM"), Collections.singletonList(Arrays.asList("Todos os bairros", "CENTRO"))));
        assertEquals(Result.failure(), run(789, false));
        assertEquals("Não existem novos clientes!", finalMessage());
    }
}
