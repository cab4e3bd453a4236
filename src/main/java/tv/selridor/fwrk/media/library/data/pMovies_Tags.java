/*
 * Groups the movies list by the metadata.keywords type, one group per keyword. A null group class
 * leaves the group type to the base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The movie tags of a library: the movies grouped by tag (their keywords).
 */
public class pMovies_Tags extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pMovies_Tags(pMediaLibrary.pMediaDocumentGroupList p_movies) {
        super("movies.tags", p_movies, pMediaUtil.METADATA_TYPE.getType("metadata.keywords"), null, true);
    }
}
