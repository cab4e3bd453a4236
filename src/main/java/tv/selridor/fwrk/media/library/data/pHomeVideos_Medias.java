/*
 * Lists a library's home video files under the type "homevideos.medias", passing null as the
 * document class to the base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The home video files of a library.
 */
public class pHomeVideos_Medias extends pMediaLibrary.pMediaDocumentList {
    public pHomeVideos_Medias(pMediaLibrary p_library) {
        super("homevideos.medias", p_library, null, true);
    }
}
