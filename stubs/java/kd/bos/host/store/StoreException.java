// The in-process host stand-in: a failure of the H2 store (the SQL error's message).
package kd.bos.host.store;

public class StoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
