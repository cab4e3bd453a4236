/*
 * Static helpers for IP addresses. hostnameEquals() compares the text ignoring case first, and
 * only then parses both sides as address literals through toLiteralAddress().
 */
package tv.selridor.ptools.net.util;

import java.net.InetAddress;

/**
 * Helpers for IP addresses.
 */
public class pInetAddressUtil {
    private pInetAddressUtil() {
    }

    /**
     * The textual address of p_address ("192.168.1.5", "fe80:0:0:0:1:2:3:4"), without host
     * name or IPv6 scope; null for null.
     */
    public static String toString(InetAddress p_address) {
        if (p_address == null) {
            return null;
        }
        String i_result = p_address.getHostAddress();
        // The result is cut at the zone suffix, so "fe80::1%eth0" gives "fe80:0:0:0:0:0:0:1".
        int i_pos = i_result.indexOf('%');
        return (i_pos > 0) ? i_result.substring(0, i_pos) : i_result;
    }

    /**
     * Whether the host names or addresses p_host1 and p_host2 are the same, ignoring case and
     * the spelling of an IP address ("::1" and "0:0:0:0:0:0:0:1").
     */
    public static boolean hostnameEquals(String p_host1, String p_host2) {
        if (p_host1 == null || p_host2 == null) {
            // Two nulls are equal; one null is not.
            return p_host1 == p_host2;
        }
        if (p_host1.equalsIgnoreCase(p_host2)) {
            return true;
        }
        InetAddress i_address1 = toLiteralAddress(p_host1);
        return i_address1 != null && i_address1.equals(toLiteralAddress(p_host2));
    }

    /**
     * The address written in p_host when it is an IP address literal (no name lookup), else null.
     */
    private static InetAddress toLiteralAddress(String p_host) {
        String i_host = p_host;
        if (i_host.startsWith("[") && i_host.endsWith("]")) {
            i_host = i_host.substring(1, i_host.length() - 1);
        }
        // Brackets around an IPv6 literal ("[::1]") are removed. Text without ':' that is not only
        // digits and dots, such as a host name, gives null, so names compare only by the text
        // test.
        if (i_host.isEmpty() || (i_host.indexOf(':') < 0 && !i_host.matches("[0-9.]+"))) {
            return null;
        }
        try {
            return InetAddress.getByName(i_host);
        } catch (Exception ex) {
            // Any parsing failure counts as "not a literal".
            return null;
        }
    }
}
