/*
 * Builds the picture folder hierarchy over the folders list and creates every node as a
 * pPictures_Group; the hierarchy base list does the placing.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The hierarchy of picture folders of a library: the library puts each picture folder in the
 * group that its parent folders name (see pPictures_PictureFolder.getHierarchyName()), and the
 * root holds the others.
 */
public class pPictures_Groups extends pMediaLibrary.pMediaDocumentGroupList_Groups {
    public pPictures_Groups(pMediaLibrary p_library, pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.groups", p_folders, pPictures_Group.class, true);
    }
}
