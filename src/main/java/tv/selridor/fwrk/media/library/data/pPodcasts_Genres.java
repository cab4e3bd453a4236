/*
 * Groups the podcast albums, not the single episodes, by the "metadata.genre" metadata type under
 * the list id "podcasts.genres", with no group class of its own.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The podcast genres of a library: the podcasts grouped by genre.
 */
public class pPodcasts_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pPodcasts_Genres(pMediaLibrary.pMediaDocumentGroupList p_albums) {
        super("podcasts.genres", p_albums, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
