/*
 * Keeps the proxy settings in a pConfigHandler bound to this class, and copies them into the
 * JVM-wide proxy system properties when apply runs. The shared instance is built lazily under the
 * class lock and applied once at that time. Later changes to the settings take effect only when
 * apply is called again. apply and the m_applied flag are guarded by the instance lock, so the
 * properties are set, or cleared, together.
 */
package tv.selridor.ptools.net.http.client;

import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The proxy that outgoing HTTP and HTTPS connections use, from its settings (kept in the class
 * settings of pHTTPProxy). apply() hands the settings on to the JVM's proxy system properties,
 * which HttpURLConnection and java.net.http follow.
 */
public class pHTTPProxy implements pHasConfigHandler {
    public static final pConfigBooleanProperty PROP_PROXY_ENABLED = new pConfigBooleanProperty("http.proxy.enabled", false, true, true, true, false, true);

    public static final pConfigProperty PROP_PROXY_HOST = new pConfigProperty("http.proxy.host", "", true, true, true, false, true);

    public static final pConfigIntegerProperty PROP_PROXY_PORT = new pConfigIntegerProperty("http.proxy.port", 8080, 1, 65535, true, true, true, false, true);

    /**
     * The value uses the '|'-separated pattern form of the http.nonProxyHosts system property, so
     * local addresses bypass the proxy.
     */
    public static final pConfigProperty PROP_PROXY_NONPROXYHOSTS = new pConfigProperty("http.proxy.nonproxyhosts", "localhost|127.*|[::1]", true, true, true, false, true);

    /**
     * The order matters: apply fills its value array in exactly this order, giving the same host
     * and port to both http and https.
     */
    private static final String[] SYSTEM_PROPERTIES = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts" };

    private static pHTTPProxy DEFAULT_INSTANCE;

    private final pConfigHandler m_config = new pConfigHandler(pHTTPProxy.class);

    /**
     * Records whether this instance set the properties. A disabled proxy then clears them only
     * after an earlier apply set them, and otherwise leaves alone any that other code set.
     */
    private boolean m_applied;

    /**
     * The proxy settings of the program, applied when first asked for.
     */
    public static synchronized pHTTPProxy getDefaultInstance() {
        if (DEFAULT_INSTANCE == null) {
            DEFAULT_INSTANCE = new pHTTPProxy();
            // Applying inside the synchronized method means no caller gets the instance before the
            // properties are set.
            DEFAULT_INSTANCE.apply();
        }
        return DEFAULT_INSTANCE;
    }

    public pConfigHandler getConfigHandler() {
        return m_config;
    }

    /**
     * Sets the proxy system properties from the settings; when the proxy is disabled, removes
     * those that an earlier apply() set.
     */
    public synchronized void apply() {
        String i_host = m_config.getString(PROP_PROXY_HOST);
        // A missing or blank host counts as disabled, even when the flag is on.
        if (m_config.getBoolean(PROP_PROXY_ENABLED) && i_host != null && !i_host.trim().isEmpty()) {
            String i_port = Integer.toString(m_config.getInteger(PROP_PROXY_PORT));
            String[] i_values = { i_host.trim(), i_port, i_host.trim(), i_port, m_config.getString(PROP_PROXY_NONPROXYHOSTS) };
            for (int i = 0; i < SYSTEM_PROPERTIES.length; i++) {
                // Only the non-proxy list can be null here, since the host was checked and the
                // port comes from an int. A null value is skipped because System.setProperty
                // rejects null.
                if (i_values[i] != null) {
                    System.setProperty(SYSTEM_PROPERTIES[i], i_values[i]);
                }
            }
            m_applied = true;
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("HTTPProxy", "Using proxy ", i_host, ":", i_port);
            }
        } else if (m_applied) {
            // All five names are removed, whatever values they hold now.
            for (String i_name : SYSTEM_PROPERTIES) {
                System.clearProperty(i_name);
            }
            m_applied = false;
        }
    }
}
