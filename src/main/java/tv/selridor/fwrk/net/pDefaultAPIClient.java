/*
 * Sends one request per round on a new HttpURLConnection and handles redirects itself, so it
 * decides when to follow them. A round either follows a Location to the next URL, throws for an
 * error status, or reads the body into a pAPIResponse. At most eight rounds are made, so an eighth
 * redirect in a row ends in IOException.
 */
package tv.selridor.fwrk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import tv.selridor.ptools.net.http.client.pHTTPProxy;

/**
 * A pAPIClient on HttpURLConnection (with the proxy of pHTTPProxy).
 */
public class pDefaultAPIClient implements pAPIClient {
    private static final int TIMEOUT_CONNECT_MS = 15000;

    private static final int TIMEOUT_READ_MS = 60000;

    public pDefaultAPIClient() {
    }

    @Override
    public pAPIResponse invoke(String p_url, String[] p_headers, String p_body, boolean p_follow_redirects, boolean p_fail_on_error) throws IOException {
        pHTTPProxy.getDefaultInstance();
        URL i_url = new URL(p_url);
        for (int i = 0; i < 8; i++) {
            HttpURLConnection i_http = (HttpURLConnection) i_url.openConnection();
            i_http.setConnectTimeout(TIMEOUT_CONNECT_MS);
            i_http.setReadTimeout(TIMEOUT_READ_MS);
            // Automatic following is off, so redirects are handled only by the loop, whether
            // p_follow_redirects is set or not.
            i_http.setInstanceFollowRedirects(false);
            // This is set before the caller's headers, so a "User-Agent" in p_headers replaces it.
            i_http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (p_headers != null) {
                // Headers come in pairs; a last name that has no value is ignored.
                for (int j = 0; j + 1 < p_headers.length; j += 2) {
                    i_http.setRequestProperty(p_headers[j], p_headers[j + 1]);
                }
            }
            // The body is written again in each round, so a redirected POST is posted anew to the
            // new URL.
            if (p_body != null) {
                i_http.setRequestMethod("POST");
                i_http.setDoOutput(true);
                try (OutputStream i_out = i_http.getOutputStream()) {
                    i_out.write(p_body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int i_code = i_http.getResponseCode();
            String i_location = i_http.getHeaderField("Location");
            // Without p_follow_redirects, or without a Location header, a 3xx status comes back as
            // the reply.
            if (p_follow_redirects && i_code >= 300 && i_code < 400 && i_location != null) {
                i_http.disconnect();
                // The Location is resolved against the current URL, so relative locations work.
                i_url = new URL(i_url, i_location);
                continue;
            }
            if (i_code >= 400 && p_fail_on_error) {
                i_http.disconnect();
                throw new IOException("HTTP " + i_code + " " + i_http.getResponseMessage() + ": " + i_url);
            }
            // An error status carries its content on the error stream, which may be null; the
            // reply then has a null body.
            InputStream i_stream = (i_code >= 400) ? i_http.getErrorStream() : i_http.getInputStream();
            byte[] i_bytes = null;
            if (i_stream != null) {
                try (InputStream i_in = i_stream) {
                    i_bytes = i_in.readAllBytes();
                }
            }
            return new pAPIResponse(i_code, i_http.getContentType(), i_bytes);
        }
        throw new IOException("Too many redirects: " + p_url);
    }
}
