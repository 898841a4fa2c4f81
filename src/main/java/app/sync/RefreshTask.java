/*
 * Sends pending observations and receivables, refreshes clients and their receivables from the
 * sales server, then either clears or resyncs payment forms and products depending on the selected
 * module. The client stage keeps its work list in preferences, so a refresh that is cancelled or
 * fails midway continues from the unprocessed clients on the next run. Each stage is guarded by a
 * public flag set after it completes, so release() can be called again on the same instance to
 * resume. fullSync turns the client stage into a wipe-and-reload without a date filter, and
 * forceReload deletes all local orders after unsent ones are sent.
 */
package app.sync;

import android.content.Context;

import app.cache.model.TagGroups;
import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.data.dao.ClienteListType;
import app.exception.SyncException;
import app.model.Client;
import app.orders.ClientSync;
import app.orders.DataSync;
import app.orders.ObservationService;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;

import com.brivono.sysmobile.R;
import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class RefreshTask implements Releasable {

    /**
     * Each flag guards one stage of release(): paymentsSent the ObservationService send,
     * ordersSent the receivable upload, clientsRefreshed the whole client stage,
     * inventoryRefreshed and stockRefreshed the deletes, productsSent the payment form sync and
     * receiptsSent the product sync.
     */
    public boolean databaseCleared;
    public boolean ordersSent;
    public boolean paymentsSent;
    public boolean productsSent;
    public boolean receiptsSent;
    public boolean clientsRefreshed;
    public boolean inventoryRefreshed;
    public boolean stockRefreshed;
    public StatusListener callback;
    public Context context;

    public boolean fullSync;
    public boolean forceReload;


    public RefreshTask(StatusListener callback, Context context, boolean fullSync, boolean forceReload) {
        this.callback = callback;
        this.context = context;

        this.fullSync = fullSync;
        this.forceReload = forceReload;
    }

    @Override
    public void release() throws ColaboradorException, SyncException {
        // Requires the application object as context, as in ClientsDownloadTask.
        ApplicationSysMobile application = (ApplicationSysMobile) context;

        if (!databaseCleared) {
            DataSync data = new DataSync(context);
            data.loadSettings();

            databaseCleared = true;
        }

        int collaboratorId = AppPreferences.getCollaborator(
                context).pageNumber;

        final String selectedTasks = AppPreferences.getModuleList(context);
        // Only exact equality of selectedTasks with entry 1 or entry 2 of this array changes
        // behaviour below; any other stored value takes the default paths.
        final String[] availableTasks = context.getResources().getStringArray(R.array.array_modulos);


        if (!paymentsSent) {
            ObservationService sendProduct = new ObservationService(context);
            sendProduct.sendPending(fullSync);
            paymentsSent = true;
        }


        if (!ordersSent) {
            ReceivableService receivableService = new ReceivableService(context);
            receivableService.progressListener = callback;
            receivableService.sendAll();
            ordersSent = true;
        }


        final String section = availableTasks[2];
        // Debts are imported for every client unless the selected module equals entry 2 of the
        // array.
        final boolean importDebts = !section.equals(selectedTasks);

        if (!clientsRefreshed) {
            ClientSync clientSync = new ClientSync(context);
            callback.notifyProgress("Atualizando os clientes");
            clientSync.progressListener = callback;

            TagGroups rota = application.getRota();
            clientSync.showOnUi = false;
            boolean hasClients = clientSync.countClients() > 0;
            String lastUpdate;
            // lastUpdate is always empty under fullSync; otherwise it follows the same rule as in
            // ClientsDownloadTask.
            if (!fullSync && AppPreferences.getClientDate(clientSync.context) != null && hasClients
                    && !AppPreferences.isSyncRoute(clientSync.context)) {
                lastUpdate = new SimpleDateFormat("dd.MM.yyyy").format(AppPreferences.getClientDate(clientSync.context));
            } else {
                lastUpdate = "";
            }

            // Clients left over from an interrupted refresh are processed before downloading again
            Context appContext = clientSync.context;
            String savedClients = appContext.getSharedPreferences(appContext.getString(R.string.persistencia_manual), 0)
                    .getString(appContext.getString(R.string.key_clientes), "");
            List<Client> clientes = (ArrayList<Client>) new com.google.gson.Gson().fromJson(savedClients, new ClienteListType().getType());
            // A saved list is ignored under fullSync; otherwise it replaces the download, and the
            // route filter is dropped unless route sync is enabled.
            if (fullSync || clientes == null || clientes.isEmpty()) {
                if (!AppPreferences.isSyncRoute(clientSync.context)) {
                    rota = null;
                }
                DatabaseConnection connection = AppPreferences.getConnectionConfig(clientSync.context);
                try {
                    clientes = clientSync.readClients(new SalesClient(connection)
                            .getClientes(clientSync.buildFilter(rota), collaboratorId, lastUpdate));
                } finally {
                    connection.session = null;
                }
            }


            ReceivableSync receivableSync = new ReceivableSync(clientSync.context);
            receivableSync.showOnUi = false;
            receivableSync.progressListener = clientSync.progressListener;

            OrderService orderService = new OrderService(clientSync.context);
            orderService.progressListener = clientSync.progressListener;
            orderService.showOnUi = false;
            if (clientSync.progressListener != null) {
                clientSync.progressListener.notifyProgress("Enviando os pedidos pendentes");
            }
            // Unsent orders are sent before forceReload deletes all orders, so pending orders
            // reach the server first.
            orderService.sendUnsentOrders();

            if (forceReload) {
                orderService.deleteAllOrders();
            }


            // A full sync empties receivables and clients before inserting, which is why the loop
            // below saves every client without looking it up.
            if (fullSync) {
                receivableSync.deleteAll();
                clientSync.deleteAll();
            }

            if (clientes != null && !clientes.isEmpty()) {
                try {
                    // The second pass iterates this copy because it removes each processed client
                    // from clientes, and removing from the list a for-each loop is walking would
                    // throw ConcurrentModificationException.
                    List<Client> clientList = new ArrayList<>(clientes);
                    boolean cancelled = false;
                    // Cancelling here leaves clientes untouched, so the whole list is persisted
                    // and neither receivables nor the client date are processed.
                    for (final Client cliente : clientes) {
                        if (clientSync.isCancelled()) {
                            cancelled = true;
                            break;
                        }

                        String message = " o cliente " + cliente.code;


                        if (fullSync) {
                            clientSync.showProgress("Inserindo" + message);
                            clientSync.saveClient(cliente);
                        } else {
                            Client find = clientSync.findClient(cliente.code, false);

                            if (find == null) {
                                clientSync.showProgress("Inserindo" + message);
                                clientSync.saveClient(cliente);
                            } else {
                                clientSync.showProgress("Atualizando" + message);
                                clientSync.updateClient(cliente);
                            }
                        }
                    }


                    if (!cancelled) {
                        DatabaseConnection connection = AppPreferences.getConnectionConfig(
                                clientSync.context);

                        try {
                            for (final Client cliente : clientList) {
                                if (clientSync.isCancelled()) {
                                    cancelled = true;
                                    break;
                                }

                                // Outside a full sync, each client's stored receivables are
                                // deleted before the optional debt import.
                                if (!fullSync) {
                                    receivableSync.deleteByClient(cliente);
                                }

                                if (importDebts) {
                                    clientSync.showProgress("Pesquisando a conta do cliente " + cliente.code);

                                    receivableSync.importDebts(connection, cliente, lastUpdate);
                                }
                                // Removing after processing means that, for example, a cancel
                                // after 3 of 10 clients leaves 7 in clientes, which the finally
                                // block below saves for the next run.
                                clientes.remove(cliente);
                            }
                        } finally {
                            connection.session = null;
                        }


                        // The client date advances only when both passes ran to the end.
                        if (!cancelled) {
                            AppPreferences.setClientDate(clientSync.context, new Date());
                        }
                    }
                } finally {
                    // Runs even on exception; after a complete run the saved list is empty, so the
                    // next refresh downloads again.
                    AppPreferences.saveClients(clientSync.context, (ArrayList<Client>) clientes);
                }
            }

            // Set only when the stage finished without exception; a cancelled stage still counts
            // as done, and the check just below returns before later stages.
            clientsRefreshed = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        PaymentFormSync paymentFormSync = new PaymentFormSync(context);
        ProductService productService = new ProductService(context);

        // When the selected module equals entry 1, local payment forms and products are deleted
        // instead of synced.
        if (availableTasks[1].equals(selectedTasks)) {
            if (!inventoryRefreshed) {
                paymentFormSync.deleteAll();
                inventoryRefreshed = true;
            }

            if (!stockRefreshed) {
                productService.deleteAll();
                stockRefreshed = true;
            }
        } else {


            if (!productsSent) {
                paymentFormSync.syncPaymentForms(fullSync);
                productsSent = true;
            }

            if (callback.isCancelled()) {
                return;
            }

            if (!receiptsSent) {
                productService.progressListener = callback;
                productService.syncProducts(fullSync);
                receiptsSent = true;
            }
        }

        if (!callback.isCancelled()) {
            callback.notifyResult("Registros atualizados com sucesso!");
        }
    }
}
