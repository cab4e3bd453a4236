/*
 * Holds the library's radio streams under the list id "radios.medias", with no document class of
 * its own.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The radio streams of a library.
 */
public class pRadios_Medias extends pMediaLibrary.pMediaDocumentList {
    public pRadios_Medias(pMediaLibrary p_library) {
        super("radios.medias", p_library, null, true);
    }
}
