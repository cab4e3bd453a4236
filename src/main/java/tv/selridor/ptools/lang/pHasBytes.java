/*
 * Lets any object that holds text encode it on demand, in the charset the caller picks.
 */
package tv.selridor.ptools.lang;

import java.nio.charset.Charset;

/**
 * An object that can hand out its text content as bytes in a given character set, e.g. a JSON
 * reply sent as the body of an HTTP response.
 */
public interface pHasBytes {
    public byte[] getBytes(Charset p_charset);
}
