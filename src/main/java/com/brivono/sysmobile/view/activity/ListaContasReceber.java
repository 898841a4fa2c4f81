/*
 * Shows a client's open debts in a DebitosFragment and drives two printing flows from the menu: a
 * statement of the listed debts, and a receipt after a batch payment. The statement prompt calls
 * checkBluetooth with this activity as the BufferControl. flush copies the fragment's debts into
 * debitos and starts a task with this activity as TaskCallback, whose runInBackground prints them
 * through ReceivableSync. A batch payment made in ClientPaymentDialog comes back through
 * onPaymentsReceived, which stores the receivables and client and offers a receipt printed by the
 * inner ImpressaoCallback through ReceivableService. The dialog field holds whichever prompt is
 * showing, and perguntaRecibo tells the two prompts apart.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pedido.model.ReceiptPrinter2;
import app.cache.store.BufferControl;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.activity.ConnectActivity;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.fragment.DebitosFragment;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import app.exception.PrinterException;
import app.listener.ClientPaymentListener;
import app.task.TaskCallback;
import app.model.Client;
import app.model.Debito;
import app.model.Receivable;

import java.io.IOException;
import java.util.List;

public class ListaContasReceber extends ConnectActivity implements TaskCallback, ClientPaymentListener, BufferControl {
    /**
     * Filled by flush from the fragment just before the statement task starts; runInBackground
     * prints this list.
     */
    public List<Debito> debitos;
    /**
     * The prompt currently showing; each new prompt replaces it rather than stacking, and
     * onDestroy dismisses it.
     */
    public AlertDialog dialog;
    /**
     * Receivables from the last batch payment, kept for the receipt print in ImpressaoCallback.
     */
    public List<Receivable> recebimentos;
    public Client cliente;
    /**
     * False while the statement prompt is the one in dialog, and true once the receipt prompt has
     * replaced it; only the statement prompt is reopened after recreation.
     */
    public boolean perguntaRecibo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.contas_receber);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        String fragmentTag = getString(R.string.fragment_exibi_debitos);
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so a new one is added only on a fresh start; adding it again would put a second copy in
        // the layout.
        Fragment fragmentDebito = manager.findFragmentByTag(fragmentTag);

        if (fragmentDebito == null) {
            DebitosFragment instance = new DebitosFragment();
            // The fragment receives the activity's intent extras as its arguments.
            instance.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.layout, instance, fragmentTag);
            transaction.commit();
        }

        // Reopens the statement prompt if onSaveInstanceState recorded it as showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(getString(R.string.key_dialog_imprimir)))
                perguntarImprimirExtrato();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The receipt prompt is left out because recebimentos and cliente are not saved in the
        // bundle.
        if (dialog != null && dialog.isShowing() && !perguntaRecibo)
            outState.putBoolean(getString(R.string.key_dialog_imprimir), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_debito, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item == null) return true;
        int messageId;
        // Every branch ends by returning true, so the menu event is always reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_imprimir_debito:
                perguntarImprimirExtrato();
                break;
            case R.id.menu_lote:
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
                if (fragment != null) {
                    DebitosFragment debitosFragment = (DebitosFragment) fragment;
                    Client cliente = debitosFragment.client;
                    // Default message for a missing client. It is overwritten when a client exists
                    // but has no debts, and skipped when the dialog opens. Example: a null client
                    // shows selecione_cliente_recebimento; a client without debts shows
                    // cliente_sem_debitos.
                    messageId = R.string.selecione_cliente_recebimento;
                    if (cliente != null) {
                        if (cliente.hasDebts()) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(getString(R.string.key_cliente), cliente);
                            // This local dialog shadows the field, so the payment dialog is not
                            // tracked in this.dialog; its result arrives through
                            // onPaymentsReceived because the listener is this activity.
                            ClientPaymentDialog dialog = new ClientPaymentDialog();
                            dialog.setArguments(bundle);
                            dialog.listener = this;
                            // Orientation is locked in the dialog only when a fragment tagged as
                            // the client list is also present.
                            if (manager.findFragmentByTag(getString(R.string.fragment_clientes)) != null)
                                dialog.lockOrientation = true;
                            dialog.show(manager, getString(R.string.dialog_recebimento_lote));
                            // Leaves the switch before showMessageRes, so a successful open shows
                            // no message.
                            break;
                        } else messageId = R.string.cliente_sem_debitos;
                    }
                    showMessageRes(messageId);
                }
                break;
        }
        return true;
    }

    public final void perguntarImprimirExtrato() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.deseja_imprimir_extrato);
        dialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkBluetooth(ListaContasReceber.this);
            }
        });
        dialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reset();
            }
        });
        // Dismissing the previous prompt first keeps at most one prompt on screen.
        if (this.dialog != null) this.dialog.dismiss();
        this.dialog = dialog.create();
        this.dialog.show();
        // Marks the showing prompt as the statement prompt for onSaveInstanceState.
        perguntaRecibo = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public void reset() {

    }

    @Override
    public void onTaskResult(Exception e) {
        int messageId = R.string.impressao_sucesso;
        if (e != null) {
            // A PrinterException carries its own message, which is shown through showProgress. Any
            // other failure is reported as Bluetooth not being on, and no error means success.
            if (e instanceof PrinterException) {
                showProgress(e.getMessage());
                return;
            }
            messageId = R.string.ative_bluetooth;
        }
        showMessageRes(messageId);
    }

    @Override
    public void runInBackground() throws IOException {
        ApplicationSysMobile application = (ApplicationSysMobile) getApplication();
        ReceivableSync sync = new ReceivableSync(this);
        ReceiptPrinter2 printer = application.getPrinter();
        // Prints whatever flush placed in debitos; an IOException is thrown to the caller.
        sync.printReceivables(printer, debitos);
    }

    @Override
    public void flush() {
        FragmentManager managerDebito = getSupportFragmentManager();
        Fragment fragmentDebito = managerDebito.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
        // If the fragment is missing, debitos keeps its previous value and the task still starts.
        if (fragmentDebito != null) {
            debitos = ((DebitosFragment) fragmentDebito).debts;

            // A null debt list stops here with the no-debts message instead of starting a print.
            if (debitos == null) {
                showMessageRes(R.string.cliente_sem_debitos);
                return;
            }
        }
        try {
            // PrinterException is caught before the general catch so its message reaches the user;
            // every other exception becomes the Bluetooth message.
            startSyncSimple(this, getString(R.string.aguarde));
        } catch (PrinterException exception) {
            showProgress(exception.getMessage());
        } catch (Exception e) {
            showMessageRes(R.string.ative_bluetooth);
        }
    }

    @Override
    public void onPaymentsReceived(List<Receivable> receivables) {
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);
        recebimentos = receivables;
        FragmentManager manager = getSupportFragmentManager();
        DebitosFragment fragment = (DebitosFragment) manager.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
        if (fragment != null) {
            // Passes the fragment its current client again, and keeps the same client in cliente
            // for the receipt print.
            fragment.setClient(fragment.client);
            cliente = fragment.client;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.deseja_imprimir_recibo);
        dialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // keep the orientation fixed while printing
                    if (ContextUtils.isPortrait(ListaContasReceber.this))
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    // ImpressaoCallback, not this activity, is the task callback here, so the
                    // receipt uses recebimentos and cliente rather than the statement's debts.
                    startSyncSimple(new ImpressaoCallback(), getString(R.string.imprimindo));
                } catch (PrinterException exception) {
                    // Each failure path releases the orientation lock taken above before
                    // reporting.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    showProgress(exception.getMessage());
                } catch (Exception e) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    showMessageRes(R.string.ative_bluetooth);
                }
            }
        });
        // Declining the receipt just closes the prompt.
        dialog.setNegativeButton(R.string.nao, null);
        if (this.dialog != null) this.dialog.dismiss();
        this.dialog = dialog.create();
        this.dialog.show();
        // Marks the receipt prompt, so it is not restored after recreation.
        perguntaRecibo = true;
        // Called right after the prompt is shown, whatever the user later answers.
        sendPendingReceipts();
    }

    /**
     * Task callback for the receipt print. It is an inner class, so it reads the recebimentos and
     * cliente that onPaymentsReceived set on the activity.
     */
    public class ImpressaoCallback implements TaskCallback {

        @Override
        public void onTaskResult(Exception e) {
            // Unlocks orientation first, so the lock is released on success and on every error.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            int messageRes = R.string.impressao_sucesso;
            if (e != null) {
                if (e instanceof PrinterException) {
                    showProgress(e.getMessage());
                    return;
                }
                messageRes = R.string.ative_bluetooth;
            }
            showMessageRes(messageRes);
        }

        @Override
        public void runInBackground() throws IOException {
            ApplicationSysMobile application = (ApplicationSysMobile) getApplication();
            ReceivableService sync = new ReceivableService(ListaContasReceber.this);
            ReceiptPrinter2 printer = application.getPrinter();
            // Sends the batch stored by onPaymentsReceived to the printer; both fields must be set
            // before the task starts.
            sync.sendBatch(printer, recebimentos, cliente);
        }
    }
}
