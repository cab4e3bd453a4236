/*
 * Represents one TV show season as a document group whose comparator, returned by the
 * getListComparator override, orders episodes by number and then by title, with any other object
 * after them.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A season of a TV show: its episodes. Its key is the show and "Season &lt;n&gt;".
 */
public class pTVShows_Season extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * Episodes by episode number, then by title; other objects last.
     */
    public static final Comparator<Object> COMPARATOR_ASCENDING = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            if (!(p_o1 instanceof pTVShows_Episode) || !(p_o2 instanceof pTVShows_Episode)) {
                // Reached when either side is not an episode: false sorts before true, so episode
                // against other gives -1, other against episode gives 1, and two others give 0,
                // which keeps non-episodes last.
                return Boolean.compare(!(p_o1 instanceof pTVShows_Episode), !(p_o2 instanceof pTVShows_Episode));
            }
            int i_result = Integer.compare(pTVShows_Episode.getEpisodeNumber((pTVShows_Episode) p_o1),
                pTVShows_Episode.getEpisodeNumber((pTVShows_Episode) p_o2));
            if (i_result != 0) {
                return i_result;
            }
            // Equal numbers fall back to titles with case ignored; String.valueOf turns a missing
            // title into the text "null", which is then compared like any other title.
            return String.valueOf(((pTVShows_Episode) p_o1).getValue("metadata.title"))
                .compareToIgnoreCase(String.valueOf(((pTVShows_Episode) p_o2).getValue("metadata.title")));
        }
    };

    public pTVShows_Season(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return COMPARATOR_ASCENDING;
    }
}
