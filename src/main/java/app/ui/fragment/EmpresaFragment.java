/*
 * Shows the stored company name, CNPJ and collaborator, and lets the user fetch a collaborator
 * list from the server and pick one. onCreateView binds the views and the click listener, and
 * onResume refills the labels from AppPreferences each time the fragment returns. A click checks
 * connectivity and connection settings before starting the task. runInBackground then stores a
 * loaded DataSync in colaboradorService, and onTaskResult reads its pages to open
 * CollaboratorDialog. The choice comes back through onCollaboratorSelected, so colaboradorService
 * is the state that links the background step to the result step.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.data.dao.AppPreferences;
import app.cache.model.PageInfo;
import app.orders.DataSync;
import app.ui.dialog.CollaboratorDialog;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import app.util.ContextUtils;

import app.exception.SyncException;
import app.task.TaskCallback;

import app.sales.ColaboradorException;

import java.util.ArrayList;
import java.util.List;

public class EmpresaFragment extends BaseFragment implements
        View.OnClickListener, TaskCallback, CollaboratorDialog.CollaboratorListener {

    /**
     * Views
     */
    public TextView empresaView, cnpjView, colaboradorView;
    public ImageView pesquisarButton;

    /**
     * Serviço de sincronização
     */
    public DataSync colaboradorService;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.exibi_empresa,
                container, false);

        empresaView = view.findViewById(R.id.text_empresa);
        cnpjView = view.findViewById(R.id.text_cnpj);
        colaboradorView = view.findViewById(R.id.text_colaborador);

        pesquisarButton = view.findViewById(R.id.image_pesquisar);
        ContextUtils.label(pesquisarButton, view.findViewById(R.id.text_pesquisar));
        pesquisarButton.setOnClickListener(this);

        // Asks the host to include this fragment in the options menu.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        String empresa = AppPreferences.getCompanyName(getActivity());
        // A missing value is shown as "?" so the label is never blank; the CNPJ and collaborator
        // use the same fallback.
        if (empresa.isEmpty()) {
            empresa = "?";
        }

        String cnpj = AppPreferences.getCnpj(getActivity());
        if (cnpj.isEmpty()) {
            cnpj = "?";
        }

        PageInfo item = AppPreferences.getCollaborator(getActivity());

        String colaborador = "?";
        if (!item.title.isEmpty()) {
            colaborador = item.title;
        }

        empresaView.setText(empresa);
        cnpjView.setText(cnpj);
        colaboradorView.setText(colaborador);

        ApplicationSysMobile application = (ApplicationSysMobile) getActivity().getApplication();
        // The search button is removed from the layout, not just hidden, when the application
        // reports it is not enabled, so no collaborator search can be started.
        if(application.isEnabled()) {
            pesquisarButton.setVisibility(View.VISIBLE);
        } else {
            pesquisarButton.setVisibility(View.GONE);
        }

    }

    /**
     * Exibe a caixa com a lista de colaboradores
     */
    @Override
    public void onTaskResult(Exception exception) {

        // Não houve erro?
        if (exception == null) {

            // Recupera os itens
            List<PageInfo> colaboradores = colaboradorService.pages;
            // With no collaborators loaded, no dialog opens and nothing is shown to the user.
            if ((colaboradores == null) || colaboradores.isEmpty()) {
                return;
            }

            // Inicializa os dados
            Bundle arguments = new Bundle();
            // The list travels in the dialog's arguments under key_colaboradores, so the dialog
            // reads it from there.
            arguments.putParcelableArrayList(
                    getString(R.string.key_colaboradores),
                    (ArrayList<? extends Parcelable>) colaboradores);

            // Inicializa a caixa e mostra
            CollaboratorDialog dialog = new CollaboratorDialog();
            dialog.setArguments(arguments);
            // Registering this fragment routes the user's choice back to onCollaboratorSelected.
            dialog.listener = this;
            dialog.show(getParentFragmentManager(),
                    getString(R.string.dialog_colaborador));

        } else {

            // Mostra a mensagem de erro
            showMessageDialog(exception.getMessage(), null);

        }

    }

    /**
     * Pesquisar colaboradores
     */
    @Override
    public void onClick(View view) {

        if (ContextUtils.isOnline(getActivity())) {

            try {

                // Throws SyncException when the connection is not configured, which skips the task
                // and shows that exception's message instead.
                AppPreferences.checkConnectionConfigured(getActivity());
                startTaskForResult(this, "Pesquisando colaboradores");

            } catch (SyncException exception) {
                showMessageDialog(exception.getMessage(), null);
            }

        } else {
            showConnectionError();
        }

    }

    /**
     * Lista de colaboradores
     */
    @Override
    public void runInBackground() throws ColaboradorException, SyncException {
        // A new DataSync is built on each search, so onTaskResult reads only the pages from this
        // run.
        colaboradorService = new DataSync(getActivity());
        colaboradorService.loadItems();
    }

    /**
     * Seleção de colaborador
     */
    @Override
    public void onCollaboratorSelected(DialogFragment dialog, PageInfo item) {
        // A null selection leaves the label as it was; this method only changes the displayed
        // text.
        if (item != null) {
            colaboradorView.setText(item.title);
        }
    }

}
