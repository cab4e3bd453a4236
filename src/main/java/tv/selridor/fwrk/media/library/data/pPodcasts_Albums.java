/*
 * Groups podcast episodes into podcasts by their "metadata.album" string, with the album as the
 * key's name and an empty second part.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The podcasts of a library: the podcast episodes grouped by podcast (their album).
 */
public class pPodcasts_Albums extends pMediaDocumentGroupList_Metadata {
    public pPodcasts_Albums(pMediaLibrary.pMediaDocumentList p_medias) {
        super("podcasts.albums", p_medias, null);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        // Episodes without an album all fall into a single group named pMediaUtil.UNKNOWN.
        String i_album = getString(p_doc, "metadata.album");
        return newGroupKey(i_album != null ? i_album : pMediaUtil.UNKNOWN, "");
    }
}
