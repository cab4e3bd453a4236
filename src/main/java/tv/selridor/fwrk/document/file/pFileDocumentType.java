/*
 * Base of the file document types. It accepts files by the extension of their name, compared in
 * lower case against the set given to the constructor, and it serves both the File and the
 * folder-plus-name filter interfaces. It also offers subclasses helpers for merging extension
 * lists, reading list files in UTF-8 with a fallback to ISO-8859-1, and resolving the paths those
 * files name.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the file document types: a type tells the files of its kind by the extension of their
 * name, without reading them.
 */
public abstract class pFileDocumentType implements FileFilter, FilenameFilter {
    private final Set<String> m_extensions;

    /**
     * @param p_extensions the extensions of the type, in lower case and without the dot.
     */
    protected pFileDocumentType(String... p_extensions) {
        // Duplicate extensions collapse into one; they must already be in lower case, because
        // names are lower-cased before lookup but the set is not.
        m_extensions = new HashSet<String>(Arrays.asList(p_extensions));
    }

    public boolean accept(File p_file) {
        return p_file != null && acceptName(p_file.getName());
    }

    public boolean accept(File p_folder, String p_name) {
        return p_name != null && acceptName(p_name);
    }

    protected boolean acceptName(String p_name) {
        final String i_ext = getExtension(p_name);
        return i_ext != null && m_extensions.contains(i_ext);
    }

    /**
     * The extension of p_name in lower case, without the dot; null when it has none.
     */
    protected static String getExtension(String p_name) {
        final int i_dot = p_name.lastIndexOf('.');
        // For example "Song.MP3" gives "mp3", while "song." and "song" give null; a name that
        // starts with a dot, such as ".cue", gives "cue".
        return (i_dot >= 0 && i_dot < p_name.length() - 1) ? p_name.substring(i_dot + 1).toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Joins the extension lists in order into one new array, for example to pass to the
     * constructor of a type that covers several formats.
     */
    protected static String[] concat(String[]... p_lists) {
        int i_len = 0;
        for (String[] i_list : p_lists) {
            i_len += i_list.length;
        }
        final String[] i_result = new String[i_len];
        int i_pos = 0;
        for (String[] i_list : p_lists) {
            System.arraycopy(i_list, 0, i_result, i_pos, i_list.length);
            i_pos += i_list.length;
        }
        return i_result;
    }

    /**
     * The text of p_file: UTF-8 (a byte order mark is skipped) when it is valid UTF-8, else
     * ISO-8859-1 (the older playlists and CUE sheets).
     */
    protected static String readText(File p_file) throws IOException {
        byte[] i_bytes = Files.readAllBytes(p_file.toPath());
        // The three-byte UTF-8 byte order mark is skipped only for UTF-8 decoding; the ISO-8859-1
        // fallback decodes every byte from the start.
        int i_start = (i_bytes.length >= 3 && (i_bytes[0] & 0xFF) == 0xEF && (i_bytes[1] & 0xFF) == 0xBB && (i_bytes[2] & 0xFF) == 0xBF) ? 3 : 0;
        try {
            // The decoder reports bad input instead of replacing it, so any invalid sequence sends
            // the whole file to the fallback.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(i_bytes, i_start, i_bytes.length - i_start)).toString();
        } catch (CharacterCodingException ex) {
            return new String(i_bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The file that p_path names in a list file of p_folder: absolute, or relative to the folder
     * ('\' is taken as a separator too).
     */
    protected static File resolve(File p_folder, String p_path) {
        // On systems where '/' is the separator, backslashes become slashes, so "Disc
        // 1\track.flac" resolves under the folder as "Disc 1/track.flac".
        final String i_path = File.separatorChar == '/' ? p_path.replace('\\', '/') : p_path;
        final File i_file = new File(i_path);
        return i_file.isAbsolute() ? i_file : new File(p_folder, i_path);
    }
}
