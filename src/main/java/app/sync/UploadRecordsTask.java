/*
 * Uploads pending receivables, orders and observations as SendRecordsTask does, then optionally
 * deletes local orders (forceReload) and wipes receivables, payment forms, clients and products
 * (deleteAll). The upload steps are guarded by public flags for resumption, but the deletions are
 * not, so they run on every call that gets past the cancellation checks.
 */
package app.sync;

import android.content.Context;

import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.data.dao.AppPreferences;
import app.exception.SyncException;
import app.orders.ClientSync;
import app.orders.DataSync;
import app.orders.ObservationService;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.orders.ReceivableSync;
import app.sales.ColaboradorException;

public final class UploadRecordsTask implements Releasable {

    public boolean databaseCleared;
    public boolean ordersSent;
    public boolean clientsUpdated;
    public boolean paymentsSent;
    public StatusListener callback;
    public Context context;

    public boolean deleteAll;
    public boolean forceReload;

    public UploadRecordsTask(StatusListener callback, Context context, boolean deleteAll, boolean forceReload) {
        this.callback = callback;
        this.context = context;

        this.deleteAll = deleteAll;
        this.forceReload = forceReload;
    }

    @Override
    public void release() throws ColaboradorException, SyncException {

        if (!databaseCleared) {
            DataSync data = new DataSync(context);
            data.loadSettings();

            databaseCleared = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        // Created outside its flag so the deleteAll branch can still use its DAO and error
        // reporting when the upload was done on an earlier call.
        ReceivableService receivableService = new ReceivableService(context);


        if (!clientsUpdated) {
            receivableService.progressListener = callback;
            receivableService.sendAll();
            clientsUpdated = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        // Likewise kept outside the flag, because forceReload needs it later.
        OrderService orderService = new OrderService(context);

        if (!ordersSent) {
            orderService.progressListener = callback;
            orderService.sendUnsentOrders();
            ordersSent = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        if (!paymentsSent) {
            ObservationService sendProduct = new ObservationService(context);
            sendProduct.sendPending(deleteAll);
            paymentsSent = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        if (forceReload) {
            orderService.deleteAllOrders();
        }


        if (deleteAll) {

            try {
                // A failure clearing the receivable DAO is reported and swallowed, so the
                // remaining deletions still run.
                receivableService.receivableDao.clear();
            } catch (Exception e) {
                receivableService.reportError("Erro ao deletar todos os recebimentos!", e);
            }

            PaymentFormSync paymentForm = new PaymentFormSync(context);
            paymentForm.deleteAll();

            ReceivableSync receivableSync = new ReceivableSync(context);
            receivableSync.deleteAll();

            ClientSync clientSync = new ClientSync(context);
            clientSync.deleteAll();

            // Clearing the client date makes the next ClientsDownloadTask or RefreshTask send an
            // empty lastUpdate, downloading without a date filter.
            AppPreferences.setClientDate(
                    context, null);



            ProductService productService = new ProductService(context);
            productService.deleteAll();

            // The product date is cleared together with the product table.
            AppPreferences.setProductDate(
                    context, null);
        }


        // Deletions have already run even if a cancel arrives during them; only the message
        // depends on this final check.
        if (!callback.isCancelled()) {
            callback.notifyResult("Registros enviados com sucesso!");
        }
    }
}
