/*
 * Holds the library's picture folders under the list id "pictures.medias", each entry created as a
 * pPictures_PictureFolder.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The picture folders of a library.
 */
public class pPictures_PictureFolders extends pMediaLibrary.pMediaDocumentList {
    public pPictures_PictureFolders(pMediaLibrary p_library) {
        super("pictures.medias", p_library, pPictures_PictureFolder.class, true);
    }
}
