/*
 * Parses the request target once, in the constructor, into a raw normalized path, a decoded
 * normalized path and the encoded query, and everything else derives from these. Query and
 * form-body parameters are parsed on first access and cached under the object's lock, while
 * getQueryParameters() parses afresh on each call. Cookies and Accept weights are read from the
 * headers on demand. Handlers share per-request data through a concurrent map of values and a
 * separately locked list of extra response headers. copyValues() hands the values, and the headers
 * the other request lacks, to a request made for the same client.
 */
package tv.selridor.ptools.net.http.server;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.util.pInetAddressUtil;

/**
 * An HTTP request received by the server: method, path (decoded) and query, headers, cookies,
 * the parameters of the URL query and of an "application/x-www-form-urlencoded" body, the
 * connection it came on, and values that handlers attach to it (such as its user session).
 */
public abstract class pHTTPMessage_Request extends pHTTPMessage {
    /**
     * The weights of the values of an Accept header ("text/html;q=0.9, image/*").
     */
    public static class pAcceptSet {
        /**
         * Parallel to m_weights: the same index gives a value and its q weight.
         */
        private final ArrayList<String> m_values = new ArrayList<String>();

        private final ArrayList<Float> m_weights = new ArrayList<Float>();

        /**
         * The set of the header value p_header (null: everything is accepted).
         */
        public pAcceptSet(String p_header) {
            if (p_header == null) {
                return;
            }
            for (String i_part : p_header.split(",")) {
                String[] i_params = i_part.split(";");
                String i_value = i_params[0].trim().toLowerCase(Locale.ROOT);
                // Empty parts, such as those left by a trailing comma, are skipped. An empty or
                // blank header therefore leaves the set empty, and weight() then accepts
                // everything.
                if (i_value.isEmpty()) {
                    continue;
                }
                float i_weight = 1.f;
                for (int i = 1; i < i_params.length; i++) {
                    String i_param = i_params[i].trim();
                    // Parameters other than q are ignored, and a later q overrides an earlier one.
                    if (i_param.startsWith("q=")) {
                        try {
                            i_weight = Float.parseFloat(i_param.substring(2).trim());
                        } catch (NumberFormatException ex) {
                            // An unparsable q counts as 0, so that value is treated as not
                            // accepted.
                            i_weight = 0.f;
                        }
                    }
                }
                m_values.add(i_value);
                m_weights.add(Float.valueOf(i_weight));
            }
        }

        /**
         * The weight of p_value (0 when it is not accepted): that of the most specific match,
         * "type/sub" before "type/*" before "*&#47;*"; 1 when the header was missing.
         */
        public float weight(String p_value) {
            if (m_values.isEmpty()) {
                return 1.f;
            }
            // null is never accepted unless the set is empty.
            if (p_value == null) {
                return 0.f;
            }
            String i_value = p_value.toLowerCase(Locale.ROOT);
            int i_slash = i_value.indexOf('/');
            String i_any_sub = (i_slash > 0) ? i_value.substring(0, i_slash + 1) + '*' : null;
            int i_best = -1;
            float i_result = 0.f;
            for (int i = 0; i < m_values.size(); i++) {
                String i_accept = m_values.get(i);
                int i_rank = i_accept.equals(i_value) ? 3 : i_accept.equals(i_any_sub) ? 2 : (i_accept.equals("*/*") || i_accept.equals("*")) ? 1 : -1;
                if (i_rank > i_best) {
                    i_best = i_rank;
                    i_result = m_weights.get(i).floatValue();
                }
            }
            return i_result;
        }
    }

    private final pHTTPServerConnection m_connection;

    private final String m_method;

    private final String m_path_raw;

    private final String m_path;

    private final String m_query;

    private volatile String m_protocol = "HTTP/1.1";

    private pDefaultQueryParameters m_params;

    private pDefaultQueryParameters m_params_body;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why putValue() removes an entry
     * when given null.
     */
    private final ConcurrentHashMap<String, Object> m_values = new ConcurrentHashMap<String, Object>();

    /**
     * Guarded by its own monitor, not by the message's.
     */
    private final ArrayList<String[]> m_response_headers = new ArrayList<String[]>();

