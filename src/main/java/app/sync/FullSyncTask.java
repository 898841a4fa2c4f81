/*
 * Runs a fixed sequence of sync steps, with a cancellation check between them: DataSync settings
 * load, sending receivables, sending unsent orders, syncing payment forms and syncing products.
 * Each step is guarded by a public flag that is set only after the step returns normally. Calling
 * release() again on the same instance after a cancellation or exception therefore resumes at the
 * first unfinished step instead of repeating finished ones.
 */
package app.sync;

import android.content.Context;

import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.exception.SyncException;
import app.orders.DataSync;
import app.orders.OrderService;
import app.orders.PaymentFormSync;
import app.orders.ProductService;
import app.orders.ReceivableService;
import app.sales.ColaboradorException;

public final class FullSyncTask implements Releasable {

    /**
     * Each flag guards one step in release(): clientsUpdated marks the receivable upload,
     * ordersSent the order upload, receiptsSent the payment form sync and productsUpdated the
     * product sync.
     */
    public boolean databaseCleared;
    public boolean productsUpdated;
    public boolean clientsUpdated;
    public boolean ordersSent;
    public boolean receiptsSent;
    public StatusListener callback;
    public Context context;

    public FullSyncTask(StatusListener callback, Context context) {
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

        if (!receiptsSent) {
            PaymentFormSync paymentForm = new PaymentFormSync(context);
            paymentForm.progressListener = callback;
            paymentForm.syncPaymentForms(false);
            receiptsSent = true;
        }



        if (callback.isCancelled()) {
            return;
        }

        if (!productsUpdated) {
            ProductService productService = new ProductService(context);
            productService.progressListener = callback;
            productService.syncProducts(false);
            productsUpdated = true;
        }


        // The result is reported only when no cancel is seen after the last step, so a cancelled
        // run ends without a message.
        if (!callback.isCancelled()) {
            callback.notifyResult("Produtos atualizados com sucesso!");
        }
    }
}
