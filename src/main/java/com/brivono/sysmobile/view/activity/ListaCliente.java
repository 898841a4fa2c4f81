/*
 * Runs the client-lookup screen: a client list fragment, plus, on a large landscape layout, either
 * client data and address tabs or a debts panel beside it, depending on the selected module. The
 * options menu starts client sync, route choice, client registration, debt statement printing and
 * batch payment. Printing hands a TaskCallback to startSyncSimple: the activity itself prints
 * listaDebitos as a debt statement, while ImpressaoCallback sends listaRecebimentos for mCliente.
 * These fields must be set before the print starts. Client sync is queued as a WorkManager job
 * that waits for a network, and progressBar follows its state.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.cache.store.BufferControl;
import app.cache.store.EventSink;
import app.cache.model.TagGroups;
import app.activity.ConnectActivity;
import app.activity.CustomScroller;
import app.ui.adapter.TabsAdapter;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.dialog.RouteDialog;
import app.ui.fragment.SincronizacaoRotaFragment;
import app.ui.fragment.ClientesFragment;
import app.ui.fragment.DadosClienteFragment;
import app.ui.fragment.EnderecoClienteFragment;
import app.ui.fragment.DebitosFragment;
import app.orders.ReceivableSync;
import app.orders.ReceivableService;
import app.data.dao.AppPreferences;
import app.model.Client;
import app.model.Debito;
import app.model.Receivable;
import app.util.ContextUtils;

import com.google.android.material.tabs.TabLayout;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import app.exception.PrinterException;
import app.listener.ClientPaymentListener;
import app.task.TaskCallback;
import app.exception.SyncException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the task callback for statement printing, the listener for batch payments and route
 * choice, the sink for client-list filters and the print buffer.
 */
