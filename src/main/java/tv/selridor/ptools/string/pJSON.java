/*
 * Escapes text one character at a time into a caller's StringBuilder; the caller writes the
 * surrounding double quotes, as the builders of this package do.
 */
package tv.selridor.ptools.string;

/**
 * Writes text into JSON string literals.
 */
public class pJSON {
    /**
     * Lower-case hex digits, indexed by a 4-bit nibble.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Appends p_text escaped for use between the double quotes of a JSON string: quotes,
     * backslashes and control characters are escaped, and so are U+2028 and U+2029 so that the
     * result is also a valid JavaScript literal. A null text appends nothing.
     */
    public static void appendJSON(StringBuilder p_builder, CharSequence p_text) {
        if (p_text == null) {
            return;
        }
        for (int i = 0, i_len = p_text.length(); i < i_len; i++) {
            char i_char = p_text.charAt(i);
            switch (i_char) {
                case '"':
                    p_builder.append("\\\"");
                    break;
                case '\\':
                    p_builder.append("\\\\");
                    break;
                case '\n':
                    p_builder.append("\\n");
                    break;
                case '\r':
                    p_builder.append("\\r");
                    break;
                case '\t':
                    p_builder.append("\\t");
                    break;
                case '\b':
                    p_builder.append("\\b");
                    break;
                case '\f':
                    p_builder.append("\\f");
                    break;
                default:
                    if (i_char < 0x20 || i_char == '\u2028' || i_char == '\u2029') {
                        p_builder.append("\\u").append(HEX[(i_char >> 12) & 15]).append(HEX[(i_char >> 8) & 15])
                                .append(HEX[(i_char >> 4) & 15]).append(HEX[i_char & 15]);
                    }
                    else {
                        p_builder.append(i_char);
                    }
                    break;
            }
        }
    }
}
