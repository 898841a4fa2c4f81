/*
 * Hosts a two-tab form, client data and address, for registering a new client on the remote
 * server, or shows a client passed in the intent extras with the save button hidden. The floating
 * button reads both fragments into dadosFormulario and endereco, and starts the background task
 * through syncOrRegister only when both tabs are complete. runInBackground validates again, checks
 * the local store for the same CPF/CNPJ, sends the client to the server and saves it locally,
 * leaving it in cliente. onTaskResult then hands that client to the application and closes the
 * screen, or shows the error message.
 */
package com.brivono.sysmobile.view.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.activity.ConnectActivity;
import app.activity.CustomScroller;
import app.data.dao.AppPreferences;
import app.data.dao.ClientDao;
import app.exception.DuplicateClienteException;
import app.exception.SyncException;
import app.exception.ValidationException;
import app.model.Address;
import app.model.Client;
import app.orders.ClientSync;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;
import app.task.TaskCallback;
import app.ui.adapter.TabsAdapter;
import app.ui.fragment.DadosClienteFragment;
import app.ui.fragment.EnderecoClienteFragment;
import app.util.ContextUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import com.brivono.sysmobile.R;

import java.lang.reflect.Field;

/**
 * The click handler and the background task share state through the public fields: the handler
 * must fill dadosFormulario and endereco before runInBackground reads them, and runInBackground
 * must set cliente before onTaskResult reads it.
 */
public class GerenciaCliente extends ConnectActivity implements TaskCallback
{
    public Client cliente;
    public String[] dadosFormulario;
    public Address endereco;
    public TabsAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AlertDialog dialog;

