/*
 * Groups songs into albums keyed by album name and album artist, and makes sure every album it
 * creates carries an album artist. The key falls back to the song's artist. Songs that lack an
 * album artist therefore still split per artist, so their albums do not merge across artists.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;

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
        // Example: album null, album artist null and artist "X" give the key (UNKNOWN, "X"); with
        // all three null the key is (UNKNOWN, "").
        return newGroupKey(i_album != null ? i_album : pMediaUtil.UNKNOWN, i_artist != null ? i_artist : "");
    }

    /**
     * An album without a stored "metadata.albumArtist" gets the second part of its key: the
     * value that the artists of the library group the albums by, stored before the album
     * enters the list.
     */
    @Override
    public pMediaLibrary.pMediaDocumentGroup newGroup(pMediaLibrary.pGroupKey p_key, String p_id) {
        pMediaLibrary.pMediaDocumentGroup i_group = super.newGroup(p_key, p_id);
        // Only a blank stored value is replaced, so an album artist already set on the group is
        // kept. The key's additional name is the artist that newGroupKey chose.
        if (!pString.isValid(i_group.getProperty("metadata.albumArtist"))) {
            i_group.setProperty("metadata.albumArtist", p_key.getAdditionalName());
        }
        return i_group;
    }
}
