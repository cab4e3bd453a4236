/*
 * Keeps a response open and feeds it chunks that other threads push in. Producers call addContent,
 * or propertyChange when the object is used as a property change listener. Chunks queue in
 * m_contents, and the InputStream that handle() sets as the response content blocks in read until
 * a chunk arrives or close() runs. Each stream registers itself in a static map under a random id,
 * so other code can end it with close(id). Closing the response's input stream also closes the
 * handler.
 */
package tv.selridor.ptools.net.http.server.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.string.pJSON;

/**
 * A response that stays open and sends content as it comes (such as server-sent events): bytes
 * added with addContent() go to the client at once, until close(). As a property change listener
 * it sends each change as the event "data: {"name":...,"value":...}".
 */
public class pHTTPRequestHandler_ByteStream extends pHTTPRequestHandler implements PropertyChangeListener {
    /**
     * Holds every stream from its construction until close(); the static close(String) looks ids
     * up here.
     */
    private static final ConcurrentHashMap<String, pHTTPRequestHandler_ByteStream> STREAMS = new ConcurrentHashMap<String, pHTTPRequestHandler_ByteStream>();

    private final String m_id = UUID.randomUUID().toString();

    private final String m_type;

    /**
     * Queue of pending chunks; it is also the lock and wait monitor for m_closed, shared by
     * producers and the reading stream.
     */
    private final LinkedList<byte[]> m_contents = new LinkedList<byte[]>();

    /**
     * Guarded by m_contents. Once it is true, addContent drops new chunks and the reader ends
     * after the queue is drained.
     */
    private boolean m_closed;

    /**
     * A stream of type p_type, found by its id (getID()) until it is closed.
     */
    public pHTTPRequestHandler_ByteStream(String p_type) {
        m_type = p_type;
        // Registers in the constructor, so the id can be found before handle() is ever called.
        STREAMS.put(m_id, this);
    }

    public String getID() {
        return m_id;
    }

    /**
     * Sends p_bytes (nothing once closed).
     */
    public void addContent(byte[] p_bytes) {
        synchronized (m_contents) {
            if (!m_closed) {
                m_contents.add(p_bytes);
                // Wakes a reader that is blocked in read().
                m_contents.notifyAll();
            }
        }
    }

    /**
     * Ends the stream p_id (nothing for an unknown id).
     */
    public static void close(String p_id) {
        pHTTPRequestHandler_ByteStream i_stream = (p_id != null) ? STREAMS.get(p_id) : null;
        if (i_stream != null) {
            i_stream.close();
        }
    }

    public void close() {
        // Leaves the map first, so close(id) no longer finds the stream; the flag is set under the
        // lock so a waiting reader sees it.
        STREAMS.remove(m_id);
        synchronized (m_contents) {
            m_closed = true;
            // Wakes the reader so it can return -1 once the queue is empty.
            m_contents.notifyAll();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent p_event) {
        // Builds one server-sent event: "data: " plus a JSON object, ended by a blank line. For
        // example, a change of "volume" to 5 sends data: {"name":"volume","value":"5"} followed by
        // two newlines. Name and value are both sent as JSON strings, and a null becomes "null"
        // through String.valueOf.
        StringBuilder i_event = new StringBuilder("data: {\"name\":\"");
        pJSON.appendJSON(i_event, String.valueOf(p_event.getPropertyName()));
        i_event.append("\",\"value\":\"");
        pJSON.appendJSON(i_event, String.valueOf(p_event.getNewValue()));
        i_event.append("\"}\n\n");
        addContent(i_event.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The open response: its content is what is added from now on, until close().
     */
    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) {
        pHTTPMessage_Response i_response = new pHTTPMessage_Response(200, "OK");
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, m_type);
        i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL, "no-cache");
        // Passes -1 as the length because the total is not known. Each call to handle() makes a
        // new stream over the same queue, so with two open readers each chunk goes to only one of
        // them.
        i_response.setContent(new InputStream() {
            // The chunk being handed out and the read position within it.
            private byte[] m_current;

            private int m_pos;

            @Override
            public int read() throws IOException {
                byte[] i_one = new byte[1];
                // Masks the byte to 0..255 as InputStream.read requires, so a 0xFF byte is not
                // mistaken for the end of the stream (-1).
                return (read(i_one, 0, 1) < 0) ? -1 : (i_one[0] & 0xff);
            }

            @Override
            public int read(byte[] p_bytes, int p_offset, int p_length) throws IOException {
                // Fetches a new chunk only when the current one is used up; the loop waits while
                // the queue is empty and the stream is still open.
                if (m_current == null || m_pos >= m_current.length) {
                    synchronized (m_contents) {
                        while (m_contents.isEmpty() && !m_closed) {
                            try {
                                m_contents.wait();
                            } catch (InterruptedException ex) {
                                // An interrupt while waiting ends the read with an IOException.
                                throw new IOException("Interrupted");
                            }
                        }
                        // The queue can only be empty here after close(), so chunks already queued
                        // are still delivered before -1.
                        if (m_contents.isEmpty()) {
                            return -1;
                        }
                        m_current = m_contents.removeFirst();
                        m_pos = 0;
                    }
                }
                // Returns at most the rest of the current chunk, so one call never spans two
                // chunks: a 10-byte chunk read into a 4096-byte buffer returns 10.
                int i_len = Math.min(p_length, m_current.length - m_pos);
                System.arraycopy(m_current, m_pos, p_bytes, p_offset, i_len);
                m_pos += i_len;
                return i_len;
            }

            @Override
            public void close() {
                // Closing the response's stream also unregisters and closes the handler.
                pHTTPRequestHandler_ByteStream.this.close();
            }
        }, -1L);
        return i_response;
    }
}
