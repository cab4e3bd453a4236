/*
 * An instance splits the whole text into raw tokens in its constructor, then serves them from a
 * list with a read position; safe() swaps that list for a cleaned copy. The static methods keep no
 * state: the caller's p_data[0] carries the position from one call to the next.
 */
package tv.selridor.ptools.string;

import java.util.ArrayList;

/**
 * Splits text into tokens. The static methods walk a text token by token with the position kept
 * by the caller in an int array, skipping empty tokens; an instance splits a text at separator
 * strings, such as the " feat. " between two artist names.
 */
public class pStringTokenizer {
    private final ArrayList<String> m_tokens = new ArrayList<String>();

    /**
     * Kept untouched so that safe() can rebuild m_tokens from them.
     */
    private final ArrayList<String> m_raw_tokens = new ArrayList<String>();

    private int m_position;

    /**
     * Splits p_text at each of p_separators (the longest one found first at a position).
     *
     * @param p_ignore_case whether the separators match whatever their case
     */
    public pStringTokenizer(String p_text, String[] p_separators, boolean p_ignore_case) {
        if (p_text == null) {
            return;
        }
        int i_start = 0;
        int i = 0;
        while (i < p_text.length()) {
            // The longest separator matching at i wins: with " feat. " and " ", "A feat. B" splits
            // into "A" and "B". An empty separator never matches.
            int i_found = 0;
            for (String i_sep : p_separators) {
                if (i_sep.length() > i_found && p_text.regionMatches(p_ignore_case, i, i_sep, 0, i_sep.length())) {
                    i_found = i_sep.length();
                }
            }
            if (i_found > 0) {
                // Tokens here may be empty, for example before a separator at the start or between
                // two adjacent separators.
                m_raw_tokens.add(p_text.substring(i_start, i));
                i += i_found;
                i_start = i;
            }
            else {
                i++;
            }
        }
        // The last token is always added, so n separator matches give n + 1 raw tokens and ""
        // gives one empty token; only a null text gives none.
        m_raw_tokens.add(p_text.substring(i_start));
        m_tokens.addAll(m_raw_tokens);
    }

    /**
     * Turns this tokenizer to safe tokens: each token trimmed, empty ones left out. Returns this
     * tokenizer, rewound.
     */
    public pStringTokenizer safe() {
        m_tokens.clear();
        for (String i_token : m_raw_tokens) {
            String i_trimmed = i_token.trim();
            if (i_trimmed.length() > 0) {
                m_tokens.add(i_trimmed);
            }
        }
        // The token list was just replaced, so an old position could point past or into the wrong
        // tokens.
        rewind();
        return this;
    }

    /** Goes back to the first token. */
    public void rewind() {
        m_position = 0;
    }

    /** The number of tokens not yet read. */
    public int countTokens() {
        return m_tokens.size() - m_position;
    }

    public boolean hasMoreTokens() {
        return m_position < m_tokens.size();
    }

    /** The next token, or null when all were read. */
    public String nextToken() {
        return hasMoreTokens() ? m_tokens.get(m_position++) : null;
    }

    /**
     * The next non-empty token of p_text at or after p_data[0], which is moved past it. Gives null
     * when no token is left: "/rose/lib/x" gives "rose", "lib", "x", then null.
     */
    public static String nextToken(String p_text, char p_separator, int[] p_data) {
        if (p_text == null) {
            return null;
        }
        int i_len = p_text.length();
        int i_start = p_data[0];
        // Separators before the token are skipped, so empty tokens are never returned.
        while (i_start < i_len && p_text.charAt(i_start) == p_separator) {
            i_start++;
        }
        if (i_start >= i_len) {
            p_data[0] = i_len;
            return null;
        }
        int i_end = p_text.indexOf(p_separator, i_start);
        if (i_end < 0) {
            i_end = i_len;
        }
        // p_data[0] stops on the separator after the token, and the next call skips it:
        // "/rose/lib/x" leaves 5, 9, then 11 (the length), where the next call gives null.
        p_data[0] = i_end;
        return p_text.substring(i_start, i_end);
    }

    /**
     * The number of non-empty tokens of p_text.
     */
    public static int countTokens(String p_text, char p_separator) {
        int i_count = 0;
        // A fresh position, so counting does not move any caller's p_data.
        int[] i_data = new int[1];
        while (nextToken(p_text, p_separator, i_data) != null) {
            i_count++;
        }
        return i_count;
    }
}
