/*
 * Stands for one node in the hierarchy of book folders. All behaviour comes from the base folder
 * group, which receives the owning list, the books, the key and the id.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A folder of books, in the hierarchy of book folders.
 */
public class pBooks_Group extends pMediaLibrary.pMediaDocumentGroup_Group {
    public pBooks_Group(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }
}
