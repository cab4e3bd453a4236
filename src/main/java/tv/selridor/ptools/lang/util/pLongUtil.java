/*
 * Reads long values from Numbers, decimal text and text ranges. convert and parseLong return a
 * default on bad input. parsePositiveLong throws instead, and refuses a sign before it hands the
 * range to Long.parseLong.
 */
package tv.selridor.ptools.lang.util;

/**
 * Reads long values from stored values and from parts of text without cutting substrings.
 */
public class pLongUtil {
    /**
     * A number's long value, or the trimmed text parsed as a base-10 long; null or unreadable
     * values give 0.
     */
    public static long convert(Object p_value) {
        return convert(p_value, 0L);
    }

    /**
     * As convert(Object), with p_default for null or unreadable values.
     */
    public static long convert(Object p_value, long p_default) {
        if (p_value instanceof Number) {
            // longValue drops the fraction: a Double 3.7 gives 3.
            return ((Number) p_value).longValue();
        }
        if (p_value == null) {
            return p_default;
        }
        try {
            // Only plain base-10 digits are read: " 42 " gives 42 after the trim, while "1,000"
            // gives p_default.
            return Long.parseLong(p_value.toString().trim(), 10);
        }
        catch (NumberFormatException ex) {
            return p_default;
        }
    }

    /**
     * Parses the whole of p_text in p_radix; null or unreadable text gives p_default.
     */
    public static long parseLong(String p_text, int p_radix, long p_default) {
        if (p_text == null) {
            return p_default;
        }
        try {
            // Unlike convert, the text is not trimmed here, so " 42" gives p_default.
            return Long.parseLong(p_text, p_radix);
        }
        catch (NumberFormatException ex) {
            return p_default;
        }
    }

    /**
     * Parses the digits from p_start to p_end (exclusive) of p_text; no sign is allowed.
     *
     * @throws NumberFormatException when the range is empty, holds a sign or a non-digit, or
     *         does not fit a long
     */
    public static long parsePositiveLong(CharSequence p_text, int p_start, int p_end, int p_radix) {
        if (p_text == null) {
            throw new NumberFormatException("null");
        }
        // The empty check comes first, so charAt(p_start) is never read outside the range.
        if (p_start >= p_end) {
            throw new NumberFormatException("empty");
        }
        char i_first = p_text.charAt(p_start);
        // Long.parseLong would accept a sign, so one is refused here: "-5" throws, while "5" gives
        // 5.
        if (i_first == '-' || i_first == '+') {
            throw new NumberFormatException("signed: ".concat(p_text.subSequence(p_start, p_end).toString()));
        }
        return Long.parseLong(p_text, p_start, p_end, p_radix);
    }
}
