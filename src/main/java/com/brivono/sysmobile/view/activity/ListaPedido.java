package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import b.l.a.s;
import b.z.i;
import b.z.j;
import b.z.o;
import b.z.p;

import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.ui.fragment.PedidoItensFragment;
import app.ui.fragment.SearchOrderFragment;
import app.utils.common.android.ContextUtils;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import domain.exception.SyncException;

import java.util.HashMap;
import java.util.Map;

public class ListaPedido extends ConnectActivity   {

    public ProgressBar progressBar;

    public void syncPedidos() {
        if(!ContextUtils.isNetworkAvailable(this)) { showWifiSnackbar(findViewById(R.id.layout_fragment)); }
        else if(isSyncing()) return;
        try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return; }

        // input data, network constraint and tag of the work request, set field by field
        Map<String, Object> valores = new HashMap<>();
        valores.put("acao_intent_service", 656);
        b.z.e_2 entrada = new b.z.e_2(valores);
        b.z.e_2.a(entrada);
        b.z.c_2.a_2 constraintsBuilder = new b.z.c_2.a_2();
        constraintsBuilder.c = i.CONNECTED;
        b.z.c_2 constraints = new b.z.c_2(constraintsBuilder);
        j.a_2 requestBuilder = new j.a_2(TrabalhoSincronizacao.class);
        b.z.r.p.j workSpec = requestBuilder.c;
        workSpec.e = entrada;
        workSpec.j = constraints;
        p trabalhoPedidosSincronizacao = (j) ((j.a_2) requestBuilder.a(getString(R.string.app_name))).a();
        o.a().a(trabalhoPedidosSincronizacao);

        o.a().a(trabalhoPedidosSincronizacao.a)
                .a(this, workInfo -> {
                    if (workInfo != null) {
                        if (workInfo.b.a()) { progressBar.setVisibility(View.GONE);
                            Fragment fragment = p().a(getString(R.string.fragment_pedido));
                            if(fragment != null) ((View.OnClickListener) fragment).onClick(null); } else progressBar.setVisibility(View.VISIBLE); } });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_pedidos);
        a(toolbar);
        u().c(true);

        progressBar = findViewById(R.id.progress_horizontal);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        b.l.a.j fm = p();
        s ft = fm.a();
        SearchOrderFragment fragment = (SearchOrderFragment) fm.a(getString(R.string.fragment_pedido));

        // the last argument 1 is the add operation of the transaction
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.c(fragment); ft.b(); }
            fragment = new SearchOrderFragment();
            if(isTabletComLayoutDeTamanho10) {
                Fragment pedidoItensFragment = fm.a(getString(R.string.fragment_pedido_itens));
                if(pedidoItensFragment != null) ft.c(pedidoItensFragment);
                Fragment fragmentItens = new PedidoItensFragment();
                Bundle itensBundle = new Bundle();
                itensBundle.putBoolean(getString(R.string.key_alert_ligado), false);
                fragmentItens.e(itensBundle);
                ft.a(R.id.layout_left, fragment, getString(R.string.fragment_pedido), 1);
                ft.a(R.id.layout_right_generic, fragmentItens, getString(R.string.fragment_pedido_itens), 1);
            } else ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido), 1);
        } else if(fragment == null) { fragment = new SearchOrderFragment();
            ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido), 1); }
        ft.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) { case android.R.id.home: finish(); break; } return true;
    }
}
