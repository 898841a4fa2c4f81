package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.activity.ConnectActivity;
import app.activity.CustomScroller;
import app.model.Product;
import app.ui.adapter.TabsAdapter;
import app.ui.fragment.ProductDataFragment;
import app.ui.fragment.ProductValuesFragment;
import app.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.brivono.sysmobile.R;

import java.lang.reflect.Field;

/**
 * Product view with a data tab and a values tab; the floating button is never shown. The intent
 * must carry a Product under key_produto.
 */
public class GerenciaProduto extends ConnectActivity
{
    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Método para ser executado quando a tela for aberta/criada
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gerencia_tab);

        // Referência dos componentes de Layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        ContextUtils.label(fab, findViewById(R.id.text_fab));
        fab.setVisibility(View.GONE);

        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.key_produto);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configuração dos Fragments dos dados e dos valores do produto
        Fragment dataFragment = new ProductDataFragment();
        Fragment valuesFragment = new ProductValuesFragment();

        // caso exista informações do produto a ser visualizado, este será passado via Bundle
        Bundle bundle = getIntent().getExtras();
        // The extras go to both fragments as they are; a null bundle gives them no arguments.
        dataFragment.setArguments(bundle);
        valuesFragment.setArguments(bundle);

        TabsAdapter pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.fragments.add(dataFragment);
        pagerAdapter.titles.add(getString(R.string.dados));
        pagerAdapter.fragments.add(valuesFragment);
        pagerAdapter.titles.add(getString(R.string.valores));

        // Substitui o scroller do ViewPager por um personalizado
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        try
        {
            // Nome necessário pois é o nome do campo no objeto ViewPager
            Field scroller = ViewPager.class.getDeclaredField(getString(R.string.scroller));
            scroller.setAccessible(true);
            CustomScroller customScroller = new CustomScroller(viewPager.getContext());
            scroller.set(viewPager, customScroller);
        }
        catch (Exception ex)
        {

        }
        viewPager.setCurrentItem(0);

        // Vincula as Tabs às ViewPages contidas no TabLayout
        tabLayout.setupWithViewPager(viewPager);

        // Throws if the intent has no extras or no Product under this key.
        Product produto = (Product) getIntent().getExtras().getParcelable(getString(R.string.key_produto));
        getSupportActionBar().setSubtitle(getString(R.string.key_produto) + " " + produto.id);
    }

    @Override
    public void onBackPressed()
    {
        // Back on the values tab returns to the data tab first.
        if (viewPager != null && viewPager.getCurrentItem() == 1)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // id do item da barra de ações
        int id = item.getItemId();

        // Closes without confirmation; there is nothing to discard here. Always returns true.
        if (id == android.R.id.home)
        {
            finish();
        }

        return true;
    }
}
