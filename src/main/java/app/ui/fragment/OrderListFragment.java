/*
 * Shows a vertical list of orders passed in through the fragment arguments and reacts to taps on
 * them. On a two-pane layout a tap opens the order's items in a sibling fragment, loading them in
 * the background first when they are empty; on a phone, or on a long press, an options dialog
 * appears instead. The fragment is its own background task: runInBackground loads items for
 * selectedOrder, and onTaskResult then either opens the items or resumes the option picked
 * earlier. Printing is started through checkBluetooth with this fragment as the BufferControl, and
 * flush runs PrintOrderTask; copying runs CopyOrderTask and then offers to edit the copy.
 * selectedOrder is the state the dialogs and tasks read, and it is saved and restored across
 * recreation.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.store.BufferControl;
import app.data.dao.AppPreferences;
import app.model.Order;
import app.model.Product;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.ui.adapter.PedidoAdapter;
import app.ui.dialog.ObservationDialog;

import app.util.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.ListaItensPedido;
import com.brivono.sysmobile.view.activity.PedidoFragment;
import com.brivono.sysmobile.view.activity.PedidoTab;

import app.exception.PrinterException;
import app.exception.SyncException;
import app.listener.ClienteClickListener;
import app.task.TaskCallback;
import app.util.RecyclerItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderListFragment extends BaseFragment implements ClienteClickListener, BufferControl, TaskCallback {
	public RecyclerView recyclerView;
	/**
	 * Set from the arguments in onActivityCreated; click positions index straight into this list.
	 */
	public List<Order> orders;
	/**
	 * Order last tapped; the background tasks and the option handlers all work on it.
	 */
	public Order selectedOrder;
	public OrderService orderService;
	/**
	 * Labels shown in the options dialog, rebuilt each time because "Ver itens" exists only on the
	 * phone layout, so the same label has a different index per layout.
	 */
	public String[] options;
	/**
	 * Index into options of the last entry picked, kept so handleSelectedOption can resume once
	 * the items have loaded.
	 */
	public int selectedIndex;
	/**
	 * True only while an item load started by a two-pane tap is running, so onTaskResult opens the
	 * items instead of running an option.
	 */
	public boolean pendingOpenItems;
	/**
	 * Both dialogs are kept so they can be dismissed before being replaced and in onDestroy.
	 */
	public AlertDialog optionsDialog;
	public AlertDialog confirmDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recycler_view, container, false);

		recyclerView = rootView.findViewById(R.id.recycler_view);

		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		// This fragment receives the taps as the ClienteClickListener.
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, this));
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * orderService starts null, so every path that uses it calls this first.
	 */
	public final void ensureOrderService() {
		if(orderService == null)
			orderService = new OrderService(getActivity());
	}

	@Override
	public void onItemClick(View view, int position) {
		selectedOrder = orders.get(position);

		// A missing layout_left means the single-pane layout, where a tap shows the options
		// instead of opening items.
		if (getActivity().findViewById(R.id.layout_left) == null) {
			showOptionsDialog();
			return;
		}

		// Items not loaded yet: the flag makes onTaskResult open them once loadOrderItems
		// finishes.
		if (selectedOrder.items == null || selectedOrder.items.isEmpty()) {
			pendingOpenItems = true;
			loadOrderItems();
			return;
		}
		openOrderItems();
	}

	@Override
	public void onItemLongClick(View view, int position) {
		selectedOrder = orders.get(position);
		showOptionsDialog();
	}

	@Override
	public void onTaskResult(Exception ex) {
		String message = null;
		if (ex == null) {
			// Even after a successful load the items can be empty; then a message naming the
			// order's storeCode is shown instead of continuing.
			if (selectedOrder.items != null && !selectedOrder.items.isEmpty()) {
				if (pendingOpenItems) {
					pendingOpenItems = false;
					openOrderItems();
					return;
				}
				handleSelectedOption();
				return;
			}
			message = "Não foi encontrado os itens do pedido " + selectedOrder.storeCode + "!";
		} else {
			message = ex.getMessage();
		}
		showMessageDialog(message, null);
	}

	@Override
	public void runInBackground() throws Exception {
		// orderService was created by loadOrderItems before the task started.
		orderService.loadOrderItems(selectedOrder);
	}

	@Override
	public void reset() {

	}

	@Override
	public void flush() {
		try {
			ensureOrderService();
			// checkOnStart is cleared before the print task starts.
			checkOnStart = false;
			executeTask(new PrintOrderTask(), getString(R.string.imprimindo_pedido));
		} catch (PrinterException ex) {
			showMessageDialog(ex.getMessage(), null);
		} catch (Exception ex) {
			// Any failure other than a PrinterException is reported as Bluetooth needing to be
			// switched on.
			showMessage(R.string.ative_bluetooth);
		}
	}

	public final void openOrderItems() {
		// Nothing happens when no fragment carries the items tag.
		PedidoItensFragment fragment = (PedidoItensFragment) getParentFragmentManager()
				.findFragmentByTag(getString(R.string.fragment_pedido_itens));
		if (fragment != null)
			fragment.showItems(selectedOrder, true, false);
	}

	/**
	 * Sends selectedOrder to the application's printer and only reports success or a generic
	 * error.
	 */
	public class PrintOrderTask implements TaskCallback {
		@Override
		public void runInBackground() throws IOException {
			ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
			orderService.shareOrder(app.getPrinter(), selectedOrder, null);
		}

		@Override
		public void onTaskResult(Exception ex) {
			showMessage(((ex == null) ? R.string.impressao_sucesso : R.string.erro_impressao));
		}
	}
	
	public final void loadOrderItems() {
		// Offline stops here, before the service or connection settings are touched.
		if (!ContextUtils.isOnline(getActivity())) {
			showConnectionError();
			return;
		}
		ensureOrderService();
		try {
			// Throws SyncException when no connection is configured; its message is shown in a
			// dialog.
			AppPreferences.checkConnectionConfigured(getActivity());
			startTaskForResult(this, getString(R.string.aguarde));
		} catch (SyncException e) {
			showMessageDialog(e.getMessage(), null);
		}
	}

	public final void showOptionsDialog() {
		// Cleared so that a load started from this dialog ends in handleSelectedOption rather than
		// opening items.
		pendingOpenItems = false;
		boolean phoneLayout = (getActivity().findViewById(R.id.layout_left) == null);
		List<String> items = new ArrayList<>();
		if (phoneLayout) {
			items.add("Ver itens");
		}
		items.add("Ver observação");
		items.add("Compartilhar");
		items.add("Copiar");
		items.add("Imprimir");
		options = new String[items.size()];
		for (int i = 0; i < options.length; i++)
			options[i] = items.get(i);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.selecione);
		// Example: on a phone options is Ver itens, Ver observação, Compartilhar, Copiar,
		// Imprimir, so Copiar has index 3; on two-pane it has index 2.
		builder.setItems(options, (dialog, which) -> {
			selectedIndex = which;
			ensureOrderService();
			// The observation needs no items and opens read-only, since observacao_editavel is
			// false.
			if (options[which].equals("Ver observação")) {
				Bundle bundle = new Bundle();
				bundle.putParcelable(getString(R.string.key_pedido), selectedOrder);
				bundle.putBoolean(getString(R.string.observacao_editavel), false);
				ObservationDialog observationDialog = new ObservationDialog();
				observationDialog.setArguments(bundle);
				observationDialog.show(getParentFragmentManager(), getString(R.string.dialog_observacao));
				return;
			}
			// The other options need the items; after loading, onTaskResult calls
			// handleSelectedOption with the stored selectedIndex.
			if (selectedOrder.items == null || selectedOrder.items.isEmpty()) {
				loadOrderItems();
				return;
			}
			handleSelectedOption();
		});
		if (optionsDialog != null) {
			optionsDialog.dismiss();
		}
		optionsDialog = builder.create();
		optionsDialog.show();
	}

	public final void handleSelectedOption() {
		int optionIndex;
		// Maps the label to a fixed code so the action does not depend on its position; "Ver
		// observação" maps to -1 and does nothing here. Example: options[3] "Copiar" on a phone
		// gives code 2.
		switch (options[selectedIndex]) {
		case "Ver itens":
			optionIndex = 0;
			break;
		case "Compartilhar":
			optionIndex = 1;
			break;
		case "Copiar":
			optionIndex = 2;
			break;
		case "Imprimir":
			optionIndex = 3;
			break;
		default:
			optionIndex = -1;
		}
		switch (optionIndex) {
		case 0:
			Intent intent = new Intent(getActivity(), ListaItensPedido.class);
			intent.putExtra(getString(R.string.key_origem), getString(R.string.view_activity_ListaPedido));
			intent.putExtra(getString(R.string.key_pedido), selectedOrder);
			startIntent(intent);
			break;
		case 1:
			if (getActivity() != null) {
				ensureOrderService();
				Intent shareIntent = orderService.buildShareIntent(selectedOrder, null, true);
				if (shareIntent != null) {
					Intent chooser = Intent.createChooser(shareIntent, "Compartilhar venda com o cliente");
					// The chooser starts only if some activity can take the share intent.
					if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(chooser);
					}
				}
			}
			break;
		case 2:
			AlertDialog copyConfirm;
			// A non-empty products list is shown as products missing from the app and no copy is
			// offered; only an empty list leads to the copy confirmation.
			if (selectedOrder.products == null || selectedOrder.products.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Copiar pedido?");
				builder.setMessage("O valor total do novo pedido pode mudar, devido a possíveis atualizações dos preços.");
				builder.setPositiveButton(R.string.sim, (dialog, which) -> {
					// Copying needs a collaborator and a last order id; otherwise an
					// order-not-started message is shown.
					if (AppPreferences.hasCollaborator(getActivity()) && AppPreferences.hasLastOrderId(getActivity())) {
						startTaskForResult(new CopyOrderTask(), getString(R.string.aguarde));
					} else {
						showMessage(R.string.erro_pedido_nao_iniciado);
					}
				});
				builder.setNegativeButton(R.string.nao, null);
				if (confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				copyConfirm = builder.create();
			} else {
				StringBuilder msg = new StringBuilder("Produtos não encontrados no aplicativo:");
				for (Product product : selectedOrder.products) {
					msg.append("\n").append(product.id).append(" - ").append(product.normalizedName);
				}
				
				AlertDialog.Builder warningBuilder = new AlertDialog.Builder(requireActivity());
				warningBuilder.setTitle("Não é possível copiar");
				warningBuilder.setMessage(msg.toString());
				warningBuilder.setPositiveButton(R.string.ok, (dialog, which) -> dismissConfirmDialog());
				dismissConfirmDialog();
				copyConfirm = warningBuilder.create();
			}
	
			confirmDialog = copyConfirm;
			confirmDialog.show();
			break;
		case 3:
			// Printing continues through checkBluetooth with this fragment as the BufferControl.
			checkBluetooth(this);
		}
	}

	/**
	 * Creates a copy of selectedOrder in the background and, on success, offers to edit it through
	 * confirmEditOrder.
	 */
	public class CopyOrderTask implements TaskCallback {
		public Order copiedOrder;
		
		public CopyOrderTask() {
			initOrderService(OrderListFragment.this);
		}

		@Override
		public void runInBackground() throws Exception {
			// The constructor already ensured orderService, so it is set here.
			copiedOrder = orderService.createOrderCopy(selectedOrder);
		}

		@Override
		public void onTaskResult(Exception ex) {
			if (ex == null) {
				ContextUtils.showToast(getActivity(), "Pedido copiado com sucesso!");
				onOrderCopied(OrderListFragment.this, copiedOrder);
			} else {
				ContextUtils.showToast(getActivity(), ex.getMessage());
			}
		}
	}

	/**
	 * On yes, marks the order ended, makes it the application's current order with selected index
	 * -1, then checks in order: collaborator and session, products, payment forms. Each failed
	 * check throws an Exception whose message is shown in a dialog, so no editor is opened.
	 */
	public final void confirmEditOrder(Order order) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Deseja editar o pedido agora?");
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.sim, (dialog, which) -> {
			ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
			order.status = Order.OrderStatus.endedStatus;
			app.setPedido(order);
			app.setSelectedIndex(-1);

			Context context = getActivity();
			try {
				boolean hasCollaborator = AppPreferences.hasCollaborator(context);
				boolean sessionStarted = AppPreferences.hasLastOrderId(context);
				if (hasCollaborator && sessionStarted) {
					if (!new ProductService(context).hasProducts()) {
						throw new Exception(context.getString(R.string.nenhum_produto));
					}
					if (!new PaymentFormSync(context).hasPaymentForms()) {
						throw new Exception(context.getString(R.string.nenhuma_forma_pagamento));
					}
					// Tablets get PedidoFragment, phones PedidoTab.
					Intent intent = new Intent(getActivity(),
							ContextUtils.isTablet(context) ? PedidoFragment.class : PedidoTab.class);
					intent.putExtra(getString(R.string.key_origem), getString(R.string.view_activity_ListaPedido));
					intent.putExtra(getString(R.string.key_cliente), order.client);
					startIntent(intent);
				} else {
					throw new Exception(context.getString(R.string.erro_pedido_nao_iniciado));
				}
			} catch (Exception e) {
				showMessageDialog(e.getMessage(), null);
			}
		});
		builder.setNegativeButton(R.string.nao, (dialog, which) -> dismissConfirmDialog());
		
		dismissConfirmDialog();
		confirmDialog = builder.create();
		confirmDialog.show();
	}

	public final void dismissConfirmDialog() {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			orders = args.getParcelableArrayList(getString(R.string.key_pedidos));
			// A null or empty list shows a no-records message and leaves the list without an
			// adapter.
			if(orders != null && !orders.isEmpty()) {
				PedidoAdapter adapter = new PedidoAdapter(getActivity(), orders);
				recyclerView.setAdapter(adapter);
			} else {
				showMessage(R.string.nenhum_registro);
			}
		}
		
		if(savedInstanceState != null)
			selectedOrder = savedInstanceState.getParcelable(getString(R.string.key_pedido));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under key_pedido so onActivityCreated can restore selectedOrder.
		outState.putParcelable(getString(R.string.key_pedido), selectedOrder);
	}

	@Override
	public void onDestroy()
	{
		// Both dialogs are closed so none stays open after the fragment is destroyed.
		if (optionsDialog != null) {
			optionsDialog.dismiss();
		}
		dismissConfirmDialog();
		super.onDestroy();
	}

	/**
	 * Lets CopyOrderTask make sure the fragment's orderService exists before it runs.
	 */
	public static void initOrderService(OrderListFragment fragment) {
		fragment.ensureOrderService();
	}

	/**
	 * Passes the copied order on to the edit confirmation.
	 */
	public static void onOrderCopied(OrderListFragment fragment, Order copied) {
		fragment.confirmEditOrder(copied);
	}

}
