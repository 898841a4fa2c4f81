/*
 * Callback that hands over the receivables recorded in one client payment.
 */
package app.listener;

import app.model.Receivable;

import java.util.List;

public interface ClientPaymentListener {

    void onPaymentsReceived(List<Receivable> receivables);
}
