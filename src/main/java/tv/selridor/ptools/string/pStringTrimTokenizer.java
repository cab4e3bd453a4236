/*
 * Splits a text at a single separator character into tokens with the surrounding whitespace
 * trimmed, and drops tokens that are empty after trimming. All reading goes through nextSubstring.
 * It scans from the position in slot 0 of an int array that the caller holds, and reports the
 * token's bounds in slots 1 and 2. nextToken, the counting and matching helpers, the list builders
 * and the iterator are all loops over it. The array is the only state, so one array walks one
 * text, and a fresh array (slot 0 at 0) starts from the beginning.
 */
package tv.selridor.ptools.string;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;

/**
 * Splits separated lists such as "Drama | Comedy" into trimmed tokens; empty tokens are left
 * out everywhere. Callers that walk a text themselves keep the position in an int array:
 * nextToken uses slot 0, nextSubstring also fills slots 1 and 2 with the bounds of the trimmed
 * token inside the text, so that it can be read without a substring.
 */
public class pStringTrimTokenizer {
    /**
     * A list of tokens that the caller walks by index.
     */
    private static class pTokenList implements pListUtil.pListIterator<String> {
        /**
         * Only split fills this, through addTokens, before the list is handed out; nothing here
         * adds to it afterwards.
         */
        private final ArrayList<String> m_tokens = new ArrayList<String>();

        public int size() {
            return m_tokens.size();
        }

        public String get(int p_index) {
            return m_tokens.get(p_index);
        }

        public boolean contains(String p_token) {
            return m_tokens.contains(p_token);
        }
    }

    /**
     * The trimmed tokens of a text, to walk with an iterator.
     */
    public static class pStringTrimToken implements Iterable<String> {
        private final String m_text;

        private final char m_separator;

