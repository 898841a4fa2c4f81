/*
 * Exercises the Sync screen opened from Menu through its list rows: row 0 sends local orders, row
 * 1 downloads data, either directly or through the route picker, and rows 2 and 3 start server
 * tasks that wait on a licence check. Each test calls open(), which sets the shared menu and sync
 * fields that the tapping helpers and the assertions rely on afterwards. Work queued by the screen
 * runs only when Tasks.runQueuedWork is called, and its results are checked in the ServerRule's
 * database and in local SQLite. For the licence-gated rows the test first confirms the refusal,
 * then builds the row's task itself through reflection and runs it.
 */
package app.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.work.WorkInfo;

import app.task.TaskCallback;
import app.testutil.Db;
import app.testutil.Prefs;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;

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

import java.lang.reflect.Constructor;

import static app.testutil.Dialogs.answer;
import static app.testutil.Dialogs.message;
import static app.testutil.Rows.tap;
import static app.testutil.Screens.prepareMenu;
import static app.testutil.Screens.select;
import static app.testutil.Screens.shown;
import static app.testutil.Tasks.idle;
import static com.brivono.sysmobile.view.service.TrabalhoSincronizacaoTest.localOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Sync screen: Enviar, Atualizar (by route), the connection test and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {

    /**
     * Each test gets its own server, reached through server.server both for SQL queries and for
     * stopping it partway through a test.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();
    /**
     * Both fields are null until open() runs, so every helper below needs open() to have been
     * called first.
     */
    private Menu menu;
    private SyncFragment sync;

    @Before
    public void setUp() {
        // Runs before every test; tests that change preferences do so after this and before
        // open(), so the screen reads their values.
        prepareMenu();
    }

    private void open() {
        menu = Screens.open(Menu.class);
        select(menu, R.id.menu_sincronizacao);
        // This reference is taken once, so when a later step replaces the shown fragment (as the
        // route test does) it no longer points at what is on screen.
        sync = (SyncFragment) shown(menu);
    }

    /** Taps a row whose server task waits behind the licence check, which the stand-in refuses. */
    private void tapBehindLicence(int row) {
        tap(sync.recyclerView, row);
        // The refusal message on the menu shows that the tap reached the licence check and that
        // the row's task has not run.
        assertEquals(app.getString(R.string.chave_registro_invalida), message(menu));
    }

    /** Runs a row's server task as the screen does once the licence check lets it. */
    private void run(Class<? extends TaskCallback> type) throws Exception {
        // Each task class must declare a constructor that takes exactly a SyncFragment;
        // setAccessible lets non-public constructors be used too.
        Constructor<? extends TaskCallback> constructor = type.getDeclaredConstructor(SyncFragment.class);
        constructor.setAccessible(true);
        Tasks.run(constructor.newInstance(sync));
    }

    @Test
    public void enviarWithEraseSendsTheOrdersThenClearsTheDevice() throws Exception {
        localOrder();
        open();
        tap(sync.recyclerView, 0);
        // Item 0 of the action list is picked before confirming; the final 0|0|0 count shows that
        // orders, clients and products were all cleared.
        sync.actionDialog.getListView().performItemClick(null, 0, 0);
        answer(sync.actionDialog, DialogInterface.BUTTON_POSITIVE);

        // The enqueued send runs only here; afterwards the server must hold exactly one order with
        // app code 30.
        assertEquals(WorkInfo.State.SUCCEEDED, Tasks.runQueuedWork().getState());
        assertEquals(1L, server.server.value("SELECT COUNT(*) FROM PEDIDOS WHERE PED_CODIGO_APP = 30"));
        assertEquals("0|0|0", Db.rows("SELECT (SELECT COUNT(*) FROM pedidos), (SELECT COUNT(*) FROM clientes), (SELECT COUNT(*) FROM produtos)"));
    }

    @Test
    public void atualizarBySyncRouteDownloadsTheChosenRoute() throws Exception {
        // With sync-by-route on, row 1 opens the route picker instead of going straight to the
        // action dialog.
        Prefs.auto().put(R.string.key_sincronizar_rota, true).save();
        open();
        tap(sync.recyclerView, 1);
        SincronizacaoRotaFragment rotas = (SincronizacaoRotaFragment) shown(menu);
        // Groups are cities and children are neighbourhoods; both indexes are found by name, so
        // the test does not depend on list order.
        int city = rotas.rotas.tags.indexOf("LAVRAS");
        rotas.adapterCidadeBairro.getChildView(city, rotas.rotas.groups.get(city).indexOf("CENTRO"), false, null, rotas.listaRotas).performClick();
        rotas.fab.performClick();
        idle();

        // Choosing a route shows a new SyncFragment, so the dialog is read from it rather than
        // from sync.
        SyncFragment routed = (SyncFragment) shown(menu);
        answer(routed.actionDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(WorkInfo.State.SUCCEEDED, Tasks.runQueuedWork().getState());
        // Only clients 1 and 2 are downloaded, the ones in the chosen city and neighbourhood.
        assertEquals("1, 2", Db.rows("SELECT cli_codigo FROM clientes ORDER BY 1"));
    }

    @Test
    public void atualizarNeedsASalesperson() {
        // Clearing the manual preferences removes the salesperson, so row 1 stops at the
        // invalid-collaborator message.
        app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit().clear().commit();
        open();
        tap(sync.recyclerView, 1);
        idle();
        assertEquals(app.getString(R.string.erro_colaborador_invalido), message(menu));
    }

    @Test
    public void connectionTestReportsWhetherTheServerAnswers() throws Exception {
        open();
        tapBehindLicence(2);
        run(SyncFragment.ConnectionTestTask.class);
        assertEquals("Conexão disponível!", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the same task must show some message other than the licence
        // refusal, meaning it reported the failure itself.
        server.server.stop();
        run(SyncFragment.ConnectionTestTask.class);
        assertTrue(!message(menu).equals(app.getString(R.string.chave_registro_invalida)));
    }

    @Test
    public void updateCheckComparesTheServersVersion() throws Exception {
        open();
        tapBehindLicence(3);
        run(SyncFragment.UpdateCheckTask.class);
        assertEquals("Não há atualização disponível!", message(menu));

        // Setting the installed version name to 0.9 makes the second check offer an update through
        // updateDialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        run(SyncFragment.UpdateCheckTask.class);
        answer(sync.updateDialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the update dialog starts an ACTION_VIEW activity from the menu for the
        // download address.
        Intent download = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://www.acmedev.example/Arquivos/Android/SysMobile.apk", download.getDataString());
    }
}
