/*
 * Checked exception that carries a message together with the underlying cause.
 */
package tv.selridor.fwrk.db;

/**
 * A failure of the simple data store: a table that cannot be read or written.
 */
public class pSimpleDBException extends Exception {
    private static final long serialVersionUID = 1L;

    public pSimpleDBException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
