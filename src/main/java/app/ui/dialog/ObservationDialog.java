/*
 * Shows an order's observation in a text box with a live character counter. The box is read-only
 * when the arguments say the observation is not editable. When OK is pressed, the text is passed
 * to the listener. The order and the editable flag come from the fragment arguments. The listener
 * is Serializable, so it can be saved with the instance state and restored in onCreateView.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivono.sysmobile.R;

import app.model.Order;
import app.util.ContextUtils;

import java.io.Serializable;

public class ObservationDialog extends BaseDialog implements View.OnClickListener {

    public ObservationListener listener;
    public TextView counterView;
    public EditText observationEdit;

    public ObservationDialog() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialogo_observacao, container, false);
        rootView.findViewById(R.id.button_cancelar).setOnClickListener(this);

        Button ok = rootView.findViewById(R.id.button_ok);
        ok.setOnClickListener(this);

        counterView = rootView.findViewById(R.id.text_contador);
        observationEdit = rootView.findViewById(R.id.edit_observacao);
        // The watcher is attached before setText below, so loading an existing observation also
        // updates the counter; for example, a 40-character text shows "40 / 512".
        observationEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only displays the current length against a fixed figure of 512.
                counterView.setText(s.length() + " / 512");
            }
        });

        Bundle bundle = getArguments();

        if (bundle != null) {

            Order order = bundle.getParcelable(getString(R.string.key_pedido));
            String observation = order.observation;

            // A missing flag reads as false, so the observation is read-only unless the arguments
            // set it to true.
            if (!bundle.getBoolean(getString(R.string.observacao_editavel))) {

                // A read-only dialog with nothing to show toasts and dismisses instead, and
                // returns the base view rather than rootView.
                if ((observation == null) || observation.isEmpty()) {

                    ContextUtils.showToast(getActivity(), R.string.erro_nenhuma_observacao);
                    dismiss();
                    return super.onCreateView(inflater, container, savedInstanceState);

                } else {

                    // findViewById on the button itself returns that button, so this hides OK and
                    // leaves only the cancel button.
                    ok.findViewById(R.id.button_ok).setVisibility(View.GONE);
                    observationEdit.setEnabled(false);
                    observationEdit.setFocusableInTouchMode(false);
                }
            }

            // Runs in both editable and read-only modes, after the read-only setup above.
            observationEdit.setText(observation);
        }

        // Restores the listener that onSaveInstanceState stored when the fragment is recreated.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("listener"))
                listener = (ObservationListener) savedInstanceState.getSerializable("listener");

        return rootView;
    }

    @Override
    public void onClick(View view) {

        // Every click goes to the base class first, including the cancel button; only OK is
        // handled here.
        super.onClick(view);

        if (view.getId() == R.id.button_ok) {
            if (listener != null)
                listener.onObservationSaved(observationEdit.getText().toString());
            dismiss();
        }
    }

    public void setListener(ObservationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored even when null; putSerializable accepts it because ObservationListener extends
        // Serializable.
        outState.putSerializable("listener", listener);
        super.onSaveInstanceState(outState);
    }

    public interface ObservationListener extends Serializable {

        void onObservationSaved(String observation);
    }

}
