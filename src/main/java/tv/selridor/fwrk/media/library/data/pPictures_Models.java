/*
 * Groups the library's picture folders by the values of the "metadata.models" metadata type under
 * the list id "pictures.models", building each group as a pPictures_Model.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The picture models of a library: the picture folders grouped by model.
 */
public class pPictures_Models extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pPictures_Models(pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.models", p_folders, pMediaUtil.METADATA_TYPE.getType("metadata.models"), pPictures_Model.class, true);
    }
}
