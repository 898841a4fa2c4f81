/*
 * Lets the user filter debtor clients by debt status, a date range and a city, neighborhood and
 * street, then opens the matching client list. The location spinners cascade: a city load fills
 * the city spinner, choosing a city loads its neighborhoods, and choosing a neighborhood loads its
 * streets, each through a task callback passed to startTaskForResult. Each load keeps the raw
 * names in a shared fragment field and shows formatted copies in the spinner, so a spinner
 * position indexes the raw list directly. The search button packs the chosen filters into a Bundle
 * and either refreshes or adds a list fragment in a two-pane layout, or starts a separate
 * activity.
 */
package app.ui.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.orders.ClientSync;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ListaClienteDevedores;

import app.util.ContextUtils;

import app.model.DebtStatus;
import app.task.TaskCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LocateDebtFragment extends  BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Loads the city list once and puts formatted names into the city spinner.
     */
    public class CityLoadTask implements TaskCallback {

        public List<String> cities;

        @Override
        public void runInBackground() throws Exception {
            // Cities are already loaded in the spinner
            if (citySpinner.getAdapter() != null && !citySpinner.getAdapter().isEmpty()) {
                // Throwing makes onTaskResult receive an exception and return before touching the
                // existing adapter.
                throw(new Exception());
            }

            // Raw names go into the fragment field so onClick and onItemSelected can map a spinner
            // position back to the unformatted name used in queries.
            cityNames = repository.listCities();

            if (cityNames != null) {
                cities = new ArrayList<>();
                for (String city: cityNames) {
                    cities.add(ContextUtils.format(city));
                }
            }
        }

        @Override
        public void onTaskResult(Exception exception) {
            // A null list from the repository leaves cities null, so the spinner keeps whatever it
            // had.
            if (exception != null || cities == null) {
                return;
            }

            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, cities);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);

            if (!cityAdapter.isEmpty()) {
                // Selecting position 0 fires onItemSelected, which starts the neighborhood load
                // for the first city.
                citySpinner.setSelection(0);
            }
        }
    }

    /**
     * Loads neighborhoods for one city and clears the street spinner, because streets of a
     * previously chosen neighborhood no longer apply.
     */
    public class NeighborhoodLoadTask implements TaskCallback {

        public List<String> neighborhoods;

        public String cityName;

        public NeighborhoodLoadTask(String cityName) {
            this.cityName = cityName;
        }

        @Override
        public void runInBackground() {
            neighborhoodNames = repository.listNeighborhoods(cityName);
            // The entry added at index 0 shifts real names to positions 1 onward in both the raw
            // and display lists, keeping them aligned; for raw names A and B, positions 0, 1 and 2
            // map to the added entry, A and B.
            neighborhoodNames.add(0, "");

            neighborhoods = new ArrayList<>();
            for (String neighborhood: neighborhoodNames) {
                neighborhoods.add(ContextUtils.format(neighborhood));
            }
        }

        @Override
        public void onTaskResult(Exception exception) {
            if (exception != null) {
                // On failure the spinner is emptied, so onClick sends an empty neighborhood.
                neighborhoodSpinner.setAdapter(null);
                return;
            }

            ArrayAdapter<String> neighborhoodAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, neighborhoods);
            neighborhoodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            neighborhoodSpinner.setAdapter(neighborhoodAdapter);
            // With no street adapter, onClick sends an empty street until a neighborhood is
            // picked.
            streetSpinner.setAdapter(null);
        }
    }

    /**
     * Loads streets of one neighborhood; the street spinner has no selection listener, so this
     * ends the cascade.
     */
    public class StreetLoadTask implements TaskCallback {

        public List<String> streets;

        public String neighborhoodName;

        public StreetLoadTask(String neighborhoodName) {
            this.neighborhoodName = neighborhoodName;
        }

        @Override
        public void runInBackground() {
            streetNames = repository.listStreets(neighborhoodName);
            // Same leading entry as for neighborhoods, keeping streetNames aligned with the
            // spinner positions.
            streetNames.add(0, "");

            streets = new ArrayList<>();
            for (String street: streetNames) {
                streets.add(ContextUtils.format(street));
            }
        }

        @Override
        public void onTaskResult(Exception exception) {
            if (exception != null) {
                streetSpinner.setAdapter(null);
                return;
            }

            ArrayAdapter<String> streetAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, streets);
            streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            streetSpinner.setAdapter(streetAdapter);
        }
    }

    /**
     * Shows the date range only for the open status; overdue and paid hide both date labels and
     * both date buttons.
     */
    public class StatusCheckListener implements RadioGroup.OnCheckedChangeListener {

        public final void updateVisibility(boolean hideDates) {
            if (hideDates) {
                startDateLabel.setVisibility(View.GONE);
            } else {
                startDateLabel.setVisibility(View.VISIBLE);
            }

            endDateLabel.setVisibility((hideDates ? View.GONE : View.VISIBLE));
            startDateButton.setVisibility((hideDates ? View.GONE : View.VISIBLE));
            endDateButton.setVisibility((hideDates ? View.GONE : View.VISIBLE));
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A checked id outside the three cases leaves visibility unchanged.
            switch (checkedId) {
                case R.id.radio_atrasado: {
                    updateVisibility(true);
                } break;
                case R.id.radio_pago: {
                    updateVisibility(true);
                } break;
                case R.id.radio_aberto: {
                    updateVisibility(false);
                } break;
            }
        }
    }

    /**
     * Stores the picked start date and shows it on its button.
     */
    public class StartDateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker months are zero-based like GregorianCalendar's, so they pass straight
            // through: day 5 with month index 2 formats as 05/03 followed by the year.
            java.util.Calendar ca = new GregorianCalendar(year, month, dayOfMonth);
            startDate = ca.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String text = sdf.format(startDate);
            startDateButton.setText(text);
        }
    }

    /**
     * Stores the picked end date and shows it on its button, mirroring the start listener.
     */
    public class EndDateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            java.util.Calendar ca = new GregorianCalendar(year, month, dayOfMonth);
            endDate = ca.getTime();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String text = sdf.format(endDate);
            endDateButton.setText(text);
        }
    }

    public RadioGroup statusGroup;

    public TextView startDateLabel;

    public TextView endDateLabel;

    public Button startDateButton;

    public Button endDateButton;

    public Spinner citySpinner;

    public Spinner neighborhoodSpinner;

    public Spinner streetSpinner;

    public FloatingActionButton searchFab;

    /**
     * Filter sent with the search; it keeps its last value if no radio button is checked, and is
     * null before the first search.
     */
    public DebtStatus status;

    /**
     * Begins as 1 January of the current year, replaced by StartDateSetListener, and read both to
     * preset the date dialog and to build the search.
     */
    public Date startDate;

    /**
     * Begins as the moment the activity was created, replaced by EndDateSetListener.
     */
    public Date endDate;

    /**
     * Raw city names aligned by position with the city spinner; saved and restored across instance
     * state.
     */
    public List<String> cityNames;

    /**
     * Raw neighborhood names including the leading added entry, aligned with the neighborhood
     * spinner.
     */
    public List<String> neighborhoodNames;

    /**
     * Raw street names including the leading added entry, aligned with the street spinner.
     */
    public List<String> streetNames;

    public ClientSync repository;

    /**
     * The current date dialog, kept so a new one can replace it and onDestroy can close it.
     */
    public DatePickerDialog datePickerDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default range runs from 1 January of the current year to now; endDate keeps the
        // current time of day rather than midnight.
        Date atualDate = new Date();
        SimpleDateFormat day = new SimpleDateFormat("dd");
        SimpleDateFormat month = new SimpleDateFormat("MM");
        SimpleDateFormat year = new SimpleDateFormat("yyyy");

        String dia = day.format(atualDate);
        String mes = month.format(atualDate);
        String ano = year.format(atualDate);

        // Month 0 is January in GregorianCalendar.
        startDate = new GregorianCalendar(Integer.parseInt(ano), 0, 1).getTime();
        endDate = atualDate;

        startDateButton.setText("01/01/" + ano);
        endDateButton.setText(dia + "/" + mes + "/" + ano);

        // Restoring saved raw city names avoids another repository load after recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(getString(R.string.key_cidades))) {
            cityNames = savedInstanceState.getStringArrayList(getString(R.string.key_cidades));
        }

        // Created before either branch because CityLoadTask and the later neighborhood and street
        // loads read it.
        repository = new ClientSync(getActivity());

        if (cityNames == null || cityNames.isEmpty()) {
            startTaskForResult(new CityLoadTask(), "Buscando as cidades");
        } else {
            // Rebuilds formatted display copies from the raw names, as CityLoadTask does, so
            // positions still match cityNames.
            List<String> data = new ArrayList<>();

            for (String name: cityNames) {
                data.add(ContextUtils.format(name));
            }

            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, data);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
            // Triggers onItemSelected, which loads neighborhoods for the first city.
            citySpinner.setSelection(0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == searchFab) {
            // An unmatched id leaves status at its previous value.
            switch (statusGroup.getCheckedRadioButtonId()) {
                case R.id.radio_atrasado: {
                    status = DebtStatus.ATRASADO;
                } break;
                case R.id.radio_pago: {
                    status = DebtStatus.PAGO;
                } break;
                case R.id.radio_aberto: {
                    status = DebtStatus.ABERTO;
                } break;
            }

            // An absent or empty adapter means no filter; otherwise the selected position indexes
            // the raw list, giving the unformatted name, and position 0 yields the leading entry
            // added by the load task.
            String logradouro = (streetSpinner.getAdapter() == null || streetSpinner.getAdapter().isEmpty() ?
                    "" : streetNames.get(streetSpinner.getSelectedItemPosition()));
            String bairro = (neighborhoodSpinner.getAdapter() == null || neighborhoodSpinner.getAdapter().isEmpty() ?
                    "" : neighborhoodNames.get(neighborhoodSpinner.getSelectedItemPosition()));
            String cidade = (citySpinner.getAdapter() == null || citySpinner.getAdapter().isEmpty() ?
                    "" : cityNames.get(citySpinner.getSelectedItemPosition()));

            Bundle arguments = new Bundle();
            arguments.putSerializable(getString(R.string.key_grupo_clientes), status);
            arguments.putSerializable(getString(R.string.key_data_inicial), startDate);
            arguments.putSerializable(getString(R.string.key_data_final), endDate);
            arguments.putString(getString(R.string.key_logradouro), logradouro);
            arguments.putString(getString(R.string.key_bairro), bairro);
            arguments.putString(getString(R.string.key_cidade), cidade);

            FragmentManager manager = getFragmentManager();
            Fragment devedorFragment = manager.findFragmentByTag(getString(R.string.fragment_devedores));
            Fragment parcelasFragment = manager.findFragmentByTag(getString(R.string.fragment_parcelas));
            // Two-pane layout
            boolean tablet = (getActivity().findViewById(R.id.layout_left) != null ? true : false);

            // An existing list fragment is reused: it gets the new arguments and loadArguments
            // refreshes it in place.
            if (tablet && devedorFragment != null) {
                devedorFragment.setArguments(arguments);
                ((ClientListFragment)devedorFragment).loadArguments();
            } else if (tablet && parcelasFragment != null) {
                devedorFragment = new ClientListFragment();
                devedorFragment.setArguments(arguments);

                FragmentTransaction trans = manager.beginTransaction();
                trans.add(R.id.layout_right_generic, devedorFragment, getString(R.string.fragment_devedores));
                trans.commit();
            } else {
                // Single-pane layout: the same filters travel as intent extras to a separate
                // activity.
                Intent intent = new Intent(getActivity(), ListaClienteDevedores.class);
                intent.putExtras(arguments);
                startIntent(intent);
            }
        } else {
            DatePickerDialog.OnDateSetListener listener = null;
            int year = 0, month = 0, day = 0;
            Calendar c;

            // Each date button presets the dialog with its currently stored date and gets its own
            // listener.
            if (view == startDateButton) {
                c = Calendar.getInstance();
                c.setTime(startDate);
                listener = new StartDateSetListener();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } else if (view == endDateButton) {
                c = Calendar.getInstance();
                c.setTime(endDate);
                listener = new EndDateSetListener();
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } else {
                // Clicks from any other view open nothing.
                return;
            }

            // Dismissing the previous dialog keeps at most one open at a time.
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
            }

            datePickerDialog = new DatePickerDialog(getActivity(), listener, year, month, day);
            datePickerDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a dialog still showing so it does not outlive the fragment.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here; onActivityCreated and every listener read these fields.
        View view = inflater.inflate(R.layout.localiza_debito, container, false);
        statusGroup = view.findViewById(R.id.grupo_clientes);
        startDateLabel = view.findViewById(R.id.text_data_inicial);
        endDateLabel = view.findViewById(R.id.text_data_final);
        startDateButton = view.findViewById(R.id.button_data_inicial);
        endDateButton = view.findViewById(R.id.button_data_final);
        citySpinner = view.findViewById(R.id.spinner_cidade);
        neighborhoodSpinner = view.findViewById(R.id.spinner_bairro);
        streetSpinner = view.findViewById(R.id.spinner_logradouro);
        searchFab = view.findViewById(R.id.fab);

        statusGroup.setOnCheckedChangeListener(new StatusCheckListener());
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        searchFab.setOnClickListener(this);
        citySpinner.setOnItemSelectedListener(this);
        // The street spinner gets no selection listener because nothing loads below streets.
        neighborhoodSpinner.setOnItemSelectedListener(this);

        // Date views start hidden and appear only when the status listener handles the open-status
        // button.
        new StatusCheckListener().updateVisibility(true);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only raw city names are saved; neighborhoods and streets are reloaded through the
        // cascade once a city is selected again.
        savedInstanceState.putStringArrayList(getString(R.string.key_cidades), (ArrayList<String>)cityNames);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // A null or empty selected item starts no load, so nothing further is fetched for it.
        String selectedItem = (String)adapterView.getSelectedItem();
        if (selectedItem == null || selectedItem.equals("")) {
            return;
        }

        if (adapterView == citySpinner) {
            // The raw city name at the selected position is passed to the neighborhood query, not
            // the formatted display text.
            startTaskForResult(new NeighborhoodLoadTask(cityNames.get(citySpinner.getSelectedItemPosition())),
                    "Buscando bairros");
        } else if (adapterView == neighborhoodSpinner) {
            // The raw neighborhood name at the selected position is passed to the street query.
            startTaskForResult(new StreetLoadTask(neighborhoodNames.get(neighborhoodSpinner.getSelectedItemPosition())),
                    "Buscando logradouros");
        }
    }

    /**
     * Nothing is cleared here; the fields keep their last loaded values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
