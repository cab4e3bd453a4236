/*
 * Expands a fixed table of rating systems for six countries, once, into immutable shared
 * instances, and maps text to them. getInstance() parses one "system|label|score|" entry,
 * getContentRating() scans a ';'-separated metadata value for the first known entry, and
 * getContentRatings() lists one country's ratings of one type. Lookups only ever return instances
 * from that table, matching system and label ignoring case, and the score in the text is never
 * read. Each instance writes itself back as its iTunes text or as a JSON object with its icon
 * name.
 */
package tv.selridor.fwrk.safety;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

/**
 * A content rating of a rating system (the age ratings of films or TV shows of a country), as
 * media files keep it in their "metadata.tv.content.rating" value, in the iTunes form
 * "system|label|score|" (for instance "mpaa|PG-13|300|"); several are separated by ';'. The score
 * orders the ratings of a system: the higher, the older the audience.
 */
public class pContentRating implements pString.pHasJSONString {
    /**
     * Parallel to COUNTRY_NAMES: index i of both arrays names the same country, which
     * getContentRatings() relies on.
     */
    private static final String[] COUNTRY_ISO_CODES = {
        "us", "gb", "de", "fr", "ca", "au"
    };

    private static final String[] COUNTRY_NAMES = {
        "United States", "United Kingdom", "Germany", "France", "Canada", "Australia"
    };

    /**
     * The known ratings: country, type ("movie" or "tv"), system, then label and score pairs.
     */
    private static final Object[][] RATINGS = {
        { "us", "movie", "mpaa", "G", 100, "PG", 200, "PG-13", 300, "R", 400, "NC-17", 500 },
        { "us", "tv", "us-tv", "TV-Y", 100, "TV-Y7", 200, "TV-G", 300, "TV-PG", 400, "TV-14", 500, "TV-MA", 600 },
        { "gb", "movie", "uk-movie", "U", 100, "Uc", 150, "PG", 200, "12", 300, "12A", 325, "15", 350, "18", 400, "R18", 600 },
        { "gb", "tv", "uk-tv", "Caution", 500 },
        { "de", "movie", "de-movie", "ab 0 Jahren", 75, "ab 6 Jahren", 100, "ab 12 Jahren", 200, "ab 16 Jahren", 500, "ab 18 Jahren", 600 },
        { "de", "tv", "de-tv", "ab 0 Jahren", 75, "ab 6 Jahren", 100, "ab 12 Jahren", 200, "ab 16 Jahren", 500, "ab 18 Jahren", 600 },
        { "fr", "movie", "fr-movie", "Tous publics", 100, "-12", 300, "-16", 375, "-18", 400 },
        { "fr", "tv", "fr-tv", "-10", 100, "-12", 200, "-16", 500, "-18", 600 },
        { "ca", "movie", "ca-movie", "G", 100, "PG", 200, "14", 325, "18", 400, "R", 500 },
        { "ca", "tv", "ca-tv", "C", 100, "C8", 200, "G", 300, "PG", 400, "14+", 500, "18+", 600 },
        { "au", "movie", "au-movie", "G", 100, "PG", 200, "M", 350, "MA15+", 375, "R18+", 400 },
        { "au", "tv", "au-tv", "P", 100, "C", 200, "G", 300, "PG", 400, "M", 500, "MA15+", 550, "AV15+", 575, "R18+", 600 }
    };

    /**
     * Built once by the static block, read-only, in table order, which within each system is
     * ascending score.
     */
    private static final List<pContentRating> ALL;

    static {
        ArrayList<pContentRating> i_all = new ArrayList<pContentRating>();
        for (Object[] i_system : RATINGS) {
            // Pairs start at index 3, so each row needs an odd length; the row for "uk-tv" runs
            // the loop once, with i = 3, giving "Caution" scored 500.
            for (int i = 3; i < i_system.length; i += 2) {
                i_all.add(new pContentRating((String) i_system[0], (String) i_system[1], (String) i_system[2], (String) i_system[i],
                        ((Integer) i_system[i + 1]).intValue()));
            }
        }
        ALL = Collections.unmodifiableList(i_all);
    }

    private final String m_country;

    private final String m_type;

    private final String m_system;

    private final String m_label;

    private final int m_score;

    private pContentRating(String p_country, String p_type, String p_system, String p_label, int p_score) {
        m_country = p_country;
        m_type = p_type;
        m_system = p_system;
        m_label = p_label;
        m_score = p_score;
    }

    /**
     * The ISO codes of the countries whose ratings are known (lower case).
     */
    public static String[] getCountryISOCodes() {
        return COUNTRY_ISO_CODES.clone();
    }

    /**
     * The names of those countries, in the same order.
     */
    public static String[] getCountryNames() {
        return COUNTRY_NAMES.clone();
    }

