/*
 * Groups the radios, not the single streams, by the "metadata.genre" metadata type under the list
 * id "radios.genres".
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The radio genres of a library: the radios grouped by genre.
 */
public class pRadios_Genres extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pRadios_Genres(pMediaLibrary.pMediaDocumentGroupList p_radios) {
        super("radios.genres", p_radios, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), null, true);
    }
}
