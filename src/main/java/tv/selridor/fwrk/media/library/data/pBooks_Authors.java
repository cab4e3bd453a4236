/*
 * Groups a library's books by their metadata.author value into pBooks_Author groups, under the
 * list type "books.authors"; the grouping itself is done by the genres base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The book authors of a library: the books grouped by author.
 */
public class pBooks_Authors extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pBooks_Authors(pMediaLibrary.pMediaDocumentList p_books) {
        super("books.authors", p_books, pMediaUtil.METADATA_TYPE.getType("metadata.author"), pBooks_Author.class, true);
    }
}
