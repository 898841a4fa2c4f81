/*
 * Runs the receivables search screen, and on landscape tablets a debtor list beside it. From the
 * installments fragment the user can pay a client's debts in batch. When payment succeeds,
 * onPaymentsReceived stores the receipts and the client, removes the client from the installments
 * view and asks whether to print a receipt. The printing path uses the BufferControl callbacks.
 * flush creates the ReceivableService lazily and starts the print task. runInBackground sends the
 * stored receipts to the application's printer. onTaskResult reports the outcome and goes back.
 * Back and reset share one rule: in the landscape tablet layout, back replaces the installments
 * pane with the debtor list.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.store.BufferControl;
import app.orders.ReceivableService;
import app.activity.ConnectActivity;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.fragment.ClientListFragment;
import app.ui.fragment.LocateDebtFragment;
import app.ui.fragment.ParcelasFragment;

import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import app.exception.PrinterException;
import app.listener.ClientPaymentListener;
import app.task.TaskCallback;
import app.model.Client;
import app.model.Receivable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalizarContasReceber extends ConnectActivity implements ClientPaymentListener, TaskCallback, BufferControl {

    /**
     * The confirmation dialog; dismissed before being replaced and on destroy.
     */
    public AlertDialog dialog;
    /**
     * Set in onPaymentsReceived and read by runInBackground when printing.
     */
    public List<Receivable> recebimentos;
    /**
     * Taken from the installments fragment at payment time, before that fragment drops its client.
     */
    public Client cliente;
    /**
     * Null until flush creates it, so runInBackground depends on flush having run first.
     */
    public ReceivableService recebimentoService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_debito);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(getString(R.string.fragment_busca_debitos));
        // Large layout: recreate the search fragment; landscape also puts a fresh debtor list on
        // the right.
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.remove(fragment); }
            fragment = new LocateDebtFragment();
            if(isTabletComLayoutDeTamanho10) {
                Fragment listaClientes = fm.findFragmentByTag(getString(R.string.fragment_devedores));
                if(listaClientes != null) ft.remove(listaClientes);
                listaClientes = new ClientListFragment();
                ft.add(R.id.layout_left, fragment, getString(R.string.fragment_busca_debitos));
                ft.add(R.id.layout_right_generic, listaClientes, getString(R.string.fragment_devedores));
            } else ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_busca_debitos));
        } else if(fragment == null) {
            fragment = new LocateDebtFragment();
            ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_busca_debitos)); }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        ParcelasFragment parcelas = (ParcelasFragment) fm.findFragmentByTag(getString(R.string.fragment_parcelas));
        // With installments showing in the landscape tablet layout, back does not leave the
        // screen. It rebuilds the debtor list from the installments fragment's clients and swaps
        // it into the right pane.
        if(ContextUtils.isTablet(this) && ContextUtils.isLandLayout(this) && parcelas != null) {
            Bundle argumentos = new Bundle();
            argumentos.putParcelableArrayList(getString(R.string.key_clientes),
                    (ArrayList) parcelas.clientes);
            Fragment fragment = new ClientListFragment();
            fragment.setArguments(argumentos);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.layout_right_generic, fragment, getString(R.string.fragment_devedores));
            ft.commit(); return; }
        super.onBackPressed();
    }

    @Override
    public void onPaymentsReceived(List<Receivable> recebimentos) {
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);
        this.recebimentos = recebimentos;
        ParcelasFragment parcelas = (ParcelasFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_parcelas));
        // The client is read before removeCliente so the receipt can still name it.
        if(parcelas != null) { cliente = parcelas.cliente; parcelas.removeCliente(); }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.deseja_imprimir_recibo);
        builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            // Choosing yes goes through the inherited Bluetooth check with this activity as the
            // buffer handler.
            @Override public void onClick(DialogInterface dialog, int which) { checkBluetooth(LocalizarContasReceber.this); }
        });
        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            // Choosing no skips printing and goes back through reset.
            @Override public void onClick(DialogInterface dialog, int which) { reset(); }
        });
        if(this.dialog != null) this.dialog.dismiss();
        this.dialog = builder.create();
        this.dialog.show();
        // The dialog does not block, so pending receipts are sent right after it is shown,
        // whatever the answer is.
        sendPendingReceipts();
    }

    @Override
    public void onTaskResult(Exception e) {
        if(e == null) showMessageRes(R.string.impressao_sucesso); else
            if(e instanceof PrinterException) showProgress(e.getMessage()); else
                showMessageRes(R.string.ative_bluetooth);
        onBackPressed();
    }

    @Override
    public void reset() { onBackPressed(); }

    @Override
    public void runInBackground() throws IOException {
        // Prints on the application's shared printer with the receipts and client saved at payment
        // time.
        ApplicationSysMobile aplicacao = (ApplicationSysMobile) getApplication();
        recebimentoService.sendBatch(aplicacao.getPrinter(), recebimentos, cliente);
    }

    @Override
    public void flush() {
        // If creating the service or starting the print task throws, the screen goes back and a
        // printer connection error is shown.
        try { if(recebimentoService == null) recebimentoService = new ReceivableService(this);
            startSyncSimple(this, getString(R.string.imprimindo)); } catch (Exception e) { onBackPressed();
                    showMessageRes(R.string.erro_conectar_impressora); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The batch-payment menu only appears in the landscape tablet layout, where the
        // installments pane can be shown.
        if(ContextUtils.isTablet(this) && ContextUtils.isLandLayout(this))
            inflater.inflate(R.menu.menu_parcela, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); if(dialog != null) dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item == null) return true;
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so in the two-pane layout it first swaps the
            // installments pane back to the debtor list.
            case android.R.id.home: onBackPressed(); break;
            case R.id.menu_lote: FragmentManager fm =  getSupportFragmentManager();
                ParcelasFragment parcelas = (ParcelasFragment) fm.findFragmentByTag(getString(R.string.fragment_parcelas));
                // The payment dialog opens only when an installments fragment has a client with
                // debts; this activity receives the result through onPaymentsReceived.
                if(parcelas != null && parcelas.cliente != null) {
                    if(parcelas.cliente.hasDebts()) {
                        Bundle argumentos = new Bundle(); argumentos.putParcelable(getString(R.string.key_cliente), parcelas.cliente);
                        ClientPaymentDialog dialog = new ClientPaymentDialog(); dialog.setArguments(argumentos);
                        dialog.listener = LocalizarContasReceber.this;
                        if(fm.findFragmentByTag(getString(R.string.fragment_busca_debitos)) != null)
                            dialog.lockOrientation = true;
                        dialog.show(fm, getString(R.string.dialog_recebimento_lote)); break; }
                    else { showMessageRes(R.string.cliente_sem_debitos); break; } }
                // Reached when there is no installments fragment or no client selected, asking the
                // user to pick a client first.
                showMessageRes(R.string.selecione_cliente_recebimento); break;
            default: break;
        } return true;
    }
}
