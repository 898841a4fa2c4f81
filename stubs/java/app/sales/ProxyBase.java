// Stands in for the DataSnap REST client (DSAdmin, base of the generated TSMethods proxy).
package app.sales;

public class ProxyBase {
    public DatabaseConnection connection;

    public ProxyBase(DatabaseConnection connection) {
        this.connection = connection;
    }
}
