/*
 * Stands for one user-made playlist of groups. It passes its owning list, the group list it draws
 * from, a plain string key and its id to the base class.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A playlist of groups, such as albums.
 */
public class pGroupPlaylists_Playlist extends pMediaLibrary.pMediaDocumentGroupGroup {
    public pGroupPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs,
            String p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
