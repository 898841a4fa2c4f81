/*
 * Checked exception for an invalid receipt, with a fixed default message or a caller-supplied one.
 */
package app.exception;

public class InvalidReceivableException extends Exception {

    public InvalidReceivableException() {
        super("Recebimento inválido!");
    }

    public InvalidReceivableException(String message) {
        super(message);
    }
}
