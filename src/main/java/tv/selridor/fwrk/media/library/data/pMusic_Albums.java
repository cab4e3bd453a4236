package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The albums of a library: the songs grouped by album name and album artist (the artist when
 * a song names no album artist).
 */
public class pMusic_Albums extends pMediaDocumentGroupList_Metadata {
    /**
     * The separators that join a featured artist to an artist's name.
     */
    public static final String[] ARTIST_NAME_SEPARATORS_FT = { " featuring ", " feat. ", " feat ", " ft. ", " ft " };

    public pMusic_Albums(pMediaLibrary.pMediaDocumentList p_songs) {
        super("music.albums", p_songs, pMusic_Album.class);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        String i_album = getString(p_doc, "metadata.album");
        String i_artist = getString(p_doc, "metadata.albumArtist");
        if (i_artist == null) {
            i_artist = getString(p_doc, "metadata.artist");
        }
        return newGroupKey(i_album != null ? i_album : pMediaUtil.UNKNOWN, i_artist != null ? i_artist : "");
    }
}
