/*
 * Tests the client list screen built by the shared fixture. The cases cover searches by each
 * criterion against sample clients, and row menus that start other screens with the chosen client
 * as an extra. They also cover server refreshes run as tasks, background downloads, and the route
 * dialog's filter. In a large landscape configuration they check the debt and client panes shown
 * beside the list. Each test seeds its data before starting the screen, and server-backed tests
 * rely on the server rule's sample rows for the counts they check.
 */
package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.data.dao.InstallmentDao;
import app.data.dao.ReceivableDao;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.testutil.Db;
import app.testutil.Dialogs;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Rows;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.adapter.ClienteAdapter;
import app.ui.dialog.RouteDialog;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.SincronizacaoRotaFragment;

import com.brivono.sysmobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The client list: local search, the per-client menu, downloads, the route filter and the tablet's debt pane. */
@RunWith(RobolectricTestRunner.class)
public class ListaClienteTest {

    /**
     * Gives each test a server with sample data; downloads and refreshes read from it.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The fixture is shared by every test here; app comes from it so preferences and database are
     * the same ones the screens use.
     */
    final ClientFixture fx = new ClientFixture();
    final ApplicationSysMobile app = fx.app;

    int startedClient(ListaCliente activity, Class<?> screen) {
        // Reads the client extra stored under the key_cliente string from the started intent and
        // returns its code, so tests compare a number rather than an object.
        return ((Client) Screens.started(activity, screen).getParcelableExtra(app.getString(R.string.key_cliente))).code;
    }

    @Test
    public void searchesByEachCriterionAndKeepsTheHistory() {
        fx.localClients();
        ClientesFragment list = fx.list(fx.start());
        // The search history starts empty, so the search field's suggestion adapter has no
        // entries.
        assertEquals(0, list.editPesquisa.getAdapter().getCount());

        // Criterion 0 matches on name and finds two clients; each later criterion finds a single
        // client through its own column.
        assertEquals(List.of("1 - JOSE PEREIRA", "3 - JOSE SANTOS"), fx.search(list, 0, "JOSE"));
        assertEquals(List.of("2 - ANA LIMA"), fx.search(list, 1, "PADARIA"));
        assertEquals(List.of("3 - JOSE SANTOS"), fx.search(list, 2, "3"));
        assertEquals(List.of("4 - CARLOS ROCHA"), fx.search(list, 3, "12.345"));

        // A search that finds nothing shows the no-records toast but is still added to the
        // history.
        fx.search(list, 0, "NINGUEM");
        assertEquals(app.getString(R.string.nenhum_registro), ShadowToast.getTextOfLatestToast());
        // The code search for 3 is absent from the history, while the three other texts and the
        // failed one are kept in the order typed; the suggestion adapter shows the same four
        // entries.
        assertEquals(List.of("JOSE", "PADARIA", "12.345", "NINGUEM"), AppPreferences.getClientSearchHistory(app));
        assertEquals(4, list.editPesquisa.getAdapter().getCount());
    }

    @Test
    public void clientMenuOpensOrderDetailsStatementAndObservation() {
        fx.localClients();
        fx.products();
        // Preferences are written before the screen starts, so the screens it opens read them
        // already set.
        Prefs.manual().put(R.string.key_id_ultimo_pedido, 30).save();
        ListaCliente activity = fx.start();
        ClientesFragment list = fx.list(activity);
        fx.search(list, 0, "JOSE");

        // Rows 0 and 1 of the name search are clients 1 and 3, so a tap on row 1 starts screens
        // for client 3 and the long press on row 0 starts one for client 1.
        list.onItemClick(null, 1);
        Dialogs.choose("Criar pedido");
        assertEquals(3, startedClient(activity, PedidoTab.class));
        list.onItemClick(null, 1);
        Dialogs.choose("Detalhes");
        assertEquals(3, startedClient(activity, GerenciaCliente.class));
        list.onItemLongClick(null, 0);
        Dialogs.choose("Extrato financeiro");
        // The long press leads to the same menu; here it opens the statement for client 1.
        assertEquals(1, startedClient(activity, ListaContasReceber.class));
        list.onItemClick(null, 1);
        Dialogs.choose("Observação");
        assertEquals(3, startedClient(activity, GerenciaObservacao.class));
        // The application remembers the index of the row last tapped, which is 1.
        assertEquals(1, app.getSelectedIndex());
    }

