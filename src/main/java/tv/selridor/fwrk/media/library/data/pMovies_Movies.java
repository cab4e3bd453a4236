/*
 * Groups the movie files into movies keyed by title and year, so all files that share both end up
 * in one pMovies_Movie.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The movies of a library: the movie files grouped by title and year, so that the parts and
 * versions of one movie make one movie.
 */
public class pMovies_Movies extends pMediaDocumentGroupList_Metadata {
    public pMovies_Movies(pMediaLibrary.pMediaDocumentList p_medias) {
        super("movies.movies", p_medias, pMovies_Movie.class);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        String i_title = getString(p_doc, "metadata.title");
        String i_year = getString(p_doc, "metadata.year");
        // A missing title falls back to the UNKNOWN marker and a missing year to an empty string.
        // Such files still get a key, and all files without title or year share one.
        return newGroupKey(i_title != null ? i_title : pMediaUtil.UNKNOWN, i_year != null ? i_year : "");
    }
}
