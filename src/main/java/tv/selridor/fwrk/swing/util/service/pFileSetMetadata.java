/*
 * Collects new tag values with putValue() and current ones with putUnchangedValue(); invoke()
 * merges them, new over current, maps each name to an ffmpeg tag and runs one stream-copying
 * ffmpeg pass into a hidden file beside the media file. Only when ffmpeg succeeds is that file
 * moved over the original, so a failure leaves the original in place. Names without an entry in
 * TAGS are skipped when writing. invoke() does not clear the values, so it can run again with
 * them.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Writes metadata into a media file (its tags), with ffmpeg: the values put are the changes;
 * the unchanged values are the document's other values, written too so that the file holds them
 * all. Values that a media file has no tag for (artwork, ratings ...) are kept in getValues()
 * but not written.
 */
public class pFileSetMetadata {
    /**
     * The tags (as ffmpeg names them) of the metadata names.
     */
    private static final Map<String, String> TAGS = new HashMap<String, String>();

    /**
     * The files whose tags ffmpeg writes, by extension.
     */
    private static final Set<String> EXTENSIONS = new HashSet<String>(
            Arrays.asList("asf", "flac", "m4a", "m4b", "m4v", "mka", "mkv", "mov", "mp3", "mp4", "oga", "ogg", "opus", "webm", "wma", "wmv"));

    static {
        // Keys are the document's metadata names; values are the tag names written as "-metadata
        // tag=value".
        TAGS.put("metadata.title", "title");
        TAGS.put("metadata.artist", "artist");
        TAGS.put("metadata.album", "album");
        TAGS.put("metadata.year", "date");
        TAGS.put("metadata.genre", "genre");
        TAGS.put("metadata.description", "description");
        TAGS.put("metadata.track", "track");
        TAGS.put("metadata.disc", "disc");
        TAGS.put("metadata.show", "show");
        TAGS.put("metadata.season", "season_number");
        TAGS.put("metadata.tv.episode", "episode_sort");
        TAGS.put("metadata.tv.episode.id", "episode_id");
    }

    private final File m_file;

    /**
     * New values, in the order they were put; a name here overrides the same name in m_unchanged.
     */
    private final LinkedHashMap<String, Object> m_values = new LinkedHashMap<String, Object>();

    private final LinkedHashMap<String, Object> m_unchanged = new LinkedHashMap<String, Object>();

    private pFileSetMetadata(File p_file) {
        m_file = p_file;
    }

    public static pFileSetMetadata newInstance(File p_file) {
        return new pFileSetMetadata(p_file);
    }

    /**
     * Sets the new value of p_name.
     */
    public void putValue(String p_name, Object p_value) {
        m_values.put(p_name, p_value);
    }

    /**
     * Gives the value of p_name that stays as it is (written unless a new value is put).
     */
    public void putUnchangedValue(String p_name, Object p_value) {
        m_unchanged.put(p_name, p_value);
    }

    /**
     * Whether a new value of p_name was put.
     */
    public boolean contains(String p_name) {
        return m_values.containsKey(p_name);
    }

    /**
     * The new values put.
     */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(m_values);
    }

    /**
     * Writes the values into the file.
     *
     * @return false when the file is not a media file whose tags can be written, when no value
     *         has a tag, or when ffmpeg failed (the file is then left as it was).
     */
    public boolean invoke() {
        final String i_name = m_file.getName();
        final int i_dot = i_name.lastIndexOf('.');
        // A leading dot (i_dot 0) or no dot gives no extension, so a name like ".mkv" is refused
        // too.
        final String i_ext = i_dot > 0 ? i_name.substring(i_dot + 1).toLowerCase(Locale.ROOT) : "";
        if (!m_file.isFile() || !EXTENSIONS.contains(i_ext)) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("FileService", "No tags to write in: ", m_file.getAbsolutePath());
            }
            return false;
        }
        // Current values first, new ones laid over them: unchanged title "A" with new title "B"
        // gives "B".
        final LinkedHashMap<String, Object> i_all = new LinkedHashMap<String, Object>(m_unchanged);
        i_all.putAll(m_values);
        // -map 0 keeps every stream, -map_metadata 0 and -map_chapters 0 keep the existing tags
        // and chapters, and -c copy avoids re-encoding, so only the given tags change.
        final List<String> i_args = new ArrayList<String>(Arrays.asList("-hide_banner", "-loglevel", "error", "-y", "-i", m_file.getAbsolutePath(),
                "-map", "0", "-map_metadata", "0", "-map_chapters", "0", "-c", "copy"));
        // The count of fixed arguments; if the list still has this size after the loop, no tag was
        // added.
        final int i_fixed = i_args.size();
        for (Map.Entry<String, Object> i_entry : i_all.entrySet()) {
            final String i_tag = TAGS.get(i_entry.getKey());
            if (i_tag == null) {
                continue;
            }
            String i_value = Objects.toString(i_entry.getValue(), "").trim();
            // a value the library does not know is no value to write
            if (i_value.equals(pMediaUtil.UNKNOWN)) {
                i_value = "";
            }
            // a changed value that is empty removes the tag; an unchanged empty one is left alone
            if (i_value.length() > 0 || m_values.containsKey(i_entry.getKey())) {
                i_args.add("-metadata");
                i_args.add(i_tag + "=" + i_value);
            }
        }
        // Nothing to write: ffmpeg is not started and the file is untouched.
        if (i_args.size() == i_fixed) {
            return false;
        }
        // For "Movie.mkv" the temporary file is ".Movie.tags.mkv" in the same folder; keeping the
        // extension lets ffmpeg pick the same container from the name.
        final File i_temp = new File(m_file.getAbsoluteFile().getParentFile(), "." + i_name.substring(0, i_dot) + ".tags." + i_ext);
        i_args.add(i_temp.getAbsolutePath());
        try {
            if (pFFMPEGRunner.run("Writing tags", null, i_args.toArray(new String[i_args.size()])) == null) {
                return false;
            }
            Files.move(i_temp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", "Cannot write tags in: ", m_file.getAbsolutePath(), ex);
            }
            return false;
        } finally {
            // Runs on every path: after the move the temporary file is gone and delete() does
            // nothing, otherwise it removes what ffmpeg left.
            i_temp.delete();
        }
    }
}
