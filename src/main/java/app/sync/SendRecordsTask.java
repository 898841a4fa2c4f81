/*
 * Uploads local data in order, checking the listener for cancellation between steps: DataSync
 * settings load, pending receivables, unsent orders and pending observations. Public flags mark
 * completed steps, so calling release() again on the same instance resumes after a cancel or
 * exception. Unlike UploadRecordsTask, it never deletes local data.
 */
package app.sync;

import android.content.Context;

import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.exception.SyncException;
import app.orders.DataSync;
import app.orders.ObservationService;
import app.orders.OrderService;
import app.orders.ReceivableService;
import app.sales.ColaboradorException;

public final class SendRecordsTask implements Releasable {

    /**
     * clientsUpdated guards the receivable upload and paymentsSent guards the ObservationService
     * send; each is set only after its call returns.
     */
    public boolean databaseCleared;
    public boolean clientsUpdated;
    public boolean ordersSent;
    public boolean paymentsSent;
    public StatusListener callback;
    public Context context;

    public SendRecordsTask(StatusListener callback, Context context) {
        this.callback = callback;
        this.context = context;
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


        if (!clientsUpdated) {
            ReceivableService receivableService = new ReceivableService(context);
            receivableService.progressListener = callback;
            receivableService.sendAll();
            clientsUpdated = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        if (!ordersSent) {
            OrderService orderService = new OrderService(context);
            orderService.progressListener = callback;
            orderService.sendUnsentOrders();
            ordersSent = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        if (!paymentsSent) {
            ObservationService observation = new ObservationService(context);
            // false is passed where UploadRecordsTask passes its deleteAll flag and RefreshTask
            // its fullSync flag.
            observation.sendPending(false);
            paymentsSent = true;
        }

        if (callback.isCancelled()) {
            return;
        }


        // Success is reported only when no cancellation was seen.
        if (!callback.isCancelled()) {
            callback.notifyResult("Registros enviados com sucesso!");
        }
    }
}
