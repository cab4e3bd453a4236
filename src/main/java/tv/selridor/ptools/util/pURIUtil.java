/*
 * Converts between File objects and "file:" URIs. One toURI defers to File.toURI, the other builds
 * the URI from the path text alone without touching the disk. getFile parses a URI string back
 * into a File and turns a URI with a host into a "//host/..." network path. A parse failure
 * surfaces as pURISyntaxException carrying the input and the reason.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import tv.selridor.ptools.net.pURISyntaxException;

/**
 * Conversions between files and "file:" URIs.
 */
public class pURIUtil {
    private pURIUtil() {
    }

    /**
     * The "file:" URI of p_file, as File.toURI() gives it.
     */
    public static URI toURI(File p_file) {
        return p_file.toURI();
    }

    /**
     * The "file:" URI of p_file, built without asking the disk whether it is a folder: p_directory
     * ends the path with '/', p_absolute resolves a relative path against the working folder
     * first. Characters that a URI cannot hold (spaces, ...) are escaped.
     */
    public static URI toURI(File p_file, boolean p_directory, boolean p_absolute) {
        // Backslash separators become '/', so on Windows "C:\a b" turns into "C:/a b"; being
        // absolute it then gets a leading '/', and the URI comes out as "file:/C:/a%20b".
        String i_path = (p_absolute ? p_file.getAbsolutePath() : p_file.getPath()).replace(File.separatorChar, '/');
        if (p_absolute && !i_path.startsWith("/")) {
            i_path = "/".concat(i_path);
        }
        if (p_directory && !i_path.endsWith("/")) {
            i_path = i_path.concat("/");
        }
        try {
            return p_absolute ? new URI("file", null, i_path, null) : new URI(null, null, i_path, null);
        } catch (URISyntaxException ex) {
            // Not reached: the multi-argument constructor escapes what the path holds.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * The file that the "file:" URI p_uri names (escapes decoded, "file://host/share/a" as a
     * network path), or null for another scheme or a URI without one.
     */
    public static File getFile(String p_uri) throws pURISyntaxException {
        URI i_uri;
        try {
            i_uri = new URI(p_uri);
        } catch (URISyntaxException ex) {
            throw new pURISyntaxException(p_uri, ex.getReason());
        }
        // Any other scheme, or an opaque URI such as "file:a" whose path is null, gives null.
        if (!"file".equalsIgnoreCase(i_uri.getScheme()) || i_uri.getPath() == null) {
            return null;
        }
        String i_authority = i_uri.getAuthority();
        if (i_authority != null && !i_authority.isEmpty()) {
            // The authority becomes the start of a "//host/share/a" path.
            return new File("//" + i_authority + i_uri.getPath());
        }
        try {
            // Rebuilding a hierarchical URI from the decoded path alone drops any query or
            // fragment, which the File(URI) constructor would refuse.
            return new File(new URI("file", null, i_uri.getPath(), null));
        } catch (URISyntaxException ex) {
            throw new pURISyntaxException(p_uri, ex.getReason());
        }
    }
}
