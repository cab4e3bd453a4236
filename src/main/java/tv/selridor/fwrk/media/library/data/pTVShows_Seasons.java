/*
 * Builds the TV show season groups by keying each episode on its show and a normalised season
 * number, so episodes that spell the same season differently land in one pTVShows_Season.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The seasons of the TV shows of a library: the episodes grouped by show and season. A
 * season's key is the show and "Season &lt;n&gt;".
 */
public class pTVShows_Seasons extends pMediaDocumentGroupList_Metadata {
    /**
     * A season written out, such as "Season 2", "season 02" or "S2": the number is its first
     * group.
     */
    public static final Pattern PATTERN_SEASON = Pattern.compile("^(?:season|saison|s)\\s*0*(\\d+)$", Pattern.CASE_INSENSITIVE);

    public pTVShows_Seasons(pMediaLibrary.pMediaDocumentList p_episodes) {
        super("tvshows.seasons", p_episodes, pTVShows_Season.class);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        String i_show = getString(p_doc, "metadata.show");
        String i_season = getString(p_doc, "metadata.season");
        if (i_season != null) {
            Matcher i_matcher = PATTERN_SEASON.matcher(i_season);
            if (i_matcher.matches()) {
                i_season = i_matcher.group(1);
            }
            // Strips leading zeros but keeps the last digit: "Season 02" already matched and gave
            // "2", "007" does not match and becomes "7", and "0" or "00" both end as "0".
            i_season = i_season.replaceFirst("^0+(?=\\d)", "");
        }
        // A missing show falls back to pMediaUtil.UNKNOWN and a missing season to "Season 0", so
        // every episode gets a key.
        return newGroupKey(i_show != null ? i_show : pMediaUtil.UNKNOWN, "Season ".concat(i_season != null ? i_season : "0"));
    }
}
