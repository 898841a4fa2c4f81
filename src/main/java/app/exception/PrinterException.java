package app.exception;

// no printer, or a printer of an unknown model, is configured
public class PrinterException extends Exception {

    public PrinterException() {
        super("Nenhuma impressora configurada!");
    }
}
