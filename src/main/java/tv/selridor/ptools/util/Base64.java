/*
 * Decodes Base64 text with the JDK's MIME decoder and turns a decoding failure into null instead
 * of an exception.
 */
package tv.selridor.ptools.util;

/**
 * Base64 decoding, handed on to java.util.Base64. Line breaks and other characters outside the
 * Base64 alphabet are skipped, as in MIME text.
 */
public class Base64 {
    private Base64() {
    }

    /**
     * The bytes that p_text encodes, or null when p_text is null or not valid Base64.
     */
    public static byte[] decode(String p_text) {
        if (p_text == null) {
            return null;
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(p_text);
        } catch (IllegalArgumentException ex) {
            // The decoder throws IllegalArgumentException for input it cannot decode.
            return null;
        }
    }
}
