/*
 * Holds the fixed list of metadata names that a CUE sheet supplies for its tracks.
 */
package tv.selridor.fwrk.media.cue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A track of a CUE sheet: the metadata that a CUE sheet gives its tracks (TITLE, PERFORMER,
 * TRACK, and the REM GENRE, DATE, COMPOSER of the sheet) are kept there and not elsewhere.
 */
public class pCUETrack {
    private static final List<String> METADATA_KEYS = Collections.unmodifiableList(Arrays.asList("metadata.title", "metadata.artist", "metadata.album",
            "metadata.albumArtist", "metadata.track", "metadata.genre", "metadata.year", "metadata.composer"));

    private pCUETrack() {
    }

    /**
     * The metadata names that CUE sheet tracks define.
     */
    public static List<String> getMetadataKeys() {
        // The same unmodifiable list is returned on every call, so any attempt to change it throws
        // UnsupportedOperationException.
        return METADATA_KEYS;
    }
}
