/*
 * Static wrappers around java.net.URLDecoder, which throws IllegalArgumentException on a malformed
 * '%' escape; the query parser catches it.
 */
package tv.selridor.ptools.net;

import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Decodes "application/x-www-form-urlencoded" text ("+" for a space, "%xx" for a byte).
 */
public class pURLDecoder {
    private pURLDecoder() {
    }

    public static String decode(String p_text, Charset p_charset) {
        return URLDecoder.decode(p_text, p_charset);
    }

    /**
     * p_encoding names the charset (an unknown name throws IllegalArgumentException).
     */
    public static String decode(String p_text, String p_encoding) {
        return URLDecoder.decode(p_text, Charset.forName(p_encoding));
    }

    /**
     * Decodes the characters p_start to p_end of p_text.
     */
    public static String decode(String p_text, int p_start, int p_end, Charset p_charset) {
        // Text with neither '%' nor '+' needs no decoding and is returned as the substring,
        // skipping the decoder.
        String i_text = p_text.substring(p_start, p_end);
        if (i_text.indexOf('%') < 0 && i_text.indexOf('+') < 0) {
            return i_text;
        }
        return URLDecoder.decode(i_text, p_charset);
    }
}
