package tv.selridor.fwrk.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;

import tv.selridor.ptools.net.http.client.pHTTPProxy;

/**
 * Downloads URLs into files through HttpURLConnection (with the proxy of pHTTPProxy), following
 * redirects. Without a target file the content is kept in the pURLFileCache, and a kept copy is
 * used again when the server says it is current (RELOAD.AUTO).
 */
public class pHttpClient {
    /**
     * When to download again what the cache holds.
     */
    public enum RELOAD {
        /**
         * Ask the server whether the kept copy is current (If-Modified-Since, If-None-Match).
         */
        AUTO,
        /**
         * Always download.
         */
        ALWAYS
    }

    /**
     * A download: the URL it ended at, its status and content type, and the file that holds the
     * content.
     */
    public static class pRequestAndReply {
        private final URL m_url;

        private final int m_code;

        private final String m_type;

        private final File m_body;

        pRequestAndReply(URL p_url, int p_code, String p_type, File p_body) {
            m_url = p_url;
            m_code = p_code;
            m_type = p_type;
            m_body = p_body;
        }

        public URL getURL() {
            return m_url;
        }

        public int getCode() {
            return m_code;
        }

        public String getContentType() {
            return m_type;
        }

        public File getBody() {
            return m_body;
        }
    }

    private static final int MAX_REDIRECTS = 8;

    private static final int TIMEOUT_CONNECT_MS = 15000;

    private static final int TIMEOUT_READ_MS = 60000;

    private final String m_name;

    private final pURLFileCache m_cache;

    private volatile Predicate<URL> m_filter;

    /**
     * A client named p_name (its User-Agent tells it), keeping downloads in the default cache.
     */
    public pHttpClient(String p_name) {
        m_name = p_name;
        m_cache = pURLFileCache.getDefaultInstance();
    }

    /**
     * Lets the client fetch only the URLs, redirects included, that p_filter accepts (null: all);
     * a download of another one fails with an IOException.
     */
    public void setURLFilter(Predicate<URL> p_filter) {
        m_filter = p_filter;
    }

    /**
     * Downloads p_url into p_file (null: into the cache), sending the headers p_headers (name,
     * value, name, value...; may be null) and, when p_post is not null, posting it; IOException
     * for a failed connection or an error status.
     */
    public pRequestAndReply download(URL p_url, File p_file, String[] p_headers, byte[] p_post, RELOAD p_reload) throws IOException {
        pHTTPProxy.getDefaultInstance();
        boolean i_cached = p_file == null && p_post == null;
        File i_copy = (i_cached && p_reload == RELOAD.AUTO) ? m_cache.get(p_url) : null;
        URL i_url = p_url;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            if (m_filter != null && !m_filter.test(i_url)) {
                throw new IOException("URL refused: " + i_url);
            }
            URLConnection i_connection = i_url.openConnection();
            i_connection.setConnectTimeout(TIMEOUT_CONNECT_MS);
            i_connection.setReadTimeout(TIMEOUT_READ_MS);
            i_connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; " + m_name + ")");
            if (p_headers != null) {
                for (int j = 0; j + 1 < p_headers.length; j += 2) {
                    i_connection.setRequestProperty(p_headers[j], p_headers[j + 1]);
                }
            }
            if (i_copy != null) {
                String i_lastmodified = m_cache.getValue(p_url, "last-modified");
                String i_etag = m_cache.getValue(p_url, "etag");
                if (i_lastmodified != null) {
                    i_connection.setRequestProperty("If-Modified-Since", i_lastmodified);
                }
                if (i_etag != null) {
                    i_connection.setRequestProperty("If-None-Match", i_etag);
                }
            }
            int i_code = 200;
            if (i_connection instanceof HttpURLConnection) {
                HttpURLConnection i_http = (HttpURLConnection) i_connection;
                i_http.setInstanceFollowRedirects(false);
                if (p_post != null) {
                    i_http.setRequestMethod("POST");
                    i_http.setDoOutput(true);
                    try (OutputStream i_out = i_http.getOutputStream()) {
                        i_out.write(p_post);
                    }
                }
                i_code = i_http.getResponseCode();
                if (i_code >= 300 && i_code < 400 && i_code != 304) {
                    String i_location = i_http.getHeaderField("Location");
                    i_http.disconnect();
                    if (i_location == null) {
                        throw new IOException("HTTP " + i_code + " without location: " + i_url);
                    }
                    i_url = new URL(i_url, i_location);
                    continue;
                }
                if (i_code == 304 && i_copy != null) {
                    i_http.disconnect();
                    return new pRequestAndReply(i_url, i_code, null, i_copy);
                }
                if (i_code >= 300) {
                    i_http.disconnect();
                    throw new IOException("HTTP " + i_code + " " + i_http.getResponseMessage() + ": " + i_url);
                }
            }
            File i_body;
            try (InputStream i_in = i_connection.getInputStream()) {
                if (i_cached) {
                    i_body = m_cache.put(p_url, i_in, i_connection.getHeaderField("Last-Modified"), i_connection.getHeaderField("ETag"));
                } else {
                    Files.copy(i_in, p_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    i_body = p_file;
                }
            }
            return new pRequestAndReply(i_url, i_code, i_connection.getContentType(), i_body);
        }
        throw new IOException("Too many redirects: " + p_url);
    }
}
