/*
 * Checked exception that carries a caller-supplied message about a duplicate client.
 */
package app.exception;

public class DuplicateClienteException extends Exception {

    public DuplicateClienteException(String message) {
        super(message);
    }
}
