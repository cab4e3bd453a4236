/*
 * Adds entity tags to 200 responses for matching, cacheable requests. handle hashes the response
 * body, answers 304 with the tag when the client's If-None-Match already holds it, and otherwise
 * returns a modifiable response with the tag set. Subclasses turn it on by overriding isCacheable,
 * which refuses every request here.
 */
package tv.selridor.fwrk.media.library;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;

/**
 * Lets clients keep the pages and files answered to the requests whose path matches a pattern:
 * when isCacheable() accepts the request, an answer held in memory gets an entity tag (a digest
 * of its content), and a request that already holds that tag (If-None-Match) gets "304 Not
 * Modified" without the content.
 */
public class pFileResources extends pHTTPResponseHandler {
    private final Pattern m_pattern;

    /**
     * @param p_regex the paths of the requests whose answers are handled
     */
    public pFileResources(String p_regex) {
        // Compiled once; handle calls matches(), so the regex has to cover the whole URI, not just
        // a part of it.
        m_pattern = Pattern.compile(p_regex);
    }

    /**
     * Whether the client may keep the answer to p_request; none may by default.
     */
    protected boolean isCacheable(pHTTPMessage_Request p_request) {
        return false;
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_uri, pHTTPMessage_Response p_response) {
        // Anything other than a 200 response to a matching, cacheable request passes through
        // untouched.
        if (p_response == null || p_response.getCode() != 200 || p_uri == null || !m_pattern.matcher(p_uri).matches() || !isCacheable(p_request)) {
            return p_response;
        }
        byte[] i_content = p_response.getContent();
        if (i_content == null) {
            return p_response;
        }
        String i_etag;
        try {
            byte[] i_digest = MessageDigest.getInstance("SHA-256").digest(i_content);
            // Only the first 16 of the 32 digest bytes are used, giving 32 hex digits wrapped in
            // double quotes.
            i_etag = '"' + HexFormat.of().formatHex(i_digest, 0, 16) + '"';
        } catch (NoSuchAlgorithmException ex) {
            return p_response;
        }
        String i_match = p_request.getHeaderValue("if-none-match");
        // A substring test, so a header listing several tags, or one with a W/ prefix, still
        // matches.
        if (i_match != null && i_match.contains(i_etag)) {
            pHTTPMessage_Response i_response = new pHTTPMessage_Response(304, "Not Modified");
            i_response.setHeaderValue("etag", i_etag);
            return i_response;
        }
        pHTTPMessage_Response i_response = p_response.getModifiable();
        i_response.setHeaderValue("etag", i_etag);
        return i_response;
    }
}
