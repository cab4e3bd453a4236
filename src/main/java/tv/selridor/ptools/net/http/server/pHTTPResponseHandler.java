/*
 * Post-processes responses: a subclass overrides either handle() method. The three-argument form
 * passes to the two-argument one by default, so overriding either takes effect. The enabled flag
 * is volatile, so a change made on one thread is seen by others.
 */
package tv.selridor.ptools.net.http.server;

/**
 * Works on the response that a request handler made (it may be null: no handler answered) and
 * returns the response to send, the same or another one. Run by pAbstractHTTPRequestHandler
 * while enabled.
 */
public abstract class pHTTPResponseHandler {
    private volatile boolean m_enabled = true;

    public void setEnabled(boolean p_set) {
        m_enabled = p_set;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    /**
     * p_uri is the path of the request. Hands on to handle(p_request, p_response).
     */
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_uri, pHTTPMessage_Response p_response) {
        return handle(p_request, p_response);
    }

    /**
     * Returns p_response unchanged.
     */
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
        return p_response;
    }
}
