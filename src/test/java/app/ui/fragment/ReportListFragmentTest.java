/*
 * Tests the report list under Menu → Relatórios by building local data through DAOs and services,
 * opening the list, clicking a row's print or share button and reading what the chosen printer
 * received or what the share intent carried. setUp saves the company and seller preferences, picks
 * the printer and inserts two products and two payment forms; the two clients are inserted while
 * fields initialise, before setUp runs. Expected sums are partly recomputed from SQLite with
 * money(), tying printed figures to stored rows. The tests cover the reports offered per module,
 * both closings, products sold filtered by payment, sharing as text, turning Bluetooth on, and
 * reports with nothing to print.
 */
package app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.contract.Billable;
import app.data.dao.ClientDao;
import app.data.dao.DatabaseHelper;
import app.data.dao.InstallmentDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.data.dao.ReceivableDao;
import app.model.Address;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receivable;
import app.orders.OrderService;
import app.orders.ReceivableService;
import app.testutil.Dialogs;
import app.testutil.Prefs;
import app.testutil.Printer;
import app.testutil.Rows;
import app.testutil.Screens;
import app.testutil.Tasks;
import app.util.CurrencyFormatter;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Menu → Relatórios: each report read from SQLite and printed on a paired DPP-350, or shared as text. */
@RunWith(RobolectricTestRunner.class)
public class ReportListFragmentTest {

