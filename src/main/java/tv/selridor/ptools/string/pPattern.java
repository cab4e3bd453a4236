/*
 * Each method is a plain String.replace of one literal character by a replacement string; nothing
 * is read as a regular expression, and a null p_text throws.
 */
package tv.selridor.ptools.string;

/**
 * Replaces every occurrence of one character, e.g. the '-' of a UUID or the '+' that
 * URLEncoder writes for a space.
 */
public class pPattern {
    /** p_text with each '-' replaced by p_replacement: ("a-b-c", "") gives "abc". */
    public static String replaceMinus(String p_text, String p_replacement) {
        // An empty replacement removes the character, as in the UUID case.
        return p_text.replace("-", p_replacement);
    }

    /** p_text with each '+' replaced by p_replacement: ("a+b", "%20") gives "a%20b". */
    public static String replacePlus(String p_text, String p_replacement) {
        return p_text.replace("+", p_replacement);
    }

    /** p_text with each space replaced by p_replacement: ("a b", "%20") gives "a%20b". */
    public static String replaceSpace(String p_text, String p_replacement) {
        return p_text.replace(" ", p_replacement);
    }
}
