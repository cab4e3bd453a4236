/*
 * Searches, compares, hashes and joins half-open ranges [start, end) of CharSequences by reading
 * one character at a time, so no substring is made. Range bounds are not checked beforehand: an
 * index outside the sequence fails in charAt. The concat variants that take a StringBuilder use it
 * as scratch space and clear it first. The caller owns that builder, and one builder must not
 * serve two threads at once.
 */
package tv.selridor.ptools.lang.util;

/**
 * Helpers that work on a range of a character sequence in place, so that tokens found by the
 * tokenizers are compared and searched without cutting substrings.
 */
public class pCharSequenceUtil {
    /**
     * The first index of p_char from p_start to p_end (exclusive) of p_text, or -1.
     */
    public static int indexOf(CharSequence p_text, int p_start, int p_end, char p_char) {
        // An empty or reversed range runs no loop and gives -1.
        for (int i = p_start; i < p_end; i++) {
            if (p_text.charAt(i) == p_char) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last index of p_char from p_start to p_end (exclusive) of p_text, or -1.
     */
    public static int lastIndexOf(CharSequence p_text, int p_start, int p_end, char p_char) {
        // Scanning backwards from p_end - 1 makes the highest match win: "a.b.c" over 0 to 5 for
        // '.' gives 3.
        for (int i = p_end - 1; i >= p_start; i--) {
            if (p_text.charAt(i) == p_char) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether the range p_start to p_end (exclusive) of p_text starts with p_prefix.
     */
    public static boolean startsWith(CharSequence p_text, int p_start, int p_end, String p_prefix) {
        // The length check makes an empty prefix match any range, and keeps a prefix longer than
        // the range from being read past p_end.
        if (p_text == null || p_prefix == null || p_end - p_start < p_prefix.length()) {
            return false;
        }
        for (int i = 0; i < p_prefix.length(); i++) {
            if (p_text.charAt(p_start + i) != p_prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the two ranges hold the same characters.
     */
    public static boolean equals(CharSequence p_text1, int p_start1, int p_end1, CharSequence p_text2, int p_start2, int p_end2) {
        if (p_text1 == null || p_text2 == null) {
            // Two nulls count as equal; one null never equals a range, not even an empty one.
            return p_text1 == p_text2;
        }
        if (p_end1 - p_start1 != p_end2 - p_start2) {
            return false;
        }
        for (int i = 0; i < p_end1 - p_start1; i++) {
            if (p_text1.charAt(p_start1 + i) != p_text2.charAt(p_start2 + i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A hash of p_text seeded with p_hash, computed as String.hashCode would continue it: two
     * equal texts with the same seed hash the same, whatever their CharSequence class.
     */
    public static int hashCode(int p_hash, CharSequence p_text) {
        int i_hash = p_hash;
        if (p_text != null) {
            for (int i = 0, i_len = p_text.length(); i < i_len; i++) {
                // This is the same formula as String.hashCode, and it wraps on overflow the same
                // way. Seed 0 with "ab" gives 31*97+98 = 3105, which is "ab".hashCode(). Passing
                // one result as the next seed hashes the joined text: "a" gives 97, then "b" with
                // seed 97 gives 3105 again.
                i_hash = 31 * i_hash + p_text.charAt(i);
            }
        }
        return i_hash;
    }

    /**
     * Joins the parts ("null" for a null part).
     */
    public static String concat(CharSequence... p_parts) {
        StringBuilder i_result = new StringBuilder(64);
        for (CharSequence i_part : p_parts) {
            // A null part is appended as "null"; no parts give an empty string.
            i_result.append(i_part);
        }
        return i_result.toString();
    }

    /**
     * p_text1 then the range p_start to p_end of p_text2, built in the reusable p_helper (which
     * is cleared first).
     */
    public static String concat(String p_text1, CharSequence p_text2, int p_start, int p_end, StringBuilder p_helper) {
        p_helper.setLength(0);
        // The range is copied from p_start up to, but not including, p_end. The whole chain runs
        // in the one helper.
        return p_helper.append(p_text1).append(p_text2, p_start, p_end).toString();
    }

    /**
     * p_text1, the range p_start to p_end of p_text2, then p_text3, built in the reusable
     * p_helper (which is cleared first): ("ui-option.", "a,b", 2, 3, ".text", helper) gives
     * "ui-option.b.text".
     */
    public static String concat(String p_text1, CharSequence p_text2, int p_start, int p_end, String p_text3, StringBuilder p_helper) {
        p_helper.setLength(0);
        return p_helper.append(p_text1).append(p_text2, p_start, p_end).append(p_text3).toString();
    }
}
