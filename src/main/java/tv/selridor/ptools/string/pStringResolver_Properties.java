/*
 * Expands text with the scan of pStringResolver_Array, giving it a lookup into the properties that
 * escapes each value as it is found.
 */
package tv.selridor.ptools.string;

import java.util.Properties;

/**
 * Replaces the ${name} variables of a text with the values of a set of properties, e.g. the
 * resource strings of the web pages. Values are escaped for HTML unless escaping is turned off.
 * A name that the properties do not hold stays as it is written.
 */
public class pStringResolver_Properties {
    private final Properties m_properties;

    private boolean m_escape = true;

    public pStringResolver_Properties(Properties p_properties) {
        m_properties = p_properties;
    }

    /**
     * Whether the values are escaped for HTML ('&', '<', '>', '"' and '\''); on by default.
     */
    public void setEscape(boolean p_escape) {
        m_escape = p_escape;
    }

    public CharSequence expand(String p_text) {
        // The lambda reads m_escape at each lookup, so setEscape takes effect for later calls to
        // expand. Only values are escaped: the literal text around them, and the literal part of a
        // ${name:-text} default, are copied as they are.
        return pStringResolver_Array.expand(p_text, (String p_name) -> {
            String i_value = m_properties.getProperty(p_name);
            // A null value stays null, so the variable stays as written.
            return (i_value != null && m_escape) ? escape(i_value) : i_value;
        });
    }

    /**
     * p_value with '&', '<', '>', '"' and '\'' escaped for HTML.
     */
    public static String escape(String p_value) {
        // Each character is handled once, so an existing "&amp;" becomes "&amp;amp;", and "a<b"
        // gives "a&lt;b".
        StringBuilder i_result = new StringBuilder(p_value.length() + 16);
        for (int i = 0; i < p_value.length(); i++) {
            char i_char = p_value.charAt(i);
            switch (i_char) {
                case '&':
                    i_result.append("&amp;");
                    break;
                case '<':
                    i_result.append("&lt;");
                    break;
                case '>':
                    i_result.append("&gt;");
                    break;
                case '"':
                    i_result.append("&quot;");
                    break;
                case '\'':
                    i_result.append("&#39;");
                    break;
                default:
                    i_result.append(i_char);
                    break;
            }
        }
        return i_result.toString();
    }
}
