/*
 * Shows the items of one order in a PedidoItensFragment, taking the order from the intent extras
 * and describing it in the toolbar subtitle.
 */
package com.brivono.sysmobile.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.activity.ConnectActivity;
import app.ui.fragment.PedidoItensFragment;

import com.brivono.sysmobile.R;

import app.model.Order;
import app.model.OrderItem;

import java.util.List;

public class ListaItensPedido extends ConnectActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);

        Intent data = getIntent();
        Bundle bundle = data.getExtras();
        // Missing extras become an empty bundle, so the lookups below and the fragment arguments
        // still work; the order is then null and the default title stays.
        if (bundle == null) bundle = new Bundle();
        Order pedido = bundle.getParcelable(getString(R.string.key_pedido));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        String titulo = "Itens do pedido";
        if (pedido != null) {
            List<OrderItem> itens = pedido.items;
            // A null item list counts as zero. The singular is used for 0 or 1 items: 3 items give
            // "Pedido <internalCode> com 3 itens", 1 gives "com 1 item" and 0 gives "com 0 item".
            int qtdItem = itens == null ? 0 : itens.size();
            String item = qtdItem > 1 ? "itens" : "item";
            titulo = "Pedido " + pedido.internalCode + " com " + qtdItem + " " + item;
        }
        toolbar.setSubtitle(titulo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        String fragmentTag = getString(R.string.fragment_pedido_itens);
        PedidoItensFragment fragment = (PedidoItensFragment) manager.findFragmentByTag(fragmentTag);

        // Added only when the manager has not restored a fragment under this tag after recreation.
        if (fragment == null) {
            PedidoItensFragment instance = new PedidoItensFragment();
            // The alert flag goes into the same bundle that carries the order, so the fragment
            // receives both as arguments.
            bundle.putBoolean(getString(R.string.key_alert_ligado), true);
            instance.setArguments(bundle);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.layout, instance, fragmentTag);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
