/*
 * Base for request handlers: subclasses implement handle(). getArgument() reads a value set on the
 * handler with setArgument() before falling back to the request's query parameter of the same
 * name. Arguments sit in a concurrent map, so they can be set and read from different threads.
 */
package tv.selridor.ptools.net.http.server;

import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Answers requests: handle() returns the response, or null to let the next handler try.
 * A handler may carry arguments, set by whoever made it for one request.
 */
public abstract class pHTTPRequestHandler {
    private final ConcurrentHashMap<String, String> m_arguments = new ConcurrentHashMap<String, String>();

    public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable;

    /**
     * Sets the argument p_name (null removes it).
     */
    public void setArgument(String p_name, String p_value) {
        // ConcurrentHashMap rejects null values, so null is turned into a removal.
        if (p_value == null) {
            m_arguments.remove(p_name);
        } else {
            m_arguments.put(p_name, p_value);
        }
    }

    /**
     * The argument p_name of this handler, else the query parameter p_name of p_request.
     */
    public String getArgument(pHTTPMessage_Request p_request, String p_name) {
        String i_value = m_arguments.get(p_name);
        // A handler argument wins over the query. With p_request null only the argument is looked
        // at, so the result may be null.
        return (i_value != null || p_request == null) ? i_value : p_request.getQueryParameter(p_name);
    }

    /**
     * Traces p_ex, met while handling a request, as an error of p_prefix.
     */
    protected static void logServerException(String p_prefix, Throwable p_ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error(p_prefix, "Failed to handle a request", p_ex);
        }
    }
}
