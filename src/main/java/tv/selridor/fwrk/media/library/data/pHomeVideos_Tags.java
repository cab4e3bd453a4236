/*
 * Groups the home videos, the movie groups rather than their files, by their metadata.keywords
 * values under the type "homevideos.tags", passing null as the group class.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The home video tags of a library: the home videos grouped by tag (their keywords).
 */
public class pHomeVideos_Tags extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    public pHomeVideos_Tags(pMediaLibrary.pMediaDocumentGroupList p_movies) {
        super("homevideos.tags", p_movies, pMediaUtil.METADATA_TYPE.getType("metadata.keywords"), null, true);
    }
}
