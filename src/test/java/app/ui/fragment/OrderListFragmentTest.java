/*
 * Exercises the screen that lists a client's orders as the server returns them. open() stores the
 * client, asks OrderService for its orders, passes them in the intent and keeps the activity and
 * its list fragment in fields that every later step reads. Each test taps the first row, picks an
 * option, and fetchItems() first checks the licence refusal message and then runs the list's fetch
 * directly with Tasks.succeed, so open, tap, choose and fetch must come in that order. On phones
 * the items screen is started; on large-land screens they appear beside the list without the
 * option menu.
 */
package app.ui.fragment;

import static app.testutil.Dialogs.*;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import app.data.dao.ClientDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.Order;
import app.model.Product;
import app.orders.OrderService;
import app.testutil.Db;
import app.testutil.Printer;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaItensPedido;
import com.brivono.sysmobile.view.activity.ListaPedidoServidor;
import com.brivono.sysmobile.view.activity.OrderFixture;
import com.brivono.sysmobile.view.activity.PedidoTab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** ListaPedidoServidor: a client's last orders on the server, their items, copy and print. */
@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest {

    /**
     * Each test talks to the server that this rule provides, both for the order query in open()
     * and for the later item fetch.
     */
    @Rule
    public ServerRule server = new ServerRule();

    OrderFixture data = new OrderFixture();
    /**
     * Client code 1 is the customer whose orders open() requests; the copy test later expects
     * ped_cliente 1 on the new local order.
     */
    Client mercado = new Client(1, "MERCADO BOM PRECO", "JOSE PEREIRA", "", "", "", "",
            new Address("RUA DAS FLORES", "10", "CENTRO", "LAVRAS", "MG", "", ""), null, "", 'A');
    ListaPedidoServidor activity;
    OrderListFragment list;

    // what ClientesFragment's "Últimos pedidos (servidor)" fetches before it opens the screen
    void open() throws Exception {
        new ClientDao(data.app).insert(mercado);
        // These are the orders exactly as the service returns them; the first test expects a
        // single one with storeCode 1.
        List<Order> orders = new OrderService(data.app).getOrdersByCustomer(mercado);
        // Copying into an ArrayList gives putExtra a Serializable value, whatever List type the
        // service returns.
        Intent intent = new Intent(data.app, ListaPedidoServidor.class)
                .putExtra(data.app.getString(R.string.key_pedidos), new ArrayList<>(orders));
        activity = Screens.open(ListaPedidoServidor.class, intent);
        // The fragment is found by the tag string resource, so the tag must match the one the
        // activity uses when it adds the fragment, or the cast is applied to null.
        list = (OrderListFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fragment_pedido_servidor));
    }

    // the items are fetched from the server behind the licence check; the fetch then runs as its task would
    void fetchItems() throws Exception {
        // idle() lets the queued main-looper work run so the licence dialog is up; its message
        // must be the invalid-registration text before Tasks.succeed runs the fetch as if the
        // check had passed.
        idle();
        assertEquals(activity.getString(R.string.chave_registro_invalida), message(activity));
        Tasks.succeed(list);
    }

    @Test
    public void serverOrderItemsAreFetchedAndPrinted() throws Exception {
        Printer printed = Printer.chosen("DPP-350");
        open();
        assertEquals(1, list.recyclerView.getAdapter().getItemCount());
        assertEquals(1, list.orders.get(0).storeCode);

        // A null view is enough because only the position is used to pick the order; the option
        // list opens as a dialog that choose() answers.
        list.onItemClick(null, 0);
        choose("Ver itens");
        fetchItems();
        Intent intent = Screens.started(activity, ListaItensPedido.class);
        Order order = intent.getParcelableExtra(activity.getString(R.string.key_pedido));
        // Both items come back from the server: product 10 at 24.75, and product 11, which is kept
        // in order.products because the app's product table lacks it.
        assertEquals(2, order.items.size());
        assertEquals(10, order.items.get(0).product.id);
        assertEquals(24.75, order.items.get(0).value, 0.001);
        assertEquals(11, order.products.get(0).id);   // not in the app: fetched from the server

        list.onItemClick(null, 0);
        choose("Copiar");
        // In this test product 11 exists only on the server, and Copiar answers with an alert
        // under this title instead of copying.
        assertEquals("Não é possível copiar", shadowOf(alert()).getTitle());

        list.onItemClick(null, 0);
        choose("Imprimir");
        String text = printed.text();
        assertTrue(text.contains("PEDIDO 1\n"));
        // The item row prints code 11, quantity 10.0, unit price 8,99 and total 89,90, i.e. 10 ×
        // 8.99.
        assertTrue(text.contains("11            10.0        8,99       89,90"));
    }

    @Test
    public void serverOrderIsCopiedIntoANewOrder() throws Exception {
        // Inserting product 11 locally is what separates this test from the first, where the same
        // Copiar option is refused.
        new ProductDao(data.app).insert(new Product(11, "FEIJAO CARIOCA 1KG", "CEREAIS", "CAMIL", "MERCEARIA", "FJC1", "PCT", 1, 8.49, 8.99, 6.10, 5, 8, 300, 'A'));
        open();
        list.onItemClick(null, 0);
        choose("Copiar");
        fetchItems();
        answer(DialogInterface.BUTTON_POSITIVE);   // "Copiar pedido?"

        // copying is behind the licence check too; the copy then runs as its task would
        Tasks.succeed(list.new CopyOrderTask());
        assertEquals("Pedido copiado com sucesso!", ShadowToast.getTextOfLatestToast());
        // The copy becomes local order 31 for client 1 with payment form 2, not sent and active.
        assertEquals("31|1|2|N|A", Db.row("SELECT ped_codigo_interno, ped_cliente, ped_forma_pagamento, ped_enviado, ped_status FROM pedidos"));
        // The self-join with a.pdi_codigo < b.pdi_codigo yields exactly one row for two items, in
        // insertion order: product 10 with quantity 2, then product 11 with quantity 10.
        assertEquals("10|2|11|10", Db.row("SELECT a.pdi_produto, a.pdi_qtd, b.pdi_produto, b.pdi_qtd FROM pedido_itens a, pedido_itens b WHERE a.pdi_codigo < b.pdi_codigo"));
        // Product 10's stock after the copy is expected to be 118, the copy's quantity of 2 being
        // reflected in it.
        assertEquals("118", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));

        // The second confirmation accepts editing the copy at once, so the order screen starts
        // with order 31 as the app's current order.
        answer(DialogInterface.BUTTON_POSITIVE);   // edit it now
        Screens.started(activity, PedidoTab.class);
        assertEquals(31, data.app.getPedido().internalCode);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tappedServerOrderShowsItsItemsBesideTheListOnTablets() throws Exception {
        // On a large-land screen the tap goes straight to fetching, with no option dialog to
        // answer.
        open();
        list.onItemClick(null, 0);
        fetchItems();

        // The items fragment is added to this same activity under its own tag, and lists the two
        // fetched items.
        PedidoItensFragment items = (PedidoItensFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_pedido_itens));
        assertEquals(2, items.itemsList.getAdapter().getItemCount());
    }
}
