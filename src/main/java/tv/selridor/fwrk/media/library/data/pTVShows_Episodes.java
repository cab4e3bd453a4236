/*
 * Holds the library's TV episodes under the list id "tvshows.medias", each created as a
 * pTVShows_Episode.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The TV show episodes of a library.
 */
public class pTVShows_Episodes extends pMediaLibrary.pMediaDocumentList {
    public pTVShows_Episodes(pMediaLibrary p_library) {
        super("tvshows.medias", p_library, pTVShows_Episode.class, true);
    }
}
