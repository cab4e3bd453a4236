/*
 * Splits a track list on '|' and builds a track for each part: a plain pMediaTrack, or its audio
 * or subtitles subclass, chosen by the type entry. Tracks can then be found by index, by id or as
 * audio.
 */
package tv.selridor.fwrk.media.data;

import java.util.ArrayList;

/**
 * The tracks of a media file, read from its "metadata.tracks" value: the tracks separated by '|',
 * in the order of the streams of the file.
 */
public class pMediaTrackList {
    private final ArrayList<pMediaTrack> m_tracks = new ArrayList<pMediaTrack>();

    public pMediaTrackList(String p_tracks) {
        int i_start = 0;
        int i_len = p_tracks.length();
        while (i_start < i_len) {
            int i_end = p_tracks.indexOf('|', i_start);
            if (i_end < 0) {
                i_end = i_len;
            }
            String i_text = p_tracks.substring(i_start, i_end).trim();
            // Empty parts, as in a||b or after a trailing '|', add no track.
            if (i_text.length() > 0) {
                m_tracks.add(createTrack(i_text));
            }
            i_start = i_end + 1;
        }
    }

    private static pMediaTrack createTrack(String p_text) {
        // The text is parsed once to read its type and again by the chosen subclass. A type other
        // than a or s, such as v, keeps the plain track.
        pMediaTrack i_track = new pMediaTrack(p_text);
        String i_type = i_track.getString(pMediaTrack.KEY_TYPE);
        if (pAudioMediaTrack.TYPE.equals(i_type)) {
            return new pAudioMediaTrack(p_text);
        }
        if (pSubTitlesMediaTrack.TYPE.equals(i_type)) {
            return new pSubTitlesMediaTrack(p_text);
        }
        return i_track;
    }

    public int size() {
        return m_tracks.size();
    }

    public pMediaTrack get(int p_index) {
        return m_tracks.get(p_index);
    }

    public pMediaTrack getTrackByID(String p_id) {
        for (pMediaTrack i_track : m_tracks) {
            // The first track whose id equals p_id is returned. Tracks without an id never match,
            // and p_id must not be null.
            if (p_id.equals(pMediaTrack.getID(i_track))) {
                return i_track;
            }
        }
        return null;
    }

    /**
     * Null when the list has no audio track.
     */
    public pAudioMediaTrack getFirstAudioTrack() {
        for (pMediaTrack i_track : m_tracks) {
            if (i_track instanceof pAudioMediaTrack) {
                return (pAudioMediaTrack) i_track;
            }
        }
        return null;
    }

    public int countAudioMediaTrack() {
        int i_count = 0;
        for (pMediaTrack i_track : m_tracks) {
            if (i_track instanceof pAudioMediaTrack) {
                i_count++;
            }
        }
        return i_count;
    }
}
