/*
 * Exercises the Menu activity's navigation drawer under Robolectric. Each entry either swaps the
 * fragment shown in Menu or starts another screen, and the module preference decides which entries
 * are visible. The back key walks a fixed path before asking to leave, and entries are refused
 * while a sync is busy. The last test checks the open order offered when Menu starts. Screens
 * helpers open Menu, select entries and report what is shown or started, and setUp prepares the
 * menu before each test.
 */
package com.brivono.sysmobile.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;

import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Order;
import app.model.PaymentMethod;
import app.model.Product;
import app.testutil.Prefs;
import app.testutil.Screens;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.fragment.ContactFragment;
import app.ui.fragment.EmpresaFragment;
import app.ui.fragment.ReportListFragment;
import app.ui.fragment.ResumoFragment;
import app.ui.fragment.SyncFragment;

import com.brivono.sysmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

import static app.testutil.Dialogs.answer;
import static app.testutil.Screens.open;
import static app.testutil.Screens.select;
import static app.testutil.Screens.shown;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu drawer, its back key, the module setting, the busy flag and the open order offered on start. */
@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Cast to the app's own class so that its string lookups and order accessors are in reach.
     */
    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.prepareMenu();
    }

    /**
     * Selects a drawer entry, then returns the intent of the screen that entry is expected to have
     * started.
     */
    private static Intent started(Menu menu, int item, Class<?> screen) {
        select(menu, item);
        return Screens.started(menu, screen);
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        Menu menu = open(Menu.class);
        assertTrue(shown(menu) instanceof ResumoFragment);

        // These are parallel arrays: entry items[i] must show fragments[i], so both need the same
        // length. The last entry returns the drawer to Resumo.
        Class<?>[] fragments = {SyncFragment.class, ReportListFragment.class, EmpresaFragment.class, ContactFragment.class, ResumoFragment.class};
        int[] items = {R.id.menu_sincronizacao, R.id.menu_relatorios, R.id.menu_empresa, R.id.menu_ajuda, R.id.menu_resumo};
        for (int i = 0; i < items.length; i++) {
            select(menu, items[i]);
            assertEquals(fragments[i], shown(menu).getClass());
        }

        // Clients and products receive Menu's own title as their origin extra; the other screens
        // are only checked to start.
        String origin = app.getString(R.string.view_activity_Menu);
        assertEquals(origin, started(menu, R.id.menu_clientes, ListaCliente.class).getStringExtra(app.getString(R.string.key_origem)));
        assertEquals(origin, started(menu, R.id.menu_produtos, ListaProduto.class).getStringExtra(app.getString(R.string.key_origem)));
        started(menu, R.id.menu_recebimentos, LocalizarContasReceber.class);
        started(menu, R.id.menu_pedidos, ListaPedido.class);
        started(menu, R.id.menu_configuracoes, Preferencia.class);

        select(menu, R.id.menu_sair);
        // Leaving asks first, so Menu is not finishing until the dialog is answered yes.
        assertFalse(menu.isFinishing());
        answer(menu.dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void moduleSettingHidesEntries() {
        String[] modules = app.getResources().getStringArray(R.array.array_modulos);
        // The second module value hides products and orders but keeps receivables.
        Prefs.auto().put(R.string.key_lista_modulos, modules[1]).save();
        Menu menu = open(Menu.class);
        android.view.Menu items = menu.navigationView.getMenu();
        assertFalse(items.findItem(R.id.menu_produtos).isVisible());
        assertFalse(items.findItem(R.id.menu_pedidos).isVisible());
        assertTrue(items.findItem(R.id.menu_recebimentos).isVisible());

        Prefs.auto().put(R.string.key_lista_modulos, modules[2]).save();
        // onResume re-reads the preference, and the third module value flips the entries on the
        // same menu object.
        menu.onResume();
        assertTrue(items.findItem(R.id.menu_produtos).isVisible());
        assertFalse(items.findItem(R.id.menu_recebimentos).isVisible());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToResumoThenAsksToLeave() {
        Menu menu = open(Menu.class);
        // The drawer opens without animation, but closing it with back is animated, which is why
        // the frames are advanced below.
        menu.drawerLayout.openDrawer(Gravity.START, false);
        idle();
        menu.onBackPressed();
        // the drawer slides shut as frames are drawn
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // computeScroll moves the drawer to wherever its scroller has reached after the second of
        // idle time.
        menu.drawerLayout.computeScroll();
        idle();
        assertFalse(menu.drawerLayout.isDrawerOpen(menu.navigationView));

        select(menu, R.id.menu_empresa);
        // From any other entry, back returns to Resumo rather than leaving.
        menu.onBackPressed();
        idle();
        assertTrue(shown(menu) instanceof ResumoFragment);

        menu.showRotas();
        idle();
        // From the routes view, back lands on the sync fragment.
        menu.onBackPressed();
        idle();
        assertTrue(shown(menu) instanceof SyncFragment);

        select(menu, R.id.menu_resumo);
        // Only from Resumo does back ask to leave.
        menu.onBackPressed();
        answer(menu.dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void entriesAreRefusedWhileASyncRuns() throws Exception {
        Menu menu = open(Menu.class);
        // "Enviar", queued until the network constraint is met
        menu.agendarSincronizacao(654, false, false);
        // Waits until the scheduled job has marked Menu as syncing before trying an entry.
        Tasks.waitFor(() -> menu.syncing);
        select(menu, R.id.menu_clientes);
        // No screen starts, and a toast says a sync is running.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(app.getString(R.string.sincronizando), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedOpenOrderIsOfferedOnStart() {
        new ProductDao(app).insert(new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A'));
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
        app.setPedido(new Order(0, 0, 0, 8, null, null, new ArrayList<>(), 0, 0, 0, 0, 0, new Date(), "", "N", 'A'));
        // Clearing the field after setPedido means the number 8 read at the end must come from the
        // order as it was stored.
        app.pedido = null;

        Menu menu = open(Menu.class);
        // Accepting the offer opens the order tabs with the client list as origin.
        answer(menu.dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = Screens.started(menu, PedidoTab.class);
        assertEquals(app.getString(R.string.view_activity_ListaCliente), intent.getStringExtra(app.getString(R.string.key_origem)));
        assertEquals(8, app.getPedido().number);
    }
}
