/*
 * Runs one text match over every list of a library and collects the matching objects in a named
 * simple list. For each list id, the list's own search writes matching ids into a shared id list.
 * Each id is then turned back into an object by the library lookup that fits the list's type.
 */
package tv.selridor.fwrk.media.library;

import java.util.ArrayList;

import tv.selridor.ptools.string.pString;
import tv.selridor.swing.util.pSwingUtil;

/**
 * The text search of a library: looks for the text in the searched values (MNAME_SEARCH) of
 * every list of the library, documents, groups and groups of groups, and gives the objects found,
 * each once, in the order of the lists (LISTIDS).
 */
public class pMediaLibrarySearch {
    private final pMediaLibrary m_library;

    public pMediaLibrarySearch(pMediaLibrary p_library) {
        m_library = p_library;
    }

    public pSwingUtil.pDefaultSimpleList<Object> search(pString.pTextMatch p_text) {
        pSwingUtil.pDefaultSimpleList<Object> i_result = new pSwingUtil.pDefaultSimpleList<Object>("search");
        ArrayList<String> i_ids = new ArrayList<String>();
        for (String i_lid : pMediaLibraryConstants.LISTIDS) {
            pMediaLibrary.pMediaLibrary_ObjectList i_list = m_library.getObjectList(i_lid);
            // The three list types have no common search method, so each is cast to call its own;
            // the matching ids land in i_ids, the third argument.
            if (i_list instanceof pMediaLibrary.pMediaDocumentList) {
                ((pMediaLibrary.pMediaDocumentList) i_list).search(p_text, null, i_ids, null);
            } else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
                ((pMediaLibrary.pMediaDocumentGroupList) i_list).search(p_text, null, i_ids, null);
            } else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {
                ((pMediaLibrary.pMediaDocumentGroupGroupList) i_list).search(p_text, null, i_ids, null);
            } else {
                // A list id with no list, or with a list of another type, adds nothing.
                continue;
            }
            for (String i_id : i_ids) {
                if (i_id == null) {
                    continue;
                }
                Object i_object;
                // The type test is repeated to pick the lookup that matches the list searched, so
                // an id is resolved under its own list id.
                if (i_list instanceof pMediaLibrary.pMediaDocumentList) {
                    i_object = m_library.getMediaDocumentByID(i_lid, i_id);
                } else if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
                    i_object = m_library.getMediaDocumentGroupByID(i_lid, i_id);
                } else {
                    i_object = m_library.getMediaDocumentGroupGroupByID(i_lid, i_id);
                }
                // ids of deleted objects are still stored, and are found no more
                if (i_object != null && !i_result.contains(i_object)) {
                    // The contains test above means that an object matched again by a later list
                    // keeps the place where it was first added.
                    i_result.addElement(i_object, true);
                }
            }
        }
        return i_result;
    }
}
