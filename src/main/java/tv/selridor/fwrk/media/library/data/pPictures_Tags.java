/*
 * Groups the picture folders by the values of the "metadata.keywords" metadata type under the list
 * id "pictures.tags", passing no group class of its own.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The picture tags of a library: the picture folders grouped by tag (their keywords).
 */
public class pPictures_Tags extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pPictures_Tags(pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.tags", p_folders, pMediaUtil.METADATA_TYPE.getType("metadata.keywords"), null, true);
    }
}
