/*
 * Shows the product search screen, and on landscape tablets a tabbed detail pane beside it. It
 * also offers two confirmed background jobs: one loads new products, the other updates existing
 * ones. onCreate places the search fragment. In the two-pane layout it also looks up the ViewPager
 * and TabLayout, hiding the tab strip until showProduto is first called. showProduto fills two
 * detail fragments with the chosen product. It builds the tab adapter once and rebinds on later
 * calls. Each menu action checks connectivity, sync state and connection settings, then asks for
 * confirmation. It then enqueues a TrabalhoSincronizacao job with its own action code and tracks
 * the job with the progress bar.
 */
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
import app.activity.CustomScroller;
import app.ui.adapter.TabsAdapter;
import app.ui.fragment.ProductDataFragment;
import app.ui.fragment.ProductSearchFragment;
import app.ui.fragment.ProductValuesFragment;
import app.util.ContextUtils;

import com.google.android.material.tabs.TabLayout;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import app.exception.SyncException;
import app.model.Product;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ListaProduto extends ConnectActivity {

    /**
     * Created on the first showProduto call and then reused; later products reach them through new
     * arguments and a bind call.
     */
    public ProductDataFragment dadosFragment;
    public ProductValuesFragment valoresFragment;
    /**
     * Null until the first product is shown; this is what limits the tab setup to one run.
     */
    public TabsAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Holds the one confirmation dialog on screen; any previous one is dismissed before a new one
     * is shown, and again on destroy.
     */
    public AlertDialog dialog;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_produtos);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progress_horizontal);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment produtosFragment = fm.findFragmentByTag(getString(R.string.fragment_produtos));
        // The large-layout flow mirrors the order screens: any restored search fragment is
        // replaced, and it receives the Intent extras.
        if(isTabletComLayoutDeTamanho7) {
            if(produtosFragment != null) { ft.remove(produtosFragment); }
            produtosFragment = new ProductSearchFragment();
            produtosFragment.setArguments(getIntent().getExtras());
            if(isTabletComLayoutDeTamanho10) {
                // The right side uses the tab container instead of the generic pane. The tab strip
                // stays hidden until a product is selected.
                findViewById(R.id.layout_right_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_right_generic).setVisibility(View.GONE);
                viewPager = findViewById(R.id.view_pager);
                tabLayout = findViewById(R.id.tab_layout); tabLayout.setVisibility(View.GONE);
                ft.add(R.id.layout_left, produtosFragment, getString(R.string.fragment_produtos));
            } else ft.add(R.id.layout_fragment, produtosFragment, getString(R.string.fragment_produtos));
        } else if(produtosFragment == null) { produtosFragment = new ProductSearchFragment();
            produtosFragment.setArguments(getIntent().getExtras());
            ft.add(R.id.layout_fragment, produtosFragment, getString(R.string.fragment_produtos)); }
        ft.commit();
    }

    /**
     * Needs viewPager and tabLayout, which onCreate only assigns in the landscape two-pane layout.
     * All three consumers share the same Bundle, so every tab sees the same product.
     */
    public void showProduto(Product produto) {
        Bundle argumentos = new Bundle();
        argumentos.putParcelable(getString(R.string.key_produto), produto);
        tabLayout.setVisibility(View.VISIBLE);

        if(dadosFragment == null) { dadosFragment = new ProductDataFragment();
            dadosFragment.setArguments(argumentos); }
        else { dadosFragment.setArguments(argumentos); dadosFragment.bindProduct(); }

        if(valoresFragment == null) { valoresFragment = new ProductValuesFragment();
            valoresFragment.setArguments(argumentos); }
        else { valoresFragment.setArguments(argumentos); valoresFragment.bindProductValues(); }

        if(pagerAdapter == null) {
                pagerAdapter = new TabsAdapter(getSupportFragmentManager());
                pagerAdapter.addFragment(dadosFragment, getString(R.string.dados));
                pagerAdapter.addFragment(valoresFragment, getString(R.string.valores));
                // A limit of 2 keeps both tab pages alive, so switching tabs does not recreate the
                // fragments that showProduto rebinds.
                viewPager.setOffscreenPageLimit(2); viewPager.setAdapter(pagerAdapter);

                // swaps the ViewPager's internal scroller through reflection
                try { Field mScroller = ViewPager.class.getDeclaredField(getString(R.string.scroller));
                    mScroller.setAccessible(true);
                    CustomScroller scroller = new CustomScroller(viewPager.getContext());
                    mScroller.set(viewPager, scroller); }
                catch (Exception ignored) {}

                viewPager.setCurrentItem(0);
                // Linking the TabLayout here titles the tabs with the labels given to addFragment.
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
        // In the landscape tablet layout, back from the second tab returns to the first tab
        // instead of leaving the screen.
        if(ContextUtils.isTablet(this) && ContextUtils.isLandLayout(this)) { if(viewPager != null &&
                viewPager.getCurrentItem() == 1) { viewPager.setCurrentItem(0); return; } }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // A null item is accepted and reported as handled.
        if(item == null) return true;
        switch (item.getItemId()) {
            case android.R.id.home: finish(); break;

            case R.id.menu_carregar_produtos:
                // When offline, only the Wi-Fi snackbar is shown and no dialog opens.
                if (!ContextUtils.isOnline(this)) showWifiSnackbar(findViewById(R.id.layout_fragment));
                else { if(isSyncing()) return true;
                    // The same guards as the order sync: a running sync or unconfigured connection
                    // stops here; the second case shows the exception message.
                    try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return true; }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("Carregar novos produtos?");
                    builder.setMessage("Ser\u00e1 verificado se existe novos produtos.");
                    builder.setCancelable(true);
                    // The job is built and enqueued only when the user confirms; cancelling leaves
                    // everything unchanged.
                    builder.setPositiveButton(R.string.sim, (dialog, id) -> {
                        Map<String, Object> valores = new HashMap<>();
                        // Action code for this menu's job; the update menu below sends a different
                        // code under the same key.
                        valores.put("acao_intent_service", 987);
                        Data entrada = new Data.Builder().putAll(valores).build();
                        Constraints.Builder constraintsBuilder = new Constraints.Builder();
                        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                        Constraints constraints = constraintsBuilder.build();
                        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class);
                        requestBuilder.setInputData(entrada);
                        requestBuilder.setConstraints(constraints);
                        WorkRequest trabalhoCarga = requestBuilder.addTag(getString(R.string.app_name)).build();
                        WorkManager.getInstance(this).enqueue(trabalhoCarga);

                        WorkManager.getInstance(this).getWorkInfoByIdLiveData(trabalhoCarga.getId())
                                .observe(this, workInfo -> { if (workInfo != null) { if (workInfo.getState().isFinished()) progressBar.setVisibility(View.GONE); else progressBar.setVisibility(View.VISIBLE); } });
                        ProductSearchFragment fragment = (ProductSearchFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_produtos));
                        // Detaching the adapter empties the visible product list as soon as the
                        // job is started.
                        if(fragment != null) fragment.recyclerView.setAdapter(null);
                    });
                    // Drops any earlier confirmation so the dialog field never refers to a hidden
                    // dialog left on screen.
                    builder.setNegativeButton(R.string.nao, null); if(dialog != null) dialog.dismiss();
                    dialog = builder.create(); dialog.show(); }
                break;

            case R.id.menu_atualizar_produtos:
                // Same flow as the load action, differing only in its dialog text and its action
                // code, 456.
                if (!ContextUtils.isOnline(this)) showWifiSnackbar(findViewById(R.id.layout_fragment));
                else { if(isSyncing()) return true;
                    try { AppPreferences.checkConnectionConfigured(this); } catch (SyncException e) { showProgress(e.getMessage()); return true; }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("Atualizar os produtos?");
                    builder.setMessage("Tamb\u00e9m ser\u00e1 enviado os pedidos, caso existam.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.sim, (dialog, id) -> {
                        Map<String, Object> valores = new HashMap<>();
                        valores.put("acao_intent_service", 456);
                        Data entrada = new Data.Builder().putAll(valores).build();
                        Constraints.Builder constraintsBuilder = new Constraints.Builder();
                        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                        Constraints constraints = constraintsBuilder.build();
                        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class);
                        requestBuilder.setInputData(entrada);
                        requestBuilder.setConstraints(constraints);
                        WorkRequest trabalhoAtualizacao = requestBuilder.addTag(getString(R.string.app_name)).build();
                        WorkManager.getInstance(this).enqueue(trabalhoAtualizacao);

                        WorkManager.getInstance(this).getWorkInfoByIdLiveData(trabalhoAtualizacao.getId())
                                .observe(this, workInfo -> { if (workInfo != null) { if (workInfo.getState().isFinished()) progressBar.setVisibility(View.GONE); else progressBar.setVisibility(View.VISIBLE); } });
                        ProductSearchFragment fragment = (ProductSearchFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_produtos));
                        // The list is cleared here as well when the update is confirmed.
                        if(fragment != null) fragment.recyclerView.setAdapter(null);
                    });
                    builder.setNegativeButton(R.string.nao, null); if(dialog != null) dialog.dismiss();
                    dialog = builder.create(); dialog.show(); }
                break;

            default: break;
        } return true;
    }
}
