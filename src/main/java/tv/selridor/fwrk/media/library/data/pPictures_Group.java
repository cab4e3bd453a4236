/*
 * Gives the nodes of the picture folder hierarchy their own type, which pPictures_Groups passes to
 * its base; construction only forwards to the hierarchy group base.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A folder of picture folders, in the hierarchy of picture folders.
 */
public class pPictures_Group extends pMediaLibrary.pMediaDocumentGroup_Group {
    public pPictures_Group(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
