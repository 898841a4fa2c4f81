package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import b.l.a.j;
import b.l.a.k;
import b.l.a.s;

import app.activity.ConnectActivity;
import app.model.Client;
import app.model.Observation;
import app.orders.ObservationService;
import app.ui.fragment.ObservationFragment;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

import java.util.GregorianCalendar;

public class GerenciaObservacao extends ConnectActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.adicionar_observacao);
        a(toolbar);
        u().c(true);

        j fragmentManager = p();
        if (fragmentManager.a(getString(R.string.fragment_observacao)) == null)
        {
            Fragment fragment = new ObservationFragment();
            Bundle bundle = getIntent().getExtras();
            fragment.e(bundle);
            k ft = (k) fragmentManager;
            s fragmentTransaction = new b.l.a.a_2(ft);
            fragmentTransaction.a(R.id.layout, fragment, getString(R.string.fragment_observacao), 1);
            fragmentTransaction.a();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_salvar, menu);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // id do item da barra de ações
        int id = item.getItemId();

        if(id== android.R.id.home)
            finish();

        else if(id==R.id.menu_salvar)
        {
            ObservationFragment observacaoFragment = (ObservationFragment) p().a(getString(R.string.fragment_observacao));
            if (observacaoFragment != null)
            {
                Bundle bundle = observacaoFragment.g_3;
                if (bundle != null && bundle.containsKey(observacaoFragment.d(R.string.key_cliente)))
                {
                    Client cliente = (Client) bundle.getParcelable(observacaoFragment.d(R.string.key_cliente));
                    Observation observacao = cliente.observacao;

                    ObservationService dao = new ObservationService(observacaoFragment.n());
                    int day = observacaoFragment.dataPicker.getDayOfMonth();
                    int month = observacaoFragment.dataPicker.getMonth() + 1;
                    int year = observacaoFragment.dataPicker.getYear();
                    GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
                    if (observacao == null)
                    {
                        observacao = new Observation(cliente.codigo, date.getTime(), observacaoFragment.observacaoEdit.getText().toString(), Observation.ObservationCodes.pendingCode);
                        dao.addObservation(observacao);
                    } else
                    {
                        observacao.data = date.getTime();
                        observacao.observacao = observacaoFragment.observacaoEdit.getText().toString();
                        observacao.setStatus(Observation.ObservationCodes.pendingCode);
                        dao.updateObservation(observacao);
                    }
                    cliente.setObservacao(observacao);
                    ContextUtils.showToast(observacaoFragment.n(), "Observação registrada!");
                    ApplicationSysMobile applicationSysMobile = (ApplicationSysMobile) observacaoFragment.n().getApplication();
                    applicationSysMobile.cadastrarCliente(cliente);
                    applicationSysMobile.setTipoAtualizacao(0);
                    observacaoFragment.n().finish();
                }
            }
        }

        return true;
    }
}
