/*
 * Builds a response in three stages. First the subclass hook handleImpl() may answer; if it does
 * not, the added request handlers are asked in order until one answers. Then each enabled response
 * handler may replace or change the result, and last the header settings whose status is 0 or
 * equals the response code are applied. The handler lists and header settings are copy-on-write
 * lists, so they can change while requests are being handled, and every loop walks the list as it
 * stood when the loop began. The parent and the name only feed toString().
 */
package tv.selridor.ptools.net.http.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request handler with parts: handleImpl() answers first; when it gives no response, the
 * request handlers added with addHandler() are tried in turn; then the response handlers run on
 * the result, and the header values set for its status code are put on it.
 */
public abstract class pAbstractHTTPRequestHandler extends pHTTPRequestHandler {
    private final pHTTPRequestHandler m_parent;

    private final String m_name;

    private final CopyOnWriteArrayList<pHTTPRequestHandler> m_handlers_request = new CopyOnWriteArrayList<pHTTPRequestHandler>();

    private final CopyOnWriteArrayList<pHTTPResponseHandler> m_handlers_response = new CopyOnWriteArrayList<pHTTPResponseHandler>();

    /**
     * Each entry is {Integer status, String name, String value}, and status 0 stands for any
     * status.
     */
    private final CopyOnWriteArrayList<Object[]> m_header_values = new CopyOnWriteArrayList<Object[]>();

    private volatile String m_prefix_uri = "/";

    public pAbstractHTTPRequestHandler() {
        this(null, null);
    }

    /**
     * A handler named p_name that is a part of p_parent.
     */
    public pAbstractHTTPRequestHandler(pHTTPRequestHandler p_parent, String p_name) {
        m_parent = p_parent;
        m_name = p_name;
    }

    /**
     * Adds a handler tried when this one gives no response.
     */
    public void addHandler(pHTTPRequestHandler p_handler) {
        m_handlers_request.add(p_handler);
    }

    /**
     * Adds a handler run on each response.
     */
    public void addHandler(pHTTPResponseHandler p_handler) {
        m_handlers_response.add(p_handler);
    }

    protected List<pHTTPRequestHandler> getRequestHandlers() {
        return m_handlers_request;
    }

    /**
     * Puts the header p_name: p_value on the responses of status p_status (0: of any status);
     * p_value null removes the setting.
     */
    public void setHeaderValue(int p_status, String p_name, String p_value) {
        // The loop walks a snapshot of the copy-on-write list, so removing inside it never
        // disturbs the loop. Every earlier setting with the same status and name (case ignored) is
        // dropped before the new one is added, so at most one remains per pair.
        for (Object[] i_entry : m_header_values) {
            if (((Integer) i_entry[0]).intValue() == p_status && ((String) i_entry[1]).equalsIgnoreCase(p_name)) {
                m_header_values.remove(i_entry);
            }
        }
        if (p_value != null) {
            m_header_values.add(new Object[] { Integer.valueOf(p_status), p_name, p_value });
        }
    }

    /**
     * The start of the paths that this handler serves ("/" unless a subclass sets one).
     */
    public String getPrefixURI() {
        return m_prefix_uri;
    }

    protected void setPrefixURI(String p_prefix) {
        m_prefix_uri = (p_prefix != null) ? p_prefix : "/";
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
        // The result of handleImpl() is passed on as the starting response. An answer from the
        // subclass skips the added request handlers but still goes through the response handlers
        // and the header settings.
        return handle(p_request, handleImpl(p_request));
    }

    /**
     * The answer of this handler itself; none here.
     */
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable {
        return null;
    }

    /**
     * Completes p_response (null: none yet): the added request handlers are tried when there is
     * none, then the response handlers run, then the header values of its status are set.
     */
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) throws Throwable {
        pHTTPMessage_Response i_response = p_response;
        if (i_response == null) {
            for (pHTTPRequestHandler i_handler : m_handlers_request) {
                if ((i_response = i_handler.handle(p_request)) != null) {
                    break;
                }
            }
        }
        // Response handlers run even when there is still no response, and each return value
        // becomes the response, so a response handler can create, replace or drop it.
        for (pHTTPResponseHandler i_handler : m_handlers_response) {
            if (i_handler.isEnabled()) {
                i_response = i_handler.handle(p_request, p_request.getPath(), i_response);
            }
        }
        if (i_response != null && !m_header_values.isEmpty()) {
            // The code is read once, so every setting is matched against the status the response
            // had when this step began.
            int i_code = i_response.getCode();
            for (Object[] i_entry : m_header_values) {
                int i_status = ((Integer) i_entry[0]).intValue();
                if (i_status == 0 || i_status == i_code) {
                    // The object returned by getModifiable() replaces the working response and is
                    // what gets returned. For example, with the settings (0, vary) and (404,
                    // cache-control), a 404 response gets both headers and a 200 response gets
                    // only the first.
                    i_response = i_response.getModifiable();
                    i_response.setHeaderValue((String) i_entry[1], (String) i_entry[2]);
                }
            }
        }
        return i_response;
    }

    @Override
    public String toString() {
        // With a parent, the parent's text comes first, as in "root/files".
        String i_name = (m_name != null) ? m_name : getClass().getName();
        return (m_parent != null) ? m_parent + "/" + i_name : i_name;
    }
}