    final Context app = RuntimeEnvironment.getApplication();
    Printer printer;
    final PaymentMethod cash = new PaymentMethod(1, "A VISTA", 1);
    final PaymentMethod boleto = new PaymentMethod(2, "BOLETO 30 DIAS", 1);
    final Product rice = new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "PCT", "MERCEARIA", "", "", 0, 25.90, 0, 0, 0, 0, 120, 'A');
    final Product coffee = new Product(13, "CAFE TORRADO 500G", "BEBIDAS", "PCT", "MERCEARIA", "", "", 0, 17.90, 0, 0, 0, 0, 40.4, 'A');
    /**
     * client() runs during construction, so both clients are in the database before setUp and
     * before any order refers to them.
     */
    final Client jose = client(1, "JOSE PEREIRA");
    final Client ana = client(2, "ANA LIMA");
    Menu menu;

    @Before
    public void setUp() throws IOException {
        Tasks.inline();
        // The seller saved here is printed upper-case after FUNCIONARIO and shared in title case
        // after Funcionário.
        Prefs.manual().company().seller("JOAO DA SILVA").save();
        printer = Printer.chosen("DPP-350");

        new ProductDao(app).insert(rice);
        new ProductDao(app).insert(coffee);
        new PaymentMethodDao(app).insert(cash);
        new PaymentMethodDao(app).insert(boleto);
    }

    Client client(int code, String name) {
        Client client = new Client(code, "", name, "", "", "", "", new Address("RUA DAS FLORES", "1", "CENTRO", "LAVRAS", "MG", "", ""), null, "", 'A');
        new ClientDao(app).insert(client);
        return client;
    }

    // an order taken on the device; sent "N"/"S", status 'A' active or 'D' draft
    Order order(int code, Client client, PaymentMethod payment, String sent, char status, OrderItem... items) {
        for (OrderItem item : items)
            item.orderCode = code;
        Order order = new Order(0, 0, code, 1, client, payment, Arrays.asList(items), 0, 0, 0, 0, 0, new Date(), "", sent, status);
        new OrderService(app).addOrder(order);
        return order;
    }

    OrderItem item(Product product, double quantity) {
        // The unit price is the product's sale price and the item and order totals are passed as
        // 0, yet the closing expects cash total 105,50 = 2 × 25.90 + 3 × 17.90, so the stored
        // totals come from addOrder.
        return new OrderItem(0, product, quantity, product.salePrice, 0, 0, 0, "N");
    }

    /**
     * The parent record is inserted under the same code before the installment, which carries the
     * number and the value twice.
     */
    Installment installment(Client client, int code, int number, double value) {
        new ReceivableDao(app).insert(new Debito(code, client, null, 'A'));
        Installment installment = new Installment(code, number, value, value, new Date(), "BOLETO", 'A');
        new InstallmentDao(app).insert(installment);
        return installment;
    }

    void receive(Billable source, double money, double cheque) {
        new ReceivableService(app).insert(new Receivable(source, money, cheque, 0, new Date(), 0, 'P'));
    }

    // a sum read from the app's SQLite database, as the reports print it
    String money(String sql) {
        // try-with-resources closes the cursor and the database; an aggregate query always yields
        // one row, so moveToFirst has a row to read.
        try (SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase(); Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return CurrencyFormatter.format(c.getDouble(0));
        }
    }

    static final String SEPARATOR = "------------------------\n";

    // a label and value line of the closing report on a DPP-350
    static String line(String label, String value) {
        // The label is left-aligned in 37 columns and the value follows directly, e.g. "A VISTA"
        // plus 30 spaces, then "R$105,50".
        return String.format("%-37s", label) + value + "\n";
    }

    // Menu → Relatórios
    ReportListFragment reports() {
        // A new Menu is built on every call, so a second call picks up preferences saved in
        // between, and menu always points at the newest one for Dialogs.message.
        menu = Robolectric.buildActivity(Menu.class).setup().get();
        Screens.select(menu, R.id.menu_relatorios);
        return (ReportListFragment) menu.getSupportFragmentManager().findFragmentByTag(menu.getString(R.string.fragment_relatorios));
    }

    static List<String> titles(ReportListFragment fragment) {
        return Rows.texts(fragment.recyclerView, R.id.text_titulo_impressao);
    }

    // the print or share button of a report's row
    static void click(ReportListFragment fragment, String title, int button) {
        // The title's index among the rows is used as the child index, which assumes every row is
        // laid out in order; a missing title gives index -1 and a null row.
        View row = fragment.recyclerView.getChildAt(titles(fragment).indexOf(title));
        row.findViewById(button).performClick();
        Tasks.idle();
    }

    // picks a payment form in PaymentFilterDialog; returns the forms it offered
    static List<String> choosePayment(String name) {
        // The latest dialog must be the payment filter; its labels are collected in order, then
        // the item is clicked by index, so a name that is not offered gives index -1.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            offered.add(list.getAdapter().getItem(i).toString());
        list.performItemClick(null, offered.indexOf(name), 0);
        Tasks.idle();
        return offered;
    }

    // the printed text without its ESC/POS commands
    String printedText() throws IOException {
        // (?s) lets the dot match any byte, including a newline, so ESC @ and ESC with !, a or J
        // plus its one parameter byte are all dropped before comparing text.
        return printer.text().replaceAll("(?s)\u001b(@|[!aJ].)", "");
    }

    @Test
    public void offersTheReportsOfTheModule() {
        // With no module preference all four reports are offered, the two closings first.
        assertEquals(Arrays.asList("Fechamento detalhado", "Fechamento geral", "Produtos vendidos", "Produtos em estoque"), titles(reports()));

        // Limiting the modules to Cobrança leaves only the two closing reports.
        Prefs.auto().put(R.string.key_lista_modulos, "Cobrança").save();
        assertEquals(Arrays.asList("Fechamento detalhado", "Fechamento geral"), titles(reports()));
    }

    @Test
    public void printsGeneralClosing() throws IOException {
        // Orders 31 and 33 are cash, 32 is boleto; 33 is already sent, so only 31 and 32 count as
        // unsent below.
        Order first = order(31, ana, cash, "N", 'A', item(rice, 2), item(coffee, 3));
        order(32, jose, boleto, "N", 'A', item(rice, 4));
        order(33, jose, cash, "S", 'A', item(coffee, 5));
        // Installment receipts pay 100 in money and 50 by cheque on 150, and 30 in money on 80;
        // the order receipt of 20 and 10 is kept apart.
        receive(installment(jose, 5001, 1, 150), 100, 50);
        receive(installment(ana, 5002, 1, 80), 30, 0);
        receive(first, 20, 10);

        click(reports(), "Fechamento geral", R.id.button_imprimir);

        String text = printedText();
        // Unsent means not 'S' and active; boleto gives 4 × 25.90 = 103,60 and the total line is
        // 105,50 + 103,60 = 209,10.
        String unsent = "SELECT SUM(ped_total) FROM pedidos WHERE ped_enviado <> 'S' AND ped_status = 'A'";
        String paid = "FROM recebimentos WHERE rec_origem = 'P'";
        assertEquals("105,50", money(unsent + " AND ped_forma_pagamento = 1"));
        // The header starts with the company name and registration number saved by Prefs.company()
        // in setUp.
        assertTrue(text, text.startsWith("COMERCIAL EXEMPLO LTDA\n12.345.678/0001-90\n"));
        assertTrue(text, text.contains("RELATORIO\nRECEBIMENTOS\n\nFUNCIONARIO: JOAO DA SILVA\n"));
        assertTrue(text, text.contains("PEDIDOS\n" + line("A VISTA", "R$" + money(unsent + " AND ped_forma_pagamento = 1"))
                + line("BOLETO 30 DIAS", "R$" + money(unsent + " AND ped_forma_pagamento = 2")) + SEPARATOR + "TOTAL: R$" + money(unsent)));
        // The paid accounts are the two installment receipts, 100 + 50 + 30 = 180; the CHEQUE line
        // expects one more space before R$ than the DINHEIRO line.
        assertTrue(text, text.contains("CONTAS PAGAS\n" + line("DINHEIRO", "R$" + money("SELECT SUM(rec_dinheiro) " + paid))
                + line("CHEQUE", " R$" + money("SELECT SUM(rec_cheque) " + paid)) + SEPARATOR + "TOTAL: R$180,00\n"));
        // The order receipt is printed on its own as order entries: 20 in money plus 10 by cheque
        // makes 30.
        assertTrue(text, text.contains("ENTRADAS DE PEDIDOS\n" + line("DINHEIRO", "R$20,00") + line("CHEQUE", "R$10,00") + SEPARATOR + "TOTAL: R$30,00\n"));
        assertEquals("Impressão realizada com sucesso!", Dialogs.message(menu));
    }

    @Test
    public void printsDetailedClosing() throws IOException {
        // Each installment receipt becomes one detail row: client code, carnê code, installment
        // number and the amount received.
        receive(installment(jose, 5001, 1, 150), 100, 50);
        receive(installment(ana, 5002, 1, 80), 30, 0);
        receive(order(31, ana, cash, "N", 'A', item(rice, 2)), 20, 0);

        click(reports(), "Fechamento detalhado", R.id.button_imprimir);

        String text = printedText();
        assertTrue(text, text.contains("RELATORIO\nRECEBIMENTOS\n\nFUNCIONARIO: JOAO DA SILVA\n"));
        assertTrue(text, text.contains("CLIENTE | CARN | PARC | VALOR R$\n"));
        assertTrue(text, text.contains("1         5001     1     150,00"));
        // The second row shows 30,00, the amount received, not the installment value of 80.
        assertTrue(text, text.contains("2         5002     1      30,00"));
        // Only receipts with rec_parcela > 0 are summed here, and the result must equal the
        // literal 180,00 checked next, leaving out the order receipt.
        assertTrue(text, text.contains("TOTAL: R$" + money("SELECT SUM(rec_dinheiro + rec_cheque) FROM recebimentos WHERE rec_parcela > 0") + "\n"));
        assertTrue(text, text.contains("TOTAL: R$180,00\n"));
    }

    @Test
    public void printsProductsSoldWithTheChosenPayment() throws IOException {
        order(31, ana, cash, "N", 'A', item(rice, 2), item(coffee, 3));
        order(32, jose, boleto, "N", 'A', item(rice, 4));
        order(33, jose, cash, "S", 'A', item(coffee, 5));
        // Order 34 is a draft and 33 is sent; with cash chosen only 31 and 35 count, so rice is 2
        // + 1 = 3 and coffee 3.
        order(34, jose, cash, "N", 'D', item(rice, 7));
        order(35, jose, cash, "N", 'A', item(rice, 1));

        click(reports(), "Produtos vendidos", R.id.button_imprimir);
        assertEquals(Arrays.asList("Todos", "A VISTA", "BOLETO 30 DIAS"), choosePayment("A VISTA"));

        String text = printedText();
        assertTrue(text, text.contains("RELATORIO\nPRODUTOS VENDIDOS\n\nFUNCIONARIO: JOAO DA SILVA\nPAGAMENTO: A VISTA\n"));
        assertTrue(text, text.contains("\n10 - ARROZ TIPO 1 5KG\n3\n"));
        assertTrue(text, text.contains("\n13 - CAFE TORRADO 500G\n3\n"));
        assertTrue(text, text.contains("PRODUTOS IMPRESSOS: 2\n"));
    }

    @Test
    public void sharesProductsSoldAsText() {
        order(31, ana, cash, "N", 'A', item(rice, 2), item(coffee, 3));
        order(32, jose, boleto, "N", 'A', item(rice, 4));
        // A resolver for ACTION_SEND with text/plain is registered so the package manager has a
        // target for the share.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        ReportListFragment fragment = reports();

        click(fragment, "Produtos vendidos", R.id.button_compartilhar);
        choosePayment("Todos");
        // the share task waits behind the device registration; run it as it would have run
        assertEquals("Configure o endereço e a porta do servidor!", Dialogs.message(menu));
        // The row's selected action is run directly after the registration message has been
        // checked.
        Tasks.run(fragment.selectedItem.action);

        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals("Compartilhar relatório de produtos vendidos", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Relatório de produtos vendidos", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text uses mixed-case labels and a blank line after the company header, unlike
        // the upper-case print.
        assertTrue(text, text.startsWith("COMERCIAL EXEMPLO LTDA\n12.345.678/0001-90\n\nRelatório produtos vendidos\n\nFuncionário: Joao Da Silva\nPagamento: Todos\n"));
        assertTrue(text, text.contains("\n10 - ARROZ TIPO 1 5KG\n6\n"));
        assertTrue(text, text.contains("\n13 - CAFE TORRADO 500G\n3\n"));
        assertTrue(text, text.endsWith("\nProdutos impressos: 2"));
    }

    @Test
    public void paymentPickedForSharingSkipsTheBluetoothCheck() {
        order(31, ana, cash, "N", 'A', item(rice, 2));
        // Bluetooth is off, so a print would first ask to enable it; the share path must not.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ReportListFragment fragment = reports();
        click(fragment, "Produtos vendidos", R.id.button_compartilhar);

        // A null payment still goes down the share path: no activity is started and only the
        // registration message appears.
        fragment.onPaymentSelected(null);

        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("Configure o endereço e a porta do servidor!", Dialogs.message(menu));
    }

    @Test
    public void printsStockOnceBluetoothIsTurnedOn() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ReportListFragment fragment = reports();

        click(fragment, "Produtos em estoque", R.id.button_imprimir);
        // With Bluetooth off, printing starts only an enable request; the adapter is turned on and
        // RESULT_OK delivered before the print proceeds.
        Intent request = shadowOf(menu).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, null);
        Tasks.idle();

        String text = printedText();
        assertTrue(text, text.contains("RELATORIO\nPRODUTOS\n\nFUNCIONARIO: JOAO DA SILVA\n"));
        assertTrue(text, text.contains("\n10 - ARROZ TIPO 1 5KG\n120\n"));
        // Stock 40.4 is printed as " 40", with a leading space that makes it as wide as 120.
        assertTrue(text, text.contains("\n13 - CAFE TORRADO 500G\n 40\n"));
        assertTrue(text, text.contains("PRODUTOS IMPRESSOS: 2\n"));
    }

    @Test
    public void reportsWithNothingToPrintSaySo() throws IOException {
        ReportListFragment fragment = reports();

        // With an empty database the general closing answers with a dialog, while products sold
        // answers with a toast.
        click(fragment, "Fechamento geral", R.id.button_imprimir);
        assertEquals("Não existe recebimento para ser impresso!", Dialogs.message(menu));

        click(fragment, "Produtos vendidos", R.id.button_imprimir);
        assertEquals("Não existem produtos vendidos!", ShadowToast.getTextOfLatestToast());
        // Nothing reached the printer in either case.
        assertEquals("", printedText());
    }
}
