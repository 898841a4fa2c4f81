/*
 * Lets the user pick one collaborator from a list passed in the fragment arguments. The choice is
 * saved to shared preferences and passed to the listener. A background task then asks the sales
 * client for that collaborator's last order code. The tap handler sets selectedCollaborator before
 * starting DetailsCallback. That callback's background step writes lastOrder, and its result step
 * saves the value, shows a toast or an error dialog, and dismisses the dialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivono.sysmobile.R;

import app.cache.model.PageInfo;

import app.exception.SyncException;

import app.sales.ColaboradorException;
import app.sales.SalesClient;
import app.data.dao.AppPreferences;
import app.task.TaskCallback;
import app.util.ContextUtils;

import java.util.ArrayList;

public class CollaboratorDialog extends BaseDialog {

    /**
     * Notified on each tap, before the details lookup starts; may stay null.
     */
    public CollaboratorListener listener;
    /**
     * Set by the tap handler and read later by DetailsCallback, so it must be assigned before
     * runTask is called.
     */
    public PageInfo selectedCollaborator;
    /**
     * Written by the background step and read by onTaskResult; it holds nothing meaningful until a
     * lookup succeeds.
     */
    public int lastOrder;

    public CollaboratorDialog() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        ArrayList<PageInfo> collaborators;

        // Without the collaborator list there is nothing to show, so the fragment dismisses itself
        // and returns the base dialog.
        if ((bundle == null) || !bundle.containsKey(getString(R.string.key_colaboradores))) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        } else {
            collaborators = bundle.getParcelableArrayList(getString(R.string.key_colaboradores));
        }

        // Labels follow list order, so the index given to the click handler maps straight back
        // into collaborators.
        String[] items = new String[collaborators.size()];

        for (int i = 0; i < collaborators.size(); i++)
            items[i] = collaborators.get(i).title;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Selecione o colaborador");

        DialogInterface.OnClickListener onItemClick =
                (dialog, which) -> {

                    selectedCollaborator = collaborators.get(which);
                    // Upper-cases the title on the PageInfo object itself, so the stored name, the
                    // listener and the later success toast all see the upper-case form.
                    selectedCollaborator.title = selectedCollaborator.title.toUpperCase();

                    // Persist the chosen collaborator in the manual preferences
                    Context context = getActivity();
                    PageInfo collaborator = selectedCollaborator;
                    String preferencesName = context.getString(R.string.persistencia_manual);
                    int collaboratorId = 0;
                    // Mode 0 is Context.MODE_PRIVATE.
                    SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
                    String collaboratorName;

                    if (collaborator != null) {
                        // pageNumber serves as the collaborator id both here and in the order
                        // lookup.
                        collaboratorId = collaborator.pageNumber;
                        collaboratorName = collaborator.title;
                    } else {
                        collaboratorName = "";
                    }

                    preferences.edit()
                            .putInt(context.getString(R.string.key_id_colaborador), collaboratorId)
                            .apply();
                    preferences.edit()
                            .putString(context.getString(R.string.key_nome_colaborador), collaboratorName)
                            .apply();

                    // Inside the lambda, this refers to the enclosing CollaboratorDialog.
                    if (listener != null)
                        listener.onCollaboratorSelected(this, selectedCollaborator);

                    // The dialog stays open here; it is only dismissed in
                    // DetailsCallback.onTaskResult.
                    runTask(new DetailsCallback(), "Pesquisando detalhes do colaborador");
                };

        // -1 starts with no item checked, and a tap does not close the dialog by itself.
        builder.setSingleChoiceItems(items, -1, onItemClick);

        return builder.create();
    }

    /**
     * Task body for runTask: runInBackground fills lastOrder from the sales client, and
     * onTaskResult receives the failure, or null on success.
     */
    public class DetailsCallback implements TaskCallback {

        @Override
        public void runInBackground() throws ColaboradorException, SyncException {

            SalesClient client = new SalesClient(AppPreferences.getConnectionConfig(getActivity()));
            lastOrder = client.getCodigoPedido(selectedCollaborator.pageNumber);
        }

        @Override
        public void onTaskResult(Exception error) {

            if (error != null) {

                // A ColaboradorException carries a message for the user and is shown in a dialog;
                // any other failure gets a fixed toast.
                if (error instanceof ColaboradorException) {
                    showErrorDialog(error.getMessage());
                } else {
                    ContextUtils.showToast(getActivity(), "Erro ao obter os detalhes do colaborador!");
                }

            } else {

                // Only a successful lookup overwrites the stored last order id.
                AppPreferences.setLastOrderId(getActivity(), lastOrder);

                StringBuilder message = new StringBuilder("Detalhes obtidos com sucesso!")
                        .append("\n\nColaborador : ").append(selectedCollaborator.title)
                        .append("\nÚltimo pedido : ").append(lastOrder);

                ContextUtils.showToast(getActivity(), message.toString());
            }

            // Runs for both outcomes, so the dialog closes whether or not the lookup worked.
            dismiss();
        }
    }

    public interface CollaboratorListener {

        void onCollaboratorSelected(DialogFragment dialog, PageInfo collaborator);
    }
}
