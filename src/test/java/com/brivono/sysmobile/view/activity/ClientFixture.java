/*
 * Builds the state the client screens' tests share: the constructor makes background tasks run
 * inline, sets up WorkManager and stores a salesperson in the manual preferences before any screen
 * opens. localClients and products write rows directly through the DAOs. start opens ListaCliente
 * as the menu does and keeps its controller in listScreen, so tests can pause and resume it.
 * search drives the list fragment's criterion spinner, text field and search button, then reads
 * back the rows shown.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Intent;

import app.data.dao.ClientDao;
import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Address;
import app.model.Client;
import app.model.PaymentMethod;
import app.model.Product;
import app.testutil.Prefs;
import app.testutil.Rows;
import app.testutil.Tasks;
import app.ui.fragment.ClientesFragment;

import com.brivono.sysmobile.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Local clients, the salesperson, and the client list's steps shared by the client screens' tests. */
final class ClientFixture {

    final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    /**
     * Set only by start(); tests use it to pause the list while another screen is in front and to
     * resume it later.
     */
    ActivityController<ListaCliente> listScreen;

    ClientFixture() {
        // Because this runs in the constructor, it takes effect before any test method touches the
        // app.
        Tasks.inline();
        Tasks.workManager();
        Prefs.manual().seller("JOAO DA SILVA").save();
    }

    // the server's clients 1-4, stored locally
    void localClients() {
        client(1, "MERCADO BOM PRECO", "JOSE PEREIRA", "123.456.789-09", "RUA DAS FLORES", "CENTRO", "LAVRAS");
        client(2, "PADARIA PAO QUENTE", "ANA LIMA", "987.654.321-00", "AVENIDA BRASIL", "CENTRO", "LAVRAS");
        client(3, "BAR DO ZE", "JOSE SANTOS", "111.222.333-96", "RUA SAO JOAO", "JARDIM GLORIA", "LAVRAS");
        client(4, "LOJA ESTRELA", "CARLOS ROCHA", "12.345.678/0002-71", "RUA XV DE NOVEMBRO", "CENTRO", "PERDOES");
    }

    void client(int code, String nickname, String name, String cpf, String street, String neighborhood, String city) {
        // Fields the tests never check are empty strings; every client gets number 10, state MG,
        // the same CEP and status 'A'.
        new ClientDao(app).insert(new Client(code, nickname, name, cpf, "", "", "",
                new Address(street, "10", neighborhood, city, "MG", "", "37200-000"), null, "", 'A'));
    }

    void products() {
        new ProductDao(app).insert(new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A'));
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
    }

    // the client list as the menu opens it
    ListaCliente start() {
        Intent intent = new Intent(app, ListaCliente.class)
                .putExtra(app.getString(R.string.key_origem), app.getString(R.string.view_activity_Menu));
        listScreen = Robolectric.buildActivity(ListaCliente.class, intent).setup();
        // Idling lets the list's first load finish before the activity is returned.
        Tasks.idle();
        return listScreen.get();
    }

    ClientesFragment list(ListaCliente activity) {
        return (ClientesFragment) activity.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.fragment_clientes));
    }

    // the rows a layout pass shows
    List<String> shown(ClientesFragment list) {
        return Rows.texts(list.recyclerView, R.id.text_cliente);
    }

    List<String> search(ClientesFragment list, int criterion, String text) {
        // The criterion is a spinner index; idling applies the selection before the text is typed.
        list.spinnerOpcao.setSelection(criterion);
        Tasks.idle();
        list.editPesquisa.setText(text);
        list.imagePesquisar.performClick();
        // Runs the search task started by the click, so shown() reads its results rather than the
        // earlier rows.
        Tasks.run(list);
        return shown(list);
    }
}