    /**
     * The known ratings of the type p_type ("movie" or "tv") of the country p_country (its ISO
     * code or its name, any case), by score; empty for an unknown one.
     */
    public static List<pContentRating> getContentRatings(String p_type, String p_country) {
        String i_iso = null;
        for (int i = 0; i < COUNTRY_ISO_CODES.length; i++) {
            // An unknown or null p_country leaves i_iso null; equals(null) is false for every
            // rating, so the list comes back empty instead of failing.
            if (COUNTRY_ISO_CODES[i].equalsIgnoreCase(p_country) || COUNTRY_NAMES[i].equalsIgnoreCase(p_country)) {
                i_iso = COUNTRY_ISO_CODES[i];
            }
        }
        ArrayList<pContentRating> i_result = new ArrayList<pContentRating>();
        for (pContentRating i_rating : ALL) {
            // The type is matched ignoring case, so "TV" works too; each call returns a new
            // mutable list in table order.
            if (i_rating.m_country.equals(i_iso) && i_rating.m_type.equalsIgnoreCase(p_type)) {
                i_result.add(i_rating);
            }
        }
        return i_result;
    }

    /**
     * The known rating written as p_text ("system|label|score|"), or null.
     */
    public static pContentRating getInstance(String p_text) {
        return (p_text != null) ? getInstance(p_text, 0, p_text.length()) : null;
    }

    /**
     * The known rating written in p_text from p_start to p_end (exclusive), or null.
     */
    public static pContentRating getInstance(String p_text, int p_start, int p_end) {
        // Example on "mpaa|PG-13|300|" over the whole text: i_sep is 4 and i_end is 10, giving
        // system "mpaa" and label "PG-13".
        int i_sep = p_text.indexOf('|', p_start);
        // A '|' at or past p_end belongs to a later entry, so this range has no separator of its
        // own.
        if ((i_sep < 0) || (i_sep >= p_end)) {
            return null;
        }
        int i_end = p_text.indexOf('|', i_sep + 1);
        // Without a second '|' inside the range the label runs to p_end, so "mpaa|R" also parses.
        if ((i_end < 0) || (i_end > p_end)) {
            i_end = p_end;
        }
        String i_system = p_text.substring(p_start, i_sep).trim();
        String i_label = p_text.substring(i_sep + 1, i_end).trim();
        for (pContentRating i_rating : ALL) {
            if (i_rating.m_system.equalsIgnoreCase(i_system) && i_rating.m_label.equalsIgnoreCase(i_label)) {
                return i_rating;
            }
        }
        return null;
    }

    /**
     * The first known rating of p_object's "metadata.tv.content.rating", or null.
     */
    public static pContentRating getContentRating(Object p_object) {
        String i_value = pStringProviders.getDefaultInstance("metadata.tv.content.rating", false).toString(p_object);
        if (!pString.isValid(i_value)) {
            return null;
        }
        // Entries are tried in order: in "xx|Y|1|;mpaa|R|400|" the range [0, 7) matches nothing,
        // and the next, from index 8, gives the mpaa R rating.
        int i_start = 0;
        while (i_start < i_value.length()) {
            int i_end = i_value.indexOf(';', i_start);
            if (i_end < 0) {
                i_end = i_value.length();
            }
            pContentRating i_rating = getInstance(i_value, i_start, i_end);
            if (i_rating != null) {
                return i_rating;
            }
            // Stepping past the ';' also handles a trailing ';': i_start then equals the length
            // and the loop ends.
            i_start = i_end + 1;
        }
        return null;
    }

    /**
     * The name of the big icon of the rating: "ratings/&lt;system&gt;/&lt;label&gt;.png", the
     * label in lower case with other characters than letters, digits and '+' as '_'.
     */
    public String getBigIconName() {
        // Example: the uk-movie label "12A" gives "ratings/uk-movie/12a.png" and the mpaa label
        // "PG-13" gives "ratings/mpaa/pg_13.png"; the system is used as stored.
        return "ratings/" + m_system + "/" + m_label.toLowerCase().replaceAll("[^a-z0-9+]", "_") + ".png";
    }

    /**
     * The rating in its iTunes form "system|label|score|".
     */
    @Override
    public String toString() {
        // The score comes from the table, so the text is always the table's form for this rating.
        return m_system + '|' + m_label + '|' + m_score + '|';
    }

    /**
     * Only system and label are compared, case-sensitively, as in hashCode(); the German film and
     * TV ratings share labels but differ in system, so they are not equal.
     */
    @Override
    public boolean equals(Object p_object) {
        return (p_object instanceof pContentRating) && ((pContentRating) p_object).m_system.equals(m_system)
                && ((pContentRating) p_object).m_label.equals(m_label);
    }

    @Override
    public int hashCode() {
        return m_system.hashCode() * 31 + m_label.hashCode();
    }

    @Override
    public String toJSONString() {
        // A standalone JSON object holding exactly the members that append() writes.
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    /**
     * Adds country, type, system, label, score, value (the iTunes form) and icon.
     */
    @Override
    public void append(pJSONObjectBuilder p_builder) {
        p_builder.addMember("country", m_country);
        p_builder.addMember("type", m_type);
        p_builder.addMember("system", m_system);
        p_builder.addMember("label", m_label);
        p_builder.addMember("score", m_score);
        p_builder.addMember("value", toString());
        p_builder.addMember("icon", getBigIconName());
    }
}
