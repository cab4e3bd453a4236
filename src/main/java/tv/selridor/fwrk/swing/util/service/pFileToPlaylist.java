/*
 * Finds a CUE sheet that describes a media file and turns its tracks into media documents on
 * fragments of that file. invoke() tries the sheets named after the file first, then every other
 * sheet of the folder, and stops at the first that yields tracks. addTracks() copies each track's
 * metadata, fills in the album and a missing end, and probeLength() asks ffmpeg for the duration
 * only when an end is missing and no length is known. The result list is cleared at the start of
 * each invoke().
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pMapUtil;

/**
 * Turns a media file into a playlist: the tracks that a CUE sheet beside it gives ("Album.cue"
 * or "Album.flac.cue" for "Album.flac", else a sheet of its folder that names it), one media
 * document each on a fragment of the file.
 */
public class pFileToPlaylist {
    /**
     * Matches ffmpeg's "Duration: 01:02:03.45" line: hours, minutes, and seconds with an optional
     * fraction.
     */
    private static final Pattern PATTERN_DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private final File m_file;

    private final String m_title;

    /**
     * Not final: a missing length is filled in by probeLength() and reused for later tracks.
     */
    private long m_length;

    private final List<pMediaDocument> m_result = new ArrayList<pMediaDocument>();

    private pFileToPlaylist(File p_file, String p_title, long p_length) {
        m_file = p_file;
        m_title = p_title;
        m_length = p_length;
    }

    /**
     * @param p_title the title of the whole file (the album of the tracks when the sheet names
     *            none), or null.
     * @param p_length the length of the file in milliseconds (the end of its last track), or a
     *            value below 1 when it is not known (then ffmpeg reads it, when needed).
     */
    public static pFileToPlaylist newInstance(File p_file, String p_title, long p_length) {
        return new pFileToPlaylist(p_file, p_title, p_length);
    }

    /**
     * @return true when the file has tracks (then in getResult()).
     */
    public boolean invoke() {
        m_result.clear();
        if (!m_file.isFile()) {
            return false;
        }
        final File i_folder = m_file.getAbsoluteFile().getParentFile();
        final String i_name = m_file.getName();
        final int i_dot = i_name.lastIndexOf('.');
        final ArrayList<File> i_sheets = new ArrayList<File>(2);
        // For "Album.flac" the tries are "Album.flac.cue", then "Album.cue"; a name without
        // extension only gets the first.
        i_sheets.add(new File(i_folder, i_name + ".cue"));
        if (i_dot > 0) {
            i_sheets.add(new File(i_folder, i_name.substring(0, i_dot) + ".cue"));
        }
        for (File i_sheet : i_sheets) {
            if (i_sheet.isFile() && addTracks(i_sheet, true)) {
                return true;
            }
        }
        final String[] i_names = i_folder.list();
        if (i_names != null) {
            for (String i_sname : i_names) {
                final File i_sheet = new File(i_folder, i_sname);
                // These sheets only give tracks that name this file, and the sheets already tried
                // are skipped.
                if (pCUESheetFileDocumentType.getDefaultInstance().accept(i_folder, i_sname) && !i_sheets.contains(i_sheet) && addTracks(i_sheet, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the tracks that p_sheet gives for the file: those of the file that it names by its
     * name, or (p_named_after, for a sheet named after the file) all of a sheet of one file
     * (often named by the name it had before it was converted, e.g. "Album.wav").
     */
    private boolean addTracks(File p_sheet, boolean p_named_after) {
        try {
            final List<pMediaDocument> i_tracks = pCUESheetFileDocumentType.parse(p_sheet);
            // True when every track refers to the same file as the first one; an empty sheet also
            // counts but then adds nothing.
            boolean i_one_file = true;
            for (pMediaDocument i_track : i_tracks) {
                i_one_file &= i_track.getObject().equals(i_tracks.get(0).getObject());
            }
            final ArrayList<pMediaDocument> i_result = new ArrayList<pMediaDocument>(i_tracks.size());
            for (pMediaDocument i_track : i_tracks) {
                // Names are compared ignoring case and without folders. A sheet named after the
                // file that describes one file is taken whole: "Album.cue" pointing at "Album.wav"
                // still gives tracks for "Album.flac".
                if (((File) i_track.getObject()).getName().equalsIgnoreCase(m_file.getName()) || (p_named_after && i_one_file)) {
                    i_result.add(i_track);
                }
            }
            if (i_result.isEmpty()) {
                return false;
            }
            for (pMediaDocument i_track : i_result) {
                final pMapUtil.pReadOnlyMap<CharSequence, Object> i_values = i_track.getMetadata();
                // A new map, so the album can be added without touching the parsed track's
                // metadata.
                final HashMap<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
                for (int i = 0, i_len = i_values.size(); i < i_len; i++) {
                    final CharSequence i_key = i_values.getKey(i);
                    i_metadata.put(i_key, i_values.get(i_key));
                }
                if (i_metadata.get("metadata.album") == null && m_title != null) {
                    i_metadata.put("metadata.album", m_title);
                }
                final pFragmentPosition i_position = (pFragmentPosition) i_track.getFragment();
                // A negative end means the sheet gave none; the file's length then serves as end,
                // probed only when no positive length is known, and the end stays unset when
                // probing fails too.
                if (i_position.getEndPosition() < 0) {
                    if (m_length < 1) {
                        m_length = probeLength();
                    }
                    if (m_length > 0) {
                        i_position.setEndPosition(m_length);
                    }
                }
                // The document points at m_file itself, not at the file the sheet named, and
                // reuses the track's fragment with its end now set.
                m_result.add(new pMediaDocument(null, m_file, i_position, i_metadata));
            }
            return true;
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", "Cannot read CUE sheet: ", p_sheet.getAbsolutePath(), ex);
            }
            return false;
        }
    }

    /**
     * The length of the file in milliseconds as ffmpeg reads it; -1 when it cannot.
     */
    private long probeLength() {
        final Matcher i_matcher = PATTERN_DURATION.matcher(pFFMPEGRunner.probe(m_file));
        if (!i_matcher.find()) {
            return -1L;
        }
        // Example: "Duration: 01:02:03.45" gives (1 × 3600 + 2 × 60) × 1000 + 3450 = 3723450 ms;
        // the fraction is rounded to whole milliseconds.
        return (Long.parseLong(i_matcher.group(1)) * 3600L + Long.parseLong(i_matcher.group(2)) * 60L) * 1000L
                + Math.round(Double.parseDouble(i_matcher.group(3)) * 1000.0);
    }

    /**
     * The tracks, in order.
     */
    public List<pMediaDocument> getResult() {
        // The live list, which the next invoke() clears.
        return m_result;
    }

    /**
     * The length of the whole file in milliseconds (as given, or as read by ffmpeg).
     */
    public long getDefaultLength() {
        // Below 1 when none was given and ffmpeg could not read it.
        return m_length;
    }
}
