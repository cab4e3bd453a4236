/*
 * Groups home video files by title into pHomeVideos_Movie groups, under the type
 * "homevideos.movies"; the metadata base list keeps these groups in step with the files.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The home videos of a library: the home video files grouped by title, so that the parts of
 * one video make one video.
 */
public class pHomeVideos_Movies extends pMediaDocumentGroupList_Metadata {
    public pHomeVideos_Movies(pMediaLibrary.pMediaDocumentList p_medias) {
        super("homevideos.movies", p_medias, pHomeVideos_Movie.class);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        // A file without a usable title falls back to its name, so every file gets a group; the
        // second part of the key is always empty.
        String i_title = getString(p_doc, "metadata.title");
        return newGroupKey(i_title != null ? i_title : p_doc.getName(), "");
    }
}
