/*
 * Groups the movies list by the metadata.genre type. Passing null as the group class leaves the
 * choice of group type to the base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The movie genres of a library: the movies grouped by genre.
 */
public class pMovies_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pMovies_Genres(pMediaLibrary.pMediaDocumentGroupList p_movies) {
        super("movies.genres", p_movies, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
