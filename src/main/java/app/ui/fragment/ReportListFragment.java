/*
 * Lists report entries and, for the chosen one, either builds a plain-text report to share through
 * an Android send chooser or sends the same data to a receipt printer. onResume picks which
 * entries appear from the stored module setting. onReportSelected records the clicked entry and
 * button in fields that the inner task classes read inside runInBackground, so those fields must
 * be set before a task starts. Printing passes through a Bluetooth check, possibly a system enable
 * request answered in onActivityResult, and then printSelectedReport. Each task ends in
 * onTaskResult, which hands off to showShareResult to launch the chooser or to report success or
 * failure.
 */
package app.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ContextUtils;
import app.cache.store.Placeholder;
import app.data.dao.AppPreferences;
import app.pedido.model.ReceiptPrinter2;
import app.orders.ClientSync;
import app.orders.OrderService;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.ui.adapter.RelatorioAdapter;
import app.ui.dialog.PaymentFilterDialog;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import app.exception.InvalidReceivableException;
import app.exception.PrinterException;
import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receivable;
import app.task.TaskCallback;
import app.util.CurrencyFormatter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements PaymentFilterDialog.PaymentFilterListener so that the payment filter dialog, opened
 * only for the sold products report, can continue the flow through onPaymentSelected.
 */
public class ReportListFragment extends BaseFragment implements Placeholder, PaymentFilterDialog.PaymentFilterListener {

    /**
     * Assigned in onCreateView. onResume sets a new adapter on it every time, so it must exist
     * before onResume runs, and the fragment lifecycle ensures that order.
     */
    public RecyclerView recyclerView;

    /**
     * View id of the button that started the current report, either R.id.button_compartilhar or
     * R.id.button_imprimir. Every task's runInBackground and showShareResult switch on it, so this
     * one value decides both what a task builds and how its result is reported.
     */
    public int selectedButtonId;
    /**
     * Entry whose action printSelectedReport and onPaymentSelected run. It is set in
     * onReportSelected and stays null until the first selection.
     */
    public ReportEntry selectedItem;
    public PaymentMethod selectedPaymentMethod;

    @Override
    public void onResume() {
        super.onResume();
        // The stored module value is compared with entries 1 and 2 of the module string array. A
        // match with entry 1 lists only the two closing reports, and a match with entry 2 lists
        // only the two product reports. Any other value, including entry 0 or an unknown string,
        // lists all four.
        String modulo = AppPreferences.getModuleList(getActivity());
        String[] modulos = getResources().getStringArray(R.array.array_modulos);
        List<ReportEntry> dataset = new ArrayList<>();

        // Each resume builds fresh entries and task objects. The task constructors create their
        // services from getActivity(), so this relies on the fragment being attached. A task's
        // sharedIntent survives between runs only until the next resume replaces the task.
        ReportEntry detailedClosing = new ReportEntry("Fechamento detalhado", "Imprime a listagem dos recebimentos por cliente", new ReceiptsReportTask());
        ReportEntry generalClosing = new ReportEntry("Fechamento geral", "Imprime a listagem dos recebimentos por pagamento", new ClosingReportTask());
        ReportEntry soldProducts = new ReportEntry("Produtos vendidos", "Imprime a listagem dos produtos vendidos", new SoldProductsReportTask());
        ReportEntry stock = new ReportEntry("Produtos em estoque", "Imprime a listagem dos produtos em estoque", new StockReportTask());
        if(modulos[1].equals(modulo)) {
            dataset.add(detailedClosing);
            dataset.add(generalClosing);
        }
        else if(modulos[2].equals(modulo)) {
            dataset.add(soldProducts);
            dataset.add(stock);
        }
        else {
            dataset.add(detailedClosing);
            dataset.add(generalClosing);
            dataset.add(soldProducts);
            dataset.add(stock);
        }

        // The adapter receives the fragment as its callback. onReportSelected is the method here
        // that takes a clicked view and its ReportEntry.
        RelatorioAdapter adapter = new RelatorioAdapter(getActivity(), dataset);
        adapter.callback = this;
        recyclerView.setAdapter(adapter);
    }

    //region EXECUTE TASK FOR RESULT
    public static void showShareResult(ReportListFragment fragment, Exception error, Intent sharedIntent, String sharedTitle) {
        // For sharing, a null error wraps sharedIntent in a chooser, and any error shows its
        // message in a dialog. For printing, a null error shows the success text. A
        // PrinterException or InvalidReceivableException shows its own message, and any other
        // exception shows the enable-Bluetooth text. Any other button id does nothing.
        switch (fragment.selectedButtonId) {
            case R.id.button_compartilhar:
                if (error == null) {
                    Intent chooser = Intent.createChooser(sharedIntent, sharedTitle);
                    // resolveActivity is checked on sharedIntent, not on the chooser. When no
                    // activity matches a text/plain send, the chooser is skipped and the user sees
                    // nothing.
                    if(sharedIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                        fragment.startActivity(chooser);
                    }
                    break;
                }
                fragment.showMessageDialog(error.getMessage(), null);
                break;
            case R.id.button_imprimir:
                if (error == null) {
                    fragment.showMessage(R.string.impressao_sucesso);
                }
                else if(error instanceof PrinterException || error instanceof InvalidReceivableException) {
                    fragment.showMessageDialog(error.getMessage(), null);
                }
                else {
                    fragment.showMessage(R.string.ative_bluetooth);
                }
                break;
        }
    }
    //endregion

