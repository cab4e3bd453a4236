/*
 * One helper that tests whether a socket address points to the loopback interface.
 */
package tv.selridor.ptools.net.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Helpers for socket addresses.
 */
public class pInetSocketAddressUtil {
    private pInetSocketAddressUtil() {
    }

    /**
     * Whether p_address is on this machine's loopback interface (127.x.x.x, ::1); false for null.
     */
    public static boolean isLoopbackAddress(InetSocketAddress p_address) {
        if (p_address == null) {
            return false;
        }
        InetAddress i_address = p_address.getAddress();
        // An unresolved address has no InetAddress and counts as not loopback.
        return i_address != null && i_address.isLoopbackAddress();
    }
}
