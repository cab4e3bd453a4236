/*
 * Dispatches a request through two copy-on-write lists. Internal handlers run in insertion order.
 * Registrations are wrapped in pEntry, which keeps the method and a path criterion held as a plain
 * Object and tests the criterion by its runtime type. The add methods return the pEntry itself, so
 * a caller can later remove exactly that registration, or pass the handler to remove all of its
 * registrations. Because a set is a handler, it can be registered in another set or used as an
 * internal handler.
 */
package tv.selridor.ptools.net.http.server;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * A named set of request handlers. Each handler is registered for a method (null for any) and a
 * path: an exact path, the hash code of one, a pattern that the whole path matches, a request
 * filter, or none (it is asked about every request). A request is handed to the internal
 * handlers first (they guard the set: their response ends the request), then to the matching
 * handlers, the one registered last first, until one gives a response. A set is itself a handler,
 * so sets nest.
 */
public class pHTTPMessageHandler extends pHTTPRequestHandler {
    /**
     * Hands the requests of one method for one path (null: any path that accept() takes) to a
     * handler.
     */
    public static class pHTTPRequestHandler_Proxy_URI extends pHTTPRequestHandler {
        private final String m_method;

        private final String m_uri;

        private final pHTTPRequestHandler m_handler;

        public pHTTPRequestHandler_Proxy_URI(String p_method, String p_uri, pHTTPRequestHandler p_handler) {
            m_method = p_method;
            m_uri = p_uri;
            m_handler = p_handler;
        }

        /**
         * Whether the request's path is the one of this proxy (any path when it has none).
         */
        protected boolean accept(pHTTPMessage_Request p_request) {
            // Subclasses may override this to widen the test; handle() calls it only after the
            // method check has passed.
            return m_uri == null || m_uri.equals(p_request.getPath());
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            // A null method matches every method. The method comparison is case sensitive, so
            // "get" does not match "GET".
            if ((m_method == null || m_method.equals(p_request.getMethod())) && accept(p_request)) {
                return m_handler.handle(p_request);
            }
            return null;
        }
    }

    /**
     * One registration: method, what the path must be, handler.
     */
    private static final class pEntry extends pHTTPRequestHandler {
        private final String m_method;

        /**
         * Holds null, a String, an Integer hash, a Pattern or a request filter; matches() tests
         * the type in that order.
         */
        private final Object m_path;

        private final pHTTPRequestHandler m_handler;

        pEntry(String p_method, Object p_path, pHTTPRequestHandler p_handler) {
            m_method = p_method;
            m_path = p_path;
            m_handler = p_handler;
        }

        boolean matches(pHTTPMessage_Request p_request) {
            if (m_method != null && !m_method.equals(p_request.getMethod())) {
                return false;
            }
            if (m_path == null) {
                return true;
            }
            if (m_path instanceof String) {
                return m_path.equals(p_request.getPath());
            }
            if (m_path instanceof Integer) {
                // Only hash codes are compared, so every path with the same String hash matches.
                // For example, "Aa" and "BB" both hash to 2112.
                return ((Integer) m_path).intValue() == p_request.getPath().hashCode();
            }
            if (m_path instanceof Pattern) {
                return ((Pattern) m_path).matcher(p_request.getPath()).matches();
            }
            // Any other criterion is cast to the filter interface; the add methods only ever store
            // these five kinds.
            return ((pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter) m_path).accept(p_request);
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            // The entry does its own matching, so the set can loop over entries as plain handlers.
            return matches(p_request) ? m_handler.handle(p_request) : null;
        }

        @Override
        public String toString() {
            return ((m_method != null) ? m_method : "*") + ' ' + ((m_path != null) ? m_path : "*") + " -> " + m_handler;
        }
    }

    private final CopyOnWriteArrayList<pEntry> m_handlers = new CopyOnWriteArrayList<pEntry>();

    private final CopyOnWriteArrayList<pHTTPRequestHandler> m_handlers_internal = new CopyOnWriteArrayList<pHTTPRequestHandler>();

    private final String m_id;

    private volatile String m_name;

    public pHTTPMessageHandler() {
        this(null, null);
    }

