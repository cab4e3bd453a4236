/*
 * Prepares a URI for traces in three steps. A data: URI is reduced to its header and length before
 * anything else. Otherwise, a password between the first ':' after "://" and the last '@' of the
 * authority becomes "***". Finally the result is cut to 256 characters, followed by "...".
 */
package tv.selridor.ptools.lang.util;

/**
 * Helpers for error and trace messages.
 */
public class pExceptionUtil {
    private static final int MAX_LENGTH = 256;

    /**
     * A form of p_uri that may be written to a trace: the password of a "user:password@" part is
     * masked, a "data:" URI is reduced to its header and length, and very long values are cut.
     * Null gives "null".
     */
    public static String safe(String p_uri) {
        if (p_uri == null) {
            return "null";
        }
        if (p_uri.regionMatches(true, 0, "data:", 0, 5)) {
            int i_comma = p_uri.indexOf(',');
            String i_header = i_comma > 0 ? p_uri.substring(0, i_comma) : "data:";
            // "data:image/png;base64,AAAA" gives "data:image/png;base64,...(26 chars)". Without a
            // comma the header falls back to "data:".
            return i_header.concat(",...(").concat(Integer.toString(p_uri.length())).concat(" chars)");
        }
        String i_result = p_uri;
        int i_scheme = i_result.indexOf("://");
        if (i_scheme > 0) {
            int i_start = i_scheme + 3;
            int i_end = i_result.indexOf('/', i_start);
            if (i_end < 0) {
                i_end = i_result.length();
            }
            int i_at = i_result.lastIndexOf('@', i_end - 1);
            if (i_at >= i_start) {
                // A user without a password (no ':' before the '@') is kept as it is.
                int i_colon = i_result.indexOf(':', i_start);
                if (i_colon > 0 && i_colon < i_at) {
                    i_result = i_result.substring(0, i_colon + 1).concat("***").concat(i_result.substring(i_at));
                }
            }
        }
        if (i_result.length() > MAX_LENGTH) {
            i_result = i_result.substring(0, MAX_LENGTH).concat("...");
        }
        return i_result;
    }
}
