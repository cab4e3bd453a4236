package tv.selridor.ptools.net.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;

/**
 * An HTTP/1.1 server on plain sockets: it listens on a port (and on a second one with TLS when a
 * key store is given), reads each request on its connection (kept alive between requests unless
 * the client closes it), hands it to its handlers (it is the top handler set) and writes the
 * response: 404 when no handler answers, 500 when one fails. Also keeps the memory cache of
 * small files that the file handlers share.
 */
public class pHTTPServer extends pHTTPMessageHandler {
    private static final String TRACE_PREFIX = "HTTPServer";

    private static final long CACHE_MAX_BYTES = 32L * 1024L * 1024L;

    /**
     * Contents of files kept in memory, by key: { last modified (Long), bytes }; least recently
     * used first.
     */
    private static final LinkedHashMap<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(64, 0.75f, true);

    private static long s_cache_size;

    private final Set<pHTTPServerConnection> m_connections = ConcurrentHashMap.newKeySet();

    private final AtomicInteger m_thread_count = new AtomicInteger();

    private volatile int m_port = 14080;

    private volatile int m_port_secure;

    private volatile File m_keystore;

    private volatile String m_keystore_password;

    private ServerSocket m_socket;

    private ServerSocket m_socket_secure;

    private ExecutorService m_executor;

    private volatile boolean m_running;

    private volatile long m_started;

    private volatile pTraceImpl m_trace_access;

    public pHTTPServer(String p_name) {
        super(null, p_name);
    }

    /**
     * Sets the ports and the key store (null: no HTTPS) used by the next start(); returns
     * whether anything changed.
     */
    public synchronized boolean configure(int p_port, int p_port_secure, File p_keystore, String p_password) {
        boolean i_changed = p_port != m_port || p_port_secure != m_port_secure || !java.util.Objects.equals(p_keystore, m_keystore)
                || !java.util.Objects.equals(p_password, m_keystore_password);
        m_port = p_port;
        m_port_secure = p_port_secure;
        m_keystore = p_keystore;
        m_keystore_password = p_password;
        if (i_changed && !m_running) {
            // a port opened early (to tell its number) is opened again as now configured
            closePorts();
        }
        return i_changed;
    }

    public boolean isRunning() {
        return m_running;
    }

