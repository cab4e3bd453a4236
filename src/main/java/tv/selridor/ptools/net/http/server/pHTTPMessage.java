/*
 * Keeps headers as two parallel lists of names and values, where one index gives one header.
 * Insertion order is kept and a name may repeat. All header access is synchronized on the message,
 * so the two lists always change together. The content is a volatile reference that is read and
 * set without that lock.
 */
package tv.selridor.ptools.net.http.server;

import java.util.ArrayList;

/**
 * An HTTP message: its headers (kept in order, names compared ignoring case) and its content.
 */
public abstract class pHTTPMessage implements pHTTPMessageHeader {
    private final ArrayList<String> m_header_names = new ArrayList<String>();

    private final ArrayList<String> m_header_values = new ArrayList<String>();

    private volatile byte[] m_content;

    /**
     * The value of the first header named p_name, or null.
     */
    public synchronized String getHeaderValue(String p_name) {
        for (int i = 0, i_len = m_header_names.size(); i < i_len; i++) {
            // Matching ignores case, so "Content-Type" finds a header stored as "content-type".
            if (m_header_names.get(i).equalsIgnoreCase(p_name)) {
                return m_header_values.get(i);
            }
        }
        return null;
    }

    /**
     * Sets the header p_name to p_value, replacing every header of that name; null removes it.
     */
    public synchronized void setHeaderValue(String p_name, String p_value) {
        // The loop walks backwards so that removing an index does not shift the entries still to
        // be checked.
        for (int i = m_header_names.size() - 1; i >= 0; i--) {
            if (m_header_names.get(i).equalsIgnoreCase(p_name)) {
                m_header_names.remove(i);
                m_header_values.remove(i);
            }
        }
        if (p_value != null) {
            // The new header goes to the end, so replacing a header moves it after all the others.
            addHeaderValue(p_name, p_value);
        }
    }

    /**
     * Adds a header p_name (another one of that name may stand before it, as Set-Cookie does).
     */
    public synchronized void addHeaderValue(String p_name, String p_value) {
        m_header_names.add(p_name);
        m_header_values.add(p_value);
    }

    public synchronized int getHeaderCount() {
        return m_header_names.size();
    }

    public synchronized String getHeaderName(int p_index) {
        // An index out of range throws IndexOutOfBoundsException from the list.
        return m_header_names.get(p_index);
    }

    public synchronized String getHeaderValue(int p_index) {
        return m_header_values.get(p_index);
    }

    /**
     * The content as bytes, or null when there is none (or it is a stream).
     */
    public byte[] getContent() {
        return m_content;
    }

    public void setContent(byte[] p_content) {
        m_content = p_content;
    }

    /**
     * Appends the headers, one "name: value" line each.
     */
    protected synchronized void appendHeaders(StringBuilder p_text) {
        for (int i = 0, i_len = m_header_names.size(); i < i_len; i++) {
            // Each line ends with a single '\n', and repeated names each get their own line.
            p_text.append(m_header_names.get(i)).append(": ").append(m_header_values.get(i)).append('\n');
        }
    }
}