    /**
     * A set identified by p_id, named p_name (both shown by toString()).
     */
    public pHTTPMessageHandler(String p_id, String p_name) {
        m_id = p_id;
        m_name = p_name;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String p_name) {
        m_name = p_name;
    }

    private pHTTPRequestHandler add(String p_method, Object p_path, pHTTPRequestHandler p_handler) {
        // A null handler is not registered, and null is returned in place of a registration.
        if (p_handler == null) {
            // nothing to hand requests to
            return null;
        }
        pEntry i_entry = new pEntry(p_method, p_path, p_handler);
        m_handlers.add(i_entry);
        return i_entry;
    }

    /**
     * Registers p_handler for every request; returns the registration (for removeHandler).
     */
    public pHTTPRequestHandler addHandler(pHTTPRequestHandler p_handler) {
        return add(null, null, p_handler);
    }

    /**
     * Registers p_handler for p_method on the path p_path exactly.
     */
    public pHTTPRequestHandler addHandler(String p_method, String p_path, pHTTPRequestHandler p_handler) {
        return add(p_method, p_path, p_handler);
    }

    /**
     * Registers p_handler for p_method on the paths whose hash code is p_path_hash.
     */
    public pHTTPRequestHandler addHandler(String p_method, int p_path_hash, pHTTPRequestHandler p_handler) {
        return add(p_method, Integer.valueOf(p_path_hash), p_handler);
    }

    /**
     * Registers p_handler for p_method on the paths that p_pattern matches as a whole.
     */
    public pHTTPRequestHandler addHandler(String p_method, Pattern p_pattern, pHTTPRequestHandler p_handler) {
        return add(p_method, p_pattern, p_handler);
    }

    /**
     * Registers p_handler for p_method on the requests that p_filter accepts.
     */
    public pHTTPRequestHandler addHandler(String p_method, pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter, pHTTPRequestHandler p_handler) {
        return add(p_method, p_filter, p_handler);
    }

    /**
     * Adds a handler that sees every request handed to this set before its other handlers.
     */
    public void addInternalHandler(pHTTPRequestHandler p_handler) {
        if (p_handler != null) {
            // addIfAbsent compares with equals, so adding the same handler twice does not make it
            // run twice.
            m_handlers_internal.addIfAbsent(p_handler);
        }
    }

    /**
     * Removes the registration p_handler, or every registration of the handler p_handler, and
     * p_handler as internal handler.
     */
    public void removeHandler(pHTTPRequestHandler p_handler) {
        for (pEntry i_entry : m_handlers) {
            // Both the returned registration and the wrapped handler are compared by identity, so
            // passing a handler removes every registration of it. Removing inside the loop is
            // allowed because the loop walks a snapshot.
            if (i_entry == p_handler || i_entry.m_handler == p_handler) {
                m_handlers.remove(i_entry);
            }
        }
        m_handlers_internal.remove(p_handler);
    }

    /**
     * Removes every registration; the internal handlers too unless p_keep_internal.
     */
    public void removeAllHandlers(boolean p_keep_internal) {
        m_handlers.clear();
        if (!p_keep_internal) {
            m_handlers_internal.clear();
        }
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
        pHTTPMessage_Response i_response;
        // The first non-null response from an internal handler is returned at once, and the
        // registered handlers are not asked.
        for (pHTTPRequestHandler i_handler : m_handlers_internal) {
            if ((i_response = i_handler.handle(p_request)) != null) {
                return i_response;
            }
        }
        // A snapshot array keeps the index valid while registrations change. Walking from the end
        // lets a later registration override an earlier one for the same request.
        Object[] i_entries = m_handlers.toArray();
        for (int i = i_entries.length - 1; i >= 0; i--) {
            if ((i_response = ((pEntry) i_entries[i]).handle(p_request)) != null) {
                return i_response;
            }
        }
        // null tells an enclosing set or caller that no handler here answered.
        return null;
    }

    @Override
    public String toString() {
        // The name is preferred, then the id, then the superclass text.
        return (m_name != null) ? m_name : (m_id != null) ? m_id : super.toString();
    }
}
