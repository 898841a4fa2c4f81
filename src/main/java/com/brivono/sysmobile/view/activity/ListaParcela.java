/*
 * Shows a group of clients' installments in a ParcelasFragment and lets the user pay a client's
 * debts in batch through ClientPaymentDialog. The result comes back through onPaymentsReceived,
 * which keeps the receivables and client, removes the client from the fragment and asks whether to
 * print a receipt. A yes calls checkBluetooth with this activity as the BufferControl. flush
 * creates the ReceivableService and starts a task whose runInBackground sends the batch to the
 * printer. Every path after the prompt, whether printed, failed or declined, ends in
 * onBackPressed, which reopens the debtor list with the fragment's clients.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pedido.model.ReceiptPrinter2;
import app.cache.store.BufferControl;
import app.orders.ReceivableService;
import app.activity.ConnectActivity;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.fragment.ParcelasFragment;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import app.exception.PrinterException;
import app.listener.ClientPaymentListener;
import app.task.TaskCallback;
import app.model.Client;
import app.model.DebtStatus;
import app.model.Receivable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListaParcela extends ConnectActivity implements ClientPaymentListener, TaskCallback, BufferControl {
    public AlertDialog dialog;
    /**
     * Status of the listed group, taken from the intent; a paid group gets no menu.
     */
    public DebtStatus grupo;
    public List<Receivable> recebimentos;
    /**
     * Created lazily in flush; runInBackground relies on flush having run first.
     */
    public ReceivableService recebimentoService;
    public Client cliente;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.parcelas);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        String fragmentTag = getString(R.string.fragment_parcelas);
        ParcelasFragment fragment = (ParcelasFragment) manager.findFragmentByTag(fragmentTag);
        // Read on each creation, so the menu decision below also holds after recreation.
        grupo = (DebtStatus) getIntent().getSerializableExtra(getString(R.string.key_grupo_clientes));

        // Added only on a fresh start; after recreation the manager restores the tagged fragment.
        if (fragment == null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if(bundle == null) bundle = new Bundle();

            ParcelasFragment instance = new ParcelasFragment();
            instance.setArguments(bundle);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.layout, instance, fragmentTag);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // For PAGO this returns before inflating, so the batch payment action never appears.
        if(grupo != null && grupo.equals(DebtStatus.PAGO)) return true;
        inflater.inflate(R.menu.menu_parcela, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item == null) return true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_lote:
                FragmentManager manager = getSupportFragmentManager();
                ParcelasFragment fragment = (ParcelasFragment) manager.findFragmentByTag(getString(R.string.fragment_parcelas));
                if(fragment != null) {
                    Client cliente = fragment.cliente;
                    if(cliente != null) {
                        // Only the first installment's paid flag is checked, together with
                        // hasDebts.
                        if (cliente.hasDebts() && !cliente.installments.get(0).paid) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(getString(R.string.key_cliente), cliente);
                            ClientPaymentDialog dialog = new ClientPaymentDialog();
                            dialog.setArguments(bundle);
                            dialog.listener = this;
                            // Orientation is locked in the dialog only when a debt search fragment
                            // is also present.
                            if (manager.findFragmentByTag(getString(R.string.fragment_busca_debitos)) != null)
                                dialog.lockOrientation = true;
                            dialog.show(manager, getString(R.string.dialog_recebimento_lote));
                        } else showMessageRes(R.string.cliente_sem_debitos);

                        // Returns here whether or not the dialog opened, so the select-client
                        // message below is reached only when the fragment or its client is
                        // missing.
                        return true;
                    }
                }
                showMessageRes(R.string.selecione_cliente_recebimento);
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: super is not called, and the screen is swapped for
        // ListaClienteDevedores.
        FragmentManager manager = getSupportFragmentManager();
        ParcelasFragment fragment = (ParcelasFragment) manager.findFragmentByTag(getString(R.string.fragment_parcelas));
        Intent intent = new Intent(this, ListaClienteDevedores.class);
        // The original extras are carried over and the fragment's client list is added on top; the
        // cast requires that list to be an ArrayList.
        intent.putExtras(getIntent());
        intent.putParcelableArrayListExtra(getString(R.string.key_clientes), (ArrayList<? extends Parcelable>) fragment.clientes);
        startActivityCompat(intent);
        finish();
    }

    @Override
    public void onPaymentsReceived(List<Receivable> receivables) {
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);
        recebimentos = receivables;

        FragmentManager manager = getSupportFragmentManager();
        ParcelasFragment fragment = (ParcelasFragment) manager.findFragmentByTag(getString(R.string.fragment_parcelas));
        if (fragment != null) {
            // The client is read before removeCliente, so the receipt is printed for the client
            // just paid.
            cliente = fragment.cliente;
            fragment.removeCliente();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(R.string.deseja_imprimir_recibo);
        dialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkBluetooth(ListaParcela.this);
            }
        });
        // Declining goes back to the debtor list through reset.
        dialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reset();
            }
        });
        if (this.dialog != null) this.dialog.dismiss();
        this.dialog = dialog.create();
        this.dialog.show();
        // Called right after the prompt is shown, whatever the user answers.
        sendPendingReceipts();
    }

    @Override
    public void onTaskResult(Exception e) {
        int messageRes = R.string.impressao_sucesso;
        // Each outcome shows one toast, with a PrinterException using its own message, and then
        // the screen is left through onBackPressed.
        if (e == null) {
            ContextUtils.showToast(this, messageRes);
        } else if (e instanceof PrinterException) {
            ContextUtils.showToast(this, e.getMessage());
        } else {
            messageRes = R.string.ative_bluetooth;
            ContextUtils.showToast(this, messageRes);
        }
        onBackPressed();
    }

    @Override
    public void reset() {
        onBackPressed();
    }

    @Override
    public void runInBackground() throws IOException {
        ApplicationSysMobile application =
                (ApplicationSysMobile) getApplication();
        ReceiptPrinter2 printer = application.getPrinter();
        // Prints the receivables and client stored in onPaymentsReceived.
        recebimentoService.sendBatch(printer, recebimentos, cliente);
    }

    @Override
    public void flush() {
        try {
            if (recebimentoService == null) recebimentoService = new ReceivableService(this);
            startSyncSimple(this, getString(R.string.imprimindo));
        } catch (Exception e) {
            onBackPressed();
            ContextUtils.showToast(this, R.string.erro_conectar_impressora);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps the prompt window from outliving the activity.
        if(dialog != null)
            dialog.dismiss();
    }
}
