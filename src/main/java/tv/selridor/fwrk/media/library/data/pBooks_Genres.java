/*
 * Groups a library's books by their metadata.genre value into pBooks_Genre groups, under the list
 * type "books.genres"; the genres base list does the grouping.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The book genres of a library: the books grouped by genre.
 */
public class pBooks_Genres extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pBooks_Genres(pMediaLibrary.pMediaDocumentList p_books) {
        super("books.genres", p_books, pMediaUtil.METADATA_TYPE.getType("metadata.genre"), pBooks_Genre.class, true);
    }
}
