/*
 * Serves one socket on a pool thread. run() loops reading a request line, headers and body into a
 * pDefaultHTTPMessage_Request, asks the server for the response, writes it and traces the access,
 * until the connection should close. Reading is bounded by line length, header count and body
 * size, answering 400, 431 or 413 before closing. I/O errors, including the idle timeout, end the
 * loop silently. The finally block always closes the socket and tells the server.
 */
package tv.selridor.ptools.net.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import tv.selridor.ptools.net.util.pRFC1123DateFormat;

/**
 * A connection of a client to the pHTTPServer: reads its requests one after the other, hands
 * each to the server and writes the response (with Content-Length, or in chunks when the length
 * of a streamed content is not known), until the client or the response closes it or it stays
 * idle too long.
 */
public class pHTTPServerConnection implements Runnable {
    /**
     * Applies to every read of a request, headers and body included, not only to the wait between
     * requests.
     */
    private static final int TIMEOUT_IDLE_MS = 30000;

    /**
     * Counts raw bytes, not characters, since readLine() measures the undecoded line.
     */
    private static final int MAX_LINE = 16384;

    private static final int MAX_HEADERS = 200;

    /**
     * 256 MiB, the limit for both a Content-Length body and the sum of chunks.
     */
    private static final long MAX_BODY = 256L * 1024L * 1024L;

    private static final pRFC1123DateFormat FORMAT_DATE = new pRFC1123DateFormat();

    private final pHTTPServer m_server;

    private final Socket m_socket;

    private final InetSocketAddress m_remote;

    pHTTPServerConnection(pHTTPServer p_server, Socket p_socket) {
        m_server = p_server;
        m_socket = p_socket;
        // Taken once at accept, so it stays readable after the socket closes.
        m_remote = (InetSocketAddress) p_socket.getRemoteSocketAddress();
    }

    public pHTTPServer getHTTPServer() {
        return m_server;
    }

    /**
     * The address and port of the client.
     */
    public InetSocketAddress getRemoteInetSocketAddress() {
        return m_remote;
    }

    void close() {
        try {
            m_socket.close();
        } catch (IOException ex) {
            // closed already
        }
    }

