/*
 * Shows the list of orders from the server. On large screens it lays out the screen freshly each
 * time; on landscape tablets this means a left list pane plus a right order-items pane. The extras
 * of the launching Intent become the list fragment's arguments. On phones a list fragment restored
 * after recreation is kept rather than replaced.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.activity.ConnectActivity;
import app.ui.fragment.OrderListFragment;
import app.ui.fragment.PedidoItensFragment;

import com.brivono.sysmobile.R;

public class ListaPedidoServidor extends ConnectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle("Pedidos do servidor");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(getString(R.string.fragment_pedido_servidor));

        // Large layout: remove any restored list fragment so a fresh one built from the current
        // Intent extras is added.
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.remove(fragment); }
            fragment = new OrderListFragment();
            // Whatever the launching Intent carried is passed on unchanged; with no extras the
            // arguments are null.
            fragment.setArguments(getIntent().getExtras());
            if(isTabletComLayoutDeTamanho10) {
                Fragment pedidoItensFragment = fm.findFragmentByTag(getString(R.string.fragment_pedido_itens));
                if(pedidoItensFragment != null) ft.remove(pedidoItensFragment);
                Fragment fragmentItens = new PedidoItensFragment();
                Bundle itensBundle = new Bundle();
                itensBundle.putBoolean(getString(R.string.key_alert_ligado), false);
                // Here too the items pane starts with key_alert_ligado set to false.
                fragmentItens.setArguments(itensBundle);
                ft.add(R.id.layout_left, fragment, getString(R.string.fragment_pedido_servidor));
                ft.add(R.id.layout_right_generic, fragmentItens, getString(R.string.fragment_pedido_itens));
            } else ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido_servidor));
        } else if(fragment == null) { fragment = new OrderListFragment();
            // On phones arguments are only set when no restored fragment exists; a restored one
            // keeps the arguments it was saved with.
            fragment.setArguments(getIntent().getExtras());
            ft.add(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido_servidor)); }
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Up navigation finishes the activity, and every item is reported as handled.
        switch (item.getItemId()) { case android.R.id.home: finish(); break; } return true;
    }
}
