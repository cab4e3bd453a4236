/*
 * Holds an HTTP response for pHTTPServerConnection to write. It has a fixed code, a status text
 * that may change, the headers kept by pHTTPMessage, and one content. That content is either bytes
 * held by the superclass or a stream with its length held here; each setContent clears the other.
 * Shared constants carry m_constant, and getModifiable() then returns a copy made by the copy
 * constructor, so a handler that changes the copy leaves the shared instance as it was. After
 * writing, the connection calls closeContent() to close any stream.
 */
package tv.selridor.ptools.net.http.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP response: status code and text, headers, and content given as bytes, text, or a stream
 * (of known length or not). The RESPONSE_ constants are shared: handlers that change a response
 * work on getModifiable().
 */
public class pHTTPMessage_Response extends pHTTPMessage {
    /**
     * The constructor flag true marks these as shared instances; pHTTPServer.process() returns
     * RESPONSE_404 and RESPONSE_500 itself, so handlers that change a response start from
     * getModifiable().
     */
    public static final pHTTPMessage_Response RESPONSE_200 = new pHTTPMessage_Response(200, "OK", true);

    public static final pHTTPMessage_Response RESPONSE_401 = new pHTTPMessage_Response(401, "Unauthorized", true);

    public static final pHTTPMessage_Response RESPONSE_403 = new pHTTPMessage_Response(403, "Forbidden", true);

    /**
     * The same object as RESPONSE_403, so getModifiable() on either gives an independent copy.
     */
    public static final pHTTPMessage_Response RESPONSE_FORBIDDEN = RESPONSE_403;

    public static final pHTTPMessage_Response RESPONSE_404 = new pHTTPMessage_Response(404, "Not Found", true);

    /**
     * Same code and status as RESPONSE_404; its content and headers are set in the static block
     * below.
     */
    public static final pHTTPMessage_Response RESPONSE_404_JSON = new pHTTPMessage_Response(404, "Not Found", true);

    public static final pHTTPMessage_Response RESPONSE_METHOD_NOT_ALLOWED = new pHTTPMessage_Response(405, "Method Not Allowed", true);

    public static final pHTTPMessage_Response RESPONSE_CONFLICT = new pHTTPMessage_Response(409, "Conflict", true);

    public static final pHTTPMessage_Response RESPONSE_500 = new pHTTPMessage_Response(500, "Internal Server Error", true);

    static {
        // Runs after the field initializers above, in textual order; byte content also clears any
        // stream.
        RESPONSE_404_JSON.setContent("while(1);{}".getBytes(StandardCharsets.UTF_8));
        RESPONSE_404_JSON.setHeaderValue(LHEADER_NAME_CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
        RESPONSE_404_JSON.setHeaderValue(LHEADER_NAME_CACHE_CONTROL, "no-cache");
    }

    private final int m_code;

    private volatile String m_status;

    private volatile InputStream m_stream;

    /**
     * -1 means an unknown length; it is only read by getContentLength() while m_stream is set.
     */
    private volatile long m_stream_length = -1L;

    /**
     * True for shared instances: getModifiable() then copies instead of returning this. It is only
     * set through the private constructor and newConstant().
     */
    private volatile boolean m_constant;

    private pHTTPMessage_Response(int p_code, String p_status, boolean p_constant) {
        m_code = p_code;
        m_status = p_status;
        m_constant = p_constant;
    }

    public pHTTPMessage_Response(int p_code, String p_status) {
        this(p_code, p_status, false);
    }

    /**
     * A response with the text p_content (UTF-8, the type set apart).
     */
    public pHTTPMessage_Response(int p_code, String p_status, String p_content) {
        this(p_code, p_status, false);
        if (p_content != null) {
            setContent(p_content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A "200 OK" response with the plain text p_content (UTF-8).
     */
    public pHTTPMessage_Response(String p_content) {
        this(200, "OK", p_content);
        setHeaderValue(LHEADER_NAME_CONTENT_TYPE, "text/plain; charset=\"UTF-8\"");
    }

    /**
     * A copy of p_response (status, headers and content) that may be changed.
     */
    public pHTTPMessage_Response(pHTTPMessage_Response p_response) {
        // The copy is never constant, whatever the source is.
        this(p_response.m_code, p_response.m_status, false);
        for (int i = 0, i_len = p_response.getHeaderCount(); i < i_len; i++) {
            addHeaderValue(p_response.getHeaderName(i), p_response.getHeaderValue(i));
        }
        // setContent clears the stream fields, so the stream and its length are copied after it.
        // The stream object itself is shared between both responses, not reopened.
        setContent(p_response.getContent());
        m_stream = p_response.m_stream;
        m_stream_length = p_response.m_stream_length;
    }

    /**
     * A shared copy of p_response, like the RESPONSE_ constants: handlers change a copy of it.
     */
    public static pHTTPMessage_Response newConstant(pHTTPMessage_Response p_response) {
        pHTTPMessage_Response i_result = new pHTTPMessage_Response(p_response);
        // Set after the copy, because the copy constructor always makes a changeable response.
        i_result.m_constant = true;
        return i_result;
    }

    /**
     * This response, or a copy of it when it is a shared constant.
     */
    public pHTTPMessage_Response getModifiable() {
        // For RESPONSE_404 this gives a fresh 404 with the same headers and content; for a
        // response from a public constructor it gives the same object.
        return m_constant ? new pHTTPMessage_Response(this) : this;
    }

    public int getCode() {
        return m_code;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String p_status) {
        m_status = p_status;
    }

    /**
     * Sets the header p_name and returns this response.
     */
    public pHTTPMessage_Response addHeaderEntry(String p_name, String p_value) {
        setHeaderValue(p_name, p_value);
        return this;
    }

    public pHTTPMessage_Response addHeaderEntry(String p_name, long p_value) {
        return addHeaderEntry(p_name, Long.toString(p_value));
    }

    @Override
    public void setContent(byte[] p_content) {
        // Clearing the stream keeps one content at a time; setContent(null) thus leaves no
        // content, and getContentLength() gives 0.
        super.setContent(p_content);
        m_stream = null;
        m_stream_length = -1L;
    }

    /**
     * Content read from p_stream, p_length bytes (-1 when unknown: then it is sent until the
     * stream ends, in chunks); the stream is closed once sent.
     */
    public void setContent(InputStream p_stream, long p_length) {
        // Clears the bytes first, because getContentLength() and the writer look at the bytes
        // before the stream.
        super.setContent(null);
        m_stream = p_stream;
        m_stream_length = p_length;
    }

    public InputStream getContentStream() {
        return m_stream;
    }

    /**
     * The length of the content: of the bytes, of the stream (-1 when unknown), 0 for none.
     */
    public long getContentLength() {
        // Example: 11 bytes give 11. A stream of unknown length gives -1, which makes the writer
        // chunk the body or close the connection.
        byte[] i_content = getContent();
        if (i_content != null) {
            return i_content.length;
        }
        return (m_stream != null) ? m_stream_length : 0L;
    }

    /**
     * Closes the content stream of a response that is not sent.
     */
    public void closeContent() {
        // Read once into a local, so a concurrent setContent cannot swap the stream between the
        // check and close().
        InputStream i_stream = m_stream;
        if (i_stream != null) {
            try {
                i_stream.close();
            } catch (IOException ex) {
                // nothing more to release
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder i_result = new StringBuilder();
        // Only the status line and headers; the content is left out.
        i_result.append(m_code).append(' ').append(m_status).append('\n');
        appendHeaders(i_result);
        return i_result.toString();
    }
}
