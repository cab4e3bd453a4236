/*
 * Wraps one pHTTPServer as a framework object. Ports and the key store are read from its settings
 * at construction and again on every readConfigHandler; a running server restarts when they
 * change. Starting, stopping and adding handlers are passed straight to the server, and dispose
 * stops it.
 */
package tv.selridor.fwrk.net.http;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pDefaultManagerView;

/**
 * The HTTP server of the program as a framework object: it reads its ports and key store from its
 * settings (pHTTPServerConstants, "server.(*).port" 14080 by default, also given as a system
 * property), starts and stops the pHTTPServer, and shows runtime lists in its manager view.
 */
public class pHTTPServerObject extends pFrameworkObject {
    private static final String TRACE_PREFIX = "HTTPServerObject";

    private final pHTTPServer m_server = new pHTTPServer("HTTP Server");

    private final pDefaultManagerView m_view = new pDefaultManagerView();

    public pHTTPServerObject() {
        super("*");
        setName("HTTP Server");
        // Reads the settings in the constructor, so the server is configured before anyone can
        // call start.
        readConfigHandler();
    }

    public pHTTPServer getServer() {
        return m_server;
    }

    public pDefaultManagerView getManagerView() {
        return m_view;
    }

    /**
     * Reads the ports and the key store; a running server moves to changed ports at once.
     */
    @Override
    public void readConfigHandler() {
        pConfigHandler i_config = getConfigHandler();
        String i_keystore = i_config.getString(pHTTPServerConstants.PROP_KEYSTORE);
        // A blank key store path becomes null. configure reports whether anything differed from
        // the server's current settings.
        boolean i_changed = m_server.configure(i_config.getInteger(pHTTPServerConstants.PROP_PORT), i_config.getInteger(pHTTPServerConstants.PROP_PORT_SECURE),
                (i_keystore != null && !i_keystore.trim().isEmpty()) ? new File(i_keystore.trim()) : null, i_config.getString(pHTTPServerConstants.PROP_KEYSTORE_PASSWORD));
        // Only a running server is restarted; a stopped one picks up the new settings on its next
        // start.
        if (i_changed && m_server.isRunning()) {
            try {
                m_server.restart();
            } catch (IOException ex) {
                // A failed restart is traced and not rethrown, so the caller of readConfigHandler
                // never sees it.
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to reopen the ports of the HTTP server", ex);
                }
            }
        }
    }

    /**
     * Starts the server (nothing when it runs).
     */
    public void start() throws IOException {
        m_server.start();
    }

    public void stop() {
        m_server.stop();
    }

    /**
     * When the server was started, or null.
     */
    public Date getDateStarted() {
        long i_started = m_server.getDateStarted();
        // A value of 0 or below is treated as never started.
        return (i_started > 0L) ? new Date(i_started) : null;
    }

    public void setTrace_Access(pTraceImpl p_trace) {
        m_server.setTrace_Access(p_trace);
    }

    public pHTTPRequestHandler addHandler(pHTTPRequestHandler p_handler) {
        return m_server.addHandler(p_handler);
    }

    public pHTTPRequestHandler addHandler(String p_method, String p_path, pHTTPRequestHandler p_handler) {
        return m_server.addHandler(p_method, p_path, p_handler);
    }

    public pHTTPRequestHandler addHandler(String p_method, pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter p_filter, pHTTPRequestHandler p_handler) {
        return m_server.addHandler(p_method, p_filter, p_handler);
    }

    public void removeHandler(pHTTPRequestHandler p_handler) {
        m_server.removeHandler(p_handler);
    }

    @Override
    public void dispose() {
        // The server is stopped before the base object is disposed.
        m_server.stop();
        super.dispose();
    }
}
