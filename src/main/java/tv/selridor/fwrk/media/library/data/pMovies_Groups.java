/*
 * Arranges the movies list into a hierarchy of collections and uses pMediaDocumentGroupGroup_Group
 * for every node; the base list does the placing.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The collections of movies of a library, in a hierarchy of collections under a root that holds
 * the movies in no collection.
 */
public class pMovies_Groups extends pMediaLibrary.pMediaDocumentGroupGroupList_Groups {
    public pMovies_Groups(pMediaLibrary.pMediaDocumentGroupList p_movies) {
        super("movies.groups", p_movies, pMediaLibrary.pMediaDocumentGroupGroup_Group.class, true);
    }
}