    /**
     * A request p_method for p_uri ("/a/b?x=1", or absolute as "http://host/a/b?x=1") received on
     * p_connection (null for none).
     */
    protected pHTTPMessage_Request(pHTTPServerConnection p_connection, String p_method, String p_uri) {
        m_connection = p_connection;
        m_method = p_method;
        String i_uri = p_uri;
        int i_pos = i_uri.indexOf("://");
        if (i_pos > 0 && i_pos < i_uri.indexOf('/')) {
            int i_start = i_uri.indexOf('/', i_pos + 3);
            i_uri = (i_start < 0) ? "/" : i_uri.substring(i_start);
        }
        // The fragment is cut first, so it never ends up in the query.
        i_pos = i_uri.indexOf('#');
        if (i_pos >= 0) {
            i_uri = i_uri.substring(0, i_pos);
        }
        i_pos = i_uri.indexOf('?');
        String i_path = (i_pos >= 0) ? i_uri.substring(0, i_pos) : i_uri;
        m_query = (i_pos >= 0) ? i_uri.substring(i_pos + 1) : null;
        // A path without a leading '/' gets one, so "a/b" becomes "/a/b".
        m_path_raw = normalize(i_path.startsWith("/") ? i_path : "/".concat(i_path));
        // Normalizing again after decoding resolves segments that only appear once decoded.
        // "/a/%2e%2e/b" has no "/." raw, so it stays as it is, but decoded it is "/a/../b", which
        // gives "/b".
        m_path = normalize(decodePath(m_path_raw));
    }

    /**
     * p_path with "." and ".." segments resolved ("/a/./b/../c" gives "/a/c"); ".." never climbs
     * above "/".
     */
    private static String normalize(String p_path) {
        // Every dot segment contains "/.", so a path without it cannot change.
        if (p_path.indexOf("/.") < 0) {
            return p_path;
        }
        ArrayList<String> i_segments = new ArrayList<String>();
        // The limit -1 keeps trailing empty strings, so a trailing '/' survives. Index 0 holds the
        // empty text before the leading '/', and the loop starts at 1 to skip it.
        String[] i_parts = p_path.split("/", -1);
        for (int i = 1; i < i_parts.length; i++) {
            String i_part = i_parts[i];
            if (i_part.equals("..")) {
                // A ".." at the top is dropped, so the path never climbs above "/".
                if (!i_segments.isEmpty()) {
                    i_segments.remove(i_segments.size() - 1);
                }
                // A final ".." or "." leaves an empty last segment, so the result ends with '/'.
                // For example, "/a/b/.." gives [a, ""], which becomes "/a/".
                if (i == i_parts.length - 1) {
                    i_segments.add("");
                }
            } else if (i_part.equals(".")) {
                if (i == i_parts.length - 1) {
                    i_segments.add("");
                }
            } else {
                i_segments.add(i_part);
            }
        }
        // With no segments the join is empty, so the result is "/".
        return "/".concat(String.join("/", i_segments));
    }

