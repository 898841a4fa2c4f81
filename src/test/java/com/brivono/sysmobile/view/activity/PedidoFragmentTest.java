/*
 * Walks a new order on a tablet through PedidoFragment: adding items from the product search pane,
 * checking totals and weight in the details pane, and finalising into the pedidos tables. It then
 * takes payment, prints, shares and starts the next order. Other tests change the client and
 * payment method, edit and remove items, cancel, and hit the discount and stock limits. Stock in
 * produtos drops as soon as an item is inserted and comes back when the item is removed or the
 * order cancelled, which the tests read with Db.row. OrderFixture supplies client 2, rice with 120
 * in stock, coffee with none, two payment methods and a last order id of 30.
 */
package com.brivono.sysmobile.view.activity;

import static app.testutil.Dialogs.*;
import static app.testutil.Tasks.idle;
import static com.brivono.sysmobile.view.activity.OrderFixture.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import app.data.dao.ClientDao;
import app.testutil.Db;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Screens;
import app.ui.dialog.ItemDialog;
import app.ui.dialog.PaymentDialog;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.OrderDetailsFragment;
import app.ui.fragment.OrderItemsFragment;
import app.ui.fragment.ProductSearchFragment;

import com.brivono.sysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** New order on a tablet: details and items side by side, products picked in the left pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class PedidoFragmentTest {

    /**
     * JUnit builds a new instance for each test, so the fixture's constructor inserts its data
     * again before every one.
     */
    OrderFixture data = new OrderFixture();

    PedidoFragment open() {
        // The client extra carries the fixture's client 2, and the origin is the client list.
        Intent intent = new Intent(data.app, PedidoFragment.class)
                .putExtra(data.app.getString(R.string.key_origem), data.app.getString(R.string.view_activity_ListaCliente))
                .putExtra(data.app.getString(R.string.key_cliente), data.client);
        return Screens.open(PedidoFragment.class, intent);
    }

    // FAB, search all products, tap one, fill the item dialog and insert
    ItemDialog addItem(PedidoFragment activity, int position, String quantity, String discount) {
        // The FAB brings up the product search pane. Searching with the field left empty lists the
        // products, with rice at position 0 and coffee at position 1.
        activity.fab.performClick();
        idle();
        ProductSearchFragment search = (ProductSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_produtos));
        search.searchButton.performClick();
        idle();
        search.onItemClick(null, position);
        ItemDialog item = dialog(activity, R.string.dialog_pedido);
        // Null means no item dialog appeared, as happens when the stock check refuses a product
        // before the dialog opens.
        if (item == null)
            return null;
        item.quantityField.setText(quantity);
        item.discountField.requestFocus();
        item.discountField.setText(discount);
        item.getView().findViewById(R.id.button_inserir).performClick();
        idle();
        return item;
    }

    @Test
    public void newOrderIsFinalisedPaidPrintedCopiedAndShared() throws Exception {
        Printer printed = Printer.chosen("DPP-350");
        data.shareTarget();
        Prefs.auto().put(R.string.key_receber_entrada_ativado, true).put(R.string.key_perguntar_se_receber, true)
                .put(R.string.key_perguntar_se_imprimir_pedido, true).put(R.string.key_perguntar_se_imprimir_pedido_2, true)
                .put(R.string.key_perguntar_se_compartilhar, true).save();
        PedidoFragment activity = open();
        // The internal code is the stored last id of 30 plus one.
        assertEquals(31, data.app.getPedido().internalCode);

        addItem(activity, 0, "4", "5");
        // Stock falls from 120 to 116 as soon as the 4 units are inserted, before the order is
        // finalised.
        assertEquals("116", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
        activity.onBackPressed();   // the details pane comes back
        idle();
        OrderDetailsFragment details = (OrderDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_left));
        // 4 x 25.90 = 103.60, and 5% off gives 98.40; the unit price 25.90 x 0.95 = 24.605 is
        // stored as 24.6. The weight is 4 x 5 kg = 20.
        assertEquals("R$98,40", details.totalField.getText().toString());
        assertEquals("20.0", details.weightField.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_finalizar);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The discount of 5.2 is 103.6 - 98.4. The order is stored as unsent (N), with client 2
        // and payment method 1.
        assertEquals("31|2|1|20|5.2|0|103.6|98.4|N|A", Db.row("SELECT ped_codigo_interno, ped_cliente, ped_forma_pagamento,"
                + " ped_peso, ped_desconto, ped_acrescimo, ped_sub_total, ped_total, ped_enviado, ped_status FROM pedidos"));
        assertEquals("31|10|4|24.6", Db.row("SELECT pdi_codigo_pedido, pdi_produto, pdi_qtd, pdi_preco FROM pedido_itens"));
        // Finalising clears the open order held by the app.
        assertNull(data.app.getPedido());

        PaymentDialog payment = dialog(activity, R.string.dialog_receb_pedido);
        // Receiving without changing any field records the whole 98.40 in cash as installment 0 of
        // order 31.
        payment.getView().findViewById(R.id.button_receber).performClick();
        idle();
        assertEquals("31|0|V|98.4|0", Db.row("SELECT rec_codigo, rec_parcela, rec_origem, rec_dinheiro, rec_cheque FROM recebimentos"));

        // Each later yes answers the next question in turn: print, second copy, then a new order.
        answer(DialogInterface.BUTTON_POSITIVE);   // print
        String first = printed.text();
        assertTrue(first.contains("PEDIDO 31\n"));
        assertTrue(first.contains("DINHEIRO: R$98,40"));
        // A fresh capture, so the second copy is checked on its own.
        printed = Printer.chosen("DPP-350");
        answer(DialogInterface.BUTTON_POSITIVE);   // second copy
        assertTrue(printed.text().contains("PEDIDO 31\n"));
        answer(DialogInterface.BUTTON_POSITIVE);   // a new order for the same client
        // The next order gets internal code 32 and keeps client 2.
        assertEquals(32, data.app.getPedido().internalCode);
        assertEquals(2, data.app.getPedido().client.code);
        // The shared text is read last, from the chooser intent.
        assertTrue(shared(activity).contains("Pedido 31\n"));
    }

    @Test
    public void decliningAPartialPaymentClosesThePaymentDialog() {
        Prefs.auto().put(R.string.key_receber_entrada_ativado, true).put(R.string.key_perguntar_se_receber, true).save();
        PedidoFragment activity = open();
        addItem(activity, 0, "4", "5");
        activity.onBackPressed();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_finalizar);
        answer(DialogInterface.BUTTON_POSITIVE);

        PaymentDialog payment = dialog(activity, R.string.dialog_receb_pedido);
        payment.dinheiroField.setText("50");
        payment.getView().findViewById(R.id.button_receber).performClick();
        // A partial 50 asks for confirmation first; answering no closes the payment dialog without
        // saving any receipt.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(payment.isAdded());
        assertEquals("0", Db.row("SELECT COUNT(*) FROM recebimentos"));
    }

    @Test
    public void clientAndPaymentMethodAreChosen() throws Exception {
        // A second client, code 3, gives the client search someone to find.
        new ClientDao(data.app).insert(data.bar);
        PedidoFragment activity = open();
        addItem(activity, 0, "1", "0");

        Screens.clickMenuItem(activity, R.id.menu_alterar_cliente);
        ClientesFragment clients = (ClientesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_clientes));
        // The client search waits for the licence check, so findClient runs the search task
        // itself.
        data.findClient(clients, "JOSE");
        clients.onItemClick(null, 0);
        idle();
        assertEquals(3, data.app.getPedido().client.code);
        OrderDetailsFragment details = (OrderDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_left));
        assertEquals("3 - JOSE SANTOS", details.clientLabel.getText().toString());

        // Payment method 2 uses the second price, so one unit of rice comes to 27.50.
        details.paymentSpinner.setSelection(1);   // second price list
        idle();
        assertEquals(2, data.app.getPedido().paymentMethod.code);
        assertEquals("R$27,50", details.totalField.getText().toString());
    }

    @Test
    public void itemIsEditedAndRemovedWithItsStock() {
        PedidoFragment activity = open();
        addItem(activity, 0, "4", "0");
        OrderItemsFragment items = (OrderItemsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_right));

        items.onItemClick(null, 0);
        // Clicking the item offers a choice list, and Editar opens the item dialog again.
        choose("Editar");
        ItemDialog item = dialog(activity, R.string.dialog_pedido);
        item.quantityField.setText("6");
        item.getView().findViewById(R.id.button_inserir).performClick();
        idle();
        assertEquals(6, data.app.getPedido().items.get(0).quantity, 0);
        // 120 - 6 = 114, so editing replaces the reserved 4 units with 6 rather than adding to
        // them.
        assertEquals("114", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));

        items.onItemClick(null, 0);
        choose("Excluir");
        // Deleting gives back all 6 units, restoring the stock to 120.
        assertEquals(0, data.app.getPedido().items.size());
        assertEquals("120", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
    }

    @Test
    public void cancellingReturnsTheStock() {
        PedidoFragment activity = open();
        addItem(activity, 0, "4", "0");
        assertEquals("116", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home asks whether to cancel; answering yes returns the 4 units, drops the order and
        // finishes the screen.
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("120", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
        assertNull(data.app.getPedido());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discountAboveTheMaximumIsRefused() {
        PedidoFragment activity = open();
        // Rice allows a discount of at most 8%, so 9% is refused.
        ItemDialog item = addItem(activity, 0, "1", "9");

        assertEquals("Desconto acima do permitido!", message(activity));
        // The dialog stays up, the order still has no item list, and stock is untouched.
        assertTrue(item.isAdded());
        assertNull(data.app.getPedido().items);
        assertEquals("120", Db.row("SELECT pro_estoque FROM produtos WHERE pro_codigo = 10"));
    }

    @Test
    public void stockIsCheckedWhenTheCompanyValidatesIt() {
        // Stock validation is turned on through the manual preferences.
        Prefs.manual().put(R.string.key_validar_estoque, true).save();
        PedidoFragment activity = open();

        // Coffee has 0 in stock, so the item dialog never opens. The message dialog is then
        // dismissed by tag so that the next attempt starts clear.
        assertNull(addItem(activity, 1, "1", "0"));   // coffee: no stock, no item dialog
        assertEquals("Produto com estoque insuficiente!", message(activity));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog_tag")).dismiss();

        // Asking for 121 units against 120 in stock is refused, and no item is added.
        addItem(activity, 0, "121", "0");
        assertEquals("Quantidade maior que o estoque!", message(activity));
        assertNull(data.app.getPedido().items);
    }
}