    @Override
    public void run() {
        try {
            // Buffered so readLine() can read one byte at a time without a system call per byte.
            InputStream i_in = new BufferedInputStream(m_socket.getInputStream(), 8192);
            OutputStream i_out = new BufferedOutputStream(m_socket.getOutputStream(), 65536);
            boolean i_keep_alive = true;
            // m_server.isRunning() lets stop() end connections between requests.
            while (i_keep_alive && m_server.isRunning()) {
                // Set again every round because it is cleared to 0 before writing.
                m_socket.setSoTimeout(TIMEOUT_IDLE_MS);
                String i_line = readLine(i_in);
                if (i_line == null) {
                    break;
                }
                // Blank lines before a request line are skipped.
                if (i_line.isEmpty()) {
                    continue;
                }
                // Example: "GET /a HTTP/1.1" gives three parts. A target with a space, or a
                // missing version, gives another count and a 400.
                String[] i_parts = i_line.split(" ");
                if (i_parts.length != 3 || !i_parts[2].startsWith("HTTP/")) {
                    writeError(i_out, 400, "Bad Request");
                    break;
                }
                pDefaultHTTPMessage_Request i_request = new pDefaultHTTPMessage_Request(this, i_parts[0], i_parts[1]);
                i_request.setProtocol(i_parts[2]);
                if (!readHeaders(i_in, i_request)) {
                    writeError(i_out, 431, "Request Header Fields Too Large");
                    break;
                }
                if (!readBody(i_in, i_out, i_request)) {
                    writeError(i_out, 413, "Payload Too Large");
                    break;
                }
                String i_connection = i_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONNECTION);
                // HTTP/1.0 keeps the connection only when asked with keep-alive; other versions
                // keep it unless asked to close. Example: HTTP/1.1 with no Connection header keeps
                // it.
                i_keep_alive = i_parts[2].equals("HTTP/1.0") ? "keep-alive".equalsIgnoreCase(i_connection) : !"close".equalsIgnoreCase(i_connection);
                pHTTPMessage_Response i_response = m_server.process(i_request);
                m_socket.setSoTimeout(0);
                // write() may turn keep-alive off: an unknown length that cannot be chunked
                // (HTTP/1.0) ends the body by closing.
                i_keep_alive = write(i_out, i_request, i_response, i_keep_alive);
                // Traced after the write, so an IOException while writing skips the trace line.
                m_server.traceAccess(this, i_request, i_response);
            }
        } catch (IOException ex) {
            // the client went away, or stayed idle: the connection ends
        } finally {
            // Runs on every exit: normal end, error answer, idle timeout or socket closed by
            // stop().
            close();
            m_server.closed(this);
        }
    }

    /**
     * A line without its CRLF; null at the end of the stream.
     */
    private static String readLine(InputStream p_in) throws IOException {
        ByteArrayOutputStream i_line = new ByteArrayOutputStream(128);
        int c;
        while ((c = p_in.read()) >= 0) {
            if (c == '\n') {
                byte[] i_bytes = i_line.toByteArray();
                // Drops a trailing CR, so both CRLF and a bare LF end a line; the bytes are
                // decoded as UTF-8.
                int i_len = (i_bytes.length > 0 && i_bytes[i_bytes.length - 1] == '\r') ? i_bytes.length - 1 : i_bytes.length;
                return new String(i_bytes, 0, i_len, StandardCharsets.UTF_8);
            }
            // Checked before appending: a line over MAX_LINE bytes throws, which ends the
            // connection through run()'s catch.
            if (i_line.size() >= MAX_LINE) {
                throw new IOException("Line too long");
            }
            i_line.write(c);
        }
        // A last line without LF is still returned; only an end of stream with nothing read gives
        // null.
        return (i_line.size() > 0) ? i_line.toString(StandardCharsets.UTF_8) : null;
    }

    private static boolean readHeaders(InputStream p_in, pHTTPMessage_Request p_request) throws IOException {
        String i_line;
        int n = 0;
        while ((i_line = readLine(p_in)) != null && !i_line.isEmpty()) {
            if (++n > MAX_HEADERS) {
                return false;
            }
            int i_pos = i_line.indexOf(':');
            // Lines without a colon, or starting with one, are ignored; name and value are
            // trimmed.
            if (i_pos > 0) {
                p_request.addHeaderValue(i_line.substring(0, i_pos).trim(), i_line.substring(i_pos + 1).trim());
            }
        }
        // An end of stream inside the headers ends the connection through the EOFException.
        if (i_line == null) {
            throw new EOFException();
        }
        return true;
    }

    /**
     * Reads the body given by Content-Length or sent in chunks; false when it is too large.
     */
    private static boolean readBody(InputStream p_in, OutputStream p_out, pHTTPMessage_Request p_request) throws IOException {
        String i_encoding = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_TRANSFER_ENCODING);
        String i_length = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_LENGTH);
        // Chunked wins when both headers are sent, since the length is then never parsed.
        boolean i_chunked = i_encoding != null && i_encoding.toLowerCase(Locale.ROOT).contains("chunked");
        if (!i_chunked && i_length == null) {
            return true;
        }
        long i_size = -1L;
        if (!i_chunked) {
            try {
                i_size = Long.parseLong(i_length.trim());
            } catch (NumberFormatException ex) {
                return false;
            }
            // A negative length, one over 256 MiB or one that cannot be parsed all give the 413
            // answer.
            if (i_size > MAX_BODY || i_size < 0) {
                return false;
            }
            if (i_size == 0) {
                return true;
            }
        }
        // Sent only when a body will be read, so a client waiting for it goes on sending; a zero
        // length has already returned.
        if ("100-continue".equalsIgnoreCase(p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_EXPECT))) {
            p_out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            p_out.flush();
        }
        if (!i_chunked) {
            // The int cast keeps the value, because i_size is at most MAX_BODY, below
            // Integer.MAX_VALUE.
            byte[] i_body = new byte[(int) i_size];
            readFully(p_in, i_body, (int) i_size);
            p_request.setContent(i_body);
            return true;
        }
        ByteArrayOutputStream i_body = new ByteArrayOutputStream();
        while (true) {
            String i_line = readLine(p_in);
            if (i_line == null) {
                throw new EOFException();
            }
            // Chunk extensions after ';' are ignored; the size is hexadecimal, e.g. "1a" is 26
            // bytes.
            int i_ext = i_line.indexOf(';');
            int i_chunk;
            try {
                i_chunk = Integer.parseInt(((i_ext >= 0) ? i_line.substring(0, i_ext) : i_line).trim(), 16);
            } catch (NumberFormatException ex) {
                return false;
            }
            if (i_chunk == 0) {
                // Trailer headers after the last chunk are read into a throwaway request only to
                // consume them up to the blank line.
                readHeaders(p_in, new pDefaultHTTPMessage_Request(null, "GET", "/"));
                break;
            }
            // Example: with 255 MiB already read, a 2 MiB chunk would pass 256 MiB and gives 413.
            if (i_chunk < 0 || i_body.size() + (long) i_chunk > MAX_BODY) {
                return false;
            }
            byte[] i_bytes = new byte[i_chunk];
            readFully(p_in, i_bytes, i_chunk);
            i_body.write(i_bytes);
            // Consumes the CRLF that follows each chunk's data.
            readLine(p_in);
        }
        p_request.setContent(i_body.toByteArray());
        return true;
    }

    private static void readFully(InputStream p_in, byte[] p_bytes, int p_length) throws IOException {
        int i_done = 0;
        while (i_done < p_length) {
            // read() may return fewer bytes than asked, so it loops until all are in.
            int i_read = p_in.read(p_bytes, i_done, p_length - i_done);
            if (i_read < 0) {
                throw new EOFException();
            }
            i_done += i_read;
        }
    }

    private static String clean(String p_text) {
        // Replaces CR and LF with spaces so a header or status text cannot add lines to the
        // response head; null becomes empty.
        return (p_text == null) ? "" : p_text.replace('\r', ' ').replace('\n', ' ');
    }

    private static void writeError(OutputStream p_out, int p_code, String p_status) throws IOException {
        // Every error answer says close, and the caller leaves its loop right after.
        p_out.write(("HTTP/1.1 " + p_code + " " + p_status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        p_out.flush();
    }

    /**
     * Writes p_response to p_request; returns whether the connection stays open.
     */
    private static boolean write(OutputStream p_out, pHTTPMessage_Request p_request, pHTTPMessage_Response p_response, boolean p_keep_alive) throws IOException {
        int i_code = p_response.getCode();
        // 1xx, 204 and 304 responses never get a body or a length header.
        boolean i_body_allowed = i_code >= 200 && i_code != 204 && i_code != 304;
        // HEAD keeps the length header but sends no body.
        boolean i_body = i_body_allowed && !p_request.getMethod().equals("HEAD");
        long i_length = p_response.getContentLength();
        // An unknown length is chunked on HTTP/1.1. On HTTP/1.0 the body instead ends when the
        // connection closes, so keep-alive is dropped on the next line.
        boolean i_chunked = i_body && i_length < 0 && !p_request.getProtocol().equals("HTTP/1.0");
        // Example: an HTTP/1.0 keep-alive request with a stream of length -1 gets no chunking and
        // a closed connection.
        boolean i_keep_alive = p_keep_alive && !(i_body && i_length < 0 && !i_chunked);
        StringBuilder i_head = new StringBuilder(512);
        i_head.append("HTTP/1.1 ").append(i_code).append(' ').append(clean(p_response.getStatus())).append("\r\n");
        boolean i_date = false;
        for (int i = 0, i_len = p_response.getHeaderCount(); i < i_len; i++) {
            String i_name = p_response.getHeaderName(i);
            // These three are set here from the content and keep-alive state, so the handler's own
            // values are skipped.
            if (i_name.equalsIgnoreCase(pHTTPMessage.LHEADER_NAME_CONTENT_LENGTH) || i_name.equalsIgnoreCase(pHTTPMessage.LHEADER_NAME_TRANSFER_ENCODING)
                    || i_name.equalsIgnoreCase(pHTTPMessage.LHEADER_NAME_CONNECTION)) {
                continue;
            }
            String i_value = p_response.getHeaderValue(i);
            if (i_value == null) {
                continue;
            }
            // A Date from the handler is kept; otherwise one is added below.
            i_date |= i_name.equalsIgnoreCase(pHTTPMessage.LHEADER_NAME_DATE);
            i_head.append(clean(i_name)).append(": ").append(clean(i_value)).append("\r\n");
        }
        // Headers from p_request.getResponseHeaders() follow the response's own, cleaned but not
        // filtered.
        for (String[] i_header : p_request.getResponseHeaders()) {
            i_head.append(clean(i_header[0])).append(": ").append(clean(i_header[1])).append("\r\n");
        }
        if (!i_date) {
            i_head.append("Date: ").append(FORMAT_DATE.format(System.currentTimeMillis())).append("\r\n");
        }
        if (i_body_allowed) {
            if (i_length >= 0) {
                i_head.append("Content-Length: ").append(i_length).append("\r\n");
            } else if (i_chunked) {
                i_head.append("Transfer-Encoding: chunked\r\n");
            }
        }
        i_head.append("Connection: ").append(i_keep_alive ? "keep-alive" : "close").append("\r\n\r\n");
        try {
            // The head is encoded as UTF-8; clean() only removes line breaks.
            p_out.write(i_head.toString().getBytes(StandardCharsets.UTF_8));
            if (i_body) {
                byte[] i_content = p_response.getContent();
                InputStream i_stream = p_response.getContentStream();
                if (i_content != null) {
                    p_out.write(i_content);
                } else if (i_stream != null) {
                    copy(i_stream, p_out, i_length, i_chunked);
                }
            }
            p_out.flush();
        } finally {
            // Closes the content stream even when writing fails.
            p_response.closeContent();
        }
        return i_keep_alive;
    }

    /**
     * Sends p_length bytes of p_in (all of it when -1, in chunks when p_chunked, each sent as soon
     * as it is read).
     */
    private static void copy(InputStream p_in, OutputStream p_out, long p_length, boolean p_chunked) throws IOException {
        byte[] i_buffer = new byte[65536];
        long i_left = p_length;
        while (p_length < 0 || i_left > 0) {
            // Asks for at most the bytes still due, so no more than the announced length is sent.
            int i_read = p_in.read(i_buffer, 0, (p_length < 0) ? i_buffer.length : (int) Math.min(i_buffer.length, i_left));
            if (i_read < 0) {
                // A known length that ends early throws, which ends the connection.
                if (p_length >= 0) {
                    throw new EOFException("Content shorter than announced");
                }
                break;
            }
            if (i_read == 0) {
                continue;
            }
            if (p_chunked) {
                // Each chunk is its size in hex, CRLF, the data and CRLF; example: 4096 bytes are
                // announced as "1000".
                p_out.write((Integer.toHexString(i_read) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                p_out.write(i_buffer, 0, i_read);
                p_out.write(CRLF);
                // Each chunk is flushed as soon as it is written, so the client gets data while
                // the stream is still being read.
                p_out.flush();
            } else {
                p_out.write(i_buffer, 0, i_read);
                // Content of unknown length without chunks is also flushed as read; known lengths
                // rely on the buffer and the final flush in write().
                if (p_length < 0) {
                    p_out.flush();
                }
            }
            i_left -= i_read;
        }
        if (p_chunked) {
            // The zero-size chunk and a blank line end a chunked body with no trailers.
            p_out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static final byte[] CRLF = { '\r', '\n' };
}
