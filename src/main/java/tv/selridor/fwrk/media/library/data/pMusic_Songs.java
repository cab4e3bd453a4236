/*
 * Holds the library's songs and music videos under the name "music.medias" and creates each entry
 * as a pMusic_Song.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The songs and music videos of a library.
 */
public class pMusic_Songs extends pMediaLibrary.pMediaDocumentList {
    public pMusic_Songs(pMediaLibrary p_library) {
        super("music.medias", p_library, pMusic_Song.class, true);
    }
}
