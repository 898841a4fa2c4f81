/*
 * Shows a client's address fields and a state spinner, and can fill them from a ZIP code lookup.
 * onCreateView binds the views; onActivityCreated installs a search action on the CEP field, loads
 * the state list and calls fillAddressFields, which either copies the client's address from the
 * arguments and locks every field, or leaves them editable with focus on the CEP. A search with at
 * least eight characters while online runs runInBackground, which fetches JSON from the ViaCEP
 * service and parses it with Gson into address; onTaskResult then copies address into the fields
 * and selects the matching state.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.task.TaskCallback;
import app.model.Address;
import app.model.Client;
import app.util.ContextUtils;

import com.google.gson.Gson;
import com.brivono.sysmobile.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EnderecoClienteFragment extends BaseFragment implements TaskCallback {

    /**
     * Needs states loaded first: the spinner adapter is built from it and the matching loop walks
     * it. Selection 0 stays the default whenever the client's state matches no entry.
     */
    public void fillAddressFields() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, states);
        spinnerState.setAdapter(adapter);
        spinnerState.setSelection(0);
        // now fill the views in with any address already loaded to the client
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(getString(R.string.key_cliente))) {
            Client client = arguments.getParcelable(getString(R.string.key_cliente));
            editCep.setText(client.address.zip);
            editStreet.setText(client.address.street);
            editNumber.setText(client.address.number);
            editNeighborhood.setText(client.address.neighborhood);
            editCity.setText(client.address.city);
            editReference.setText(client.address.reference);
            // Entries are matched by trailing initials in parentheses: for a client state of SP
            // the loop selects the first entry ending in (SP), and selection stays at 0 if none
            // does.
            for (int i = 0; i < states.length; i++) {
                String initials = "(" + client.address.state + ")";
                if (states[i].endsWith(initials)) {
                    spinnerState.setSelection(i);
                    break;
                }
            }
            // fix the view, so that users won't be able to modify any field
            int color = getResources().getColor(R.color.textColorPrimary);
            // Every edit field and the spinner are disabled and unfocusable by touch; the edit
            // fields also get the primary text color instead of a disabled look.
            editCep.setEnabled(false);
            editCep.setTextColor(color);
            editCep.setFocusableInTouchMode(false);
            editStreet.setEnabled(false);
            editStreet.setTextColor(color);
            editStreet.setFocusableInTouchMode(false);
            editNumber.setEnabled(false);
            editNumber.setTextColor(color);
            editNumber.setFocusableInTouchMode(false);
            editNeighborhood.setEnabled(false);
            editNeighborhood.setTextColor(color);
            editNeighborhood.setFocusableInTouchMode(false);
            editCity.setEnabled(false);
            editCity.setTextColor(color);
            editCity.setFocusableInTouchMode(false);
            spinnerState.setEnabled(false);
            spinnerState.setFocusableInTouchMode(false);
            editReference.setEnabled(false);
            editReference.setTextColor(color);
            editReference.setFocusableInTouchMode(false);
        } else {
            // Without a client the fields stay editable and focus starts on the CEP field.
            editCep.requestFocus();
        }
    }

    public EditText editCep, editStreet, editNumber, editNeighborhood, editCity, editReference;
    public Spinner spinnerState;
    /**
     * Spinner labels, matched by state initials in parentheses at their end; assigned in
     * onActivityCreated before fillAddressFields uses them.
     */
    public String[] states;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The listener is set up first, but states must be assigned before fillAddressFields,
        // which builds the spinner adapter from it.
        super.onActivityCreated(savedInstanceState);
        // if search is pressed within editCep then lookup on ZIP code
        editCep.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Only length is checked: 7 characters shows the invalid-CEP toast, while 8 or
                // more go on to the lookup with no other format check.
                if (editCep.getText().toString().length() < 8) {
                    ContextUtils.showToast(getActivity(), "CEP inválido!");
                } else {
                    if (ContextUtils.isOnline(getActivity())) {
                        // The lookup starts only when ContextUtils.isOnline reports a connection;
                        // otherwise a connection error is shown.
                        executeTaskById(EnderecoClienteFragment.this, R.string.aguarde);
                    } else {
                        showConnectionError();
                    }
                }
                // Returning true consumes the search action; other actions return false and keep
                // their default handling.
                return true; // handled
            }
            return false; // not handled by this listener
        });
        // list with states codes
        states = getResources().getStringArray(R.array.array_estados);
        // fill the views (and spinner choices) in case there is any addres loaded to the bundle
        fillAddressFields();
    }

    /**
     * Written by runInBackground and read by onTaskResult; may be null when parsing yields
     * nothing.
     */
    public Address address; // temporary attribute to asynchronous zip code search

    @Override
    public void onTaskResult(Exception e) {
        if (e != null) {
            // An exception from the lookup only shows its message in a toast and leaves the fields
            // unchanged.
            ContextUtils.showToast(getActivity(), e.getMessage());
        } else {
            // A null result or one without a city counts as not found; address is replaced with a
            // fresh Address so the fields below are overwritten from it rather than from the
            // failed result.
            if (address == null || address.city == null || address.city.isEmpty()) {
                // no address was found, so reset the address
                address = new Address();
                ContextUtils.showToast(getActivity(), "Endereço não encontrado");
            }
            // fill new address into the input fields
            editStreet.setText(address.street);
            editNeighborhood.setText(address.neighborhood);
            editCity.setText(address.city);
            editReference.setText(address.reference);
            // if no state was found from ZIP code, then leave the first element by default
            int i = 0;
            // Worked cases: a null or empty state leaves i at 0 and selects the first entry; a
            // state found at, say, index 5 selects 5; a state matching no entry ends the loop with
            // i equal to states.length, and the method returns keeping the current selection.
            if (address.state != null && !address.state.isEmpty()) {
                for (i = 0; i < states.length; i++) {
                    if (states[i].endsWith("(" + address.state + ")")) {
                        break;
                    }
                }
                if (i >= states.length) {
                    // state not listed, keep the current selection
                    return;
                }
            }
            // now i is the index of UF initials element
            spinnerState.setSelection(i);
        }
    }

    @Override
    public void runInBackground() throws IOException {
        // sample url: https://viacep.com.br/ws/cep/format/
        String uri = "https://viacep.com.br/ws/" + editCep.getText().toString() + "/json/";
        // The typed CEP forms the path segment of the request; the body is read line by line and
        // joined without separators, which keeps the JSON intact since line breaks there are only
        // whitespace between tokens.
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        String line;
        StringBuilder buffer = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        conn.disconnect();
        String json = buffer.toString();
        Gson serializer = new Gson();
        // Gson maps the JSON object onto Address; the result is left in address for onTaskResult,
        // so this must finish before that callback reads it.
        address = serializer.fromJson(json, Address.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate this fragment layout resource
        View fragmentView = inflater.inflate(R.layout.cliente_endereco, container, false);
        // address data fields
        editCep = fragmentView.findViewById(R.id.edit_cep_cliente);
        editStreet = fragmentView.findViewById(R.id.edit_logradouro_cliente);
        editNumber= fragmentView.findViewById(R.id.edit_numero_cliente);
        editNeighborhood = fragmentView.findViewById(R.id.edit_bairro_cliente);
        editCity = fragmentView.findViewById(R.id.edit_cidade_cliente);
        spinnerState = fragmentView.findViewById(R.id.spinner_uf);
        editReference = fragmentView.findViewById(R.id.edit_ref_cliente);
        // fragment has its own options item to add
        setHasOptionsMenu(true);
        return fragmentView;
    }
}
