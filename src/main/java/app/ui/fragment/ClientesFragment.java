/*
 * Searches clients in the local store, lists them, and lets a tapped client either become the
 * client of the order held by the application object or open a menu of actions for that client. A
 * search starts in pesquisar, which saves the term to history and runs this fragment as a
 * TaskCallback. runInBackground then queries ClientDao, and onTaskResult hands the list to
 * mostrarClientes. Taps set clienteSelecionado and posicaoCliente, which the menu handler and the
 * inner task classes then read. The single dialog field holds the open dialog, and each new dialog
 * dismisses the previous one.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.exception.SyncException;
import app.model.Client;
import app.model.Order;
import app.orders.ClientSync;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.sales.ColaboradorException;
import app.listener.ClienteClickListener;
import app.task.TaskCallback;
import app.ui.adapter.ClienteAdapter;
import app.update.ListUpdater;
import app.util.ContextUtils;
import app.util.RecyclerItemClickListener;

import com.google.android.material.snackbar.Snackbar;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.GerenciaCliente;
import com.brivono.sysmobile.view.activity.GerenciaObservacao;
import com.brivono.sysmobile.view.activity.ListaCliente;
import com.brivono.sysmobile.view.activity.ListaContasReceber;
import com.brivono.sysmobile.view.activity.ListaPedidoServidor;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import java.util.ArrayList;
import java.util.List;

public class ClientesFragment extends BaseFragment implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, TaskCallback, DialogInterface.OnClickListener, ClienteClickListener {

    public AutoCompleteTextView editPesquisa;
    public Spinner spinnerOpcao;
    public ImageView imagePesquisar;
    public RecyclerView recyclerView;
    public ClienteAdapter adapter;
    public List<Client> clientes;
    public Client clienteSelecionado;
    /**
     * When codigoBusca is non-null, the next runInBackground looks clients up by these three
     * address codes instead of by a column. All three are reset to null afterwards, so the address
     * lookup happens only once.
     */
    public String codigoBusca;
    public String codigoLoja;
    public String codigoRota;
    /**
     * The spinner position, also used as the index into COLUNAS_BUSCA. For example, position 2
     * selects cli_codigo and switches the search field to a numeric keyboard.
     */
    public int tipoBusca;
    public AlertDialog dialog;
    public ClientSync clienteController;
    public OrderService pedidoController;
    /**
     * Compared with modulos[1] and modulos[2] to trim the options menu and to pick the two-pane
     * click behaviour.
     */
    public String modulo;
    public String[] modulos;
    /**
     * Labels of the options dialog last shown. onClick(DialogInterface, int) maps the clicked
     * index back to a label through this array.
     */
    public String[] opcoesMenu;
    /**
     * Adapter position of clienteSelecionado. The tasks use it to refresh that row, and the
     * Observação option stores it in the application.
     */
    public int posicaoCliente;
    /**
     * Set only by an explicit search action from the icon or the keyboard, and cleared only when
     * the limit snackbar is shown. A list restored from saved state therefore shows no snackbar.
     */
    public boolean buscaPendente;
    /**
     * Indexed by tipoBusca. For example, tipoBusca 0 searches cli_nome and tipoBusca 3 searches
     * cli_cpf.
     */
    public static final String[] COLUNAS_BUSCA = {"cli_nome", "cli_apelido", "cli_codigo", "cli_cpf"};

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Seta o layout para o fragment
        View view = inflater.inflate(R.layout.localiza, container, false);

        spinnerOpcao = view.findViewById(R.id.spinner_opcao);
        editPesquisa = view.findViewById(R.id.edit_pesquisa);
        imagePesquisar = view.findViewById(R.id.image_pesquisar);
        recyclerView = view.findViewById(R.id.recycler_view);

        spinnerOpcao.setOnItemSelectedListener(this);
        imagePesquisar.setOnClickListener(this);

        editPesquisa.setHint(R.string.pesquisar_clientes);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Routes taps and long presses on rows to onItemClick and onItemLongClick through the
        // ClienteClickListener interface.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                recyclerView,this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per view creation. Menu trimming and click handling compare it against entries
        // of array_modulos.
        modulo = AppPreferences.getModuleList(getActivity());
        modulos = getResources().getStringArray(R.array.array_modulos);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Creates the controller and applies the query limit before any search or restore can
        // reach the DAO.
        configurarClienteController();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.array_buscar_cliente));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpcao.setAdapter(adapter);

        ArrayList<String> sugestoes = AppPreferences.getClientSearchHistory(getActivity());
        // A missing history is treated as an empty suggestion list, so the autocomplete still gets
        // an adapter.
        if (sugestoes == null) sugestoes = new ArrayList<>();
        preencherSugestoes(sugestoes);

        // The keyboard's search action takes the same path as tapping the search icon, including
        // setting buscaPendente.
        editPesquisa.setOnEditorActionListener((v,actionId,keyEvent) -> {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                buscaPendente = true;
                pesquisar();
                handled = true;
            }

            return handled;
        });

        // Restores the previous result list without querying again, and the previous selection.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey(getString(R.string.key_clientes))) {
                clientes = savedInstanceState.getParcelableArrayList(getString(R.string.key_clientes));

                mostrarClientes();
            }

            if (savedInstanceState.containsKey(getString(R.string.key_cliente))){
                clienteSelecionado = savedInstanceState.getParcelable(getString(R.string.key_cliente));
            }
        }

        // Runs after the restore, so a client passed in by PedidoTab overrides any restored
        // selection.
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey(getString(R.string.key_origem))){
            String origem = extras.getString(getString(R.string.key_origem));

            if (getString(R.string.view_activity_PedidoTab).equals(origem) &&
                    extras.containsKey(getString(R.string.key_cliente))){
                clienteSelecionado = extras.getParcelable(getString(R.string.key_cliente));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

        // When the application reports pending items, ListUpdater applies them to the current
        // adapter and list.
        if (app.hasItems()) {
            ListUpdater recycler = new ListUpdater();
            recycler.updateList(app,adapter, clientes);
        }
    }

    @Override
    public void runInBackground() {
        // The selection is cleared because the list is about to be replaced, which makes the old
        // position meaningless.
        clienteSelecionado = null;
        String criterio = editPesquisa.getText().toString();

        // Reapplies the query limit on every search, so a changed preference takes effect without
        // recreating the fragment.
        configurarClienteController();

        // With no address code set, it filters by the column chosen in the spinner using the typed
        // text, which may be empty.
        if (codigoBusca == null){
            clientes = ((ClientDao) clienteController.clientStore).query(COLUNAS_BUSCA[tipoBusca], criterio);
        }else {
            clientes = ((ClientDao) clienteController.clientStore).findByAddress(codigoBusca, codigoLoja, codigoRota);
        }

        // Clears the address codes so the following searches go back to column filtering.
        codigoBusca = null;
        codigoLoja = null;
        codigoRota = null;
    }

    /**
     * Creates the ClientSync lazily on first use but refreshes the DAO limit from preferences on
     * every call.
     */
    public final void configurarClienteController(){
        if (clienteController == null){
            clienteController = new ClientSync(getActivity());
        }

        ((ClientDao) clienteController.clientStore).limit = AppPreferences.getQueryLimit(getActivity());
    }

    @Override
    public void onTaskResult(@Nullable Exception error) {
        // On success it renders the list. On failure only the exception message is shown and the
        // list stays detached.
        if (error == null){
            mostrarClientes();
        }else {
            showMessageDialog(error.getMessage(), null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves under the same keys that onActivityCreated reads back, even when the values are
        // null.
        outState.putParcelableArrayList(getString(R.string.key_clientes), (ArrayList<? extends Parcelable>) clientes );
        outState.putParcelable(getString(R.string.key_cliente), clienteSelecionado);
    }

    /**
     * Reuses the fragment already tagged fragment_left, or creates an OrderDetailsFragment. It
     * then replaces the pedido_left container so the pane reflects the order's new client.
     */
    public final void atualizarFragmentEsquerdo(){
        FragmentManager mg = getFragmentManager();
        FragmentTransaction tr = mg.beginTransaction();

        Fragment left = mg.findFragmentByTag(getString(R.string.fragment_left));

        if (left == null){
            left = new OrderDetailsFragment();
        }

        tr.replace(R.id.pedido_left, left, getString(R.string.fragment_left));
        tr.commit();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        tipoBusca = pos;

        // Position 2 is the code column, so the field accepts only digits. Every other position
        // gets a text filter input type.
        if (pos == 2) {
            editPesquisa.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else {
            editPesquisa.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v){
        if (v == imagePesquisar){
            buscaPendente = true;

            pesquisar();
        }
    }

    public final void pesquisar(){
        // While a sync is running, the search is ignored entirely: no history is saved and no task
        // starts.
        if (isSyncing()){
            return;
        }

        String pesquisa = editPesquisa.getText().toString();

        // Only terms of two or more characters are added to the history.
        if (!pesquisa.isEmpty() && pesquisa.length() > 1){
            ArrayList<String> sugestoes = AppPreferences.getClientSearchHistory(getContext());

            if (sugestoes == null){
                sugestoes = new ArrayList<>();
            }

            if (!sugestoes.contains(pesquisa)){

                // History is capped at 100 entries. When full, the new term overwrites index 0
                // instead of growing the list; for example, with 100 stored terms, "ana" replaces
                // the first one.
                if (sugestoes.size() == 100){
                    sugestoes.set(0,pesquisa);
                }else {
                    sugestoes.add(pesquisa);
                }

                // The history is saved first and then rebound to the autocomplete, so the new term
                // is suggested right away.
                AppPreferences.saveClientHistory(getContext(),sugestoes);

                preencherSugestoes(sugestoes);
            }
        }

        // Detaches the old results so they are not shown while the new search runs.
        recyclerView.setAdapter(null);
        // Runs this fragment's runInBackground and then onTaskResult, using the progress view as
        // the busy indicator.
        executeTaskById(this,R.id.progress);
    }

    public final void preencherSugestoes(ArrayList<String> sugestoes){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1,
                sugestoes);
        editPesquisa.setAdapter(adapter);
    }

    public final void mostrarClientes(){
        // Skipped during a sync, which leaves the list unrendered until another search or restore
        // happens.
        if (isSyncing()){
            return;
        }

        if (clientes != null && !clientes.isEmpty()) {
            // A new adapter is built for each result. The tasks' adapter.setItem calls then act on
            // this adapter.
            adapter = new ClienteAdapter(getActivity(), clientes);
            recyclerView.setAdapter(adapter);

            // Mensagem de orientação ao usuário quando a pesquisa retorna o valor limite de clientes
            int limit = AppPreferences.getQueryLimit(getActivity());

            // A result count equal to the limit with an empty search text suggests the list was
            // cut off. For example, with a limit of 50 and 50 rows, the hint asks for a narrower
            // search.
            if (buscaPendente && clientes.size() == limit
                    && editPesquisa.getText().toString().isEmpty()){
                buscaPendente = false;
                Snackbar snackbar = Snackbar.make(getView(),"Para encontrar mais clientes digite sua pesquisa", Snackbar.LENGTH_SHORT);
                snackbar.setAction(R.string.ok, v -> { /*Sem ação*/ });
                snackbar.show();
            }
        }else {
            ContextUtils.showToast(getActivity(), R.string.nenhum_registro);
        }
    }

    @Override
    public void onItemClick(View view, int posicao){
        posicaoCliente = posicao;
        clienteSelecionado = clientes.get(posicao);

        Bundle extra = getArguments();

        String origem = "";

        // Without arguments the origin stays "", so the click follows the order-assignment path.
        if (extra != null)
        origem = extra.getString(getString(R.string.key_origem), "");

        if (origem.equals(getString(R.string.view_activity_Menu))) {
            // Single-pane layouts open the options menu. In two-pane layouts, module 2 shows the
            // client in the ListaCliente activity, and other modules load the client into the
            // debts fragment if it exists.
            if (isTelaUnica()) {
                mostrarMenuOpcoes();
            }else {
                if (modulo.equals(modulos[2])) {
                    ListaCliente lista = (ListaCliente) getActivity();

                    lista.showClient(clienteSelecionado);
                }else {
                    FragmentManager mg = getFragmentManager();
                    DebitosFragment debitos = (DebitosFragment) mg.findFragmentByTag(getString(R.string.fragment_exibi_debitos));

                    if (debitos != null) {
                        debitos.setClient(clienteSelecionado);
                    }
                }
            }
        } else {
            // For any origin other than the menu, the tapped client becomes the client of the
            // order kept in the application. With no order, a message is shown and the selection
            // still changes.
            ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();
            Order pedido = application.getPedido();

            if (pedido == null) {
                showMessageDialog("Não existe pedido para alterar o cliente!", null);
                return;
            }

            pedido.client = clienteSelecionado;
            application.setPedido(pedido);

            // Coming from PedidoTab, the activity closes with the order updated. From
            // PedidoFragment the left pane is redrawn. Other origins only update the order.
            if (origem.equals(getString(R.string.view_activity_PedidoTab))) {
                getActivity().finish();
            } else if (origem.equals(getString(R.string.view_activity_PedidoFragment))) {
                atualizarFragmentEsquerdo();
            }
        }
    }

    /**
     * Works like a tap, except that from the menu origin it always opens the options menu,
     * whatever the pane layout.
     */
    @Override
    public void onItemLongClick(View view, int posicao){
        posicaoCliente = posicao;
        clienteSelecionado = clientes.get(posicao);

        Bundle extra = getArguments();

        String origem = "";

        if (extra != null)
            origem = extra.getString(getString(R.string.key_origem), "");

        if (origem.equals(getString(R.string.view_activity_Menu))) {
            mostrarMenuOpcoes();
        } else {
            ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();
            Order order = application.getPedido();

            if (order == null) {
                showMessageDialog("Não existe pedido para alterar seu cliente!", null);
                return;
            }

            order.client = clienteSelecionado;
            application.setPedido(order);

            if (origem.equals(getString(R.string.view_activity_PedidoTab))) {
                getActivity().finish();
            } else if (origem.equals(getString(R.string.view_activity_PedidoFragment))) {
                atualizarFragmentEsquerdo();
            }
        }
    }

    public final boolean isTelaUnica(){
        // The layout counts as single-pane when the activity has no layout_left view.
        return getActivity().findViewById(R.id.layout_left) == null;
    }

    public final void mostrarMenuOpcoes(){
        List<String> opcoes = new ArrayList<>();

        opcoes.add("Criar pedido");
        opcoes.add("Detalhes");
        // The financial statement option appears only in single-pane layouts. In two-pane layouts
        // the debts are shown in a side fragment.
        if (isTelaUnica()) opcoes.add("Extrato financeiro");
        opcoes.add("Observação");
        opcoes.add("Atualizar débitos (servidor)");
        opcoes.add("Atualizar data da compra (servidor)");
        opcoes.add("Últimos pedidos (servidor)");

        // Module 1 drops the order-related options and module 2 drops the financial ones. Removing
        // a label that is not in the list changes nothing, as with the statement option in
        // two-pane layouts.
        if (modulo.equals(modulos[1])){
            opcoes.remove("Criar pedido");
            opcoes.remove("Atualizar data da compra (servidor)");
            opcoes.remove("Últimos pedidos (servidor)");
        }
        else if (modulo.equals(modulos[2])){
            opcoes.remove("Extrato financeiro");
            opcoes.remove("Atualizar débitos (servidor)");
        }

        // Copied into an array because setItems takes one. The dialog handler then finds the
        // clicked label in it by index.
        opcoesMenu = new String[opcoes.size()];

        for (int i = 0; i < opcoesMenu.length; i++){
            opcoesMenu[i] = opcoes.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selecione);
        builder.setItems(opcoesMenu, this);

        if (dialog != null){
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.show();
    }

    // Métodos da interface DialogInterface.OnClickListener
    // Click nas opções do menu de contexto.
    @Override
    public void onClick(DialogInterface dlg, int which) {
        // The switch matches on label text, so these cases must match the strings added in
        // mostrarMenuOpcoes exactly.
        switch (opcoesMenu[which]){
            case "Criar pedido":
                try {
                    Context context = getActivity();

                    // Checks prerequisites in order: a collaborator and a last order id, then
                    // products, then payment forms. The first failure shows its message and leaves
                    // the switch without opening an order.
                    if (AppPreferences.hasCollaborator(context)
                            && AppPreferences.hasLastOrderId(context)){
                        ProductService produtoController = new ProductService(context);

                        if (!produtoController.hasProducts()){
                            throw new Exception(context.getString(R.string.nenhum_produto));
                        }
                    }else {
                        throw new Exception(context.getString(R.string.erro_pedido_nao_iniciado));
                    }

                    PaymentFormSync formaController = new PaymentFormSync(context);

                    if (!formaController.hasPaymentForms()){
                        throw new Exception(context.getString(R.string.nenhuma_forma_pagamento));
                    }

                } catch (Exception ex) {
                    showMessageDialog(ex.getMessage(), null);
                    break;
                }

                final Context context = getActivity();
                // Tablets open PedidoFragment and other devices PedidoTab. The current activity's
                // class name is passed as the origin.
                boolean usesFragment = ContextUtils.isTablet(context);
                final Intent pedido = new Intent(getActivity(), usesFragment ?
                            PedidoFragment.class : PedidoTab.class );
                pedido.putExtra(getString(R.string.key_origem),
                            getActivity().getLocalClassName());

                final ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();

                // With no open order, the selected client goes with the intent. Otherwise the user
                // chooses: yes reopens the existing order without a client extra, and no discards
                // that order and starts one for this client.
                if (app.getPedido() == null) {
                    pedido.putExtra(getString(R.string.key_cliente), clienteSelecionado);
                    startIntent(pedido);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Existe um pedido em aberto, deseja abrí-lo?");
                    builder.setPositiveButton(R.string.sim, (d,w) -> {
                            startIntent(pedido);
                    });
                    builder.setNegativeButton(R.string.nao, (d,w) -> {
                            pedido.putExtra(getString(R.string.key_cliente), clienteSelecionado);
                            app.setPedido((Order) null);

                            startIntent(pedido);
                    });

                    if (dialog != null){
                        dialog.dismiss();
                    }

                    dialog = builder.create();
                    dialog.show();
                }
                break;
            case "Detalhes":
                Intent gerencia = new Intent(getActivity(), GerenciaCliente.class);
                gerencia.putExtra(getString(R.string.key_cliente), clienteSelecionado);

                startIntent(gerencia);
                break;
            case "Extrato financeiro":
                abrirExtratoFinanceiro();
                break;
            case "Observação":
                ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();
                // Stores the row position in the application before the observation screen opens.
                application.setSelectedIndex(posicaoCliente);
                Intent gerenciaObservacao = new Intent(getActivity(), GerenciaObservacao.class);
                gerenciaObservacao.putExtra(getString(R.string.key_cliente), clienteSelecionado);

                startIntent(gerenciaObservacao);
                break;
            case "Atualizar débitos (servidor)":
                // Each server option checks connectivity first and then the connection settings. A
                // SyncException from that check is shown instead of starting the task.
                if (!ContextUtils.isOnline(getActivity())) {
                    showConnectionError();
                } else {
                    try {
                        AppPreferences.checkConnectionConfigured(getActivity());

                        startTaskForResult(new DebitosUpdateTask(), getString(R.string.aguarde));
                    } catch (SyncException ex) {
                        showMessageDialog(ex.getMessage(), null);
                    }
                }
                break;
            case "Atualizar data da compra (servidor)":
                if (!ContextUtils.isOnline(getActivity())) {
                    showConnectionError();
                } else {
                    try {
                        AppPreferences.checkConnectionConfigured(getActivity());

                        startTaskForResult(new DataCompraUpdateTask(), getString(R.string.aguarde));
                    } catch (SyncException ex) {
                        showMessageDialog(ex.getMessage(), null);
                    }
                }
                break;
            case "Últimos pedidos (servidor)":
                if (!ContextUtils.isOnline(getActivity())) {
                    showConnectionError();
                } else {
                    // Creates the controller that UltimosPedidosTask reads, so it is set before
                    // that task starts.
                    pedidoController = new OrderService(getActivity());

                    try {
                        AppPreferences.checkConnectionConfigured(getActivity());

                        startTaskForResult(new UltimosPedidosTask(), getString(R.string.aguarde));
                    } catch (SyncException ex) {
                        showMessageDialog(ex.getMessage(), null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the client's local receivables before updating. With none, it imports at once.
     * Otherwise it asks for confirmation, because ExtratoUpdateTask deletes them before importing.
     */
    public class DebitosUpdateTask implements TaskCallback {
        public int quantidade;
        public ReceivableService contaReceberController;

        public DebitosUpdateTask(){
            contaReceberController = new ReceivableService(getContext());
        }

        @Override
        public void runInBackground() {
            quantidade = contaReceberController.countByClient(clienteSelecionado);
        }

        @Override
        public void onTaskResult(@Nullable Exception error) {
            if (error == null) {
                if (quantidade < 1) {
                    enviarParaServidor();
                } else {
                    String msg;

                    // Builds the plural wording: 3 gives "3 recebimentos" and 1 gives "1
                    // recebimento".
                    if (quantidade > 1) {
                        msg = quantidade+" recebimentos";
                    } else {
                        msg = quantidade+" recebimento";
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Continuar?");
                    builder.setMessage("Existe "+msg+" desse cliente. Será enviado para o servidor.");
                    builder.setPositiveButton(R.string.sim, (d, w) -> enviarParaServidor());
                    builder.setNegativeButton(R.string.nao,null);

                    if (dialog != null){
                        dialog.dismiss();
                    }

                    dialog = builder.create();
                    dialog.show();
                }
            } else {
                showMessageDialog(error.getMessage(), null);
            }
        }

        /**
         * Checks the connection settings again, since the user may confirm some time after the
         * first check.
         */
        public final void enviarParaServidor() {
            try {
                AppPreferences.checkConnectionConfigured(getActivity());

                startTaskForResult(new ExtratoUpdateTask(), getString(R.string.aguarde));
            } catch (SyncException ex) {
                showMessageDialog(ex.getMessage(), null);
            }
        }
    }

    /**
     * Replaces the client's local receivables with the server's. The delete runs before the
     * import, so a failed import leaves none stored.
     */
    public class ExtratoUpdateTask implements TaskCallback {
        public boolean atualizado;
        public ReceivableSync recebimentoController;

        public ExtratoUpdateTask(){
            recebimentoController = new ReceivableSync(getContext());
        }

        @Override
        public void runInBackground() throws ColaboradorException, SyncException {
            recebimentoController.deleteByClient(clienteSelecionado);
            atualizado = recebimentoController.importDebts(AppPreferences.getConnectionConfig(getContext()), clienteSelecionado, "");
        }

        @Override
        public void onTaskResult(@Nullable Exception error) {
            if (error == null) {
                if (atualizado) {
                    // The row is refreshed only when the import reports a change. The toast below
                    // is shown in either case.
                    adapter.setItem(clienteSelecionado, posicaoCliente);
                }

                ContextUtils.showToast(getContext(), "Extrato financeiro do cliente atualizado!");

                 // Single-pane layouts open the statement screen. Two-pane layouts reload the
                 // client in the debts fragment if it exists.
                 if (isTelaUnica()) {
                    abrirExtratoFinanceiro();
                }else {
                    FragmentManager mg = getFragmentManager();
                    DebitosFragment debitos = (DebitosFragment) mg.findFragmentByTag(getString(R.string.fragment_exibi_debitos));

                    if (debitos != null) {
                        debitos.setClient(clienteSelecionado);
                    }
                }
            }else {
                showMessageDialog(error.getMessage(), null);
            }

        }
    }

    /**
     * Uses its own ClientSync instead of the fragment's controller.
     */
    public class DataCompraUpdateTask implements TaskCallback {
        public ClientSync clienteController;

        public DataCompraUpdateTask() {
            clienteController = new ClientSync(getContext());
        }

        @Override
        public void runInBackground() throws SyncException {
            // onTaskResult reads the outcome back from clienteSelecionado, which is passed to
            // fetchClient here.
            clienteController.fetchClient(clienteSelecionado);
        }

        @Override
        public void onTaskResult(@Nullable Exception error) {
            if (error == null) {
                adapter.setItem(clienteSelecionado, posicaoCliente);

                String msg = "Não foi encontrada a data da última compra!";
                Context context = getContext();

                // A null or empty lastPurchase after the fetch shows the not-found message.
                if (clienteSelecionado.lastPurchase != null && !clienteSelecionado.lastPurchase.isEmpty()) {
                    msg = "Data atualizada!";
                }

                ContextUtils.showToast(context, msg);
            } else {
                showMessageDialog(error.getMessage(), null);
            }
        }
    }

    /**
     * Reads the pedidoController field that the menu handler sets just before starting this task.
     */
    public class UltimosPedidosTask implements TaskCallback {
        public List<Order> pedidos;

        @Override
        public void runInBackground() throws Exception {
            pedidos = pedidoController.getOrdersByCustomer(clienteSelecionado);
        }

        @Override
        public void onTaskResult(@Nullable Exception error) {
            if (error == null){
                // A non-empty result opens ListaPedidoServidor with the orders as a parcelable
                // list extra. An empty or null result shows a message.
                if (pedidos != null && !pedidos.isEmpty()){
                    Intent lista = new Intent(getActivity(), ListaPedidoServidor.class);
                    lista.putExtra(getString(R.string.key_pedidos)
                            , (ArrayList<? extends Parcelable>) pedidos);

                    startIntent(lista);
                }else {
                    showMessageDialog("Nenhum pedido encontrado!", null);
                }
            }else {
                showMessageDialog(error.getMessage(), null);
            }
        }
    }

    public final void abrirExtratoFinanceiro(){
        // Opens the receivables screen for clienteSelecionado. Both the menu option and
        // single-pane ExtratoUpdateTask completions use it.
        Intent debitos = new Intent(getActivity(), ListaContasReceber.class);
        debitos.putExtra(getString(R.string.key_cliente), clienteSelecionado);

        startIntent(debitos);
    }

    @Override
    public void onDestroy(){
        // Dismisses any dialog still open so it does not outlive the fragment.
        if (dialog != null) dialog.dismiss();

        super.onDestroy();
    }
}
