/*
 * Reads the target of an internet shortcut file and converts between File objects and "file:"
 * URLs, going through java.net.URI in both directions. A shortcut that cannot be read or parsed is
 * traced as an error and yields null. A "file:" URL that File cannot take raises
 * pUnsupportedEncodingException.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * URLs of files: the target of an internet shortcut (.url) file, and the file of a "file:" URL.
 */
public class pURLUtil {
    private pURLUtil() {
    }

    /**
     * The URL that the internet shortcut p_file ("[InternetShortcut]" then "URL=...") points to,
     * or null when it names none or cannot be read.
     */
    public static URL getInternetShortcutFileURL(File p_file) {
        try {
            // ISO-8859-1 maps every byte to one character, so no line fails to decode. The first
            // line that starts with "URL=", in any letter case, wins, whatever section it is in.
            for (String i_line : Files.readAllLines(p_file.toPath(), StandardCharsets.ISO_8859_1)) {
                i_line = i_line.trim();
                if (i_line.regionMatches(true, 0, "URL=", 0, 4)) {
                    // A malformed target throws MalformedURLException, which is an IOException, so
                    // it lands in the catch below and the method returns null.
                    return new URL(i_line.substring(4).trim());
                }
            }
        }
        catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("URLUtil", "Failed to read internet shortcut: ", p_file.getAbsolutePath(), ex);
            }
        }
        return null;
    }

    /**
     * The file of the "file:" URL p_url, or null for a null or non-file URL.
     */
    public static File getFile(URL p_url) throws pUnsupportedEncodingException {
        if (p_url == null || !"file".equalsIgnoreCase(p_url.getProtocol())) {
            return null;
        }
        try {
            // toURI fails on characters a URI cannot hold, such as an unescaped space, and
            // File(URI) refuses a URI with an authority, query or fragment; both go to the catch.
            return new File(p_url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException ex) {
            // initCause returns Throwable, hence the cast back to the checked exception type.
            throw (pUnsupportedEncodingException) new pUnsupportedEncodingException("Not a file URL: " + p_url).initCause(ex);
        }
    }

    /**
     * The "file:" URL of p_file.
     */
    public static URL toURL(File p_file) {
        try {
            return p_file.toURI().toURL();
        }
        catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
