/*
 * A static front for pContentRating.getContentRatings() that adds no logic, so its results, order
 * and empty-list cases are exactly those of that method.
 */
package tv.selridor.fwrk.safety.util;

import java.util.List;

import tv.selridor.fwrk.safety.pContentRating;

/**
 * Lists of content ratings.
 */
public class pContentRatingUtil {
    private pContentRatingUtil() {
    }

    /**
     * The ratings of films (p_type "movie") or TV shows ("tv") in the country p_country (ISO code
     * or name), from the lowest audience age; empty for an unknown country.
     */
    public static List<pContentRating> getContentRatings(String p_type, String p_country) {
        return pContentRating.getContentRatings(p_type, p_country);
    }
}
