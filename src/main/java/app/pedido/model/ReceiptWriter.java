/*
 * Declares, without any implementation, the operations a receipt writer must provide: print calls
 * that take model objects, strings and a date, plus a line-feed call and a close call. Only close
 * declares a checked exception, and the interface itself enforces no order between calls.
 */
package app.pedido.model;

import app.model.Client;
import app.model.Installment;
import app.model.Order;
import app.model.OrderItem;
import app.model.Product;
import app.model.Receivable;

import java.io.IOException;
import java.util.Date;

public interface ReceiptWriter
{
    /**
     * This is the only method that declares IOException, so callers need a checked-exception
     * handler around this call alone.
     */
    public void close()
        throws IOException;
    /**
     * The interface sets no range for the count, so each implementation decides how zero or
     * negative values are handled.
     */
    public void feedLines( int i );
    public void printInstallmentRow( Client c, Installment p, String sv );
    public void printAccountHeader( Client c, String i, String f, String v );
    /**
     * This is the widest call, taking a Client, a Date and seven strings.
     */
    public void printReceiptHeader( Client c, String sp, String so, String sr, String vr, Date d, String i, String f, String v );
    public void printOrderItem( OrderItem item, String v, String t );
    public void printInstallmentLine( Installment p, String v );
    public void printOrderHeader( Order o, String i, String f, String v );
    /**
     * The parameter is a Product rather than a Client, as it is in printCustomerAmount.
     */
    public void printCustomerLine( Product c, String v );
    public void printReceiptLine( Receivable r, String v );
    public void printReceiptAccountDetail( Receivable r, Client c, String i, String f, String v );
    public void printText( String text );
    public void printLabelValue( String label, String value );
    public void printSectionLine( String i, String f, String v );
    public void printTotalLine( String label, String value, String i, String f );
    public void printTitle( String title );
    public void printLabelLine( String i, String f );
    public void printHeaderLine( String i, String f, String v );
    public void printDateLine( String label, String i, String f, String v );
    public void printCount( int count );
    public void printCustomerAmount( Product c, String v );
    public void printFooter( String i, String f, String v );
}
