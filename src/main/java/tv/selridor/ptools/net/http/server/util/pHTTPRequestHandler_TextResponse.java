/*
 * Wraps a fixed text as a handler and offers the static handle so other handlers can send
 * generated text the same way. Both turn the text into bytes and leave the status, the 304 check
 * and the headers to pHTTPRequestHandler_ByteResponse.
 */
package tv.selridor.ptools.net.http.server.util;

import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Answers with a fixed text of a given type, encoded in the charset that the type names (UTF-8
 * when it names none).
 */
public class pHTTPRequestHandler_TextResponse extends pAbstractHTTPRequestHandler implements pHasLastModified {
    private final String m_type;

    private final String m_text;

    private final long m_lastmodified;

    /**
     * Plain text.
     */
    public pHTTPRequestHandler_TextResponse(String p_text) {
        // The type names UTF-8, matching the charset that getBytes will use.
        this("text/plain; charset=\"UTF-8\"", p_text, 0L);
    }

    public pHTTPRequestHandler_TextResponse(String p_type, String p_text) {
        this(p_type, p_text, 0L);
    }

    /**
     * p_lastmodified is the time of the text (ms), 0 for none.
     */
    public pHTTPRequestHandler_TextResponse(String p_type, String p_text, long p_lastmodified) {
        m_type = p_type;
        m_text = p_text;
        m_lastmodified = p_lastmodified;
    }

    public String getText() {
        return m_text;
    }

    /**
     * Exposes, through pHasLastModified, the same time the responses carry.
     */
    public long lastModified() {
        return m_lastmodified;
    }

    @Override
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) {
        return handle(p_request, m_type, m_text, m_lastmodified);
    }

    /**
     * "200 OK" with p_text of type p_type and Last-Modified p_lastmodified (none for 0), or
     * "304 Not Modified" when the client's copy is as new.
     */
    public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_type, String p_text, long p_lastmodified) {
        // The charset comes from the charset parameter of the type, so the bytes match what the
        // header announces; p_text must not be null.
        return pHTTPRequestHandler_ByteResponse.handle(p_request, p_type, p_text.getBytes(pHTTPMessageHeaderUtil.getCharset(p_type)), p_lastmodified);
    }
}
