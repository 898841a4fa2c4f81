/*
 * Drives the first-use seller choice and an admin's later change of seller through the Menu, the
 * collaborator dialog and the Empresa fragment, against the server the rule starts. Work that a
 * screen runs only once the licence check allows it is run here by hand with Tasks.succeed: first
 * the seller search, then the chosen seller's detail search. Each test therefore opens or clicks,
 * checks the invalid-key message, runs the search, and picks a row. What gets stored is read back
 * through AppPreferences, and the fragment's views show it once the drawer selects them.
 */
package app.ui.fragment;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.data.dao.AppPreferences;
import app.testutil.Prefs;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.dialog.CollaboratorDialog;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static app.testutil.Dialogs.message;
import static app.testutil.Screens.open;
import static app.testutil.Screens.select;
import static app.testutil.Screens.shown;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Company and salesperson: the sellers searched on the server, the one chosen, and the Empresa screen. */
@RunWith(RobolectricTestRunner.class)
public class EmpresaFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both tests open the Menu, which runs AsyncTasks and queues workers; inline executors let
        // these finish before the next line runs.
        Tasks.inline();
        Tasks.workManager();
    }

    /** Picks a seller in the dialog, then runs the detail search it starts once the licence check lets it. */
    private static CollaboratorDialog choose(Menu menu, int seller) throws Exception {
        // The dialog is found by the tag from the Menu's string resource, so this only works after
        // the seller search has run and shown it.
        CollaboratorDialog dialog = (CollaboratorDialog) menu.getSupportFragmentManager()
                .findFragmentByTag(menu.getString(R.string.dialog_colaborador));
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // The clicked view is passed as null; both the position and the id are the seller's row
        // index.
        list.performItemClick(null, seller, seller);
        idle();
        // DetailsCallback is an inner class, so it is created on the dialog instance; running it
        // stores the chosen seller, and the first test checks that it also removes the dialog.
        Tasks.succeed(dialog.new DetailsCallback());
        return dialog;
    }

    @Test
    public void firstUseChoosesTheSalespersonAndEmpresaShowsIt() throws Exception {
        Menu menu = open(Menu.class);
        assertFalse(AppPreferences.hasCollaborator(app));
        // No licence key is saved, so the Menu shows the invalid-key message rather than running
        // the search on its own.
        assertEquals(app.getString(R.string.chave_registro_invalida), message(menu));
        // the seller search the menu starts on first use, once the licence check lets it
        Tasks.succeed(menu);
        CollaboratorDialog dialog = choose(menu, 0);

        // Expected values for the first row are page number 1 and last order 7; the 7 also appears
        // in the toast.
        assertEquals(1, AppPreferences.getCollaborator(app).pageNumber);
        assertEquals(7, AppPreferences.getLastOrderId(app));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Último pedido : 7"));
        assertFalse(dialog.isAdded());

        select(menu, R.id.menu_empresa);
        EmpresaFragment empresa = (EmpresaFragment) shown(menu);
        assertEquals("COMERCIAL EXEMPLO LTDA", empresa.empresaView.getText().toString());
        assertEquals("12.345.678/0001-90", empresa.cnpjView.getText().toString());
        assertEquals("JOÃO DA SILVA", empresa.colaboradorView.getText().toString());
        // Without admin mode the search button stays hidden; the second test turns admin mode on
        // with setEnabled(true) and sees the button.
        assertEquals(View.GONE, empresa.pesquisarButton.getVisibility());
    }

    @Test
    public void adminSearchesAnotherSalespersonFromEmpresa() throws Exception {
        // A seller is already saved here, so the test starts the search from the Empresa button
        // rather than through the first-use path.
        Prefs.manual().seller("JOÃO DA SILVA").put(R.string.key_id_ultimo_pedido, 7).save();
        app.setEnabled(true);
        Menu menu = open(Menu.class);
        select(menu, R.id.menu_empresa);
        EmpresaFragment empresa = (EmpresaFragment) shown(menu);
        assertEquals(View.VISIBLE, empresa.pesquisarButton.getVisibility());

        empresa.pesquisarButton.performClick();
        assertEquals(app.getString(R.string.chave_registro_invalida), message(menu));
        // The fragment itself is the TaskCallback for the search that its button starts.
        Tasks.succeed(empresa);
        choose(menu, 1);

        assertEquals("MARIA SOUZA", empresa.colaboradorView.getText().toString());
        assertEquals(2, AppPreferences.getCollaborator(app).pageNumber);
        // Choosing row 1 replaces the seller and its page number, and the last order id goes from
        // the saved 7 to 0.
        assertEquals(0, AppPreferences.getLastOrderId(app));
    }
}
