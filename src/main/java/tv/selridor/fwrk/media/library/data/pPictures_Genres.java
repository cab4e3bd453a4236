/*
 * Groups the picture folders list by the metadata.genre type. With no group class given, the base
 * list picks the group type.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The picture genres of a library: the picture folders grouped by genre.
 */
public class pPictures_Genres extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pPictures_Genres(pMediaLibrary.pMediaDocumentList p_folders) {
        super("pictures.genres", p_folders, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
