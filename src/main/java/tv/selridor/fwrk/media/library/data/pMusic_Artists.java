/*
 * Groups the albums list by the metadata.albumArtist type and builds each group as a
 * pMusic_Artist; pMusic_Albums sets that value on albums that lack it.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The artists of a library: the albums grouped by album artist.
 */
public class pMusic_Artists extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pMusic_Artists(pMediaLibrary.pMediaDocumentGroupList p_albums) {
        super("music.artists", p_albums, pMediaUtil.METADATA_TYPE.getType("metadata.albumArtist"), pMusic_Artist.class, true);
    }
}
