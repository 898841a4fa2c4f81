/*
 * Callback that hands over the receivable recorded for a single installment payment.
 */
package app.listener;

import app.model.Receivable;

public interface ParcelPaymentListener {

    void onPaymentReceived(Receivable receivable);
}
