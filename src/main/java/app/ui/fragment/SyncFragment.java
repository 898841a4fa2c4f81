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
import app.data.model.CampoType;
import app.cache.model.Row;
import app.cache.store.Snapshot;
import app.ui.adapter.SincronizacaoAdapter;

import b.b.k.m;
import b.r.d.h;

import app.sales.c_2;
import app.sales.i;
import app.sales.j;
import app.sales.k;

import common.util.ContextUtils;

import core.callback.ClienteClickListener;
import core.callback.TaskCallback;
import core.exception.SyncException;
import core.view.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SyncFragment extends BaseFragment implements ClienteClickListener, Snapshot{

    //*********************************************************************************** fields
    public RecyclerView recyclerView;

    public m updateDialog;
    public m actionDialog;

    public String dialogMessage;

    public int pendingAction;
    public boolean eraseRecords;
    //*********************************************************************************** fields

    //**************************************************************************************** lifecycle
    @Override
    public void onItemClick(View view, int position) {

        checkOnStart = true;

        if(!ContextUtils.isConnected(n())) {

            showNoConnection();
            return;
        }

        try{

            AppPreferences.checkConnectionConfigured(n());

        } catch(SyncException sex) {

            showMessageDialog(sex.getMessage(), null);
            return;
        }

        switch (position){

            case 0:

                if (isSyncRunning())
                    return;

                // send only
                pendingAction = 654;

                dialogMessage = "Deseja enviar?";
                break;

            case 1:

                if (isSyncRunning())
                    return;

                if (!AppPreferences.hasCollaborator(n())) {

                    showMessage(R.string.erro_colaborador_invalido);
                    return;
                }

                if (AppPreferences.isSyncRoute(n())) {

                    if (n() instanceof Menu)
                        ((Menu)n()).showRotas();

                    return;
                }

                // send and update
                pendingAction = 123;

                dialogMessage = "Deseja atualizar?";
                break;

            case 2:

                final ConnectionTestTask testTask = new ConnectionTestTask();
                startTaskForResult(testTask,  d(R.string.aguarde));

            return;

            case 3:

                final UpdateCheckTask checkTask = new UpdateCheckTask();
                startTaskForResult(checkTask,  d(R.string.aguarde));

            return;

            default:

                return;
        }

        showConfirmDialog();
    }

    @Override
    public void a(Bundle savedInstanceState){

        F = true;

        if (recyclerView.getAdapter() == null) {

            final List<Row> list = new ArrayList<>();

            list.add(new Row(R.drawable.ic_send_white_24dp,        "Enviar", "Somente enviar os registros"));
            list.add(new Row(R.drawable.ic_autorenew_white_24dp,   "Atualizar", "Enviar e atualizar os registros"));
            list.add(new Row(R.drawable.ic_cloud_circle_white_24dp, "Verificar serviço", "Verificar se o servidor remoto está ativo"));

            final SincronizacaoAdapter adapter = new SincronizacaoAdapter(n(), list);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void K() {

        F = true;

        final Bundle arguments = this.g_3;

        if(arguments != null && arguments.containsKey(d(R.string.rota))) {

            pendingAction = 123;

            dialogMessage = "Rota definida, deseja atualizar?";

            showConfirmDialog();
        }
    }

    @Override
    public void M() {

        if (updateDialog != null)
            updateDialog.dismiss();

        if (actionDialog != null)
            actionDialog.dismiss();

        super.M();
    }
    //**************************************************************************************** lifecycle

    //************************************************************************************* methods
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new h(n(), 1));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(n(), recyclerView, this));

        final LinearLayoutManager llm = new LinearLayoutManager(n());
        llm.m(1);
        recyclerView.setLayoutManager(llm);

        e(true);

        return view;
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    public final void showConfirmDialog() {

        String[] itens;

        final String packageName = AppPreferences.getModuleList(n());

        final String[] nomeArray = y().getStringArray(R.array.array_modulos);

        if(nomeArray[1].equals(packageName))
            itens = new String[]{"Apagar registros"};
        else
            itens = new String[]{"Apagar registros"};

        final m.a_2 builder = new m.a_2(n());

        builder.a.f = dialogMessage;
        builder.a.r = false;

        builder.a.v = itens;
        builder.a.J = (dialog, which, isChecked) -> {

            if (which == 0)
                eraseRecords = isChecked;
        };

        builder.a.F = null;
        builder.a.G = true;

        builder.b(R.string.sim, (dialog, which) -> {

            final boolean showProgress = eraseRecords;

            if(n() != null) {

                final Bundle arguments = this.g_3;

                if(arguments != null && arguments.containsKey(d(R.string.rota))) {

                    final CampoType campo = (CampoType) arguments.getParcelable(d(R.string.rota));

                    final Application application = n().getApplication();

                    ((ApplicationSysMobile) application).setRota(campo);

                    e(null);
                }

                ((Menu) n()).agendarSincronizacao(pendingAction, showProgress, eraseRecords);
            }
        });

        builder.a(R.string.nao, null);

        if (actionDialog != null)
            actionDialog.dismiss();

        actionDialog = builder.a();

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
        public void doInBackground() throws SyncException {

            final k connectionInfo = AppPreferences.getConnectionConfig(n());

            final i client = new i(connectionInfo);

            // GET call to the server's version method, which returns a double
            final j command = client.a.a();
            command.a = c.c.a.h.GET;
            command.b = "TSMethods.getVersao";

            if (client.n == null)
                client.n = new c.c.a.m[]{new c.c.a.m("", 4, 7, "Double")};

            command.a(client.n);
            client.a.a(command);

            remoteVersion  = command.a(0).c.d();
        }

        @Override
        public void onResult(Exception ex) {

            if (ex != null) {

                showMessageDialog(ex.getMessage(), null);

            } else {

                final String packageName = n().getPackageName();

                try {

                    final PackageInfo pInfo = n().getPackageManager().getPackageInfo(packageName, 0);

                    final String localVersion = pInfo.versionName;

                    if (localVersion.equals(String.valueOf(remoteVersion))) {

                        showMessageDialog("Não há atualização disponível!", null);

                    } else {

                        final m.a_2 builder = new m.a_2(n());

                        final String title = d(R.string.app_name);
                        final String description = "Existe uma atualização disponível, deseja realizar o download?";

                        builder.a.f = title;
                        builder.a.h = description;

                        builder.b(R.string.sim, (dialog, which) -> {

                            final String url = "https://www.acmedev.example/Arquivos/Android/SysMobile.apk";

                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            a(intent);
                        });

                        builder.a(R.string.nao, null);

                        if (updateDialog != null)
                            updateDialog.dismiss();

                        updateDialog = builder.a();

                        updateDialog.show();
                    }

                } catch (PackageManager.NameNotFoundException ex1) {
                    // own package not found: nothing to compare against
                }
            }
        }
        //*********************************************************************************** methods
    }

    public class ConnectionTestTask implements TaskCallback {

        //******************************************************************************* constructs
        private ConnectionTestTask(){}
        //******************************************************************************* constructs

        //*********************************************************************************** methods
        @Override
        public void doInBackground() throws c_2, SyncException {

            final k connectionInfo = AppPreferences.getConnectionConfig(n());

            final i client = new i(connectionInfo);

            client.e("teste");
        }

        @Override
        public void onResult(Exception ex) {

            if(ex == null) {

                final String message = "Conexão disponível!";

                ContextUtils.showToast(n(), message);

            } else {

                showMessageDialog(ex.getMessage(), null);
            }
        }
        //*********************************************************************************** methods
    }
}
