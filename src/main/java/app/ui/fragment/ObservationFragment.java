/*
 * Shows a client's observation in a note field and a date picker. onCreateView inflates the form
 * and keeps both views. onActivityCreated, which runs afterward, reads the client parcel from the
 * arguments and copies its note and date into them. Without a client argument, the only result is
 * a dialog asking the user to pick one.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brivono.sysmobile.R;

import app.model.Client;
import app.model.Observation;

import java.text.SimpleDateFormat;

public class ObservationFragment extends BaseFragment {

    public EditText observationField;
    public DatePicker datePicker;

    //****************************************************************************************** events
    @Override
    @SuppressLint("SimpleDateFormat")
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();

        // A null bundle and a bundle without the client key both lead to the else branch.
        if(arguments != null && arguments.containsKey(getString(R.string.key_cliente))) {

            final  Client client = arguments.getParcelable(getString(R.string.key_cliente));

            Observation observation = client.observation;

            // A client without an observation leaves both fields as the layout set them.
            if(observation != null) {
                observationField.setText(observation.note);

                if(observation.date != null) {

                    // The date is split into year, month and day strings and parsed back to ints.
                    // DatePicker months start at zero, so month "03" is passed as 2.
                    final String strYear  = new SimpleDateFormat( "yyyy" ).format(observation.date);
                    final String strMonth = new SimpleDateFormat( "MM" ).format(observation.date);
                    final String strDay   = new SimpleDateFormat( "dd" ).format(observation.date);

                    datePicker.updateDate(Integer.parseInt(strYear), Integer.parseInt(strMonth) - 1, Integer.parseInt(strDay));
                }
            }

        } else {

            showMessageDialog("Selecione algum cliente!", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.observacao, container, false);

        datePicker   = view.findViewById(R.id.date_picker);
        observationField = view.findViewById(R.id.edit_observacao);

        return view;
    }
    //****************************************************************************************** events
}
