package tv.selridor.ptools.lang;

/**
 * Thrown when the caller is not allowed to change the object it asked to change.
 */
public class pUnauthorizedException extends pException {
    private static final long serialVersionUID = 1L;

    public pUnauthorizedException(String p_message) {
        super(p_message);
    }
}
