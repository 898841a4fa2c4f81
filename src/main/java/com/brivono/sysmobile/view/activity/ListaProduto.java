package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import b.l.a.j;
import b.l.a.s;
import b.z.i;
import b.z.o;

import app.data.dao.AppPreferences;
import app.activity.ConnectActivity;
import app.activity.CustomScroller;
import app.ui.adapter.TabsAdapter;
import app.ui.fragment.ProductDataFragment;
import app.ui.fragment.ProductSearchFragment;
import app.ui.fragment.ProductValuesFragment;
import app.utils.common.android.ContextUtils;

import com.google.android.material.tabs.TabLayout;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import domain.exception.SyncException;
import app.model.Product;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ListaProduto extends ConnectActivity {

    public ProductDataFragment dadosFragment;
    public ProductValuesFragment valoresFragment;
    public TabsAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AlertDialog dialog;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_produtos);
        a(toolbar);
        u().c(true);

        progressBar = findViewById(R.id.progress_horizontal);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        j fm = p();
        s ft = fm.a();

        // the last argument 1 is the add operation of the transaction
        Fragment produtosFragment = fm.a(getString(R.string.fragment_produtos));
        if(isTabletComLayoutDeTamanho7) {
            if(produtosFragment != null) { ft.c(produtosFragment); ft.b(); }
            produtosFragment = new ProductSearchFragment();
            produtosFragment.e(getIntent().getExtras());
            if(isTabletComLayoutDeTamanho10) {
                findViewById(R.id.layout_right_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_right_generic).setVisibility(View.GONE);
                viewPager = findViewById(R.id.view_pager);
                tabLayout = findViewById(R.id.tab_layout); tabLayout.setVisibility(View.GONE);
                ft.a(R.id.layout_left, produtosFragment, getString(R.string.fragment_produtos), 1);
            } else ft.a(R.id.layout_fragment, produtosFragment, getString(R.string.fragment_produtos), 1);
        } else if(produtosFragment == null) { produtosFragment = new ProductSearchFragment();
            produtosFragment.e(getIntent().getExtras());
            ft.a(R.id.layout_fragment, produtosFragment, getString(R.string.fragment_produtos), 1); }
        ft.a();
    }

    public void showProduto(Product produto) {
        Bundle argumentos = new Bundle();
        argumentos.putParcelable(getString(R.string.key_produto), produto);
        tabLayout.setVisibility(View.VISIBLE);

        if(dadosFragment == null) { dadosFragment = new ProductDataFragment();
            dadosFragment.e(argumentos); }
        else { dadosFragment.e(argumentos); dadosFragment.bindProduct(); }

        if(valoresFragment == null) { valoresFragment = new ProductValuesFragment();
            valoresFragment.e(argumentos); }
        else { valoresFragment.e(argumentos); valoresFragment.bindProductValues(); }

        if(pagerAdapter == null) {
                pagerAdapter = new TabsAdapter(p());
                pagerAdapter.addFragment(dadosFragment, getString(R.string.dados));
                pagerAdapter.addFragment(valoresFragment, getString(R.string.valores));
                viewPager.setOffscreenPageLimit(2); viewPager.setAdapter(pagerAdapter);

                // swaps the ViewPager's internal scroller through reflection
                try { Field mScroller = ViewPager.class.getDeclaredField(getString(R.string.scroller));
                    mScroller.setAccessible(true);
                    CustomScroller scroller = new CustomScroller(viewPager.getContext());
                    mScroller.set(viewPager, scroller); }
                catch (Exception ignored) {}

                viewPager.setCurrentItem(0);
                tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater(); inflater.inflate(R.menu.menu_produto, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(dialog != null) dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        if(ContextUtils.isTablet(this) && ContextUtils.isLandscape(this)) { if(viewPager != null &&
                viewPager.getCurrentItem() == 1) { viewPager.setCurrentItem(0); return; } }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if(item == null) return true;
        switch (item.getItemId()) {
            case android.R.id.home: finish(); break;

            case R.id.menu_carregar_produtos:
                if (!ContextUtils.isNetworkAvailable(this)) showWifiSnackbar(findViewById(R.id.layout_fragment));
                else { if(isSyncing()) return true;
                    try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return true; }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("Carregar novos produtos?");
                    builder.setMessage("Ser\u00e1 verificado se existe novos produtos.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.sim, (dialog, id) -> {
                        Map<String, Object> valores = new HashMap<>();
                        valores.put("acao_intent_service", 987);
                        b.z.e_2 entrada = new b.z.e_2(valores);
                        b.z.e_2.a(entrada);
                        b.z.c_2.a_2 constraintsBuilder = new b.z.c_2.a_2();
                        constraintsBuilder.c = i.CONNECTED;
                        b.z.c_2 constraints = new b.z.c_2(constraintsBuilder);
                        b.z.j.a_2 requestBuilder = new b.z.j.a_2(TrabalhoSincronizacao.class);
                        b.z.r.p.j workSpec = requestBuilder.c;
                        workSpec.e = entrada;
                        workSpec.j = constraints;
                        b.z.p trabalhoCarga = (b.z.j) ((b.z.j.a_2) requestBuilder.a(getString(R.string.app_name))).a();
                        o.a().a(trabalhoCarga);

                        o.a().a(trabalhoCarga.a)
                                .a(this, workInfo -> { if (workInfo != null) { if (workInfo.b.a()) progressBar.setVisibility(View.GONE); else progressBar.setVisibility(View.VISIBLE); } });
                        ProductSearchFragment fragment = (ProductSearchFragment) p().a(getString(R.string.fragment_produtos));
                        if(fragment != null) fragment.listaProdutos.setAdapter(null);
                    });
                    builder.setNegativeButton(R.string.nao, null); if(dialog != null) dialog.dismiss();
                    dialog = builder.create(); dialog.show(); }
                break;

            case R.id.menu_atualizar_produtos:
                if (!ContextUtils.isNetworkAvailable(this)) showWifiSnackbar(findViewById(R.id.layout_fragment));
                else { if(isSyncing()) return true;
                    try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return true; }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("Atualizar os produtos?");
                    builder.setMessage("Tamb\u00e9m ser\u00e1 enviado os pedidos, caso existam.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.sim, (dialog, id) -> {
                        Map<String, Object> valores = new HashMap<>();
                        valores.put("acao_intent_service", 456);
                        b.z.e_2 entrada = new b.z.e_2(valores);
                        b.z.e_2.a(entrada);
                        b.z.c_2.a_2 constraintsBuilder = new b.z.c_2.a_2();
                        constraintsBuilder.c = i.CONNECTED;
                        b.z.c_2 constraints = new b.z.c_2(constraintsBuilder);
                        b.z.j.a_2 requestBuilder = new b.z.j.a_2(TrabalhoSincronizacao.class);
                        b.z.r.p.j workSpec = requestBuilder.c;
                        workSpec.e = entrada;
                        workSpec.j = constraints;
                        b.z.p trabalhoAtualizacao = (b.z.j) ((b.z.j.a_2) requestBuilder.a(getString(R.string.app_name))).a();
                        o.a().a(trabalhoAtualizacao);

                        o.a().a(trabalhoAtualizacao.a)
                                .a(this, workInfo -> { if (workInfo != null) { if (workInfo.b.a()) progressBar.setVisibility(View.GONE); else progressBar.setVisibility(View.VISIBLE); } });
                        ProductSearchFragment fragment = (ProductSearchFragment) p().a(getString(R.string.fragment_produtos));
                        if(fragment != null) fragment.listaProdutos.setAdapter(null);
                    });
                    builder.setNegativeButton(R.string.nao, null); if(dialog != null) dialog.dismiss();
                    dialog = builder.create(); dialog.show(); }
                break;

            default: break;
        } return true;
    }
}
