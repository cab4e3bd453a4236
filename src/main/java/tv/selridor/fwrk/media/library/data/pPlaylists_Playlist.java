/*
 * Represents an editable playlist group whose order lives both in the group's elements and in a
 * "content" property that lists each document as its list id, a dot and its id. setDocuments is
 * the one path that rewrites both together, and setPosition reorders through it and then has the
 * library save. The subclasses used for the automatic playlists only change the rename and remove
 * permissions.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A playlist: documents of any list of the library, in the order that its user gave them. Its
 * key is its name and its user.
 */
public class pPlaylists_Playlist extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * The metadata of a playlist that the administrator makes for everyone.
     */
    public static final Map<String, Object> METADATA_PLAYLIST_ADMIN_PUBLIC;

    static {
        // Metadata for a public playlist owned by "$admin"; the unmodifiable map lets every caller
        // share the one instance without changing it.
        HashMap<String, Object> i_metadata = new HashMap<String, Object>();
        i_metadata.put("metadata.library.owner", "$admin");
        i_metadata.put("metadata.library.private", "false");
        METADATA_PLAYLIST_ADMIN_PUBLIC = Collections.unmodifiableMap(i_metadata);
    }

    public pPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public boolean userCanRename() {
        return true;
    }

    /**
     * Moves the document at p_old to p_new, the others keeping their order, and has the library
     * save the new order (outside the playlist's lock, as the library's save reads every list).
     *
     * @return {@code false} when an index is out of range.
     */
    public boolean setPosition(int p_old, int p_new) {
        synchronized (this) {
            Object[] i_docs = getObjectList();
            // Both indexes must lie in 0 to size-1: with 3 documents, index 3 returns false and
            // nothing changes.
            if (p_old < 0 || p_old >= i_docs.length || p_new < 0 || p_new >= i_docs.length) {
                return false;
            }
            // Equal indexes change nothing, and no save happens.
            if (p_old == p_new) {
                return true;
            }
            ArrayList<Object> i_order = new ArrayList<Object>(Arrays.asList(i_docs));
            // Removing first shifts the later items down, so p_new is taken in the shortened list:
            // moving 0 to 2 in [A, B, C, D] gives [B, C, A, D].
            i_order.add(p_new, i_order.remove(p_old));
            setDocuments(i_order);
        }
        getMediaLibrary().save();
        return true;
    }

    /**
     * Makes the given documents the playlist's content, in that order. Documents that leave the
     * playlist are only dropped from it.
     */
    protected synchronized void setDocuments(List<?> p_docs) {
        // Removing from the end keeps the indexes still to be removed valid while the playlist is
        // cleared.
        for (int i = size() - 1; i >= 0; i--) {
            removeElementAt(i);
        }
        StringBuilder i_content = new StringBuilder();
        for (Object i_obj : p_docs) {
            // Every element must be a pMediaLibrary.pMediaDocument; any other type throws
            // ClassCastException.
            pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_obj;
            addElement(i_doc, false);
            if (i_content.length() > 0) {
                i_content.append(',');
            }
            // With documents of list ids L1 and L2 and ids 7 and 9, the content reads "L1.7,L2.9";
            // an empty list gives an empty content.
            i_content.append(i_doc.getListID()).append('.').append(i_doc.getID());
        }
        setProperty("content", i_content.toString());
        // The group is marked updated and its parent list told only after the content property is
        // set, so both see the new order.
        updated();
        notityUpdatedInParentList();
    }
}
