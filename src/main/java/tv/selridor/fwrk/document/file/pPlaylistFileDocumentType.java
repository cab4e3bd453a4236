/*
 * Recognizes M3U and PLS playlists by extension and turns the entries of one into documents. parse
 * reads the whole file and picks the PLS or the M3U reading by the extension. Each entry then
 * goes, with the playlist's folder, to createDocument, which chooses between a file document and a
 * URI document.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pObjectDocument;

/**
 * The playlist files: M3U (".m3u", ".m3u8") and PLS (".pls").
 */
public class pPlaylistFileDocumentType extends pFileDocumentType {
    static final String[] EXTENSIONS = { "m3u", "m3u8", "pls" };

    /**
     * Matches a PLS line such as "File3=song.mp3", with the key's case and leading blanks ignored:
     * group 1 is the entry number, group 2 the text after '='.
     */
    private static final Pattern PATTERN_PLS_FILE = Pattern.compile("\\s*file(\\d+)\\s*=(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * A URI scheme of two letters or more (a single letter is a Windows drive).
     */
    private static final Pattern PATTERN_URI = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]+:.*");

    private static final pPlaylistFileDocumentType DEFAULT_INSTANCE = new pPlaylistFileDocumentType();

    private pPlaylistFileDocumentType() {
        super(EXTENSIONS);
    }

    public static pPlaylistFileDocumentType getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The entries of the playlist file p_file, in order: a pFileDocument for each local file
     * (relative paths are taken from the playlist's folder), a pObjectDocument on the URI for any
     * other address.
     */
    public static pDocument[] parse(File p_file) throws IOException {
        final String i_text = readText(p_file);
        final File i_folder = p_file.getAbsoluteFile().getParentFile();
        final ArrayList<pDocument> i_result = new ArrayList<pDocument>();
        if ("pls".equals(getExtension(p_file.getName()))) {
            // PLS entries are ordered by their number, not by where they stand in the file:
            // "File2" sorts before "File10" because the keys are integers. A repeated number keeps
            // only its last entry.
            final TreeMap<Integer, String> i_entries = new TreeMap<Integer, String>();
            for (String i_line : i_text.split("\r\n|\r|\n")) {
                final Matcher i_matcher = PATTERN_PLS_FILE.matcher(i_line);
                if (i_matcher.matches() && i_matcher.group(2).trim().length() > 0) {
                    i_entries.put(Integer.valueOf(i_matcher.group(1)), i_matcher.group(2).trim());
                }
            }
            for (Map.Entry<Integer, String> i_entry : i_entries.entrySet()) {
                i_result.add(createDocument(i_folder, i_entry.getValue()));
            }
        } else {
            for (String i_line : i_text.split("\r\n|\r|\n")) {
                i_line = i_line.trim();
                // For M3U, every non-empty line that does not start with '#' is an entry, so
                // "#EXTINF" and other directives are skipped.
                if (i_line.length() > 0 && i_line.charAt(0) != '#') {
                    i_result.add(createDocument(i_folder, i_line));
                }
            }
        }
        return i_result.toArray(new pDocument[i_result.size()]);
    }

    private static pDocument createDocument(File p_folder, String p_entry) {
        // Only text that starts with a scheme of two or more letters is tried as a URI, so
        // "C:\Music\a.mp3" goes straight to the path case at the end.
        if (PATTERN_URI.matcher(p_entry).matches()) {
            try {
                final URI i_uri = new URI(p_entry);
                if ("file".equalsIgnoreCase(i_uri.getScheme())) {
                    // new File(URI) throws IllegalArgumentException for a "file:" URI with an
                    // authority or a query, and that exception is caught below.
                    return new pFileDocument(null, new File(i_uri), null);
                }
                return new pObjectDocument(null, i_uri, null);
            } catch (URISyntaxException | IllegalArgumentException ex) {
                // not a valid URI (e.g. "file:///My Music/a.mp3" with its spaces): taken as a path
                if (p_entry.regionMatches(true, 0, "file://", 0, 7)) {
                    return new pFileDocument(null, resolve(p_folder, p_entry.substring(7)), null);
                }
            }
        }
        return new pFileDocument(null, resolve(p_folder, p_entry), null);
    }
}
