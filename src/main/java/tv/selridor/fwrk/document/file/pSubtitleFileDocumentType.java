/*
 * Recognizes subtitle files by extension and matches them to a media file by name. A static table
 * maps each extension to a format name and a description, and both the constructor and getValue
 * read it. getNameParts checks that a subtitle's base name begins with the media file's base name
 * and splits whatever follows. getSubtitleFileLang and getSubtitleFileName both build on that
 * check.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.util.HashMap;

import tv.selridor.fwrk.util.pLocaleUtil;

/**
 * The subtitle files (".srt", ".ass", ".ssa", ".vtt", ".sub", ".smi"). The subtitles of a media
 * file "Movie.mkv" are named after it: "Movie.srt", "Movie.fr.srt", "Movie.forced.eng.ass" ...
 */
public class pSubtitleFileDocumentType extends pFileDocumentType {
    /**
     * Per extension: the format's name (as ffmpeg names it) and the file type's description.
     */
    private static final HashMap<String, String[]> FORMATS = new HashMap<String, String[]>();

    static {
        // The table is filled in this static block before DEFAULT_INSTANCE below is created,
        // because the constructor takes its extensions from it. Moving the instance above this
        // block would leave it with no extensions.
        FORMATS.put("srt", new String[] { "subrip", "SubRip Subtitle" });
        FORMATS.put("ass", new String[] { "ass", "Advanced SubStation Alpha Subtitle" });
        FORMATS.put("ssa", new String[] { "ssa", "SubStation Alpha Subtitle" });
        FORMATS.put("vtt", new String[] { "webvtt", "WebVTT Subtitle" });
        FORMATS.put("sub", new String[] { "microdvd", "MicroDVD Subtitle" });
        FORMATS.put("smi", new String[] { "sami", "SAMI Subtitle" });
    }

    private static final pSubtitleFileDocumentType DEFAULT_INSTANCE = new pSubtitleFileDocumentType();

    private pSubtitleFileDocumentType() {
        super(FORMATS.keySet().toArray(new String[FORMATS.size()]));
    }

    public static pSubtitleFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * What the type tells of the subtitle file p_file: "filetype" (its description, e.g.
     * "SubRip Subtitle") or "metadata.format" (e.g. "subrip"); null for other names and other
     * files.
     */
    public Object getValue(File p_file, String p_name) {
        final String i_ext = getExtension(p_file.getName());
        // A name with no extension, or with one the table lacks, gives null for every p_name.
        final String[] i_format = i_ext != null ? FORMATS.get(i_ext) : null;
        if (i_format == null) {
            return null;
        }
        switch (p_name) {
            case "metadata.format":
                return i_format[0];
            case "filetype":
                return i_format[1];
            default:
                return null;
        }
    }

    /**
     * The language that the name of the subtitle file p_subtitle gives, as it is written there
     * ("fr" for "Movie.fr.srt"); null when it gives none or when p_subtitle is not a subtitle of
     * the media file p_file.
     */
    public static String getSubtitleFileLang(File p_file, File p_subtitle) {
        final String[] i_parts = getNameParts(p_file, p_subtitle);
        if (i_parts != null) {
            // Searches from the last part backwards, so the last part that pLocaleUtil recognizes
            // as a language wins: "Movie.fr.eng.srt" gives "eng".
            for (int i = i_parts.length - 1; i >= 0; i--) {
                if (pLocaleUtil.getDefaultInstance().getISOLanguage(i_parts[i]) != null) {
                    return i_parts[i];
                }
            }
        }
        return null;
    }

    /**
     * The name of the subtitle file p_subtitle without its extension ("Movie.fr" for
     * "Movie.fr.srt"); null when it is not a subtitle of the media file p_file.
     */
    public static String getSubtitleFileName(File p_file, File p_subtitle) {
        if (getNameParts(p_file, p_subtitle) == null) {
            return null;
        }
        final String i_name = p_subtitle.getName();
        return i_name.substring(0, i_name.lastIndexOf('.'));
    }

    /**
     * The parts, separated by '.' or '_', that the name of the subtitle file adds to the name of
     * the media file (without their extensions); null when p_subtitle is not a subtitle file
     * named after p_file.
     */
    private static String[] getNameParts(File p_file, File p_subtitle) {
        final String i_name = p_subtitle.getName();
        if (!DEFAULT_INSTANCE.acceptName(i_name)) {
            return null;
        }
        final String i_sbase = i_name.substring(0, i_name.lastIndexOf('.'));
        final String i_mname = p_file.getName();
        // A folder's name is used whole as the base, as is a name whose only dot is at position 0.
        // So a folder "Movie.2020" matches "Movie.2020.srt".
        final int i_dot = p_file.isDirectory() ? -1 : i_mname.lastIndexOf('.');
        final String i_mbase = i_dot > 0 ? i_mname.substring(0, i_dot) : i_mname;
        // A case-insensitive prefix check: "movie.FR.srt" matches "Movie.mkv". It is false
        // whenever the subtitle's base is shorter than the media base.
        if (!i_sbase.regionMatches(true, 0, i_mbase, 0, i_mbase.length())) {
            return null;
        }
        final String i_rest = i_sbase.substring(i_mbase.length());
        // The same base name ("Movie.srt" for "Movie.mkv") is a subtitle with no extra parts,
        // returned as an empty array rather than null.
        if (i_rest.length() == 0) {
            return new String[0];
        }
        if (i_rest.charAt(0) != '.' && i_rest.charAt(0) != '_') {
            return null; // "Movie 2.srt" is not a subtitle of "Movie.mkv"
        }
        // Skips the leading separator and splits on runs of '.' and '_', so ".forced_eng" gives
        // "forced" and "eng".
        return i_rest.substring(1).split("[._]+");
    }
}