    @Override
    public void runInBackground()
        throws Exception
    {
        ClientSync sync = new ClientSync(this);
        // dadosFormulario is non-null here because the click handler only starts the task after
        // every required data field passed.
        String codigo = dadosFormulario[0];
        String nome = dadosFormulario[1];
        String cpf = dadosFormulario[2];
        String rg = dadosFormulario[3];
        String celular = dadosFormulario[4];
        String email = dadosFormulario[5];
        Address endereco = this.endereco;

        sync.showOnUi = false;
        // Any exception thrown from here on propagates out of runInBackground, and onTaskResult
        // shows its message as a toast.
        Client.validaDados(nome, cpf, rg, celular);

        // Validação dos dados do endereço
        String logradouro = endereco.street;
        String numero = endereco.number;
        String bairro = endereco.neighborhood;
        String cidade = endereco.city;
        String estado = endereco.state;
        String cep = endereco.zip;
        // Missing address parts are reported as NullPointerException carrying a readable message,
        // so the toast shows that text.
        if (logradouro == null || logradouro.equals(""))
            throw new NullPointerException("Erro, o logradouro é inválido!");
        if (numero == null || numero.equals(""))
            throw new NullPointerException("Erro, o número é inválido!");
        if (bairro == null || bairro.equals(""))
            throw new NullPointerException("Erro, o bairro é inválido!");
        if (cidade == null || cidade.equals(""))
            throw new NullPointerException("Erro, a cidade é inválida!");
        if (estado == null || estado.equals(""))
            throw new NullPointerException("Erro, o estado é inválido!");
        // An empty CEP passes this check, but a non-empty one shorter than 8 characters is
        // rejected.
        if (cep != null && !cep.equals("") && cep.length() < 8)
            throw new ValidationException("Erro, o CEP é inválido!");

        // Verifica se já existe um cliente local com o mesmo cpf ou cnpj
        Client existente = null;
        // The typed value is re-masked before the lookup because the local record is saved with
        // the masked form (cpfFormatado below), so the keys must match.
        if (!cpf.isEmpty())
        {
            // Only dots, slashes and hyphens are removed; spaces or other characters stay and
            // count toward the length.
            String numerosBusca = cpf.replace(".", "").replace("/", "").replace("-", "");
            StringBuilder busca = new StringBuilder(numerosBusca);
            boolean formatoValido = true;
            // Up to 11 characters get the CPF mask, each index counting separators already
            // inserted. For example, 12345678901 becomes 123.45678901, then 123.456.78901, then
            // 123.456.789-01. With fewer than 9 characters the insert at 11 is past the end and
            // throws StringIndexOutOfBoundsException, which ends the task.
            if (numerosBusca.length() <= 11)
            {
                // CPF: 000.000.000-00
                busca.insert(3, ".");
                busca.insert(7, ".");
                busca.insert(11, "-");
            }
            else if (numerosBusca.length() <= 14)
            {
                // CNPJ: 00.000.000/0000-00
                busca.insert(2, ".");
                busca.insert(6, ".");
                busca.insert(10, "/");
                busca.insert(15, "-");
            }
            else
                formatoValido = false;

            // Inputs longer than 14 characters skip the lookup, so no local duplicate check is
            // made for them.
            if (formatoValido)
            {
                // A failed lookup is only reported; existente stays null and registration
                // continues as if no local duplicate existed.
                try
                {
                    existente = ((ClientDao) sync.clientStore).findByCpf(busca.toString());
                }
                catch (Exception ex)
                {
                    sync.reportError("Erro ao recuperar o cliente pelo cpf ou cnpj!", ex);
                }
            }
        }
        if (existente != null)
            throw new DuplicateClienteException("O cpf ou cnpj não é único, já existe um cliente cadastrado!");

        // The same normalisation is repeated to get the unmasked value sent to the server and the
        // masked value saved locally. Inputs over 14 characters stay unmasked in both.
        String cpfNumeros = cpf.replace(".", "").replace("-", "").replace("/", "");
        StringBuilder builder = new StringBuilder(cpfNumeros);
        if (cpfNumeros.length() <= 11)
        {
            builder.insert(3, ".");
            builder.insert(7, ".");
            builder.insert(11, "-");
        }
        else if (cpfNumeros.length() <= 14)
        {
            builder.insert(2, ".");
            builder.insert(6, ".");
            builder.insert(10, "/");
            builder.insert(15, "-");
        }
        String cpfFormatado = builder.toString();

        // Registra o cliente no servidor remoto
        DatabaseConnection conexao = AppPreferences.getConnectionConfig(sync.context);
        Client cliente;
        try
        {
            SalesClient salesClient = new SalesClient(conexao);
            // A return of -1 means the CPF/CNPJ already exists on the server and 0 means a server
            // failure. Any other value becomes the client's code.
            int codigoServidor = salesClient.setNovoCliente(codigo, nome, cpfNumeros, rg, celular, logradouro, numero,
                    bairro, cidade, estado, endereco.reference, email);
            if (codigoServidor == -1)
                throw new DuplicateClienteException("Já existe um cliente com esse cpf/cnpj!");
            if (codigoServidor == 0)
                throw new Exception("Erro no servidor ao cadastrar!");
            // A local client already holding the returned code would clash, so the task fails
            // instead of saving a second client with that code.
            if (sync.findClient(codigoServidor, false) != null)
                throw new Exception("Erro, o servidor encontrou duplicidade de código!");

            // The local record keeps the masked CPF/CNPJ, unlike the unmasked value sent to the
            // server, so later findByCpf calls with a masked key can match it.
            cliente = new Client(codigoServidor, codigo, nome, cpfFormatado, rg, celular, email, endereco, null, "",
                    Client.ClientCodes.pendingCode);
            sync.saveClient(cliente);
        }
        finally
        {
            conexao.session = null;
        }

        // Reached only when every step succeeded; onTaskResult reads this field.
        this.cliente = cliente;
    }

