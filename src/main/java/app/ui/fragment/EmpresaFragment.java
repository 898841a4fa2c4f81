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

import common.util.ContextUtils;

import core.exception.SyncException;
import core.listener.TaskCallback;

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
        pesquisarButton.setOnClickListener(this);

        e(true);

        return view;
    }

    @Override
    public void K() {
        F = true;

        String empresa = AppPreferences.getCompanyName(n());
        if (empresa.isEmpty()) {
            empresa = "?";
        }

        String cnpj = AppPreferences.getCnpj(n());
        if (cnpj.isEmpty()) {
            cnpj = "?";
        }

        PageInfo item = AppPreferences.getCollaborator(n());

        String colaborador = "?";
        if (!item.title.isEmpty()) {
            colaborador = item.title;
        }

        empresaView.setText(empresa);
        cnpjView.setText(cnpj);
        colaboradorView.setText(colaborador);

        ApplicationSysMobile application = (ApplicationSysMobile) n().getApplication();
        if(application.canSearchCollaborators()) {
            pesquisarButton.setVisibility(View.VISIBLE);
        } else {
            pesquisarButton.setVisibility(View.GONE);
        }

    }

    /**
     * Exibe a caixa com a lista de colaboradores
     */
    @Override
    public void onTaskFinished(Exception exception) {

        // Não houve erro?
        if (exception == null) {

            // Recupera os itens
            List<PageInfo> colaboradores = colaboradorService.items;
            if ((colaboradores == null) || colaboradores.isEmpty()) {
                return;
            }

            // Inicializa os dados
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList(
                    d(R.string.key_colaboradores),
                    (ArrayList<? extends Parcelable>) colaboradores);

            // Inicializa a caixa e mostra
            CollaboratorDialog dialog = new CollaboratorDialog();
            dialog.e(arguments);
            dialog.listener = this;
            dialog.a(s_2,
                    d(R.string.dialog_colaborador));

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

        if (ContextUtils.isConnected(n())) {

            try {

                AppPreferences.checkConnectionConfigured(n());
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
    public void execute() throws ColaboradorException, SyncException {
        colaboradorService = new DataSync(n());
        colaboradorService.loadItems();
    }

    /**
     * Seleção de colaborador
     */
    @Override
    public void onCollaboratorSelected(DialogFragment dialog, PageInfo item) {
        if (item != null) {
            colaboradorView.setText(item.title);
        }
    }

}
