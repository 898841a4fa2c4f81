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

import b.l.a.s;
import b.z.i;
import b.z.j;
import b.z.o;

import app.cache.store.BufferControl;
import app.cache.store.EventSink;
import app.cache.model.TagGroups;
import app.activity.ConnectActivity;
import app.activity.CustomScroller;
import app.ui.adapter.TabsAdapter;
import app.ui.dialog.ClientPaymentDialog;
import app.ui.dialog.RouteDialog;
import app.ui.fragment.RouteListFragment;
import app.ui.fragment.ClienteSearchFragment;
import app.ui.fragment.ClientDataFragment;
import app.ui.fragment.ClientAddressFragment;
import app.ui.fragment.ReceivableFragment;
import app.orders.ReceivableSync;
import app.orders.ReceivableService;
import app.data.dao.AppPreferences;
import app.model.Client;
import app.model.Debito;
import app.model.Receivable;
import app.util.android.helper.ContextUtils;

import com.google.android.material.tabs.TabLayout;
import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.service.TrabalhoSincronizacao;

import domain.exception.PrinterException;
import domain.callback.ClientPaymentListener;
import domain.callback.TaskCallback;
import domain.exception.SyncException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListaCliente extends ConnectActivity implements TaskCallback, ClientPaymentListener, EventSink,
        BufferControl {

    // ================================================================================
    // Membros
    // ================================================================================

    public android.view.Menu menu;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TabsAdapter adapter;
    public ProgressBar progressBar;

    public AlertDialog alertDialog;
    public List<Debito> listaDebitos;
    public List<Receivable> listaRecebimentos;

    public ClientDataFragment data;
    public Client mCliente;
    public ClientAddressFragment endereco;

    public ReceivableSync mExibirDebitosAsyncTask;


    // ================================================================================
    // Implementação da interface BufferControl
    // ================================================================================

    @Override
    public void imprimirExtrato() {
        Fragment fragment = p().a(getString(R.string.fragment_exibi_debitos));
        if (fragment == null) {
            return;
        }
        listaDebitos = ((ReceivableFragment) fragment).debitos;
        new ReceivableSync(this);

        double total = 0.0;
        if (listaDebitos != null && !listaDebitos.isEmpty()) {
            for (Debito debito : listaDebitos) {
                total += debito.valor;
            }
        }

        if (listaDebitos != null && !listaDebitos.isEmpty() && total > 0.0) {
            try {
                executeTask(this, getString(R.string.aguarde));
            } catch (PrinterException pe) {
                showError(pe.getMessage());
            } catch (Exception e) {
                showMessage(R.string.ative_bluetooth);
            }
            return;
        }
        showMessage(R.string.cliente_sem_debitos_imprimir);
    }

    @Override
    public void reset() {
    }
    
    
    // ================================================================================
    // Implementação da interface TaskCallback
    // ================================================================================

    @Override
    public void onImpressaoConcluida(Exception e) {
        if (e != null) {
            if (e instanceof PrinterException) {
                showError(e.getMessage());
            } else {
                showMessage(R.string.ative_bluetooth);
            }
        } else {
            showMessage(R.string.impressao_sucesso);
        }
    }

    // ================================================================================
    // Implementação da interface ClientPaymentListener
    // ================================================================================

    @Override
    public void onPaymentsReceived(List<Receivable> listaRecebimentos) {
        ContextUtils.showToast(this, R.string.recebimentos_sucesso);

        this.listaRecebimentos = listaRecebimentos;
        Fragment fragment = p().a(getString(R.string.fragment_exibi_debitos));
        if (fragment != null) {
            ((ReceivableFragment) fragment).showDebits(((ReceivableFragment) fragment).cliente);
            mCliente = ((ReceivableFragment) fragment).cliente;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.deseja_imprimir_recibo));
        builder.setPositiveButton(R.string.sim, (dialogInterface, which) -> {
            try {
                if (ContextUtils.isPortrait(ListaCliente.this)){
                    ListaCliente.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }else{
                    ListaCliente.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                executeTask(new ImpressaoCallback(), getString(R.string.imprimindo));
            } catch (PrinterException pe) {
                showError(pe.getMessage());
            } catch (Exception e) {
                showMessage(R.string.ative_bluetooth);
            }
        });
        builder.setNegativeButton(R.string.nao, null);

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.show();

        refreshData();
    }


    // ================================================================================
    // Implementação da interface EventSink
    // ================================================================================

    @Override
    public void logEvent(String codigo, String nome, String codigoRota) {
        ClienteSearchFragment clientesFragment = (ClienteSearchFragment) p().a(getString(R.string.fragment_clientes));
        if (clientesFragment != null) {
            clientesFragment.codigo = codigo;
            clientesFragment.nome = nome;
            clientesFragment.codigoRota = codigoRota;

            clientesFragment.recyclerView.setAdapter(null);
            clientesFragment.executeTaskById((TaskCallback) clientesFragment, R.id.progress);
        }
    }


    // ================================================================================
    // Implementação dos callbacks do ciclo de vida
    // ================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fragment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.localizar_clientes);

        this.a(toolbar);
        u().c(true);

        progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);

        boolean isTablet = getResources().getBoolean(R.bool.large_layout);
        boolean isLandscape = getResources().getBoolean(R.bool.land_layout);

        b.l.a.j fragmentManager = p();
        s fragmentTransaction  = fragmentManager.a();

        Fragment fragment = fragmentManager.a(getString(R.string.fragment_clientes));

        if (isTablet) {
            if (fragment != null) {
                fragmentTransaction.c(fragment);
                fragmentTransaction.b();
            }

            fragment = new ClienteSearchFragment();
            fragment.e(getIntent().getExtras());

            if (isLandscape) {
                fragmentTransaction.a(R.id.layout_left, fragment, getString(R.string.fragment_clientes), 1);

                String[] modulos = getResources().getStringArray(R.array.array_modulos);
                if (AppPreferences.getModule(this).equals(modulos[2])) {
                    findViewById(R.id.layout_right_tab).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_right_generic).setVisibility(View.GONE);

                    viewPager = (ViewPager) findViewById(R.id.view_pager);
                    tabLayout = (TabLayout) findViewById(R.id.tab_layout);
                    tabLayout.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_right_generic).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_right_tab).setVisibility(View.GONE);

                    Fragment genericFragment = fragmentManager.a(getString(R.string.fragment_exibi_debitos));
                    if (genericFragment != null) {
                        fragmentTransaction.c(genericFragment);
                    }
                    fragmentTransaction.a(R.id.layout_right_generic, new ReceivableFragment(),
                            getString(R.string.fragment_exibi_debitos), 1);
                    mExibirDebitosAsyncTask = new ReceivableSync(this);
                }
            } else {
                fragmentTransaction.a(R.id.layout_fragment, fragment, getString(R.string.fragment_clientes), 1);
            }
        } else {
            if (fragment == null) {
                fragment = new ClienteSearchFragment();
                fragment.e(getIntent().getExtras());
                fragmentTransaction.a(R.id.layout_fragment, fragment, getString(R.string.fragment_clientes), 1);
            }
        }
        fragmentTransaction.a();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        super.onCreateOptionsMenu(menu);
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cliente, menu);

        String[] modulos = getResources().getStringArray(R.array.array_modulos);
        boolean isTablet = ContextUtils.isLargeLayout(this);
        boolean isLandscape = ContextUtils.isLandLayout(this);

        if (AppPreferences.getModule(this).equals(modulos[1])) {
            menu.removeItem(R.id.menu_cadastrar_cliente);
        }

        if (!isTablet || !isLandscape || AppPreferences.getModule(this).equals(modulos[2])) {
            menu.removeItem(R.id.menu_imprimir_debito);
            menu.removeItem(R.id.menu_lote);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (ContextUtils.isLargeLayout(this) && ContextUtils.isLandLayout(this)) {
            if (viewPager != null && viewPager.getCurrentItem() == 1) {
                viewPager.setCurrentItem(0);
                return;
            }
        }

        Fragment fragment = p().a(getString(R.string.fragment_sincronizacao_rota));
        if (fragment != null && fragment.G()) {
            mostrarListaClientes();
        }else{
            voltarTela();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        b.l.a.j fragmentManager = p();
        final ClientPaymentDialog dialog;
        switch (item.getItemId()) {

            case android.R.id.home:
                voltarTela();
                return true;

            case R.id.menu_carregar_cliente:

                if (!ContextUtils.isConnected(this)) {
                    showNoConnection(findViewById(R.id.layout_fragment));
                    return true;
                }

                if (isSyncing()) return true;

                try {
                    AppPreferences.checkSync(this);
                    if (!AppPreferences.usesRoutes(this)) {
                        sincronizarClientes();
                    }else{
                        mostrarRotas();
                    }
                } catch (SyncException e) {
                    showError(e.getMessage());
                }

                return true;

            case R.id.menu_rota:

                if(isSyncing()){
                    return true;
                }

                final RouteDialog dlg = new RouteDialog();
                dlg.routeListener = this;
                if (fragmentManager.a(getString(R.string.fragment_exibi_debitos)) != null) {
                    dlg.lockOrientation = true;
                }
                dlg.a(fragmentManager, getString(R.string.dialog_rota));
                return true;

            case R.id.menu_cadastrar_cliente:

                if(isSyncing()){
                    return true;
                }

                if (!ContextUtils.isConnected(this)) {
                    f.a.a.a.m.c_2 prompt = new f.a.a.a.d_2.g(this);
                    prompt.c_4 = ((f.a.a.a.a_2) prompt.a).a.findViewById(R.id.menu_cadastrar_cliente);
                    prompt.d = null;
                    prompt.b = prompt.c_4 != null;
                    prompt.a(R.string.cadastrar_cliente);
                    prompt.b(R.string.mensagem_cadastrar_cliente);
                    prompt.i_2 = Color.parseColor("#1976D2");
                    prompt.j_2 = 0;
                    prompt.e();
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
                    startPrint(ListaCliente.this);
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

                ReceivableFragment fragment = (ReceivableFragment) fragmentManager.a(getString(R.string.fragment_exibi_debitos));
                if (fragment != null) {
                    Client cliente = fragment.cliente;
                    if (cliente == null) {
                        showMessage(R.string.selecione_cliente_recebimento);
                        return true;
                    }

                    if (cliente.hasDebits()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(getString(R.string.key_cliente), cliente);
                        dialog = new ClientPaymentDialog();
                        dialog.e(bundle);
                        dialog.paymentListener = this;
                        dialog.lockOrientation = true;
                        dialog.a(fragmentManager, getString(R.string.dialog_recebimento_lote));
                    } else {
                        showMessage(R.string.cliente_sem_debitos);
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
        Bundle bundle = new Bundle();
        bundle.putParcelable(getString(R.string.key_cliente), cliente);

        tabLayout.setVisibility(View.VISIBLE);
        if (data == null) {
            data = new ClientDataFragment();
            data.e(bundle);
        } else {
            data.e(bundle);
            data.Y();
        }

        if (endereco == null) {
            endereco = new ClientAddressFragment();
            endereco.e(bundle);
        } else {
            endereco.e(bundle);
            endereco.Y();
        }

        if (adapter == null) {
            adapter = new TabsAdapter(p());
            adapter.addFragment(data, getString(R.string.dados));
            adapter.addFragment(endereco, getString(R.string.endereco));

            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);

            try {
                Field mScrollerField = ViewPager.class.getDeclaredField(getString(R.string.scroller));
                mScrollerField.setAccessible(true);
                CustomScroller customScroller = new CustomScroller(viewPager.getContext());
                mScrollerField.set(viewPager, customScroller);
            } catch (Exception e1) {
                // Não implementar
            }

            viewPager.setCurrentItem(0);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    public final void mostrarListaClientes() {
        definirVisibilidadeMenu(true);
        u().c(R.string.localizar_clientes);
        b.l.a.j fragmentManager = p();
        s fragmentTransaction = fragmentManager.a();
        Fragment fragment = fragmentManager.a(getString(R.string.fragment_clientes));
        if (fragment != null) {
            fragmentTransaction.c(fragment);
        }
        fragment = new ClienteSearchFragment();
        fragment.e(getIntent().getExtras());

        final boolean isTablet = ContextUtils.isLargeLayout(this);
        final boolean isLandscape = ContextUtils.isLandLayout(this);

        fragmentTransaction.a(isTablet && isLandscape
                ? R.id.layout_left : R.id.layout_fragment, fragment, getString(R.string.fragment_clientes));
        fragmentTransaction.a();
    }

    public final void mostrarRotas(){
        definirVisibilidadeMenu(false);
        u().c(R.string.rotas);
        final b.l.a.j fragmentManager = p();
        final s fragmentTransaction = fragmentManager.a();
        Fragment fragment = fragmentManager.a(getString(R.string.fragment_sincronizacao_rota));
        if (fragment != null) {
            fragmentTransaction.c(fragment);
        }
        final RouteListFragment fragmentRota = new RouteListFragment();

        final boolean isTablet = ContextUtils.isLargeLayout(this);
        final boolean isLandscape = ContextUtils.isLandLayout(this);

        if(isTablet && isLandscape){
            fragmentTransaction.a(R.id.layout_left,
                    fragmentRota, getString(R.string.fragment_clientes));
        }else {
            fragmentTransaction.a(R.id.layout_fragment,
                    fragmentRota, getString(R.string.fragment_sincronizacao_rota));
        }
        fragmentTransaction.a();
    }

    public final void voltarTela(){
        final String tela;
        final Intent intent;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tela = bundle.getString(getString(R.string.key_origem));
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
            super.onBackPressed();
        }
    }

    public final void definirVisibilidadeMenu(boolean visibilidade) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                mi.setVisible(visibilidade);
            }
        }
    }

    public void aoConcluirSincronizacao(TagGroups mAwards) {
        ((ApplicationSysMobile) getApplication()).setTagGroups(mAwards);
        mostrarListaClientes();
        sincronizarClientes();
    }

    @Override
    public void imprimir() throws IOException {
        mExibirDebitosAsyncTask.showOnUi = false;
        ApplicationSysMobile application = (ApplicationSysMobile) getApplication();
        mExibirDebitosAsyncTask.printStatement(application.getPrinterConnection(), listaDebitos);
    }

    public final void sincronizarClientes() {

        // Agenda a sincronização para quando houver conexão
        Map<String, Object> dados = new HashMap<>();
        dados.put("acao_intent_service", 789);
        b.z.e_2 data = new b.z.e_2(dados);
        b.z.e_2.a(data);

        b.z.c_2.a_2 constraintsBuilder = new b.z.c_2.a_2();
        constraintsBuilder.c = i.CONNECTED;
        final b.z.c_2 constraints = new b.z.c_2(constraintsBuilder);

        b.z.p.a_2 builder = new j.a_2(TrabalhoSincronizacao.class);
        b.z.r.p.j workSpec = builder.c;
        workSpec.e = data;
        workSpec.j = constraints;

        final b.z.p trabalhoSincronizacao = (j) ((j.a_2) builder.a(getString(R.string.app_name))).a();
        o.a().a(trabalhoSincronizacao);
        o.a().a(trabalhoSincronizacao.a)
                .a(this, info -> {
                    if (info != null) {
                        if (info.b.a()) {
                            progressBar.setVisibility(View.GONE);
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        b.l.a.j fragmentManager = p();
        ClienteSearchFragment clientesFragment = (ClienteSearchFragment) fragmentManager.a(getString(R.string.fragment_clientes));
        if (clientesFragment != null) {
            clientesFragment.recyclerView.setAdapter(null);
        }

        ReceivableFragment fragment = (ReceivableFragment) fragmentManager.a(getString(R.string.fragment_exibi_debitos));
        if (fragment != null) {
            fragment.showDebits((Client) null);
        }
    }


    // ================================================================================
    // Classe: ImpressaoCallback
    // ================================================================================

    public class ImpressaoCallback implements TaskCallback {

        public ReceivableService impressora;

        public ImpressaoCallback() {
            impressora = new ReceivableService(ListaCliente.this);
        }

        @Override
        public void onImpressaoConcluida(Exception e) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (e != null) {
                if (e instanceof PrinterException) {
                    showError(e.getMessage());
                } else {
                    showMessage(R.string.ative_bluetooth);
                }
            } else {
                showMessage(R.string.impressao_sucesso);
            }
        }

        @Override
        public void imprimir() throws IOException {
            impressora.sendBatch(((ApplicationSysMobile) getApplication()).getPrinterConnection(), listaRecebimentos, mCliente);
        }
    }

}
