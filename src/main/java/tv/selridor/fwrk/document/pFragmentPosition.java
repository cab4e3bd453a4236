/*
 * Describes a fragment of a media file by start and end times in milliseconds and a set of named
 * integer positions. The times are plain fields with no locking, while the named positions sit in
 * an insertion-ordered map guarded by the object's lock.
 */
package tv.selridor.fwrk.document;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment of a media file that a document stands for: a start and an end position in
 * milliseconds (an end of -1 means the end of the media), plus named positions such as the
 * title and chapter of a disc or the track of a CUE sheet.
 */
public class pFragmentPosition {
    /**
     * This only lists the names: setPosition stores whatever name it is given.
     */
    private static final List<String> SUPPORTED_POSITION_NAMES = Collections.unmodifiableList(Arrays.asList("title", "chapter", "track"));

    private long m_start = 0L;

    private long m_end = -1L;

    private final LinkedHashMap<String, Integer> m_positions = new LinkedHashMap<String, Integer>(4);

    /**
     * The names of the positions that a fragment can have (and that are stored with it).
     */
    public static List<String> getSupportedPositionNames() {
        return SUPPORTED_POSITION_NAMES;
    }

    public long getStartPosition() {
        return m_start;
    }

    public void setStartPosition(long p_ms) {
        m_start = p_ms;
    }

    public long getEndPosition() {
        return m_end;
    }

    public void setEndPosition(long p_ms) {
        m_end = p_ms;
    }

    public synchronized void setPosition(String p_name, int p_value) {
        m_positions.put(p_name, p_value);
    }

    /**
     * The named position, or -1 when it is not set.
     */
    public synchronized int getPosition(String p_name) {
        final Integer i_value = m_positions.get(p_name);
        // An unset name gives -1, the same result as a position set to -1.
        return i_value != null ? i_value : -1;
    }

    /**
     * The names of the positions that are set, in the order they were first set.
     */
    public synchronized Set<String> getPositionNames() {
        // Returns a copy, so later setPosition calls do not change a set already handed out.
        return Collections.unmodifiableSet(new LinkedHashSet<String>(m_positions.keySet()));
    }

    @Override
    public String toString() {
        // For example, start 0, end -1 and track 3 print as "0--1{track=3}".
        return m_start + "-" + m_end + (m_positions.isEmpty() ? "" : m_positions.toString());
    }
}
