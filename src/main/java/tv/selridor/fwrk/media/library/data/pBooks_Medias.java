/*
 * Lists a library's books under the type "books.medias", each one made as a pBooks_Media.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The books of a library.
 */
public class pBooks_Medias extends pMediaLibrary.pMediaDocumentList {
    public pBooks_Medias(pMediaLibrary p_library) {
        super("books.medias", p_library, pBooks_Media.class, true);
    }
}
