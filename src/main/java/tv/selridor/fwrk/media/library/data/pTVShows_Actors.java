/*
 * Groups TV seasons by the "metadata.actors" metadata type under the list id "tvshows.actors",
 * building each actor group as a pMovies_Actor.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The actors of the TV shows of a library: the seasons grouped by actor.
 */
public class pTVShows_Actors extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pTVShows_Actors(pMediaLibrary.pMediaDocumentGroupList p_seasons) {
        super("tvshows.actors", p_seasons, pMediaUtil.METADATA_TYPE.getType("metadata.actors"), pMovies_Actor.class, true);
    }
}
