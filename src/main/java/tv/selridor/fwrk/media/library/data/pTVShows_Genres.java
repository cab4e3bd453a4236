/*
 * Groups TV show seasons by their genre metadata, building the "tvshows.genres" list from a
 * seasons list through the genre group-of-groups base class.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The TV show genres of a library: the seasons grouped by genre.
 */
public class pTVShows_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pTVShows_Genres(pMediaLibrary.pMediaDocumentGroupList p_seasons) {
        super("tvshows.genres", p_seasons, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
