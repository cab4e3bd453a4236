/*
 * Splits a separated string into trimmed, non-empty items and joins item collections back into one
 * string. The add and remove helpers with a String separator split the list, change the ArrayList
 * and rejoin it, so they also drop empty items and trim the rest. The char-separator helpers
 * instead walk p_list in place with pStringTrimTokenizer, reading each item as the region of
 * p_list from i_data[1] to i_data[2], and copy the kept regions into a new builder.
 */
package tv.selridor.ptools.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import tv.selridor.ptools.lang.pBaseStringBuilder;

/**
 * Works on lists kept in one string, such as "Drama|Comedy" or "a,b,c": splitting, joining,
 * adding, removing and cleaning up items. Items are trimmed and empty items left out.
 */
public class pStringList {
    /** The separators of the methods that are given none: a comma or a '|'. */
    private static final String DEFAULT_SEPARATORS = ",|";

    /**
     * The items of p_list separated by p_separator; a null list gives an empty list.
     */
    public static ArrayList<String> split(String p_list, String p_separator) {
        ArrayList<String> i_result = new ArrayList<String>();
        if (p_list == null) {
            return i_result;
        }
        int i_start = 0;
        // The <= lets the text after the last separator be read: with "a,b" and ",", the second
        // pass finds no separator, takes "b" up to the end, and sets i_start past the length,
        // which ends the loop. A trailing separator, as in "a,b,", leads to one more pass whose
        // empty item is dropped.
        while (i_start <= p_list.length()) {
            int i_end = p_list.indexOf(p_separator, i_start);
            if (i_end < 0) {
                i_end = p_list.length();
            }
            String i_item = p_list.substring(i_start, i_end).trim();
            if (i_item.length() > 0) {
                i_result.add(i_item);
            }
            i_start = i_end + p_separator.length();
        }
        return i_result;
    }

    /**
     * The items of p_list separated by commas or '|'; a null list gives an empty list.
     */
    public static ArrayList<String> split(String p_list) {
        ArrayList<String> i_result = new ArrayList<String>();
        if (p_list == null) {
            return i_result;
        }
        int i_start = 0;
        // i runs one past the last index so that the end of the text closes the last item like a
        // separator: " a | b,,c" gives [a, b, c], and the empty item between the two commas is
        // dropped.
        for (int i = 0; i <= p_list.length(); i++) {
            if (i == p_list.length() || DEFAULT_SEPARATORS.indexOf(p_list.charAt(i)) >= 0) {
                String i_item = p_list.substring(i_start, i).trim();
                if (i_item.length() > 0) {
                    i_result.add(i_item);
                }
                i_start = i + 1;
            }
        }
        return i_result;
    }

    /**
     * The first item of p_list, separated by a comma or a '|', or null.
     */
    public static String first(String p_list) {
        // Going through split means leading empty items are skipped: ",| x" gives "x", and a null
        // or blank list gives null.
        List<String> i_items = split(p_list);
        return i_items.isEmpty() ? null : i_items.get(0);
    }

    /**
     * The items joined with p_separator; with p_skip_invalid, null and empty items are left out.
     */
    public static String toString(Collection<?> p_list, String p_separator, boolean p_skip_invalid) {
        return toString(new pBaseStringBuilder(), p_list, p_separator, p_skip_invalid);
    }

    /**
     * As toString(Collection, String, boolean), built in the reusable p_builder (cleared first).
     */
    public static String toString(pBaseStringBuilder p_builder, Collection<?> p_list, String p_separator, boolean p_skip_invalid) {
        // Cleared first, so a builder reused across calls starts empty.
        p_builder.setLength(0);
        // A flag, rather than the builder's length, decides the separator, so with p_skip_invalid
        // false an empty first item still gets a separator after it: ["", "b"] with "," gives
        // ",b".
        boolean i_first = true;
        for (Object i_item : p_list) {
            String i_text = i_item == null ? null : i_item.toString();
            if (p_skip_invalid && !pString.isValid(i_text)) {
                continue;
            }
            if (!i_first) {
                p_builder.append(p_separator);
            }
            p_builder.append(i_text);
            i_first = false;
        }
        return p_builder.toString();
    }

