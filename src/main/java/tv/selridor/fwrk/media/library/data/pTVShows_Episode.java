/*
 * Reads the show, season, episode and title defaults from an episode file's name, and builds a
 * file name back from such values. Each getDefault method calls match, which drops the extension
 * and tries the two PATTERNS_EPISODE in order; their groups are show, season, episode and title.
 * clean tidies the show and title text, and leadingNumber turns stored or typed episode values
 * into numbers. getDefaultTVShow and getFilename also rely on the season folder pattern of
 * pTVShows_Seasons.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * An episode of a TV show. Files are expected as "&lt;show&gt; - S&lt;season&gt;E&lt;episode&gt;[ - &lt;title&gt;].&lt;ext&gt;"
 * (or "&lt;show&gt; &lt;season&gt;x&lt;episode&gt;"), possibly in a "&lt;show&gt;/Season &lt;n&gt;" folder: the static
 * helpers read the default values from that layout and build a file name in it.
 */
public class pTVShows_Episode extends pMediaLibrary.pMediaDocument {
    /**
     * The first pattern reads "S01E02" forms, the second "1x02" forms, with optional separators
     * between the parts; the whole name must match. The \b makes the marker start a word, so
     * "Show.S01E02" matches but "ShowS01E02" does not, and "Lost 1x05" gives show "Lost", season
     * 1, episode 05.
     */
    private static final Pattern[] PATTERNS_EPISODE = {
        Pattern.compile("^(.*?)[\\s._-]*\\b[Ss](\\d{1,2})[\\s._-]*[Ee](\\d{1,3})(?:[\\s._-]+(.*))?$"),
        Pattern.compile("^(.*?)[\\s._-]*\\b(\\d{1,2})[xX](\\d{2,3})(?:[\\s._-]+(.*))?$")
    };

    public pTVShows_Episode(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
    }

    private static Matcher match(File p_file) {
        String i_name = p_file.getName();
        int i_pos = i_name.lastIndexOf('.');
        // Directories keep their full name; for files, only text after a last dot that is not the
        // first character is dropped.
        if (i_pos > 0 && !p_file.isDirectory()) {
            i_name = i_name.substring(0, i_pos);
        }
        for (Pattern i_pattern : PATTERNS_EPISODE) {
            Matcher i_matcher = i_pattern.matcher(i_name);
            if (i_matcher.matches()) {
                return i_matcher;
            }
        }
        return null;
    }

    /**
     * Dots and underscores become spaces, and separators at the ends are dropped.
     */
    private static String clean(String p_value) {
        if (p_value == null) {
            return null;
        }
        // For "The.Office.-" the result is "The Office"; text that ends up empty gives null, so
        // callers treat it as absent.
        String i_value = p_value.replace('.', ' ').replace('_', ' ').trim();
        while (i_value.endsWith("-")) {
            i_value = i_value.substring(0, i_value.length() - 1).trim();
        }
        while (i_value.startsWith("-")) {
            i_value = i_value.substring(1).trim();
        }
        return i_value.length() > 0 ? i_value : null;
    }

    /**
     * The show that the name gives, else the name of the show folder (the folder above a
     * "Season n" folder, or the file's folder).
     *
     * @return {@code null} when the name does not follow the episode layout.
     */
    public static String getDefaultTVShow(File p_file) {
        Matcher i_matcher = match(p_file);
        if (i_matcher == null) {
            return null;
        }
        String i_show = clean(i_matcher.group(1));
        if (i_show != null) {
            return i_show;
        }
        // Reached when the name starts at the marker, as "S01E02.mkv": in "Lost/Season
        // 1/S01E02.mkv" the season folder is skipped when PATTERN_SEASON matches it, giving
        // "Lost"; a root folder, whose name is empty, gives null.
        File i_parent = p_file.getAbsoluteFile().getParentFile();
        if (i_parent != null && pTVShows_Seasons.PATTERN_SEASON.matcher(i_parent.getName()).matches()) {
            i_parent = i_parent.getParentFile();
        }
        return i_parent != null && i_parent.getName().length() > 0 ? i_parent.getName() : null;
    }

