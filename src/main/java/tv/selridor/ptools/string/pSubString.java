/*
 * Tests whether a character sequence begins with a given String by comparing characters one by
 * one, so no String copy of the sequence is made.
 */
package tv.selridor.ptools.string;

/**
 * Tests on the text of any character sequence, without turning it into a String first.
 */
public class pSubString {
    /**
     * Whether p_text starts with p_prefix; false when either is null.
     */
    public static boolean startsWith(CharSequence p_text, String p_prefix) {
        // Checking the length first keeps charAt within the text; an empty prefix matches any
        // non-null text.
        if (p_text == null || p_prefix == null || p_text.length() < p_prefix.length()) {
            return false;
        }
        for (int i = 0; i < p_prefix.length(); i++) {
            if (p_text.charAt(i) != p_prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
