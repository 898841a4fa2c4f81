/*
 * Manages receipts recorded against a client's open installments or orders. It stores them
 * locally, splits a payment across open installments, sends them to the sales server and prints
 * them. allocatePayments checks the amounts and creates one pending receipt per installment it
 * covers. sendPending and sendList post receipts through SalesClient.setRecebimento. sendPending
 * gives each accepted receipt entryCode. sendList deletes each accepted receipt and, for
 * installments, also deletes the installment and its emptied parent debt through ReceivableSync.
 * Both sending methods switch the JVM default locale to English for the calls, then restore it and
 * clear the connection session in finally.
 */
package app.orders;

import android.content.Context;

import app.contract.Billable;
import app.cache.store.Repository;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.data.dao.ReceiptDao;
import app.exception.InvalidReceivableException;
import app.exception.SyncException;
import app.model.Client;
import app.model.Debito;
import app.model.Installment;
import app.model.Receivable;
import app.pedido.model.ReceiptPrinter2;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;
import app.util.CurrencyFormatter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ReceivableService extends DataSync {

    /**
     * The field is declared as Repository<Receivable>, but most queries cast it to ReceiptDao, so
     * the constructor's ReceiptDao assignment is required.
     */
    public Repository<Receivable> receivableDao;

    public ReceivableService(Context context) {
        super(context);
        receivableDao = new ReceiptDao(context);
    }

    /**
     * Sends only the receipts whose status is installmentCode, the status that insert gives every
     * new receipt. A receipt the server does not answer "S" for is skipped and stays pending for a
     * later run. An exception from the client ends the loop.
     */
    public void sendPending() throws ColaboradorException, SyncException {
        showOnUi = false;
        int colaborador = AppPreferences.getCollaborator(context).pageNumber;

        Locale defLocale = Locale.getDefault();
        // The default locale is process-wide, so other code running during the send also sees
        // English; finally puts the old one back.
        Locale.setDefault(Locale.ENGLISH);

        DatabaseConnection connection = AppPreferences.getConnectionConfig(context);

        try {
            List<Receivable> receivables = null;

            try {
                receivables = ((ReceiptDao) receivableDao).findByStatus(Receivable.ReceivableCodes.installmentCode);
            } catch (Exception e) {
                reportError("Erro ao recuperar todos os recebimentos pendentes!", e);
            }

            if (receivables == null || receivables.isEmpty()) {
                // Returning inside the try still runs finally, which restores the locale and
                // clears the session.
                return;
            }

            SalesClient client = new SalesClient(connection);
            StatusListener listener = progressListener;

            if (listener != null) {
                listener.notifyProgress("Enviando os recebimentos");
            }

            for (Receivable receipt : receivables) {
                if (receipt == null) {
                    continue;
                }

                String data = new SimpleDateFormat("dd.MM.yyyy").format(receipt.date);
                char tipo;
                int orderCode;

                // Installments send their order code with 'P'; anything else sends 0 with 'V'.
                // These match the rec_origem values used by findInstallments and findOrders.
                if (receipt.source instanceof Installment) {
                    orderCode = ((Installment) receipt.source).orderCode;
                    tipo = 'P';
                } else {
                    orderCode = 0;
                    tipo = 'V';
                }

                // Any answer other than "S" skips the receipt without changing its status.
                if (!"S".equals(client.setRecebimento(receipt.source.getCode(), orderCode, receipt.sequence, receipt.principalPaid,
                        receipt.chequePaid, receipt.discountValue, colaborador, String.valueOf(tipo), data))) continue;
                // se chegar aqui sem exceção, é porque o recebimento foi inserido
                receipt.type = Receivable.ReceivableCodes.entryCode;
                update(receipt);
            }
        } finally {
            connection.session = null;
            Locale.setDefault(defLocale);
        }
    }

    /**
     * Installment receipts are the rows with rec_parcela above 0 and origin 'P'. A query failure
     * returns null rather than an empty list.
     */
    public List<Receivable> findInstallments() {
        try {
            return ((ReceiptDao) receivableDao).queryReceipts("SELECT * FROM recebimentos " +
                    "WHERE rec_parcela > 0 AND rec_origem = 'P' ");
        } catch (Exception e) {
            reportError("Erro ao recuperar os recebimentos das parcelas!", e);
        }

        return null;
    }

    /**
     * Order receipts are the rows with rec_parcela 0 and origin 'V'. A query failure returns null.
     */
    public List<Receivable> findOrders() {
        try {
            return ((ReceiptDao) receivableDao).queryReceipts("SELECT * FROM recebimentos " +
                    "WHERE rec_parcela = 0 AND rec_origem = 'V' ");
        } catch (Exception e) {
            reportError("Erro ao recuperar os recebimentos dos pedidos!", e);
        }

        return null;
    }

    /**
     * Overwrites any incoming type with installmentCode, so every receipt saved here is picked up
     * by sendPending. The method returns true only when the DAO returns a positive value, and
     * false on an exception.
     */
    public boolean insert(Receivable receipt) {
        try {
            receipt.type = Receivable.ReceivableCodes.installmentCode;
            return (receivableDao.insert(receipt) > 0);
        } catch (Exception ex) {
            reportError("Erro ao adicionar o recebimento!", ex);
        }

        return false;
    }

    public void update(Receivable receipt) {
        try {
            receivableDao.update(receipt);
        } catch (Exception ex) {
            reportError("Erro ao alterar o recebimento!", ex);
        }
    }

    /**
     * Returns 0 both for a failure and for a client without receipts.
     */
    public int countByClient(Client client) {
        try {
            return ((ReceiptDao) receivableDao).countByClient(client);
        } catch (Exception e) {
            reportError("Erro ao recuperar o total de recebimentos por cliente!", e);
        }

        return 0;
    }

    public double totalByClient(Client client) {
        try {
            return ((ReceiptDao) receivableDao).sumByClient(client);
        } catch (Exception e) {
            reportError("Erro ao recuperar o total dos recebimentos por cliente!", e);
        }

        return 0D;
    }

    /**
     * Looks the receipt up by the billable it pays and returns null on failure.
     */
    public Receivable findById(Billable chargeable) {
        try {
            return ((ReceiptDao) receivableDao).findByCharge(chargeable);
        } catch (Exception ex) {
            reportError("Erro ao recuperar o recebimento!", ex);
        }

        return null;
    }

    /**
     * The checks run in order and the first failure throws. A null client, no open installments, a
     * negative amount, both amounts zero, a negative discount or rate, a discount when the rate is
     * 0, and a rate above 100 are all rejected. Money and account amounts are rounded before the
     * split, but the discount is not.
     */
    public List<Receivable> allocatePayments(Client client, double moneyBalance, double accountBalance,
                                             double discount, double discountRate)
            throws InvalidReceivableException {
        if (client == null) {
            throw new NullPointerException("Cliente nulo, impossível receber parcelas!");
        } else if (!client.hasOpenInstallments()) {
            throw new InvalidReceivableException("Não há parcelas em aberto!");
        } else if (accountBalance < 0D || moneyBalance < 0D || (accountBalance == 0D && moneyBalance == 0D)) {
            throw new InvalidReceivableException("Valor à receber inválido!");
        } else if (discount < 0D) {
            throw new InvalidReceivableException("Desconto inválido!");
        } else if (discountRate < 0D) {
            throw new InvalidReceivableException("Taxa do desconto inválida, menor que 0%!");
        } else if (discountRate == 0D && discount > 0D) {
            throw new InvalidReceivableException("Desconto não permitido!");
        } else if (discountRate > 100D) {
            throw new InvalidReceivableException("Taxa do desconto inválida, acima de 100%!");
        }

        // The discount counts toward the amount received, so payment plus discount may not exceed
        // the rounded open total.
        double totalRecebido = accountBalance + moneyBalance + discount;
        double openTotal = client.getTotalDebt();
        openTotal = CurrencyFormatter.round(openTotal);

        // o total recebido deve ser positivo e não pode superar o total em aberto
        if (totalRecebido <= 0D || totalRecebido > openTotal) {
            // Thrown without a message, unlike the other checks.
            throw new InvalidReceivableException();
        } else {
            // open total menos o desconto recebido
            double openTotalDescontado = openTotal - discount;
            // dados básicos para o rateio
            List<Installment> installments = client.openInstallments;
            // Installments are taken in the order of client.openInstallments, so the earlier ones
            // are paid in full first.
            Installment parcela;
            double taxaDesconto;
            double descontoNaParcela;
            double aliquota;
            double valor;
            // recebimentos gerados pelo rateio
            List<Receivable> receiptList = new ArrayList<>();

            // taxa de desconto à ser aplicada nas parcelas: 100 menos o percentual que o total
            // descontado representa do total em aberto
            taxaDesconto = 100D - (openTotalDescontado * 100D) / openTotal;

            // se a taxa calculada, superar a taxa do desconto permitido, há algo errado!
            if (taxaDesconto > discountRate) {
                // The computed rate is the discount as a percentage of the open total; for
                // example, 30 off 300 gives 10, which passes a permitted rate of 10.
                throw new InvalidReceivableException("Desconto superior ao permitido!");
            }

            // arredondamentos
            moneyBalance = CurrencyFormatter.round(moneyBalance);
            accountBalance = CurrencyFormatter.round(accountBalance);
            // rotina para descobrir o valor pago em cada parcela
            for (int i = 0; i < installments.size(); i++) {
                // Example: three installments of 100, money 50, account 220, discount 30. Each
                // installment gets a discount of 10 and a value of 90. The first takes money 50
                // and account 40, the second takes account 90, and the third gets the last 90 of
                // account and ends the loop, giving three receipts.
                parcela = installments.get(i);
                // Every installment gets the same percentage, applied to its own total.
                descontoNaParcela = (taxaDesconto * parcela.total) / 100D;
                // valor da parcela com desconto, arredondado para a comparação abaixo
                valor = parcela.total - descontoNaParcela;
                valor = CurrencyFormatter.round(valor);
                aliquota = moneyBalance + accountBalance;
                // Money and account together are rounded so they can be compared with the rounded
                // installment value.
                aliquota = CurrencyFormatter.round(aliquota);

                // se o valor à receber não superar o valor da parcela, o saldo termina nesta parcela
                if (aliquota <= valor) {
                    // se a aliquota (dinheiro + cartao) for menor ou igual ao valor da parcela, então:
                    Receivable novoRecebimento = new Receivable(parcela, moneyBalance, accountBalance,
                            descontoNaParcela, new Date(), 0, Receivable.ReceivableCodes.installmentCode);
                    // The last receipt carries all the money and account left, which can be less
                    // than the installment value and so pay it only in part. Later installments
                    // get no receipt.
                    insert(novoRecebimento);
                    receiptList.add(novoRecebimento);
                    // para sair do loop de parcelas
                    break;
                } else {
                    // se o valor à receber for maior que o valor à descontar
                    double cartao;
                    double dinheiro;

                    // se tiver dinheiro e ele for menor que o valor à descontar, então:
                    if (moneyBalance > 0D && moneyBalance < valor) {
                        // Money runs out on this installment and the account covers the rest.
                        dinheiro = moneyBalance;
                        moneyBalance = 0D;
                        cartao = valor - dinheiro;
                        accountBalance -= cartao;
                    } else if (moneyBalance >= valor) {
                        // se o dinheiro for maior ou igual ao valor à descontar
                        cartao = 0D;
                        // Money alone covers the installment.
                        dinheiro = valor;
                        moneyBalance -= valor;
                    } else {
                        // se o valor à receber for maior que o dinheiro, então:
                        dinheiro = 0D;
                        // Reached when the money is already 0, so the account pays the whole
                        // value.
                        accountBalance -= valor;
                        cartao = valor;
                    }

                    // gravando o recebimento parcial na parcela
                    Receivable receipt = new Receivable(parcela, dinheiro, cartao, descontoNaParcela,
                            new Date(), 0, Receivable.ReceivableCodes.installmentCode);
                    // insert gives the receipt the pending status before it goes into the returned
                    // list.
                    insert(receipt);
                    receiptList.add(receipt);
                }
            }

            // retorna a lista de parcelas / recebimentos, o array não possui qualquer item nulo
            return receiptList;
        }
    }

    public void sendAll() throws ColaboradorException, SyncException {
        List<Receivable> items = null;

        try {
            // If reading fails, items stays null and sendList returns without contacting the
            // server.
            items = receivableDao.getAll();
        } catch (Exception e) {
            reportError("Erro ao recuperar todos os recebimentos!", e);
        }

        // Sends every stored receipt whatever its status, including ones sendPending already
        // marked as entryCode.
        sendList(items);
    }

    /**
     * Unlike sendPending, any answer other than "S" throws and stops the remaining items. Receipts
     * accepted before that have already been deleted locally. An empty or null list returns before
     * the locale or connection is touched.
     */
    public final void sendList(List<Receivable> items) throws ColaboradorException, SyncException {
        if (items == null || items.isEmpty()) {
            return;
        }

        showOnUi = false;

        Locale defLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);

        DatabaseConnection connection = AppPreferences.getConnectionConfig(context);
        int colaborador = AppPreferences.getCollaborator(context).pageNumber;

        try {
            SalesClient client = new SalesClient(connection);

            StatusListener listener = progressListener;

            if (listener != null) {
                listener.notifyProgress("Enviando os recebimentos");
            }

            String data;
            int orderCode;
            char tipo;
            String result;

            for (Receivable receipt : items) {
                if (receipt == null) {
                    continue;
                }

                data = new SimpleDateFormat("dd.MM.yyyy").format(receipt.date);

                if (receipt.source instanceof Installment) {
                    orderCode = ((Installment) receipt.source).orderCode;
                    tipo = 'P';
                } else {
                    orderCode = 0;
                    tipo = 'V';
                }

                result = client.setRecebimento(receipt.source.getCode(), orderCode, receipt.sequence,
                        receipt.principalPaid, receipt.chequePaid, receipt.discountValue, colaborador,
                        String.valueOf(tipo), data);

                // "N" and a single space give a generic server error; any other text becomes the
                // exception message.
                switch (result) {
                    case "S":
                        deleteReceivable(receipt);
                        break;
                    case "N":
                    case " ":
                        throw new IllegalStateException("Erro no servidor ao enviar o recebimento!");
                    default:
                        throw new IllegalStateException(result);
                }
            }
        } finally {
            connection.session = null;
            Locale.setDefault(defLocale);
        }
    }

    /**
     * Deletes the receipt. When it paid an installment, the method also deletes that installment,
     * reloads the debt whose id is the installment's code, and deletes that debt once no
     * installments remain. Failures in the inner steps are reported through the sync helper and
     * the remaining steps still run. A failure in the receipt delete skips everything after it.
     */
    public final void deleteReceivable(Receivable receipt) {
        try {
            ((ReceiptDao) receivableDao).delete(receipt);
            Billable source = receipt.source;
            // se a fonte do recebimento for uma parcela
            if (source instanceof Installment) {
                Installment installment = (Installment) source;
                ReceivableSync sync = new ReceivableSync(context);
                // Errors from the helper are reported with showOnUi cleared.
                sync.showOnUi = false;

                try {
                    sync.installmentStore.delete(installment);
                } catch (Exception e) {
                    sync.reportError("Erro ao deletar a parcela!", e);
                }

                int debitoId = installment.code;
                Debito orderReceivable;

                try {
                    orderReceivable = (Debito) sync.receivableStore.get(debitoId);
                } catch (Exception e) {
                    sync.reportError("Erro ao recuperar a conta a receber por id!", e);
                    // A failed lookup leaves the debt in place, because the cleanup below needs
                    // the loaded object.
                    orderReceivable = null;
                }

                if (orderReceivable != null) {
                    List<Installment> items = orderReceivable.installments;

                    // sem parcelas restantes, a conta a receber também é removida
                    if (items == null || items.isEmpty()) {
                        sync.deleteReceivable(orderReceivable.id);
                    }
                }
            }
        } catch (Exception e) {
            reportError("Erro ao deletar o recebimento!", e);
        }
    }

    /**
     * Prints one receipt, then raises its sequence by one and saves it; the same sequence field is
     * sent to the server by setRecebimento. If printing throws, the sequence is not changed, but
     * the printer is still closed.
     */
    public void sendOne(ReceiptPrinter2 receiptPrinter, Receivable item, Client client)
            throws IOException {
        showOnUi = false;

        try {
            receiptPrinter.printReceiptDetail(item, client, AppPreferences.getCompanyName(context),
                    AppPreferences.getCnpj(context), AppPreferences.getCollaborator(context).title);
            item.sequence += 1;
            update(item);
        } finally {
            receiptPrinter.close();
        }
    }

    /**
     * All receipts go to the printer in one call, and only afterwards is each sequence raised. A
     * failed save for one item is reported, and the loop moves on to the next item.
     */
    public void sendBatch(ReceiptPrinter2 receiptPrinter, List<Receivable> receivables, Client client)
            throws IOException {
        showOnUi = false;

        try {
            receiptPrinter.printReceipts(receivables, client, AppPreferences.getCompanyName(context),
                    AppPreferences.getCnpj(context), AppPreferences.getCollaborator(context).title);

            for (Receivable item : receivables) {
                item.sequence += 1;
                update(item);
            }
        } finally {
            receiptPrinter.close();
        }
    }

}