    public static String getDefaultSeason(File p_file) {
        Matcher i_matcher = match(p_file);
        // Parsing and printing again drops leading zeros, so "S01E05" gives season "1"; at most
        // two digits are read, so parseInt cannot overflow.
        return i_matcher != null ? Integer.toString(Integer.parseInt(i_matcher.group(2))) : null;
    }

    public static String getDefaultEpisode(File p_file) {
        Matcher i_matcher = match(p_file);
        // Likewise "S01E05" gives episode "5"; at most three digits are read.
        return i_matcher != null ? Integer.toString(Integer.parseInt(i_matcher.group(3))) : null;
    }

    /**
     * The episode as "S&lt;season&gt;E&lt;episode&gt;", both on two digits at least.
     */
    public static String getDefaultEpisodeID(File p_file) {
        Matcher i_matcher = match(p_file);
        // Numbers below 10 get a leading zero and longer ones stay as they are: "Show 1x105" gives
        // "S01E105".
        return i_matcher != null
            ? String.format("S%02dE%02d", Integer.parseInt(i_matcher.group(2)), Integer.parseInt(i_matcher.group(3)))
            : null;
    }

    /**
     * @return the title after the episode number, or {@code null} when the name has none.
     */
    public static String getDefaultTitle(File p_file) {
        Matcher i_matcher = match(p_file);
        // Group 4 is absent when nothing follows the marker, and clean also gives null when only
        // separators follow.
        return i_matcher != null ? clean(i_matcher.group(4)) : null;
    }

    /**
     * @return the number at the start of the episode's "metadata.tv.episode" value, or 0.
     */
    public static int getEpisodeNumber(pTVShows_Episode p_episode) {
        return leadingNumber(p_episode.getValue("metadata.tv.episode"));
    }

    private static int leadingNumber(Object p_value) {
        if (p_value == null) {
            return 0;
        }
        // Leading spaces and zeros are skipped and at most nine digits are read, which keeps
        // parseInt inside the int range: "007b" gives 7, "1234567890" gives 123456789, and "E7" or
        // "" gives 0.
        Matcher i_matcher = Pattern.compile("^\\s*0*(\\d{1,9})").matcher(p_value.toString());
        return i_matcher.find() ? Integer.parseInt(i_matcher.group(1)) : 0;
    }

    /**
     * Builds "&lt;show&gt; - S&lt;season&gt;E&lt;episode&gt;[ - &lt;title&gt;]" with the extension of the document's file,
     * or of p_current when there is no document. A season such as "Season 2" counts as 2.
     *
     * @return {@code null} without a show or an episode number.
     */
    public static String getFilename(pMediaLibrary.pMediaDocument p_doc, String p_current, String p_type, String p_title,
            String p_show, String p_season, String p_episode) {
        // An episode of "0", or text that does not start with digits, counts as missing, as does a
        // blank show.
        int i_episode = leadingNumber(p_episode);
        if (p_show == null || p_show.trim().length() == 0 || i_episode <= 0) {
            return null;
        }
        // A null season becomes "", which leadingNumber reads as 0, so the name then carries
        // "S00".
        String i_season = p_season != null ? p_season.trim() : "";
        Matcher i_matcher = pTVShows_Seasons.PATTERN_SEASON.matcher(i_season);
        if (i_matcher.matches()) {
            i_season = i_matcher.group(1);
        }
        StringBuilder i_name = new StringBuilder(p_show.trim());
        i_name.append(String.format(" - S%02dE%02d", leadingNumber(i_season), i_episode));
        if (p_title != null && p_title.trim().length() > 0) {
            i_name.append(" - ").append(p_title.trim());
        }
        // For a null document, p_current "old.mkv", show "Lost", season "1", episode "5" and title
        // "Pilot", the result is "Lost - S01E05 - Pilot.mkv"; a source without a dot past its
        // first character adds no extension.
        String i_from = p_doc != null && p_doc.getFile() != null ? p_doc.getFile().getName() : p_current;
        if (i_from != null && i_from.lastIndexOf('.') > 0) {
            i_name.append(i_from.substring(i_from.lastIndexOf('.')));
        }
        // Characters that Windows file names do not allow become underscores wherever they appear,
        // so a show "Who: Part 1" turns into "Who_ Part 1".
        return i_name.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