    @Override
    public void onTaskResult(Exception e)
    {
        // A null exception means success, and cliente then holds the client just saved.
        if (e == null)
        {
            Client cliente = this.cliente;
            ApplicationSysMobile application = ((ApplicationSysMobile) getApplication());
            cliente.loadDetails();
            // setPedidoIndex(1) and addItem run before finish(), so the application already holds
            // the new client when this activity closes.
            application.setPedidoIndex(1);
            application.addItem(cliente);
            finish();
            ContextUtils.showToast(this, R.string.cliente_cadastrado);
        }
        else
            ContextUtils.showToast(this, e.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Método para ser executado quando a tela for aberta/criada
        super.onCreate(savedInstanceState);

        // The layout holds the toolbar, the tab strip, the pager and the floating button used
        // below.
        setContentView(R.layout.gerencia_tab);
        // Referência dos componentes de Layout
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        ContextUtils.label(fab, findViewById(R.id.text_fab));

        toolbar.setTitle(R.string.app_name);
        toolbar.setSubtitle(R.string.key_cliente);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When online, a click validates both tabs and may start registration. When offline, it
        // only shows a tap-target prompt explaining the button.
        fab.setOnClickListener(view -> {
            if (ContextUtils.isOnline(this))
            {

                // Se o usuário clicar no botão flutuante, vamos pegar os dados dos Fragments e
                // começar a tarefa de registrar o cliente no servidor remoto
                DadosClienteFragment dadosFragment = (DadosClienteFragment) pagerAdapter.fragmentCache.get(0);
                EnderecoClienteFragment enderecoFragment = (EnderecoClienteFragment) pagerAdapter.fragmentCache.get(1);

                // Every empty required field gets an inline error and clears valido, so all errors
                // show at once rather than only the first. Nickname and email are not required.
                boolean valido = true;
                String dados[] = new String[6]; // codigo, nome, cpf, rg, celular, email

                // Dados do cliente
                dados[0] = dadosFragment.editNickname.getText().toString();
                dados[1] = dadosFragment.editName.getText().toString();
                if (dados[1].isEmpty())
                {
                    dadosFragment.editName.setError(dadosFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                dados[2] = dadosFragment.editCpf.getText().toString();
                if (dados[2].isEmpty())
                {
                    dadosFragment.editCpf.setError(dadosFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                dados[3] = dadosFragment.editRg.getText().toString();
                if (dados[3].isEmpty())
                {
                    dadosFragment.editRg.setError(dadosFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                dados[4] = dadosFragment.editPhone.getText().toString();
                if (dados[4].isEmpty())
                {
                    dadosFragment.editPhone.setError(dadosFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                dados[5] = dadosFragment.editEmail.getText().toString();
                if (!valido)
                {
                    // A null dadosFormulario marks the data tab as invalid for the tab switching
                    // below.
                    dados = null;
                }
                dadosFormulario = dados;

                // Dados do endereço
                String logradouro = "";
                String numero = "";
                String bairro = "";
                String cidade = "";
                Address endereco = null;
                // valido is reset so the address tab is judged on its own.
                valido = true;
                String estado = "";
                String cep = "";
                String complemento = "";

                // Endereço
                if (enderecoFragment.spinnerState.getSelectedItemPosition() == 0)
                {
                    ContextUtils.showToast(enderecoFragment.getActivity(), "Informe o estado!");
                    estado = "";
                    valido = false;
                }
                else
                {
                    String spinSelected = enderecoFragment.spinnerState.getSelectedItem().toString();

                    // The state is the text between the first "(" and the last character. For
                    // example, an item "Sao Paulo (SP)" yields "SP", so items must end with ")".
                    estado = spinSelected.substring(spinSelected.indexOf("(") + 1, spinSelected.length() - 1);
                }

                logradouro = enderecoFragment.editStreet.getText().toString();
                numero = enderecoFragment.editNumber.getText().toString();
                bairro = enderecoFragment.editNeighborhood.getText().toString();
                cidade = enderecoFragment.editCity.getText().toString();
                cep = enderecoFragment.editCep.getText().toString();
                // The form requires a CEP even though runInBackground would accept an empty one.
                if (cep.isEmpty())
                {
                    enderecoFragment.editCep.setError(enderecoFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                if (logradouro.isEmpty())
                {
                    enderecoFragment.editStreet.setError(enderecoFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                if (numero.isEmpty())
                {
                    enderecoFragment.editNumber.setError(enderecoFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                if (bairro.isEmpty())
                {
                    enderecoFragment.editNeighborhood.setError(enderecoFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                if (cidade.isEmpty())
                {
                    enderecoFragment.editCity.setError(enderecoFragment.getString(R.string.preencha_campo));
                    valido = false;
                }
                // The reference field is optional and is read only once all required address
                // fields are filled.
                if (valido)
                {
                    complemento = enderecoFragment.editReference.getText().toString();
                    endereco = new Address(logradouro, numero, bairro, cidade, estado, complemento, cep);
                }
                // A null endereco marks the address tab as invalid.
                this.endereco = endereco;

                // The user is moved to the first tab with an error, data before address.
                // Registration starts only when both tabs are valid.
                if (dadosFormulario == null)
                {
                    if (viewPager.getCurrentItem() == 1)
                        viewPager.setCurrentItem(0);
                }
                else if (this.endereco == null)
                {
                    if (viewPager.getCurrentItem() == 0)
                        viewPager.setCurrentItem(1);
                }
                else
                {
                    // Iniciar a tarefa assíncrona para efetuar o registro dos dados do cliente
                    try
                    {
                        // If checkConnectionConfigured throws SyncException, syncOrRegister is
                        // skipped and the exception message is shown through showProgress instead.
                        AppPreferences.checkConnectionConfigured(this);
                        // This activity is passed as the callback, so its runInBackground and
                        // onTaskResult do the registration.
                        syncOrRegister(this, getString(R.string.aguarde));
                    }
                    catch (SyncException ex)
                    {
                        showProgress(ex.getMessage());
                    }
                }
            }
            else
            {
                // Exibe a explicação do botão de cadastro
                MaterialTapTargetPrompt.Builder prompt = new MaterialTapTargetPrompt.Builder(this);
                prompt.setTarget(view);
                prompt.setPrimaryText(R.string.cadastrar_cliente);
                prompt.setSecondaryText(R.string.mensagem_cadastrar_cliente);
                prompt.setBackgroundColour(Color.parseColor("#1976D2"));
                prompt.setFocalColour(0);
                prompt.show();
            }
        });

        // Configuração dos Fragments dos Dados do cliente (Nome, CPF, RG, etc) e
        // dos dados do endereço (Logradourou, Número, Bairro, etc)
        Fragment dadosFragment = new DadosClienteFragment();
        Fragment enderecoFragment = new EnderecoClienteFragment();

        // caso exista informações do cliente a ser atualizado, este será passado via Bundle
        Bundle bundle = getIntent().getExtras();
        // The client key in the extras puts the screen in update mode. The same extras go to both
        // fragments as their arguments.
        if (bundle != null && bundle.containsKey(getString(R.string.key_cliente)))
        {
            dadosFragment.setArguments(bundle);
            enderecoFragment.setArguments(bundle);
        }

        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.fragments.add(dadosFragment);
        pagerAdapter.titles.add(getString(R.string.dados));
        pagerAdapter.fragments.add(enderecoFragment);
        pagerAdapter.titles.add(getString(R.string.endereco));

        // Substitui o scroller do ViewPager por um personalizado
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        try
        {
            // Nome necessário pois é o nome do campo no objeto ViewPager
            Field scroller = ViewPager.class.getDeclaredField(getString(R.string.scroller));
            scroller.setAccessible(true);
            CustomScroller customScroller = new CustomScroller(viewPager.getContext());
            scroller.set(viewPager, customScroller);
        }
        catch (Exception ex)
        {

        }
        viewPager.setCurrentItem(0);

        // Vincula as Tabs às ViewPages contidas no TabLayout
        tabLayout.setupWithViewPager(viewPager);

        // The extras are checked again to pick the button and subtitle for the mode chosen above.
        bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(getString(R.string.key_cliente)))
        {
            // Como a atividade de Gerenciar cliente foi chamada para efetuar uma atualização,
            // podemos esconder o botão flutuante (cadastrar/salvar)
            Client cliente = (Client) bundle.getParcelable(getString(R.string.key_cliente));

            // The subtitle shows the code of the client passed in the extras.
            getSupportActionBar().setSubtitle(getString(R.string.key_cliente) + " " + cliente.code);

            fab.hide();
        }
        else
        {
            fab.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back from the address tab returns to the data tab; only from the data tab does it lead
        // to leaving.
        if (viewPager != null && viewPager.getCurrentItem() == 1)
            viewPager.setCurrentItem(0);
        else
            confirmarSaida();
    }

    @Override
    public void onDestroy()
    {
        // Método executado quando o contexto desta atividade for destruído
        super.onDestroy();

        // Dismissing here keeps the confirmation dialog from outliving the activity window.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * In update mode this leaves at once; for a new client it asks for confirmation first.
     */
    public final void confirmarSaida()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(getString(R.string.key_cliente)))
        {
            // Como a atividade de Gerenciar cliente foi chamada para efetuar uma atualização,
            // podemos sair sem pedir confirmação
            super.onBackPressed();
        }
        else
        {
            // Método para exibir e configurar o alerta de ação do usuario para sair de um fragment
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.deseja_cancelar);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.sim, (dialog1, id) -> {
                dialog1.cancel();
                finish();
            });
            builder.setNegativeButton(R.string.nao, null);

            // An earlier dialog is dismissed first, so only one confirmation is open and the
            // dialog field refers to the visible one.
            if (dialog != null) dialog.dismiss();
            dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item is reported as handled. The home button calls confirmarSaida directly, so
        // from the address tab it skips the step back to the data tab that the back button takes.
        super.onOptionsItemSelected(item);

        // id do item da barra de ações
        int id = item.getItemId();

        if (id == android.R.id.home)
            confirmarSaida();

        return true;
    }
}
