/*
 * Pairs an UnsupportedEncodingException subtype with a static helper that reports it through
 * pStaticTraceImpl as an error.
 */
package tv.selridor.ptools.io;

import java.io.UnsupportedEncodingException;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * An UnsupportedEncodingException that callers report with trace().
 */
public class pUnsupportedEncodingException extends UnsupportedEncodingException {
    private static final long serialVersionUID = 1L;

    public pUnsupportedEncodingException(String p_message) {
        super(p_message);
    }

    /**
     * Traces p_ex as an error of p_prefix.
     */
    public static void trace(String p_prefix, pUnsupportedEncodingException p_ex) {
        // The check skips the trace call when error tracing is off. The exception itself is passed
        // along with its message, so its stack is kept.
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error(p_prefix, "Unsupported encoding: ", p_ex.getMessage(), p_ex);
        }
    }
}
