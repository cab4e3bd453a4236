/*
 * Static helpers that accept null as ordinary input wherever possible, and pTextMatch, which
 * splits both a search text and each candidate value into normalized words and counts word hits
 * according to its three options. The JSON helpers escape through pJSON, and toString passes
 * arrays and collections to format. pHasJSONString is the contract that pJSONObjectBuilder uses to
 * let an object write its members into an open object.
 */
package tv.selridor.ptools.string;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Null-safe string helpers used all over the framework: validity, equality, selection of the
 * first valid value, string forms of numbers and lists, and the text search of library values
 * (pTextMatch). A string is valid when it is not null and not empty.
 */
public class pString {
    public static final String[] STRINGS_EMPTY_ARRAY = new String[0];

    /**
     * Shared immutable empty collections; adding to them throws.
     */
    public static final List<String> STRINGS_EMPTY_LIST = Collections.emptyList();

    public static final Set<String> STRINGS_EMPTY_SET = Collections.emptySet();

    /** Orders strings alphabetically, ignoring case. */
    public static final Comparator<String> COMPARATOR_IGNORECASE = String.CASE_INSENSITIVE_ORDER;

    /**
     * An object that writes itself as a JSON object: toJSONString gives the whole object, and
     * append adds its members to the object that p_builder has open.
     */
    public static interface pHasJSONString {
        public String toJSONString();

        /**
         * pJSONObjectBuilder.value calls this after opening a new object for the implementation,
         * and afterwards closes any levels the implementation left open.
         */
        public void append(pJSONObjectBuilder p_builder);
    }

    public static boolean isValid(CharSequence p_text) {
        // Only null and length 0 are invalid; a blank string such as " " counts as valid.
        return p_text != null && p_text.length() > 0;
    }

    /**
     * The first valid value; when none is, the last value, which serves as the default:
     * (null, "", "x") gives "x", (null, "") gives "".
     */
    public static String selectValid(String... p_values) {
        for (String i_value : p_values) {
            if (isValid(i_value)) {
                return i_value;
            }
        }
        // An empty call gives null, and the last value is returned even when it is invalid, so the
        // default may be null or empty.
        return p_values.length > 0 ? p_values[p_values.length - 1] : null;
    }

    /**
     * The range p_start to p_end (exclusive) of p_text, or null when the range is empty.
     */
    public static String selectValid(String p_text, int p_start, int p_end) {
        // A range whose end is not past its start gives null rather than ""; indices outside
        // p_text make substring throw.
        return (p_text != null && p_end > p_start) ? p_text.substring(p_start, p_end) : null;
    }

    /**
     * The string form of p_value (see toString(Object)), or p_default when p_value is null.
     */
    public static String valueOf(Object p_value, String p_default) {
        return p_value == null ? p_default : toString(p_value);
    }

    public static String toString(long p_value) {
        return Long.toString(p_value);
    }

    /**
     * The string form of p_value: arrays and collections are listed as "a, b, c", null stays
     * null.
     */
    public static String toString(Object p_value) {
        // Arrays and collections are checked before the general case, so a List is written as "a,
        // b" rather than its own "[a, b]".
        if (p_value instanceof Object[]) {
            return toString((Object[]) p_value);
        }
        if (p_value instanceof Collection) {
            return format((Collection<?>) p_value, ", ");
        }
        return p_value == null ? null : p_value.toString();
    }

    /**
     * The items listed as "a, b, c"; null stays null.
     */
    public static String toString(Object[] p_values) {
        return (p_values == null) ? null : format(Arrays.asList(p_values), ", ");
    }

    public static String toString(Collection<?> p_values, String p_separator) {
        return format(p_values, p_separator);
    }

    /**
     * The items joined with p_separator: (["a", "b"], "|") gives "a|b". A null collection gives
     * null.
     */
    public static String format(Collection<?> p_values, String p_separator) {
        if (p_values == null) {
            return null;
        }
        StringBuilder i_result = new StringBuilder();
        // The separator goes before every item but the first, and an empty collection gives "".
        boolean i_first = true;
        for (Object i_value : p_values) {
            if (!i_first) {
                i_result.append(p_separator);
            }
            i_first = false;
            // StringBuilder.append writes a null item as "null", and a nested array as its own
            // toString rather than as a list.
            i_result.append(i_value);
        }
        return i_result.toString();
    }

    /**
     * A JSON array of the strings: ["a", "b"] gives ["a","b"].
     */
    public static String toJSONArray(String[] p_values) {
        // A null array throws here; null items become JSON null.
        List<String> i_values = new ArrayList<String>(p_values.length);
        Collections.addAll(i_values, p_values);
        return toJSONArray(i_values);
    }

