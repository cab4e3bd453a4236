/*
 * Groups the picture folders list by the metadata.author type and builds each group as a
 * pPictures_Author, so an author holds folders, not single pictures.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The picture authors of a library: the picture folders grouped by author.
 */
public class pPictures_Authors extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pPictures_Authors(pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.authors", p_folders, pMediaUtil.METADATA_TYPE.getType("metadata.author"), pPictures_Author.class, true);
    }
}
