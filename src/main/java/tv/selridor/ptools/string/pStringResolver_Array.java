package tv.selridor.ptools.string;

import java.util.HashMap;
import java.util.function.Function;

/**
 * Replaces the ${name} variables of a text with values given as an array of name/value pairs:
 * with {"file", "a.mkv"}, "-i ${file}" expands to "-i a.mkv". A null value expands to nothing,
 * and a name that is not given stays as it is written.
 */
public class pStringResolver_Array {
    private final HashMap<String, String> m_values = new HashMap<String, String>();

    /**
     * @param p_values names at even indexes, each followed by its value
     */
    public pStringResolver_Array(String[] p_values) {
        for (int i = 0; i + 1 < p_values.length; i += 2) {
            m_values.put(p_values[i], p_values[i + 1] == null ? "" : p_values[i + 1]);
        }
    }

    public CharSequence expand(String p_text) {
        return expand(p_text, m_values::get);
    }

    /**
     * Expands each ${name} of p_text with p_values; a name for which p_values gives null stays as
     * it is written. A "${" without a closing '}' is kept too.
     */
    static StringBuilder expand(String p_text, Function<String, String> p_values) {
        StringBuilder i_result = new StringBuilder(p_text.length() + 32);
        int i_pos = 0;
        int i_start;
        while ((i_start = p_text.indexOf("${", i_pos)) >= 0) {
            int i_end = p_text.indexOf('}', i_start + 2);
            if (i_end < 0) {
                break;
            }
            i_result.append(p_text, i_pos, i_start);
            String i_value = p_values.apply(p_text.substring(i_start + 2, i_end));
            if (i_value != null) {
                i_result.append(i_value);
            }
            else {
                i_result.append(p_text, i_start, i_end + 1);
            }
            i_pos = i_end + 1;
        }
        return i_result.append(p_text, i_pos, p_text.length());
    }
}