    //region BLUETOOTH
    public final void checkBluetoothAndPrint() {
        // getDefaultAdapter returns null on a device without Bluetooth, and the flow then ends
        // with a message. A disabled adapter triggers the system enable request with request code
        // 72, which onActivityResult matches. An enabled adapter goes straight to printing.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            showMessage(R.string.dispositivo_sem_bluetooh);
        }
        else {
            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 72);
            }
            else {
                printSelectedReport();
            }
        }
    }

    public final void printSelectedReport() {
        // Runs selectedItem's action through executeTask with the printing label, so selectedItem
        // must already be set. A PrinterException raised inside the try shows its message in a
        // dialog. Any other exception there shows the enable-Bluetooth text instead.
        try {
            TaskCallback callback = selectedItem.action;
            executeTask(callback, getString(R.string.imprimindo));
        }
        catch(PrinterException ex) {
            showMessageDialog(ex.getMessage(), null);
        }
        catch(Exception ex) {
            showMessage(R.string.ative_bluetooth);
        }
    }
    //endregion

    //region RELATORIOS
    public class ReportEntry {

        /**
         * Title and description are the texts supplied in onResume. action is the task run for
         * both share and print, and onReportSelected checks its runtime class to decide whether a
         * payment filter is asked for first.
         */
        public String title;
        public String description;
        public TaskCallback action;

        public ReportEntry(String title, String description, TaskCallback callback) {
            this.title = title;
            this.description = description;
            this.action = callback;
        }
    }

    public void onReportSelected(View sender, ReportEntry source) {
        // Both fields are stored before anything else, because the tasks and showShareResult read
        // them later. The sold products task first opens the payment filter dialog and continues
        // in onPaymentSelected. Other tasks start at once, sharing through startTaskForResult or
        // printing through the Bluetooth check. A button id other than share or print starts
        // nothing.
        selectedItem = source;
        selectedButtonId = sender.getId();
        TaskCallback callback = source.action;
        if(callback instanceof SoldProductsReportTask) {
            PaymentFilterDialog dialog = new PaymentFilterDialog();
            dialog.listener = this;
            dialog.show(getParentFragmentManager(), getString(R.string.dialog_pagamento));
        }
        else {
            switch(selectedButtonId) {
                case R.id.button_compartilhar:
                    startTaskForResult(callback, getString(R.string.compartilhar));
                    break;
                case R.id.button_imprimir:
                    checkBluetoothAndPrint();
                    break;
            }
        }
    }

    /**
     * Closing report grouped by payment, in three parts. It totals the orders from
     * getActiveUnsentOrders per payment method, totals the paid installments, and totals the paid
     * order entries, each of the last two split into cash and cheque. Sharing builds the text
     * here, while printing passes the same groups to the printer.
     */
    public class ClosingReportTask implements TaskCallback {

        /**
         * Set only by the share branch of runInBackground and read in onTaskResult. It stays null
         * when sharing fails before the intent is built, and showShareResult reads it only when
         * there was no error.
         */
        public Intent sharedIntent;

        public ReceivableService service;

        /**
         * Created when onResume builds the entry. runInBackground later uses service.context for
         * preferences and for the other services it creates.
         */
        public ClosingReportTask() {
            service = new ReceivableService(getActivity());
        }

        /**
         * Branches on selectedButtonId as it stands when the task runs. Both branches turn off
         * showOnUi on each service before querying. Both throw InvalidReceivableException when the
         * order groups, installments and order entries are all empty.
         */
        @Override
        public void runInBackground() throws InvalidReceivableException, IOException {
            switch (selectedButtonId) {
                case R.id.button_compartilhar:
                    service.showOnUi = false;
                    List<Receivable> installments = service.findInstallments();
                    List<Receivable> orders = service.findOrders();
                    OrderService orderService = new OrderService(service.context);
                    orderService.showOnUi = false;
                    List<Order> sentOrders = orderService.getActiveUnsentOrders();
                    if(sentOrders == null) {
                        sentOrders = new ArrayList<>();
                    }
                    // Sums netTotal per payment method, grouping by PaymentMethod's equals and
                    // hashCode. For example, orders of 10.0 and 5.5 with one method and 7.0 with
                    // another give two entries: 15.5 and 7.0.
                    Map<PaymentMethod,Double> orderDict = new HashMap<>();
                    for(Order order : sentOrders) {
                        double previousValue = 0.0;
                        if(orderDict.containsKey(order.paymentMethod)) {
                            previousValue = orderDict.get(order.paymentMethod);
                            orderDict.remove(order.paymentMethod);
                        }
                        orderDict.put(order.paymentMethod, order.netTotal + previousValue);
                    }
                    // A null installment or entry list counts as empty. Only three empty sources
                    // stop the report, so any single non-empty source lets it continue.
                    if(orderDict.isEmpty() && (installments == null || installments.isEmpty()) && (orders == null || orders.isEmpty())) {
                        throw new InvalidReceivableException("Não existe recebimento para ser impresso!");
                    }
                    // These flags decide whether the installment and order entry sections are
                    // written. The orders section is always written, even without rows, and then
                    // shows a total formatted from 0.0.
                    boolean hasInstallments = installments != null && !installments.isEmpty();
                    boolean hasOrders = orders != null && !orders.isEmpty();

                    String empresa = AppPreferences.getCompanyName(service.context);
                    String cnpj = AppPreferences.getCnpj(service.context);
                    // The share text runs the collaborator title through ContextUtils.formatName.
                    // getCollaborator must return an object, since its title is read directly.
                    String nomeFuncionario = ContextUtils.formatName(AppPreferences.getCollaborator(service.context).title);
                    // The pattern is day/month/year followed by 24-hour hour:minute, formatted
                    // with the device's default locale and time zone.
                    String horaImpressao = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

                    StringBuilder message = new StringBuilder(empresa);
                    message.append("\n");
                    message.append(cnpj);
                    message.append("\n\n");
                    message.append("Relatório recebimentos\n");
                    message.append("\n");

                    message.append("Funcionário: ");
                    message.append(nomeFuncionario);
                    message.append("\n");
                    message.append("Data e hora: ");
                    message.append(horaImpressao);
                    message.append("\n\n");

                    String centavos;
                    // The first pass finds the longest formatted amount. The second pass then
                    // left-pads every amount to that width, so the amounts end in the same column.
                    // For amounts that format to 6 and 8 characters, the shorter one gets 2
                    // leading spaces.
                    int maxPedido = 0;
                    for(Map.Entry<PaymentMethod, Double> order : orderDict.entrySet()) {
                        centavos = CurrencyFormatter.format(order.getValue());
                        if(centavos.length() > maxPedido) {
                            maxPedido = centavos.length();
                        }
                    }

                    message.append("Pedidos\n");
                    message.append("\n");
                    // totalRecebido is reused across sections. It first sums the order groups, and
                    // each later section resets it to 0.0 before summing its own rows, so each
                    // Total line covers only its own section.
                    double totalRecebido = 0.0;
                    // Rows follow HashMap iteration order, which is unspecified. The order of
                    // payment methods in the text may therefore differ between runs.
                    for(Map.Entry<PaymentMethod, Double> pagamento : orderDict.entrySet()) {
                        PaymentMethod metodo = pagamento.getKey();
                        Double valor = pagamento.getValue();
                        totalRecebido += valor;
                        centavos = CurrencyFormatter.format(valor);
                        int dif = centavos.length();
                        String esquerdaParcela = "";
                        while(dif < maxPedido) {
                            esquerdaParcela = esquerdaParcela + " ";
                            dif++;
                        }
                        String direitaParcela = esquerdaParcela + "R$" + centavos;
                        // The method name, indented by three spaces, is left-justified in 22
                        // columns. Longer names are not cut and push the amount to the right. The
                        // amount field gets trailing spaces only when it is shorter than 6
                        // characters.
                        message.append(String.format("%-22s", "   " + metodo.name));
                        message.append(String.format("%-6s", direitaParcela));
                        message.append("\n\n");
                    }
                    message.append("Total: R$");
                    message.append(CurrencyFormatter.format(totalRecebido));
                    message.append("\n\n");

                    if(hasInstallments) {
                        totalRecebido = 0.0;
                        double recebidoDinheiro = 0.0;
                        double recebidoCheque = 0.0;
                        // Cash and cheque come from principalPaid and chequePaid, while the
                        // section total uses getTotalPaid. The Total line equals the sum of the
                        // two rows only when getTotalPaid adds those same two fields.
                        for (Receivable receivable : installments) {
                            recebidoDinheiro += receivable.principalPaid;
                            recebidoCheque += receivable.chequePaid;
                            totalRecebido += receivable.getTotalPaid();
                        }

                        message.append("Contas pagas\n\n");
                        centavos = CurrencyFormatter.format(recebidoDinheiro);
                        String centavosCheque = CurrencyFormatter.format(recebidoCheque);
                        // Only two amounts are aligned here. The longer of the cash and cheque
                        // strings sets maxValor, and the shorter gets the difference in leading
                        // spaces. After the 22-column labels, both amounts then end in the same
                        // column.
                        int dif1 = centavos.length();
                        int dif2 = centavosCheque.length();
                        int maxValor = dif1;
                        if(dif2 > maxValor) {
                            maxValor = dif2;
                        }
                        String direitaDinheiro = "";
                        while(dif1 < maxValor) {
                            direitaDinheiro = direitaDinheiro + " ";
                            dif1++;
                        }
                        direitaDinheiro = direitaDinheiro + "R$" + centavos;

                        String esquerdaCheque = "";
                        while(dif2 < maxValor) {
                            esquerdaCheque = esquerdaCheque + " ";
                            dif2++;
                        }
                        String direitaCheque = esquerdaCheque + "R$" + centavosCheque;

                        String dinheiro = String.format("%-22s", "   Dinheiro");
                        message.append(dinheiro);
                        message.append(direitaDinheiro);
                        message.append("\n");
                        message.append(String.format("%-22s", "   Cheque"));
                        message.append(direitaCheque);
                        message.append("\n\n");
                        message.append("Total: R$");
                        message.append(CurrencyFormatter.format(totalRecebido));
                        message.append("\n\n");
                    }

                    // Same layout as the paid installments section, applied to the order entry
                    // receivables returned by findOrders.
                    if(hasOrders) {
                        totalRecebido = 0.0;
                        double recebidoDinheiro = 0.0;
                        double recebidoCheque = 0.0;
                        for (Receivable receivable : orders) {
                            recebidoDinheiro += receivable.principalPaid;
                            recebidoCheque += receivable.chequePaid;
                            totalRecebido += receivable.getTotalPaid();
                        }

                        message.append("Entradas de pedidos\n\n");
                        centavos = CurrencyFormatter.format(recebidoDinheiro);
                        String centavosCheque = CurrencyFormatter.format(recebidoCheque);
                        int dif1 = centavos.length();
                        int dif2 = centavosCheque.length();
                        int maxValor = dif1;
                        if(dif2 > maxValor) {
                            maxValor = dif2;
                        }
                        String direitaDinheiro = "";
                        while(dif1 < maxValor) {
                            direitaDinheiro = direitaDinheiro + " ";
                            dif1++;
                        }
                        direitaDinheiro = direitaDinheiro + "R$" + centavos;

                        String esquerdaCheque = "";
                        while(dif2 < maxValor) {
                            esquerdaCheque = esquerdaCheque + " ";
                            dif2++;
                        }
                        String direitaCheque = esquerdaCheque + "R$" + centavosCheque;

                        String dinheiro = String.format("%-22s", "   Dinheiro");
                        message.append(dinheiro);
                        message.append(direitaDinheiro);
                        message.append("\n");
                        message.append(String.format("%-22s", "   Cheque"));
                        message.append(direitaCheque);
                        message.append("\n\n");
                        message.append("Total: R$");
                        message.append(CurrencyFormatter.format(totalRecebido));
                        message.append("\n\n");
                    }

                    String mensagem = message.toString();
                    // The report is sent as plain text with a subject line. The intent is only
                    // stored here, and showShareResult builds the chooser later.
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_EMAIL, "");
                    it.putExtra(Intent.EXTRA_SUBJECT, "Relatórios de recebimentos");
                    it.putExtra(Intent.EXTRA_TEXT, mensagem);
                    sharedIntent = it;
                    break;
                case R.id.button_imprimir:
                    // The printer comes from the application object, so getActivity() must still
                    // be non-null when this branch runs.
                    ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
                    ReceiptPrinter2 printer = app.getPrinter();
                    service.showOnUi = false;
                    // The finally block closes the printer in every case: after a print, after the
                    // empty-data exception, and after any failure in the queries or the printer
                    // call. In the failure cases the exception still propagates out of
                    // runInBackground.
                    try {
                        List<Receivable> recebimentos = service.findInstallments();
                        List<Receivable> pedidos = service.findOrders();
                        OrderService orderservice = new OrderService(service.context);
                        orderservice.showOnUi = false;
                        List<Order> sent = orderservice.getActiveUnsentOrders();
                        if(sent == null)
                            sent = new ArrayList<>();
                        // Same per-method sum as the share branch. The raw installment and entry
                        // lists go to printPaymentSummary as they came from the service, including
                        // a null list when the other sources are not empty.
                        Map<PaymentMethod,Double> pedidosDict = new HashMap<>();
                        for(Order order : sent) {
                            double previousValue = 0.0;
                            if(pedidosDict.containsKey(order.paymentMethod)) {
                                previousValue = pedidosDict.get(order.paymentMethod);
                                pedidosDict.remove(order.paymentMethod);
                            }
                            pedidosDict.put(order.paymentMethod, order.netTotal + previousValue);
                        }
                        if(pedidosDict.isEmpty() && (recebimentos == null || recebimentos.isEmpty()) && (pedidos == null || pedidos.isEmpty())) {
                            throw new InvalidReceivableException("Não existe recebimento para ser impresso!");
                        }
                        String titulo = AppPreferences.getCompanyName(service.context);
                        String cnpjfant = AppPreferences.getCnpj(service.context);
                        // Unlike the share text, this passes the collaborator title to the printer
                        // without ContextUtils.formatName.
                        String nomeFant = AppPreferences.getCollaborator(service.context).title;
                        printer.printPaymentSummary(pedidosDict, recebimentos, pedidos, titulo, cnpjfant, nomeFant);
                    }
                    finally {
                        printer.close();
                    }
                    break;
            }
        }

        @Override
        public void onTaskResult(Exception ex) {
            // Passes the possibly null sharedIntent and this report's chooser title to
            // showShareResult. That method decides from selectedButtonId whether to share, confirm
            // printing, or show the error.
            showShareResult(ReportListFragment.this, ex, sharedIntent, "Compartilhar relatório de fechamento");
        }
    }

    /**
     * Detailed report with one row per paid installment, listing the client, the installment code,
     * the order code and the amount paid.
     */
    public class ReceiptsReportTask implements TaskCallback {

        public Intent sharedIntent;

        public ReceivableService service;

        public ReceiptsReportTask() {
            service = new ReceivableService(getActivity());
        }

        @Override
        public void runInBackground() throws Exception {
            switch (selectedButtonId) {
                case R.id.button_compartilhar:
                    service.showOnUi = false;
                    // Only installments are read here. Unlike the closing report, a null or empty
                    // list ends the task with InvalidReceivableException.
                    List<Receivable> receivables = service.findInstallments();
                    if(receivables == null || receivables.isEmpty()) {
                        throw new InvalidReceivableException("Não existe recebimento para ser impresso!");
                    }
                    // clients is filled in the same order as receivables, one lookup per
                    // receivable, so index q or j in the loops below picks the matching client. A
                    // null lookup result is added too, which keeps the indexes aligned.
                    List<Client> clients = new ArrayList<>();
                    ClientSync clientSync = new ClientSync(service.context);
                    // Every service in this class has showOnUi turned off before it is used in the
                    // background.
                    clientSync.showOnUi = false;
                    for(Receivable receivable : receivables) {
                        Client client = clientSync.findClientByReceipt(receivable);
                        clients.add(client);
                    }

                    String empresa = AppPreferences.getCompanyName(service.context);
                    String cnpj = AppPreferences.getCnpj(service.context);
                    String nomeFuncionario = ContextUtils.formatName(AppPreferences.getCollaborator(service.context).title);
                    String horaImpressao = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

                    StringBuilder message = new StringBuilder(empresa);
                    message.append("\n");
                    message.append(cnpj);
                    message.append("\n\n");
                    message.append("Relatório de recebimentos\n");
                    message.append("\n");
                    message.append("Funcionário: ");
                    message.append(nomeFuncionario);
                    message.append("\n");
                    message.append("Data: ");
                    message.append(horaImpressao);
                    message.append("\n\n");
                    message.append("Cliente | Carnê | Parcela | Valor R$\n");

                    // The first pass measures the widest client name, installment code, order code
                    // and formatted amount, so the second pass can pad each column. Rows whose
                    // source is an Order are skipped, and any other source is cast to Installment.
                    int maxCliente = 0;
                    int maxCodParc = 0;
                    int maxFatura = 0;
                    int maxRenda = 0;

                    for(int q=0; q<receivables.size(); q++) {
                        Receivable receivable = receivables.get(q);
                        if(receivable == null) {
                            continue;
                        }
                        if(receivable.source instanceof Order) {
                            continue;
                        }
                        Client cliente = clients.get(q);
                        // String.valueOf turns a null name or code into the text 'null', which
                        // counts as four characters.
                        int dif = String.valueOf(cliente.name).length();
                        if(dif > maxCliente) {
                            maxCliente = dif;
                        }
                        Installment installment = (Installment) receivable.source;
                        dif = String.valueOf(installment.code).length();
                        if(dif > maxCodParc) {
                            maxCodParc = dif;
                        }
                        dif = String.valueOf(installment.orderCode).length();
                        if(dif > maxFatura) {
                            maxFatura = dif;
                        }
                        dif = CurrencyFormatter.format(receivable.getTotalPaid()).length();
                        if(dif > maxRenda) {
                            maxRenda = dif;
                        }
                    }

                    // The second pass writes the rows and adds each row's getTotalPaid to the
                    // total. A null client or installment source stops the report with a
                    // NullPointerException that carries a message.
                    double totalRecebido = 0.0;
                    for(int j=0; j<receivables.size(); j++) {
                        if(receivables.get(j).source instanceof Order) {
                            continue;
                        }
                        if(receivables.get(j) == null) {
                            throw new NullPointerException("O recebimento está vazio!");
                        }
                        if(clients.get(j) == null) {
                            throw new NullPointerException("O cliente está vazio!");
                        }
                        Receivable receivable = receivables.get(j);
                        Installment parcela = (Installment) receivable.source;
                        if(parcela == null) {
                            throw new NullPointerException("A parcela está vazia!");
                        }
                        totalRecebido += receivables.get(j).getTotalPaid();

                        String nomeCliente = String.valueOf(clients.get(j).name);
                        int dif = nomeCliente.length();
                        String esquerdaCliente = "";
                        while(dif < maxCliente) {
                            esquerdaCliente = esquerdaCliente + " ";
                            dif++;
                        }
                        String codParcela = String.valueOf(parcela.code);
                        dif = codParcela.length();
                        String esquerdaCodParc = "";
                        while (dif < maxCodParc) {
                            esquerdaCodParc = esquerdaCodParc + " ";
                            dif++;
                        }
                        String codFatura = String.valueOf(parcela.orderCode);
                        dif = codFatura.length();
                        String esquerdaFatura = "";
                        while (dif < maxFatura) {
                            esquerdaFatura = esquerdaFatura + " ";
                            dif++;
                        }
                        String direitaRecebido = CurrencyFormatter.format(receivable.getTotalPaid());
                        dif = direitaRecebido.length();
                        String esquerdaRecebido = "";
                        while (dif < maxRenda) {
                            esquerdaRecebido = esquerdaRecebido + " ";
                            dif++;
                        }

                        // Each column gets its computed left padding and then a fixed format. The
                        // client name is left-justified in 12 columns and the installment code in
                        // 9. The order code is right-justified in 5 and the amount in 14. For
                        // example, names of 5 and 8 characters give the shorter one 3 leading
                        // spaces before its 12-column field.
                        message.append(esquerdaCliente);
                        message.append(String.format("%-12s", nomeCliente));
                        message.append(esquerdaCodParc);
                        message.append(String.format("%-9s", codParcela));
                        message.append(esquerdaFatura);
                        message.append(String.format("%5s", codFatura));
                        message.append(esquerdaRecebido);
                        message.append(String.format("%14s", direitaRecebido));
                        message.append("\n");
                    }
                    // The count is the full list size, so it includes rows skipped as Order
                    // sources. The word is plural only when the count is above 1.
                    int cont = receivables.size();
                    message.append("\n");
                    message.append(cont);
                    if(cont > 1) {
                        message.append(" recebimentos\n");
                    }
                    else {
                        message.append(" recebimento\n");
                    }
                    message.append("Total: R$");
                    message.append(CurrencyFormatter.format(totalRecebido));

                    String mensagem = message.toString();
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_EMAIL, "");
                    it.putExtra(Intent.EXTRA_SUBJECT, "Relatórios de recebimentos");
                    it.putExtra(Intent.EXTRA_TEXT, mensagem);
                    sharedIntent = it;
                    break;
                case R.id.button_imprimir:
                    ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
                    ReceiptPrinter2 printer = app.getPrinter();
                    service.showOnUi = false;
                    // The print branch repeats the query and the client lookup, then passes both
                    // parallel lists to printReceiptsWithAccounts. The printer is closed in
                    // finally whatever happens.
                    try {
                        List<Receivable> recebimentos = service.findInstallments();
                        if(recebimentos == null || recebimentos.isEmpty()) {
                            throw new InvalidReceivableException("Não existe recebimento para ser impresso!");
                        }
                        List<Client> pagantes = new ArrayList<>();
                        ClientSync clientsync = new ClientSync(service.context);
                        clientsync.showOnUi = false;
                        for(Receivable receiver : recebimentos) {
                            Client pagante = clientsync.findClientByReceipt(receiver);
                            pagantes.add(pagante);
                        }
                        String titulo = AppPreferences.getCompanyName(service.context);
                        String cnpjfant = AppPreferences.getCnpj(service.context);
                        String nomeFant = AppPreferences.getCollaborator(service.context).title;
                        printer.printReceiptsWithAccounts(recebimentos, pagantes, titulo, cnpjfant, nomeFant);
                    }
                    finally {
                        printer.close();
                    }
                    break;
            }
        }

        @Override
        public void onTaskResult(Exception ex) {
            showShareResult(ReportListFragment.this, ex, sharedIntent, "Compartilhar relatório de recebimentos");
        }
    }

    /**
     * Totals the quantity sold per product across the orders from getActiveUnsentOrders. It can be
     * limited to the one payment method chosen in the filter dialog.
     */
    public class SoldProductsReportTask implements TaskCallback {

        public Intent sharedIntent;

        public OrderService service;

        public SoldProductsReportTask() {
            service = new OrderService(getActivity());
        }

        @Override
        public void runInBackground() throws Exception {
            switch (selectedButtonId) {
                case R.id.button_compartilhar:
                    service.showOnUi = false;
                    // A null or empty order list ends sharing with a plain Exception. For sharing,
                    // showShareResult shows any error's message in a dialog.
                    List<Order> sentOrders = service.getActiveUnsentOrders();
                    if(sentOrders == null || sentOrders.isEmpty()) {
                        throw new Exception("Não existe produto para ser impresso!");
                    }
                    // The filter is copied once, so it stays fixed for the whole run. Drafts are
                    // always skipped, and with a filter only orders whose paymentMethod equals it
                    // are counted.
                    PaymentMethod metodoSelecionado = selectedPaymentMethod;
                    Map<Product, Double> vendidos = new HashMap<>();
                    for(Order order : sentOrders) {
                        if(order.isDraft()) {
                            continue;
                        }
                        if(metodoSelecionado != null && !order.paymentMethod.equals(metodoSelecionado)) {
                            continue;
                        }
                        // Quantities are summed per Product key, using Product's equals and
                        // hashCode. Two items of the same product with 2.0 and 1.5 give one entry
                        // of 3.5.
                        for(OrderItem item : order.items) {
                            Product produto = item.product;
                            double quantidadeAcumulada = 0.0;
                            if(vendidos.containsKey(produto)) {
                                quantidadeAcumulada = vendidos.get(produto);
                                vendidos.remove(produto);
                            }
                            vendidos.put(produto, quantidadeAcumulada+item.quantity);
                        }
                    }

                    // Reached when every order was a draft, was filtered out, or had no items.
                    if(vendidos.isEmpty()) {
                        throw new Exception("Não existe produto para ser impresso!");
                    }

                    String empresa = AppPreferences.getCompanyName(service.context);
                    String cnpj = AppPreferences.getCnpj(service.context);
                    String nomeFuncionario = ContextUtils.formatName(AppPreferences.getCollaborator(service.context).title);
                    String horaImpressao = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
                    String pagamento = "Todos";
                    if(metodoSelecionado != null) {
                        pagamento = metodoSelecionado.name;
                    }

                    StringBuilder message = new StringBuilder(empresa);
                    message.append("\n");
                    message.append(cnpj);
                    message.append("\n\n");
                    message.append("Relatório produtos vendidos\n");
                    message.append("\n");
                    message.append("Funcionário: ");
                    message.append(nomeFuncionario);
                    message.append("\n");
                    message.append("Pagamento: ");
                    message.append(pagamento);
                    message.append("\n");
                    message.append("Data e hora: ");
                    message.append(horaImpressao);
                    message.append("\n\n");
                    message.append("Código - Produto\n");
                    message.append("Quantidade\n");
                    // Width is measured on String.valueOf of the rounded quantity, the same text
                    // written below. Each quantity line is therefore right-aligned to the longest
                    // one.
                    int maxQuantidade = 0;
                    for(double quant : vendidos.values()) {
                        int dif = String.valueOf(CurrencyFormatter.roundQuantity(quant)).length();
                        if(dif > maxQuantidade) {
                            maxQuantidade = dif;
                        }
                    }
                    // Entries come out in HashMap order, which is unspecified, so product order
                    // can change between runs. Each product takes one line with its id and
                    // normalized name, followed by a line with its padded quantity.
                    for(Iterator it = vendidos.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry pair = (Map.Entry) it.next();
                        Product product = (Product) pair.getKey();
                        Double quantity = (Double) pair.getValue();
                        String textoQuantidade = String.valueOf(CurrencyFormatter.roundQuantity(quantity));
                        int dif = textoQuantidade.length();
                        String esquerda = "";
                        while (dif < maxQuantidade) {
                            esquerda = esquerda + " ";
                            dif++;
                        }
                        textoQuantidade = esquerda + textoQuantidade;

                        message.append("\n");
                        message.append(product.id);
                        message.append(" - ");
                        message.append(product.normalizedName);
                        message.append("\n");
                        message.append(textoQuantidade);
                        message.append("\n");
                    }
                    message.append("\n");
                    // The footer counts distinct products, not units sold.
                    message.append("Produtos impressos: ");
                    message.append(vendidos.size());

                    String mensagem = message.toString();
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_EMAIL, "");
                    it.putExtra(Intent.EXTRA_SUBJECT, "Relatório de produtos vendidos");
                    it.putExtra(Intent.EXTRA_TEXT, mensagem);
                    sharedIntent = it;
                    break;
                case R.id.button_imprimir:
                    ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
                    ReceiptPrinter2 printer = app.getPrinter();
                    service.showOnUi = false;
                    try {
                        List<Order> orders = service.getActiveUnsentOrders();
                        // Printing throws InvalidReceivableException rather than a plain Exception
                        // when there is no data. showShareResult then shows its message in a
                        // dialog; a plain Exception in the print path would show the Bluetooth
                        // text instead.
                        if(orders == null || orders.isEmpty()) {
                           throw new InvalidReceivableException("Não existe produto para ser impresso!");
                        }
                        PaymentMethod metodo = selectedPaymentMethod;
                        Map<Product, Double> itens = new HashMap<>();
                        for(Order order : orders) {
                            if(order.isDraft()) {
                                continue;
                            }
                            if(metodo != null && !order.paymentMethod.equals(metodo)) {
                                continue;
                            }
                            for(OrderItem item : order.items) {
                                Product p = item.product;
                                double quantidade = 0.0;
                                if(itens.containsKey(p)) {
                                    quantidade = itens.get(p);
                                    itens.remove(p);
                                }
                                itens.put(p, quantidade+item.quantity);
                            }
                        }
                        if(itens.isEmpty()) {
                            throw new InvalidReceivableException("Não existe produto para ser impresso!");
                        }
                        String titulo = AppPreferences.getCompanyName(service.context);
                        String cnpjfant = AppPreferences.getCnpj(service.context);
                        String nomeFant = AppPreferences.getCollaborator(service.context).title;
                        // The totals, the filter as chosen (null when none) and the header values
                        // go to printCustomerTotals.
                        printer.printCustomerTotals(itens, metodo, titulo, cnpjfant, nomeFant);
                    }
                    finally {
                        printer.close();
                    }
                    break;
            }
        }

        @Override
        public void onTaskResult(Exception ex) {
            showShareResult(ReportListFragment.this, ex, sharedIntent, "Compartilhar relatório de produtos vendidos");
        }
    }

    /**
     * Lists every product returned by findAll together with its available stock, with no filter.
     */
    public class StockReportTask implements TaskCallback {

        public Intent sharedIntent;

        /**
         * Unlike the other tasks, the service is created in a field initializer. It still runs
         * when onResume builds the entry, so the fragment must be attached at that point.
         */
        public ProductService service = new ProductService(getActivity());

        @Override
        public void runInBackground() throws Exception {
            switch (selectedButtonId) {
                case R.id.button_compartilhar:
                    service.showOnUi = false;
                    List<Product> products = service.findAll();
                    if(products == null || products.isEmpty()) {
                        throw new Exception("Não existe produto para ser impresso!");
                    }
                    String empresa = AppPreferences.getCompanyName(service.context);
                    String cnpj = AppPreferences.getCnpj(service.context);
                    String nomeFuncionario = ContextUtils.formatName(AppPreferences.getCollaborator(service.context).title);
                    String horaImpressao = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());

                    StringBuilder message = new StringBuilder(empresa);
                    message.append("\n");
                    message.append(cnpj);
                    message.append("\n\n");
                    message.append("Relatório de produtos\n");
                    message.append("\n");
                    message.append("Funcionário: ");
                    message.append(nomeFuncionario);
                    message.append("\n");
                    message.append("Data e hora: ");
                    message.append(horaImpressao);
                    message.append("\n\n");
                    message.append("Código - Produto\n");
                    message.append("Quantidade\n");
                    int maxQuantidade = 0;
                    for(int p=0; p<products.size(); p++) {
                        Product produto = products.get(p);
                        // getAvailableStock is called in both passes. The width and the row text
                        // agree only if its value does not change during the run.
                        int dif = String.valueOf(CurrencyFormatter.roundQuantity(produto.getAvailableStock())).length();
                        if(dif > maxQuantidade) {
                            maxQuantidade = dif;
                        }
                    }
                    for(int p=0; p<products.size(); p++) {
                        Product produto = products.get(p);
                        String textoQuantidade = String.valueOf(CurrencyFormatter.roundQuantity(produto.getAvailableStock()));
                        int dif = textoQuantidade.length();
                        String esquerda = "";
                        while (dif < maxQuantidade) {
                            esquerda = esquerda + " ";
                            dif++;
                        }
                        textoQuantidade = esquerda + textoQuantidade;
                        message.append("\n");
                        message.append(produto.id);
                        message.append(" - ");
                        message.append(produto.normalizedName);
                        message.append("\n");
                        message.append(textoQuantidade);
                        message.append("\n");
                    }
                    message.append("\n");
                    message.append("Produtos impressos: ");
                    // Counts every product listed, including any with zero stock, since nothing is
                    // filtered out.
                    message.append(products.size());

                    String mensagem = message.toString();
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_EMAIL, "");
                    it.putExtra(Intent.EXTRA_SUBJECT, "Relatório de produtos");
                    it.putExtra(Intent.EXTRA_TEXT, mensagem);
                    sharedIntent = it;
                    break;
                case R.id.button_imprimir:
                    ApplicationSysMobile app = (ApplicationSysMobile) getActivity().getApplication();
                    ReceiptPrinter2 printer = app.getPrinter();
                    service.showOnUi = false;
                    try {
                        List<Product> produtos = service.findAll();
                        // Same empty check as sharing, but it throws InvalidReceivableException,
                        // so a print with no products shows its message in a dialog.
                        if(produtos == null || produtos.isEmpty()) {
                            throw new InvalidReceivableException("Não existe produto para ser impresso!");
                        }
                        String titulo = AppPreferences.getCompanyName(service.context);
                        String fant = AppPreferences.getCnpj(service.context);
                        String nomeFant = AppPreferences.getCollaborator(service.context).title;
                        printer.printProducts(produtos, titulo, fant, nomeFant);
                    }
                    finally {
                        printer.close();
                    }
                    break;
            }
        }

        @Override
        public void onTaskResult(Exception ex) {
            showShareResult(ReportListFragment.this, ex, sharedIntent, "Compartilhar relatório de produtos");
        }
    }
    //endregion

    @Override
    public void onPaymentSelected(PaymentMethod metodoPagamento) {
        // Called by the payment filter dialog, which is opened only for the sold products report,
        // so selectedItem is that entry here. The method is stored before the task starts because
        // runInBackground reads it, and null means no filter. Sharing starts the task directly,
        // while printing goes through the Bluetooth check.
        selectedPaymentMethod = metodoPagamento;
        if(selectedButtonId == R.id.button_compartilhar) {
            startTaskForResult(selectedItem.action, getString(R.string.compartilhar));
            return;
        }
        checkBluetoothAndPrint();
    }

    // region CALLBACKS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 72, sent by checkBluetoothAndPrint, is handled. RESULT_OK shows a
        // toast and resumes printing of the selected entry. Any other result only shows the
        // disabled toast, and the report is not printed.
        switch (requestCode) {
            case 72:
                if(resultCode == Activity.RESULT_OK) {
                    ContextUtils.showToast(getActivity(), R.string.bluetooth_ativado);
                    printSelectedReport();
                }
                else {
                    ContextUtils.showToast(getActivity(), R.string.bluetooth_desativado);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the recycler layout and keeps the list in a field, because onResume sets its
        // adapter. The list is laid out vertically with a fixed size.
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Registers the fragment for options menu callbacks from its activity.
        setHasOptionsMenu(true);
        return view;
    }
    // endregion
}
