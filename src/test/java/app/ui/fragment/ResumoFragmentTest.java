/*
 * Checks the summary cards shown first in Menu: setUp seeds clients, a product, orders and
 * receipts with raw SQL, and loaded() runs the screen's loading task directly after the licence
 * check refuses it. cards() flattens the adapter's items into title|subtitle|value strings so the
 * card order, the totals and any hidden card compare as one string. tap() clicks a card's
 * image_mais and returns the next started intent; the three order cards pass their filter through
 * app.getKey() rather than in the intent. The tests cover all six cards and their targets, the
 * collection module's two cards, and the cards hidden when their totals are empty.
 */
package app.ui.fragment;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.testutil.Db;
import app.testutil.Prefs;
import app.testutil.ServerRule;
import app.testutil.Tasks;
import app.ui.adapter.ResumoAdapter;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaCliente;
import com.brivono.sysmobile.view.activity.ListaPedido;
import com.brivono.sysmobile.view.activity.ListaProduto;
import com.brivono.sysmobile.view.activity.LocalizarContasReceber;
import com.brivono.sysmobile.view.activity.Menu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static app.testutil.Screens.open;
import static app.testutil.Screens.prepareMenu;
import static app.testutil.Screens.shown;
import static app.testutil.Tasks.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Resumo cards: totals from SQLite, hidden cards, and the list each card opens. */
@RunWith(RobolectricTestRunner.class)
public class ResumoFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final ApplicationSysMobile app = (ApplicationSysMobile) RuntimeEnvironment.getApplication();

    /** Two clients, one product, two unsent orders (100,50), one sent order (20,00), receipts of 35,00. */
    @Before
    public void setUp() {
        prepareMenu();
        String order = "INSERT INTO pedidos (ped_codigo_servidor, ped_codigo_interno, ped_vendedor, ped_cliente, ped_forma_pagamento,"
                + " ped_peso, ped_desconto, ped_acrescimo, ped_sub_total, ped_total, ped_data_time, ped_enviado, ped_status) VALUES ";
        Db.exec("INSERT INTO clientes (cli_codigo, cli_nome, cli_status) VALUES (1, 'JOSÉ', 'A'), (2, 'ANA', 'A')",
                "INSERT INTO produtos VALUES (10, 'ARROZ', '', '', '', '', 'PCT', 5, 25.9, 27.5, 19, 5, 8, 120, 'A')",
                order + "(0, 3, 1, 1, 1, 0, 0, 0, 60, 60, '', 'N', 'A'), (0, 4, 1, 2, 1, 0, 0, 0, 40.5, 40.5, '', 'N', 'A'),"
                        + " (100, 5, 1, 2, 1, 0, 0, 0, 20, 20, '', 'S', 'A')",
                "INSERT INTO recebimentos (rec_codigo, rec_parcela, rec_origem, rec_dinheiro, rec_cheque, rec_data, rec_impressao,"
                        + " rec_status) VALUES (5001, 1, 'P', 30, 0, '', 0, 'N'), (5001, 2, 'P', 0, 5, '', 0, 'N')");
    }

    /** Runs the totals the screen loads once the licence check lets it (the stand-in refuses the licence). */
    private static ResumoFragment loaded(Menu menu) throws Exception {
        ResumoFragment resumo = (ResumoFragment) shown(menu);
        Tasks.succeed(resumo);
        return resumo;
    }

    private static List<String> cards(ResumoFragment resumo) {
        List<String> cards = new ArrayList<>();
        // The items are read from the adapter, not the views, so cards that are not on screen are
        // included too.
        for (ResumoFragment.ResumoItem item : ((ResumoAdapter) resumo.resumoList.getAdapter()).items)
            cards.add(item.title + "|" + item.subtitle + "|" + item.value);
        return cards;
    }

    private static Intent tap(Menu menu, RecyclerView list, int card) {
        // findViewHolderForAdapterPosition returns a holder only for a laid-out row; idle() then
        // lets the click's work run before the started activity is read.
        list.findViewHolderForAdapterPosition(card).itemView.findViewById(R.id.image_mais).performClick();
        idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void cardsShowTotalsAndOpenTheirListsWithTheFilter() throws Exception {
        Menu menu = open(Menu.class);
        ResumoFragment resumo = loaded(menu);
        assertEquals("[Clientes|Quantidade|2, Produtos|Quantidade|1, Pedidos|2 não sincronizados|R$100,50,"
                + " Pedidos|1 sincronizados|R$20,00, Último pedido|Código|5, Recebimentos|Valor|R$35,00]", cards(resumo).toString());

        RecyclerView list = resumo.resumoList;
        Intent clients = tap(menu, list, 0);
        assertEquals(ListaCliente.class.getName(), clients.getComponent().getClassName());
        // The clients list is told it was opened from Menu through the origin extra.
        assertEquals(app.getString(R.string.view_activity_Menu), clients.getStringExtra(app.getString(R.string.key_origem)));
        assertEquals(ListaProduto.class.getName(), tap(menu, list, 1).getComponent().getClassName());
        String[] filters = {"pendentes", "sincronizados", "ultimo"};
        // Cards 2 to 4 all open ListaPedido and differ only in the filter left in app.getKey():
        // pending, synced and last, in that order.
        for (int card = 2; card < 5; card++) {
            assertEquals(ListaPedido.class.getName(), tap(menu, list, card).getComponent().getClassName());
            assertEquals(filters[card - 2], app.getKey());
        }
        assertEquals(LocalizarContasReceber.class.getName(), tap(menu, list, 5).getComponent().getClassName());
    }

    @Test
    public void collectionModuleShowsOnlyClientsAndReceipts() throws Exception {
        // Entry 1 of the module array is the one that keeps only the clients and receipts cards.
        Prefs.auto().put(R.string.key_lista_modulos, app.getResources().getStringArray(R.array.array_modulos)[1]).save();
        ResumoFragment resumo = loaded(open(Menu.class));
        assertEquals("[Clientes|Quantidade|2, Recebimentos|Valor|R$35,00]", cards(resumo).toString());
    }

    @Test
    public void emptyTotalsHideTheirCards() throws Exception {
        // With no orders and no receipts, the two order cards, the last-order card and the
        // receipts card all disappear; clients and products stay.
        Db.exec("DELETE FROM pedidos", "DELETE FROM recebimentos");
        ResumoFragment resumo = loaded(open(Menu.class));
        assertEquals("[Clientes|Quantidade|2, Produtos|Quantidade|1]", cards(resumo).toString());
    }
}
