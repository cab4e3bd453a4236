/*
 * Holds the library's movie files under the name "movies.medias" and creates each entry as a
 * pMovies_Media.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The movie files of a library.
 */
public class pMovies_Medias extends pMediaLibrary.pMediaDocumentList {
    public pMovies_Medias(pMediaLibrary p_library) {
        super("movies.medias", p_library, pMovies_Media.class, true);
    }
}
