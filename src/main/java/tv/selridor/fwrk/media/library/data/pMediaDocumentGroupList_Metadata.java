/*
 * Keeps a list of groups in step with a document list, asking the subclass for each document's
 * group key. The constructor first matches the stored groups against the documents, then
 * subscribes to the document list. After that, add, update and remove events drive added, changed
 * and removed. These three are synchronized on the list and may nest, since changed calls removed
 * and then added. While added runs, a thread-local holds the document, so that the add override
 * puts it into any group that joins the list.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.HashSet;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * A list of groups that puts each document of its source list in the group that the document's
 * metadata names (see {@link #newGroupKey(pMediaLibrary.pMediaDocument)}), and keeps the groups
 * in step as documents are added, changed and removed. A group that loses its last document
 * leaves the list.
 */
abstract class pMediaDocumentGroupList_Metadata extends pMediaLibrary.pMediaDocumentGroupList {
    /**
     * Forwards events for documents only; any other object in the source list is ignored.
     */
    private final pSimpleListListener m_listener_docs = new pSimpleListListener() {
        @Override
        public void objectAdded(Object p_obj) {
            if (p_obj instanceof pMediaLibrary.pMediaDocument) {
                pMediaDocumentGroupList_Metadata.this.added((pMediaLibrary.pMediaDocument) p_obj);
            }
        }

        @Override
        public void objectUpdated(Object p_obj) {
            if (p_obj instanceof pMediaLibrary.pMediaDocument) {
                pMediaDocumentGroupList_Metadata.this.changed((pMediaLibrary.pMediaDocument) p_obj);
            }
        }

        @Override
        public void objectRemoved(Object p_obj) {
            if (p_obj instanceof pMediaLibrary.pMediaDocument) {
                pMediaDocumentGroupList_Metadata.this.removed((pMediaLibrary.pMediaDocument) p_obj);
            }
        }
    };

    /**
     * The document that added() is putting in its group, in the thread that does it.
     */
    private final ThreadLocal<pMediaLibrary.pMediaDocument> m_doc_adding = new ThreadLocal<pMediaLibrary.pMediaDocument>();

