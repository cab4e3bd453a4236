package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The hierarchy of picture folders of a library.
 */
public class pPictures_Groups extends pMediaLibrary.pMediaDocumentGroupList_Groups {
    public pPictures_Groups(pMediaLibrary p_library, pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.groups", p_folders, pPictures_Group.class, true);
    }
}
