/*
 * Reads a CUE sheet and turns each of its tracks into a pMediaDocument. parse() reads the sheet's
 * text with readText() and handles it line by line, keeping the current FILE and the current TRACK
 * as it goes. Values found before the first TRACK, or after a FILE line, are album values, and
 * each new track starts from a copy of them. A second pass sets each track's end to the start of
 * the next track when both are on the same file.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pMediaDocument;

/**
 * The CUE sheets (".cue"): the tracks of one or more media files, each from an index position
 * to the next track's.
 */
public class pCUESheetFileDocumentType extends pFileDocumentType {
    /**
     * Any line with a non-blank word matches: group 1 is the command and group 2 is the trimmed
     * rest; blank lines are skipped.
     */
    private static final Pattern PATTERN_COMMAND = Pattern.compile("\\s*(\\S+)\\s*(.*?)\\s*");

    /**
     * A track number of one to four digits, optionally followed by its type, for example "01
     * AUDIO".
     */
    private static final Pattern PATTERN_TRACK = Pattern.compile("(\\d{1,4})(\\s.*)?");

    /**
     * The index number, then minutes, seconds and frames.
     */
    private static final Pattern PATTERN_INDEX = Pattern.compile("(\\d+)\\s+(\\d+):(\\d+):(\\d+)");

    private static final pCUESheetFileDocumentType DEFAULT_INSTANCE = new pCUESheetFileDocumentType();

    private pCUESheetFileDocumentType() {
        super("cue");
    }

    public static pCUESheetFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The tracks of the CUE sheet p_file, in order: one media document each, on the file that the
     * sheet names for it (relative to the sheet's folder), with a pFragmentPosition from its
     * index 01 to the next track's of the same file (-1, the end, for the last) and the
     * metadata "metadata.title", "metadata.artist", "metadata.album", "metadata.track",
     * "metadata.genre", "metadata.year" and "metadata.tracks.file" (the sheet).
     */
    public static List<pMediaDocument> parse(File p_file) throws IOException {
        final File i_folder = p_file.getAbsoluteFile().getParentFile();
        // Holds the album-level values; each TRACK copies this map, so an album value that appears
        // later reaches only the tracks after it.
        final HashMap<CharSequence, Object> i_album = new HashMap<CharSequence, Object>();
        i_album.put("metadata.tracks.file", p_file.getAbsolutePath());
        final ArrayList<HashMap<CharSequence, Object>> i_tracks = new ArrayList<HashMap<CharSequence, Object>>();
        final ArrayList<File> i_files = new ArrayList<File>();
        final ArrayList<pFragmentPosition> i_positions = new ArrayList<pFragmentPosition>();
        File i_file = null;
        HashMap<CharSequence, Object> i_track = null;
        for (String i_line : readText(p_file).split("\r\n|\r|\n")) {
            final Matcher i_matcher = PATTERN_COMMAND.matcher(i_line);
            if (!i_matcher.matches()) {
                continue;
            }
            final String i_command = i_matcher.group(1).toUpperCase(Locale.ROOT);
            final String i_args = i_matcher.group(2);
            // Lines before any track, or after a FILE line, set album values; after a TRACK line
            // they set values of that track.
            final HashMap<CharSequence, Object> i_values = i_track != null ? i_track : i_album;
            switch (i_command) {
                case "FILE": {
                    final int i_quote = i_args.startsWith("\"") ? i_args.indexOf('"', 1) : -1;
                    // A quoted name ends at the next quote, so FILE "My Song.wav" WAVE gives "My
                    // Song.wav". Unquoted, the first word is taken, so FILE song.wav WAVE gives
                    // "song.wav".
                    i_file = resolve(i_folder, i_quote > 0 ? i_args.substring(1, i_quote) : i_args.split("\\s+")[0]);
                    i_track = null;
                    break;
                }
                case "TRACK": {
                    final Matcher i_number = PATTERN_TRACK.matcher(i_args);
                    if (i_file != null && i_number.matches()) {
                        i_track = new HashMap<CharSequence, Object>(i_album);
                        // The number is reparsed so that leading zeros are dropped, for example
                        // "07" becomes "7".
                        i_track.put("metadata.track", Integer.toString(Integer.parseInt(i_number.group(1))));
                        i_tracks.add(i_track);
                        i_files.add(i_file);
                        final pFragmentPosition i_position = new pFragmentPosition();
                        i_position.setPosition("track", Integer.parseInt(i_number.group(1)));
                        i_positions.add(i_position);
                    } else {
                        // A TRACK without a preceding FILE, or with a malformed number, is
                        // skipped, and the lines after it are treated as album lines.
                        i_track = null;
                    }
                    break;
                }
                case "INDEX": {
                    final Matcher i_index = PATTERN_INDEX.matcher(i_args);
                    // Only INDEX 01 sets the start; other indexes, such as the pregap INDEX 00,
                    // are ignored.
                    if (i_track != null && i_index.matches() && Integer.parseInt(i_index.group(1)) == 1) {
                        // A CUE frame is 1/75 s; for example, 03:25:60 gives (3*60+25)*1000 +
                        // 60*1000/75 = 205800 ms.
                        i_positions.get(i_positions.size() - 1).setStartPosition(
                                (Long.parseLong(i_index.group(2)) * 60L + Long.parseLong(i_index.group(3))) * 1000L + Long.parseLong(i_index.group(4)) * 1000L / 75L);
                    }
                    break;
                }
                case "TITLE":
                    // TITLE names the album before the first track and the track after it.
                    i_values.put(i_track != null ? "metadata.title" : "metadata.album", unquote(i_args));
                    break;
                case "PERFORMER":
                    i_values.put("metadata.artist", unquote(i_args));
                    break;
                case "REM": {
                    // Only REM GENRE and REM DATE are kept, with any quotes removed; other REM
                    // lines are ignored.
                    final String[] i_rem = i_args.split("\\s+", 2);
                    if (i_rem.length == 2 && i_rem[0].equalsIgnoreCase("GENRE")) {
                        i_values.put("metadata.genre", unquote(i_rem[1]));
                    } else if (i_rem.length == 2 && i_rem[0].equalsIgnoreCase("DATE")) {
                        i_values.put("metadata.year", unquote(i_rem[1]));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        final ArrayList<pMediaDocument> i_result = new ArrayList<pMediaDocument>(i_tracks.size());
        for (int i = 0; i < i_tracks.size(); i++) {
            final pFragmentPosition i_position = i_positions.get(i);
            // The next track's start is an end only when it is on the same file; the last track of
            // each file keeps its default end.
            if (i + 1 < i_tracks.size() && i_files.get(i + 1).equals(i_files.get(i))) {
                i_position.setEndPosition(i_positions.get(i + 1).getStartPosition());
            }
            i_result.add(new pMediaDocument(null, i_files.get(i), i_position, i_tracks.get(i)));
        }
        return i_result;
    }

    private static String unquote(String p_text) {
        final String i_text = p_text.trim();
        // Only quotes at both ends are removed, so a lone quote is kept as it is.
        return (i_text.length() >= 2 && i_text.startsWith("\"") && i_text.endsWith("\"")) ? i_text.substring(1, i_text.length() - 1) : i_text;
    }
}
