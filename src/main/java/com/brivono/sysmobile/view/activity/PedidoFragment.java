/*
 * Activity for building and closing one sales order. The order being built is kept on the
 * ApplicationSysMobile application object, where its fragments can reach it. The left pane
 * switches between order details, product search and the client list, while the right pane holds
 * the item list. Finishing saves the order, clears the current order, then runs an optional
 * payment dialog, an optional print with an optional second copy, and finally askNewPedido, which
 * either starts a new order for the same client or shares the order and closes. While that print
 * chain runs, the imprimindo flag blocks navigation and the menu actions.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.store.BufferControl;
import app.cache.store.PageCallback;
import app.data.dao.AppPreferences;
import app.orders.OrderService;
import app.orders.PrinterConnection;
import app.orders.ProductService;
import app.activity.ConnectActivity;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.PaymentDialog;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.OrderDetailsFragment;
import app.ui.fragment.OrderItemsFragment;
import app.ui.fragment.ProductSearchFragment;

import app.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;

import app.model.Client;
import app.model.Order;
import app.model.Order.OrderStatus;
import app.model.OrderItem;
import app.model.Product;
import app.model.Receivable;
import app.exception.PrinterException;
import app.task.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the print-chain callbacks (TaskCallback, BufferControl, DisconnectListener) for the
 * first copy, and also as the message-dialog and payment-page callback. Printing the second copy
 * goes through SecondCopyPrintListener instead.
 */
