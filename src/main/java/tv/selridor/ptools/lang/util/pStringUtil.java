/*
 * Joins whole strings and half-open ranges of strings with one StringBuilder per call, and finds
 * the trim bounds of a string without copying it. Most range variants start the builder at 64
 * characters, which only sizes the first buffer; longer results still grow. trim, trimStart and
 * trimEnd all follow Character.isWhitespace. So for text with at least one non-space character,
 * substring(trimStart, trimEnd) gives the same text as trim.
 */
package tv.selridor.ptools.lang.util;

/**
 * String helpers: joining parts (whole strings or ranges of them) in one allocation, and
 * trimming.
 */
public class pStringUtil {
    /**
     * Joins the string forms of the parts ("null" for a null part).
     */
    public static String concat(Object... p_parts) {
        StringBuilder i_result = new StringBuilder(64);
        for (Object i_part : p_parts) {
            // A null part is appended as "null"; no parts give an empty string.
            i_result.append(i_part);
        }
        return i_result.toString();
    }

    /**
     * p_text1, then the range p_start to p_end of p_text2.
     */
    public static String concat(String p_text1, String p_text2, int p_start, int p_end) {
        // The capacity is exact here: the length of p_text1 plus the length of the range, so the
        // buffer never grows.
        return new StringBuilder(p_text1.length() + p_end - p_start).append(p_text1).append(p_text2, p_start, p_end).toString();
    }

    /**
     * p_text1, the range p_start to p_end of p_text2, then p_text3: ("=Html/SC_", "a.mkv", 0, 1,
     * ".jpg") gives "=Html/SC_a.jpg".
     */
    public static String concat(String p_text1, String p_text2, int p_start, int p_end, String p_text3) {
        return new StringBuilder(64).append(p_text1).append(p_text2, p_start, p_end).append(p_text3).toString();
    }

    /**
     * The range p_start to p_end of p_text1, then p_text2.
     */
    public static String concat(String p_text1, int p_start, int p_end, String p_text2) {
        return new StringBuilder(64).append(p_text1, p_start, p_end).append(p_text2).toString();
    }

    /**
     * The given range of p_text1, p_text2, the given range of p_text3, then p_text4.
     */
    public static String concat(String p_text1, int p_start1, int p_end1, String p_text2, String p_text3, int p_start3, int p_end3, String p_text4) {
        // ("ab.txt", 0, 2, "-", "xyz", 1, 3, ".bak") gives "ab-yz.bak".
        return new StringBuilder(64).append(p_text1, p_start1, p_end1).append(p_text2).append(p_text3, p_start3, p_end3).append(p_text4).toString();
    }

    /**
     * The given ranges of the three texts, one after another.
     */
    public static String concat(String p_text1, int p_start1, int p_end1, String p_text2, int p_start2, int p_end2, String p_text3, int p_start3, int p_end3) {
        return new StringBuilder(64).append(p_text1, p_start1, p_end1).append(p_text2, p_start2, p_end2).append(p_text3, p_start3, p_end3).toString();
    }

    /**
     * The last index of p_char from p_start to p_end (exclusive) of p_text, or -1.
     */
    public static int lastIndexOf(String p_text, int p_start, int p_end, char p_char) {
        // Delegates to the CharSequence version, so the same -1 result and range rules hold.
        return pCharSequenceUtil.lastIndexOf(p_text, p_start, p_end, p_char);
    }

    /**
     * p_text without leading and trailing white space (Unicode spaces included); null stays null.
     */
    public static String trim(String p_text) {
        // Null passes through instead of throwing.
        return p_text == null ? null : p_text.strip();
    }

    /**
     * The index of the first character of p_text that is not white space (its length when there
     * is none): "  ab " gives 2.
     */
    public static int trimStart(String p_text) {
        int i_start = 0;
        // All-blank text gives its length here and 0 from trimEnd, so the start passes the end.
        // Callers must check for this before taking a substring.
        while (i_start < p_text.length() && Character.isWhitespace(p_text.charAt(i_start))) {
            i_start++;
        }
        return i_start;
    }

    /**
     * The index just after the last character of p_text that is not white space (0 when there
     * is none): "  ab " gives 4.
     */
    public static int trimEnd(String p_text) {
        int i_end = p_text.length();
        // Counting down only while i_end > 0 keeps charAt(i_end - 1) in range; empty text gives 0.
        while (i_end > 0 && Character.isWhitespace(p_text.charAt(i_end - 1))) {
            i_end--;
        }
        return i_end;
    }
}
