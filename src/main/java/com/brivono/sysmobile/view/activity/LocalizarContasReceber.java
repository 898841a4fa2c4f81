package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import b.l.a.j;
import b.l.a.k;
import b.l.a.s;

import app.cache.store.BufferControl;
import app.orders.ReceivableService;
import app.activity.ConnectActivity;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.fragment.ClientListFragment;
import app.ui.fragment.LocateDebtFragment;
import app.ui.fragment.ParcelasFragment;

import app.utils.common.android.ContextUtils;

import com.brivono.sysmobile.R;

import domain.exception.PrinterException;
import domain.listener.ClientPaymentListener;
import domain.listener.TaskCallback;
import app.model.Client;
import app.model.Receivable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalizarContasReceber extends ConnectActivity implements ClientPaymentListener, TaskCallback, BufferControl {

    public AlertDialog dialog;
    public List<Receivable> recebimentos;
    public Client cliente;
    public ReceivableService impressora;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_debito);
        a(toolbar);
        u().c(true);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        j fm = p();
        s ft = fm.a();
        Fragment fragment = fm.a(getString(R.string.fragment_busca_debitos));
        // the last argument 1 is the add operation of the transaction
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.c(fragment); ft.b(); }
            fragment = new LocateDebtFragment();
            if(isTabletComLayoutDeTamanho10) {
                Fragment listaClientes = fm.a(getString(R.string.fragment_devedores));
                if(listaClientes != null) ft.c(listaClientes);
                listaClientes = new ClientListFragment();
                ft.a(R.id.layout_left, fragment, getString(R.string.fragment_busca_debitos), 1);
                ft.a(R.id.layout_right_generic, listaClientes, getString(R.string.fragment_devedores), 1);
            } else ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_busca_debitos), 1);
        } else if(fragment == null) {
            fragment = new LocateDebtFragment();
            ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_busca_debitos), 1); }
        ft.a();
    }

    @Override
    public void onBackPressed() {
        j fm = p();
        ParcelasFragment parcelas = (ParcelasFragment) fm.a(getString(R.string.fragment_parcelas));
        if(ContextUtils.isTablet(this) && ContextUtils.isLandscape(this) && parcelas != null) {
            Bundle argumentos = new Bundle();
            argumentos.putParcelableArrayList(getString(R.string.key_clientes),
                    (ArrayList) parcelas.clientes);
            Fragment fragment = new ClientListFragment();
            fragment.e(argumentos);
            s ft = new b.l.a.a_2((k) fm);
            ft.a(R.id.layout_right_generic, fragment, getString(R.string.fragment_devedores));
            ft.a(); return; }
        super.onBackPressed();
    }

    @Override
    public void onPaymentsReceived(List<Receivable> recebimentos) {
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);
        this.recebimentos = recebimentos;
        ParcelasFragment parcelas = (ParcelasFragment) p().a(getString(R.string.fragment_parcelas));
        if(parcelas != null) { cliente = parcelas.cliente; parcelas.removeCliente(); }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.deseja_imprimir_recibo);
        builder.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { checkBluetooth(LocalizarContasReceber.this); }
        });
        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { onCancelled(); }
        });
        if(this.dialog != null) this.dialog.dismiss();
        this.dialog = builder.create();
        this.dialog.show();
        finishPaymentFlow();
    }

    @Override
    public void onPrintFinished(Exception e) {
        if(e == null) showMessageRes(R.string.impressao_sucesso); else
            if(e instanceof PrinterException) showProgress(e.getMessage()); else
                showMessageRes(R.string.ative_bluetooth);
        onBackPressed();
    }

    @Override
    public void onCancelled() { onBackPressed(); }

    @Override
    public void printReceipts() throws IOException {
        ApplicationSysMobile aplicacao = (ApplicationSysMobile) getApplication();
        impressora.sendBatch(aplicacao.getPrinterConnection(), recebimentos, cliente);
    }

    @Override
    public void startPrinting() {
        try { if(impressora == null) impressora = new ReceivableService(this);
            startSyncSimple(this, getString(R.string.imprimindo)); } catch (Exception e) { onBackPressed();
                    showMessageRes(R.string.erro_conectar_impressora); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if(ContextUtils.isTablet(this) && ContextUtils.isLandscape(this))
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
            case android.R.id.home: onBackPressed(); break;
            case R.id.menu_lote: j fm =  p();
                ParcelasFragment parcelas = (ParcelasFragment) fm.a(getString(R.string.fragment_parcelas));
                if(parcelas != null && parcelas.cliente != null) {
                    if(parcelas.cliente.hasDebts()) {
                        Bundle argumentos = new Bundle(); argumentos.putParcelable(getString(R.string.key_cliente), parcelas.cliente);
                        ClientPaymentDialog dialog = new ClientPaymentDialog(); dialog.e(argumentos);
                        dialog.clientPaymentListener = LocalizarContasReceber.this;
                        if(fm.a(getString(R.string.fragment_busca_debitos)) != null)
                            dialog.clientList = true;
                        dialog.a(fm, getString(R.string.dialog_recebimento_lote)); break; }
                    else { showMessageRes(R.string.cliente_sem_debitos); break; } }
                showMessageRes(R.string.selecione_cliente_recebimento); break;
            default: break;
        } return true;
    }
}
