/*
 * Orders an album's songs by disc, track and title. It also tells real albums from placeholder
 * ones, and compares album names using the library's case rule. Disc and track values are read as
 * text and reduced to their leading number. So "2/3" and "02" both count as 2, and a missing or
 * non-numeric value counts as 0.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.util.pFilter;

/**
 * An album: the songs with the same album name and album artist. Its key is the album name and
 * the album artist. Album names compare ignoring case when the library says so.
 */
public class pMusic_Album extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * Accepts the albums that have a name: not the albums of songs without one.
     */
    public static final pFilter FILTER_REAL_ALBUM = new pFilter() {
        @Override
        public boolean accept(Object p_object) {
            // pMusic_Albums keys songs without an album under pMediaUtil.UNKNOWN, so this filter
            // drops those groups. It also drops blank names and ALBUM_NAME_UNKNOWN.
            if (!(p_object instanceof pMusic_Album)) {
                return false;
            }
            String i_name = ((pMusic_Album) p_object).getName();
            return i_name != null && i_name.trim().length() > 0 && !i_name.equals(pMediaUtil.UNKNOWN)
                && !i_name.equals(pMediaLibraryConstants.ALBUM_NAME_UNKNOWN);
        }
    };

    /**
     * Songs by disc, then by track, then by title.
     */
    private static final Comparator<Object> COMPARATOR_TRACKS = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            // A song without a disc value gets 0, so an album whose songs carry no disc tags is
            // ordered by track alone.
            int i_result = Integer.compare(number(p_o1, "metadata.disc"), number(p_o2, "metadata.disc"));
            if (i_result == 0) {
                i_result = Integer.compare(number(p_o1, "metadata.track"), number(p_o2, "metadata.track"));
            }
            if (i_result == 0) {
                // String.valueOf turns a missing title into the text "null", so untitled songs
                // sort among titles that begin with those letters.
                i_result = String.valueOf(value(p_o1, "metadata.title")).compareToIgnoreCase(String.valueOf(value(p_o2, "metadata.title")));
            }
            return i_result;
        }
    };

    /**
     * At most nine digits are taken, which keeps parseInt within the int range.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("^\\s*(\\d{1,9})");

    private static Object value(Object p_object, String p_name) {
        return p_object instanceof pMediaLibrary.pMediaDocument ? ((pMediaLibrary.pMediaDocument) p_object).getValue(p_name) : null;
    }

    /**
     * The number at the start of a value such as "3/12"; 0 without one.
     */
    private static int number(Object p_object, String p_name) {
        Object i_value = value(p_object, p_name);
        if (i_value == null) {
            return 0;
        }
        Matcher i_matcher = PATTERN_NUMBER.matcher(i_value.toString());
        // find() rather than matches() lets text follow the number: "3/12" gives 3, " 07 " gives
        // 7, "A3" gives 0.
        return i_matcher.find() ? Integer.parseInt(i_matcher.group(1)) : 0;
    }

    public pMusic_Album(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return COMPARATOR_TRACKS;
    }

    /**
     * Compares two names, ignoring case when the library ignores case (a null library does
     * not). A null name equals an empty one.
     */
    public static boolean albumEquals(pMediaLibrary p_library, String p_name1, String p_name2) {
        // Nulls become empty strings before the region compare, so null equals "" and each name is
        // compared as a whole.
        String i_name1 = p_name1 != null ? p_name1 : "";
        String i_name2 = p_name2 != null ? p_name2 : "";
        return albumEquals(p_library, i_name1, 0, i_name1.length(), i_name2, 0, i_name2.length());
    }

    /**
     * Compares p_name1 from p_start1 to p_end1 with p_name2 from p_start2 to p_end2, ignoring
     * case when the library ignores case.
     */
    public static boolean albumEquals(pMediaLibrary p_library, String p_name1, int p_start1, int p_end1, String p_name2, int p_start2,
            int p_end2) {
        // Equal only when both are null; a single null is never equal.
        if (p_name1 == null || p_name2 == null) {
            return p_name1 == p_name2;
        }
        int i_len = p_end1 - p_start1;
        // Lengths must match first, because regionMatches compares only i_len characters. A range
        // whose end is before its start is never equal.
        if (i_len != p_end2 - p_start2 || i_len < 0) {
            return false;
        }
        // Example: "Abba" and "ABBA" over 0 to 4 are equal only when the library ignores case. A
        // range that runs past its string makes regionMatches return false.
        return p_name1.regionMatches(p_library != null && p_library.ignoreCase(), p_start1, p_name2, p_start2, i_len);
    }
}
