/*
 * Tests client registration and viewing in GerenciaCliente, whose pager has the Dados tab at index
 * 0 and Endereço at index 1; data() and address() read those fragments from the adapter's cache.
 * fill() sets every field on both tabs, and tapping the fab validates the form, sends the client
 * to the ServerRule server and stores it locally. Results are checked in the server database, in
 * local SQLite, in the latest toast and, in the first test, in the client list, which is paused
 * during registration and resumed afterwards. Other tests cover required fields, CPF/CNPJ
 * duplicates found locally or on the server, read-only viewing and CEP lookup errors.
 */
package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.data.dao.ClientDao;
import app.model.Client;
import app.testutil.Db;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.DadosClienteFragment;
import app.ui.fragment.EnderecoClienteFragment;

import com.brivono.sysmobile.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Registering a client (Dados and Endereço tabs, server, SQLite, the open list) and viewing one read-only. */
@RunWith(RobolectricTestRunner.class)
public class GerenciaClienteTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * JUnit builds a new instance for each test, so the fixture's inline tasks, WorkManager and
     * salesperson are set up again before every test.
     */
    final ClientFixture fx = new ClientFixture();
    final ApplicationSysMobile app = fx.app;

    static DadosClienteFragment data(GerenciaCliente screen) {
        // Relies on the pager having created both tab fragments when the screen opened.
        return (DadosClienteFragment) screen.pagerAdapter.fragmentCache.get(0);
    }

    static EnderecoClienteFragment address(GerenciaCliente screen) {
        return (EnderecoClienteFragment) screen.pagerAdapter.fragmentCache.get(1);
    }

    // fills both tabs; the state is Minas Gerais
    static void fill(GerenciaCliente screen, String name, String cpf, String street) {
        DadosClienteFragment data = data(screen);
        data.editNickname.setText("MERCEARIA NOVA");
        data.editName.setText(name);
        data.editCpf.setText(cpf);
        data.editRg.setText("MG1234567");
        data.editPhone.setText("(35) 99999-0009");
        data.editEmail.setText("nova@exemplo.com");
        EnderecoClienteFragment address = address(screen);
        address.editCep.setText("37200000");
        address.editStreet.setText(street);
        address.editNumber.setText("77");
        address.editNeighborhood.setText("CENTRO");
        address.editCity.setText("LAVRAS");
        // The state is chosen by the index of its label in the fragment's states array; a label
        // missing from that array gives -1.
        address.spinnerState.setSelection(List.of(address.states).indexOf("Minas Gerais (MG)"));
    }

    @Test
    public void registersANewClientOnTheServerAndInTheOpenList() throws Exception {
        fx.localClients();
        ListaCliente list = fx.start();
        // The search for JOSE stays active, so after resuming, the list must show the new client
        // within that filter.
        fx.search(fx.list(list), 0, "JOSE");
        shadowOf(list).clickMenuItem(R.id.menu_cadastrar_cliente);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The list is paused as it would be behind the new screen; resuming it later is what makes
        // it show the new client.
        fx.listScreen.pause();

        GerenciaCliente screen = Screens.open(GerenciaCliente.class, intent);
        fill(screen, "JOSE NOVAES", "529.982.247-25", "RUA NOVA");
        screen.findViewById(R.id.fab).performClick();
        // Runs the save task started by the fab.
        Tasks.run(screen);

        // The server keeps the CPF as digits only, while the local row keeps the formatted text;
        // the code the server assigned must be the local code, with status 'P'.
        Object code = server.server.value("SELECT CLI_CODIGO FROM CLIENTES WHERE CLI_CPF = '52998224725' AND CLI_NOME = 'JOSE NOVAES'");
        assertEquals(code + "|MERCEARIA NOVA|529.982.247-25|RUA NOVA|MG|P",
                Db.row("SELECT cli_codigo || '|' || cli_apelido || '|' || cli_cpf || '|' || cli_logradouro || '|' || cli_uf || '|' || cli_status FROM clientes WHERE cli_nome = 'JOSE NOVAES'"));
        assertEquals(app.getString(R.string.cliente_cadastrado), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        fx.listScreen.resume();
        // The rows keep the JOSE filter and end with the new client under the server's code.
        assertEquals(List.of("1 - JOSE PEREIRA", "3 - JOSE SANTOS", code + " - JOSE NOVAES"), fx.shown(fx.list(list)));
    }

    @Test
    public void emptyRequiredFieldsShowTheirErrorOnTheirTab() throws Exception {
        GerenciaCliente screen = Screens.open(GerenciaCliente.class, new Intent(app, GerenciaCliente.class));
        fill(screen, "", "529.982.247-25", "RUA NOVA");
        // The test starts on tab 1, so the assertion below shows the screen moving back to tab 0
        // to show the name error.
        screen.viewPager.setCurrentItem(1);
        screen.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.preencha_campo), data(screen).editName.getError().toString());
        assertEquals(0, screen.viewPager.getCurrentItem());

        // Now the name is filled and the street is empty, so validation moves to the address tab
        // instead.
        fill(screen, "JOSE NOVAES", "529.982.247-25", "");
        screen.findViewById(R.id.fab).performClick();
        assertEquals(app.getString(R.string.preencha_campo), address(screen).editStreet.getError().toString());
        assertEquals(1, screen.viewPager.getCurrentItem());
        // The server still holds 5 clients, so neither failed attempt reached it.
        assertEquals(5L, server.server.value("SELECT COUNT(*) FROM CLIENTES"));
    }

    @Test
    public void aKnownCpfOrCnpjIsRefused() throws Exception {
        fx.localClients();
        GerenciaCliente screen = Screens.open(GerenciaCliente.class, new Intent(app, GerenciaCliente.class));
        // This is client 1's CPF without punctuation, so the local check matches digits regardless
        // of formatting.
        fill(screen, "JOSE NOVAES", "12345678909", "RUA NOVA");
        screen.findViewById(R.id.fab).performClick();
        Tasks.run(screen);
        assertEquals("O cpf ou cnpj não é único, já existe um cliente cadastrado!", ShadowToast.getTextOfLatestToast());

        // only the server knows PAULA DIAS
        fill(screen, "JOSE NOVAES", "444.555.666-10", "RUA NOVA");
        screen.findViewById(R.id.fab).performClick();
        Tasks.run(screen);
        // A different message marks the server's refusal, as opposed to the local one above.
        assertEquals("Já existe um cliente com esse cpf/cnpj!", ShadowToast.getTextOfLatestToast());
        assertEquals(5L, server.server.value("SELECT COUNT(*) FROM CLIENTES"));
        // Neither refusal stored the client locally or closed the screen.
        assertNull(Db.row("SELECT cli_codigo FROM clientes WHERE cli_nome = 'JOSE NOVAES'"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void showsAClientReadOnly() {
        fx.localClients();
        Client client = new ClientDao(app).get(4);
        // Passing a client in this extra opens the screen read-only: the fab is hidden and the
        // fields are disabled.
        GerenciaCliente screen = Screens.open(GerenciaCliente.class, new Intent(app, GerenciaCliente.class).putExtra(app.getString(R.string.key_cliente), client));

        TabLayout tabs = screen.tabLayout;
        assertEquals("Dados", tabs.getTabAt(0).getText().toString());
        assertEquals("Endereço", tabs.getTabAt(1).getText().toString());
        assertEquals("Cliente 4", screen.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());
        assertEquals("12.345.678/0002-71", data(screen).editCpf.getText().toString());
        assertFalse(data(screen).editName.isEnabled());
        assertEquals("RUA XV DE NOVEMBRO", address(screen).editStreet.getText().toString());
        assertEquals("37200-000", address(screen).editCep.getText().toString());
        // The stored state code MG is shown as its full spinner label.
        assertEquals("Minas Gerais (MG)", address(screen).spinnerState.getSelectedItem());
        assertFalse(address(screen).editCity.isEnabled());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cepLookupSaysWhenTheHostCannotBeReached() {
        GerenciaCliente screen = Screens.open(GerenciaCliente.class, new Intent(app, GerenciaCliente.class));
        EnderecoClienteFragment address = address(screen);
        // A 4-digit CEP is refused with a toast before any lookup takes place.
        address.editCep.setText("3720");
        address.editCep.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Tasks.idle();
        assertEquals("CEP inválido!", ShadowToast.getTextOfLatestToast());

        address.editCep.setText("37200000");
        // The search action only starts the lookup; Tasks.run below executes it while the proxy
        // properties are set.
        address.editCep.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // no route to viacep.com.br here: the proxy is a closed port
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            Tasks.run(address);
        } finally {
            // Cleared in finally so HTTPS in later tests is not sent through the closed port, even
            // if the task throws.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The toast carries the connection exception's message, and the street field stays empty
        // because nothing was filled in.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals("", address.editStreet.getText().toString());
    }
}
