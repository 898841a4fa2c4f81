/*
 * Phone layout of the order screen: it shows the order's details and items fragments as two tabs
 * of a ViewPager. The floating button opens the product list and the change-client menu item opens
 * the client list. While the inherited imprimindo flag is set, both actions only show a toast.
 * reloadPanes reads the fragments back from the adapter's cache by position, so it depends on
 * showPanes having run and on the order in which showPanes added them.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapter.TabsAdapter;
import app.ui.fragment.OrderDetailsFragment;
import app.ui.fragment.OrderItemsFragment;
import app.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.brivono.sysmobile.R;

/**
 * Pedido em telefones: os dados e os itens do pedido ficam em abas. Os produtos e o
 * cliente são escolhidos em ListaProduto e ListaCliente.
 */
public class PedidoTab extends PedidoFragment {

    /**
     * Null until showPanes runs, and reloadPanes dereferences it without a check.
     */
    public TabsAdapter pagerAdapter;

    public boolean isPrinting() {
        return imprimindo;
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    @Override
    public int getLayout() {
        return R.layout.gerencia_tab;
    }

    @Override
    public void showPanes(Fragment details, Fragment items) {
        ViewPager viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        // The call order fixes the positions reloadPanes reads: 0 is details, 1 is items.
        pagerAdapter.addFragment(details, "Pedido");
        pagerAdapter.addFragment(items, "Itens");

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void reloadPanes() {
        // Either cached fragment may be null, and the checks below skip a missing one.
        OrderDetailsFragment details = (OrderDetailsFragment) pagerAdapter.fragmentCache.get(0);
        OrderItemsFragment items = (OrderItemsFragment) pagerAdapter.fragmentCache.get(1);

        if (details != null) {
            details.refresh();
        }
        if (items != null) {
            items.reloadItems();
        }
    }

    @Override
    public void onClick(View v) {
        if (imprimindo) {
            ContextUtils.showToast(this, R.string.imprimindo);
            return;
        }

        // Only the floating button acts; clicks from any other view do nothing.
        if (v == fab) {
            ApplicationSysMobile app = (ApplicationSysMobile) getApplication();
            app.setPedido(app.getPedido());

            Intent intent = new Intent(this, ListaProduto.class);
            // Tags the intent with this activity's local class name under the origin key.
            intent.putExtra(getString(R.string.key_origem), getLocalClassName());
            startActivityCompat(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item or any other menu id goes to the superclass.
        if (item == null || item.getItemId() != R.id.menu_alterar_cliente) {
            return super.onOptionsItemSelected(item);
        }

        if (imprimindo) {
            ContextUtils.showToast(this, R.string.imprimindo);
            return true;
        }

        ApplicationSysMobile app = (ApplicationSysMobile) getApplication();
        app.setPedido(app.getPedido());

        Intent intent = new Intent(this, ListaCliente.class);
        intent.putExtra(getString(R.string.key_origem), getLocalClassName());
        // The list screen also receives the order's current client.
        intent.putExtra(getString(R.string.key_cliente), app.getPedido().client);
        startActivityCompat(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never takes the default path; it always calls cancelarPedido.
        cancelarPedido();
    }
}
