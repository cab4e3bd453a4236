/*
 * Reads a default title, year, part number and genre from a movie file's name and folders, and
 * builds a new file name in the same layout. Every name reader runs the file's base name through
 * one case-insensitive pattern. For files the extension is dropped first; directories keep their
 * whole name. A name that does not match gives null, so callers must read null as a name outside
 * the layout. getFilename calls getDefaultPart on the existing file, so a renamed file keeps its
 * part number.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A movie file, or one part of a movie. Files are expected as
 * "&lt;title&gt; (&lt;year&gt;)[ - Part &lt;n&gt;][.&lt;language&gt;].&lt;ext&gt;", in a folder named after their genre:
 * the static helpers read the default values from that layout and build a file name in it.
 */
public class pMovies_Media extends pMediaLibrary.pMediaDocument {
    /**
     * Title, year, then an optional part number and an optional language code.
     */
    private static final Pattern PATTERN_MOVIE = Pattern.compile(
        "^(.+?)\\s*\\((\\d{4})\\)(?:\\s*-?\\s*(?:part|pt|cd|disc|dvd)\\s*(\\d+))?(?:\\.([a-zA-Z]{2,3}))?$", Pattern.CASE_INSENSITIVE);

    public pMovies_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
    }

    /**
     * The extension is stripped only from files, and only when the dot is past the first
     * character, so a folder "Heat (1995)" or a name like ".nfo" stays whole. The whole remaining
     * name must match, not just a prefix.
     */
    private static Matcher match(File p_file) {
        String i_name = p_file.getName();
        int i_pos = i_name.lastIndexOf('.');
        if (i_pos > 0 && !p_file.isDirectory()) {
            i_name = i_name.substring(0, i_pos);
        }
        Matcher i_matcher = PATTERN_MOVIE.matcher(i_name);
        return i_matcher.matches() ? i_matcher : null;
    }

    /**
     * @return the title, or {@code null} when the name does not follow the movie layout.
     */
    public static String getDefaultTitle(File p_file) {
        Matcher i_matcher = match(p_file);
        // Example: "Heat (1995) - Part 2.en.mkv" has the base name "Heat (1995) - Part 2.en",
        // which gives title "Heat", year "1995", part "2" and language "en".
        return i_matcher != null ? i_matcher.group(1).trim() : null;
    }

    public static String getDefaultYear(File p_file) {
        Matcher i_matcher = match(p_file);
        // The year is exactly four digits whenever a match exists, because the pattern requires
        // \d{4}.
        return i_matcher != null ? i_matcher.group(2) : null;
    }

    /**
     * @return the part number, or {@code null} for a movie in one file.
     */
    public static String getDefaultPart(File p_file) {
        Matcher i_matcher = match(p_file);
        // Parsing and then formatting the number drops leading zeros, so "CD02" gives "2".
        return i_matcher != null && i_matcher.group(3) != null ? Integer.toString(Integer.parseInt(i_matcher.group(3))) : null;
    }

    /**
     * The name of the nearest folder above the file that is not itself named as a movie.
     */
    public static String getDefaultGenre(File p_file) {
        // Walks upward from the absolute path and skips folders whose whole name looks like a
        // movie, so /Movies/Drama/Heat (1995)/heat.mkv gives "Drama". A filesystem root has an
        // empty name and ends the search with null.
        for (File i_parent = p_file.getAbsoluteFile().getParentFile(); i_parent != null; i_parent = i_parent.getParentFile()) {
            if (i_parent.getName().length() == 0) {
                return null;
            }
            if (PATTERN_MOVIE.matcher(i_parent.getName()).matches()) {
                continue;
            }
            return i_parent.getName();
        }
        return null;
    }

    /**
     * Builds "&lt;title&gt; (&lt;year&gt;)[ - Part &lt;n&gt;][.&lt;language&gt;]" with the extension of the document's
     * file, or of p_current when there is no document. The part number is the one of the
     * document's file.
     *
     * @return {@code null} without a title.
     */
    public static String getFilename(pMediaLibrary.pMediaDocument p_doc, String p_current, String p_title, String p_year, String p_lang) {
        // A blank title gives null, so callers can tell that no name was built.
        if (p_title == null || p_title.trim().length() == 0) {
            return null;
        }
        StringBuilder i_name = new StringBuilder(p_title.trim());
        if (p_year != null && p_year.trim().length() > 0) {
            i_name.append(" (").append(p_year.trim()).append(')');
        }
        // The document's file wins over p_current. With neither, no part number and no extension
        // are added.
        File i_file = p_doc != null ? p_doc.getFile() : (p_current != null ? new File(p_current) : null);
        String i_part = i_file != null ? getDefaultPart(i_file) : null;
        if (i_part != null) {
            i_name.append(" - Part ").append(i_part);
        }
        // Of several languages, the first one names the file.
        String i_lang = p_lang != null ? p_lang.split("\\|")[0].trim() : "";
        if (i_lang.length() > 0) {
            i_name.append('.').append(i_lang);
        }
        // A directory, or a name whose only dot is its first character, adds no extension; this
        // follows the same rule match() uses to strip one.
        if (i_file != null && !i_file.isDirectory() && i_file.getName().lastIndexOf('.') > 0) {
            i_name.append(i_file.getName().substring(i_file.getName().lastIndexOf('.')));
        }
        // Characters that are not allowed in Windows file names become '_'. Example: title "Alien:
        // Covenant", year "2017", language "en|fr" and file "x.mkv" give "Alien_ Covenant
        // (2017).en.mkv". The file "x" has no part number.
        return i_name.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
