package com.brivono.sysmobile.view.activity;

import static com.brivono.sysmobile.view.activity.Debts.installment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import app.data.dao.ClientDao;
import app.model.Client;
import app.model.DebtStatus;
import app.model.Receivable;
import app.orders.ReceivableService;
import app.testutil.Dialogs;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.ParcelasFragment;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListaParcelaTest {

    @Rule
    public ServerRule server = new ServerRule();

    Debts debts;
    ListaParcela activity;
    FragmentManager manager;
    ParcelasFragment parcelas;
    ReceivableService receipts;

    // JOSE PEREIRA's open installments, handed over by the debtor list as it does on phones
    @Before
    public void setUp() throws Exception {
        debts = new Debts();
        List<Client> clients = new ClientDao(debts.app).searchByStatus(DebtStatus.ABERTO, Debts.day(-30), Debts.day(30), "", "", "");
        Intent intent = new Intent(debts.app, ListaParcela.class)
                .putExtra(debts.app.getString(R.string.key_grupo_clientes), DebtStatus.ABERTO)
                .putExtra(debts.app.getString(R.string.key_cliente), clients.get(2))
                .putParcelableArrayListExtra(debts.app.getString(R.string.key_clientes), new ArrayList<>(clients));
        activity = Robolectric.buildActivity(ListaParcela.class, intent).setup().get();
        manager = activity.getSupportFragmentManager();
        parcelas = (ParcelasFragment) manager.findFragmentByTag(activity.getString(R.string.fragment_parcelas));
        receipts = new ReceivableService(activity);
    }

    @Test
    public void paysOneInstallmentAndPrintsItsReceipt() throws Exception {
        assertEquals("JOSE PEREIRA", parcelas.devedorView.getText().toString());
        assertEquals(2, parcelas.parcelasList.getAdapter().getItemCount());

        // 150,00 overdue for 10 days: 157,50, paid with a 7,50 discount
        parcelas.onItemClick(null, 0);
        debts.pay(manager, R.string.dialog_recebimento, "100", "50", "7.5");

        Receivable receipt = receipts.findById(installment(5001, 1));
        assertEquals(50, receipt.chequePaid, 0);
        assertEquals(7.5, receipt.discountValue, 0);
        assertEquals('P', receipt.type);
        assertEquals(1, parcelas.parcelasList.getAdapter().getItemCount());
        Dialogs.answer(parcelas.reciboDialog, AlertDialog.BUTTON_POSITIVE);
        String text = debts.printer.text();
        assertTrue(text.contains("PARCELA: \u001b!\u0000\u001ba\u00001"));
        assertTrue(text.contains("PAGO:\u001b!\u0010 R$150,00\n"));
        assertEquals(1, receipts.findById(installment(5001, 1)).sequence);
        Tasks.run(parcelas.new SyncCallback());
        assertEquals(7.5, server.server.value("SELECT REC_DESCONTO FROM RECEBIMENTOS WHERE REC_CODIGO = 5001 AND REC_PARCELA = 1"));
    }

    @Test
    public void batchPaymentSettlesAllAndReturnsToTheOtherDebtors() {
        shadowOf(activity).clickMenuItem(R.id.menu_lote);
        debts.pay(manager, R.string.dialog_recebimento_lote, "307.5", "0", "0");

        assertEquals(157.5, receipts.findById(installment(5001, 1)).principalPaid, 0);
        assertEquals(150, receipts.findById(installment(5001, 2)).principalPaid, 0);
        Dialogs.answer(activity.dialog, AlertDialog.BUTTON_NEGATIVE);
        Intent back = Screens.started(activity, ListaClienteDevedores.class);
        assertEquals(List.of(new Client(2), new Client(4)), back.getParcelableArrayListExtra(activity.getString(R.string.key_clientes)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesEmptyValueAndMoreThanOwed() {
        parcelas.onItemClick(null, 1);
        debts.pay(manager, R.string.dialog_recebimento, "", "0", "0");
        assertEquals("Valor digitado inválido!", Dialogs.message(activity));

        debts.pay(manager, R.string.dialog_recebimento, "150.01", "0", "0");
        assertEquals("Recebimento inválido!", Dialogs.message(activity));
        assertNull(receipts.findById(installment(5001, 2)));
    }
}
