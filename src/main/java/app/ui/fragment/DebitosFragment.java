/*
 * Shows one client's debts as an expandable list of debts and their installments, with totals, and
 * lets the user pay open installments or view and print receipts for paid ones. setClient, reached
 * from onActivityCreated, starts LoadDebtsCallback, which fills debts, applies the stored interest
 * rate, sums totals and binds the adapter. A child click records selectedDebit and selectedGroup.
 * Payment and printing later act on these fields. The services are created lazily by
 * ensureServices before any use.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.text.TextFormat;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.data.dao.AppPreferences;
import app.ui.adapter.DebitoAdapter;
import app.ui.dialog.ParcelPaymentDialog;
import app.ui.dialog.ReceiptDetailDialog;
import app.cache.store.BufferControl;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.model.Receivable;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import app.util.ContextUtils;

import app.exception.PrinterException;
import app.listener.ParcelPaymentListener;
import app.task.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragmento de débitos
 *
 */
public class DebitosFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, 
	ParcelPaymentListener, BufferControl {
	/**
	 * View references bound in onCreateView; setClient and the load callback change layoutDebts
	 * and debtsOffText, so they rely on onCreateView having run first.
	 */
	public View layoutDebts;
	public View debtsOffText;
	public TextView clientNameText;
	public TextView overdueTotalText;
	public TextView paidTotalText;
	public TextView openTotalText;
	public TextView interestText;
	public TextView totalInterestText;
	public ExpandableListView debtsList;
	/**
	 * The single AlertDialog on screen; any previous one is dismissed before a new one replaces
	 * it, and onDestroy dismisses the last.
	 */
	public AlertDialog dialog;
	public ProgressBar progressBar;

	public Client client;
	/**
	 * Filled by LoadDebtsCallback.runInBackground and read by onTaskResult and refreshTotals;
	 * stays null until the load finishes.
	 */
	public List<Debito> debts;
	public DebitoAdapter debtsAdapter;
	/**
	 * Installment chosen by the last child click; onPaymentReceived settles it and PrintCallback
	 * prints its receipt.
	 */
	public Installment selectedDebit;
	/**
	 * Group that is collapsed and re-expanded after a payment so its rows redraw.
	 */
	public int selectedGroup;
	/**
	 * Both services are created on demand by ensureServices, so each use calls it first.
	 */
	public ReceivableSync debtRepository;
	public ReceivableService billingService;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		
		final Bundle args = getArguments();

		if(args != null) {
			// The argument may be absent; setClient handles a null client.
			final Client client = args.getParcelable(getString(R.string.key_cliente));
			setClient(client);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.contas_receber, container, false);
		layoutDebts = layout.findViewById(R.id.layout_debitos);
		debtsOffText = layout.findViewById(R.id.txt_debitos_off);
		clientNameText = layout.findViewById(R.id.text_nome_devedor);
		overdueTotalText = layout.findViewById(R.id.text_total_atrasadas);
		paidTotalText = layout.findViewById(R.id.text_total_pagas);
		openTotalText = layout.findViewById(R.id.text_total_abertas);
		interestText = layout.findViewById(R.id.text_juros);
		totalInterestText = layout.findViewById(R.id.text_total_juros);
		debtsList = layout.findViewById(R.id.expandable);
		progressBar = layout.findViewById(R.id.progress);

		debtsList.setOnChildClickListener(this);

		//Icone cursor
		final TypedArray style = getActivity().getTheme().obtainStyledAttributes
				(new int[]{android.R.attr.expandableListViewStyle});
		final TypedArray groupIndicator = getActivity().getTheme().obtainStyledAttributes
				(style.getResourceId(0, 0), new int[]{android.R.attr.groupIndicator});
		Drawable groupIndicatorDrawable = groupIndicator.getDrawable(0);
		debtsList.setGroupIndicator(groupIndicatorDrawable);
		style.recycle();
		groupIndicator.recycle();

		return layout;
	}
	
	@Override
	public void onDestroy() {
		// Dismisses the open dialog so it does not outlive the fragment's window.
		if(dialog != null)
			dialog.dismiss();
		
		super.onDestroy();
	}
	
	@Override
	public void flush() {
		try {
			// Starts the print task; if starting it throws, the printer connection error is shown.
			executeTask(new PrintCallback(), getString(R.string.imprimindo));
		} catch(Exception e) {
			showMessage(R.string.erro_conectar_impressora);
		}
	}

	@Override
	public void onResume() {
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		selectedGroup = groupPosition;
		selectedDebit = (Installment) debtsAdapter.getChild(groupPosition, childPosition);

		final Context context = getActivity();
		// The first-installment setting defaults to true when it was never stored.
		final SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.persistencia_auto), Context.MODE_PRIVATE);
		final boolean isFirst = pref.getBoolean(context.getString(R.string.key_primeira_parcela), true);

		final boolean isPaid = selectedDebit.paid;

		if(isPaid) {
			ensureServices();

			// The paid installment's receipt is looked up; when none is found the click shows
			// nothing.
			final Receivable receivable = billingService.findById(selectedDebit);

			if(receivable != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.selecione);

				// The copy number is the receipt's sequence plus one, e.g. sequence 1 gives
				// "Imprimir a 2ª via do recibo".
				final String numVia = TextFormat.newBuilder("Imprimir a ")
						.append(receivable.sequence + 1)
						.append("ª via do recibo")
						.toString();

				final String[] items = new String[] {"Detalhes", numVia};
				builder.setItems(items, (dialog, item) -> {
					dialog.cancel();

					// The item index matches the order of the items array: 0 opens the details
					// dialog, 1 starts printing.
					switch(item) {
						case 0:
							final Bundle args = new Bundle();
							args.putParcelable(getString(R.string.key_recebimento), receivable);

							final FragmentManager fragmentManager = getParentFragmentManager();
							ReceiptDetailDialog receiptDetailDialog = new ReceiptDetailDialog();
							receiptDetailDialog.setArguments(args);

							//Bloqueio de orientação se o fragmento de clientes estiver carregado
							final Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_clientes));
							// Orientation is locked only while the client list fragment is loaded
							// in the same manager.
							if(fragment != null)
								receiptDetailDialog.lockOrientation = true;

							receiptDetailDialog.show(fragmentManager, getString(R.string.dialog_detalhes_recebimento));
							break;
						case 1:
							checkBluetooth(this);
							break;
					}
				});

				if(this.dialog != null)
					this.dialog.dismiss();

				this.dialog = builder.create();
				this.dialog.show();
			}
		} else {
			Installment installment = selectedDebit;

			// Seleciona a primeira parcela em aberto do grupo
			if(isFirst) {
				final int childCount = debtsAdapter.getChildrenCount(groupPosition);
				int i = 0;
				for(; i<childCount ; i++) {
					installment = (Installment) debtsAdapter.getChild(groupPosition, i);
					if(!installment.paid)
						break;
				}

				if(i >= childCount)
					return false;
				selectedDebit = installment;
			}

			openPaymentDialog(installment);
		}

		// Returns false in every branch, so the click is reported as not consumed.
		return false;
	}

	@Override
	public void reset() {
		
	}
	
	/**
	 * Callback executado após o recebimento informado pelo usuário
	 */
	@Override
	public void onPaymentReceived(Receivable receivable) {
		ContextUtils.showToast(getActivity(), "Recebimento efetuado!");
		// Marks the installment settled, then collapses and expands the group to redraw its
		// children.
		selectedDebit.settleWith(receivable);
		debtsList.collapseGroup(selectedGroup);
		debtsList.expandGroup(selectedGroup);

		ensureServices();
		checkConnectionAndSync();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.deseja_imprimir_recibo);
		builder.setPositiveButton(R.string.sim, (dialog, which) -> {
			ensureServices();
			checkBluetooth(this);
		});
		// The negative answer only closes the dialog, since onNegativeClick does nothing.
		builder.setNegativeButton(R.string.nao, this::onNegativeClick);

		if(dialog != null)
			dialog.dismiss();

		dialog = builder.create();
		dialog.show();

		// Totals are recomputed after the settlement so the summary matches the list.
		refreshTotals();
	}

	/**
	 * Callback de negação do diálogo de confirmação de impressão
	 */
	public void onNegativeClick(DialogInterface dialog, int which) {
		
	}

	/**
	 * Atualiza os totais calculados
	 */
	public final void refreshTotals() {
		// Does nothing until both the client and the loaded debts exist.
		if(debts != null && client != null) {
			ensureServices();

			double openTotal = 0;
			double interestTotal = 0;
			double overdueTotal = 0;

			final List<Installment> openInstallments = new ArrayList<>();

			for(Debito debito : debts) {
				for(Installment installment : debito.installments) {
					final Receivable receivable = billingService.findById(installment);

					// An unpaid installment adds its full principal and interest. A paid one adds
					// its receipt's balance and remaining amount only when that receipt is
					// underpaid. Overdue principal is added for any installment whose isOverdue
					// holds, paid or not.
					if(!installment.paid) {
						openTotal += installment.principal;
						interestTotal += installment.interest;

						openInstallments.add(installment);
					} else if(receivable != null && receivable.isUnderpaid()) {
						openTotal += receivable.getBalance();
						interestTotal += receivable.getRemaining();
					}

					if(installment.isOverdue())
						overdueTotal += installment.principal;
				}
			}

			// Both client lists get the same list of unpaid installments.
			client.openInstallments = openInstallments;
			client.installments = openInstallments;
			client.openTotal = openTotal;
			client.interestTotal = interestTotal;

			final double paidTotal = billingService.totalByClient(client);

			clientNameText.setText(client.name);

			TextFormat.setNumberText(overdueTotal, TextFormat.newBuilder("R$"), overdueTotalText);
			TextFormat.setNumberText(paidTotal, TextFormat.newBuilder("R$"), paidTotalText);
			TextFormat.setNumberText(openTotal, TextFormat.newBuilder("R$"), openTotalText);
			TextFormat.setNumberText(interestTotal, TextFormat.newBuilder("R$"), interestText);

			// The last field shows open plus interest, e.g. 100 open and 12.5 interest give 112.5.
			TextFormat.setNumberText(openTotal + interestTotal, TextFormat.newBuilder("R$"), totalInterestText);
		}
	}

	/**
	 * Passes the installment and client to the payment dialog and registers this fragment as its
	 * listener, which leads to onPaymentReceived.
	 */
	public final void openPaymentDialog(Installment selectedInstallment) {
		final Bundle args = new Bundle();
		args.putParcelable(getString(R.string.key_parcela), selectedInstallment);
		args.putParcelable(getString(R.string.key_cliente), client);

		final FragmentManager fragmentManager = getParentFragmentManager();
		ParcelPaymentDialog dialog = new ParcelPaymentDialog();
		dialog.setArguments(args);

		dialog.listener = this;

		//Bloqueio de orientação se o fragmento de clientes estiver carregado
		final Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_clientes));
		if(fragment != null)
			dialog.lockOrientation = true;

		dialog.show(fragmentManager, getString(R.string.dialog_recebimento));
	}

	/**
	 * Método que seta o cliente
	 */
	public void setClient(Client client) {
		this.client = client;
		// Both panels stay hidden until the load result decides which one to show.
		layoutDebts.setVisibility(View.GONE);
		debtsOffText.setVisibility(View.GONE);
		
		// Without a client, the activity is finished when no client list fragment is hosting this
		// screen.
		if(client == null) {
			final Fragment fragment = getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_clientes));
			if(fragment == null)
				getActivity().finish();
					
			return;
		}

		ensureServices();
		checkOnStart = false;
		// Loads the debts through LoadDebtsCallback, tied to the progress view id.
		executeTaskById(new LoadDebtsCallback(), R.id.progress);
	}

	/**
	 * Callback da impressora bluetooth
	 *
	 */
	public class PrintCallback implements TaskCallback {
		@Override
		public void onTaskResult(Exception exception) {
			// Success shows a message. A PrinterException shows its own message in a dialog. Any
			// other exception asks the user to turn on Bluetooth.
			if(exception == null) {
				showMessage(R.string.impressao_sucesso);
			} else if(exception instanceof PrinterException) {
				final String message = exception.getMessage();
				showMessageDialog(message, null);
			} else {
				showMessage(R.string.ative_bluetooth);
			}
		}

		@Override
		public void runInBackground() throws IOException {
			final ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();
			// Fetches the receipt for selectedDebit again and sends it to the application's
			// printer.
			final Receivable receivable = billingService.findById(selectedDebit);
			billingService.sendOne(application.getPrinter(), receivable, client);
		}
	}
	
	/**
	 * Callback de progresso do carregador de débitos
	 *
	 */
	public class LoadDebtsCallback implements TaskCallback {
		@Override
		public void onTaskResult(Exception exception) {
			// The client list fragment's presence decides whether an empty or failed load finishes
			// the activity.
			Fragment clientFragment = getParentFragmentManager().findFragmentByTag(getString(R.string.fragment_clientes));
			
			if(exception == null) {
				// A null or empty result shows the no-debts text and a toast. The toast appears
				// before the activity may be finished.
				if(debts == null || debts.isEmpty()) {
					layoutDebts.setVisibility(View.GONE);
					debtsOffText.setVisibility(View.VISIBLE);
					
					final String message = getString(R.string.cliente_sem_debitos);
					ContextUtils.showToast(getActivity(), message);
					
					if(clientFragment == null)
						getActivity().finish();
					
					return;
				} else {
					layoutDebts.setVisibility(View.VISIBLE);
					debtsOffText.setVisibility(View.GONE);
				}
				
				// The stored interest rate is applied to each installment before the totals are
				// summed, because refreshTotals reads installment.interest.
				final double interest = AppPreferences.getInterest(getActivity());

				for(Debito debito : debts) {
					double debitoPrincipalTotal = 0;
					double debitoInterestTotal = 0;

					final List<Installment> installments = debito.installments;

					if(installments != null) {
						for(Installment installment : installments) {
							installment.applyInterest(interest);

							debitoPrincipalTotal += installment.principal;
							debitoInterestTotal += installment.interest;
						}
					}

					// A debt's total is the sum of its installments' principals only.
					debito.total = debitoPrincipalTotal;
				}

				refreshTotals();
				
				// The adapter is built only after interest is applied, so the rows show updated
				// values.
				debtsAdapter = new DebitoAdapter(getActivity(), debts);
				debtsList.setAdapter(debtsAdapter);
			} else {
				ContextUtils.showToast(getActivity(), exception.getMessage());
				
				if(clientFragment == null)
					getActivity().finish();
			}
		}

		@Override
		public void runInBackground() {
			// Replaces the debts field with the client's debts; onTaskResult reads it afterwards.
			debts = debtRepository.listByClient(client);
		}
	}
	
	/**
	 * Creates each service once; later calls keep the existing instances.
	 */
	public final void ensureServices() {
		if(debtRepository == null)
			debtRepository = new ReceivableSync(getActivity());

		if(billingService == null)
			billingService = new ReceivableService(getActivity());
	}
}
