package com.brivono.sysmobile.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Gravity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.dao.PaymentMethodDao;
import app.data.dao.ProductDao;
import app.model.Order;
import app.model.PaymentMethod;
import app.model.Product;
import app.testutil.ServerRule;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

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

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        prepare();
        seller();
    }

    /** Tasks run inline and WorkManager runs its workers inline. */
    public static void prepare() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Salesperson 1 is chosen and his last order code known. */
    public static void seller() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.persistencia_manual), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.key_id_colaborador), 1)
                .putString(app.getString(R.string.key_nome_colaborador), "JOÃO DA SILVA")
                .putInt(app.getString(R.string.key_id_ultimo_pedido), 7).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Menu start() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        idle();
        return menu;
    }

    public static void select(Menu menu, int item) {
        menu.navigationView.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    public static Fragment shown(Menu menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.frame_conteudo);
    }

    /** A finger tap on a row of a list driven by RecyclerItemClickListener. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Intent started(Menu menu, int item, Class<?> screen) {
        select(menu, item);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void answerYes(Menu menu) {
        menu.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        Menu menu = start();
        assertTrue(shown(menu) instanceof ResumoFragment);

        Class<?>[] fragments = {SyncFragment.class, ReportListFragment.class, EmpresaFragment.class, ContactFragment.class, ResumoFragment.class};
        int[] items = {R.id.menu_sincronizacao, R.id.menu_relatorios, R.id.menu_empresa, R.id.menu_ajuda, R.id.menu_resumo};
        for (int i = 0; i < items.length; i++) {
            select(menu, items[i]);
            assertEquals(fragments[i], shown(menu).getClass());
        }

        String origin = app.getString(R.string.view_activity_Menu);
        assertEquals(origin, started(menu, R.id.menu_clientes, ListaCliente.class).getStringExtra(app.getString(R.string.key_origem)));
        assertEquals(origin, started(menu, R.id.menu_produtos, ListaProduto.class).getStringExtra(app.getString(R.string.key_origem)));
        started(menu, R.id.menu_recebimentos, LocalizarContasReceber.class);
        started(menu, R.id.menu_pedidos, ListaPedido.class);
        started(menu, R.id.menu_configuracoes, Preferencia.class);

        select(menu, R.id.menu_sair);
        assertFalse(menu.isFinishing());
        answerYes(menu);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void moduleSettingHidesEntries() {
        String[] modules = app.getResources().getStringArray(R.array.array_modulos);
        app.getSharedPreferences(app.getString(R.string.persistencia_auto), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_lista_modulos), modules[1]).commit();
        Menu menu = start();
        android.view.Menu items = menu.navigationView.getMenu();
        assertFalse(items.findItem(R.id.menu_produtos).isVisible());
        assertFalse(items.findItem(R.id.menu_pedidos).isVisible());
        assertTrue(items.findItem(R.id.menu_recebimentos).isVisible());

        app.getSharedPreferences(app.getString(R.string.persistencia_auto), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_lista_modulos), modules[2]).commit();
        menu.onResume();
        assertTrue(items.findItem(R.id.menu_produtos).isVisible());
        assertFalse(items.findItem(R.id.menu_recebimentos).isVisible());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToResumoThenAsksToLeave() {
        Menu menu = start();
        menu.drawerLayout.openDrawer(Gravity.START, false);
        idle();
        menu.onBackPressed();
        // the drawer slides shut as frames are drawn
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        menu.drawerLayout.computeScroll();
        idle();
        assertFalse(menu.drawerLayout.isDrawerOpen(menu.navigationView));

        select(menu, R.id.menu_empresa);
        menu.onBackPressed();
        idle();
        assertTrue(shown(menu) instanceof ResumoFragment);

        menu.showRotas();
        idle();
        menu.onBackPressed();
        idle();
        assertTrue(shown(menu) instanceof SyncFragment);

        select(menu, R.id.menu_resumo);
        menu.onBackPressed();
        answerYes(menu);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void entriesAreRefusedWhileASyncRuns() throws Exception {
        Menu menu = start();
        // "Enviar", queued until the network constraint is met
        menu.agendarSincronizacao(654, false, false);
        for (int i = 0; i < 50 && !menu.syncing; i++) {
            idle();
            Thread.sleep(20);
        }
        select(menu, R.id.menu_clientes);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(app.getString(R.string.sincronizando), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedOpenOrderIsOfferedOnStart() {
        new ProductDao(app).insert(new Product(10, "ARROZ TIPO 1 5KG", "CEREAIS", "TIO JOAO", "MERCEARIA", "ARZ5", "PCT", 5, 25.90, 27.50, 19, 5, 8, 120, 'A'));
        new PaymentMethodDao(app).insert(new PaymentMethod(1, "A VISTA", 1));
        app.setPedido(new Order(0, 0, 0, 8, null, null, new ArrayList<>(), 0, 0, 0, 0, 0, new Date(), "", "N", 'A'));
        app.pedido = null;

        Menu menu = start();
        answerYes(menu);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(PedidoTab.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(R.string.view_activity_ListaCliente), intent.getStringExtra(app.getString(R.string.key_origem)));
        assertEquals(8, app.getPedido().number);
    }
}