    /**
     * Opens the ports and accepts connections; does nothing while running.
     */
    public synchronized void start() throws IOException {
        if (m_running) {
            return;
        }
        bind();
        openSecurePort();
        m_executor = Executors.newCachedThreadPool(r -> {
            Thread i_thread = new Thread(r, "HTTP Server " + m_thread_count.incrementAndGet());
            i_thread.setDaemon(true);
            return i_thread;
        });
        m_running = true;
        m_started = System.currentTimeMillis();
        accept(m_socket);
        if (m_socket_secure != null) {
            accept(m_socket_secure);
        }
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(TRACE_PREFIX, "Listening on port ", m_socket.getLocalPort(),
                    (m_socket_secure != null) ? " and on port " + m_socket_secure.getLocalPort() + " (HTTPS)" : "");
        }
    }

    /**
     * Opens the plain port (before start() when its number is asked for and it is 0).
     */
    private synchronized void bind() throws IOException {
        if (m_socket == null) {
            ServerSocket i_socket = new ServerSocket();
            i_socket.setReuseAddress(true);
            i_socket.bind(new InetSocketAddress(m_port), 100);
            m_socket = i_socket;
        }
    }

    /**
     * Opens the HTTPS port when a key store is set; a failure is traced and leaves plain HTTP.
     */
    private void openSecurePort() {
        if (m_socket_secure == null && m_keystore != null) {
            try {
                m_socket_secure = createSecureSocket();
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "No HTTPS on port ", m_port_secure, ex);
                }
            }
        }
    }

    private ServerSocket createSecureSocket() throws IOException {
        try (InputStream i_in = new FileInputStream(m_keystore)) {
            char[] i_password = (m_keystore_password != null) ? m_keystore_password.toCharArray() : new char[0];
            KeyStore i_store = KeyStore.getInstance(KeyStore.getDefaultType());
            i_store.load(i_in, i_password);
            KeyManagerFactory i_keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            i_keys.init(i_store, i_password);
            SSLContext i_context = SSLContext.getInstance("TLS");
            i_context.init(i_keys.getKeyManagers(), null, null);
            ServerSocket i_socket = i_context.getServerSocketFactory().createServerSocket();
            i_socket.setReuseAddress(true);
            i_socket.bind(new InetSocketAddress(m_port_secure), 100);
            return i_socket;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Cannot use the key store " + m_keystore + ": " + ex.getMessage(), ex);
        }
    }

    private void accept(final ServerSocket p_socket) {
        final ExecutorService i_executor = m_executor;
        Thread i_thread = new Thread(() -> {
            while (m_running && !p_socket.isClosed()) {
                try {
                    Socket i_socket = p_socket.accept();
                    i_socket.setTcpNoDelay(true);
                    pHTTPServerConnection i_connection = new pHTTPServerConnection(this, i_socket);
                    m_connections.add(i_connection);
                    i_executor.execute(i_connection);
                } catch (IOException ex) {
                    if (m_running && !p_socket.isClosed() && pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to accept a connection", ex);
                    }
                } catch (RuntimeException ex) {
                    // the executor is shut down: the server stops
                    break;
                }
            }
        }, "HTTP Server Port " + p_socket.getLocalPort());
        // not a daemon (as a thread that serves a request would make it): a listening server
        // keeps the program running until it is stopped
        i_thread.setDaemon(false);
        i_thread.start();
    }

    /**
     * Closes the ports and opens them again as now configured; the open connections stay.
     */
    public synchronized void restart() throws IOException {
        if (!m_running) {
            return;
        }
        closePorts();
        bind();
        openSecurePort();
        accept(m_socket);
        if (m_socket_secure != null) {
            accept(m_socket_secure);
        }
    }

    private void closePorts() {
        for (ServerSocket i_socket : new ServerSocket[] { m_socket, m_socket_secure }) {
            if (i_socket != null) {
                try {
                    i_socket.close();
                } catch (IOException ex) {
                    // closed already
                }
            }
        }
        m_socket = null;
        m_socket_secure = null;
    }

    /**
     * Closes the ports and the open connections.
     */
    public synchronized void stop() {
        m_running = false;
        closePorts();
        for (pHTTPServerConnection i_connection : m_connections) {
            i_connection.close();
        }
        if (m_executor != null) {
            m_executor.shutdownNow();
            m_executor = null;
        }
    }

    /**
     * The plain HTTP port: the open one, else the configured one (a configured 0 opens the port
     * now to know its number).
     */
    public synchronized int getNormalPort() {
        if (m_socket == null && m_port == 0) {
            try {
                bind();
            } catch (IOException ex) {
                return 0;
            }
        }
        return (m_socket != null) ? m_socket.getLocalPort() : m_port;
    }

    /**
     * The HTTPS port: the open one, else before start() the configured one when a key store is
     * set; 0 when there is none.
     */
    public synchronized int getSecurePort() {
        if (m_socket_secure != null) {
            return m_socket_secure.getLocalPort();
        }
        return (m_keystore != null && !m_running) ? m_port_secure : 0;
    }

    /**
     * The address that other machines reach the plain port at: the first site-local IPv4 address
     * of an interface that is up, else its first other IPv4 address, else any non-loopback address,
     * else the loopback address.
     */
    public InetAddress getNormalAddress() {
        InetAddress i_ipv4 = null;
        InetAddress i_other = null;
        try {
            for (NetworkInterface i_interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!i_interface.isUp() || i_interface.isLoopback()) {
                    continue;
                }
                for (InetAddress i_address : Collections.list(i_interface.getInetAddresses())) {
                    if (i_address.isLoopbackAddress() || i_address.isLinkLocalAddress()) {
                        continue;
                    }
                    boolean i_is_ipv4 = i_address.getAddress().length == 4;
                    if (i_is_ipv4 && i_address.isSiteLocalAddress()) {
                        return i_address;
                    }
                    if (i_is_ipv4 && i_ipv4 == null) {
                        i_ipv4 = i_address;
                    }
                    if (i_other == null) {
                        i_other = i_address;
                    }
                }
            }
        } catch (SocketException ex) {
            // no interface list: the loopback address applies
        }
        return (i_ipv4 != null) ? i_ipv4 : (i_other != null) ? i_other : InetAddress.getLoopbackAddress();
    }

    /**
     * The address of the HTTPS port (that of the plain one), or null when there is no HTTPS.
     */
    public InetAddress getSecureAddress() {
        return (getSecurePort() > 0) ? getNormalAddress() : null;
    }

    /**
     * When the server was last started (ms), 0 before.
     */
    public long getDateStarted() {
        return m_started;
    }

    /**
     * Sets the trace that gets one line per request (null for none).
     */
    public void setTrace_Access(pTraceImpl p_trace) {
        m_trace_access = p_trace;
    }

    /**
     * Empties the memory cache of file contents.
     */
    public void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
            s_cache_size = 0L;
        }
    }

    /**
     * The cached content of p_key if it was cached with the time p_lastmodified, else null.
     */
    public static byte[] getCachedContent(String p_key, long p_lastmodified) {
        synchronized (CACHE) {
            Object[] i_entry = CACHE.get(p_key);
            return (i_entry != null && ((Long) i_entry[0]).longValue() == p_lastmodified) ? (byte[]) i_entry[1] : null;
        }
    }

    /**
     * Keeps p_content of p_key (modified at p_lastmodified) in memory, dropping the least recently
     * used contents beyond the size of the cache.
     */
    public static void putCachedContent(String p_key, long p_lastmodified, byte[] p_content) {
        synchronized (CACHE) {
            Object[] i_old = CACHE.put(p_key, new Object[] { Long.valueOf(p_lastmodified), p_content });
            s_cache_size += p_content.length - ((i_old != null) ? ((byte[]) i_old[1]).length : 0);
            Iterator<Map.Entry<String, Object[]>> i_iter = CACHE.entrySet().iterator();
            while (s_cache_size > CACHE_MAX_BYTES && i_iter.hasNext()) {
                s_cache_size -= ((byte[]) i_iter.next().getValue()[1]).length;
                i_iter.remove();
            }
        }
    }

    /**
     * The response to p_request: that of the handlers, 404 when none answers, 500 when one fails.
     */
    pHTTPMessage_Response process(pHTTPMessage_Request p_request) {
        pHTTPMessage_Response i_response;
        try {
            i_response = handle(p_request);
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to handle ", p_request.getMethod(), " ", p_request.getCanonicalURI(), ex);
            }
            i_response = pHTTPMessage_Response.RESPONSE_500;
        }
        return (i_response != null) ? i_response : pHTTPMessage_Response.RESPONSE_404;
    }

    void traceAccess(pHTTPServerConnection p_connection, pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
        pTraceImpl i_trace = m_trace_access;
        if (i_trace != null) {
            i_trace.info(TRACE_PREFIX, p_request.getRemoteHost(), " \"", p_request.getMethod(), " ", p_request.getCanonicalURI(), " ",
                    p_request.getProtocol(), "\" ", p_response.getCode(), " ", p_response.getContentLength());
        }
    }

    void closed(pHTTPServerConnection p_connection) {
        m_connections.remove(p_connection);
    }
}
