/*
 * A pException subtype carrying only a message, so that callers can catch a name clash apart from
 * other failures.
 */
package tv.selridor.ptools.lang;

/**
 * Thrown when an object cannot be created or renamed because another one already has that name.
 */
public class pDuplicateNameException extends pException {
    private static final long serialVersionUID = 1L;

    public pDuplicateNameException(String p_message) {
        super(p_message);
    }
}
