/*
 * Groups the albums list, not single songs, by the metadata.genre type. A null group class leaves
 * the group type to the base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The music genres of a library: the albums grouped by genre.
 */
public class pMusic_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pMusic_Genres(pMediaLibrary.pMediaDocumentGroupList p_albums) {
        super("music.genres", p_albums, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