        public pStringTrimToken(String p_text, char p_separator) {
            m_text = p_text;
            m_separator = p_separator;
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                // Each iterator has its own position array, so several iterators over one
                // pStringTrimToken walk independently.
                private final int[] m_data = new int[1];

                // The first token is read ahead when the iterator is made, so hasNext only checks
                // for null; for an empty or null text it is null from the start.
                private String m_next = nextToken(m_text, m_separator, m_data);

                @Override
                public boolean hasNext() {
                    return m_next != null;
                }

                @Override
                public String next() {
                    if (m_next == null) {
                        throw new NoSuchElementException();
                    }
                    String i_result = m_next;
                    // The following token is read before the current one is returned, which keeps
                    // the read-ahead one step in front.
                    m_next = nextToken(m_text, m_separator, m_data);
                    return i_result;
                }
            };
        }
    }

    /**
     * A new position array for nextSubstring.
     */
    public static int[] nextSubstringData() {
        return new int[3];
    }

    /**
     * Finds the next non-empty trimmed token of p_text at or after p_data[0]: its start goes to
     * p_data[1], its end (exclusive) to p_data[2], and p_data[0] moves past it. Gives false when
     * no token is left. For " a , b", the tokens are (1, 2) then (5, 6).
     */
    public static boolean nextSubstring(String p_text, char p_separator, int[] p_data) {
        // A null text has no tokens and leaves p_data untouched.
        if (p_text == null) {
            return false;
        }
        int i_len = p_text.length();
        int i_pos = p_data[0];
        while (i_pos < i_len) {
            // The token runs to the next separator, or to the end of the text when there is none.
            int i_end = p_text.indexOf(p_separator, i_pos);
            if (i_end < 0) {
                i_end = i_len;
            }
            int i_start = i_pos;
            int i_stop = i_end;
            // The two trims stop at each other, so a token of only whitespace ends with i_start
            // equal to i_stop and is skipped.
            while (i_start < i_stop && Character.isWhitespace(p_text.charAt(i_start))) {
                i_start++;
            }
            while (i_stop > i_start && Character.isWhitespace(p_text.charAt(i_stop - 1))) {
                i_stop--;
            }
            // The scan moves past the separator even for an empty token, so "x,,y" gives (0, 1),
            // skips the empty piece at 2 and then gives (3, 4).
            i_pos = i_end + 1;
            if (i_stop > i_start) {
                p_data[0] = i_pos;
                p_data[1] = i_start;
                p_data[2] = i_stop;
                return true;
            }
        }
        // The position is left at the end, so later calls return false at once; with a trailing
        // separator, as in "a,", the loop has already stopped at 2, the length.
        p_data[0] = i_len;
        return false;
    }

    /**
     * The next non-empty trimmed token of p_text at or after p_data[0], which is moved past it;
     * null when no token is left. p_data needs one slot only.
     */
    public static String nextToken(String p_text, char p_separator, int[] p_data) {
        // nextSubstring writes three slots, so a shorter array is copied into a temporary one and
        // only slot 0 is written back; p_data still needs at least one slot.
        int[] i_data = p_data.length >= 3 ? p_data : new int[] { p_data[0], 0, 0 };
        if (!nextSubstring(p_text, p_separator, i_data)) {
            p_data[0] = i_data[0];
            return null;
        }
        p_data[0] = i_data[0];
        return p_text.substring(i_data[1], i_data[2]);
    }

    /**
     * The first non-empty trimmed token of p_text, or null.
     */
    public static String firstToken(String p_text, char p_separator) {
        // Each call starts at position 0 and stops at the first token, so the rest of the text is
        // not scanned.
        return nextToken(p_text, p_separator, new int[1]);
    }

    /**
     * The number of non-empty tokens of p_text.
     */
    public static int countTokens(String p_text, char p_separator) {
        int i_count = 0;
        int[] i_data = nextSubstringData();
        // Only the bounds are counted, without making substrings; a null text gives 0.
        while (nextSubstring(p_text, p_separator, i_data)) {
            i_count++;
        }
        return i_count;
    }

    /**
     * Whether one of the tokens of p_list equals p_value, ignoring case.
     */
    public static boolean listContainsIgnoreCase(String p_list, char p_separator, String p_value) {
        if (p_value == null) {
            return false;
        }
        // The value is trimmed like the tokens, so a value that is empty after trimming never
        // matches: every token has at least one character.
        String i_value = p_value.trim();
        int[] i_data = nextSubstringData();
        while (nextSubstring(p_list, p_separator, i_data)) {
            // The length test comes first, so regionMatches compares only tokens of the same
            // length, and a longer token that starts with the value does not match.
            if (i_data[2] - i_data[1] == i_value.length() && p_list.regionMatches(true, i_data[1], i_value, 0, i_value.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tokens of p_text, to read by index; a null text gives an empty list.
     */
    public static pListUtil.pListIterator<String> split(String p_text, char p_separator) {
        pTokenList i_result = new pTokenList();
        addTokens(i_result.m_tokens, p_text, p_separator);
        return i_result;
    }

    /**
     * The tokens of p_text as an array; a null text gives an empty array.
     */
    public static String[] splitToArray(String p_text, char p_separator) {
        ArrayList<String> i_result = new ArrayList<String>();
        addTokens(i_result, p_text, p_separator);
        return i_result.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * The tokens of p_text in a new list that the caller may change; a null text gives an empty
     * list.
     */
    public static pArrayListUtil.pArrayList<String> splitToArrayList(String p_text, char p_separator) {
        pArrayListUtil.pArrayList<String> i_result = new pArrayListUtil.pArrayList<String>();
        addTokens(i_result, p_text, p_separator);
        return i_result;
    }

    /**
     * Shared by the three split methods: it adds each token in text order, and a null text adds
     * nothing.
     */
    private static void addTokens(List<String> p_list, String p_text, char p_separator) {
        int[] i_data = nextSubstringData();
        while (nextSubstring(p_text, p_separator, i_data)) {
            p_list.add(p_text.substring(i_data[1], i_data[2]));
        }
    }
}