    /**
     * Whether one of the items of p_list equals p_value.
     */
    public static boolean listContains(String p_list, String p_value, char p_separator) {
        if (p_value == null) {
            return false;
        }
        // p_value is trimmed before comparing, so spaces around it do not stop a match; a null
        // p_value never matches.
        String i_value = p_value.trim();
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(p_list, p_separator, i_data)) {
            // Each item is compared as the region i_data[1] to i_data[2] of p_list, without making
            // a substring.
            if (pString.equals(p_list, i_data[1], i_data[2], i_value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * p_list without the items equal to p_item: ("a,b,c", "b", ',') gives "a,c".
     */
    public static StringBuilder removeFromList(String p_list, String p_item, char p_separator) {
        return removeFromList(p_list, p_item, p_separator, false);
    }

    /**
     * p_list without the items equal to p_item (ignoring case with p_ignore_case), joined again
     * with p_separator.
     */
    public static StringBuilder removeFromList(String p_list, String p_item, char p_separator, boolean p_ignore_case) {
        StringBuilder i_result = new StringBuilder(p_list == null ? 16 : p_list.length());
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        while (pStringTrimTokenizer.nextSubstring(p_list, p_separator, i_data)) {
            int i_len = i_data[2] - i_data[1];
            // The length check comes first, so an item that only begins with p_item stays:
            // removing "a" from "ab,a" gives "ab". A null p_item removes nothing, and the list is
            // only rejoined.
            if (p_item != null && i_len == p_item.length() && p_list.regionMatches(p_ignore_case, i_data[1], p_item, 0, i_len)) {
                continue;
            }
            // The separator goes only between kept items and never before the first, so removing
            // the first item leaves no leading separator.
            if (i_result.length() > 0) {
                i_result.append(p_separator);
            }
            i_result.append(p_list, i_data[1], i_data[2]);
        }
        return i_result;
    }

    /**
     * p_list without the items equal to p_item, joined again with p_separator; an empty result
     * gives "".
     */
    public static String removeFromList(String p_list, String p_item, String p_separator) {
        ArrayList<String> i_items = split(p_list, p_separator);
        // ArrayList.remove(Object) drops only the first equal item, so the loop repeats until none
        // is left. The match is exact and case-sensitive against the trimmed items.
        while (i_items.remove(p_item)) {
        }
        return toString(i_items, p_separator, true);
    }

    /**
     * p_list with p_item added at its end, unless it already holds it: (null, "a", "|") gives
     * "a", ("a|b", "c", "|") gives "a|b|c".
     */
    public static String addToList(String p_list, String p_item, String p_separator) {
        ArrayList<String> i_items = split(p_list, p_separator);
        // contains is case-sensitive, so adding "A" to "a" with "|" gives "a|A". Rejoining also
        // cleans p_list: ("a||b ", "c", "|") gives "a|b|c". A null p_item is added here but
        // dropped by the skip in toString.
        if (!i_items.contains(p_item)) {
            i_items.add(p_item);
        }
        return toString(i_items, p_separator, true);
    }

    /**
     * Cleans up a list: items are read at p_separator_in, trimmed, and written once (the first
     * time they appear, whatever their case) joined with p_separator_out. Empty items and items
     * equal to p_skip (any case) are left out: ("Drama| drama|(Unknown)|Comedy", '|', '|',
     * "(Unknown)") gives "Drama|Comedy".
     */
    public static String uniqTrim(String p_list, char p_separator_in, char p_separator_out, String p_skip) {
        HashSet<String> i_seen = new HashSet<String>();
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        StringBuilder i_result = new StringBuilder(p_list == null ? 16 : p_list.length());
        while (pStringTrimTokenizer.nextSubstring(p_list, p_separator_in, i_data)) {
            String i_item = p_list.substring(i_data[1], i_data[2]);
            // The seen key is lower-cased with Locale.ROOT so the default locale cannot change
            // which items count as equal. The written item keeps the spelling of its first
            // appearance. A null p_skip matches nothing, since equalsIgnoreCase(null) is false.
            if (i_item.equalsIgnoreCase(p_skip) || !i_seen.add(i_item.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (i_result.length() > 0) {
                i_result.append(p_separator_out);
            }
            i_result.append(i_item);
        }
        return i_result.toString();
    }
}
