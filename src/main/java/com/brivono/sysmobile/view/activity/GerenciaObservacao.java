/*
 * Lets the user add or edit a note with a date for a client. onCreate sets up the toolbar and
 * attaches one ObservationFragment, giving it the intent extras as its arguments. When the save
 * action is chosen, the client is read back from those arguments and the date comes from the
 * fragment's date picker. A new observation is inserted, or the client's existing one is updated,
 * through ObservationService. The client is then handed to the application object and the screen
 * closes.
 */
package com.brivono.sysmobile.view.activity;

import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only when none with this tag exists, so a recreated activity
        // reuses the restored fragment instead of stacking a second one.
        if (fragmentManager.findFragmentByTag(getString(R.string.fragment_observacao)) == null)
        {
            Fragment fragment = new ObservationFragment();
            Bundle bundle = getIntent().getExtras();
            // Saving later reads the client from these arguments, so if the extras lack the client
            // key the save action does nothing.
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.layout, fragment, getString(R.string.fragment_observacao));
            fragmentTransaction.commit();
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

        // The up arrow closes the screen without saving.
        if(id== android.R.id.home)
            finish();

        else if(id==R.id.menu_salvar)
        {
            ObservationFragment observacaoFragment = (ObservationFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_observacao));
            if (observacaoFragment != null)
            {
                Bundle bundle = observacaoFragment.getArguments();
                // If the fragment or the client key is missing, the click is ignored and the
                // screen stays open.
                if (bundle != null && bundle.containsKey(observacaoFragment.getString(R.string.key_cliente)))
                {
                    Client cliente = (Client) bundle.getParcelable(observacaoFragment.getString(R.string.key_cliente));
                    Observation observacao = cliente.observation;

                    ObservationService dao = new ObservationService(observacaoFragment.getActivity());
                    int day = observacaoFragment.datePicker.getDayOfMonth();
                    // DatePicker months are zero-based and GregorianCalendar expects the same, so
                    // the +1 and -1 cancel out: a March pick gives getMonth 2, month 3, calendar
                    // month 2. The time of day is midnight.
                    int month = observacaoFragment.datePicker.getMonth() + 1;
                    int year = observacaoFragment.datePicker.getYear();
                    GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
                    // A client with no observation gets a new record; otherwise its existing one
                    // is changed in place and updated.
                    if (observacao == null)
                    {
                        observacao = new Observation(cliente.code, date.getTime(), observacaoFragment.observationField.getText().toString(), Observation.ObservationCodes.pendingCode);
                        dao.addObservation(observacao);
                    } else
                    {
                        observacao.date = date.getTime();
                        observacao.note = observacaoFragment.observationField.getText().toString();
                        // Every save, including an edit, puts the status back to pending.
                        observacao.setStatus(Observation.ObservationCodes.pendingCode);
                        dao.updateObservation(observacao);
                    }
                    // The client object passed to the application carries the saved observation.
                    cliente.observation = observacao;
                    ContextUtils.showToast(observacaoFragment.getActivity(), "Observação registrada!");
                    ApplicationSysMobile applicationSysMobile = (ApplicationSysMobile) observacaoFragment.getActivity().getApplication();
                    applicationSysMobile.addItem(cliente);
                    applicationSysMobile.setPedidoIndex(0);
                    observacaoFragment.getActivity().finish();
                }
            }
        }

        // Returning true marks every item as handled, including ones this method does not act on.
        return true;
    }
}
