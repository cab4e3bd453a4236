/*
 * Encodes the toString form of any value in the given charset. Null maps to a new empty array
 * instead of an exception.
 */
package tv.selridor.ptools.lang.util;

import java.nio.charset.Charset;

/**
 * Turns text values into bytes.
 */
public class pByteUtil {
    /**
     * The bytes of p_text's string form in p_charset; null gives an empty array.
     */
    public static byte[] getBytes(Object p_text, Charset p_charset) {
        if (p_text == null) {
            return new byte[0];
        }
        return p_text.toString().getBytes(p_charset);
    }
}
