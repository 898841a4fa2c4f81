/*
 * Checked exception raised for a discount above the allowed limit, with a fixed message.
 */
package app.exception;

public class InvalidDiscountException extends Exception {

    public InvalidDiscountException() {
        super("Desconto acima do permitido!");
    }
}
