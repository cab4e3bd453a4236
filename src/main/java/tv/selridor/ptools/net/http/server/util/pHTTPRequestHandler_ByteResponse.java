/*
 * Serves an in-memory byte array as a conditional response. An instance keeps the type, bytes and
 * time and passes them to the static handle(), which the file handler also calls for cached files.
 * handle() first asks pHTTPMessageHeaderUtil whether the client's copy is current and returns a
 * 304 if so. Otherwise it builds a 200 with the bytes, the type if one is given, and Last-Modified
 * if the time is positive.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Answers with fixed bytes of a given type, modified at a given time (also used as a cached page).
 */
public class pHTTPRequestHandler_ByteResponse extends pAbstractHTTPRequestHandler implements pHasLastModified {
    private final String m_type;

    private final byte[] m_bytes;

    /**
     * Zero turns off both Last-Modified and 304 answers, because the header helpers ignore times
     * of 0 or less.
     */
    private final long m_lastmodified;

    /**
     * p_lastmodified is the time of the content (ms), 0 for none.
     */
    public pHTTPRequestHandler_ByteResponse(String p_type, byte[] p_bytes, long p_lastmodified) {
        m_type = p_type;
        // Keeps the array reference itself, so every response is built from this same array.
        m_bytes = p_bytes;
        m_lastmodified = p_lastmodified;
    }

    public long lastModified() {
        return m_lastmodified;
    }

    @Override
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) {
        return handle(p_request, m_type, m_bytes, m_lastmodified);
    }

    /**
     * "200 OK" with p_bytes of type p_type and Last-Modified p_lastmodified (none for 0), or
     * "304 Not Modified" when the client's copy is as new.
     */
    public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_type, byte[] p_bytes, long p_lastmodified) {
        if (pHTTPMessageHeaderUtil.isNotModified(p_request, p_lastmodified)) {
            return pHTTPMessageHeaderUtil.notModified(p_lastmodified, p_type);
        }
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(200, "OK");
        i_response.setContent(p_bytes);
        if (p_type != null) {
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, p_type);
        }
        pHTTPMessageHeaderUtil.setLastModified(i_response, p_lastmodified);
        return i_response;
    }
}
