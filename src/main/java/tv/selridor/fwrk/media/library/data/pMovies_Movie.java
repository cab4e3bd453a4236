/*
 * Orders a movie's files by part number and then by name, and offers a part playlist when the
 * movie is split across files. The part number is read again from each file name through
 * pMovies_Media.getDefaultPart every time it is needed. It therefore always follows the current
 * file name, not stored metadata.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A movie: its files, grouped by title and year. A movie cut into parts plays its parts in
 * order.
 */
public class pMovies_Movie extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * Files by part number (a file without one first), then by name.
     */
    private static final Comparator<Object> COMPARATOR_PARTS = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            // Files without a part, and objects that are not documents, count as part 0, so they
            // sort before "Part 1". Equal parts fall back to a case-insensitive comparison of
            // names.
            int i_result = Integer.compare(part(p_o1), part(p_o2));
            if (i_result == 0 && p_o1 instanceof pMediaLibrary.pMediaDocument && p_o2 instanceof pMediaLibrary.pMediaDocument) {
                i_result = ((pMediaLibrary.pMediaDocument) p_o1).getName().compareToIgnoreCase(((pMediaLibrary.pMediaDocument) p_o2).getName());
            }
            return i_result;
        }
    };

    private static int part(Object p_object) {
        if (p_object instanceof pMediaLibrary.pMediaDocument && ((pMediaLibrary.pMediaDocument) p_object).getFile() != null) {
            String i_part = pMovies_Media.getDefaultPart(((pMediaLibrary.pMediaDocument) p_object).getFile());
            // getDefaultPart already returns a normalised number, so parseInt here sees "2", not
            // "02".
            return i_part != null ? Integer.parseInt(i_part) : 0;
        }
        return 0;
    }

    public pMovies_Movie(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return COMPARATOR_PARTS;
    }

    /**
     * @return the files that have a part number, in part order, or {@code null} when the movie
     *         is not cut into parts.
     */
    @Override
    public pPlaylist toPartPlaylist(Map<String, Object> p_options) {
        // Only files with a part above 0 join. A movie in one file, or one with a single part
        // file, gives null. Example: "Heat (1995) - Part 2.mkv", "Heat (1995).mkv" and "Heat
        // (1995) - Part 1.mkv" give a playlist of Part 1 then Part 2; the unnumbered file is left
        // out.
        ArrayList<Object> i_parts = new ArrayList<Object>();
        for (Object i_doc : getObjectList()) {
            if (part(i_doc) > 0) {
                i_parts.add(i_doc);
            }
        }
        if (i_parts.size() < 2) {
            return null;
        }
        i_parts.sort(COMPARATOR_PARTS);
        return new pPlaylistFileListDocument(i_parts.toArray());
    }
}
