// Stands in for the DataSnap REST client (DSHTTPRequestType).
package app.sales;

public enum RequestType {
    GET
}
