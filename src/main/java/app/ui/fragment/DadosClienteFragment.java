/*
 * Shows a client's nickname, name, CPF, RG, phone and email in text fields. onCreateView binds the
 * fields and onActivityCreated then fills them from the client in the fragment arguments and locks
 * them read-only; with no client they stay editable and the nickname field takes focus.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.model.Client;
import app.util.ContextUtils;

import com.brivono.sysmobile.R;

public class DadosClienteFragment extends BaseFragment {

    /**
     * Needs onCreateView to have run, since every edit field is used here. Only the email goes
     * through ContextUtils.format before display; the other values are set as they are.
     */
    public void fillClientFields() {
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(getString(R.string.key_cliente))) {
            // client data should be added to the views below
            Client client = arguments.getParcelable(getString(R.string.key_cliente));
            editNickname.setText(client.nickname);
            editName.setText(client.name);
            editCpf.setText(client.cpf);
            editRg.setText(client.rg);
            editPhone.setText(client.phone);
            editEmail.setText(ContextUtils.format(client.email));
            // fix the view, so that users won't be able to modify any field
            int color = getResources().getColor(R.color.textColorPrimary);
            // Each field is disabled and made unfocusable by touch, and its text color is fixed to
            // the primary text color so locked fields keep that color rather than a disabled look.
            editNickname.setEnabled(false);
            editNickname.setTextColor(color);
            editNickname.setFocusableInTouchMode(false);
            editName.setEnabled(false);
            editName.setTextColor(color);
            editName.setFocusableInTouchMode(false);
            editCpf.setEnabled(false);
            editCpf.setTextColor(color);
            editCpf.setFocusableInTouchMode(false);
            editRg.setEnabled(false);
            editRg.setTextColor(color);
            editRg.setFocusableInTouchMode(false);
            editPhone.setEnabled(false);
            editPhone.setTextColor(color);
            editPhone.setFocusableInTouchMode(false);
            editEmail.setEnabled(false);
            editEmail.setTextColor(color);
            editEmail.setFocusableInTouchMode(false);
        } else {
            // Without a client the fields stay editable and focus starts on the nickname field.
            editNickname.requestFocus();
        }
    }

    /**
     * Bound in onCreateView; null until then.
     */
    public EditText editNickname, editName, editCpf, editRg, editPhone, editEmail;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated follows onCreateView, so the fields are bound before they are filled.
        fillClientFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate this fragment layout resource
        View fragmentView = inflater.inflate(R.layout.cliente_dados, container, false);
        // client data fields
        editNickname = fragmentView.findViewById(R.id.edit_apelido_cliente);
        editName = fragmentView.findViewById(R.id.edit_nome_cliente);
        editCpf = fragmentView.findViewById(R.id.edit_cpf_cliente);
        editRg = fragmentView.findViewById(R.id.edit_rg_cliente);
        editPhone = fragmentView.findViewById(R.id.edit_fone_cliente);
        editEmail = fragmentView.findViewById(R.id.edit_email);
        // fragment has its own options item to add
        setHasOptionsMenu(true);
        return fragmentView;
    }
}
