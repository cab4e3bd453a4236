package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * A song or music video of a library. Files are expected as
 * "&lt;album artist&gt;/&lt;album&gt;/&lt;track&gt; - [&lt;artist&gt; - ]&lt;title&gt;.&lt;ext&gt;": the static helpers read
 * the default values from that layout and build a file name in it.
 */
public class pMusic_Song extends pMediaLibrary.pMediaDocument {
    /**
     * A leading track number, then the rest of the name: "01 - Title", "01. Title", "01 Title".
     */
    private static final Pattern PATTERN_TRACK = Pattern.compile("^(\\d{1,3})(?:\\s*[.-]\\s*|[\\s_]+)(.+)$");

    /**
     * A trailing year in an album folder name: "Album (1999)".
     */
    private static final Pattern PATTERN_ALBUM_YEAR = Pattern.compile("^(.+?)\\s*\\(\\d{4}\\)$");

    public pMusic_Song(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
    }

    /**
     * Songs without album, artist or title metadata take them from the file's place and name;
     * the albums take the artist of a song that names no album artist (see pMusic_Albums).
     */
    @Override
    public String getDefaultStringValue(pMediaUtil.METADATA_TYPE p_type, File p_file) {
        switch (p_type.getID()) {
            case "metadata.album":
                return getDefaultAlbum(p_file);
            case "metadata.artist":
                return getDefaultArtist(p_file);
            case "metadata.title":
                return getDefaultTitle(p_file);
            default:
                return super.getDefaultStringValue(p_type, p_file);
        }
    }

    private static String getBaseName(File p_file) {
        String i_name = p_file.getName();
        int i_pos = i_name.lastIndexOf('.');
        return i_pos > 0 && !p_file.isDirectory() ? i_name.substring(0, i_pos) : i_name;
    }

    /**
     * The name without its track number, or null when the name has none.
     */
    private static String getNameAfterTrack(File p_file) {
        Matcher i_matcher = PATTERN_TRACK.matcher(getBaseName(p_file));
        return i_matcher.matches() ? i_matcher.group(2).trim() : null;
    }

    /**
     * The name of the file's folder, less a trailing " (year)".
     */
    public static String getDefaultAlbum(File p_file) {
        File i_parent = p_file.getAbsoluteFile().getParentFile();
        if (i_parent == null || i_parent.getName().length() == 0) {
            return null;
        }
        Matcher i_matcher = PATTERN_ALBUM_YEAR.matcher(i_parent.getName());
        return i_matcher.matches() ? i_matcher.group(1) : i_parent.getName();
    }

    /**
     * The name of the folder above the album folder.
     */
    public static String getDefaultAlbumArtist(File p_file) {
        File i_parent = p_file.getAbsoluteFile().getParentFile();
        i_parent = i_parent != null ? i_parent.getParentFile() : null;
        if (i_parent == null || i_parent.getName().length() == 0) {
            return null;
        }
        return i_parent.getName();
    }

    /**
     * The artist that the name gives ("01 - Artist - Title"), else the album artist.
     */
    public static String getDefaultArtist(File p_file) {
        String i_rest = getNameAfterTrack(p_file);
        if (i_rest != null) {
            int i_pos = i_rest.indexOf(" - ");
            if (i_pos > 0) {
                return i_rest.substring(0, i_pos).trim();
            }
        }
        return getDefaultAlbumArtist(p_file);
    }

    /**
     * The name less its track number and artist.
     */
    public static String getDefaultTitle(File p_file) {
        String i_rest = getNameAfterTrack(p_file);
        if (i_rest == null) {
            return getBaseName(p_file);
        }
        int i_pos = i_rest.indexOf(" - ");
        return i_pos > 0 ? i_rest.substring(i_pos + 3).trim() : i_rest;
    }

    /**
     * Builds "&lt;track&gt; - [&lt;artist&gt; - ]&lt;title&gt;" with the extension of the document's file, or of
     * p_current when there is no document. The artist is named only when it is not the album
     * artist.
     *
     * @return {@code null} without a title.
     */
    public static String getFilename(pMediaLibrary.pMediaDocument p_doc, String p_current, String p_artist, String p_title,
            String p_album, String p_album_artist, String p_track) {
        if (p_title == null || p_title.trim().length() == 0) {
            return null;
        }
        StringBuilder i_name = new StringBuilder();
        if (p_track != null) {
            Matcher i_matcher = Pattern.compile("^\\s*(\\d+)").matcher(p_track);
            if (i_matcher.find()) {
                int i_track = Integer.parseInt(i_matcher.group(1));
                if (i_track < 10) {
                    i_name.append('0');
                }
                i_name.append(i_track).append(" - ");
            }
        }
        if (p_artist != null && p_artist.trim().length() > 0 && !p_artist.trim().equalsIgnoreCase(p_album_artist != null ? p_album_artist.trim() : "")) {
            i_name.append(p_artist.trim()).append(" - ");
        }
        i_name.append(p_title.trim());
        String i_from = p_doc != null && p_doc.getFile() != null ? p_doc.getFile().getName() : p_current;
        if (i_from != null && i_from.lastIndexOf('.') > 0) {
            i_name.append(i_from.substring(i_from.lastIndexOf('.')));
        }
        return i_name.toString().replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
