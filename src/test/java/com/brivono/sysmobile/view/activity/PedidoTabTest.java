package com.brivono.sysmobile.view.activity;

import static app.testutil.Dialogs.*;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import app.data.dao.ClientDao;
import app.testutil.Db;
import app.testutil.Screens;
import app.ui.dialog.ItemDialog;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.OrderDetailsFragment;
import app.ui.fragment.OrderItemsFragment;
import app.ui.fragment.ProductSearchFragment;

import com.brivono.sysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** New order on a phone: details and items in tabs, products picked in ListaProduto. */
@RunWith(RobolectricTestRunner.class)
public class PedidoTabTest {

    OrderFixture data = new OrderFixture();

    ActivityController<PedidoTab> open(Intent intent) {
        // setup() runs create, start and resume; idle lets the loads they start finish before the
        // test reads the screen.
        ActivityController<PedidoTab> controller = Robolectric.buildActivity(PedidoTab.class, intent).setup();
        idle();
        return controller;
    }

    Intent newOrder() {
        return new Intent(data.app, PedidoTab.class)
                .putExtra(data.app.getString(R.string.key_origem), data.app.getString(R.string.view_activity_ListaCliente))
                .putExtra(data.app.getString(R.string.key_cliente), data.client);
    }

    // the FAB opens ListaProduto for this order; a product is tapped there and inserted, then the order screen resumes
    void addItem(ActivityController<PedidoTab> order, String quantity) {
        order.get().fab.performClick();
        Intent products = Screens.started(order.get(), ListaProduto.class);
        // Pausing mirrors the order screen going behind the product list; the resume below makes
        // it reload the order with the new item.
        order.pause();
        ListaProduto lista = Screens.open(ListaProduto.class, products);
        ProductSearchFragment search = (ProductSearchFragment) lista.getSupportFragmentManager()
                .findFragmentByTag(lista.getString(R.string.fragment_produtos));
        search.searchButton.performClick();
        idle();
        search.onItemClick(null, 0);
        ItemDialog item = dialog(lista, R.string.dialog_pedido);
        item.quantityField.setText(quantity);
        item.getView().findViewById(R.id.button_inserir).performClick();
        idle();
        lista.finish();
        order.resume();
        idle();
    }

    OrderItemsFragment items(PedidoTab activity) {
        // Tab 1 of the pager holds the items, tab 0 the details.
        return (OrderItemsFragment) activity.pagerAdapter.fragmentCache.get(1);
    }

    @Test
    public void newOrderIsFinalisedOnPhone() {
        ActivityController<PedidoTab> order = open(newOrder());
        PedidoTab activity = order.get();

        addItem(order, "2");
        assertEquals("118", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
        assertEquals(1, items(activity).adapter.getItemCount());
        OrderDetailsFragment details = (OrderDetailsFragment) activity.pagerAdapter.fragmentCache.get(0);
        // 2 × 25,90 = 51,80; weight is 2 × 5 = 10 and stock is 120 − 2 = 118.
        assertEquals("R$51,80", details.totalField.getText().toString());
        assertEquals("Pedido com 1 item", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.menu_finalizar);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("31|2|1|10|51.8|N|A", Db.row("SELECT ped_codigo_interno, ped_cliente, ped_forma_pagamento, ped_peso, ped_total, ped_enviado, ped_status FROM pedidos"));
        assertEquals("31|10|2|25.9", Db.row("SELECT pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco FROM pedido_itens"));
        assertNull(data.app.getPedido());

        // Declining a new order closes the screen.
        answer(DialogInterface.BUTTON_NEGATIVE);   // no new order
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentFormsThatCannotBeReadLeaveThePaymentListEmpty() {
        // With the table gone, reading payment forms fails; the screen still opens, with an empty
        // payment list.
        Db.exec("DROP TABLE formas_pagamento");
        OrderDetailsFragment details = (OrderDetailsFragment) open(newOrder()).get().pagerAdapter.fragmentCache.get(0);

        assertEquals(0, details.paymentSpinner.getAdapter().getCount());
    }

    @Test
    public void clientIsChosenInTheClientList() throws Exception {
        new ClientDao(data.app).insert(data.bar);
        ActivityController<PedidoTab> order = open(newOrder());

        shadowOf(order.get()).clickMenuItem(R.id.menu_alterar_cliente);
        Intent intent = Screens.started(order.get(), ListaCliente.class);
        order.pause();
        ListaCliente lista = Screens.open(ListaCliente.class, intent);
        ClientesFragment clients = (ClientesFragment) lista.getSupportFragmentManager()
                .findFragmentByTag(lista.getString(R.string.fragment_clientes));
        data.findClient(clients, "JOSE");
        clients.onItemClick(null, 0);
        // Picking a client closes the list; the order screen shows the choice only once it is
        // resumed.
        assertTrue(lista.isFinishing());

        order.resume();
        idle();
        OrderDetailsFragment details = (OrderDetailsFragment) order.get().pagerAdapter.fragmentCache.get(0);
        assertEquals("3 - JOSE SANTOS", details.clientLabel.getText().toString());
    }

    @Test
    public void openOrderSurvivesARestartAndIsOfferedAgain() {
        addItem(open(newOrder()), "2");
        data.app.pedido = null;   // the app is restarted: only the saved JSON is left

        Menu menu = Screens.open(Menu.class);
        // The menu finds the saved order and offers it; yes starts the order screen.
        answer(compatAlert("Existe um pedido em aberto, deseja abrí-lo?"), DialogInterface.BUTTON_POSITIVE);
        Intent intent = Screens.started(menu, PedidoTab.class);

        PedidoTab activity = open(intent).get();
        // Number, item count and product name all come back from the saved JSON.
        assertEquals(31, data.app.getPedido().internalCode);
        assertEquals(1, items(activity).adapter.getItemCount());
        assertEquals("ARROZ TIPO 1 5KG", data.app.getPedido().items.get(0).product.name);
    }
}