    @Test
    public void clientMenuRefreshesDebtsLastPurchaseAndLastOrdersFromTheServer() throws Exception {
        fx.localClients();
        fx.products();
        Prefs.auto().put(R.string.key_data_ultimo_pedido, true).save();
        // The date of this server order is the one the purchase-date refresh must then store and
        // show in day/month/year form.
        server.server.execute("INSERT INTO PEDIDOS (PED_CODIGO_APP, PED_VENDEDOR, PED_CLIENTE, PED_FPGTO, PED_NUM_ITENS, PED_DATA,"
                + " PED_HORA, PED_OBS, PED_STATUS, PED_PESO) VALUES (5, 1, 1, 1, 0, DATE '2024-05-06', '10:00:00', '', 'N', 0)");
        ListaCliente activity = fx.start();
        ClientesFragment list = fx.list(activity);
        fx.search(list, 0, "PEREIRA");

        list.onItemClick(null, 0);
        Dialogs.choose("Atualizar débitos (servidor)");
        // Choosing the menu entry does not run the work here; each task is run explicitly, the
        // debt refresh first and then the statement refresh, which opens the receivables screen.
        Tasks.run(list.new DebitosUpdateTask());
        Tasks.run(list.new ExtratoUpdateTask());
        // Sums the remaining balances of client 1's installments, joined to their receivables
        // through the receivable code.
        assertEquals("300", Db.row("SELECT SUM(crp_saldo) FROM parcelas_contas_receber, contas_receber WHERE crp_codigo = crd_codigo AND crd_cliente = 1"));
        assertEquals("Extrato financeiro do cliente atualizado!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, startedClient(activity, ListaContasReceber.class));

        list.onItemClick(null, 0);
        Dialogs.choose("Atualizar data da compra (servidor)");
        Tasks.run(list.new DataCompraUpdateTask());
        assertEquals("06/05/2024", Db.row("SELECT cli_ult_compra FROM clientes WHERE cli_codigo = 1"));
        // The row text shows the new date, so the adapter was refreshed as well as the table.
        assertEquals("Última compra em 06/05/2024", Rows.text(list.recyclerView, 0, R.id.text_ultimo_pedido));

        list.onItemClick(null, 0);
        Dialogs.choose("Últimos pedidos (servidor)");
        Tasks.run(list.new UltimosPedidosTask());
        Intent orders = Screens.started(activity, ListaPedidoServidor.class);
        // The last-orders task hands the fetched orders to the next screen as a parcelable list,
        // two here.
        assertEquals(2, orders.getParcelableArrayListExtra(app.getString(R.string.key_pedidos)).size());
    }

    @Test
    public void withoutAnOriginClientsAreTappedAndBackLeavesTheList() {
        fx.localClients();
        // The intent carries a client but no origin extra; taps and long presses on rows then open
        // nothing, and back finishes the activity.
        ListaCliente activity = Screens.open(ListaCliente.class,
                new Intent(app, ListaCliente.class).putExtra(app.getString(R.string.key_cliente), new Client(1)));
        ClientesFragment list = fx.list(activity);
        fx.search(list, 0, "JOSE");
        list.onItemClick(null, 0);
        list.onItemLongClick(null, 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clientIsInsertedAtTheGivenPosition() {
        Client ana = new Client(2);
        ClienteAdapter adapter = new ClienteAdapter(app, new ArrayList<>(List.of(new Client(1), new Client(3))));
        // Inserting at index 1 places the new client between the two existing ones, and the list
        // holds that same instance.
        adapter.addItem(ana, 1);
        assertSame(ana, adapter.clientes.get(1));
    }

    @Test
    public void downloadsTheSalespersonsClientsInTheBackground() throws Exception {
        ListaCliente activity = fx.start();
        Screens.clickMenuItem(activity, R.id.menu_carregar_cliente);
        // The progress bar shows while the download is queued and is hidden once the work has run.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Runs the background work that the menu item queued.
        Tasks.runQueuedWork();

        // The four clients and installment 5001/2 with balance 150 come from the server's sample
        // data.
        assertEquals(4, new ClientDao(app).count());
        assertEquals("150", Db.row("SELECT crp_saldo FROM parcelas_contas_receber WHERE crp_codigo = 5001 AND crp_parcela = 2"));
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void syncByRouteDownloadsOnlyTheChosenNeighbourhood() throws Exception {
        // With route sync on, the download menu first opens the route chooser instead of
        // downloading at once.
        Prefs.auto().put(R.string.key_sincronizar_rota, true).save();
        ListaCliente activity = fx.start();
        Screens.clickMenuItem(activity, R.id.menu_carregar_cliente);
        SincronizacaoRotaFragment routes = (SincronizacaoRotaFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.fragment_sincronizacao_rota));
        // Positions are looked up by name, so the test does not depend on the order in which
        // groups and children are listed.
        int lavras = routes.rotas.tags.indexOf("LAVRAS");
        // Clicking the child view selects that neighbourhood of the city; the floating button then
        // starts the download.
        routes.adapterCidadeBairro.getChildView(lavras, routes.rotas.groups.get(lavras).indexOf("CENTRO"), false, null, routes.listaRotas)
                .performClick();
        routes.fab.performClick();
        Tasks.runQueuedWork();

        // Only clients 1 and 2 are stored after the download, and the list fragment is shown
        // again.
        assertEquals("1,2", Db.row("SELECT GROUP_CONCAT(cli_codigo) FROM clientes"));
        assertTrue(fx.list(activity).isVisible());
    }

    @Test
    public void routeFilterNarrowsTheList() {
        fx.localClients();
        ListaCliente activity = fx.start();
        Screens.clickMenuItem(activity, R.id.menu_rota);
        RouteDialog dialog = (RouteDialog) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.dialog_rota));
        // each list loads from SQLite
        Tasks.run(dialog.new CityLoader());
        assertEquals(List.of("LAVRAS", "PERDOES"), dialog.cityNames);
        Tasks.run(dialog.new NeighborhoodLoader("LAVRAS"));
        // The neighbourhood list is loaded for the chosen city, and index 1 picks CENTRO, which is
        // then passed to the street loader.
        dialog.neighborhoodSpinner.setSelection(1);
        Tasks.run(dialog.new StreetLoader("CENTRO"));
        // the streets of every CENTRO, PERDOES's too
        assertEquals(List.of("", "AVENIDA BRASIL", "RUA DAS FLORES", "RUA XV DE NOVEMBRO"), dialog.streetNames);
        // Index 2 is the second real street, after the empty first entry.
        dialog.streetSpinner.setSelection(2);
        dialog.getDialog().findViewById(R.id.button_ok).performClick();

        ClientesFragment list = fx.list(activity);
        // Running the fragment as a task applies the filter chosen in the dialog before the rows
        // are read.
        Tasks.run(list);
        assertEquals(List.of("1 - JOSE PEREIRA"), fx.shown(list));
    }

    // tablet: JOSE PEREIRA, who owes 5001/1 and 5001/2, shown in the right pane
    ListaCliente tabletWithDebts() {
        fx.localClients();
        // Receivable 5001 belongs to client 1 with status A; its two installments of 150 give the
        // 300 that the statement must print.
        new ReceivableDao(app).insert(new Debito(5001, new ClientDao(app).get(1), null, 'A'));
        new InstallmentDao(app).insert(new Installment(5001, 1, 150, 150, new Date(), "BOLETO", 'A'));
        new InstallmentDao(app).insert(new Installment(5001, 2, 150, 150, new Date(), "BOLETO", 'A'));
        ListaCliente activity = fx.start();
        ClientesFragment list = fx.list(activity);
        fx.search(list, 0, "PEREIRA");
        list.onItemClick(null, 0);
        // Idling lets the side pane load the tapped client's debts before the caller acts on it.
        Tasks.idle();
        return activity;
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletPrintsTheDebtStatement() throws Exception {
        // The printer helper is chosen before the screen starts and collects the printed text.
        Printer printed = Printer.chosen("DPP-350");
        ListaCliente activity = tabletWithDebts();

        shadowOf(activity).clickMenuItem(R.id.menu_imprimir_debito);
        // A positive answer to the print question sends the statement to the printer.
        Dialogs.answer(AlertDialog.BUTTON_POSITIVE);
        String statement = printed.text();
        assertTrue(statement.contains("JOSE PEREIRA"));
        assertTrue(statement.contains("300,00"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletTakesABatchPaymentAndPrintsTheReceipts() throws Exception {
        Printer printed = Printer.chosen("DPP-350");
        ListaCliente activity = tabletWithDebts();

        Screens.clickMenuItem(activity, R.id.menu_lote);
        View pay = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(app.getString(R.string.dialog_recebimento_lote))).getView();
        ((EditText) pay.findViewById(R.id.edit_valor_dinheiro)).setText("300");
        // Paying 300 in cash covers both installments of 150, so two receipt rows are stored under
        // code 5001.
        pay.findViewById(R.id.button_receber).performClick();
        Dialogs.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", Db.row("SELECT COUNT(*) FROM recebimentos WHERE rec_codigo = 5001"));

        // After the payment the activity asks whether to print a receipt; a positive answer prints
        // text that contains RECIBO.
        assertEquals(app.getString(R.string.deseja_imprimir_recibo), shadowOf(activity.alertDialog).getMessage());
        Dialogs.answer(activity.alertDialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(printed.text().contains("RECIBO"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletShowsTheClientsTabsInTheSalesModule() {
        fx.localClients();
        // The module at index 2 of the array is saved before start; with it, a tap on a client
        // fills data and address tabs instead of the debt pane.
        Prefs.auto().put(R.string.key_lista_modulos, app.getResources().getStringArray(R.array.array_modulos)[2]).save();
        ListaCliente activity = fx.start();
        ClientesFragment list = fx.list(activity);
        fx.search(list, 0, "JOSE");

        list.onItemClick(null, 0);
        Tasks.idle();
        assertEquals("Dados", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Endereço", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("JOSE PEREIRA", activity.data.editName.getText().toString());
        // A second tap replaces the tabs' contents with the other client's data.
        list.onItemClick(null, 1);
        assertEquals("JOSE SANTOS", activity.data.editName.getText().toString());
        assertEquals("RUA SAO JOAO", activity.endereco.editStreet.getText().toString());
    }
}
