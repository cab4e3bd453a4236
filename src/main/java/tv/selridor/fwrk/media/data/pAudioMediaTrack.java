/*
 * Marks tracks whose type entry is a, parsed exactly as pMediaTrack parses them.
 */
package tv.selridor.fwrk.media.data;

/**
 * An audio track ("type:a") of a media file.
 */
public class pAudioMediaTrack extends pMediaTrack {
    public static final String TYPE = "a";

    public pAudioMediaTrack(String p_text) {
        super(p_text);
    }
}
