/*
 * Arranges the playlists list into folder groups under the list id "playlists.groups", each folder
 * built as a pMediaLibrary.pMediaDocumentGroupGroup_Group.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The folders of playlists of a library, in a hierarchy of folders under a root that holds the
 * playlists in no folder.
 */
public class pPlaylists_Groups extends pMediaLibrary.pMediaDocumentGroupGroupList_Groups {
    public pPlaylists_Groups(pMediaLibrary p_library, pMediaLibrary.pMediaDocumentGroupList p_playlists) {
        super("playlists.groups", p_playlists, pMediaLibrary.pMediaDocumentGroupGroup_Group.class, true);
    }
}
