/*
 * Lets the user choose a city, neighborhood and street from three chained spinners filled in the
 * background from ClientSync, and on OK reports the raw names to an EventSink. Each loader is a
 * TaskCallback: runInBackground fills a shared raw-name list plus a formatted copy for display,
 * and onTaskResult installs the adapter. Choosing a city loads neighborhoods and clears streets;
 * choosing a neighborhood loads streets. Raw and display lists share positions, so a spinner's
 * selected position indexes the raw list.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.cache.store.EventSink;
import app.orders.ClientSync;

import com.brivono.sysmobile.R;

import app.util.ContextUtils;

import app.task.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class RouteDialog extends BaseDialog implements AdapterView.OnItemSelectedListener {

	public Spinner citySpinner;
	public Spinner neighborhoodSpinner;
	public Spinner streetSpinner;

	/**
	 * Raw names as returned by ClientSync, index-aligned with what each spinner shows; the
	 * neighborhood and street lists get an extra "" at index 0.
	 */
	public List<String> cityNames;
	public List<String> neighborhoodNames;
	public List<String> streetNames;

	/**
	 * Created in onCreateView, before any loader runs.
	 */
	public ClientSync routeService;

	public class CityLoader implements TaskCallback {

		public List<String> cities;

		@Override
		public void onTaskResult(Exception error) {
			// On error, including the deliberate abort, or with no result, the city spinner is
			// left as it is.
			if (error != null || this.cities == null) return;

			final ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(RouteDialog.this.getActivity(), android.R.layout.simple_spinner_item, this.cities);
			cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			citySpinner.setAdapter(cityAdapter);
			if (!cityAdapter.isEmpty()) {
				// The first city is selected; onItemSelected reacts to city selections by loading
				// neighborhoods.
				citySpinner.setSelection(0);
			}
		}

		@Override
		public void runInBackground() throws Exception {
			// Cities already loaded: abort without reloading them
			if (citySpinner.getAdapter() != null && !citySpinner.getAdapter().isEmpty()) {
				throw new Exception();
			}
			// Assigned on the background thread; onCreateView checks this list to decide whether a
			// reload is needed.
			cityNames = routeService.listCities();
			if (cityNames != null) {
				this.cities = new ArrayList<>();
				for (String city : cityNames) {
					this.cities.add(ContextUtils.format(city));
				}
			}
		}

	}

	public class NeighborhoodLoader implements TaskCallback {

		public List<String> neighborhoods;

		public String city;

		@Override
		public void onTaskResult(Exception error) {
			// A failed load empties the neighborhood spinner instead of leaving the previous
			// city's neighborhoods.
			if (error != null) {
				neighborhoodSpinner.setAdapter(null);
				return;
			}

			final ArrayAdapter<String> neighborhoodAdapter = new ArrayAdapter<>(RouteDialog.this.getActivity(), android.R.layout.simple_spinner_item, this.neighborhoods);
			neighborhoodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			neighborhoodSpinner.setAdapter(neighborhoodAdapter);
			// Streets belong to the previous neighborhood, so they are cleared until a new
			// neighborhood is chosen.
			streetSpinner.setAdapter(null);
		}

		@Override
		public void runInBackground() {
			neighborhoodNames = routeService.listNeighborhoods(this.city);
			// The blank first entry keeps the spinner from starting on a real neighborhood;
			// onItemSelected returns early on an empty item, so streets load only after an
			// explicit choice.
			neighborhoodNames.add(0, "");
			this.neighborhoods = new ArrayList<>();
			for (String neighborhood : neighborhoodNames) {
				this.neighborhoods.add(ContextUtils.format(neighborhood));
			}
		}

		public NeighborhoodLoader(String city) {
			this.city = city;
		}

	}

	public class StreetLoader implements TaskCallback {

		public List<String> streets;

		public String neighborhood;

		@Override
		public void onTaskResult(Exception error) {
			if (error != null) {
				streetSpinner.setAdapter(null);
				return;
			}

			final ArrayAdapter<String> streetAdapter = new ArrayAdapter<>(RouteDialog.this.getActivity(), android.R.layout.simple_spinner_item, this.streets);
			streetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			streetSpinner.setAdapter(streetAdapter);
		}

		@Override
		public void runInBackground() {
			streetNames = routeService.listStreets(this.neighborhood);
			// Same blank first entry as for neighborhoods, so position 0 maps to "" when OK is
			// pressed.
			streetNames.add(0, "");
			this.streets = new ArrayList<>();
			for (String street : streetNames) {
				this.streets.add(ContextUtils.format(street));
			}
		}

		public StreetLoader(String neighborhood) {
			this.neighborhood = neighborhood;
		}

	}

	@Override
	public void onAttach(Context context) {
		lockOrientation = true;
		super.onAttach(context);
	}

	/**
	 * Optional receiver of the chosen city, neighborhood and street; when null, OK just closes the
	 * dialog.
	 */
	public EventSink routeListener;

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view.getId() == R.id.button_ok) {
			// A spinner without items yields "", otherwise the raw name at its selected position.
			// For neighborhood and street, position 0 is the blank entry and also yields "".
			final String city = ((citySpinner.getAdapter() == null) || (citySpinner.getAdapter().isEmpty()))
                                ? "" : cityNames.get(citySpinner.getSelectedItemPosition());
			final String neighborhood = ((neighborhoodSpinner.getAdapter() == null) || (neighborhoodSpinner.getAdapter().isEmpty()))
                                        ? "" : neighborhoodNames.get(neighborhoodSpinner.getSelectedItemPosition());
			final String street = ((streetSpinner.getAdapter() == null) || (streetSpinner.getAdapter().isEmpty()))
                                  ? "" : streetNames.get(streetSpinner.getSelectedItemPosition());
			if (this.routeListener != null) {
				this.routeListener.logEvent(city, neighborhood, street);
			}
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.dialogo_rota, container, false);
		this.citySpinner = (Spinner) rootView.findViewById(R.id.spinner_cidade);
		this.neighborhoodSpinner = (Spinner) rootView.findViewById(R.id.spinner_bairro);
		this.streetSpinner = (Spinner) rootView.findViewById(R.id.spinner_logradouro);
		this.citySpinner.setOnItemSelectedListener(this);
		this.neighborhoodSpinner.setOnItemSelectedListener(this);

		rootView.findViewById(R.id.button_cancelar).setOnClickListener(this);
		rootView.findViewById(R.id.button_ok).setOnClickListener(this);

		this.routeService = new ClientSync(this.getActivity());


		// When the city names are already present from an earlier load, the adapter is rebuilt
		// from them without running a task.
		if (this.cityNames == null || this.cityNames.isEmpty()) {
			this.runTask(new CityLoader(), "Pesquisando cidades");
		} else {
			ArrayAdapter<String> citySpinnerAdapter = new ArrayAdapter<>(
                    this.getActivity(), android.R.layout.simple_spinner_item, this.cityNames);
			citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			citySpinner.setAdapter(citySpinnerAdapter);
			citySpinner.setSelection(0);
		}

		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The check uses the displayed text, so the blank first entry and an empty selection start
		// no load.
		final String selectedItem = (String) parent.getSelectedItem();
		if (selectedItem == null || selectedItem.equals("")) {
			return;
		}
		if (parent == this.citySpinner) {
			// The loader gets the raw name from cityNames at the same position, not the formatted
			// text shown in the spinner.
			this.runTask(this.new NeighborhoodLoader(this.cityNames.get(citySpinner.getSelectedItemPosition())),
					"Pesquisando bairros");
		} else if (parent == this.neighborhoodSpinner) {
			this.runTask(this.new StreetLoader(this.neighborhoodNames.get(neighborhoodSpinner.getSelectedItemPosition())),
					"Pesquisando logradouros");
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
