package app.exception;

// the server's IP/DNS and port are not configured
public class SyncException extends Exception {

    public SyncException() {
        super("Configure o endereço e a porta do servidor!");
    }
}