    /**
     * Loads the stored groups, then groups the documents that no stored group holds (those added
     * while the list was not there).
     */
    pMediaDocumentGroupList_Metadata(String p_type, pMediaLibrary.pMediaDocumentList p_parent,
            Class<? extends pMediaLibrary.pMediaDocumentGroup> p_group_class) {
        super(p_type, p_parent, p_group_class, true);
        // Documents already held by a loaded group are collected, so that they are not grouped a
        // second time.
        HashSet<Object> i_grouped = new HashSet<Object>();
        for (Object i_group : getList().getObjectList()) {
            for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList()) {
                i_grouped.add(i_doc);
            }
        }
        for (Object i_doc : p_parent.getList().getObjectList()) {
            if ((i_doc instanceof pMediaLibrary.pMediaDocument) && !i_grouped.contains(i_doc)) {
                // This calls the subclass's newGroupKey while the base constructor is still
                // running, before the subclass's own fields are set, so that method must not
                // depend on them.
                added((pMediaLibrary.pMediaDocument) i_doc);
            }
        }
        // Subscribing comes last, so no event reaches this list before its first grouping is done.
        p_parent.getList().addSimpleListListener(m_listener_docs);
    }

    /**
     * @return the key of the group that the document belongs to, or {@code null} for none.
     */
    protected abstract pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc);

    /**
     * A stored value of the document, trimmed, or null when it is not valid.
     */
    protected static String getString(pMediaLibrary.pMediaDocument p_doc, String p_name) {
        Object i_value = p_doc.getValue(p_name);
        // A missing value and a blank one both give null, since "  " trims to empty.
        String i_svalue = i_value != null ? i_value.toString().trim() : "";
        return i_svalue.length() > 0 ? i_svalue : null;
    }

    /**
     * Puts the document in its group: the live group of its key, else a recycled one, else a new
     * one, whose artwork is looked for in the document's folder and whose metadata is looked up.
     */
    private synchronized void added(pMediaLibrary.pMediaDocument p_doc) {
        pMediaLibrary.pGroupKey i_key = newGroupKey(p_doc);
        // A document without a key stays out of every group.
        if (i_key == null) {
            return;
        }
        File i_folder = p_doc.getResolvedParentFile();
        // Set before any group is looked up or made, because the add override reads it; the
        // finally block clears it, so a failure never leaves it set for the thread's next add.
        m_doc_adding.set(p_doc);
        try {
            pMediaLibrary.pMediaDocumentGroup i_group = getRecycled(i_key, i_folder, p_doc);
            if (i_group == null) {
                // A new group enters the list as not recycled, is then reported as created from
                // the document, and only after that has its metadata looked up, when it already
                // holds the document.
                i_group = add(newGroup(i_key, null), i_folder, false);
                pMediaLibrary.pMediaDocument.reportCreatedObject(p_doc, i_group);
                getMediaLibrary().findMetadata(null, i_group, false);
            }
            // The check avoids a second entry when add has already put the document into the
            // group.
            if (!i_group.contains(p_doc)) {
                i_group.addElement(p_doc);
            }
        } finally {
            m_doc_adding.remove();
        }
    }

    /**
     * A group, new or recycled, that enters the list while a document is being added holds that
     * document first, so that the lists built on this one read its values (genre, artist ...)
     * when they hear of it.
     */
    @Override
    public pMediaLibrary.pMediaDocumentGroup add(pMediaLibrary.pMediaDocumentGroup p_group, File p_folder, boolean p_recycled) {
        // Outside added no document is set, so groups added at any other time pass through
        // unchanged.
        pMediaLibrary.pMediaDocument i_doc = m_doc_adding.get();
        if (i_doc != null && !p_group.contains(i_doc)) {
            p_group.addElement(i_doc);
        }
        return super.add(p_group, p_folder, p_recycled);
    }

    /**
     * Moves the document when its key no longer is the one of its group.
     */
    private synchronized void changed(pMediaLibrary.pMediaDocument p_doc) {
        pMediaLibrary.pGroupKey i_key = newGroupKey(p_doc);
        // Only the first group holding the document is checked; if its key still matches, the
        // group is told of the update and the document stays where it is.
        for (pMediaLibrary.pMediaDocumentGroup i_group : getMedias().values()) {
            if (i_group.contains(p_doc)) {
                if (i_key != null && i_key.equals(i_group.getGroupKey())) {
                    i_group.updated();
                    return;
                }
                break;
            }
        }
        // A changed key, a null key or no group at all leads to full regrouping. A title edited
        // from "Trip" to "Beach" takes the document out of Trip, removing Trip when it held only
        // that file, and puts it into Beach.
        removed(p_doc);
        added(p_doc);
    }

    /**
     * Takes the document out of its groups. A group that it leaves empty goes out of the list
     * while it still holds the document, so that the lists built on this one read the values
     * under which they hold the group.
     */
    private synchronized void removed(pMediaLibrary.pMediaDocument p_doc) {
        // An array copy is walked, because remove changes the group map during the loop.
        for (pMediaLibrary.pMediaDocumentGroup i_group : getMedias().values().toArray(pMediaLibrary.pMediaDocumentGroup.OBJECT_EMPTY_ARRAY)) {
            // Only a group holding nothing but this document leaves the list, and the document is
            // taken out of it only after that.
            if (i_group.size() == 1 && i_group.contains(p_doc)) {
                remove(pMediaLibrary.pMediaDocument.getRunnableMediaLibrary(p_doc), i_group);
                i_group.removeElement(p_doc);
            }
        }
        remove(p_doc);
    }

    @Override
    public void clear() {
        // The listener is detached first, so no event regroups documents while the list is being
        // emptied.
        getParent().getList().removeSimpleListListener(m_listener_docs);
        super.clear();
    }
}
