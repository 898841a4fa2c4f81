/*
 * Drives the receivables search screen under Robolectric, from filling its city, neighbourhood and
 * street spinners through to the debtor list, the installments and a batch payment. On the default
 * phone layout the search FAB starts a separate debtor activity, which the tests read back through
 * Screens.started or the next started intent. With the large-land qualifier the list, installments
 * and payment all live as fragments in the same activity's manager. Loads run as tasks that the
 * tests drive by hand with Tasks.run and Tasks.idle, so assertions come only after those calls.
 * Each test gets a fresh Debts helper from setUp, plus the server rule, whose database the tablet
 * test reads after syncing.
 */
package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentManager;

import app.model.Client;
import app.model.DebtStatus;
import app.model.Installment;
import app.model.Receivable;
import app.orders.ReceivableService;
import app.testutil.Db;
import app.testutil.Dialogs;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.ClientListFragment;
import app.ui.fragment.LocateDebtFragment;
import app.ui.fragment.ParcelasFragment;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizarContasReceberTest {

    /**
     * Its server field answers SQL, which the tablet test uses to confirm what the sync sent.
     */
    @Rule
    public ServerRule server = new ServerRule();

    Debts debts;

    @Before
    public void setUp() throws Exception {
        // A new helper is built before every test; the tests use it to pay through the dialog,
        // read printed text, and build dates and installment keys.
        debts = new Debts();
    }

    /**
     * Reads every adapter entry as a String, so the spinner must already have an adapter; a null
     * from getAdapter() would fail on the first call.
     */
    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    // picks LAVRAS / CENTRO in the spinners, each list loaded from SQLite; the screen asks for the device's registration
    // first (no licence key here), so the loads it would then run are run directly
    LocateDebtFragment filter(LocalizarContasReceber activity) {
        LocateDebtFragment search = (LocateDebtFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_busca_debitos));
        // Tasks.run drives each load to completion here, so the spinner contents can be asserted
        // straight after it.
        Tasks.run(search.new CityLoadTask());
        assertEquals(List.of("LAVRAS", "PERDOES"), items(search.citySpinner));
        Tasks.run(search.new NeighborhoodLoadTask("LAVRAS"));
        // Index 1 is selected before the street load, which is then run for that neighbourhood by
        // name.
        search.neighborhoodSpinner.setSelection(1);
        Tasks.run(search.new StreetLoadTask("CENTRO"));
        // The street list has three entries: an empty one first, then the two street names.
        assertEquals(List.of("", "AVENIDA BRASIL", "RUA DAS FLORES"), items(search.streetSpinner));
        return search;
    }

    // the debtor list on phones, as the search starts it
    static ClientListFragment debtors(Intent intent) {
        ListaClienteDevedores devedores = Robolectric.buildActivity(ListaClienteDevedores.class, intent).setup().get();
        ClientListFragment list = (ClientListFragment) devedores.getSupportFragmentManager()
                .findFragmentByTag(devedores.getString(R.string.fragment_devedores));
        // Until the list's task has run, its clients are not loaded, and callers assert on them
        // straight away.
        Tasks.run(list);
        return list;
    }

    /**
     * Opens the picker by clicking the button, moves it to today plus fromToday days (so -7 is a
     * week ago), and confirms. Calendar.MONTH is zero-based, which is the same form updateDate
     * takes.
     */
    static void pickDate(LocateDebtFragment search, Button button, int fromToday) {
        button.performClick();
        Calendar date = Calendar.getInstance();
        date.setTime(Debts.day(fromToday));
        search.datePickerDialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        Dialogs.answer(search.datePickerDialog, DatePickerDialog.BUTTON_POSITIVE);
    }

    @Test
    public void phoneFindsOverdueDebtorsAndOpensTheirInstallments() {
        LocalizarContasReceber activity = Robolectric.buildActivity(LocalizarContasReceber.class).setup().get();
        LocateDebtFragment search = filter(activity);

        // On a phone this starts a new activity rather than adding a fragment, so the intent is
        // what gets checked.
        search.searchFab.performClick();

        Intent intent = Screens.started(activity, ListaClienteDevedores.class);
        // No status was chosen in this test, so the overdue group is what the search sends.
        assertEquals(DebtStatus.ATRASADO, intent.getSerializableExtra(activity.getString(R.string.key_grupo_clientes)));
        assertEquals("CENTRO", intent.getStringExtra(activity.getString(R.string.key_bairro)));
        ClientListFragment list = debtors(intent);
        assertEquals(2, list.recyclerView.getAdapter().getItemCount());
        assertEquals("JOSE PEREIRA", list.clients.get(1).name);
        assertEquals(1, list.clients.get(1).installments.size());

        // The view argument is null because only the position matters; position 1 is the second
        // debtor.
        list.onItemClick(null, 1);

        Intent parcelas = Screens.started(list.getActivity(), ListaParcela.class);
        Client client = parcelas.getParcelableExtra(activity.getString(R.string.key_cliente));
        // Installment 5001 is the same one the tablet test pays.
        assertEquals(5001, client.installments.get(0).code);
    }

    @Test
    public void citiesThatCannotBeReadLeaveTheCityListEmpty() {
        LocalizarContasReceber activity = Robolectric.buildActivity(LocalizarContasReceber.class).setup().get();
        LocateDebtFragment search = (LocateDebtFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_busca_debitos));
        // With the table gone the city query fails, and the spinner is left with no adapter at all
        // rather than an empty one.
        Db.exec("DROP TABLE clientes");

        Tasks.run(search.new CityLoadTask());

        assertNull(search.citySpinner.getAdapter());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletShowsDebtorsThenInstallmentsAndTakesBatchPayment() throws Exception {
        // The large-land layout keeps the debtor list inside this activity, so the list is found
        // by tag instead of through a started intent.
        LocalizarContasReceber activity = Robolectric.buildActivity(LocalizarContasReceber.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        filter(activity).searchFab.performClick();
        ClientListFragment list = (ClientListFragment) manager.findFragmentByTag(activity.getString(R.string.fragment_devedores));
        Tasks.run(list);

        list.onItemClick(null, 1);
        // Lets the fragment transaction from the click commit before the installments fragment is
        // looked up.
        Tasks.idle();

        ParcelasFragment parcelas = (ParcelasFragment) manager.findFragmentByTag(activity.getString(R.string.fragment_parcelas));
        assertEquals("JOSE PEREIRA", parcelas.devedorView.getText().toString());
        assertEquals(1, parcelas.parcelasList.getAdapter().getItemCount());

        // the overdue 150,00 plus 10 days of interest, paid in cash and cheque, printed, then sent
        shadowOf(activity).clickMenuItem(R.id.menu_lote);
        // Cash of 100 plus a cheque of 57.50 makes the 157.50 the receipt prints, which is the
        // 150.00 overdue plus 7.50 of interest.
        debts.pay(manager, R.string.dialog_recebimento_lote, "100", "57.5", "0");
        Dialogs.answer(activity.dialog, AlertDialog.BUTTON_POSITIVE);

        // The receipt is looked up by installment 5001, number 1; its sequence of 1 makes it the
        // first receipt for that installment.
        Receivable receipt = new ReceivableService(activity).findById(Debts.installment(5001, 1));
        assertEquals(100, receipt.principalPaid, 0);
        assertEquals(57.5, receipt.chequePaid, 0);
        assertEquals(1, receipt.sequence);
        String text = debts.printer.text();
        assertTrue(text.contains("1 - JOSE PEREIRA\n"));
        // The printed total uses a comma as the decimal separator.
        assertTrue(text.contains("PAGO:\u001b!\u0010 R$157,50\n"));
        // back to the debtors, without the one who paid
        assertEquals(List.of(new Client(2)), ((ClientListFragment) manager.findFragmentByTag(activity.getString(R.string.fragment_devedores))).clients);
        // Running the sync callback sends the stored receipt to the server queried below.
        Tasks.run(activity.new SyncCallback());
        assertEquals(57.5, server.server.value("SELECT REC_CHEQUE FROM RECEBIMENTOS WHERE REC_CODIGO = 5001 AND REC_PARCELA = 1 AND REC_DINHEIRO = 100"));
    }

    @Test
    public void openDebtsFollowTheDueDateRangeAndPaidOnesTheReceipts() {
        LocalizarContasReceber activity = Robolectric.buildActivity(LocalizarContasReceber.class).setup().get();
        LocateDebtFragment search = (LocateDebtFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fragment_busca_debitos));
        // The date range buttons stay hidden until the open status is checked.
        assertEquals(View.GONE, search.startDateButton.getVisibility());
        search.statusGroup.check(R.id.radio_aberto);
        assertEquals(View.VISIBLE, search.startDateButton.getVisibility());
        // The range runs from seven days back to thirty days ahead.
        pickDate(search, search.startDateButton, -7);
        pickDate(search, search.endDateButton, 30);
        search.searchFab.performClick();

        // getNextStartedActivity takes the intent the FAB just started, so the second search later
        // reads its own intent.
        ClientListFragment open = debtors(shadowOf(activity).getNextStartedActivity());
        // Clients come back in the order 2, 4, 1. Client 1 has only one installment in range, and
        // it belongs to order 2.
        assertEquals(List.of(new Client(2), new Client(4), new Client(1)), open.clients);
        assertEquals(1, open.clients.get(2).installments.size());
        assertEquals(2, open.clients.get(2).installments.get(0).orderCode);

        // A receipt inserted straight through the service for installment 5004 gives the paid
        // search something to find.
        new ReceivableService(activity).insert(new Receivable(new Installment(5004, 1, 100, 100, null, "", 'A'), 100, 0, 0, new Date(), 0, 'P'));
        search.statusGroup.check(R.id.radio_pago);
        search.searchFab.performClick();
        ClientListFragment paid = debtors(shadowOf(activity).getNextStartedActivity());
        // After that receipt, only client 4 is listed, because the paid search goes by receipts
        // rather than by the due-date range.
        assertEquals(List.of(new Client(4)), paid.clients);
    }
}
