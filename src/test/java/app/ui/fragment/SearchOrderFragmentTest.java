/*
 * Tests ListaPedido's search fragment and the options each local order offers. orders() stores
 * order 30 as deleted and 31 as unsent for the fixture's client, and 32 as sent for the bar
 * client; open() builds the activity, idles and keeps the controller so pause and resume can
 * re-run the start-up prompt. find() sets the criterion spinner and the text, clicks search and
 * returns the internal codes shown; option() taps a row and picks an option from its dialog. The
 * tests cover each criterion, the filters left by the summary cards, view/share/print, observation
 * and copy, delete, edit and finalise, and sending through a queued worker.
 */
package app.ui.fragment;

import static app.testutil.Dialogs.*;
import static app.testutil.Tasks.idle;
import static com.brivono.sysmobile.view.activity.OrderFixture.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import app.data.dao.ClientDao;
import app.model.Client;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.orders.OrderService;
import app.testutil.Db;
import app.testutil.Printer;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.dialog.ObservationDialog;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaItensPedido;
import com.brivono.sysmobile.view.activity.ListaPedido;
import com.brivono.sysmobile.view.activity.OrderFixture;
import com.brivono.sysmobile.view.activity.PedidoTab;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** ListaPedido: local orders searched, and each order's options. */
@RunWith(RobolectricTestRunner.class)
public class SearchOrderFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    OrderFixture data = new OrderFixture();
    Client bar = data.bar;
    ListaPedido activity;
    SearchOrderFragment search;

    // 30 deleted by the user, 31 not sent (4 rice), 32 sent (2 rice)
    void orders() {
        new ClientDao(data.app).insert(bar);
        add(30, data.client, "N", 'D');
        add(31, data.client, "N", 'A');
        add(32, bar, "S", 'A');
    }

    void add(int code, Client client, String sent, char status) {
        // Order 32 holds 2 units of rice and the others 4; the item total is 25.9 × quantity.
        double quantity = code == 32 ? 2 : 4;
        OrderItem item = new OrderItem(code, data.rice, quantity, 25.9, 0, 0, 25.9 * quantity, sent);
        // Only order 32 gets a nonzero second value, 100, alongside its "S" sent flag.
        new OrderService(data.app).addOrder(new Order(0, code == 32 ? 100 : 0, code, 1, client, new PaymentMethod(1, "A VISTA", 1),
                new ArrayList<>(Arrays.asList(item)), 0, 0, 0, 0, 0, new Date(), "", sent, status));
    }

    ActivityController<ListaPedido> open() {
        ActivityController<ListaPedido> controller = Robolectric.buildActivity(ListaPedido.class).setup();
        activity = controller.get();
        idle();
        search = (SearchOrderFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fragment_pedido));
        return controller;
    }

    List<Integer> find(int criterion, String text) {
        search.spinnerOption.setSelection(criterion);
        idle();
        search.editSearch.setText(text);
        search.getView().findViewById(R.id.image_pesquisar).performClick();
        idle();
        return shown();
    }

    /**
     * Before any search the adapter is null, which reads as an empty result.
     */
    List<Integer> shown() {
        List<Integer> codes = new ArrayList<>();
        if (search.ordersAdapter != null)
            for (Order order : search.ordersAdapter.pedidos)
                codes.add(order.internalCode);
        return codes;
    }

    // taps the order at this position and picks one of its options
    void option(int position, String option) {
        search.onItemClick(null, position);
        choose(option);
    }

    @Test
    public void ordersAreFoundByEachCriterion() {
        orders();
        open();

        // An empty text under criterion 0 lists 31 and 32; the deleted order 30 is left out.
        assertEquals(Arrays.asList(31, 32), find(0, ""));
        assertEquals(Arrays.asList(31), find(0, "31"));
        assertEquals(Arrays.asList(32), find(1, "3"));
        assertEquals(Arrays.asList(31), find(2, "ANA"));
        assertEquals(Arrays.asList(32), find(3, "BAR"));
        // Searching the deleted order by code gives no row and a message saying the user deleted
        // it.
        find(0, "30");
        assertEquals("O pedido 30 foi excluído pelo usuário.", message(activity));
    }

    @Test
    public void resumoFiltersFindPendingSyncedAndLastOrders() {
        orders();
        // The key is set before open, so the fragment asks on start whether to run that filter.
        data.app.setKey("pendentes");
        ActivityController<ListaPedido> controller = open();
        assertEquals("Deseja localizar os pedidos não sincronizados?", shadowOf(alert()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(31), shown());

        data.app.setKey("sincronizados");
        // Pausing and resuming the same activity shows the prompt again with the new key.
        controller.pause().resume();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(32), shown());

        data.app.setKey("ultimo");
        controller.pause().resume();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(32), shown());
        // After the last filter has run the key is cleared, so a later start does not ask again.
        assertNull(data.app.getKey());
    }

    @Test
    public void orderItemsAreShownSharedAndPrinted() throws Exception {
        orders();
        data.shareTarget();
        Printer printed = Printer.chosen("DPP-350");
        open();
        find(0, "");

        option(0, "Ver itens");
        Intent items = Screens.started(activity, ListaItensPedido.class);
        assertEquals(31, ((Order) items.getParcelableExtra(activity.getString(R.string.key_pedido))).internalCode);

        option(0, "Compartilhar");
        assertTrue(shared(activity).contains("Pedido 31\n"));

        option(0, "Imprimir");
        assertTrue(printed.text().contains("PEDIDO 31\n"));
        assertEquals(activity.getString(R.string.impressao_sucesso), message(activity));
    }

    @Test
    public void observationIsEditedAndOrderCopied() {
        orders();
        open();
        find(0, "");

        option(0, "Ver observação");
        // The observation dialog is found by its tag; the text is saved when OK is clicked and
        // idle() has run.
        ObservationDialog observation = dialog(activity, R.string.dialog_observacao);
        observation.observationEdit.setText("ENTREGAR CEDO");
        observation.getView().findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals("ENTREGAR CEDO", Db.row("SELECT ped_observacao FROM pedidos WHERE ped_codigo_interno = 31"));

        option(0, "Copiar");
        assertEquals("Pedido copiado com sucesso!", ShadowToast.getTextOfLatestToast());
        // The copy becomes order 33 and appears in the list without a new search.
        assertEquals(Arrays.asList(31, 32, 33), shown());
        // The copy keeps client 2 and the observation just saved, and starts unsent and active.
        assertEquals("2|N|A|ENTREGAR CEDO", Db.row("SELECT ped_cliente, ped_enviado, ped_status, ped_observacao FROM pedidos WHERE ped_codigo_interno = 33"));
        assertEquals("10|4|N", Db.row("SELECT pdi_produto, pdi_qtd, pdi_enviado FROM pedido_itens WHERE pdi_codigo_pedido = 33"));
        // Copying order 31 with 4 units lowers product 10's stock to 116; the delete test expects
        // 124, eight higher, i.e. the same 4 units going the other way.
        assertEquals("116", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
    }

    @Test
    public void deletingReturnsTheStockOfAnUnsentOrderAndRemovesASentOne() {
        orders();
        open();
        find(0, "");

        option(0, "Excluir");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting an unsent order keeps its row with status D and returns its 4 units to stock.
        assertEquals("D", Db.row("SELECT ped_status FROM pedidos WHERE ped_codigo_interno = 31"));
        assertEquals("124", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
        assertEquals(Arrays.asList(32), shown());

        option(0, "Excluir");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A sent order is removed outright, items included.
        assertNull(Db.row("SELECT * FROM pedidos WHERE ped_codigo_interno = 32"));
        assertNull(Db.row("SELECT * FROM pedido_itens WHERE pdi_codigo_pedido = 32"));
        assertEquals(0, shown().size());
    }

    @Test
    public void editedOrderIsSavedAgainWhenFinalised() {
        orders();
        open();
        find(0, "");

        option(0, "Editar");
        // Confirming the edit marks the current order with status 'E' and starts the order screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent intent = Screens.started(activity, PedidoTab.class);
        assertEquals('E', data.app.getPedido().status);

        PedidoTab order = Screens.open(PedidoTab.class, intent);
        data.app.getPedido().observation = "NOVA OBSERVACAO";
        shadowOf(order).clickMenuItem(R.id.menu_finalizar);
        // Finalising saves the order again: status back to A, the new observation stored, and
        // still one item row, not a duplicate.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("O pedido Nº 31 foi alterado!", ShadowToast.getTextOfLatestToast());
        assertEquals("A|NOVA OBSERVACAO", Db.row("SELECT ped_status, ped_observacao FROM pedidos WHERE ped_codigo_interno = 31"));
        assertEquals("1", Db.row("SELECT COUNT(*) FROM pedido_itens WHERE pdi_codigo_pedido = 31"));
    }

    @Test
    public void sendAllRunsTheWorkerThatSendsTheOrders() throws Exception {
        orders();
        open();
        find(0, "");

        option(0, "Enviar todos");
        // The send is queued work; running it writes order 31 with client 2 and quantity 4 into
        // the server's tables.
        Tasks.runQueuedWork();   // online
        assertEquals(1, ((Number) server.server.value("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 31 AND PED_CLIENTE = 2")).intValue());
        assertEquals(4.0, ((Number) server.server.value("SELECT PDI_QTDE FROM PEDIDO_ITENS, PEDIDOS WHERE PDI_PEDIDO = PED_CODIGO AND PED_CODIGO_APP = 31")).doubleValue(), 0);
        // Once sent, the local order is flagged S, and it still appears because criterion 0 lists
        // every order not deleted.
        assertEquals("S", Db.row("SELECT ped_enviado FROM pedidos WHERE ped_codigo_interno = 31"));
        assertEquals(Arrays.asList(31, 32), shown());   // searched again when the work ends
    }
}
