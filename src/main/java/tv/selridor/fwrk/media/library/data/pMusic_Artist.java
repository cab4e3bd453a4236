/*
 * Gives artists their own group type, which pMusic_Artists passes to its base list; the
 * constructor only forwards to the group-of-groups base.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * An artist: the albums of one album artist.
 */
public class pMusic_Artist extends pMediaLibrary.pMediaDocumentGroupGroup {
    public pMusic_Artist(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs,
            String p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
