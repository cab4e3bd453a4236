/*
 * An exception for unparsable URI text, and a helper that logs such a failure as a warning with a
 * prefix, the URI and the exception message.
 */
package tv.selridor.ptools.net;

import java.net.URISyntaxException;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A string that could not be parsed as a URI.
 */
public class pURISyntaxException extends URISyntaxException {
    private static final long serialVersionUID = 1L;

    /**
     * p_input could not be parsed, for the reason p_reason.
     */
    public pURISyntaxException(String p_input, String p_reason) {
        super(p_input, p_reason);
    }

    /**
     * Traces (as a warning) that p_uri is no valid URI.
     */
    public static void trace(String p_prefix, URISyntaxException p_ex, String p_uri) {
        // Checking the level first avoids building the message when warnings are off.
        if (pStaticTraceImpl.isWarningEnabled()) {
            pStaticTraceImpl.warn(p_prefix, "Invalid URI: ", p_uri, ": ", p_ex.getMessage());
        }
    }
}
