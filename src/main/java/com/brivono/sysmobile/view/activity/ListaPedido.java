/*
 * Shows the order search screen and starts an order sync as a background WorkManager job. On large
 * screens any restored search fragment is dropped and a fresh one added; in the landscape tablet
 * layout it goes in a left pane, with an order-items pane on the right. On smaller screens a
 * restored fragment is kept. syncPedidos enqueues a one-time TrabalhoSincronizacao job and watches
 * its state. It drives the progress bar, and once the job finishes it tells the search fragment to
 * refresh. It expects onCreate to have set progressBar first.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.ui.fragment.PedidoItensFragment;
import app.ui.fragment.SearchOrderFragment;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import app.exception.SyncException;

import java.util.HashMap;
import java.util.Map;

public class ListaPedido extends ConnectActivity   {

    /**
     * Assigned in onCreate and used by the sync observer. Visible while the job is queued or
     * running, gone once it reaches a finished state.
     */
    public ProgressBar progressBar;

    /**
     * Returns early while a sync is already running or when the connection is not configured; the
     * job itself only starts once the device has a network.
     */
    public void syncPedidos() {
        if(!ContextUtils.isOnline(this)) { showWifiSnackbar(findViewById(R.id.layout_fragment)); }
        else if(isSyncing()) return;
        // A SyncException here means the connection settings are missing; its message is shown and
        // nothing is enqueued.
        try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return; }

        // input data, network constraint and tag of the work request, set field by field
        Map<String, Object> valores = new HashMap<>();
        // The integer is the action code handed to TrabalhoSincronizacao under the key
        // acao_intent_service. ListaProduto passes other codes under the same key.
        valores.put("acao_intent_service", 656);
        Data entrada = new Data.Builder().putAll(valores).build();
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class);
        requestBuilder.setInputData(entrada);
        requestBuilder.setConstraints(constraints);
        WorkRequest trabalhoPedidosSincronizacao = requestBuilder.addTag(getString(R.string.app_name)).build();
        // Tagging with the app name groups this job with the other sync jobs that this package
        // enqueues.
        WorkManager.getInstance(this).enqueue(trabalhoPedidosSincronizacao);

        // Observing with the activity as lifecycle owner ties the callbacks to this screen, so
        // they stop when it is destroyed.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(trabalhoPedidosSincronizacao.getId())
                .observe(this, workInfo -> {
                    if (workInfo != null) {
                        if (workInfo.getState().isFinished()) { progressBar.setVisibility(View.GONE);
                            Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_pedido));
                            // The search fragment must implement View.OnClickListener;
                            // onClick(null) is how it is told to reload after the sync ends. No
                            // refresh happens if no fragment carries the tag.
                            if(fragment != null) ((View.OnClickListener) fragment).onClick(null); } else progressBar.setVisibility(View.VISIBLE); } });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_pedidos);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progress_horizontal);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SearchOrderFragment fragment = (SearchOrderFragment) fm.findFragmentByTag(getString(R.string.fragment_pedido));

        // Large layout: recreate the search fragment. For example, after a rotation the restored
        // instance is removed in this same transaction and a new one is added, so only one copy
        // exists.
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.remove(fragment); }
            fragment = new SearchOrderFragment();
            if(isTabletComLayoutDeTamanho10) {
                Fragment pedidoItensFragment = fm.findFragmentByTag(getString(R.string.fragment_pedido_itens));
                if(pedidoItensFragment != null) ft.remove(pedidoItensFragment);
                Fragment fragmentItens = new PedidoItensFragment();
                Bundle itensBundle = new Bundle();
                // The items pane starts with key_alert_ligado set to false.
                itensBundle.putBoolean(getString(R.string.key_alert_ligado), false);
                fragmentItens.setArguments(itensBundle);
                ft.add(R.id.layout_left, fragment, getString(R.string.fragment_pedido));
                ft.add(R.id.layout_right_generic, fragmentItens, getString(R.string.fragment_pedido_itens));
            } else ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido));
        } else if(fragment == null) { fragment = new SearchOrderFragment();
            // On phones a fragment restored by tag is reused, and the commit is then empty.
            ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido)); }
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Every item returns true, so menu handling never falls through to other handlers. Up
        // navigation closes the screen.
        switch (item.getItemId()) { case android.R.id.home: finish(); break; } return true;
    }
}
