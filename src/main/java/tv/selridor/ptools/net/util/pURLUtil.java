/*
 * A URL factory that reports a null spec as MalformedURLException, so callers handle one checked
 * exception for missing and for malformed text.
 */
package tv.selridor.ptools.net.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helpers for URLs.
 */
public class pURLUtil {
    private pURLUtil() {
    }

    /**
     * The URL written as p_spec ("http://host:80/a?b").
     */
    public static URL create(String p_spec) throws MalformedURLException {
        if (p_spec == null) {
            throw new MalformedURLException("null URL");
        }
        return new URL(p_spec);
    }
}
