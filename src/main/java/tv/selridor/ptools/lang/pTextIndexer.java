/*
 * Builds the 26 index letters once in a static block, then computes a one- or two-letter index
 * string for each name. firstLetter trims the name, strips combining marks after NFD normalisation
 * and takes its first letter. When the name starts with an article that is followed by more text,
 * it also adds the first letter after the article, unless that letter is the same as the first
 * one: "The Thing" gives only "T".
 */
package tv.selridor.ptools.lang;

import java.text.Normalizer;

/**
 * Files names under the letters of an alphabetical index. A name is indexed under its first
 * letter, and a name that starts with an English article ("The", "A", "An") also under the first
 * letter that follows it: "The Beatles" gives "TB". Accents are dropped ("Élan" gives "E"), and a
 * name that does not start with a letter A-Z gives "#".
 */
public class pTextIndexer {
    /** The index letters "A" to "Z". */
    public static final String[] LETTERS = new String[26];

    /** The index letters with the '#' that marks them in an object ID: "#A" to "#Z". */
    public static final String[] DASH_LETTERS = new String[26];

    /**
     * Each article keeps its trailing space, so "Theatre" and "Anna" are not taken to start with
     * "The" or "An".
     */
    private static final String[] ARTICLES = { "the ", "a ", "an " };

    private static final pTextIndexer DEFAULT_INSTANCE = new pTextIndexer();

    static {
        for (int i = 0; i < 26; i++) {
            LETTERS[i] = String.valueOf((char) ('A' + i));
            DASH_LETTERS[i] = "#".concat(LETTERS[i]);
        }
    }

    public static pTextIndexer getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The index letters of p_name, upper case, each at most once.
     */
    public String firstLetter(String p_name) {
        if (p_name == null) {
            return "#";
        }
        // NFD splits "É" into "E" plus a combining accent, and the \p{M} pattern then removes the
        // accent.
        String i_name = Normalizer.normalize(p_name.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        char i_first = letter(i_name, 0);
        for (String i_article : ARTICLES) {
            // The length test demands text after the article. The loop stops at the first article
            // that matches, whether or not a second letter is added.
            if (i_name.length() > i_article.length() && i_name.regionMatches(true, 0, i_article, 0, i_article.length())) {
                String i_rest = i_name.substring(i_article.length()).trim();
                if (i_rest.length() > 0) {
                    char i_second = letter(i_rest, 0);
                    if (i_second != i_first) {
                        return new String(new char[] { i_first, i_second });
                    }
                }
                break;
            }
        }
        return String.valueOf(i_first);
    }

    /**
     * An index past the end, and any character outside A-Z (digits included), map to '#'. So an
     * empty or blank name gives "#", and "The 1975" gives "T#".
     */
    private static char letter(String p_text, int p_index) {
        if (p_index >= p_text.length()) {
            return '#';
        }
        char i_char = Character.toUpperCase(p_text.charAt(p_index));
        return (i_char >= 'A' && i_char <= 'Z') ? i_char : '#';
    }
}
