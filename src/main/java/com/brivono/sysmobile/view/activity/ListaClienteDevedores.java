/*
 * Shows the list of clients with debts, under the app name and a debtors subtitle. The intent's
 * extras become the arguments of a ClientListFragment, which gets its filter or client list from
 * them. The up arrow acts as the back key.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.activity.ConnectActivity;
import app.ui.fragment.ClientListFragment;

import com.brivono.sysmobile.R;

/**
 * Lista dos clientes devedores (telefone): recebe o filtro da busca de débitos, ou a lista
 * de clientes ao voltar das parcelas, e o repassa ao ClientListFragment.
 */
public class ListaClienteDevedores extends ConnectActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.devedores);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager manager = getSupportFragmentManager();
        String tag = getString(R.string.fragment_devedores);

        // After recreation the fragment manager has already restored the fragment under this tag.
        // Without the check, a second list would be added on top of it.
        if (manager.findFragmentByTag(tag) == null) {
            ClientListFragment fragment = new ClientListFragment();
            // Passes the extras on as they are; when the intent has none, they are null.
            fragment.setArguments(getIntent().getExtras());
            manager.beginTransaction().add(R.id.layout, fragment, tag).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow has this id, and it is handled like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
