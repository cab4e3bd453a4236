/*
 * Marks tracks whose type entry is s, parsed exactly as pMediaTrack parses them.
 */
package tv.selridor.fwrk.media.data;

/**
 * A subtitles track ("type:s") of a media file, embedded or in a file beside it ("filename").
 */
public class pSubTitlesMediaTrack extends pMediaTrack {
    public static final String TYPE = "s";

    public pSubTitlesMediaTrack(String p_text) {
        super(p_text);
    }
}
