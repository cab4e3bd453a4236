/*
 * Gives the framework a checked exception whose getSafeText returns the plain message. Because
 * getSafeText is public and not final, a subclass can change what is shown without touching
 * getMessage.
 */
package tv.selridor.ptools.lang;

/**
 * Base of the framework's checked exceptions. Its message is written for the user and holds no
 * internal detail, so that it can be sent back to a client as it is (see getSafeText).
 */
public class pException extends Exception {
    private static final long serialVersionUID = 1L;

    public pException(String p_message) {
        super(p_message);
    }

    /**
     * The text that may be shown to a user or sent to a client: the exception's message.
     */
    public String getSafeText() {
        return getMessage();
    }
}
