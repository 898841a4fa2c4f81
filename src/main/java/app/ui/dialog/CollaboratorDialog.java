package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.brivono.sysmobile.R;

import app.cache.model.PageInfo;

import app.exception.PrinterException;
import app.exception.SyncException;

import app.sales.ColaboradorException;
import app.sales.SalesClient;
import app.data.dao.AppPreferences;
import app.task.TaskCallback;
import app.util.ContextUtils;

import java.util.ArrayList;

public class CollaboratorDialog extends BaseDialog {

    public CollaboratorListener listener;
    public PageInfo selectedCollaborator;
    public int lastOrder;

    public CollaboratorDialog() {}

    @Override
    public Dialog f(Bundle savedInstanceState) {

        Bundle bundle = g_3;
        ArrayList<PageInfo> collaborators;

        if ((bundle == null) || !bundle.containsKey(d(R.string.key_colaboradores))) {
            a(false, false);
            return super.f(savedInstanceState);
        } else {
            collaborators = bundle.getParcelableArrayList(d(R.string.key_colaboradores));
        }

        final ArrayList<PageInfo> colaboradores = collaborators;

        String[] items = new String[collaborators.size()];

        for (int i = 0; i < collaborators.size(); i++)
            items[i] = collaborators.get(i).title;

        b.b.k.m.a_2 a = new b.b.k.m.a_2(n());

        a.a.f = "Selecione o colaborador";

        DialogInterface.OnClickListener onItemClick =
                (dialog, which) -> {

                    selectedCollaborator = colaboradores.get(which);
                    selectedCollaborator.title = selectedCollaborator.title.toUpperCase();

                    // Persist the chosen collaborator in the manual preferences
                    Context context = n();
                    PageInfo collaborator = selectedCollaborator;
                    String preferencesName = context.getString(R.string.persistencia_manual);
                    int collaboratorId = 0;
                    SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
                    String collaboratorName;

                    if (collaborator != null) {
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

                    if (listener != null)
                        listener.onCollaboratorSelected(this, selectedCollaborator);

                    runTask(new DetailsCallback(), "Pesquisando detalhes do colaborador");
                };

        AlertController.b_2 params = a.a;
        params.v = items;
        params.x = onItemClick;

        return a.a();
    }

    public class DetailsCallback implements TaskCallback {

        @Override
        public void runInBackground() throws ColaboradorException, SyncException {

            SalesClient client = new SalesClient(AppPreferences.getConnectionConfig(n()));
            lastOrder = client.getCodigoPedido(selectedCollaborator.pageNumber);
        }

        @Override
        public void onTaskFinished(Exception error) {

            if (error != null) {

                if (error instanceof PrinterException) {
                    showErrorDialog(error.getMessage());
                } else {
                    ContextUtils.showMessage(n(), "Erro ao obter os detalhes do colaborador!");
                }

            } else {

                AppPreferences.setLastOrderId(n(), lastOrder);

                StringBuilder message = new StringBuilder("Detalhes obtidos com sucesso!")
                        .append("\n\nColaborador : ").append(selectedCollaborator.title)
                        .append("\nÚltimo pedido : ").append(lastOrder);

                ContextUtils.showMessage(n(), message.toString());
            }

            a(false, false);
        }
    }

    public interface CollaboratorListener {

        void onCollaboratorSelected(b.l.a.c_2 dialog, PageInfo collaborator);
    }
}
