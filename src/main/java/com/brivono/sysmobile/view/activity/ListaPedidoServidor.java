package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import b.l.a.j;
import b.l.a.s;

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
        a(toolbar);
        u().c(true);

        boolean isTabletComLayoutDeTamanho7 = getResources().getBoolean(R.bool.large_layout);
        boolean isTabletComLayoutDeTamanho10 = getResources().getBoolean(R.bool.land_layout);

        j fm = p();
        s ft = fm.a();
        Fragment fragment = fm.a(getString(R.string.fragment_pedido_servidor));

        // the last argument 1 is the add operation of the transaction
        if(isTabletComLayoutDeTamanho7) {
            if(fragment != null) { ft.c(fragment); ft.b(); }
            fragment = new OrderListFragment();
            fragment.e(getIntent().getExtras());
            if(isTabletComLayoutDeTamanho10) {
                Fragment pedidoItensFragment = fm.a(getString(R.string.fragment_pedido_itens));
                if(pedidoItensFragment != null) ft.c(pedidoItensFragment);
                Fragment fragmentItens = new PedidoItensFragment();
                Bundle itensBundle = new Bundle();
                itensBundle.putBoolean(getString(R.string.key_alert_ligado), false);
                fragmentItens.e(itensBundle);
                ft.a(R.id.layout_left, fragment, getString(R.string.fragment_pedido_servidor), 1);
                ft.a(R.id.layout_right_generic, fragmentItens, getString(R.string.fragment_pedido_itens), 1);
            } else ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido_servidor), 1);
        } else if(fragment == null) { fragment = new OrderListFragment();
            fragment.e(getIntent().getExtras());
            ft.a(R.id.layout_fragment, fragment, getString(R.string.fragment_pedido_servidor), 1); }
        ft.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) { case android.R.id.home: finish(); break; } return true;
    }
}