public class PedidoFragment extends ConnectActivity
		implements TaskCallback, BufferControl, MessageDialog.DismissListener,
		View.OnClickListener, PrinterConnection.DisconnectListener,
		PageCallback {

	/**
	 * Created lazily by initService; stays null until a path that needs it calls initService or
	 * ensurePedidoService.
	 */
	public OrderService pedidoService;
	public FloatingActionButton fab;
	/**
	 * The order just saved by the finish confirmation. Payment, printing, sharing and askNewPedido
	 * read it after the application's current order has been cleared.
	 */
	public Order pedido;
	/**
	 * Set true when the user agrees to print and cleared only in askNewPedido. While it is true,
	 * the FAB, change-client, finish and cancelarPedido only show a toast.
	 */
	public boolean imprimindo;
	/**
	 * Receivable handed over by onPage. It stays null if no payment step ran, and is passed to
	 * shareOrder as is.
	 */
	public Receivable dadosImpressao;
	/**
	 * The single alert this activity tracks. Every builder site dismisses the previous one before
	 * creating its own.
	 */
	public AlertDialog dialog;

	/**
	 * Plural only above one item, and null items count as zero: 0 gives "Pedido com 0 item", 1
	 * gives "Pedido com 1 item", 3 gives "Pedido com 3 itens".
	 */
	public void updateSubtitle() {
		if (getSupportActionBar() == null){
			return;
		}

		ApplicationSysMobile app = (ApplicationSysMobile) this.getApplication();
		if (app.getPedido() == null){
			getSupportActionBar().setSubtitle(R.string.key_pedido);
		} else {
			int qtd = app.getPedido().items == null ? 0 : app.getPedido().items.size();
			getSupportActionBar().setSubtitle("Pedido com " + qtd + (qtd > 1 ? " itens" : " item"));
		}
	}

	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		OrderDetailsFragment detailsFragment = (OrderDetailsFragment) fm.findFragmentByTag(this.getString(R.string.fragment_left));
		// Product search and the client list replace details in the left pane under their own
		// tags. From either of them, back restores details with the current order's client instead
		// of leaving; only from details does back lead to cancelarPedido.
		if (detailsFragment == null || detailsFragment.isDetached()){
			Order order = ((ApplicationSysMobile) this.getApplication()).getPedido();

			Bundle b = new Bundle();
			b.putParcelable(this.getString(R.string.key_cliente), order.client);

			detailsFragment = new OrderDetailsFragment();
			detailsFragment.setArguments(b);

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.pedido_left, detailsFragment, this.getString(R.string.fragment_left));
			ft.commit();
		} else {
			cancelarPedido();
		}
	}

	@Override
	public void onClick(View v) {
		if (imprimindo){
			ContextUtils.showToast(this, R.string.imprimindo);
			return;
		}

		if (v == fab){
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(PedidoFragment.this.getString(R.string.fragment_produtos));
			// An already open search fragment is kept, so tapping the FAB again does nothing.
			if (f == null){
				ApplicationSysMobile app =
						(ApplicationSysMobile) PedidoFragment.this.getApplication();
				app.setPedido(app.getPedido());

				f = new ProductSearchFragment();
				Bundle b = new Bundle();
				b.putString(PedidoFragment.this.getString(R.string.key_origem), getLocalClassName());
				f.setArguments(b);

				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.pedido_left, f, PedidoFragment.this.getString(R.string.fragment_produtos));
				ft.commit();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Fragment f;
		super.onCreate(savedInstanceState);
		this.setContentView(getLayout());

		fab = findViewById(R.id.fab);
		ContextUtils.label(fab, findViewById(R.id.text_fab));
		fab.setOnClickListener(this);

		Toolbar tb = findViewById(R.id.toolbar);
		tb.setTitle(R.string.app_name);
		tb.setSubtitle(R.string.key_pedido);
		setSupportActionBar(tb);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();

		// Panes and order are built only when no fragment sits under the left tag, which is first
		// creation. On recreation the fragment manager restores the existing panes.
		f = fm.findFragmentByTag(this.getString(R.string.fragment_left));
		if (f == null){
			f = new OrderDetailsFragment();

			Fragment items = new OrderItemsFragment();

			// The details pane receives every intent extra, including the client under
			// key_cliente.
			f.setArguments(getIntent().getExtras());

			showPanes(f, items);

			ApplicationSysMobile app = (ApplicationSysMobile) PedidoFragment.this.getApplication();
			// An order already held by the application is kept; a new one is made only when none
			// exists, with a null client if there are no extras.
			if (app.getPedido() == null){
				Bundle b = getIntent().getExtras();
				Client cli = null;
				if (b != null){
					cli = b.getParcelable(this.getString(R.string.key_cliente));
				}
				initService();
				try {
					Order order = pedidoService.newOrder(cli);
					app.setPedido(order);
				} catch (Exception exp){
					showProgress(exp.getMessage());
				}
			}
		}
	}

	public int getLayout() {
		return R.layout.pedido_fragment;
	}

	// Painel do pedido à esquerda e dos itens à direita
	public void showPanes(Fragment details, Fragment items) {
		// Uses add rather than replace, so both containers must be empty; it is called only from
		// the first-creation branch.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.add(R.id.pedido_left, details, this.getString(R.string.fragment_left));

		ft.add(R.id.pedido_right_generic, items, this.getString(R.string.fragment_right));

		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		this.getMenuInflater().inflate(R.menu.menu_gerenciar_pedido, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, known or not.
		super.onOptionsItemSelected(item);

		if (item != null){
			final ApplicationSysMobile app =
					(ApplicationSysMobile) PedidoFragment.this.getApplication();

			switch (item.getItemId()) {
				// The Up arrow goes straight to cancelarPedido, even when the left pane shows
				// search or clients.
				case android.R.id.home:
					cancelarPedido();
					break;
				case R.id.menu_alterar_cliente: {
					if (imprimindo){
						ContextUtils.showToast(this, R.string.imprimindo);
						break;
					}

					FragmentManager fm = getSupportFragmentManager();
					ClientesFragment clientes = (ClientesFragment) fm.findFragmentByTag(this.getString(R.string.fragment_clientes));
					if (clientes == null){
						app.setPedido(app.getPedido());

						clientes = new ClientesFragment();
						Bundle b = new Bundle();
						b.putString(this.getString(R.string.key_origem), getLocalClassName());
						clientes.setArguments(b);

						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.pedido_left, clientes, this.getString(R.string.fragment_clientes));
						ft.commit();
					}
					break;
				}
				case R.id.menu_finalizar: {
					if (imprimindo){
						ContextUtils
								.showToast(this, R.string.imprimindo);
						break;
					}

					final Order order = app.getPedido();

					if (order == null) {
						// Passes this as dismiss listener, so closing the message ends the
						// activity through onMessageDismissed.
						showMessageWithCallback("Não há pedido em aberto!", this);
					} else {
						if (!order.hasItems()) {
							showMessageRes(R.string.insira_itens_pedido);
						} else {
							// Totals are recalculated before asking, so the saved order carries
							// current values.
							order.recalculateTotals();

							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
							dialogBuilder.setTitle(this.getString(R.string.app_name));
							dialogBuilder.setMessage(R.string.deseja_finalizar_pedido);

							dialogBuilder.setPositiveButton(R.string.sim, (dialog, which) -> {
								initService();

								// An ended order is one being edited: it is updated with editOrder
								// and index 0. Any other order is saved with addOrder and index 1.
								// Only an addOrder failure is caught; the lambda then returns with
								// the order still current and nothing cleared.
								if (order.isEnded()) {
									order.status = OrderStatus.openStatus;
									pedidoService.editOrder(order);
									ContextUtils.showToast(PedidoFragment.this.getBaseContext(), "O pedido Nº " + order.internalCode + " foi alterado!");
									app.setPedidoIndex(0);
								} else {
									order.status = OrderStatus.openStatus;
									try {
										pedidoService.addOrder(order);
										ContextUtils.showToast(PedidoFragment.this.getBaseContext(), "O pedido Nº " + order.internalCode + " foi finalizado!");
										app.setPedidoIndex(1);
									} catch (Exception exp) {
										showProgress(exp.getMessage());
										return;
									}
								}

								// Copied to the field before the application's order is cleared,
								// because every later step reads pedido.
								pedido = order;

								app.addItem(order);
								app.setPedido(null);

								// The payment dialog needs both receive-entry and ask-receive. Its
								// onPage then makes the same print-or-next choice as the else
								// branch here.
								if (AppPreferences.isReceiveEntryEnabled(getBaseContext()) && AppPreferences.isAskReceive(getBaseContext())) {
									Bundle b = new Bundle();
									b.putParcelable(getString(R.string.key_pedido), pedido);

									final PaymentDialog pagamento = new PaymentDialog();
									pagamento.setArguments(b);
									// Makes onPage on this activity the continuation once the
									// payment step delivers its receivable.
									pagamento.callback = PedidoFragment.this;
									pagamento.lockOrientation = false;
									pagamento.show(getSupportFragmentManager(), getString(R.string.dialog_receb_pedido));
								} else {
									if (AppPreferences.isAskPrintOrder(getBaseContext())) {
										confirmarImpressao();
									} else {
										askNewPedido();
									}
								}
							});

							dialogBuilder.setNegativeButton(R.string.nao, null);

							if (dialog != null) {
								dialog.dismiss();
							}

							dialog = dialogBuilder.create();
							dialog.show();
						}
					}

					break;
				}
			}
		}

		return true;
	}

	public final void initService() {
		if (pedidoService == null){
			pedidoService = new OrderService(this);
		}
	}

	public final void sharePedido() {
		// Sharing happens only when ask-share is on and a share intent was built. The chooser is
		// started only if some activity resolves that intent.
		if (getBaseContext() == null) return;

		if (AppPreferences.isAskShare(this)){
			initService();
			Intent shareIntent = pedidoService.buildShareIntent(pedido);
			if (shareIntent == null){
				return;
			}

			Intent chooser = Intent.createChooser(shareIntent, "Compartilhar pedido com o cliente");
			if (shareIntent.resolveActivity(getPackageManager()) != null){
				startActivity(chooser);
			}
		}
	}

	/**
	 * End of the finish chain: every print, reset and connection-lost path arrives here.
	 */
	public final void askNewPedido() {
		if (getBaseContext() == null) return;

		final ApplicationSysMobile app = (ApplicationSysMobile) PedidoFragment.this.getApplication();
		if (AppPreferences.isAskCopyOrder(this)){
			// Cleared here because the new-order choice keeps this screen open; the other outcomes
			// call finish.
			imprimindo = false;  // no meio da copia era imprimindo == true

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setMessage(R.string.deseja_criar_pedido);

			dialogBuilder.setPositiveButton(R.string.sim, (dialog, which) -> {
				initService();
				try {
					// The new order reuses the finished order's client and payment method. Sharing
					// runs in finally, so the finished order is offered for sharing whether or not
					// creation succeeded.
					Order order = pedidoService.newOrder(pedido.client, pedido.paymentMethod);
					app.setPedido(order);
					ContextUtils.showToast(PedidoFragment.this.getBaseContext(), "Adicione itens para o novo pedido.");

					// Only the item pane is reloaded; the left pane is left as it is.
					reloadPanes();
				} catch (Exception exp){
					ContextUtils.showToast(PedidoFragment.this.getBaseContext(), exp.getMessage());
				} finally {
					sharePedido();
				}
			});

			dialogBuilder.setNegativeButton(R.string.nao, (dialog, which) -> {
				sharePedido();
				finish();
			});

			if (dialog != null) {
				dialog.dismiss();
			}

			dialog = dialogBuilder.create();
			dialog.show();
		} else {
			sharePedido();
			finish();
		}
	}

	public final void confirmarImpressao() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick: yes starts printing with this as first-copy
		// listener, and no goes through reset to askNewPedido.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage("Deseja imprimir o pedido Nº " + pedido.internalCode +"?");

		dialogBuilder.setPositiveButton(R.string.sim, (dialog, which) -> {
			imprimindo = true;
			checkBluetooth(PedidoFragment.this);
		});

		dialogBuilder.setNegativeButton(R.string.nao, (dialog, which) -> reset());

		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = dialogBuilder.create();
		dialog.show();
	}

	// message dialog
	@Override
	public void onMessageDismissed(DialogFragment dialog) {
		// In this activity, only the "no open order" message passes this listener, so dismissing
		// it closes the screen.
		finish();
	}

	@Override
	public void onPage(Receivable dados) {
		// Stores the receivable for printing, then makes the same choice as a finish without
		// payment.
		dadosImpressao = dados;
		if (AppPreferences.isAskPrintOrder(getBaseContext())){
			confirmarImpressao();
		} else {
			askNewPedido();
		}
	}

	/**
	 * Prints the same way as the activity's own callbacks, but every outcome ends through
	 * finishPrintFlow. A third copy is therefore never offered.
	 */
	public class SecondCopyPrintListener
			implements TaskCallback, BufferControl, PrinterConnection.DisconnectListener {
		@Override
		public void onTaskResult(Exception e) {
			ContextUtils.showToast(PedidoFragment.this,
					(e == null) ? R.string.impressao_sucesso : R.string.erro_impressao);
			finishPrintFlow(PedidoFragment.this);
		}

		@Override
		public void reset() {
			finishPrintFlow(PedidoFragment.this);
		}

		@Override
		public void runInBackground() throws IOException {
			ApplicationSysMobile app = (ApplicationSysMobile) PedidoFragment.this.getApplication();
			// Relies on pedidoService existing; flush calls ensurePedidoService before startSync.
			pedidoService.shareOrder(app.getPrinter(), pedido, dadosImpressao);
		}

		@Override
		public void flush() {
			try {
				ensurePedidoService(PedidoFragment.this);
				// Returns once the task starts. On an exception it falls through: a
				// PrinterException shows its own message, any other shows the enable-Bluetooth
				// hint, and the flow then continues to askNewPedido.
				startSync(this, PedidoFragment.this.getString(R.string.imprimindo_pedido), this);
				return;
			} catch (PrinterException e) {
				ContextUtils.showToast(PedidoFragment.this, e.getMessage());
			} catch (Exception e) {
				ContextUtils.showToast(PedidoFragment.this, R.string.ative_bluetooth);
			}
			finishPrintFlow(PedidoFragment.this);
		}

		@Override
		public void onConnectionLost() {
			finishPrintFlow(PedidoFragment.this);
		}
	}

	@Override
	public void onConnectionLost() {
		// Losing the printer connection skips the rest of the printing.
		askNewPedido();
	}

	@Override
	public void runInBackground() throws IOException {
		ApplicationSysMobile app = (ApplicationSysMobile) PedidoFragment.this.getApplication();
		// Prints the finished order together with the receivable, which may be null.
		pedidoService.shareOrder(app.getPrinter(), pedido, dadosImpressao);
	}

	// interactive with thread
	@Override
	public void flush() {
		try {
			initService();
			// This activity serves as both the work and the result callback, so onTaskResult
			// handles the first copy.
			startSync(this, PedidoFragment.this.getString(R.string.imprimindo_pedido), this);
			return;
		} catch (PrinterException e){
			ContextUtils.showToast(PedidoFragment.this, e.getMessage());
		} catch (Exception e){
			ContextUtils.showToast(PedidoFragment.this, R.string.ative_bluetooth);
		}

		askNewPedido();
	}

	public final void cancelarPedido() {
		if (imprimindo){
			ContextUtils.showToast(this, R.string.imprimindo);
			return;
		}

		final ApplicationSysMobile app = (ApplicationSysMobile) PedidoFragment.this.getApplication();
		final Order order = app.getPedido();

		if (order == null) {
			finish();
		} else {
			// Only open orders prompt for cancellation, and ended orders get a message. Any other
			// status does nothing.
			if (OrderStatus.openStatus.equals(order.status)) {
				String msg = getString(R.string.deseja_cancelar_pedido);

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PedidoFragment.this);
				dialogBuilder.setMessage(msg);
				dialogBuilder.setCancelable(true);

				dialogBuilder.setPositiveButton(R.string.sim, (dialog, which) -> {
						dialog.cancel();
						dialog.dismiss();

						// Quantities are grouped per product by equals, so each product is saved
						// once. Example: two items of product A with 2 and 3 add 2, then 3, to the
						// first listed instance, giving +5 and one updateStock. An exception
						// returns before any updateStock, without clearing the order or finishing.
						if (order.items != null && !order.items
								.isEmpty()) { // devolve items ao estoque
							List<Product> products = new ArrayList<>();
							for (OrderItem item : order.items) {
								try {
									Product p = item.product;
									if (products.contains(p)) {
												products.get(products.indexOf(p))
														.addStock(item.quantity);
									} else {
										p.addStock(item.quantity);
										products.add(p);
									}
								} catch (Exception e) {
									showProgress(
											"Erro ao tentar devolver o produto " + item.product.id + " ao estoque!");
									return;
								}
							}

							// Atualiza quantidades em estoque dos produtos modificados
							for (Product p : products) {
								ProductService ps = new ProductService(PedidoFragment.this);
								ps.updateStock(p);
							}
						}

						// Cancela e fecha o Pedido
						app.setPedido(null);

						finish();
					});

				dialogBuilder.setNegativeButton(R.string.nao, (dialog, which) -> {
					dialog.cancel();
					dialog.dismiss();
				});

				if (dialog != null) {
					dialog.dismiss();
				}

				dialog = dialogBuilder.create();
				dialog.show();
			} else if (order.isEnded()) {
				showProgress("O pedido Nº " + order.internalCode + " está sendo editado. Deve ser finalizado!");
			}
		}
	}

	@Override
	public void onTaskResult(Exception exp) {
		// On success with ask-second-copy on, the return leaves the chain waiting on that dialog.
		// Otherwise, and on error, the chain continues through finishPrintFlow.
		if (exp == null){
			ContextUtils.showToast(this, R.string.impressao_sucesso);

			if (AppPreferences.isAskPrintOrder2(this)){
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setMessage("Deseja imprimir a 2ª via do pedido Nº " + pedido.internalCode +"?");

				dialogBuilder.setPositiveButton(R.string.sim, (dialog, which) -> {
					imprimindo = true;
					checkBluetooth(new SecondCopyPrintListener());
				});

				dialogBuilder.setNegativeButton(R.string.nao, (dialog, which) -> reset());

				if (dialog != null) {
					dialog.dismiss();
				}

				dialog = dialogBuilder.create();
				dialog.show();

				return;
			}
		} else {
			ContextUtils.showToast(this, R.string.erro_impressao);
		}

		finishPrintFlow(this);
	}

	// Recarrega os itens do novo pedido
	public void reloadPanes() {
		// Looked up by the right tag that showPanes registered.
		OrderItemsFragment items = (OrderItemsFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_right));
		if (items != null){
			items.reloadItems();
		}
	}

	/**
	 * These static helpers let SecondCopyPrintListener route back into the outer activity.
	 */
	public static void finishPrintFlow(PedidoFragment activity) {
		activity.askNewPedido();
	}

	public static void ensurePedidoService(PedidoFragment activity) {
		activity.initService();
	}

	public boolean isImprimindo() {
		return imprimindo;
	}

	@Override
	public void reset() {
		askNewPedido();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses the tracked alert so it does not outlive the activity's window.
		if (dialog != null){
			dialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the item count after fragments or other screens changed the order.
		updateSubtitle();
	}

}