public class ListaCliente extends ConnectActivity implements TaskCallback, ClientPaymentListener, EventSink,
        BufferControl {

    // ================================================================================
    // Membros
    // ================================================================================

    public android.view.Menu menu;
    /**
     * viewPager and tabLayout are looked up only in the large landscape layout with the tabbed
     * module, so showClient relies on that layout.
     */
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Created on the first showClient call and reused afterwards, so the two tabs are registered
     * only once.
     */
    public TabsAdapter adapter;
    public ProgressBar progressBar;

    /**
     * Holds the one dialog currently shown; each new dialog dismisses the previous one, and
     * onDestroy dismisses the last.
     */
    public AlertDialog alertDialog;
    /**
     * Copied from the debts panel in flush and printed later by runInBackground.
     */
    public List<Debito> listaDebitos;
    /**
     * Set in onPaymentsReceived and read by ImpressaoCallback.runInBackground when receipts are
     * printed.
     */
    public List<Receivable> listaRecebimentos;

    /**
     * Created lazily by showClient and refilled from new arguments on later calls.
     */
    public DadosClienteFragment data;
    /**
     * Client whose receipts ImpressaoCallback sends, taken from the debts panel after a batch
     * payment.
     */
    public Client mCliente;
    public EnderecoClienteFragment endereco;

    /**
     * Created only in onCreate's large landscape branch without tabs, which is the only layout
     * with a debts panel.
     */
    public ReceivableSync receivableSync;


    // ================================================================================
    // Implementação da interface BufferControl
    // ================================================================================

    @Override
    public void flush() {
        // Without a debts panel there is nothing to print, so the method returns quietly.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_exibi_debitos));
        if (fragment == null) {
            return;
        }
        listaDebitos = ((DebitosFragment) fragment).debts;
        new ReceivableSync(this);

        // Sums every debt total so that a client whose debts add up to zero gets no empty
        // statement. For example, two debts of 10.0 and -10.0 give 0.0 and show
        // cliente_sem_debitos_imprimir.
        double total = 0.0;
        if (listaDebitos != null && !listaDebitos.isEmpty()) {
            for (Debito debito : listaDebitos) {
                total += debito.total;
            }
        }

        if (listaDebitos != null && !listaDebitos.isEmpty() && total > 0.0) {
            try {
                // Passes the activity as the callback, so its runInBackground prints listaDebitos
                // and its onTaskResult reports the outcome.
                startSyncSimple(this, getString(R.string.aguarde));
            } catch (PrinterException pe) {
                // A PrinterException carries a message meant for the user; any other failure is
                // reported as a request to turn on Bluetooth.
                showProgress(pe.getMessage());
            } catch (Exception e) {
                showMessageRes(R.string.ative_bluetooth);
            }
            return;
        }
        showMessageRes(R.string.cliente_sem_debitos_imprimir);
    }

    /**
     * The negative button of the statement dialog calls this; no state is held that would need
     * undoing.
     */
    @Override
    public void reset() {
    }
    
    
    // ================================================================================
    // Implementação da interface TaskCallback
    // ================================================================================

    @Override
    public void onTaskResult(Exception e) {
        // A null exception means the print succeeded. A PrinterException shows its own message,
        // and anything else asks the user to enable Bluetooth.
        if (e != null) {
            if (e instanceof PrinterException) {
                showProgress(e.getMessage());
            } else {
                showMessageRes(R.string.ative_bluetooth);
            }
        } else {
            showMessageRes(R.string.impressao_sucesso);
        }
    }

    // ================================================================================
    // Implementação da interface ClientPaymentListener
    // ================================================================================

    @Override
    public void onPaymentsReceived(List<Receivable> listaRecebimentos) {
        // Called once a batch payment is recorded: it refreshes the debts panel, offers a receipt
        // print and then sends pending receipts.
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);

        this.listaRecebimentos = listaRecebimentos;
        // Resetting the panel's client to the same client makes it reload that client's debts
        // after the payment. The same client is then kept in mCliente for the receipt.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_exibi_debitos));
        if (fragment != null) {
            ((DebitosFragment) fragment).setClient(((DebitosFragment) fragment).client);
            mCliente = ((DebitosFragment) fragment).client;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.deseja_imprimir_recibo));
        builder.setPositiveButton(R.string.sim, (dialogInterface, which) -> {
            try {
                // Pins the orientation to the current one for the duration of the print;
                // ImpressaoCallback.onTaskResult sets it back to UNSPECIFIED.
                if (ContextUtils.isPortrait(ListaCliente.this)){
                    ListaCliente.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }else{
                    ListaCliente.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                // Receipts use ImpressaoCallback instead of the activity's own callback, so the
                // sendBatch path runs rather than the statement print.
                startSyncSimple(new ImpressaoCallback(), getString(R.string.imprimindo));
            } catch (PrinterException pe) {
                showProgress(pe.getMessage());
            } catch (Exception e) {
                showMessageRes(R.string.ative_bluetooth);
            }
        });
        builder.setNegativeButton(R.string.nao, null);

        // Dismissing the earlier dialog before replacing the reference keeps only one dialog open
        // and referenced.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();

        // Runs right after the dialog is shown, whatever the user answers.
        sendPendingReceipts();
    }


    // ================================================================================
    // Implementação da interface EventSink
    // ================================================================================

    @Override
    public void logEvent(String cidade, String bairro, String logradouro) {
        // Despite the interface name, this applies a filter: the three values go into the list
        // fragment's search fields and its loading task runs again.
        ClientesFragment clientesFragment = (ClientesFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_clientes));
        if (clientesFragment != null) {
            clientesFragment.codigoBusca = cidade;
            clientesFragment.codigoLoja = bairro;
            clientesFragment.codigoRota = logradouro;

            // Detaching the adapter clears the old results while the new query loads.
            clientesFragment.recyclerView.setAdapter(null);
            clientesFragment.executeTaskById((TaskCallback) clientesFragment, R.id.progress);
        }
    }


    // ================================================================================
    // Implementação dos callbacks do ciclo de vida
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the fragments for one of three layouts: a phone, a large portrait screen, or a
        // large landscape screen with a second panel.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_clientes);

        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);

        boolean isTablet = getResources().getBoolean(R.bool.large_layout);
        boolean isLandscape = getResources().getBoolean(R.bool.land_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_clientes));

        // On large layouts any existing list fragment is always replaced with a new one, whereas
        // on phones a fragment the manager already holds is kept.
        if (isTablet) {
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }

            fragment = new ClientesFragment();
            fragment.setArguments(getIntent().getExtras());

            if (isLandscape) {
                fragmentTransaction.add(R.id.layout_left, fragment, getString(R.string.fragment_clientes));

                String[] modulos = getResources().getStringArray(R.array.array_modulos);
                // modulos[2] selects the tabbed client detail panel, whose tab strip stays hidden
                // until showClient shows a client. Any other module gets the debts panel.
                if (AppPreferences.getModuleList(this).equals(modulos[2])) {
                    findViewById(R.id.layout_right_tab).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_right_generic).setVisibility(View.GONE);

                    viewPager = (ViewPager) findViewById(R.id.view_pager);
                    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
                    tabLayout.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_right_generic).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_right_tab).setVisibility(View.GONE);

                    // An earlier debts fragment is removed before the new one is added, so the tag
                    // matches a single fragment.
                    Fragment genericFragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
                    if (genericFragment != null) {
                        fragmentTransaction.remove(genericFragment);
                    }
                    fragmentTransaction.add(R.id.layout_right_generic, new DebitosFragment(),
                            getString(R.string.fragment_exibi_debitos));
                    // Only this branch sets receivableSync, which runInBackground needs for
                    // statement printing.
                    receivableSync = new ReceivableSync(this);
                }
            } else {
                fragmentTransaction.add(R.id.layout_fragment, fragment, getString(R.string.fragment_clientes));
            }
        } else {
            // On a phone the list fragment is created only when none exists, so one the manager
            // already holds is kept.
            if (fragment == null) {
                fragment = new ClientesFragment();
                fragment.setArguments(getIntent().getExtras());
                fragmentTransaction.add(R.id.layout_fragment, fragment, getString(R.string.fragment_clientes));
            }
        }
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Kept so definirVisibilidadeMenu can later hide or show every item.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cliente, menu);

        String[] modulos = getResources().getStringArray(R.array.array_modulos);
        boolean isTablet = ContextUtils.isTablet(this);
        boolean isLandscape = ContextUtils.isLandLayout(this);

        // The modulos[1] module cannot register clients, so its menu drops that item.
        if (AppPreferences.getModuleList(this).equals(modulos[1])) {
            menu.removeItem(R.id.menu_cadastrar_cliente);
        }

        // Statement printing and batch payment need the debts panel, which exists only on large
        // landscape layouts outside the modulos[2] module.
        if (!isTablet || !isLandscape || AppPreferences.getModuleList(this).equals(modulos[2])) {
            menu.removeItem(R.id.menu_imprimir_debito);
            menu.removeItem(R.id.menu_lote);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // In the tabbed panel, back from the address tab (index 1) returns to the data tab first
        // instead of leaving.
        if (ContextUtils.isTablet(this) && ContextUtils.isLandLayout(this)) {
            if (viewPager != null && viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
                return;
            }
        }

        // If the route list is showing, back returns to the client list; otherwise voltarTela
        // decides where to go.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.fragment_sincronizacao_rota));
        if (fragment != null && fragment.isVisible()) {
            mostrarListaClientes();
        }else{
            voltarTela();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The result of this first super call is ignored; unhandled items reach super again
        // through the default branch.
        super.onOptionsItemSelected(item);

        FragmentManager fragmentManager = getSupportFragmentManager();
        final ClientPaymentDialog dialog;
        switch (item.getItemId()) {

            case android.R.id.home:
                voltarTela();
                return true;

            case R.id.menu_carregar_cliente:

                // Sync needs a connection, so when offline a Wi-Fi snackbar is shown and nothing
                // is started.
                if (!ContextUtils.isOnline(this)) {
                    showWifiSnackbar(findViewById(R.id.layout_fragment));
                    return true;
                }

                if (isSyncing()) return true;

                try {
                    // Throws SyncException when the server connection is not configured; its
                    // message is shown instead of syncing.
                    AppPreferences.checkConnectionConfigured(this);
                    // With route sync turned on the user picks a route first, and
                    // aoConcluirSincronizacao then starts the client sync. Without it, the sync
                    // starts at once.
                    if (!AppPreferences.isSyncRoute(this)) {
                        sincronizarClientes();
                    }else{
                        mostrarRotas();
                    }
                } catch (SyncException e) {
                    showProgress(e.getMessage());
                }

                return true;

            case R.id.menu_rota:

                if(isSyncing()){
                    return true;
                }

                final RouteDialog dlg = new RouteDialog();
                dlg.routeListener = this;
                // The orientation is locked when a debts panel exists, which matches the large
                // landscape layout.
                if (fragmentManager.findFragmentByTag(getString(R.string.fragment_exibi_debitos)) != null) {
                    dlg.lockOrientation = true;
                }
                dlg.show(fragmentManager, getString(R.string.dialog_rota));
                return true;

            case R.id.menu_cadastrar_cliente:

                if(isSyncing()){
                    return true;
                }

                // Offline, a tap-target prompt explains the registration item instead of opening
                // the registration screen.
                if (!ContextUtils.isOnline(this)) {
                    MaterialTapTargetPrompt.Builder prompt = new MaterialTapTargetPrompt.Builder(this);
                    prompt.setTarget(R.id.menu_cadastrar_cliente);
                    prompt.setPrimaryText(R.string.cadastrar_cliente);
                    prompt.setSecondaryText(R.string.mensagem_cadastrar_cliente);
                    prompt.setBackgroundColour(Color.parseColor("#1976D2"));
                    prompt.setFocalColour(0);
                    prompt.show();
                } else {
                    startActivityCompat(new Intent(this, GerenciaCliente.class));
                }

                return true;

            case R.id.menu_imprimir_debito:
                if(isSyncing()){
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.deseja_imprimir_extrato);
                builder.setPositiveButton(R.string.sim, (dialog3, which) -> {
                    // A "yes" goes to checkBluetooth with the activity as the print buffer.
                    checkBluetooth(ListaCliente.this);
                });
                builder.setNegativeButton(R.string.nao, (dialog3, which) -> {
                    reset();
                });
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                alertDialog = builder.create();
                alertDialog.show();

                return true;

            case R.id.menu_lote:

                if(isSyncing()){
                    return true;
                }

                // Batch payment needs a selected client in the debts panel who has debts. The
                // client is passed to the dialog as a parcelable argument.
                DebitosFragment fragment = (DebitosFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
                if (fragment != null) {
                    Client cliente = fragment.client;
                    if (cliente == null) {
                        showMessageRes(R.string.selecione_cliente_recebimento);
                        return true;
                    }

                    if (cliente.hasDebts()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(getString(R.string.key_cliente), cliente);
                        dialog = new ClientPaymentDialog();
                        dialog.setArguments(bundle);
                        dialog.listener = this;
                        dialog.lockOrientation = true;
                        dialog.show(fragmentManager, getString(R.string.dialog_recebimento_lote));
                    } else {
                        showMessageRes(R.string.cliente_sem_debitos);
                    }
                }

                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog here stops it outliving the activity's window.
        super.onDestroy();

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }


    // ================================================================================
    // Métodos auxiliares
    // ================================================================================

    /**
     * Exibe os dados e o endereço do cliente informado em abas.
     */
    public void showClient(final Client cliente) {
        // All fragments share one argument bundle. On later calls the existing fragments get the
        // new bundle and refill their fields instead of being recreated.
        Bundle bundle = new Bundle();
        bundle.putParcelable(getString(R.string.key_cliente), cliente);

        tabLayout.setVisibility(View.VISIBLE);
        if (data == null) {
            data = new DadosClienteFragment();
            data.setArguments(bundle);
        } else {
            data.setArguments(bundle);
            data.fillClientFields();
        }

        if (endereco == null) {
            endereco = new EnderecoClienteFragment();
            endereco.setArguments(bundle);
        } else {
            endereco.setArguments(bundle);
            endereco.fillAddressFields();
        }

        if (adapter == null) {
            adapter = new TabsAdapter(getSupportFragmentManager());
            adapter.addFragment(data, getString(R.string.dados));
            adapter.addFragment(endereco, getString(R.string.endereco));

            // With two pages, a limit of 2 keeps both tab fragments attached.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);

            try {
                // Uses reflection to swap the pager's private scroller field, named by a string
                // resource, for CustomScroller. If that fails, the exception is ignored and the
                // default scroller stays.
                Field mScrollerField = ViewPager.class.getDeclaredField(getString(R.string.scroller));
                mScrollerField.setAccessible(true);
                CustomScroller customScroller = new CustomScroller(viewPager.getContext());
                mScrollerField.set(viewPager, customScroller);
            } catch (Exception e1) {
                // Não implementar
            }

            // Tabs are linked to the pager only when the adapter is first created; later calls
            // just refresh the fields.
            viewPager.setCurrentItem(0);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    public final void mostrarListaClientes() {
        // Shows the menu items again after mostrarRotas hid them. The list goes in the left panel
        // on large landscape layouts and in the single container elsewhere.
        definirVisibilidadeMenu(true);
        getSupportActionBar().setSubtitle(R.string.localizar_clientes);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_clientes));
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        fragment = new ClientesFragment();
        fragment.setArguments(getIntent().getExtras());

        final boolean isTablet = ContextUtils.isTablet(this);
        final boolean isLandscape = ContextUtils.isLandLayout(this);

        fragmentTransaction.replace(isTablet && isLandscape
                ? R.id.layout_left : R.id.layout_fragment, fragment, getString(R.string.fragment_clientes));
        // commitNow puts the fragment in place at once, so sincronizarClientes, called right after
        // in aoConcluirSincronizacao, finds it by tag.
        fragmentTransaction.commitNow();
    }

    public final void mostrarRotas(){
        // Hides every menu item while routes are listed; mostrarListaClientes shows them again.
        definirVisibilidadeMenu(false);
        getSupportActionBar().setSubtitle(R.string.rotas);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(getString(R.string.fragment_sincronizacao_rota));
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        final SincronizacaoRotaFragment fragmentRota = new SincronizacaoRotaFragment();

        final boolean isTablet = ContextUtils.isTablet(this);
        final boolean isLandscape = ContextUtils.isLandLayout(this);

        if(isTablet && isLandscape){
            fragmentTransaction.replace(R.id.layout_left,
                    fragmentRota, getString(R.string.fragment_sincronizacao_rota));
        }else {
            fragmentTransaction.replace(R.id.layout_fragment,
                    fragmentRota, getString(R.string.fragment_sincronizacao_rota));
        }
        fragmentTransaction.commit();
    }

    /**
     * If the extras name PedidoTab as the origin, this closes and reopens that screen with the
     * same extras, marking this class as the origin. Otherwise it goes back normally.
     */
    public final void voltarTela(){
        final String tela;
        final Intent intent;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tela = bundle.getString(getString(R.string.key_origem), "");
        } else {
            tela = "";
        }
        if (tela.equals(getString(R.string.view_activity_PedidoTab))) {
            finish();
            intent = new Intent(this, PedidoTab.class);
            intent.putExtras(bundle);
            intent.putExtra(getString(R.string.key_origem), getLocalClassName());
            startActivityCompat(intent);
        } else {
            // Calls the superclass directly so that the overridden onBackPressed, which calls this
            // method, is not entered again.
            super.onBackPressed();
        }
    }

    public final void definirVisibilidadeMenu(boolean visibilidade) {
        // Before the options menu is created there is nothing to change.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                mi.setVisible(visibilidade);
            }
        }
    }

    /**
     * Called after a route is chosen: the route is stored on the application, the list is rebuilt
     * and the client sync is queued.
     */
    public void aoConcluirSincronizacao(TagGroups rota) {
        ((ApplicationSysMobile) getApplication()).setRota(rota);
        mostrarListaClientes();
        sincronizarClientes();
    }

    @Override
    public void runInBackground() throws IOException {
        // Turns off on-screen output for this print, then prints the debts collected by flush on
        // the application's printer.
        receivableSync.showOnUi = false;
        ApplicationSysMobile application = (ApplicationSysMobile) getApplication();
        receivableSync.printReceivables(application.getPrinter(), listaDebitos);
    }

    /**
     * Queues a one-time sync job, links progressBar to the job's state, and clears the list and
     * debts panel so old data is not shown.
     */
    public final void sincronizarClientes() {

        // Agenda a sincronização para quando houver conexão
        Map<String, Object> dados = new HashMap<>();
        // Data.Builder accepts only certain value types; the Integer here is one of them.
        dados.put("acao_intent_service", 789);
        Data data = new Data.Builder().putAll(dados).build();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // With a CONNECTED network constraint the job waits until the device is online instead of
        // failing.
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        final Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(TrabalhoSincronizacao.class);
        builder.setInputData(data);
        builder.setConstraints(constraints);

        final OneTimeWorkRequest trabalhoSincronizacao = builder.addTag(getString(R.string.app_name)).build();
        WorkManager.getInstance(this).enqueue(trabalhoSincronizacao);
        // The observer is tied to the activity's lifecycle. The bar stays visible until the job
        // reaches a finished state, whether it succeeded, failed or was cancelled.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(trabalhoSincronizacao.getId())
                .observe(this, info -> {
                    if (info != null) {
                        if (info.getState().isFinished()) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        FragmentManager fragmentManager = getSupportFragmentManager();
        ClientesFragment clientesFragment = (ClientesFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_clientes));
        if (clientesFragment != null) {
            clientesFragment.recyclerView.setAdapter(null);
        }

        DebitosFragment fragment = (DebitosFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_exibi_debitos));
        if (fragment != null) {
            // Clearing the panel's client keeps a debt view from showing figures that belong to
            // data about to be replaced.
            fragment.setClient((Client) null);
        }
    }


    // ================================================================================
    // Classe: ImpressaoCallback
    // ================================================================================

    public class ImpressaoCallback implements TaskCallback {

        /**
         * Created with the activity as context when the callback is built, just before the receipt
         * print starts.
         */
        public ReceivableService recebimentoService;

        public ImpressaoCallback() {
            recebimentoService = new ReceivableService(ListaCliente.this);
        }

        @Override
        public void onTaskResult(Exception e) {
            // Releases the orientation pinned in onPaymentsReceived before reporting, whether or
            // not the print failed.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (e != null) {
                if (e instanceof PrinterException) {
                    showProgress(e.getMessage());
                } else {
                    showMessageRes(R.string.ative_bluetooth);
                }
            } else {
                showMessageRes(R.string.impressao_sucesso);
            }
        }

        @Override
        public void runInBackground() throws IOException {
            // Sends the receipts stored by onPaymentsReceived for mCliente to the application's
            // printer.
            recebimentoService.sendBatch(((ApplicationSysMobile) getApplication()).getPrinter(), listaRecebimentos, mCliente);
        }
    }

}