    /**
     * Decodes the "%xx" escapes of p_path as UTF-8 ('+' stays as it is); a malformed escape is
     * kept as it stands.
     */
    private static String decodePath(String p_path) {
        if (p_path.indexOf('%') < 0) {
            return p_path;
        }
        ByteArrayOutputStream i_bytes = new ByteArrayOutputStream(p_path.length());
        for (int i = 0, i_len = p_path.length(); i < i_len; i++) {
            char c = p_path.charAt(i);
            // A '%' counts as an escape only when hex digits follow it. Each escape gives one
            // byte, so "%C3%A9" becomes one character when the whole buffer is decoded at the end.
            if (c == '%' && i + 2 < i_len && Character.digit(p_path.charAt(i + 1), 16) >= 0 && Character.digit(p_path.charAt(i + 2), 16) >= 0) {
                i_bytes.write(Integer.parseInt(p_path.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are written as UTF-8 bytes so that they combine with the
                // escaped bytes in the single decode.
                byte[] i_char = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                i_bytes.write(i_char, 0, i_char.length);
            }
        }
        return new String(i_bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public pHTTPServerConnection getHTTPServerConnection() {
        return m_connection;
    }

    public String getMethod() {
        return m_method;
    }

    /**
     * Whether the method is one of p_methods.
     */
    public boolean isMethod(String... p_methods) {
        for (String i_method : p_methods) {
            // The comparison is exact and case sensitive.
            if (m_method.equals(i_method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path, "%xx" escapes decoded ("/a b/c.jpg").
     */
    public String getPath() {
        return m_path;
    }

    /**
     * The encoded query (without '?'), or null when the URI has none.
     */
    public String getQuery() {
        return m_query;
    }

    /**
     * The encoded path and query ("/a%20b/c?x=1"), dot segments resolved.
     */
    public String getCanonicalURI() {
        // The raw path keeps escapes as received, while its dot segments are already resolved.
        return (m_query != null) ? m_path_raw + '?' + m_query : m_path_raw;
    }

    public String getProtocol() {
        return m_protocol;
    }

    /**
     * This is package-private, so only code in this package replaces the default "HTTP/1.1".
     */
    void setProtocol(String p_protocol) {
        m_protocol = p_protocol;
    }

    private synchronized pDefaultQueryParameters getParameters() {
        // The parameters are created on first use and cached; the lock makes concurrent first
        // calls share one instance.
        if (m_params == null) {
            m_params = new pDefaultQueryParameters(m_query);
        }
        return m_params;
    }

    /**
     * The parameters of an "application/x-www-form-urlencoded" body (none for another body).
     */
    private synchronized pDefaultQueryParameters getBodyParameters() {
        if (m_params_body == null) {
            byte[] i_content = getContent();
            String i_type = getHeaderValue(LHEADER_NAME_CONTENT_TYPE);
            // The type test ignores case and leading blanks and allows parameters after the type.
            // Any other type, or no content, builds the set from null. The result is cached, so
            // content set after the first call is not seen.
            boolean i_form = i_type != null && i_type.trim().toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
            m_params_body = new pDefaultQueryParameters((i_form && i_content != null) ? new String(i_content, getBodyCharset(i_type)) : null);
        }
        return m_params_body;
    }

    private static Charset getBodyCharset(String p_type) {
        int i_pos = p_type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (i_pos >= 0) {
            // For `...; charset="UTF-16"; x=y`, the text after "charset=" is cut at ';' and its
            // quotes and blanks are removed, giving UTF-16.
            String i_name = p_type.substring(i_pos + "charset=".length()).split(";")[0].replace("\"", "").trim();
            try {
                // Charset.forName throws IllegalArgumentException subclasses for illegal or
                // unsupported names; these are caught here.
                return Charset.forName(i_name);
            } catch (RuntimeException ex) {
                // an unknown charset: UTF-8 applies
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The value of the URL query parameter p_name ("" when it has no value), or null.
     */
    public String getQueryParameter(String p_name) {
        return getParameters().getQueryParameter(p_name, null);
    }

    public String getQueryParameter(String p_name, String p_default) {
        return getParameters().getQueryParameter(p_name, p_default);
    }

    public int getQueryParameterCount() {
        return getParameters().getQueryParameterCount();
    }

    public String getQueryParameterName(int p_index) {
        return getParameters().getQueryParameterName(p_index);
    }

    /**
     * A copy of the URL query parameters, which the caller may change.
     */
    public pQueryParameters getQueryParameters() {
        // Builds a new object on each call, independent of the cached one that the other query
        // methods use.
        return new pDefaultQueryParameters(m_query);
    }

    /**
     * Whether the URL query parameter p_name (p_default when it is missing) equals p_value.
     */
    public boolean queryParameterEquals(String p_name, String p_default, String p_value) {
        // Objects.equals treats two nulls as equal, so a missing parameter with a null default
        // equals a null p_value.
        return Objects.equals(getQueryParameter(p_name, p_default), p_value);
    }

    /**
     * The value of the body parameter p_name (form body), or null.
     */
    public String getBody_QueryParameter(String p_name) {
        return getBodyParameters().getQueryParameter(p_name, null);
    }

    public String getBody_QueryParameter(String p_name, String p_default) {
        return getBodyParameters().getQueryParameter(p_name, p_default);
    }

    public int getBody_QueryParameterCount() {
        return getBodyParameters().getQueryParameterCount();
    }

    public String getBody_QueryParameterName(int p_index) {
        return getBodyParameters().getQueryParameterName(p_index);
    }

    /**
     * The value of the cookie p_name, or p_default.
     */
    public String getHeader_Cookie(String p_name, String p_default) {
        // Every Cookie header is searched in order, and each one pair by pair at ';'. The first
        // pair whose trimmed name equals p_name exactly wins. A pair without '=', or with nothing
        // before it, is skipped.
        for (int i = 0, i_len = getHeaderCount(); i < i_len; i++) {
            if (!getHeaderName(i).equalsIgnoreCase(LHEADER_NAME_COOKIE)) {
                continue;
            }
            for (String i_cookie : getHeaderValue(i).split(";")) {
                int i_pos = i_cookie.indexOf('=');
                if (i_pos > 0 && i_cookie.substring(0, i_pos).trim().equals(p_name)) {
                    String i_value = i_cookie.substring(i_pos + 1).trim();
                    // One pair of enclosing quotes is removed, so sid="abc" gives abc.
                    if (i_value.length() >= 2 && i_value.startsWith("\"") && i_value.endsWith("\"")) {
                        i_value = i_value.substring(1, i_value.length() - 1);
                    }
                    return i_value;
                }
            }
        }
        return p_default;
    }

    /**
     * The weights of the values of the header p_name (an Accept header).
     */
    public pAcceptSet getAcceptSet(String p_name) {
        return new pAcceptSet(getHeaderValue(p_name));
    }

    /**
     * The IP address of the client ("192.168.1.20"), or null when the request came on no
     * connection.
     */
    public String getRemoteHost() {
        InetSocketAddress i_address = (m_connection != null) ? m_connection.getRemoteInetSocketAddress() : null;
        return (i_address != null) ? pInetAddressUtil.toString(i_address.getAddress()) : null;
    }

    /**
     * Whether the client runs on this machine: its address is a loopback address or one of this
     * machine's own addresses.
     */
    public boolean isRemoteHostLocalhost() {
        InetSocketAddress i_address = (m_connection != null) ? m_connection.getRemoteInetSocketAddress() : null;
        InetAddress i_inet = (i_address != null) ? i_address.getAddress() : null;
        if (i_inet == null) {
            return false;
        }
        if (i_inet.isLoopbackAddress() || i_inet.isAnyLocalAddress()) {
            return true;
        }
        try {
            // getByInetAddress returns the interface an address is bound to on this machine, or
            // null when there is none. Failures such as SocketException count as not local.
            return NetworkInterface.getByInetAddress(i_inet) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The value p_name that a handler attached to this request, or null.
     */
    public Object getValue(CharSequence p_name) {
        // toString() lets any CharSequence serve as the key; a null name throws, as
        // ConcurrentHashMap does.
        return m_values.get(p_name.toString());
    }

    /**
     * Attaches p_value under p_name (null removes it) and returns the previous value.
     */
    public Object putValue(String p_name, Object p_value) {
        return (p_value == null) ? m_values.remove(p_name) : m_values.put(p_name, p_value);
    }

    /**
     * Hands the values attached to this request, and the headers that p_request lacks, to
     * p_request, a request made on behalf of the same client.
     */
    public void copyValues(pDefaultHTTPMessage_Request p_request) {
        for (Map.Entry<String, Object> i_entry : m_values.entrySet()) {
            // The same objects are shared, not copied, and values of the same name in p_request
            // are overwritten.
            p_request.putValue(i_entry.getKey(), i_entry.getValue());
        }
        for (int i = 0, i_len = getHeaderCount(); i < i_len; i++) {
            // Once the first header of a name is copied, p_request has it, so later headers of
            // that name are skipped.
            if (p_request.getHeaderValue(getHeaderName(i)) == null) {
                p_request.addHeaderValue(getHeaderName(i), getHeaderValue(i));
            }
        }
    }

    /**
     * Asks for the header p_name: p_value on the response sent to this request, whatever handler
     * makes it (e.g. the cookie of a user session opened on the way).
     */
    public void addResponseHeader(String p_name, String p_value) {
        synchronized (m_response_headers) {
            m_response_headers.add(new String[] { p_name, p_value });
        }
    }

    /**
     * The headers asked for with addResponseHeader.
     */
    public String[][] getResponseHeaders() {
        synchronized (m_response_headers) {
            // A new outer array is returned, so later additions do not change it; the inner arrays
            // are shared.
            return m_response_headers.toArray(new String[m_response_headers.size()][]);
        }
    }

    /**
     * The request line and the headers.
     */
    @Override
    public String toString() {
        StringBuilder i_result = new StringBuilder();
        // The request line uses the encoded canonical URI, not the decoded path.
        i_result.append(m_method).append(' ').append(getCanonicalURI()).append(' ').append(m_protocol).append('\n');
        appendHeaders(i_result);
        return i_result.toString();
    }
}
