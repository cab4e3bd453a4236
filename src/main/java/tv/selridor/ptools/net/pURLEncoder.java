/*
 * A static wrapper over java.net.URLEncoder; what it encodes, pURLDecoder decodes back to the same
 * text.
 */
package tv.selridor.ptools.net;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Encodes text as "application/x-www-form-urlencoded" ("+" for a space, "%xx" for other bytes).
 */
public class pURLEncoder {
    private pURLEncoder() {
    }

    public static String encode(String p_text, Charset p_charset) {
        return URLEncoder.encode(p_text, p_charset);
    }
}
