/*
 * Searches locally stored orders, lists them, and runs per-order actions such as viewing, sharing,
 * copying, editing, deleting, sending and printing. A search starts from the search icon, the
 * keyboard search action, or a confirmation in onResume when another screen left a key on the
 * application object. searchOrders saves the typed text to history and runs SearchOrderTask in the
 * background; that task fills orders, and its result calls showOrders to build the adapter. Taps
 * set selectedOrder and selectedPosition, which the options menu, the observation dialog and the
 * send, print and copy tasks all read. orderService is created lazily by ensureOrderService, and
 * canSearch stops a second search while one is running.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.store.BufferControl;
import app.data.dao.AppPreferences;
import app.data.dao.OrderDao;
import app.exception.PrinterException;
import app.exception.SyncException;
import app.util.ContextUtils;
import app.listener.ClienteClickListener;
import app.task.TaskCallback;
import app.model.Client;
import app.model.Order;
import app.model.OrderItem;
import app.model.Product;
import app.model.Receivable;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.sales.ColaboradorException;
import app.ui.adapter.PedidoAdapter;
import app.ui.dialog.ObservationDialog;
import app.ui.dialog.PaymentDialog;
import app.update.ListUpdater;
import app.util.CurrencyFormatter;
import app.util.RecyclerItemClickListener;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaItensPedido;
import com.brivono.sysmobile.view.activity.ListaPedido;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the TaskCallback that sends the selected order, the BufferControl whose
 * flush starts printing, and the ObservationListener that saves an edited note.
 */
