package com.brivono.sysmobile.view.activity;

import static com.brivono.sysmobile.view.activity.Debts.installment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.data.dao.ClientDao;
import app.model.Client;
import app.model.Installment;
import app.model.Receivable;
import app.orders.ReceivableService;
import app.testutil.Dialogs;
import app.testutil.Prefs;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.DebitosFragment;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ListaContasReceberTest {

    @Rule
    public ServerRule server = new ServerRule();

    Debts debts;
    ListaContasReceber activity;
    FragmentManager manager;
    DebitosFragment statement;
    ReceivableService receipts;

    // ANA LIMA: 5002/1 (30,00 left, 5 days late), 5005/1 (paid: 40,00 cash and 4,00 cheque) and 5005/2 (40,00 due in 10 days)
    @Before
    public void setUp() throws Exception {
        debts = new Debts();
        debts.debt(new Client(2), 5005, new Installment(5005, 1, 40, 40, Debts.day(-20), "BOLETO", 'A'),
                new Installment(5005, 2, 40, 40, Debts.day(10), "BOLETO", 'A'));
        receipts = new ReceivableService(debts.app);
        receipts.insert(new Receivable(installment(5005, 1), 40, 4, 0, new Date(), 0, 'P'));
        Intent intent = new Intent(debts.app, ListaContasReceber.class)
                .putExtra(debts.app.getString(R.string.key_cliente), new ClientDao(debts.app).get(2));
        activity = Robolectric.buildActivity(ListaContasReceber.class, intent).setup().get();
        manager = activity.getSupportFragmentManager();
        statement = (DebitosFragment) manager.findFragmentByTag(activity.getString(R.string.fragment_exibi_debitos));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotalsAndPrintsTheStatement() throws Exception {
        assertEquals("ANA LIMA", statement.clientNameText.getText().toString());
        assertEquals("R$30,00", statement.overdueTotalText.getText().toString());
        assertEquals("R$44,00", statement.paidTotalText.getText().toString());
        assertEquals("R$70,00", statement.openTotalText.getText().toString());
        assertEquals("R$0,75", statement.interestText.getText().toString());
        assertEquals("R$70,75", statement.totalInterestText.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_imprimir_debito);
        Dialogs.answer(activity.dialog, AlertDialog.BUTTON_POSITIVE);

        String text = debts.printer.text();
        assertTrue(text.contains("DEBITOS PENDENTES\n"));
        assertTrue(text.contains("5002/1"));
        assertTrue(text.contains("5005/2"));
        assertFalse(text.contains("5005/1"));
    }

    @Test
    public void paysAnInstallmentPrintsAndShowsItsReceipt() throws Exception {
        statement.onChildClick(statement.debtsList, null, 0, 0, 0);
        debts.pay(manager, R.string.dialog_recebimento, "30.75", "0", "0");
        Dialogs.answer(statement.dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(debts.printer.text().contains("PAGO:\u001b!\u0010 R$30,75\n"));
        assertEquals(1, receipts.findById(installment(5002, 1)).sequence);
        assertEquals("R$74,75", statement.paidTotalText.getText().toString());
        assertEquals("R$40,00", statement.totalInterestText.getText().toString());

        statement.onChildClick(statement.debtsList, null, 0, 0, 0);
        shadowOf(statement.dialog).clickOnItem(0);
        Tasks.idle();
        View details = manager.findFragmentByTag(activity.getString(R.string.dialog_detalhes_recebimento)).getView();
        assertEquals("R$30,00", text(details, R.id.text_det_valor_parcela));
        assertEquals("R$30,75", text(details, R.id.text_det_valor_dinheiro));
        assertEquals("(+) R$0,75", text(details, R.id.text_det_valor_juros));
    }

    @Test
    public void turningTheScreenAtTheReceiptPromptDoesNotAskForTheStatement() {
        shadowOf(activity).clickMenuItem(R.id.menu_lote);
        debts.pay(manager, R.string.dialog_recebimento_lote, "50", "20.75", "0");
        assertEquals(activity.getString(R.string.deseja_imprimir_recibo), shadowOf(activity.dialog).getMessage());

        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertFalse(state.getBoolean(activity.getString(R.string.key_dialog_imprimir)));
    }

    @Test
    public void tappingALaterInstallmentPaysAndPrintsTheFirstOpenOne() throws Exception {
        statement.setClient(new ClientDao(debts.app).get(1));
        Tasks.idle();
        statement.onChildClick(statement.debtsList, null, 0, 1, 0);
        debts.pay(manager, R.string.dialog_recebimento, "157.5", "0", "0");
        Dialogs.answer(statement.dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(((Installment) statement.debtsAdapter.getChild(0, 0)).paid);
        assertFalse(((Installment) statement.debtsAdapter.getChild(0, 1)).paid);
        assertTrue(debts.printer.text().contains("PARCELA: \u001b!\u0000\u001ba\u00001"));
    }

    @Test
    public void batchPaymentIsSpreadStoredAndPrintedButNotSentWithAutoSendOff() throws Exception {
        Prefs.auto().put(R.string.key_enviar_recebimento, false).save();
        shadowOf(activity).clickMenuItem(R.id.menu_lote);
        debts.pay(manager, R.string.dialog_recebimento_lote, "50", "20.75", "0");
        Dialogs.answer(activity.dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(30.75, receipts.findById(installment(5002, 1)).principalPaid, 0);
        assertEquals(20.75, receipts.findById(installment(5005, 2)).chequePaid, 0);
        assertEquals("R$0,00", statement.totalInterestText.getText().toString());
        String text = debts.printer.text();
        assertTrue(text.contains("5002, 5005\n"));
        assertTrue(text.contains("PAGO:\u001b!\u0010 R$70,75\n"));
        assertNull(activity.syncHelper);
    }
}
