/*
 * Parses a request's Content-Type header into MIME type and charset, and answers conditional
 * requests by comparing If-Modified-Since with an object's last change time. isNotModified
 * decides, notModified builds the 304 with Last-Modified and an optional Content-Type, and
 * setLastModified stamps full answers. handleLastModified chains the first two. One shared RFC
 * 1123 formatter both renders and parses every header date. The package-private helpers are also
 * called by the byte and file handlers in this package.
 */
package tv.selridor.ptools.net.http.server.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Reads and answers headers: the content type of a request, and conditional requests
 * (If-Modified-Since) against the time an object last changed.
 */
public class pHTTPMessageHeaderUtil {
    /**
     * A Content-Type value split into its MIME type and its charset: "text/html; charset=UTF-8".
     */
    public static class pContentType {
        /**
         * The lower-cased part before the first ';', e.g. "text/html" from "Text/HTML;
         * charset=UTF-8".
         */
        private final String m_mime;

        /**
         * The charset name with its quotes removed, or null when no charset parameter is present.
         */
        private final String m_charset;

        public pContentType(String p_value) {
            // Splits on every ';', so part 0 is the type and the rest are parameters; a value with
            // no ';' gives a type only.
            String[] i_parts = p_value.split(";");
            m_mime = i_parts[0].trim().toLowerCase(Locale.ROOT);
            String i_charset = null;
            for (int i = 1; i < i_parts.length; i++) {
                String i_param = i_parts[i].trim();
                // Matches the parameter name without regard to case, so "Charset=utf-8" counts
                // too; if charset appears twice, the last one wins because the loop keeps
                // overwriting.
                if (i_param.regionMatches(true, 0, "charset=", 0, "charset=".length())) {
                    // Removes every double quote, so charset="UTF-8" yields UTF-8.
                    i_charset = i_param.substring("charset=".length()).replace("\"", "").trim();
                }
            }
            m_charset = i_charset;
        }

        /**
         * The MIME type in lower case, without parameters ("text/html").
         */
        public String getMIMEType() {
            return m_mime;
        }

        /**
         * The charset named, or null.
         */
        public String getCharset() {
            return m_charset;
        }

        /**
         * The charset named, or p_default when none is named or it is unknown.
         */
        public Charset getCharset(Charset p_default) {
            // Charset.forName throws unchecked exceptions for an illegal or unsupported name;
            // catching RuntimeException turns both into the fallback.
            try {
                return (m_charset != null) ? Charset.forName(m_charset) : p_default;
            } catch (RuntimeException ex) {
                return p_default;
            }
        }

        @Override
        public String toString() {
            // Always quotes the charset, so a parsed "text/html; charset=UTF-8" prints as
            // text/html; charset="UTF-8"; any other parameters are dropped.
            return (m_charset != null) ? m_mime + "; charset=\"" + m_charset + '"' : m_mime;
        }
    }

    /**
     * Shared by every caller; it formats Last-Modified and parses If-Modified-Since.
     */
    private static final pRFC1123DateFormat FORMAT_DATE = new pRFC1123DateFormat();

    private pHTTPMessageHeaderUtil() {
    }

    /**
     * The content type of the request's body, or null when it has none.
     */
    public static pContentType getHeader_ContentType(pHTTPMessage_Request p_request) {
        String i_value = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE);
        // A blank header counts as absent, so the parser never sees an empty value.
        return (i_value != null && !i_value.trim().isEmpty()) ? new pContentType(i_value) : null;
    }

    /**
     * The MIME type of the request's body ("application/json"), or null.
     */
    public static String getHeader_MIMEType(pHTTPMessage_Request p_request) {
        pContentType i_type = getHeader_ContentType(p_request);
        return (i_type != null) ? i_type.getMIMEType() : null;
    }

    /**
     * The charset that the Content-Type value p_type names, else UTF-8.
     */
    static Charset getCharset(String p_type) {
        // UTF-8 is the result both for a missing value and for a charset that is missing or
        // unknown.
        return (p_type != null) ? new pContentType(p_type).getCharset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    /**
     * The time that a response about p_target gives as Last-Modified: the time of its last change.
     */
    public static long lastModified(pHTTPMessage_Request p_request, pHasLastModified p_target) {
        return p_target.lastModified();
    }

    /**
     * Whether the client holds a copy of what changed last at p_lastmodified (its If-Modified-Since
     * is not older, to the second).
     */
    static boolean isNotModified(pHTTPMessage_Request p_request, long p_lastmodified) {
        // A time of 0 or less means no known change time, so the full answer is always sent.
        if (p_lastmodified <= 0L) {
            return false;
        }
        long i_since = FORMAT_DATE.parse(p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_IF_MODIFIED_SINCE));
        // Compares whole seconds because header dates carry no milliseconds. A change at 10500 ms
        // against an If-Modified-Since of 10000 ms gives 10 <= 10, so not modified. A negative
        // parsed value counts as no condition.
        return i_since >= 0L && p_lastmodified / 1000L <= i_since / 1000L;
    }

    /**
     * A "304 Not Modified" response of type p_type when the client's copy of p_target is current,
     * else null (the caller answers in full).
     */
    public static pHTTPMessage_Response handleLastModified(pHTTPMessage_Request p_request, pHasLastModified p_target, String p_type) {
        long i_lastmodified = p_target.lastModified();
        if (!isNotModified(p_request, i_lastmodified)) {
            return null;
        }
        // Passes the time that was just compared, so the 304 carries that same Last-Modified.
        return notModified(i_lastmodified, p_type);
    }

    /**
     * Builds a new 304 on each call. Its callers here reach it only after isNotModified accepted a
     * positive time, so Last-Modified is always present.
     */
    static pHTTPMessage_Response notModified(long p_lastmodified, String p_type) {
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(304, "Not Modified");
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, FORMAT_DATE.format(p_lastmodified));
        if (p_type != null) {
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, p_type);
        }
        return i_response;
    }

    /**
     * Sets the Last-Modified header of p_response (nothing for a time of 0 or less).
     */
    static void setLastModified(pHTTPMessage_Response p_response, long p_lastmodified) {
        // Skips the header for 0 or less, which callers pass to mean no known time.
        if (p_lastmodified > 0L) {
            p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_LAST_MODIFIED, FORMAT_DATE.format(p_lastmodified));
        }
    }
}
