/*
 * Maps a request to a class-path resource and answers with its bytes, type and modification time.
 * In single-resource mode the name is fixed. In prefix mode handleImpl builds the name from the
 * resource prefix plus the part of the path after the URI prefix, looks it up through m_class and
 * reads it, optionally through the server's shared content cache. It then picks a type and hands
 * everything to pHTTPRequestHandler_ByteResponse. The setters may be called while requests run,
 * since the fields they write are volatile.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServer;

/**
 * Serves class-path resources found relative to a class: one resource of a given type, or, below
 * a URI prefix, the resource named by the rest of the path (after a resource prefix that
 * setResourcePrefix() sets). Answers null when the resource is missing.
 */
public class pHTTPRequestHandler_ResourceResponse extends pAbstractHTTPRequestHandler {
    /**
     * Fallback modification time for resources whose connection reports none: the moment this
     * class was loaded.
     */
    private static final long TIME_START = System.currentTimeMillis();

    private final Class<?> m_class;

    private final String m_type;

    private final String m_resource;

    private final String m_uri_prefix;

    private volatile String m_resource_prefix = "";

    private volatile boolean m_text_only;

    private volatile boolean m_memory_cache;

    /**
     * Serves the resource p_resource of p_class ("resources/favicon.png") as p_type.
     */
    public pHTTPRequestHandler_ResourceResponse(String p_type, Class<?> p_class, String p_resource) {
        m_type = p_type;
        m_class = p_class;
        m_resource = p_resource;
        m_uri_prefix = null;
    }

    /**
     * Serves the resources of p_class named by the paths below p_uri_prefix.
     */
    public pHTTPRequestHandler_ResourceResponse(String p_uri_prefix, Class<?> p_class) {
        m_type = null;
        m_class = p_class;
        m_resource = null;
        m_uri_prefix = p_uri_prefix;
        setPrefixURI(p_uri_prefix);
    }

    /**
     * The start of the resource names, put before the rest of the path ("resources/html/").
     */
    public void setResourcePrefix(String p_prefix) {
        m_resource_prefix = (p_prefix != null) ? p_prefix : "";
    }

    /**
     * With p_set, the resources are texts in UTF-8: textual types are sent with that charset.
     */
    public void setTextOnly(boolean p_set) {
        m_text_only = p_set;
    }

    /**
     * With p_set, the resources are kept in memory once read.
     */
    public void setMemoryCache(boolean p_set) {
        m_memory_cache = p_set;
    }

    @Override
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws IOException {
        String i_name = m_resource;
        if (i_name == null) {
            String i_path = p_request.getPath();
            // Refuses paths outside the prefix, the bare prefix with nothing after it, and any
            // path with a ".." segment in its middle or at its end, so the name cannot climb above
            // the resource prefix.
            if (!i_path.startsWith(m_uri_prefix) || i_path.length() == m_uri_prefix.length() || i_path.contains("/../") || i_path.endsWith("/..")) {
                return null;
            }
            // With URI prefix "/doc/" and resource prefix "resources/html/", the path
            // "/doc/a.html" becomes "resources/html/a.html", resolved relative to the package of
            // m_class.
            i_name = m_resource_prefix + i_path.substring(m_uri_prefix.length());
            // Class.getResource reads a leading "/" as a name from the class-path root, so a
            // request path may not switch to that form unless the resource prefix itself is
            // absolute.
            if (i_name.startsWith("/") && !m_resource_prefix.startsWith("/")) {
                return null;
            }
        }
        URL i_url = m_class.getResource(i_name);
        if (i_url == null) {
            return null;
        }
        URLConnection i_connection = i_url.openConnection();
        long i_lastmodified = i_connection.getLastModified();
        if (i_lastmodified <= 0L) {
            i_lastmodified = TIME_START;
        }
        String i_key = i_url.toString();
        // The URL string keys the shared cache and the modification time is passed along with it;
        // on a miss the bytes are read and stored under the same pair.
        byte[] i_bytes = m_memory_cache ? pHTTPServer.getCachedContent(i_key, i_lastmodified) : null;
        if (i_bytes == null) {
            try (InputStream i_in = i_connection.getInputStream()) {
                i_bytes = i_in.readAllBytes();
            }
            if (m_memory_cache) {
                pHTTPServer.putCachedContent(i_key, i_lastmodified, i_bytes);
            }
        }
        String i_type = (m_type != null) ? m_type : pHTTPRequestHandler_FileResponse.getMimeType(i_name, "application/octet-stream");
        // Only textual types without parameters get the charset: "text/css" becomes "text/css;
        // charset="UTF-8"", while "image/png" or a type that already has parameters is left as it
        // is.
        if (m_text_only && i_type.indexOf(';') < 0 && (i_type.startsWith("text/") || i_type.endsWith("javascript") || i_type.endsWith("json") || i_type.endsWith("xml"))) {
            i_type = i_type + "; charset=\"UTF-8\"";
        }
        return pHTTPRequestHandler_ByteResponse.handle(p_request, i_type, i_bytes, i_lastmodified);
    }
}
