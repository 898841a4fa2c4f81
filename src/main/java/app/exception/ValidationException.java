/*
 * Checked exception that carries whatever message its thrower passes in.
 */
package app.exception;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
