/*
 * Wraps an error message in an immutable CharSequence whose methods all read the stored text, so
 * it can go wherever status text goes while its type marks it as an error.
 */
package tv.selridor.ptools.string;

/**
 * A status text that reports an error, so that whoever shows the status can tell it apart from a
 * progress message. Its text is the error message.
 */
public final class pErrorString implements CharSequence {
    private final String m_text;

    public pErrorString(String p_text) {
        // A null message is replaced by "Error", so length, charAt and toString never meet a null
        // text.
        m_text = p_text == null ? "Error" : p_text;
    }

    @Override
    public int length() {
        return m_text.length();
    }

    @Override
    public char charAt(int p_index) {
        return m_text.charAt(p_index);
    }

    @Override
    public CharSequence subSequence(int p_start, int p_end) {
        return m_text.subSequence(p_start, p_end);
    }

    @Override
    public String toString() {
        return m_text;
    }
}
