/*
 * Holds the server's settings as shared static properties: the plain HTTP port, the HTTPS port,
 * and the key store with its password. Each key carries the placeholder ${ID}. Each property is
 * wrapped by pConfigProperty.inSystem, which the class comment ties to system properties of the
 * same key. The ports accept 0 to 65535.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The settings of the HTTP server: its ports and the key store that HTTPS needs. Each may also be
 * given as a Java system property of the same key, e.g. -Dserver.(*).port=8080.
 */
public class pHTTPServerConstants {
    /**
     * The port of plain HTTP; 0 takes any free port.
     */
    public static final pConfigIntegerProperty PROP_PORT = pConfigProperty.inSystem(new pConfigIntegerProperty("server.(${ID}).port", 14080, 0, 65535, true, true, true, false, true));

    /**
     * The port of HTTPS, used only when a key store is set.
     */
    public static final pConfigIntegerProperty PROP_PORT_SECURE = pConfigProperty.inSystem(new pConfigIntegerProperty("server.(${ID}).port.secure", 14443, 0, 65535, true, true, true, false, true));

    /**
     * The key store file (PKCS12 or JKS) with the server's certificate and key; empty for no HTTPS.
     */
    public static final pConfigProperty PROP_KEYSTORE = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).keystore", "", true, true, true, false, true));

    /**
     * The password that opens the key store named in PROP_KEYSTORE; it is empty by default.
     */
    public static final pConfigProperty PROP_KEYSTORE_PASSWORD = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).keystore.password", "", true, true, true, false, false));

    /**
     * Not instantiated; only the static fields are used.
     */
    private pHTTPServerConstants() {
    }
}
