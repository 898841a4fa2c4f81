/*
 * Lists four sync-related actions and runs the one a tap picks. onItemClick first requires the
 * device to be online and the connection check to pass. The send and update rows then store an
 * action code and a prompt in fields and open showConfirmDialog, whose yes button hands that code
 * and the erase choice to the Menu activity. The service-check and version-check rows instead
 * start ConnectionTestTask or UpdateCheckTask through startTaskForResult. onResume reopens the
 * same confirmation when the arguments carry a route, and both dialogs are kept in fields so they
 * can be replaced and then dismissed in onDestroy.
 */
package app.ui.fragment;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;
import com.brivono.sysmobile.view.activity.Menu;

import app.data.dao.AppPreferences;
import app.cache.model.TagGroups;
import app.cache.model.Row;
import app.cache.store.Snapshot;
import app.ui.adapter.SincronizacaoAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;

import app.sales.ColaboradorException;
import app.sales.SalesClient;
import app.sales.CallRequest;
import app.sales.DatabaseConnection;
import app.sales.ParameterMetadata;
import app.sales.RequestType;

import app.util.ContextUtils;

import app.listener.ClienteClickListener;
import app.task.TaskCallback;
import app.exception.SyncException;
import app.util.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SyncFragment extends BaseFragment implements ClienteClickListener, Snapshot{

    //*********************************************************************************** fields
    public RecyclerView recyclerView;

    /**
     * Dialog offering the download; kept so a repeated check replaces it and onDestroy closes it.
     */
    public AlertDialog updateDialog;
    /**
     * Send or update confirmation; replaced on each showConfirmDialog call and closed in
     * onDestroy.
     */
    public AlertDialog actionDialog;

    /**
     * Title of the next confirmation dialog, written before each showConfirmDialog call.
     */
    public String dialogMessage;

    /**
     * Action code passed to agendarSincronizacao when the confirmation is accepted; the send row
     * sets 654, while the update row and onResume set 123.
     */
    public int pendingAction;
    /**
     * State of the single "Apagar registros" checkbox; reset to false each time the confirmation
     * opens and updated as the user toggles it.
     */
    public boolean eraseRecords;
    //*********************************************************************************** fields

    //**************************************************************************************** lifecycle
    @Override
    public void onItemClick(View view, int position) {

        // Set before any check, so it is true even when the tap ends at one of the errors below.
        checkOnStart = true;

        // The checks run in order: without a network every row stops here, the service check
        // included, before the connection settings are read.
        if(!ContextUtils.isOnline(getActivity())) {

            showConnectionError();
            return;
        }

        try{

            // A SyncException here ends the tap with its message in a dialog, and no row action
            // runs.
            AppPreferences.checkConnectionConfigured(getActivity());

        } catch(SyncException e) {

            showMessageDialog(e.getMessage(), null);
            return;
        }

        switch (position){

            case 0:

                // While isSyncing() is true, send and update taps are ignored with no message.
                if (isSyncing())
                    return;

                // send only
                pendingAction = 654;

                dialogMessage = "Deseja enviar?";
                break;

            case 1:

                if (isSyncing())
                    return;

                // Update also needs a stored collaborator. With route sync on, the tap opens the
                // route list in Menu instead of the dialog, and onResume prompts once the
                // arguments hold a route.
                if (!AppPreferences.hasCollaborator(getActivity())) {

                    showMessage(R.string.erro_colaborador_invalido);
                    return;
                }

                if (AppPreferences.isSyncRoute(getActivity())) {

                    if (getActivity() instanceof Menu)
                        ((Menu)getActivity()).showRotas();

                    return;
                }

                // send and update
                pendingAction = 123;

                dialogMessage = "Deseja atualizar?";
                break;

            case 2:

                // The service and version checks run as tasks and return directly, skipping the
                // confirmation dialog below.
                final ConnectionTestTask testTask = new ConnectionTestTask();
                startTaskForResult(testTask,  getString(R.string.aguarde));

            return;

            case 3:

                final UpdateCheckTask checkTask = new UpdateCheckTask();
                startTaskForResult(checkTask,  getString(R.string.aguarde));

            return;

            default:

                return;
        }

        // Only positions 0 and 1 reach this point, each after setting pendingAction and
        // dialogMessage.
        showConfirmDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        // Rows are added only when no adapter is attached, and their order matches the positions
        // onItemClick switches on.
        if (recyclerView.getAdapter() == null) {

            final List<Row> list = new ArrayList<>();

            list.add(new Row(R.drawable.ic_send_white_24dp,        "Enviar", "Somente enviar os registros"));
            list.add(new Row(R.drawable.ic_autorenew_white_24dp,   "Atualizar", "Enviar e atualizar os registros"));
            list.add(new Row(R.drawable.ic_cloud_circle_white_24dp, "Verificar serviço", "Verificar se o servidor remoto está ativo"));
            list.add(new Row(R.drawable.ic_info_white_24dp, "Verificar atualização", "Verificar se existe uma nova versão do aplicativo"));

            final SincronizacaoAdapter adapter = new SincronizacaoAdapter(getActivity(), list);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        final Bundle arguments = getArguments();

        // Any resume with a route argument asks to update. The yes button clears the arguments,
        // but choosing no leaves them, so the prompt comes back on the next resume.
        if(arguments != null && arguments.containsKey(getString(R.string.rota))) {

            pendingAction = 123;

            dialogMessage = "Rota definida, deseja atualizar?";

            showConfirmDialog();
        }
    }

    @Override
    public void onDestroy() {

        // Open dialogs are dismissed before the fragment goes away so their windows are not left
        // attached to a finished activity.
        if (updateDialog != null)
            updateDialog.dismiss();

        if (actionDialog != null)
            actionDialog.dismiss();

        super.onDestroy();
    }
    //**************************************************************************************** lifecycle

    //************************************************************************************* methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, this));

        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(llm);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Builds a non-cancelable dialog with one checkbox. Each toggle of item 0 updates
     * eraseRecords, and yes forwards pendingAction together with that choice to Menu.
     */
    public final void showConfirmDialog() {

        // the list below starts unchecked
        eraseRecords = false;

        String[] itens;

        final String modulo = AppPreferences.getModuleList(getActivity());

        final String[] modulos = getResources().getStringArray(R.array.array_modulos);

        if(modulos[1].equals(modulo))
            itens = new String[]{"Apagar registros"};
        else
            itens = new String[]{"Apagar registros"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dialogMessage);
        // Back presses and outside touches cannot close it; only yes or no can.
        builder.setCancelable(false);

        builder.setMultiChoiceItems(itens, null, (dialog, which, isChecked) -> {

            if (which == 0)
                eraseRecords = isChecked;
        });

        builder.setPositiveButton(R.string.sim, (dialog, which) -> {

            // showProgress and the erase flag passed below are the same value, read when yes is
            // pressed, so checking the box sets both arguments to true.
            final boolean showProgress = eraseRecords;

            // When the fragment is no longer attached at click time, the whole action is skipped.
            if(getActivity() != null) {

                final Bundle arguments = getArguments();

                if(arguments != null && arguments.containsKey(getString(R.string.rota))) {

                    // The route parcel is handed to the application object and the arguments are
                    // cleared, so onResume stops prompting for this route.
                    final TagGroups campo = arguments.getParcelable(getString(R.string.rota));

                    final Application application = getActivity().getApplication();

                    ((ApplicationSysMobile) application).setRota(campo);

                    setArguments(null);
                }

                ((Menu) getActivity()).agendarSincronizacao(pendingAction, showProgress, eraseRecords);
            }
        });

        builder.setNegativeButton(R.string.nao, null);

        // An open confirmation is dismissed first so two are never stacked, for example when
        // onResume prompts while one is still showing.
        if (actionDialog != null)
            actionDialog.dismiss();

        actionDialog = builder.create();

        actionDialog.show();
    }
    //************************************************************************************* methods

    //******************************************************************************** inner types
    public class UpdateCheckTask implements TaskCallback {

        //************************************************************************************* fields
        public double remoteVersion;
        //************************************************************************************* fields

        //******************************************************************************* constructs
        private UpdateCheckTask(){}
        //******************************************************************************* constructs

        //*********************************************************************************** methods
        @Override
        public void runInBackground() throws ColaboradorException, SyncException {

            // Builds a client from the stored connection settings and sends a GET to
            // TSMethods.getVersao with one Double parameter description, then stores the returned
            // number in remoteVersion for onTaskResult to compare.
            final DatabaseConnection connectionInfo = AppPreferences.getConnectionConfig(getActivity());

            final SalesClient client = new SalesClient(connectionInfo);

            // GET call to the server's version method, which returns a double
            final CallRequest command = client.connection.createCommand();
            command.verb = RequestType.GET;
            command.procName = "TSMethods.getVersao";

            // The parameter description is created only when the client has none.
            if (client.spareParams == null)
                client.spareParams = new ParameterMetadata[]{new ParameterMetadata("", 4, 7, "Double")};

            command.setParameters(client.spareParams);
            client.connection.execute(command);

            // After execute, output parameter 0 is read as a double.
            remoteVersion  = command.getParameter(0).value.getDouble();
        }

        @Override
        public void onTaskResult(Exception ex) {

            // A non-null exception means the check failed, and its message is shown. Otherwise the
            // local versionName is compared with the remote number as text.
            if (ex != null) {

                showMessageDialog(ex.getMessage(), null);

            } else {

                final String packageName = getActivity().getPackageName();

                try {

                    final PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);

                    final String localVersion = pInfo.versionName;

                    // The comparison is by string: a remote 2.0 becomes "2.0" and matches only a
                    // versionName written exactly that way, and any other text is offered as an
                    // update.
                    if (localVersion.equals(String.valueOf(remoteVersion))) {

                        showMessageDialog("Não há atualização disponível!", null);

                    } else {

                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        final String title = getString(R.string.app_name);
                        final String description = "Existe uma atualização disponível, deseja realizar o download?";

                        builder.setTitle(title);
                        builder.setMessage(description);

                        builder.setPositiveButton(R.string.sim, (dialog, which) -> {

                            // Yes opens the download address with an ACTION_VIEW intent.
                            final String url = "https://www.acmedev.example/Arquivos/Android/SysMobile.apk";

                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                        });

                        builder.setNegativeButton(R.string.nao, null);

                        // Any previous update dialog is dismissed so only one is shown.
                        if (updateDialog != null)
                            updateDialog.dismiss();

                        updateDialog = builder.create();

                        updateDialog.show();
                    }

                } catch (PackageManager.NameNotFoundException ex1) {
                    // own package not found: nothing to compare against
                }
            }
        }
        //*********************************************************************************** methods
    }

    /**
     * Checks the service with one round-trip call, reverseString with a fixed text, on a client
     * built from the stored connection settings. The returned value is ignored, so success depends
     * only on whether onTaskResult gets an exception: none gives a toast, and any other outcome
     * gives a dialog with its message.
     */
    public class ConnectionTestTask implements TaskCallback {

        //******************************************************************************* constructs
        private ConnectionTestTask(){}
        //******************************************************************************* constructs

        //*********************************************************************************** methods
        @Override
        public void runInBackground() throws ColaboradorException, SyncException {

            final DatabaseConnection connectionInfo = AppPreferences.getConnectionConfig(getActivity());

            final SalesClient client = new SalesClient(connectionInfo);

            client.reverseString("teste");
        }

        @Override
        public void onTaskResult(Exception ex) {

            if(ex == null) {

                final String message = "Conexão disponível!";

                ContextUtils.showToast(getActivity(), message);

            } else {

                showMessageDialog(ex.getMessage(), null);
            }
        }
        //*********************************************************************************** methods
    }
}
