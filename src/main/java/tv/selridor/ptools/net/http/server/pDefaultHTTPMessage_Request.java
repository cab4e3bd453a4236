/*
 * Gives the server's request type two request filters and static user-agent tests. The exact
 * filter accepts only a decoded path equal to its URI. The file-name filter accepts paths that
 * start with a prefix and, when an extension is given, end with it in any case. Each user-agent
 * test looks for fixed substrings in the User-Agent header and returns false when that header is
 * missing.
 */
package tv.selridor.ptools.net.http.server;

import tv.selridor.ptools.util.pHasValues;

/**
 * The request that the server builds for each message it receives; also a request that a handler
 * makes itself on behalf of a client (same connection, another URI). Holds the request filters
 * that handler sets match requests with, and the tests of the client's user agent.
 */
public class pDefaultHTTPMessage_Request extends pHTTPMessage_Request implements pHasValues {
    /**
     * Tells whether a request is one for the handler it is registered with.
     */
    public interface pHTTPMessage_RequestFilter {
        public boolean accept(pHTTPMessage_Request p_request);
    }

    /**
     * Accepts the requests for one path ("/login"), whatever their query.
     */
    public static class pDefaultHTTPMessage_RequestFilter implements pHTTPMessage_RequestFilter {
        private final String m_uri;

        public pDefaultHTTPMessage_RequestFilter(String p_uri) {
            m_uri = p_uri;
        }

        public String getURI() {
            return m_uri;
        }

        public boolean accept(pHTTPMessage_Request p_request) {
            // The test compares getPath(), the decoded path without its query, so "/login?x=1"
            // matches "/login"; the comparison is case sensitive.
            return m_uri.equals(p_request.getPath());
        }

        @Override
        public String toString() {
            return m_uri;
        }
    }

    /**
     * Accepts the requests for the files below a path prefix ("/resources/"), optionally only
     * those with a given ending (".js", compared ignoring case).
     */
    public static class pDefaultHTTPMessage_RequestFilter_Filename implements pHTTPMessage_RequestFilter {
        private final String m_prefix;

        private final String m_extension;

        /**
         * p_extension null accepts any file name.
         */
        public pDefaultHTTPMessage_RequestFilter_Filename(String p_prefix, String p_extension) {
            m_prefix = p_prefix;
            m_extension = p_extension;
        }

        public String getPrefix() {
            return m_prefix;
        }

        public boolean accept(pHTTPMessage_Request p_request) {
            String i_path = p_request.getPath();
            // The prefix test is case sensitive, unlike the extension test.
            if (!i_path.startsWith(m_prefix)) {
                return false;
            }
            // regionMatches compares only the last extension-length characters. For
            // "/resources/app.JS" (17 chars) with ".js", the region starts at 14 and matches. A
            // path shorter than the extension gives a negative start, and regionMatches then
            // returns false.
            return m_extension == null || i_path.regionMatches(true, i_path.length() - m_extension.length(), m_extension, 0, m_extension.length());
        }

        @Override
        public String toString() {
            return (m_extension != null) ? m_prefix + '*' + m_extension : m_prefix + '*';
        }
    }

    /**
     * A request p_method for p_uri made on p_connection.
     */
    public pDefaultHTTPMessage_Request(pHTTPServerConnection p_connection, String p_method, String p_uri) {
        super(p_connection, p_method, p_uri);
    }

    private static boolean userAgentContains(pHTTPMessage_Request p_request, String p_text) {
        // Only the first User-Agent header is read, found by name without regard to case.
        String i_agent = p_request.getHeaderValue(LHEADER_NAME_USER_AGENT);
        return i_agent != null && i_agent.contains(p_text);
    }

    public static boolean userAgentIsIPhone(pHTTPMessage_Request p_request) {
        return userAgentContains(p_request, "iPhone") || userAgentContains(p_request, "iPod");
    }

    public static boolean userAgentIsIPAD(pHTTPMessage_Request p_request) {
        return userAgentContains(p_request, "iPad");
    }

    /**
     * Whether the client is an iPhone, iPod or iPad (also an iPad that presents itself as a Mac
     * with a touch screen, "Macintosh ... Mobile/").
     */
    public static boolean userAgentIsIOS(pHTTPMessage_Request p_request) {
        // The last test needs both substrings in the same header, so a desktop agent without
        // "Mobile/" does not count.
        return userAgentIsIPhone(p_request) || userAgentIsIPAD(p_request) || (userAgentContains(p_request, "Macintosh") && userAgentContains(p_request, "Mobile/"));
    }
}
