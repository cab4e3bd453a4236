/*
 * Gives the picture folders of one model their own group type; the constructor only forwards to
 * the document group base.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The picture folders of one model.
 */
public class pPictures_Model extends pMediaLibrary.pMediaDocumentGroup {
    public pPictures_Model(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
