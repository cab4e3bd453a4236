/*
 * Builds the book folder hierarchy over a book list as pBooks_Group nodes, under the list type
 * "books.groups".
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The book folders of a library.
 */
public class pBooks_Groups extends pMediaLibrary.pMediaDocumentGroupList_Groups {
    public pBooks_Groups(pMediaLibrary.pMediaDocumentList p_books) {
        super("books.groups", p_books, pBooks_Group.class, true);
    }
}
