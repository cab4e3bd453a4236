/*
 * Compares the media type of a Content-Type header with an expected value, ignoring case,
 * surrounding spaces and everything from the first ';' on.
 */
package tv.selridor.ptools.string;

/**
 * Reads the value of a Content-Type header, e.g. "text/html; charset=UTF-8".
 */
public class pContentTypeString {
    /**
     * Whether the media type of p_header equals p_value, ignoring case, white space and any
     * parameters: ("application/x-www-form-urlencoded; charset=UTF-8",
     * "application/x-www-form-urlencoded") is true. A null header is false.
     */
    public static boolean valueEquals(String p_header, String p_value) {
        if (p_header == null || p_value == null) {
            return false;
        }
        // For "text/html; charset=UTF-8", i_end is 9, so i_type is "text/html"; without a ';' the
        // whole header is trimmed and used.
        int i_end = p_header.indexOf(';');
        String i_type = (i_end < 0 ? p_header : p_header.substring(0, i_end)).trim();
        return i_type.equalsIgnoreCase(p_value.trim());
    }
}
