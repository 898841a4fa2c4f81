/*
 * Downloads clients for the current route and collaborator, merges them into the local store and
 * re-imports each client's receivables. Pending receivables are sent first, then every client is
 * saved or updated through ClientSync, and only then does a second pass through ReceivableSync
 * import debts against the stored clients. The connection's session is cleared in a finally block
 * whatever the outcome.
 */
package app.sync;

import android.content.Context;

import app.cache.model.TagGroups;
import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.model.Client;
import app.orders.ClientSync;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;

import com.brivono.sysmobile.view.activity.ApplicationSysMobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class ClientsDownloadTask implements Releasable {

    public StatusListener callback;
    public Context context;

    public ClientsDownloadTask(StatusListener callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void release() throws Exception {
        // Requires the ApplicationSysMobile application object as context; any other Context fails
        // this cast with a ClassCastException.
        ApplicationSysMobile application = (ApplicationSysMobile) context;


        final ClientSync clientSync = new ClientSync(context);
        clientSync.progressListener = callback;


        final TagGroups rota = application.getRota();
        clientSync.showOnUi = false;
        clientSync.loadSettings();
        boolean hasClients = clientSync.countClients() > 0;
        int collaboratorId = AppPreferences.getCollaborator(clientSync.context).pageNumber;
        String lastUpdate;
        // A date filter is used only when a client date is stored, route sync is off and clients
        // already exist locally; otherwise lastUpdate stays empty.
        if (AppPreferences.getClientDate(clientSync.context) != null
                && !AppPreferences.isSyncRoute(clientSync.context) && hasClients) {
            // The format gives a two-digit day, a two-digit month and a four-digit year, separated
            // by dots.
            lastUpdate = new SimpleDateFormat("dd.MM.yyyy").format(AppPreferences.getClientDate(clientSync.context));
        } else {
            lastUpdate = "";
        }


        DatabaseConnection connection = AppPreferences.getConnectionConfig(clientSync.context);

        // Cancelling leaves the download early; completion is still reported below
        download:
        try {
            List<Client> clientes = clientSync.readClients(new SalesClient(connection)
                    .getClientes(clientSync.buildFilter(rota), collaboratorId, lastUpdate));

            // This exception leaves release() before receivables are sent or the client date
            // changes, and no result is reported; only the finally block still runs.
            if (clientes == null || clientes.isEmpty()) {
                throw new Exception("Não existem novos clientes!");
            }


            ReceivableService receivableService = new ReceivableService(clientSync.context);
            receivableService.showOnUi = false;
            receivableService.progressListener = clientSync.progressListener;
            receivableService.sendAll();


            for (final Client cliente : clientes) {
                if (clientSync.isCancelled()) {
                    break download;
                }


                Client cursor = clientSync.findClient(cliente.code, false);

                // A downloaded client equal to the stored record goes to updateClient; any other
                // client is saved as new.
                if (cliente.equals(cursor)) {
                    clientSync.updateClient(cliente);
                } else {
                    clientSync.showProgress("Inserindo o cliente " + cliente.code);
                    clientSync.saveClient(cliente);
                }
            }


            ReceivableSync receivableSync = new ReceivableSync(clientSync.context);
            receivableSync.showOnUi = false;
            receivableSync.progressListener = clientSync.progressListener;

            // Runs after all clients are stored; for an equal stored client, its receivables are
            // deleted before importDebts fetches them again with the same lastUpdate.
            for (final Client cliente : clientes) {
                if (clientSync.isCancelled()) {
                    break download;
                }

                Client c = clientSync.findClient(cliente.code, false);
                if (cliente.equals(c)) {
                    receivableSync.deleteByClient(cliente);
                }

                clientSync.showProgress("Pesquisando a conta do cliente " + cliente.code);
                receivableSync.importDebts(connection, cliente, lastUpdate);
            }


            // Skipped when a cancel breaks out of the block, so the date advances only after both
            // passes finish.
            if (!AppPreferences.isSyncRoute(clientSync.context)) {
                AppPreferences.setClientDate(clientSync.context, new Date());
            }
        } finally {
            connection.session = null;
        }


        if (!callback.isCancelled()) {
            callback.notifyResult("Clientes atualizados com sucesso!");
        }
    }
}
