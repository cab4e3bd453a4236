/*
 * Stands for one home video made of one or more files that share a title. getMonth looks through
 * the group's documents for the first release date shaped like "yyyy-MM" and returns that prefix.
 * toPartPlaylist builds a playlist of the parts sorted by file path, but only when there are at
 * least two of them.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A home video: its files, grouped by title. A video in several files plays them in the order
 * of their names.
 */
public class pHomeVideos_Movie extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * Compares whole file paths with case ignored; String.valueOf turns a null file into "null"
     * instead of failing. /v/part1.mp4 sorts before /v/Part2.mp4.
     */
    private static final Comparator<Object> COMPARATOR_NAMES = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            return String.valueOf(((pMediaLibrary.pMediaDocument) p_o1).getFile())
                .compareToIgnoreCase(String.valueOf(((pMediaLibrary.pMediaDocument) p_o2).getFile()));
        }
    };

    public pHomeVideos_Movie(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    /**
     * The month of the video as "yyyy-MM", from the release date of its first file that has
     * one.
     *
     * @return p_default when no file has a release date.
     */
    public String getMonth(String p_default) {
        for (Object i_doc : getObjectList()) {
            if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                Object i_date = ((pMediaLibrary.pMediaDocument) i_doc).getValue("metadata.release.date");
                // The date must start with four digits, a dash and two digits: "2019-07-14" gives
                // "2019-07", while "07/2019" is skipped in favour of the next file.
                if (i_date != null && i_date.toString().matches("^\\d{4}-\\d{2}.*")) {
                    return i_date.toString().substring(0, 7);
                }
            }
        }
        return p_default;
    }

    /**
     * @return the files in the order of their names, or {@code null} for a video in one file.
     */
    @Override
    public pPlaylist toPartPlaylist(Map<String, Object> p_options) {
        ArrayList<Object> i_files = new ArrayList<Object>();
        for (Object i_doc : getObjectList()) {
            if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                i_files.add(i_doc);
            }
        }
        // Zero or one file gives null rather than a playlist.
        if (i_files.size() < 2) {
            return null;
        }
        // Only this copy is sorted; the group's own order is left as it is.
        i_files.sort(COMPARATOR_NAMES);
        return new pPlaylistFileListDocument(i_files.toArray());
    }
}
