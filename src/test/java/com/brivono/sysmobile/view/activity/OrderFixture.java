package com.brivono.sysmobile.view.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import app.data.dao.ClientDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.PaymentMethod;
import app.model.Product;
import app.testutil.Prefs;
import app.testutil.Tasks;
import app.ui.fragment.ClientesFragment;

import com.brivono.sysmobile.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Local data an order needs (client, products, payment forms, company, salesperson) and the order screens' test steps. */
public class OrderFixture {

    public final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    public final Client client = new Client(2, "PADARIA", "ANA LIMA", "", "", "", "ana@exemplo.com",
            new Address("AVENIDA BRASIL", "200", "CENTRO", "LAVRAS", "MG", "", "37200-100"), null, "", 'A');
    public final Client bar = new Client(3, "BAR DO ZE", "JOSE SANTOS", "", "", "", "",
            new Address("RUA SAO JOAO", "35", "JARDIM GLORIA", "LAVRAS", "MG", "", ""), null, "", 'A');
    // warning limit 5%, authorised maximum 8%; weight 5 kg
    public final Product rice = new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A');
    /**
     * The coffee has stock 0, which is what tests of insufficient stock use.
     */
    public final Product coffee = new Product(13, "CAFE TORRADO 500G", "BEBIDAS", "PILAO", "MERCEARIA", "CAF5", "PCT", 0.5, 17.90, 18.90, 13.20, 3, 5, 0, 'A');

    public OrderFixture() {
        Tasks.inline();
        Tasks.workManager();
        new ClientDao(app).insert(client);
        new ProductDao(app).insert(rice);
        new ProductDao(app).insert(coffee);
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
        new PaymentMethodDao(app).insert(new PaymentMethod(2, "BOLETO 30 DIAS", 2));
        // The company, salesperson and last order number 30 are saved together in one save.
        Prefs.manual().company().seller("JOAO DA SILVA").put(R.string.key_id_ultimo_pedido, 30).save();
    }

    /** Searches clients by name; the search waits for the licence check, so its task is then run as it would be. */
    public void findClient(ClientesFragment clients, String name) throws Exception {
        clients.editPesquisa.setText(name);
        clients.imagePesquisar.performClick();
        Tasks.idle();
        // The search waits for the licence check, so its task is made to succeed directly.
        Tasks.succeed(clients);
    }

    /** An app that takes shared text, so the share chooser can start. */
    public void shareTarget() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // An implicit intent resolves only to activities that declare the DEFAULT category, so the
        // filter includes it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(mail, filter);
    }

    /** The text the app shared through the chooser it started last. */
    public static String shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the shared intent in EXTRA_INTENT. If nothing was started, this fails
        // with a NullPointerException.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