    public static String toJSONArray(Collection<String> p_values) {
        StringBuilder i_result = new StringBuilder("[");
        for (String i_value : p_values) {
            // A length above 1 means something follows the opening bracket, so a comma is needed;
            // a null item writes "null", so it counts as well.
            if (i_result.length() > 1) {
                i_result.append(',');
            }
            if (i_value == null) {
                i_result.append("null");
            }
            else {
                i_result.append('"');
                pJSON.appendJSON(i_result, i_value);
                i_result.append('"');
            }
        }
        return i_result.append(']').toString();
    }

    public static boolean equals(String p_text1, String p_text2) {
        // Two nulls are equal, and a null never equals a non-null.
        return p_text1 == null ? p_text2 == null : p_text1.equals(p_text2);
    }

    /**
     * Whether p_text equals one of p_values.
     */
    public static boolean equals(String p_text, String[] p_values) {
        // A null array matches nothing, even a null p_text; a null item does match a null p_text.
        if (p_values != null) {
            for (String i_value : p_values) {
                if (equals(p_text, i_value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the range p_start to p_end (exclusive) of p_text equals p_value.
     */
    public static boolean equals(CharSequence p_text, int p_start, int p_end, String p_value) {
        // The lengths are compared first, so the loop runs only over ranges of equal length; the
        // range must lie inside p_text or charAt throws.
        if (p_text == null || p_value == null || p_end - p_start != p_value.length()) {
            return false;
        }
        for (int i = 0; i < p_value.length(); i++) {
            if (p_text.charAt(p_start + i) != p_value.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsIgnoreCase(String p_text1, String p_text2) {
        return p_text1 == null ? p_text2 == null : p_text1.equalsIgnoreCase(p_text2);
    }

    /**
     * Whether p_text equals one of p_values, ignoring case.
     */
    public static boolean equalsIgnoreCase(String p_text, String[] p_values) {
        if (p_values != null) {
            for (String i_value : p_values) {
                if (equalsIgnoreCase(p_text, i_value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean startsWithIgnoreCase(String p_text, String p_prefix) {
        // regionMatches gives false when p_prefix is longer than p_text.
        return p_text != null && p_prefix != null && p_text.regionMatches(true, 0, p_prefix, 0, p_prefix.length());
    }

    /**
     * Whether the range p_start to p_end (exclusive) of p_text ends with p_suffix.
     */
    public static boolean endsWith(String p_text, int p_start, int p_end, String p_suffix) {
        // The length check makes sure the suffix fits inside the range, and the suffix is then
        // matched so that it ends exactly at p_end: ("x.tar.gz", 0, 5, ".tar") is true.
        return p_text != null && p_suffix != null && p_end - p_start >= p_suffix.length()
            && p_text.startsWith(p_suffix, p_end - p_suffix.length());
    }

    /**
     * The last index of p_char from p_start to p_end (exclusive) of p_text, or -1.
     */
    public static int lastIndexOf(String p_text, int p_start, int p_end, char p_char) {
        // Scans backward, so the first hit is the last index; an empty range gives -1, and p_text
        // must not be null.
        for (int i = p_end - 1; i >= p_start; i--) {
            if (p_text.charAt(i) == p_char) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The p_index-th (from 0) trimmed item of the p_separator separated p_list, or null when the
     * list has fewer items: ("a, b", ",", 1) gives "b".
     */
    public static String listSelect(String p_list, String p_separator, int p_index) {
        if (p_list == null) {
            return null;
        }
        int i_start = 0;
        // Each round skips past one separator. For ("a, b", ",", 1), the separator is at 1, so
        // i_start becomes 2; no further separator follows, so " b" is trimmed to "b". A negative
        // p_index gives the first item.
        for (int i = 0; i < p_index; i++) {
            int i_pos = p_list.indexOf(p_separator, i_start);
            if (i_pos < 0) {
                return null;
            }
            i_start = i_pos + p_separator.length();
        }
        int i_end = p_list.indexOf(p_separator, i_start);
        return p_list.substring(i_start, i_end < 0 ? p_list.length() : i_end).trim();
    }

    /**
     * p_text with its first character in upper case: "drama" gives "Drama".
     */
    public static String toCapitalized(String p_text) {
        if (!isValid(p_text)) {
            return p_text;
        }
        return Character.toUpperCase(p_text.charAt(0)) + p_text.substring(1);
    }

    public static boolean hasNonASCIIChars(CharSequence p_text) {
        for (int i = 0, i_len = p_text.length(); i < i_len; i++) {
            // Any char above 127 counts, each half of a surrogate pair included; a null text
            // throws.
            if (p_text.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends p_text to p_builder with p_prefix in front of each of its lines.
     */
    public static StringBuilder addPrefix(StringBuilder p_builder, String p_text, String p_prefix) {
        int i_start = 0;
        int i_len = p_text.length();
        // The do-while writes at least once, so an empty text still gives one p_prefix. Lines keep
        // their '\n', and no prefix follows a final newline: "a\nb" with "> " gives "> a\n> b",
        // and "a\n" gives "> a\n".
        do {
            int i_end = p_text.indexOf('\n', i_start);
            i_end = i_end < 0 ? i_len : i_end + 1;
            p_builder.append(p_prefix).append(p_text, i_start, i_end);
            i_start = i_end;
        }
        while (i_start < i_len);
        return p_builder;
    }

    /**
     * A text searched for in library values. Texts and values are compared word by word (runs of
     * letters and digits), with accents dropped and, when asked, case ignored. By default a value
     * matches when it holds at least one of the words. The options make it stricter:
     * <ul>
     * <li>same words: every word of the text must be found in the value;</li>
     * <li>same count: each word of the text must be found in a word of its own, so "la la" needs
     * two "la" in the value;</li>
     * <li>partial: a word of the text also matches the start of a longer word ("star" matches
     * "Stardust"); otherwise the words must be equal.</li>
     * </ul>
     */
    public static class pTextMatch {
        /** One value found by a pTextMatch, with the object it belongs to. */
        public static class pMatch {
            private final Object m_user_object;

            public pMatch(Object p_user_object) {
                m_user_object = p_user_object;
            }

            /** The object the matched value belongs to, as handed to pTextMatch.match. */
            public Object getUserObject() {
                return m_user_object;
            }
        }

        private final boolean m_ignore_case;

        /**
         * The search text split into normalized words once, in the constructor; duplicate words
         * are kept, which same count relies on.
         */
        private final String[] m_words;

        private boolean m_same_count;

        private boolean m_same_words;

        private boolean m_partial;

        public pTextMatch(String p_text, boolean p_ignore_case) {
            m_ignore_case = p_ignore_case;
            // words reads m_ignore_case, so that field must be set before this line.
            m_words = words(p_text);
        }

        public void setSameCount(boolean p_set) {
            m_same_count = p_set;
        }

        public void setSameWords(boolean p_set) {
            m_same_words = p_set;
        }

        public void setPartial(boolean p_set) {
            m_partial = p_set;
        }

        /**
         * Compares the text with p_value. Gives the match, holding p_user_object, or null when
         * p_value does not match.
         */
        public pMatch match(CharSequence p_value, Object p_user_object) {
            // A search text without words never matches anything.
            if (p_value == null || m_words.length == 0) {
                return null;
            }
            String[] i_words = words(p_value.toString());
            // i_used marks value words already taken; it matters only with same count, where a
            // taken word cannot serve a second word of the text.
            boolean[] i_used = new boolean[i_words.length];
            int i_found = 0;
            for (String i_word : m_words) {
                boolean i_hit = false;
                for (int i = 0; i < i_words.length && !i_hit; i++) {
                    // For "la la" against the value "la": the first "la" takes word 0. With same
                    // count, the second finds word 0 used and misses, so with same words as well
                    // the result is null. By default one hit is enough, and without same count
                    // both hit word 0.
                    if ((!m_same_count || !i_used[i])
                            && (m_partial ? i_words[i].startsWith(i_word) : i_words[i].equals(i_word))) {
                        i_used[i] = true;
                        i_hit = true;
                    }
                }
                if (i_hit) {
                    i_found++;
                }
                else if (m_same_words) {
                    return null;
                }
            }
            // Without same words, at least one hit is still needed.
            return i_found == 0 ? null : new pMatch(p_user_object);
        }

        private String[] words(String p_text) {
            if (p_text == null) {
                return STRINGS_EMPTY_ARRAY;
            }
            // NFD splits accented letters into a base letter and combining marks, which the regex
            // removes: "Café" becomes "Cafe".
            String i_text = Normalizer.normalize(p_text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
            if (m_ignore_case) {
                // String.toLowerCase follows the default locale.
                i_text = i_text.toLowerCase();
            }
            ArrayList<String> i_result = new ArrayList<String>();
            // Splits on runs of anything but letters and digits, so "Star-Dust!" gives "Star" and
            // "Dust"; a leading separator yields an empty first item, which is dropped below.
            for (String i_word : i_text.split("[^\\p{L}\\p{N}]+")) {
                if (i_word.length() > 0) {
                    i_result.add(i_word);
                }
            }
            return i_result.toArray(STRINGS_EMPTY_ARRAY);
        }
    }
}
