/*
 * Checks the fragment that lists an order's items, both on its own screen and as the right pane of
 * the order list on large-land screens. order() builds internal order 31 for the fixture's client
 * with cash payment and any number of items; open() starts the items screen with the order and an
 * origin extra naming the order list. The tests cover the subtitle and formatted rows, the alert
 * that closes the screen when there are no items, and the pane filled after a search and a tap.
 */
package app.ui.fragment;

import static app.testutil.Dialogs.*;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.orders.OrderService;
import app.testutil.Rows;
import app.testutil.Screens;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaItensPedido;
import com.brivono.sysmobile.view.activity.ListaPedido;
import com.brivono.sysmobile.view.activity.OrderFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** An order's items: ListaItensPedido on phones, the right pane of ListaPedido on tablets. */
@RunWith(RobolectricTestRunner.class)
public class PedidoItensFragmentTest {

    OrderFixture data = new OrderFixture();

    /**
     * The varargs land in a mutable ArrayList; with no arguments the list is empty, which is the
     * case the empty-order test relies on. The third argument, 31, is the internal code read back
     * with getOrderById.
     */
    Order order(OrderItem... items) {
        return new Order(1, 0, 31, 1, data.client, new PaymentMethod(1, "A VISTA", 1),
                new ArrayList<>(Arrays.asList(items)), 0, 0, 0, 0, 0, new Date(), "", "N", 'A');
    }

    ListaItensPedido open(Order order) {
        Intent intent = new Intent(data.app, ListaItensPedido.class)
                .putExtra(data.app.getString(R.string.key_origem), data.app.getString(R.string.view_activity_ListaPedido))
                .putExtra(data.app.getString(R.string.key_pedido), order);
        return Screens.open(ListaItensPedido.class, intent);
    }

    @Test
    public void orderItemsAreListed() {
        OrderService service = new OrderService(data.app);
        // Item totals are given precomputed: 4 × 25.9 = 103.6 for the rice, which is the R$103,60
        // asserted on the first row.
        service.addOrder(order(new OrderItem(31, data.rice, 4, 25.9, 0, 0, 103.6, "N"),
                new OrderItem(31, data.coffee, 1, 17.90, 0, 0, 17.90, "N")));
        // The order is read back from the database rather than passed as built, so the screen sees
        // what addOrder stored.
        ListaItensPedido activity = open(service.getOrderById(31, true));

        // The subtitle counts the items of the stored order: two here.
        assertEquals("Pedido 31 com 2 itens", activity.getSupportActionBar().getSubtitle());
        RecyclerView list = ((PedidoItensFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_pedido_itens))).itemsList;
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("10 - ARROZ TIPO 1 5KG", Rows.text(list, 0, R.id.text_item_pedido));
        // Quantity is shown as a plain double, "4.0", while the total goes through currency
        // formatting with a comma.
        assertEquals("4.0", Rows.text(list, 0, R.id.text_quantidade));
        assertEquals("R$103,60", Rows.text(list, 0, R.id.text_total));
    }

    @Test
    public void emptyOrderSaysSoAndCloses() {
        ListaItensPedido activity = open(order());

        // compatAlert finds the androidx alert showing this message; pressing its positive button
        // must finish the activity.
        answer(compatAlert("Não há itens neste pedido!"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tappedOrderShowsItsItemsBesideTheListOnTablets() {
        new OrderService(data.app).addOrder(order(new OrderItem(31, data.rice, 4, 25.9, 0, 0, 103.6, "N")));
        ListaPedido activity = Screens.open(ListaPedido.class);
        SearchOrderFragment search = (SearchOrderFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_pedido));
        // An empty search text lists the stored orders; idle() lets the search finish before a row
        // is tapped.
        search.getView().findViewById(R.id.image_pesquisar).performClick();
        idle();

        // On large-land the tap shows the items in the side pane instead of starting
        // ListaItensPedido.
        search.onItemClick(null, 0);
        idle();
        RecyclerView list = ((PedidoItensFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_pedido_itens))).itemsList;
        assertEquals("10 - ARROZ TIPO 1 5KG", Rows.text(list, 0, R.id.text_item_pedido));
    }
}
