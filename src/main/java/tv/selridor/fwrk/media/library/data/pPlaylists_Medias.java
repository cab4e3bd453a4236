/*
 * Keeps the users' playlists as groups over the given media list, under the type the caller passes
 * in, each group created as a pPlaylists_Playlist.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The playlists that the users of a library make. A playlist's key is its name and its user;
 * its documents can come from any list of the library.
 */
public class pPlaylists_Medias extends pMediaLibrary.pMediaDocumentGroupList {
    public pPlaylists_Medias(String p_type, pMediaLibrary.pMediaDocumentList p_medias) {
        super(p_type, p_medias, pPlaylists_Playlist.class, true);
    }
}
