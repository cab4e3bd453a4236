/*
 * Holds per-user ratings parsed by pUserValues and reads or writes them under the object's lock,
 * clamping every stored value to 0..MAX. Static helpers turn ratings into text and parse numbers
 * or star strings.
 */
package tv.selridor.fwrk.media;

/**
 * The rating that each user gave a media ("metadata.rating"): 0 to 100 (20 a star).
 */
public class pUserRatings extends pUserValues {
    public static final int MAX = 100;

    public pUserRatings(String p_text, String p_default_user) {
        super(p_text, p_default_user);
    }

    /**
     * The rating of p_user, -1 when none; with a null user, the mean of the ratings.
     */
    public synchronized int get(String p_user) {
        if (p_user == null) {
            if (m_values.isEmpty()) {
                return -1;
            }
            // The ratings are summed as a long, divided as a double and rounded: ratings 80 and 65
            // give 145/2 = 72.5, returned as 73.
            long i_total = 0L;
            for (Long i_rating : m_values.values()) {
                i_total += i_rating.longValue();
            }
            return (int) Math.round((double) i_total / m_values.size());
        }
        Long i_rating = m_values.get(p_user);
        return (i_rating != null) ? i_rating.intValue() : -1;
    }

    public synchronized void set(String p_user, int p_rating) {
        // A null user is stored under "", and a rating of 150 is kept as 100, -3 as 0.
        m_values.put(key(p_user), Long.valueOf(Math.max(0, Math.min(MAX, p_rating))));
    }

    /**
     * p_rating as text, or null for no rating (a negative one).
     */
    public static String canonicalize(int p_rating) {
        return (p_rating >= 0) ? Integer.toString(Math.min(MAX, p_rating)) : null;
    }

    /**
     * The rating that p_value gives: a number ("80"), or stars ("****" is 80); -1 when none.
     */
    public static int toInteger(String p_value) {
        if (p_value == null) {
            return -1;
        }
        String i_value = p_value.trim();
        // Each star counts 20, capped at MAX, so "******" gives 100; an empty text skips this
        // test, fails to parse and gives -1.
        if (i_value.length() > 0 && i_value.chars().allMatch(c -> c == '*')) {
            return Math.min(MAX, i_value.length() * 20);
        }
        try {
            // Decimals are rounded and the result is clamped: "85.6" gives 86, "-5" gives 0.
            return Math.max(0, Math.min(MAX, (int) Math.round(Double.parseDouble(i_value))));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
