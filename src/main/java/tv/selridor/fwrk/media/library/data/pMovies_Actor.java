/*
 * Gives actors their own group type, which pMovies_Actors passes to its base list; the constructor
 * only forwards to the group-of-groups base.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * An actor: the movies and TV seasons that the actor plays in.
 */
public class pMovies_Actor extends pMediaLibrary.pMediaDocumentGroupGroup {
    public pMovies_Actor(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs,
            String p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
