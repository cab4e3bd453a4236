/*
 * Reads int values. convert accepts any Number or decimal text. The parseInt family parses a range
 * of a CharSequence through Integer.parseInt's range overload, and its variant that returns a
 * default is what the whole-string parseInteger builds on.
 */
package tv.selridor.ptools.lang.util;

/**
 * Reads int values from stored values and from parts of text without cutting substrings.
 */
public class pIntegerUtil {
    /**
     * A number's int value, or the trimmed text parsed as a base-10 int; null or unreadable
     * values give p_default.
     */
    public static int convert(Object p_value, int p_default) {
        if (p_value instanceof Number) {
            // intValue narrows: a Long 4294967297 gives 1, and a Double 2.9 gives 2.
            return ((Number) p_value).intValue();
        }
        if (p_value == null) {
            return p_default;
        }
        try {
            return Integer.parseInt(p_value.toString().trim(), 10);
        }
        catch (NumberFormatException ex) {
            return p_default;
        }
    }

    /**
     * Parses the characters from p_start to p_end (exclusive) of p_text, with an optional sign.
     *
     * @throws NumberFormatException when the range is empty or not a number in p_radix
     */
    public static int parseInt(CharSequence p_text, int p_start, int p_end, int p_radix) {
        if (p_text == null) {
            throw new NumberFormatException("null");
        }
        // The range overload of Integer.parseInt accepts a leading '+' or '-', and throws
        // IndexOutOfBoundsException for bounds outside the text.
        return Integer.parseInt(p_text, p_start, p_end, p_radix);
    }

    /**
     * As parseInt(CharSequence, int, int, int), but gives p_default instead of failing.
     */
    public static int parseInt(CharSequence p_text, int p_start, int p_end, int p_radix, int p_default) {
        try {
            return parseInt(p_text, p_start, p_end, p_radix);
        }
        catch (NumberFormatException | IndexOutOfBoundsException ex) {
            return p_default;
        }
    }

    /**
     * Parses the whole of p_text in p_radix; null or unreadable text gives p_default.
     */
    public static int parseInteger(String p_text, int p_radix, int p_default) {
        if (p_text == null) {
            return p_default;
        }
        // The text is not trimmed, so " 42" gives p_default.
        return parseInt(p_text, 0, p_text.length(), p_radix, p_default);
    }
}