public class SearchOrderFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, ClienteClickListener, TaskCallback, BufferControl, ObservationDialog.ObservationListener {
    /**
     * Its selected index is copied into spinnerPosition, which SearchOrderTask reads to pick the
     * query.
     */
    public Spinner spinnerOption;
    public AutoCompleteTextView editSearch;
    /**
     * Each dialog is kept so a new one dismisses the one it replaces, and so onDestroy can dismiss
     * any still open.
     */
    public AlertDialog optionsDialog;
    public AlertDialog deleteDialog;
    public AlertDialog editDialog;
    public AlertDialog confirmSearchDialog;
    /**
     * Labels of the last menu built; the click handler looks up the clicked label by index and
     * switches on its text.
     */
    public String[] menuItems;
    /**
     * Target of every menu action; set by taps, cleared when a search starts, and replaced by a
     * reloaded copy after a send.
     */
    public Order selectedOrder;
    public RecyclerView recyclerView;
    public OrderService orderService;
    public PedidoAdapter ordersAdapter;
    /**
     * Result of the last search; null when nothing matched or the query failed.
     */
    public List<Order> orders;
    /**
     * Adapter row of selectedOrder, used with setItem to redraw that row after a change.
     */
    public int selectedPosition;
    public int spinnerPosition;
    /**
     * False while a SearchOrderTask runs; SearchOrderTask.onTaskResult sets it back to true.
     */
    public boolean canSearch;
    /**
     * Counts search requests turned away while a search was running; reset to zero when a search
     * finishes.
     */
    public int searchAttempts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.localiza, container, false);
        spinnerOption = view.findViewById(R.id.spinner_opcao);
        editSearch = view.findViewById(R.id.edit_pesquisa);
        ImageView imageSearch = view.findViewById(R.id.image_pesquisar);
        recyclerView = view.findViewById(R.id.recycler_view);

        // The selection listener switches the keyboard type to match the search option.
        spinnerOption.setOnItemSelectedListener(this);

        // A tap on the search icon goes to onClick, which runs searchOrders.
        imageSearch.setOnClickListener(this);

        editSearch.setHint(R.string.pesquisar_pedidos);

        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        recyclerView.addItemDecoration(itemDecoration);

        // Taps and long presses on rows come back to onItemClick and onItemLongClick.
        RecyclerView.OnItemTouchListener itemListener = new RecyclerItemClickListener(getActivity(),
                recyclerView, this);

        recyclerView.addOnItemTouchListener(itemListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Garante que o serviço de pedidos foi inicializado
        if (orderService == null) orderService = new OrderService(getActivity());

        // Allows the first search; from here on only the end of a search task sets this back to
        // true.
        canSearch = true;

        // SearchOrderTask reads the same string array to turn spinnerPosition into a query, so the
        // entries at indexes 0 to 3 must keep their order.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().
                getStringArray(R.array.array_buscar_pedido));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOption.setAdapter(adapter);

        // Earlier search terms become autocomplete suggestions for the search box.
        ArrayList<String> history = AppPreferences.getOrderSearchHistory(getActivity());

        setSearchHistory(history);

        // The keyboard search action runs the same search as the icon; other actions are left to
        // the default handling.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchOrders();
                return true;
            }
            return false;
        });

        // After recreation the saved list is shown again without a new query, and the selected
        // order is restored so menu actions still have a target.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(getString(R.string.key_pedidos))) {

                orders = savedInstanceState.getParcelableArrayList(
                        getString(R.string.key_pedidos));

                showOrders();
            }

            if (savedInstanceState.containsKey(getString(R.string.key_pedido))) {

                selectedOrder = savedInstanceState.getParcelable(getString(R.string.key_pedido));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Another screen can leave a key on the application object ("ultimo", "pendentes" or
        // "sincronizados") to ask for a search on return.
        ApplicationSysMobile context = (ApplicationSysMobile) getActivity().getApplication();

        if (context.hasKey()) {

            String msg = "Deseja localizar o";

            // A key other than these three leaves the base question text unchanged.
            switch (context.getKey()) {

                case "ultimo":
                    msg += " último pedido?";
                    break;

                case "pendentes":
                    msg += "s pedidos não sincronizados?";
                    break;

                case "sincronizados":
                    msg += "s pedidos sincronizados?";
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(msg);

            // Yes runs searchOrders, and SearchOrderTask then follows the key instead of the
            // spinner and clears the key.
            builder.setPositiveButton(R.string.sim, (dialog, which) -> searchOrders());

            // No clears the key so the question is not asked again on the next resume.
            builder.setNegativeButton(R.string.nao, (dialog, which) -> {
                context.setKey(null);
            });

            // Dismissing the previous dialog keeps repeated resumes from stacking several copies.
            if (confirmSearchDialog != null) {

                confirmSearchDialog.dismiss();
            }

            confirmSearchDialog = builder.create();
            confirmSearchDialog.show();

        } else if (context.hasItems()) {

            // With no key but items waiting on the application object, ListUpdater refreshes the
            // shown list and adapter.
            new ListUpdater().updateList(context, ordersAdapter, orders);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable(getString(R.string.key_pedido), selectedOrder);
        // orders must be an ArrayList or null for this cast to hold.
        outState.putParcelableArrayList(getString(R.string.key_pedidos),
                (ArrayList<? extends Parcelable>) orders);
    }

    @Override
    public void onDestroy() {
        // Fecha as telas flutuantes
        if (optionsDialog != null) optionsDialog.dismiss();
        if (deleteDialog != null) deleteDialog.dismiss();
        if (editDialog != null) editDialog.dismiss();
        if (confirmSearchDialog != null) confirmSearchDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        searchOrders();
    }

    @Override
    public void onItemClick(View v, int position) {

        selectedPosition = position;

        selectedOrder = orders.get(position);

        // Without layout_left (single pane) the tap opens the options menu; in two-pane mode it
        // shows the order's items in the fragment found by tag, and does nothing if that fragment
        // is absent.
        if (getActivity().findViewById(R.id.layout_left) == null) showOptionsMenu();
        else {

            PedidoItensFragment itensFragment = (PedidoItensFragment) getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_pedido_itens));

            if (itensFragment != null) itensFragment.showItems(selectedOrder, true, false);
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
        // A long press opens the options menu in both layouts.
        selectedPosition = position;

        selectedOrder = orders.get(position);

        showOptionsMenu();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Positions 0 and 1 are code searches parsed by CurrencyFormatter.parse, so they get a
        // numeric keyboard; every other option gets a text filter.
        spinnerPosition = position;

        switch (position) {

            case 0:
            case 1:
                editSearch.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                editSearch.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Feeds the given terms to the search box as autocomplete suggestions.
     */
    public final void setSearchHistory(ArrayList<String> pedidos) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, pedidos);
        editSearch.setAdapter(adapter);
    }

    /**
     * Builds the menu for selectedOrder, which must be set, since isInstallment is called on it.
     */
    public final void showOptionsMenu() {

        List<String> list = new ArrayList<>();

        boolean singleFragment = getActivity().findViewById(R.id.layout_left) == null;

        // "Ver itens" appears only in single pane, because two-pane mode already shows items
        // beside the list.
        if (singleFragment) list.add("Ver itens");

        list.add("Ver observação");

        list.add("Compartilhar");
        list.add("Copiar");
        list.add("Editar");
        list.add("Excluir");

        if (AppPreferences.isReceiveEntryEnabled(getActivity())) list.add("Receber entrada");

        list.add("Enviar");

        if (orders != null && orders.size() > 1) list.add("Enviar todos");

        list.add("Imprimir");

        // Installment orders lose edit, send and receive; remove(Object) does nothing for a label
        // that was never added. For example, single pane, receive preference off and one
        // installment order gives six entries: Ver itens, Ver observação, Compartilhar, Copiar,
        // Excluir, Imprimir.
        if (selectedOrder.isInstallment()) {

            list.remove("Editar");
            list.remove("Enviar");
            list.remove("Enviar todos");

            list.remove("Receber entrada");
        }

        // setItems takes an array, and the handler below reads the clicked label from it by index.
        menuItems = new String[list.size()];

        for (int i = 0; i < menuItems.length; i++) menuItems[i] = list.get(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.selecione);

        builder.setItems(menuItems, (dialog, index) -> {

            // Cases match on label text, so each label here must equal the one added above.
            switch (menuItems[index]) {

                case "Ver itens":
                    Intent itensIntent = new Intent(getActivity(), ListaItensPedido.class);
                    itensIntent.putExtra(getString(R.string.key_origem), getActivity().getLocalClassName());
                    itensIntent.putExtra(getString(R.string.key_pedido), selectedOrder);
                    startIntent(itensIntent);
                    break;

                case "Ver observação":
                    Bundle args = new Bundle();
                    args.putParcelable(getString(R.string.key_pedido), selectedOrder);
                    // The note can be edited only for non-installment orders; a saved edit comes
                    // back through onObservationSaved.
                    args.putBoolean(getString(R.string.observacao_editavel), !selectedOrder.isInstallment());
                    ObservationDialog dialog1 = new ObservationDialog();
                    dialog1.setListener(this);
                    dialog1.setArguments(args);
                    dialog1.show(getParentFragmentManager(), getString(R.string.dialog_observacao));
                    break;

                case "Compartilhar":
                    if (getActivity() == null) return;

                    ensureOrderService();

                    // A null share intent ends the action quietly; the chooser opens only if some
                    // activity can handle the base intent.
                    Intent intent = orderService.buildShareIntent(selectedOrder);
                    if (intent == null) return;

                    String shareMsg = "Compartilhar pedido com o cliente";

                    Intent chooser = Intent.createChooser(intent, shareMsg);

                    if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                        startActivity(chooser);
                    break;

                case "Copiar":
                    // Copying needs a collaborator and a last order id in preferences; otherwise
                    // only an error message is shown.
                    if (!AppPreferences.hasCollaborator(getActivity()) || !AppPreferences.hasLastOrderId(getActivity())) {

                        showMessage(R.string.erro_pedido_nao_iniciado);

                    } else {

                        startTaskForResult(new CopyOrderTask(), getString(R.string.aguarde));
                    }

                    break;

                case "Editar":
                    ReceivableService service = new ReceivableService(getActivity());
                    // An order that already has a receivable cannot be edited.
                    Receivable receivable = service.findById(selectedOrder);

                    if (receivable != null) {
                        String msg = "Existe um recebimento para esse pedido!";
                        showMessageDialog(msg, null);
                        return;
                    }

                    AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(getActivity());
                    editDialogBuilder.setMessage("Deseja realmente editar o pedido?");
                    editDialogBuilder.setCancelable(true);

                    editDialogBuilder.setPositiveButton(R.string.sim, (dialog2, id) -> {

                        String msgError;
                        ApplicationSysMobile context = (ApplicationSysMobile) getActivity().getApplication();
                        // Status, order and index are stored on the application object before the
                        // checks below, so they stay set even when a check fails.
                        selectedOrder.status = Order.OrderStatus.endedStatus;
                        context.setPedido(selectedOrder);
                        context.setSelectedIndex(selectedPosition);
                        try {
                            Context context1 = getActivity();
                            boolean accessPermitted = AppPreferences.hasCollaborator(context1);
                            boolean isOperational = AppPreferences.hasLastOrderId(context1);
                            // Each failed precondition (collaborator and last order id, any
                            // products, any payment forms) throws an Exception whose message the
                            // catch below shows.
                            if (!accessPermitted || !isOperational) {
                                msgError = context1.getString(R.string.erro_pedido_nao_iniciado);
                                throw new Exception(msgError);
                            }

                            ProductService productService = new ProductService(context1);

                            if (!productService.hasProducts()) {
                                msgError = context1.getString(R.string.nenhum_produto);
                                throw new Exception(msgError);
                            }

                            PaymentFormSync paymentFormService = new PaymentFormSync(context1);

                            if (!paymentFormService.hasPaymentForms()) {
                                msgError = context1.getString(R.string.nenhuma_forma_pagamento);
                                throw new Exception(msgError);
                            }

                            // Tablets open PedidoFragment and other devices PedidoTab, both given
                            // the origin screen and the order's client.
                            Intent intent1 = new Intent(getActivity(),
                                    ContextUtils.isTablet(context1) ? PedidoFragment.class : PedidoTab.class);
                            intent1.putExtra(getString(R.string.key_origem), getActivity().getLocalClassName());
                            intent1.putExtra(getString(R.string.key_cliente), selectedOrder.client);
                            startIntent(intent1);
                        } catch (Exception e) {
                            showMessageDialog(e.getMessage(), null);
                        }
                    });

                    editDialogBuilder.setNegativeButton(R.string.nao, null);

                    if (editDialog != null) editDialog.dismiss();
                    editDialog = editDialogBuilder.create();
                    editDialog.show();
                    break;

                case "Excluir":
                    ReceivableService receivableService = new ReceivableService(getActivity());
                    // An order with a receivable cannot be deleted.
                    Receivable recv = receivableService.findById(selectedOrder);

                    if (recv != null) {
                        String msg = "Existe um recebimento para esse pedido!";
                        showMessageDialog(msg, null);
                        return;
                    }

                    // Installment orders are deleted through deleteOrder; other orders get their
                    // item quantities returned to stock and are then deactivated.
                    if (selectedOrder.isInstallment()) {
                        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
                        deleteBuilder.setMessage("Deseja realmente excluir o pedido?");
                        deleteBuilder.setCancelable(true);

                        deleteBuilder.setPositiveButton(R.string.sim, (dialog3, id) -> {
                            ensureOrderService();
                            orderService.deleteOrder(selectedOrder);
                            // indexOf finds the row by Order equality, and removeItem drops that
                            // row from the adapter.
                            int position1 = orders.indexOf(selectedOrder);
                            ordersAdapter.removeItem(position1);
                        });

                        deleteBuilder.setNegativeButton(R.string.nao, null);

                        if (deleteDialog != null) deleteDialog.dismiss();
                        deleteDialog = deleteBuilder.create();
                        deleteDialog.show();

                    } else {

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

                        builder1.setMessage("Deseja realmente excluir o pedido?");

                        builder1.setCancelable(true);

                        builder1.setPositiveButton(R.string.sim, (dialog2, which1) -> {

                            ensureOrderService();

                            ProductService productService = new ProductService(getActivity());

                            // Devolve ao estoque a quantidade de cada item do pedido
                            for (OrderItem orderItem : selectedOrder.items) {

                                Product product = orderItem.product;

                                try {

                                    product.addStock(orderItem.quantity);
                                    productService.updateStock(product);

                                } catch (Exception e) {

                                    ContextUtils.showToast(getActivity(), e.getMessage());
                                }
                            }

                            orderService.deactivateOrder(selectedOrder);

                            int position1 = orders.indexOf(selectedOrder);

                            ordersAdapter.removeItem(position1);
                        });

                        builder1.setNegativeButton(R.string.nao, null);

                        if (deleteDialog != null) deleteDialog.dismiss();

                        deleteDialog = builder1.create();
                        deleteDialog.show();
                    }

                    break;

                case "Receber entrada":
                    ReceivableService receivableService1 = new ReceivableService(getActivity());
                    // A second receivable for the same order is refused before the payment dialog
                    // opens.
                    Receivable rec = receivableService1.findById(selectedOrder);

                    if (rec != null) {
                        String msg = "Já existe um recebimento para esse pedido!";
                        showMessageDialog(msg, null);
                        return;
                    }

                    Bundle bundle = new Bundle();

                    bundle.putParcelable(getString(R.string.key_pedido), selectedOrder);

                    PaymentDialog payment = new PaymentDialog();

                    payment.setArguments(bundle);

                    // The payment dialog gets the order but no callback, so this list is not
                    // refreshed when it closes.
                    payment.callback = null;


                    payment.show(getParentFragmentManager(), getString(R.string.dialog_receb_pedido));
                    break;

                case "Enviar":
                    // Sending needs a network connection; offline, only the connection error is
                    // shown.
                    if (!ContextUtils.isOnline(getActivity())) {

                        showConnectionError();

                    } else {
                        ensureOrderService();

                        try {
                            // Any exception from this configuration check, or from the lines
                            // below, is shown in a dialog and no send starts.
                            AppPreferences.checkConnectionConfigured(getActivity());

                            // Orientation is locked for the send and released to UNSPECIFIED in
                            // onTaskResult.
                            if (ContextUtils.isSmallScreen(getActivity())) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }

                            checkOnStart = true;
                            // The fragment itself is the task: runInBackground sends, then
                            // onTaskResult reports. The returned handle is stored on
                            // orderService.task.
                            orderService.task = startTaskForResult(this, getString(R.string.aguarde));

                        } catch (Exception e) {
                            showMessageDialog(e.getMessage(), null);
                        }
                    }
                    break;

                case "Enviar todos":
                    // The adapter and list are cleared before the host activity syncs all orders;
                    // the cast requires that host to be ListaPedido.
                    ordersAdapter = null;
                    recyclerView.setAdapter(null);
                    if (getActivity() != null) {
                        ((ListaPedido) getActivity()).syncPedidos();
                    }
                    break;

                case "Imprimir":
                    // The fragment is passed as BufferControl; its flush starts PrintOrderTask.
                    checkBluetooth(this);
                    break;
            }
        });

        if (optionsDialog != null) optionsDialog.dismiss();

        optionsDialog = builder.create();
        optionsDialog.show();
    }

    public final void searchOrders() {

        // No search runs while a sync is in progress.
        if (isSyncing()) return;

        if (canSearch) {

            // The old adapter is dropped so stale rows are gone while the new search runs.
            ordersAdapter = null;

            recyclerView.setAdapter(null);

            // Garante que o serviço de pedidos foi inicializado
            ensureOrderService();

            checkOnStart = false;

            // Blocks further searches until SearchOrderTask.onTaskResult sets this back to true.
            canSearch = false;

            String histItem = editSearch.getText().toString();

            // Only terms of two or more characters are saved, and a term already in the history is
            // not added again.
            if (!histItem.isEmpty() && histItem.length() > 1) {

                ArrayList<String> history = AppPreferences.getOrderSearchHistory(getContext());

                if (history == null) {

                    history = new ArrayList<>();
                }

                if (!history.contains(histItem)) {

                    // At 100 entries the new term overwrites index 0 instead of growing the list,
                    // so 100 entries stay 100 with the first one replaced.
                    if (history.size() == 100) {

                        history.set(0, histItem);

                    } else history.add(histItem);

                    AppPreferences.savePedidoHistory(getContext(), history);

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1, history);

                    editSearch.setAdapter(adapter);
                }
            }

            // Runs the query off the UI thread, with the progress view shown.
            executeTaskById(new SearchOrderTask(), R.id.progress);

        } else {
            // A request made during a running search is only logged with a running count; the
            // third blocked request, for example, logs 3.
            String message = (new StringBuilder("Não pode pesquisar pela ")).append(++searchAttempts).toString();
            Log.i(getString(R.string.app_name), message);
        }

    }

    /**
     * An empty or null result gives a "no records" toast and leaves the list empty; otherwise a
     * new adapter wraps orders.
     */
    public final void showOrders() {

        if (isSyncing()) return;

        if (orders == null || orders.isEmpty()) {

            ContextUtils.showToast(getActivity(), R.string.nenhum_registro);

        } else {

            ordersAdapter = new PedidoAdapter(getActivity(), orders);

            recyclerView.setAdapter(ordersAdapter);
        }
    }

    @Override
    public void onObservationSaved(String newObservation) {

        // The in-memory order is changed first, so it keeps the new note even when saving fails
        // and the error dialog is shown.
        selectedOrder.observation = newObservation;

        ensureOrderService();

        try {

            orderService.updateOrderNote(selectedOrder);

            ordersAdapter.setItem(selectedOrder, selectedPosition);

        } catch (Exception e1) {

            showMessageDialog(e1.getMessage(), null);
        }
    }

    /**
     * Completes a send started from the menu: unlocks orientation, reports success or the error,
     * and redraws the row from the reloaded selectedOrder.
     */
    @Override
    public void onTaskResult(Exception e) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (e == null) {
            String msg = getString(R.string.envio_sucesso);
            ContextUtils.showToast(getActivity(), msg);
        } else {
            ContextUtils.showToast(getActivity(), e.getMessage());
        }
        ordersAdapter.setItem(selectedOrder, selectedPosition);
    }

    /**
     * Creates the service on first use; every action that calls orderService calls this first.
     */
    public final void ensureOrderService() {
        if (orderService == null) {
            orderService = new OrderService(getActivity());
        }
    }

    /**
     * Envia o pedido selecionado e o recebimento vinculado a ele, se houver.
     */
    @Override
    public void runInBackground() throws ColaboradorException, SyncException {

        // Exceptions from sending propagate to onTaskResult, which shows their message.
        orderService.sendOrder(selectedOrder);

        // Reloads the order by internal code so the row redrawn in onTaskResult shows its state
        // after sending.
        selectedOrder = orderService.getOrderById(selectedOrder.internalCode, true);

        ReceivableService receivableService = new ReceivableService(getActivity());

        // A receivable linked to the order is sent as a one-element list.
        Receivable receivable = receivableService.findById(selectedOrder);

        if (receivable != null) {

            List<Receivable> receList = new ArrayList<>();

            receList.add(receivable);

            receivableService.sendList(receList);
        }
    }

    /**
     * Starts printing the selected order; a PrinterException shows its own message, while any
     * other exception shows the turn-on-Bluetooth message.
     */
    @Override
    public void flush() {
        try {
            ensureOrderService();
            checkOnStart = false;
            executeTask(new PrintOrderTask(), getString(R.string.imprimindo_pedido));
        } catch (PrinterException e) {
            showMessageDialog(e.getMessage(), null);
        } catch (Exception e) {
            showMessage(R.string.ative_bluetooth);
        }
    }

    @Override
    public void reset() {

    }

    /**
     * Prints selectedOrder, together with its receivable when one exists, on the printer held by
     * the application object.
     */
    public class PrintOrderTask implements TaskCallback {

        @Override
        public void runInBackground() throws IOException {

            ApplicationSysMobile context = (ApplicationSysMobile) getActivity().getApplication();

            ReceivableService receivableService = new ReceivableService(getActivity());

            Receivable receivable = receivableService.findById(selectedOrder);

            orderService.shareOrder(context.getPrinter(), selectedOrder, receivable);
        }

        @Override
        public void onTaskResult(Exception error) {
            // Success or a generic print error is reported; the exception's own text is not shown.
            int messageRes;
            if (error == null) {
                messageRes = R.string.impressao_sucesso;
            } else {
                messageRes = R.string.erro_impressao;
            }
            showMessage(messageRes);
        }
    }


    /**
     * Copies selectedOrder through the service and appends the copy to the list.
     */
    public class CopyOrderTask implements TaskCallback {

        public Order copiedOrder;

        public CopyOrderTask() {

            // Runs on the UI thread at construction, so the service exists before the background
            // step uses it.
            ensureOrderService();
        }

        @Override
        public void runInBackground() throws Exception {
            copiedOrder = orderService.createOrderCopy(selectedOrder);
        }

        @Override
        public void onTaskResult(Exception error) {
            if (error == null) {

                ContextUtils.showToast(getActivity(), "Pedido copiado com sucesso!");

                // The size is read before the add, so the inserted index equals the old size; with
                // 5 orders the copy goes in at index 5.
                int size = orders.size();

                ordersAdapter.pedidos.add(copiedOrder);

                ordersAdapter.notifyItemRangeInserted(size, 1);

                recyclerView.scrollToPosition(orders.size() - 1);

            } else {

                ContextUtils.showToast(getActivity(), error.getMessage());
            }
        }
    }

    /**
     * Runs the query chosen by the application key or the spinner option, and stores the result in
     * orders.
     */
    public class SearchOrderTask implements TaskCallback {

        @Override
        public void runInBackground() {

            // Cleared because the rows are about to change and the old selection may not be among
            // them.
            selectedOrder = null;

            ApplicationSysMobile context = (ApplicationSysMobile) getActivity().getApplication();

            String filter = editSearch.getText().toString();

            OrderService service = orderService;

            // A key left by another screen takes priority over the spinner option.
            String searchType = context.getKey();

            int position = spinnerPosition;

            service.showOnUi = false;

            List<Order> list;

            if (filter != null) {

                Order order;

                if (searchType == null) {

                    // Busca conforme a opção escolhida no spinner
                    String[] options = service.context.getResources()
                            .getStringArray(R.array.array_buscar_pedido);

                    // An empty filter lists every active order sorted by internal code, whatever
                    // the spinner option.
                    if (filter.equals("")) {
                        try {
                            list = ((OrderDao) service.orderDao)
                                    .query("SELECT * FROM pedidos WHERE ped_status = 'A'  ORDER BY ped_codigo_interno");
                        } catch (Exception e) {
                            service.reportError("Erro ao recuperar todos os pedidos ativos!", e);
                            list = null;
                        }
                    } else if (options[position].equals(options[0])) {
                        order = service.getOrderById(CurrencyFormatter.parse(filter), true);
                        if (order == null) {
                            list = null;
                        } else {
                            if (order.isDraft()) {
                                throw new IllegalStateException("O pedido " + order.internalCode + " foi excluído pelo usuário.");
                            }
                            list = new ArrayList<>();
                            list.add(order);
                        }
                    } else if (options[position].equals(options[1])) {
                        // Option 1 is a client code, parsed into a Client used as the query value.
                        Client client = new Client(CurrencyFormatter.parse(filter));
                        try {
                            list = service.orderDao.query("ped_cliente", client);
                        } catch (Exception e) {
                            service.reportError("Erro ao recuperar os pedidos por cliente!", e);
                            list = null;
                        }
                    } else if (options[position].equals(options[2])) {
                        try {
                            list = service.orderDao.query("cli_nome", filter);
                        } catch (Exception e) {
                            service.reportError("Erro ao recuperar os pedidos pelo nome do cliente!", e);
                            list = null;
                        }
                    } else if (options[position].equals(options[3])) {
                        try {
                            list = service.orderDao.query("cli_apelido", filter);
                        } catch (Exception e) {
                            service.reportError("Erro ao recuperar os pedidos pelo apelido do cliente!", e);
                            list = null;
                        }
                    } else {
                        list = null;
                    }

                } else {

                    // Busca solicitada a partir de outra tela
                    switch (searchType) {

                        // "pendentes" lists active unsent orders, "sincronizados" orders marked
                        // sent, and "ultimo" the order with the last order code.
                        case "pendentes":
                            list = service.getActiveUnsentOrders();
                            break;

                        case "sincronizados":
                            try {
                                list = service.orderDao.query("ped_enviado", "S");
                            } catch (Exception e) {
                                service.reportError("Erro ao recuperar todos os pedidos enviados!", e);
                                list = null;
                            }
                            break;

                        case "ultimo":
                            order = service.getOrderById(service.getLastOrderCode(), true);
                            if (order != null) {
                                if (order.isDraft()) {
                                    throw new IllegalStateException("O pedido " + order.internalCode + " foi excluído pelo usuário.");
                                }
                                list = new ArrayList<>();
                                list.add(order);
                            } else {
                                list = null;
                            }
                            break;

                        default:
                            list = null;
                    }
                }
            } else {
                list = null;
            }

            // null leads showOrders to the "no records" toast.
            orders = list;

            // Clearing the key sends later searches back to the spinner; when a branch throws,
            // this line and the one above are skipped.
            context.setKey(null);
        }

        @Override
        public void onTaskResult(Exception error) {

            // Search is allowed again and the blocked-attempt count restarts, whether the query
            // worked or not.
            canSearch = true;

            searchAttempts = 0;

            if (error == null) {

                showOrders();

            } else showMessageDialog(error.getMessage(), null);
        }
    }
}
