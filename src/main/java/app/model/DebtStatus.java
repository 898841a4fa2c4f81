/*
 * Lists the three debt states: overdue, paid and open.
 */
package app.model;

public enum DebtStatus {
    ATRASADO, PAGO, ABERTO
}
