/*
 * Tests the product list screen, with two products stored in setUp and a server rule for
 * refreshes. Each test opens the screen with an origin extra and searches through find. It then
 * checks the rows shown, runs a server refresh as a task or through the queued worker, or follows
 * a tapped row into details, the side panes or the order item dialog. The origin decides whether a
 * tap offers options or adds the product to the order held by the application.
 */
package com.brivono.sysmobile.view.activity;

import static app.testutil.Dialogs.answer;
import static app.testutil.Dialogs.choose;
import static app.testutil.Dialogs.message;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.dao.AppPreferences;
import app.data.dao.ProductDao;
import app.model.Client;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.testutil.Dialogs;
import app.testutil.Prefs;
import app.testutil.Rows;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.dialog.ItemDialog;
import app.ui.fragment.ProductDataFragment;
import app.ui.fragment.ProductSearchFragment;
import app.ui.fragment.ProductValuesFragment;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Products: search, price and stock refresh, worker loads, details (phone and tablet), options, adding to an order. */
@RunWith(RobolectricTestRunner.class)
public class ListaProdutoTest {

    /**
     * A server with sample products; refreshes and worker loads read prices, stock and new
     * products from it.
     */
    @Rule
    public ServerRule server = new ServerRule();

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    // each text column different: grupo, marca, seção, referência (the model's code, unit, category, brand)
    final Product rice = new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 20, 22, 15, 5, 8, 10, 'A');
    /**
     * The last number is 0 for soap and 10 for rice, matching the stock of 10 shown in details and
     * the refusal of soap when stock is validated.
     */
    final Product soap = new Product(20, "SABAO EM PO 1KG", "LIMPEZA", "OMO", "HIGIENE", "SAB1", "CX", 1, 9.9, 10.5, 7, 3, 5, 0, 'A');

    ListaProduto activity;
    ProductSearchFragment search;

    @Before
    public void setUp() throws Exception {
        // Tasks are made to run inline and the work manager is set up before any screen opens, so
        // background work can be run on demand inside each test.
        Tasks.inline();
        Tasks.workManager();
        new ProductDao(app).insert(rice);
        new ProductDao(app).insert(soap);
        Prefs.manual().put(R.string.key_id_colaborador, 1).save();
    }

    void open(int origin) {
        // The origin extra carries the resource's text, not its id; the Menu origin gives a list
        // that offers options, and the PedidoTab origin gives one that adds to the order.
        Intent intent = new Intent(app, ListaProduto.class).putExtra(app.getString(R.string.key_origem), app.getString(origin));
        activity = Robolectric.buildActivity(ListaProduto.class, intent).setup().get();
        search = (ProductSearchFragment) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.fragment_produtos));
    }

    void find(int criterion, String text) {
        // The criterion is changed and the queue idled before typing, so the field's input type is
        // updated first.
        search.spinnerOption.setSelection(criterion);
        idle();
        search.searchField.setText(text);
        search.searchButton.performClick();
        idle();
    }

    // the options of the rice's row in the list the menu opens
    void riceOptions() {
        open(R.string.view_activity_Menu);
        find(0, "ARROZ");
        search.onItemClick(null, 0);
    }

    void riceOption(String option) {
        riceOptions();
        choose(option);
    }

    List<Integer> found() {
        List<Integer> ids = new ArrayList<>();
        // Without an adapter no rows are shown, so the result is empty and products is not read.
        if (search.recyclerView.getAdapter() != null)
            for (Product product : search.products)
                ids.add(product.id);
        return ids;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the requested type, or null when the activity holds none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    // confirms the menu action and lets the background worker run with the network available
    void runWorker(int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        // The menu actions ask for confirmation first; the positive answer queues the worker that
        // runQueuedWork then runs.
        answer(AlertDialog.BUTTON_POSITIVE);
        Tasks.runQueuedWork();
    }

    @Test
    public void searchesByEachCriterionAndKeepsTheHistory() {
        open(R.string.view_activity_Menu);
        // Nome, Código, Marca, Grupo, Seção, Referência: each text is only in its own column
        String[] texts = {"SABAO", "20", "OMO", "LIMP", "HIGI", "SAB1"};
        // The criterion index follows the spinner order; each search must find only product 20.
        for (int criterion = 0; criterion < texts.length; criterion++) {
            find(criterion, texts[criterion]);
            assertEquals(texts[criterion], List.of(20), found());
        }
        // With stock-only checked, an empty name search returns just the rice, because soap has no
        // stock.
        search.stockOnly.setChecked(true);
        find(0, "");
        assertEquals(List.of(10), found());
        assertEquals("10 - ARROZ TIPO 1 5KG", Rows.text(search.recyclerView, 0, R.id.text_produto));
        assertEquals("TIO JOAO", Rows.text(search.recyclerView, 0, R.id.text_marca));

        // All six texts are in the history in order, and the empty search was not added to it.
        assertEquals(List.of(texts), AppPreferences.getProductSearchHistory(app));
        assertEquals(texts.length, search.searchField.getAdapter().getCount());
    }

    @Test
    public void searchFieldTakesDigitsForTheCodeAndTextForTheOtherCriteria() {
        open(R.string.view_activity_Menu);
        find(1, "20");
        // The code criterion switches the field to numbers; the next criterion returns it to text,
        // checked through the class mask so that added flags do not matter.
        assertEquals(InputType.TYPE_CLASS_NUMBER, search.searchField.getInputType());
        find(2, "OMO");
        assertEquals(InputType.TYPE_CLASS_TEXT, search.searchField.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void refreshesOneProductsPriceAndStockFromTheServer() {
        riceOption("Atualizar preços");
        // the device is not registered: the screen asked for the licence; the refresh itself runs as it would after
        Tasks.run(search.new PriceUpdater());

        // Both the stored product and the first row of the list carry the server's values, so the
        // row was updated in place.
        Product stored = new ProductDao(app).get(10);
        assertEquals(25.90, stored.salePrice, 0.001);
        assertEquals(27.50, stored.salePrice2, 0.001);
        assertEquals(19.00, stored.costPrice, 0.001);
        assertEquals(120, stored.stock, 0.001);
        assertEquals(25.90, search.products.get(0).salePrice, 0.001);
        assertEquals("Produto atualizado com sucesso!", message(activity));
    }

    @Test
    public void loadsOnlyNewProductsThroughTheWorker() throws Exception {
        open(R.string.view_activity_Menu);
        runWorker(R.id.menu_carregar_produtos);

        // Loading only new products leaves rice at its stored price of 20 and adds the server's
        // other products, five in all.
        assertEquals(20, new ProductDao(app).get(10).salePrice, 0.001);
        assertEquals("FEIJÃO CARIOCA 1KG", new ProductDao(app).get(11).name);
        assertEquals(5, new ProductDao(app).count());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void updatesAllProductsThroughTheWorker() throws Exception {
        open(R.string.view_activity_Menu);
        runWorker(R.id.menu_atualizar_produtos);

        // Updating all products overwrites rice with the server's price and stock; the count is
        // again five.
        assertEquals(25.90, new ProductDao(app).get(10).salePrice, 0.001);
        assertEquals(120, new ProductDao(app).get(10).stock, 0.001);
        assertEquals(5, new ProductDao(app).count());
    }

    @Test
    public void detailsShowTheColumnEachFieldNames() {
        riceOption("Detalhes");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        GerenciaProduto details = Screens.open(GerenciaProduto.class, intent);
        // The subtitle names the product code, and the details screen has two tabs.
        assertEquals("Produto 10", details.getSupportActionBar().getSubtitle());
        assertEquals(2, details.tabLayout.getTabCount());
        ProductDataFragment data = fragment(details, ProductDataFragment.class);
        assertEquals("ARROZ TIPO 1 5KG", data.nameField.getText().toString());
        assertEquals("TIO JOAO", data.brandField.getText().toString());
        assertEquals("CEREAIS", data.groupField.getText().toString());
        assertEquals("MERCEARIA", data.sectionField.getText().toString());
        assertEquals("ARZ5", data.referenceField.getText().toString());
        // The fields are shown read-only.
        assertFalse(data.nameField.isEnabled());
        ProductValuesFragment values = fragment(details, ProductValuesFragment.class);
        // Stock, discount and weight are shown as doubles, the discount with a percent sign, and
        // the prices as currency.
        assertEquals("10.0", values.stockField.getText().toString());
        assertEquals("5.0%", values.maxDiscountField.getText().toString());
        assertEquals("R$20,00", values.price1Field.getText().toString());
        assertEquals("R$22,00", values.price2Field.getText().toString());
        assertEquals("5.0", values.weightField.getText().toString());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletShowsTheTappedProductInTheRightPaneTabs() {
        open(R.string.view_activity_Menu);
        // An empty name search lists both products, rice first and soap second.
        find(0, "");
        search.onItemClick(null, 0);
        idle();
        assertEquals(View.VISIBLE, activity.tabLayout.getVisibility());
        assertEquals("Dados", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Valores", activity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("ARROZ TIPO 1 5KG", activity.dadosFragment.nameField.getText().toString());

        search.onItemClick(null, 1);
        idle();
        assertEquals("SABAO EM PO 1KG", activity.dadosFragment.nameField.getText().toString());
        assertEquals("HIGIENE", activity.dadosFragment.sectionField.getText().toString());
        assertEquals("R$10,50", activity.valoresFragment.price2Field.getText().toString());
        // On the tablet a tap fills the right-hand panes and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void productOptionsLeaveOutThePhotoOptions() {
        // The camera feature and cost visibility are both on, yet only three options appear; the
        // cost entry is included and no photo option is.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Prefs.auto().put(R.string.key_visualizar_custo, true).save();
        riceOptions();

        assertEquals(List.of("Detalhes", "Atualizar preços", "Preço de custo"),
                List.of(shadowOf(Dialogs.alert()).getItems()));
    }

    @Test
    public void fromAnOrderTheTappedProductIsAddedToTheOpenOrder() {
        Client client = new Client(2, "PADARIA", "ANA LIMA", "", "", "", "", null, null, "", 'A');
        // An open order for client 2 is placed in the application before the screen starts, and
        // the tapped product goes into it.
        app.setPedido(new Order(0, 0, 31, 0, client, new PaymentMethod(2, "BOLETO 30 DIAS", 2), null, 0, 0, 0, 0, 0, new Date(), "", "N", 'D'));
        open(R.string.view_activity_PedidoTab);
        find(0, "ARROZ");
        search.onItemClick(null, 0);
        idle();

        ItemDialog dialog = (ItemDialog) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.dialog_pedido));
        // The dialog proposes 22, the value shown as price 2 in the product's details.
        assertEquals("22.0", dialog.priceField.getText().toString());
        dialog.quantityField.setText("4");
        dialog.getView().findViewById(R.id.button_inserir).performClick();
        idle();

        OrderItem item = app.getPedido().items.get(0);
        assertEquals(10, item.product.id);
        assertEquals(4, item.quantity, 0.001);
        // Four at 22 gives 88, and stock drops from 10 to 6 in both the table and the list row.
        assertEquals(88, item.total, 0.001);
        assertEquals(6, new ProductDao(app).get(10).stock, 0.001);
        assertEquals(6, search.products.get(0).stock, 0.001);
    }

    @Test
    public void fromAnOrderAProductWithoutStockIsRefusedWhenStockIsValidated() {
        // With stock validation on, tapping soap, which has no stock, shows the message and opens
        // no item dialog.
        Prefs.manual().put(R.string.key_validar_estoque, true).save();
        open(R.string.view_activity_PedidoTab);
        find(0, "SABAO");
        search.onItemClick(null, 0);
        idle();

        assertEquals("Produto com estoque insuficiente!", message(activity));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.dialog_pedido)));
    }
}
