// Stands in for the DataSnap REST client (DBXException): a failed call to the company's server.
package app.sales;

public class ColaboradorException extends Exception {
    public ColaboradorException(String message) {
        super(message);
    }
}
