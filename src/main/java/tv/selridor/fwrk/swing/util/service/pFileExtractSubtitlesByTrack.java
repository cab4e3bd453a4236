/*
 * Checks that the track id is a plain index, then has ffmpeg write that one stream of the input to
 * the output file, overwriting it, in the format its extension selects.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;

/**
 * Extracts one subtitle track of a media file into a subtitle file, with ffmpeg.
 */
public class pFileExtractSubtitlesByTrack {
    private pFileExtractSubtitlesByTrack() {
    }

    /**
     * Writes the stream p_track_id (its index in p_file, as in "metadata.tracks") into
     * p_output, in the format that the name of p_output gives (".ass", ".srt", ".vtt" ...).
     *
     * @return false when p_track_id is no index or ffmpeg failed (e.g. the stream is no text
     *         subtitle).
     */
    public static boolean invoke(File p_file, File p_output, String p_track_id) {
        // Digits only: an id such as "3" becomes the map "0:3", and anything else, null included,
        // is refused before ffmpeg runs.
        if (p_track_id == null || !p_track_id.matches("\\d+")) {
            return false;
        }
        return pFFMPEGRunner.run("Extracting subtitles", p_output.getAbsoluteFile().getParentFile(), "-hide_banner", "-loglevel", "error", "-y", "-i",
                p_file.getAbsolutePath(), "-map", "0:" + p_track_id, p_output.getAbsolutePath()) != null;
    }
}
