/*
 * Builds a two-column grid of summary cards: clients, products, pending and sent orders, last
 * order code and receipts. onActivityCreated creates the services and the six ResumoItem cards
 * with their click actions. onResume starts the background load unless the activity reports a
 * sync. runInBackground fills each card's value and subtitle, falling back to zero when a query
 * fails. onTaskResult then keeps only the cards with non-zero totals that the module preference
 * allows, and gives them to a new ResumoAdapter. The cards are shared between the background and
 * UI steps, so onActivityCreated must create them before onResume starts the task.
 */
package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.dao.AppPreferences;
import app.data.dao.OrderDao;
import app.data.dao.ReceiptDao;
import app.cache.store.Refreshable;
import app.orders.ClientSync;
import app.orders.OrderService;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.activity.ConnectActivity;
import app.ui.adapter.ResumoAdapter;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaCliente;
import com.brivono.sysmobile.view.activity.ListaPedido;
import com.brivono.sysmobile.view.activity.ListaProduto;
import com.brivono.sysmobile.view.activity.LocalizarContasReceber;

import app.util.ContextUtils;

import app.task.TaskCallback;
import app.util.CurrencyFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResumoFragment extends BaseFragment
        implements TaskCallback, ResumoAdapter.ResumoCallback, Serializable {

    /**
     * Serviços Participantes
     */
    public ClientSync clienteService;
    public ProductService produtoService;
    public OrderService pedidoService;
    public ReceivableService recebimentoService;

    /**
     * Participantes da lista
     */
    public ResumoItem clientesItem, produtosItem, pendentesItem, sincronizadosItem,
            ultimoItem, recebimentosItem;

    /**
     * Lista de itens
     */
    public RecyclerView resumoList;

    /**
     * Carrega os totais
     */
    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be a ConnectActivity. When notifySyncing(false) returns true, the
        // totals are not loaded on this resume.
        ConnectActivity activity = (ConnectActivity) getActivity();
        if (!activity.notifySyncing(false)) {
            executeTaskById(this, R.id.progress);
        }

    }

    /**
     * Recupera os totais dos participantes da lista
     */
    @Override
    public void runInBackground() {

        // Recupera o total dos clientes
        int total = clienteService.countClients();

        clientesItem.value = String.valueOf(total);

        // Recupera o total dos produtos
        total = produtoService.count();

        produtosItem.value = String.valueOf(total);

        // Recupera o total dos pedidos não sincronizados
        pedidoService.showOnUi = false;

        // The pending count and total are read straight from the OrderDao. A failure is reported
        // and zero is used, which later hides the card.
        int quantidade;
        try {
            quantidade = ((OrderDao) pedidoService.orderDao).countPending();
        } catch (Exception ex) {
            pedidoService.reportError("Erro ao recuperar" +
                    " a quantidade total dos pedidos ativos não enviados!", ex);
            quantidade = 0;
        }

        pedidoService.showOnUi = false;

        double valor;
        try {
            valor = ((OrderDao) pedidoService.orderDao).sumPending();
        } catch (Exception ex) {
            pedidoService.reportError("Erro ao recuperar o total dos pedidos ativos" +
                    " não enviados!", ex);
            // The float literal is widened to the double valor.
            valor = 0.0f;
        }

        // For example, 3 pending orders give "3 não sincronizados". A count of 0 gives "0 não
        // sincronizados", and onTaskResult drops that card.
        pendentesItem.subtitle = (quantidade + " não sincronizados");
        // The total is shown as "R$" followed by CurrencyFormatter's text for the value.
        pendentesItem.value = new StringBuilder("R$")
                .append(CurrencyFormatter.format(valor)).toString();

        // Recupera o total dos pedidos sincronizados
        pedidoService.showOnUi = false;

        try {
            quantidade = ((OrderDao) pedidoService.orderDao).countSent();
        } catch (Exception ex) {
            pedidoService.reportError("Erro ao recuperar" +
                    " a quantidade total dos pedidos enviados!", ex);
            quantidade = 0;
        }

        pedidoService.showOnUi = false;

        try {
            valor = ((OrderDao) pedidoService.orderDao).sumSent();
        } catch (Exception ex) {
            pedidoService.reportError("Erro ao recuperar o total dos pedidos" +
                    " enviados!", ex);
            valor = 0.0f;
        }

        sincronizadosItem.subtitle = (quantidade + " sincronizados");
        sincronizadosItem.value = new StringBuilder("R$")
                .append(CurrencyFormatter.format(valor)).toString();

        // Recupera o código do último pedido
        int codigo = pedidoService.getLastOrderCode();

        // A code of 0 becomes "0", which onTaskResult uses to hide this card.
        ultimoItem.value = String.valueOf(codigo);

        // Recupera o total dos recebimentos
        recebimentoService.showOnUi = false;

        try {
            valor = ((ReceiptDao) recebimentoService.receivableDao).sumAll();
        } catch (Exception ex) {
            recebimentoService.reportError("Erro ao recuperar o total dos recebimentos!", ex);
            valor = 0.0f;
        }

        // The receipts card hides itself only when this text is exactly "R$0,00".
        recebimentosItem.value = new StringBuilder("R$")
                .append(CurrencyFormatter.format(valor)).toString();

    }

    /**
     * Atualiza a página após carregar os totais
     */
    @Override
    public void onTaskResult(Exception exception) {

        // Não ocorreu erro?
        if (exception == null) {

            // Inicializa a lista de participantes
            List<ResumoItem> itens = new ArrayList<>();
            itens.add(clientesItem);
            itens.add(produtosItem);

            // Adiciona os itens com totais maiores que zero
            if (!pendentesItem.subtitle.startsWith("0")) {
                itens.add(pendentesItem);
            }

            if (!sincronizadosItem.subtitle.startsWith("0")) {
                itens.add(sincronizadosItem);
            }

            if (!ultimoItem.value.equals("0")) {
                itens.add(ultimoItem);
            }

            // The test depends on CurrencyFormatter producing "0,00" for a zero total; any other
            // text for zero keeps the card.
            if (!recebimentosItem.value.startsWith("R$0,00")) {
                itens.add(recebimentosItem);
            }

            // Retira os itens de acordo com o módulo em uso

            // Recupera os módulos em uso
            String modulo = AppPreferences.getModuleList(getActivity());

            String[] modulos = getResources().getStringArray(
                    R.array.array_modulos);

            // When the module preference equals entry 1 of array_modulos, only the clients and
            // receipts cards remain. When it equals entry 2, the receipts card is dropped. Any
            // other value keeps every card that passed the zero checks.
            if (modulos[1].equals(modulo)) {

                // Removing a card already dropped by the zero checks has no effect, because
                // List.remove just returns false.
                itens.remove(produtosItem);
                itens.remove(pendentesItem);
                itens.remove(sincronizadosItem);
                itens.remove(ultimoItem);

            }

            else if (modulos[2].equals(modulo)) {
                itens.remove(recebimentosItem);
            }

            // Atualiza o adapter
            ResumoAdapter adapter = new ResumoAdapter(getActivity(),
                    itens, this);
            // A new adapter replaces the previous one on each resume, so the grid reflects only
            // the latest totals.
            resumoList.setAdapter(adapter);

        } else {

            // Mensagem de erro
            ContextUtils.showToast(getActivity(), exception.getMessage());

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recupera a aplicação
        ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();

        // Inicializa os serviços participantes
        clienteService = new ClientSync(getActivity());
        produtoService = new ProductService(getActivity());
        pedidoService = new OrderService(getActivity());
        recebimentoService = new ReceivableService(getActivity());

        // Cria os participantes da lista
        clientesItem = new ResumoItem("Clientes", "Quantidade");
        // Each card's action is a Refreshable lambda that opens its list screen through
        // startIntent.
        clientesItem.action = () -> {

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), ListaCliente.class);
            // The listing receives the local class name of the activity that opened it.
            intent.putExtra(getString(R.string.key_origem),
                    getActivity().getLocalClassName());
            startIntent(intent);

        };

        produtosItem = new ResumoItem("Produtos", "Quantidade");
        produtosItem.action = () -> {

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), ListaProduto.class);
            intent.putExtra(getString(R.string.key_origem),
                    getActivity().getLocalClassName());
            startIntent(intent);

        };

        pendentesItem = new ResumoItem("Pedidos", "");
        // The three order cards open the same ListaPedido screen. They differ only in the key
        // stored through application.setKey before it opens: "pendentes", "sincronizados" or
        // "ultimo".
        pendentesItem.action = () -> {

            // Define o filtro da listagem de pedidos
            application.setKey("pendentes");

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), ListaPedido.class);
            startIntent(intent);

        };

        sincronizadosItem = new ResumoItem("Pedidos", "");
        sincronizadosItem.action = () -> {

            // Define o filtro da listagem de pedidos
            application.setKey("sincronizados");

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), ListaPedido.class);
            startIntent(intent);

        };

        ultimoItem = new ResumoItem("Último pedido", "Código");
        ultimoItem.action = () -> {

            // Define o filtro da listagem de pedidos
            application.setKey("ultimo");

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), ListaPedido.class);
            startIntent(intent);

        };

        recebimentosItem = new ResumoItem("Recebimentos", "Valor");
        recebimentosItem.action = () -> {

            // Inicializa a página da listagem
            Intent intent = new Intent(getActivity(), LocalizarContasReceber.class);
            startIntent(intent);

        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);

        resumoList = view.findViewById(R.id.recycler_view);

        // Two columns, filled row by row from top to bottom.
        GridLayoutManager layoutManager = new GridLayoutManager(
                getActivity(), 2,
                RecyclerView.VERTICAL, false);

        resumoList.setLayoutManager(layoutManager);
        // The grid starts empty until onTaskResult installs the adapter.
        resumoList.setAdapter(null);

        return view;
    }

    /**
     * Participante da lista de resumo
     */
    public class ResumoItem {

        public Refreshable action;
        public String title, subtitle, value;

        /**
         * value stays null until runInBackground fills it. The two order cards start with an empty
         * subtitle that runInBackground replaces with the count text.
         */
        public ResumoItem(String title, String subtitle) {

            this.title = title;
            this.subtitle = subtitle;

        }

    }
}
