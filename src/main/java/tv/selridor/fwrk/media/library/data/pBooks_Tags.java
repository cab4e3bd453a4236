/*
 * Groups a library's books by their metadata.keywords values into pBooks_Tag groups, under the
 * list type "books.tags", using the genres base list.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The book tags of a library: the books grouped by tag (their keywords).
 */
public class pBooks_Tags extends pMediaLibrary.pMediaDocumentGroupList_Genres {
    public pBooks_Tags(pMediaLibrary.pMediaDocumentList p_books) {
        super("books.tags", p_books, pMediaUtil.METADATA_TYPE.getType("metadata.keywords"), pBooks_Tag.class, true);
    }
}
