/*
 * Stores the pairs in a map. The static expand scans the text for "${", finds the matching '}'
 * with nesting counted, and looks the body up through a function, so pStringResolver_Properties
 * can reuse the same scan with its own lookup.
 */
package tv.selridor.ptools.string;

import java.util.HashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // A last name without a value is ignored, and a name given twice keeps its last value. A
        // null value is stored as "", so it counts as not set for ${name:-text}.
        for (int i = 0; i + 1 < p_values.length; i += 2) {
            m_values.put(p_values[i], p_values[i + 1] == null ? "" : p_values[i + 1]);
        }
    }

    public CharSequence expand(String p_text) {
        return expand(p_text, m_values::get);
    }

    /**
     * Expands each ${name} of p_text with p_values; a name for which p_values gives null stays as
     * it is written. ${name:-text} gives the value, or the expanded text when the value is empty
     * or not given; ${name:+text} gives the expanded text when the value is not empty, else
     * nothing. A "${" without its closing '}' is kept.
     */
    static StringBuilder expand(String p_text, Function<String, String> p_values) {
        StringBuilder i_result = new StringBuilder(p_text.length() + 32);
        int i_pos = 0;
        int i_start;
        while ((i_start = p_text.indexOf("${", i_pos)) >= 0) {
            // Nested braces are counted, so "${a:-${b}}" has the body "a:-${b}".
            int i_end = closingBrace(p_text, i_start + 2);
            if (i_end < 0) {
                // The text from the unclosed "${" onward is copied unchanged by the final append.
                break;
            }
            i_result.append(p_text, i_pos, i_start);
            String i_body = p_text.substring(i_start + 2, i_end);
            // The name before ':' must be word characters or dots, and DOTALL lets the text after
            // the operator span lines. Any other body is taken whole as a name.
            Matcher i_op = PATTERN_OPERATOR.matcher(i_body);
            if (i_op.matches()) {
                String i_value = p_values.apply(i_op.group(1));
                boolean i_set = i_value != null && i_value.length() > 0;
                if (i_op.group(2).equals("-")) {
                    // The default text is expanded only when it is used, recursively with the same
                    // lookup: with {"x", ""}, "${x:-${y}}" gives whatever ${y} expands to.
                    i_result.append(i_set ? i_value : expand(i_op.group(3), p_values));
                }
                else if (i_set) {
                    i_result.append(expand(i_op.group(3), p_values));
                }
            }
            else {
                String i_value = p_values.apply(i_body);
                if (i_value != null) {
                    i_result.append(i_value);
                }
                else {
                    // Copies the whole "${...}" with its braces, so an unknown name stays as
                    // written.
                    i_result.append(p_text, i_start, i_end + 1);
                }
            }
            i_pos = i_end + 1;
        }
        return i_result.append(p_text, i_pos, p_text.length());
    }

    private static final Pattern PATTERN_OPERATOR = Pattern.compile("([\\w.]+):([-+])(.*)", Pattern.DOTALL);

    /**
     * The index of the '}' that closes the "${" whose body starts at p_from, or -1.
     */
    private static int closingBrace(String p_text, int p_from) {
        // i_depth counts the '{' opened inside the body, so "${a{b}c}" closes at the last '}', not
        // the first.
        int i_depth = 0;
        for (int i = p_from; i < p_text.length(); i++) {
            char c = p_text.charAt(i);
            if (c == '{') {
                i_depth++;
            }
            else if (c == '}') {
                if (i_depth == 0) {
                    return i;
                }
                i_depth--;
            }
        }
        return -1;
    }
}
