/*
 * Holds the library's podcast episodes under the list id "podcasts.medias", with no document class
 * of its own.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The podcast episodes of a library.
 */
public class pPodcasts_Medias extends pMediaLibrary.pMediaDocumentList {
    public pPodcasts_Medias(pMediaLibrary p_library) {
        super("podcasts.medias", p_library, null, true);
    }
}
