/*
 * Wraps a private StringBuilder and forwards append, insert, setLength and the CharSequence
 * methods to it, returning this so that calls chain. The static append helpers reset a buffer the
 * caller owns to length zero before filling it, so its earlier text is discarded. Because the
 * buffer is shared state, one instance must not be used by two threads at once. The String
 * returned by toString is a new object and stays valid after the buffer is reused.
 */
package tv.selridor.ptools.lang;

import java.nio.charset.Charset;

/**
 * A reusable text buffer (a wrapper of StringBuilder that is also a pAppendable). The static
 * append methods clear a shared buffer, fill it with the given parts and hand back the text, so
 * that keys such as "tasks.2" are built without a new buffer each time.
 */
public class pBaseStringBuilder implements CharSequence, Appendable, pAppendable {
    private final StringBuilder m_data;

    public pBaseStringBuilder() {
        m_data = new StringBuilder();
    }

    public pBaseStringBuilder(int p_capacity) {
        m_data = new StringBuilder(p_capacity);
    }

    public pBaseStringBuilder(String p_text) {
        m_data = new StringBuilder(p_text);
    }

    /**
     * Clears p_sb, appends p_text then p_number, and returns the result: ("tasks.", 2) gives
     * "tasks.2".
     */
    public static String append(pBaseStringBuilder p_sb, String p_text, int p_number) {
        // Clearing first is what makes reuse work. Without it the next key would follow the last
        // one: after ("tasks.", 2), a call with ("tasks.", 10) gives "tasks.10", not
        // "tasks.2tasks.10".
        p_sb.setLength(0);
        p_sb.m_data.append(p_text).append(p_number);
        return p_sb.toString();
    }

    /**
     * Clears p_sb, appends every part in order and returns the result.
     */
    public static String append(pBaseStringBuilder p_sb, String... p_parts) {
        p_sb.setLength(0);
        // StringBuilder appends a null part as "null". Passing no parts at all gives an empty
        // string.
        for (String i_part : p_parts) {
            p_sb.m_data.append(i_part);
        }
        return p_sb.toString();
    }

    @Override
    public pBaseStringBuilder append(char p_char) {
        m_data.append(p_char);
        return this;
    }

    @Override
    public pBaseStringBuilder append(String p_text) {
        m_data.append(p_text);
        return this;
    }

    /**
     * The CharSequence and range overloads come from Appendable. They copy a range from p_start
     * (inclusive) to p_end (exclusive) without making a substring.
     */
    @Override
    public pBaseStringBuilder append(CharSequence p_text) {
        m_data.append(p_text);
        return this;
    }

    @Override
    public pBaseStringBuilder append(CharSequence p_text, int p_start, int p_end) {
        m_data.append(p_text, p_start, p_end);
        return this;
    }

    public pBaseStringBuilder append(String p_text1, String p_text2) {
        m_data.append(p_text1).append(p_text2);
        return this;
    }

    public pBaseStringBuilder append(String p_text1, String p_text2, String p_text3) {
        m_data.append(p_text1).append(p_text2).append(p_text3);
        return this;
    }

    public pBaseStringBuilder append(int p_number) {
        m_data.append(p_number);
        return this;
    }

    public pBaseStringBuilder append(long p_number) {
        m_data.append(p_number);
        return this;
    }

    /**
     * p_offset must lie from 0 to length(), as StringBuilder.insert requires.
     */
    public pBaseStringBuilder insert(int p_offset, String p_text) {
        m_data.insert(p_offset, p_text);
        return this;
    }

    /** The text's bytes in p_charset. */
    public byte[] getBytes(Charset p_charset) {
        return m_data.toString().getBytes(p_charset);
    }

    /**
     * Shrinking cuts the text. Growing pads it with '\0' characters, as StringBuilder does.
     */
    public void setLength(int p_length) {
        m_data.setLength(p_length);
    }

    @Override
    public int length() {
        return m_data.length();
    }

    @Override
    public char charAt(int p_index) {
        return m_data.charAt(p_index);
    }

    @Override
    public CharSequence subSequence(int p_start, int p_end) {
        return m_data.subSequence(p_start, p_end);
    }

    @Override
    public String toString() {
        return m_data.toString();
    }
}
