package tv.selridor.ptools.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets the framework reads and writes text in.
 */
public class pUseEncoding {
    /** UTF-8, used for web pages, JSON, URLs and files written by the framework. */
    public static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
}
