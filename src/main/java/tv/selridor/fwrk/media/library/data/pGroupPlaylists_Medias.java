/*
 * Holds user-made playlists whose entries are groups from the given group list, made as
 * pGroupPlaylists_Playlist objects under the type the caller names.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The playlists of groups, such as albums, that the users of a library make.
 */
public class pGroupPlaylists_Medias extends pMediaLibrary.pMediaDocumentGroupGroupList {
    public pGroupPlaylists_Medias(String p_type, pMediaLibrary.pMediaDocumentGroupList p_groups) {
        super(p_type, p_groups, pGroupPlaylists_Playlist.class, true);
    }
}
