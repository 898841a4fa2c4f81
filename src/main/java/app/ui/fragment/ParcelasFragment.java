package app.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.dao.AppPreferences;
import app.cache.store.BufferControl;
import app.orders.ReceivableService;
import app.ui.adapter.ParcelaAdapter;
import app.ui.dialog.ParcelPaymentDialog;
import app.ui.dialog.ReceiptDetailDialog;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import app.util.ContextUtils;

import app.exception.PrinterException;
import app.listener.ClienteClickListener;
import app.listener.ParcelPaymentListener;
import app.task.TaskCallback;
import app.model.Client;
import app.model.Installment;
import app.model.Receivable;
import app.util.RecyclerItemClickListener;

import java.io.IOException;
import java.util.List;

/**
 * Lists one client's installments. Tapping an unpaid one opens the payment dialog, and tapping a
 * paid one offers details or a receipt reprint. After a payment it asks whether to print the
 * receipt.
 */
public class ParcelasFragment extends BaseFragment
        implements ClienteClickListener, ParcelPaymentListener, TaskCallback {

    /**
     * Cliente carregado
     */
    public Client cliente;

    /**
     * Parcela em uso
     */
    public Installment parcela;

    /**
     * Recebimento para impressão
     */
    public Receivable recebimento;

    /**
     * Lista dos clientes
     */
    public List<Client> clientes;

    /**
     * Impressão participante
     */
    public PrintCallback impressaoCallback;
    public ReciboPrintCallback reciboCallback;

    /**
     * Diálogo anterior
     */
    public AlertDialog detalhesDialog, reciboDialog;

    /**
     * Serviço de impressão
     */
    public ReceivableService receivableService;

    /**
     * Views
     */
    public TextView devedorView;
    public RecyclerView parcelasList;

    /**
     * Adapter
     */
    public ParcelaAdapter parcelasAdapter;

    /**
     * Used for the receipt right after a payment. On a connection failure, or when printing is
     * declined, the screen closes if the client has no open installments left.
     */
    public class ReciboPrintCallback implements BufferControl {

        @Override
        public void flush() {

            // Vincula a impressora
            try {

                // Cria o serviço
                if (receivableService == null) {
                    // The service is created lazily and shared with onItemClick and
                    // runInBackground. runInBackground depends on it being non-null before
                    // executeTask.
                    receivableService = new ReceivableService(getActivity());
                }

                // Inicializa a thread que vincula a impressora
                executeTask(ParcelasFragment.this, getString(R.string.imprimindo));

            } catch (Exception exception) {

                // Não há mais débitos?
                if (!cliente.hasOpenInstallments()) {
                    ContextUtils.showToast(getActivity(), R.string.erro_conectar_impressora);
                    // A toast is used instead of a dialog because the screen closes right after.
                    getActivity().onBackPressed();
                } else {
                    showMessage(R.string.erro_conectar_impressora);
                }

            }

        }

        @Override
        public void reset() {

            // Não há mais débitos?
            if (!cliente.hasOpenInstallments()) {
                // Declining the receipt closes the screen only when the last debt was just paid.
                getActivity().onBackPressed();
            }

        }

    }

    /**
     * Used for reprints from the options list. reset does nothing because the list is unchanged.
     */
    public class PrintCallback implements BufferControl {

        @Override
        public void flush() {

            // Vincula a impressora
            try {

                // Cria o serviço
                if (receivableService == null) {
                    receivableService = new ReceivableService(getActivity());
                }

                // Inicializa a thread que vincula a impressora
                executeTask(ParcelasFragment.this, getString(R.string.imprimindo));

            } catch (Exception exception) {
                // This only catches failures while creating the service or starting the task.
                // Print errors arrive later in onTaskResult.
                showMessage(R.string.erro_conectar_impressora);
            }

        }

        @Override
        public void reset() {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.parcelas,
                container, false);

        // Recupera as views
        devedorView = view.findViewById(R.id.text_nome_devedor);

        parcelasList = view.findViewById(R.id.recycler_view);
        parcelasList.setHasFixedSize(true);

        parcelasList.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));

        parcelasList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                parcelasList, this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        parcelasList.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recupera os argumentos do fragment
        Bundle arguments = this.getArguments();
        // Without arguments, cliente, clientes and the adapter stay unset. Later clicks and
        // callbacks dereference them.
        if (arguments == null) {
            return;
        }

        // Recupera os dados
        cliente = arguments.getParcelable(getString(R.string.key_cliente));

        // Recupera a lista de clientes
        clientes = arguments.getParcelableArrayList(getString(R.string.key_clientes));

        // Taxa de juros
        double interest = AppPreferences.getInterest(getActivity());

        // Aplica os juros e soma os totais das parcelas
        List<Installment> parcelas = cliente.installments;
        // With no installment list both totals are zero and openInstallments is left as it was.
        if (parcelas == null) {
            cliente.openTotal = 0.0;
            cliente.interestTotal = 0.0;
        } else {
            double totalAmount = 0.0;
            double totalInterest = 0.0;
            // Interest is applied in place to each installment before summing. Principal then adds
            // to openTotal and interest adds to interestTotal.
            for (Installment item : parcelas) {
                item.applyInterest(interest);
                totalAmount += item.principal;
                totalInterest += item.interest;
            }
            cliente.openTotal = totalAmount;
            cliente.interestTotal = totalInterest;
            // openInstallments and installments end up as the same list object.
            cliente.openInstallments = parcelas;
        }

        // Exibe o cliente
        devedorView.setText(cliente.name);

        // Inicializa o adapter
        parcelasAdapter = new ParcelaAdapter(getActivity(),
                cliente.installments);

        // Define o adapter das parcelas
        parcelasList.setAdapter(parcelasAdapter);

    }

    /**
     * Fecha o último dialog
     */
    @Override
    public void onDestroy() {
        // Both dialogs are dismissed here so neither stays on screen after the fragment is
        // destroyed.
        if (detalhesDialog != null) {
            detalhesDialog.dismiss();
        }
        if (reciboDialog != null) {
            reciboDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Remove o cliente da lista de clientes
     */
    public void removeCliente() {

        // Não existe lista de clientes
        if (clientes == null) {
            return;
        }

        // Não está definido o cliente
        if (cliente == null) {
            return;
        }

        // Remove o cliente da lista de clientes
        clientes.remove(cliente);

        // Atualiza o adapter
        parcelasList.setAdapter(null);

    }

    @Override
    public void onItemClick(View view, int position) {

        // Recupera a parcela
        parcela = cliente.installments.get(position);

        // Pagamento efetuado?
        if (parcela.paid) {

            // Recupera o recebimento
            if (receivableService == null) {
                receivableService = new ReceivableService(getActivity());
            }
            // The result is used without a null check, so a paid installment must have a stored
            // receipt.
            recebimento = receivableService.findById(parcela);

            // Número da via
            int reprint = (recebimento.sequence + 1);

            // Inicializa a lista de opções
            String[] extras = new String[]{"Detalhes", "Imprimir a "
                    + reprint + "ª via do recibo"};

            // Exibe a lista de opções
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.selecione);
            // which follows the order of extras: 0 is details, 1 is reprint.
            builder.setItems(extras, (dialog, which) -> {

                // Fecha o diálogo anterior
                dialog.cancel();

                // Executa a ação selecionada
                switch (which) {

                    // Exibe os detalhes
                    case 0: {

                        Bundle arguments = new Bundle();
                        arguments.putParcelable(
                                getString(R.string.key_recebimento),
                                recebimento);

                        ReceiptDetailDialog detailDialog =
                                new ReceiptDetailDialog();
                        detailDialog.setArguments(arguments);

                        FragmentManager manager = getParentFragmentManager();
                        // The detail dialog locks orientation only when the debt search fragment
                        // is in the same manager.
                        if (manager.findFragmentByTag(getString(R.string.fragment_busca_debitos)) != null) {
                            detailDialog.lockOrientation = true;
                        }

                        detailDialog.show(manager,
                                getString(R.string.dialog_detalhes_recebimento));

                        break;
                    }

                    // Inicializa a impressão
                    case 1: {

                        // Inicializa a impressão
                        impressaoCallback = new PrintCallback();
                        checkBluetooth(impressaoCallback);

                        break;
                    }

                }

            });

            // Fecha o anterior
            if (detalhesDialog != null) {
                detalhesDialog.dismiss();
            }
            detalhesDialog = builder.create();
            detalhesDialog.show();

        } else {

            // Inicializa os dados
            Bundle arguments = new Bundle();
            arguments.putParcelable(getString(R.string.key_parcela), parcela);
            arguments.putParcelable(getString(R.string.key_cliente), cliente);

            // Inicializa a caixa e mostra
            ParcelPaymentDialog paymentDialog = new ParcelPaymentDialog();
            paymentDialog.setArguments(arguments);
            paymentDialog.listener = this;
            paymentDialog.lockOrientation = true;
            paymentDialog.show(getParentFragmentManager(),
                    getString(R.string.dialog_recebimento));

        }

    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Imprime o recebimento
     */
    @Override
    public void runInBackground() throws IOException {

        // Recupera o serviço da impressora
        ApplicationSysMobile application = (ApplicationSysMobile)
                getActivity().getApplication();

        // Imprime o recibo
        receivableService.sendOne(application.getPrinter(),
                recebimento, cliente);

    }

    /**
     * Processa o resultado da impressão
     */
    @Override
    public void onTaskResult(Exception exception) {

        // Cliente ainda possui parcelas em aberto?
        boolean existeDebito = cliente.hasOpenInstallments();

        int message;

        if (exception == null) {

            // Impressão efetuada
            message = R.string.impressao_sucesso;

            // Inicializa a mensagem de sucesso
            if (existeDebito) {
                showMessage(message);
            } else {
                ContextUtils.showToast(getActivity(), message);
            }

        } else if (exception instanceof PrinterException) {

            // Erro da impressora
            if (existeDebito) {
                showMessageDialog(exception.getMessage(), null);
            } else {
                ContextUtils.showToast(getActivity(), exception.getMessage());
            }

        } else {

            // Não foi possível vincular o Bluetooth
            message = R.string.ative_bluetooth;

            if (existeDebito) {
                showMessage(message);
            } else {
                ContextUtils.showToast(getActivity(), message);
            }

        }

        // With no open installments left the screen closes after the message, which is why toasts
        // are used in that case.
        if (!existeDebito) {
            getActivity().onBackPressed();
        }

    }

    /**
     * Conclui a operação do recebimento
     */
    @Override
    public void onPaymentReceived(Receivable receipt) {

        // Recebimento efetuado
        ContextUtils.showToast(getActivity(), "Recebimento efetuado!");

        // Recupera o recebimento
        recebimento = receipt;

        // Recupera a posição da parcela
        int position = cliente.installments.indexOf(parcela);

        // Remove o item do adapter
        parcelasAdapter.removeItem(position);

        // Devedor ainda possui parcelas?
        if (cliente.hasOpenInstallments()) {

            // Atualiza o total de parcelas
            int cliPosition = clientes.indexOf(cliente);
            // This requires clientes to be non-null and to contain cliente. indexOf gives -1
            // otherwise, and set then throws.
            clientes.set(cliPosition, cliente);

        } else {

            // Remove o cliente da lista
            clientes.remove(cliente);

        }

        // Notifica sincronização
        checkConnectionAndSync();

        // Inicializa o listener do recibo
        reciboCallback = new ReciboPrintCallback();

        // Pergunta se deseja o recibo impresso
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(R.string.deseja_imprimir_recibo);
        builder.setPositiveButton(R.string.sim,
                (dialog, which) -> checkBluetooth(reciboCallback));
        // Choosing no goes through reset, which closes the screen when no debt remains.
        builder.setNegativeButton(R.string.nao,
                (dialog, which) -> reciboCallback.reset());

        // Fecha o último diálogo
        if (reciboDialog != null) {
            reciboDialog.dismiss();
        }

        // Inicializa o diálogo do recibo
        reciboDialog = builder.create();
        reciboDialog.show();

    }

}
