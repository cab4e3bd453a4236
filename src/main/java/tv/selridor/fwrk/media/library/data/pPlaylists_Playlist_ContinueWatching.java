/*
 * Differs from pPlaylists_Playlist only by answering false to userCanRename and userCanRemove. Its
 * content comes from pPlaylists_Default.getContinueWatching, which creates it through newGroup for
 * the name "Continue Watching".
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The videos that a user started and did not finish, the last played first. The library fills it
 * (see {@link pPlaylists_Default}); its user can neither rename nor remove it.
 */
public class pPlaylists_Playlist_ContinueWatching extends pPlaylists_Playlist {
    public pPlaylists_Playlist_ContinueWatching(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public boolean userCanRename() {
        return false;
    }

    @Override
    public boolean userCanRemove() {
        return false;
    }
}
