/*
 * Keeps one user's set of library entries, each "<list id>/<id>", read lazily from a comma-joined
 * user property and written back after every add or remove that changes the set. As a filter it
 * accepts a group the set holds, and a document held either directly or through its "container"
 * group. createDocumentList and createGroupList find or make private playlist objects and sync
 * them to the entries the library still resolves. Once they have run, add and remove also update
 * those objects. All state is guarded by the instance lock. After dispose, every read sees an
 * empty set and no change is written to the library.
 */
package tv.selridor.fwrk.media.library.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;

/**
 * The documents and groups of a library that one user is given (pFilter_Allow) or refused
 * (pFilter_Deny). The entries ("&lt;list id&gt;/&lt;id&gt;") are kept in the library's user
 * properties under "library.filter.&lt;name&gt;.(&lt;user&gt;)". A document also counts as held
 * when its container group is held. On demand the entries are shown as a playlist of the user
 * (the documents, in "playlists.default") and as a folder of playlists (the groups, in
 * "playlists.groups"), both private to the user.
 */
public abstract class pFilter_UserList implements pFilter, pHasLastModified, pObject.pCanDispose {
    /**
     * The library whose user properties store the entries. It is null after dispose, which makes
     * every read empty and keeps every change in memory only.
     */
    private pMediaLibrary m_library;

    private final String m_username;

    /**
     * The user property that holds the entries; for the name "Deny" and a user u it is
     * "library.filter.deny.(u)".
     */
    private final String m_property;

    /**
     * Names the user's document playlist; createDocumentList finds or creates its group under this
     * key.
     */
    private final pMediaLibrary.pGroupKey m_key;

    /**
     * Lazy cache of the parsed property, or null until first use and after dispose. Insertion
     * order is kept, so the string written back lists entries in the order they were added.
     */
    private LinkedHashSet<String> m_entries;

    /**
     * Set only by change, so it moves on every add or remove that alters the set, whether or not a
     * playlist exists yet.
     */
    private long m_lastmodified = 0L;

    /**
     * The document playlist as of the last createDocumentList. While it is null, add and remove of
     * documents touch only the entries.
     */
    private pMediaLibrary.pMediaDocumentGroup m_list_documents;

    /**
     * The folder of groups as of the last createGroupList. While it is null, add and remove of
     * groups touch only the entries.
     */
    private pMediaLibrary.pMediaDocumentGroupGroup m_list_groups;

    /**
     * @param p_name the name of the list ("Access", "Deny"), which is also the name of its key
     */
    protected pFilter_UserList(pMediaLibrary p_library, String p_username, String p_name) {
        m_library = p_library;
        // String.valueOf turns a null user into the text "null", so the property, key and playlist
        // names never hold a null.
        m_username = String.valueOf(p_username);
        // Only the list name is lowercased; the user keeps its case, so users differing only in
        // case get separate properties.
        m_property = pStringUtil.concat("library.filter.", p_name.toLowerCase(), ".(", m_username, ")");
        m_key = new pMediaLibrary.pGroupKey(p_library, p_name, m_username);
    }

    /**
     * The key of the list: its name, and the user as additional name.
     */
    public pMediaLibrary.pGroupKey getGroupKey() {
        return m_key;
    }

    /**
     * One entry format is used for storage and lookups alike. getObjects splits at the last '/',
     * so a list id may contain '/' but only the text after the last '/' is read back as the id.
     */
    private static String toEntry(pMediaLibrary.pMediaLibrary_Object p_object) {
        return pStringUtil.concat(p_object.getListID(), "/", p_object.getID());
    }

    /**
     * Reads the property on first use only. Later calls return the cached set, so edits made to
     * the property by other code are not picked up by this instance.
     */
    private synchronized LinkedHashSet<String> getEntries() {
        if (m_entries == null) {
            m_entries = new LinkedHashSet<String>();
            String i_value = (m_library != null) ? m_library.getUserProperties().getProperty(m_property) : null;
            if (pString.isValid(i_value)) {
                // Items are trimmed, blank ones are dropped and duplicates collapse. For example,
                // " a/1, ,a/1,b/2" loads as {a/1, b/2}.
                for (String i_entry : i_value.split(",")) {
                    if (i_entry.trim().length() > 0) {
                        m_entries.add(i_entry.trim());
                    }
                }
            }
        }
        return m_entries;
    }

    private synchronized boolean change(pMediaLibrary.pMediaLibrary_Object p_object, boolean p_add) {
        LinkedHashSet<String> i_entries = getEntries();
        // add and remove of the set report whether it changed. An unchanged set returns false, so
        // nothing is rewritten, the modification time stays and callers leave the playlists alone.
        if (!(p_add ? i_entries.add(toEntry(p_object)) : i_entries.remove(toEntry(p_object)))) {
            return false;
        }
        if (m_library != null) {
            // An emptied set passes null rather than an empty string. Otherwise the entries are
            // rejoined with ',', the separator getEntries splits on.
            m_library.getUserProperties().setProperty(m_property, i_entries.isEmpty() ? null : String.join(",", i_entries));
        }
        m_lastmodified = System.currentTimeMillis();
        return true;
    }

    public synchronized boolean contains(pMediaLibrary.pMediaDocumentGroup p_group) {
        return getEntries().contains(toEntry(p_group));
    }

    public synchronized boolean contains(pMediaLibrary.pMediaDocument p_document) {
        return getEntries().contains(toEntry(p_document));
    }

    public synchronized void add(pMediaLibrary.pMediaDocumentGroup p_group) {
        // The folder is touched only for a newly added entry, and the contains check keeps it from
        // holding the group twice.
        if (change(p_group, true) && m_list_groups != null && !m_list_groups.contains(p_group)) {
            m_list_groups.addElement(p_group);
        }
    }

    public synchronized void add(pMediaLibrary.pMediaDocument p_document) {
        if (change(p_document, true) && m_list_documents != null && !m_list_documents.contains(p_document)) {
            m_list_documents.addElement(p_document);
        }
    }

    public synchronized void remove(pMediaLibrary.pMediaDocumentGroup p_group) {
        // The mirror is updated only when the entry was actually present in the set.
        if (change(p_group, false) && m_list_groups != null) {
            m_list_groups.removeElement(p_group);
        }
    }

    public synchronized void remove(pMediaLibrary.pMediaDocument p_document) {
        if (change(p_document, false) && m_list_documents != null) {
            m_list_documents.removeElement(p_document);
        }
    }

    /**
     * Whether the list holds the document or group, or the container group of the document.
     */
    @Override
    public boolean accept(Object p_object) {
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            if (contains((pMediaLibrary.pMediaDocument) p_object)) {
                return true;
            }
            // A document that is not listed itself is accepted through its "container" value, but
            // only when that value is a group held by the set; a missing or non-group container
            // rejects it.
            Object i_container = ((pMediaLibrary.pMediaDocument) p_object).getValue("container");
            return (i_container instanceof pMediaLibrary.pMediaDocumentGroup) && contains((pMediaLibrary.pMediaDocumentGroup) i_container);
        }
        // A group is matched only by its own entry, never through groups that contain it.
        if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
            return contains((pMediaLibrary.pMediaDocumentGroup) p_object);
        }
        return false;
    }

    /**
     * The documents and the groups of the list that the library still holds.
     */
    private synchronized ArrayList<pMediaLibrary.pMediaLibrary_Object> getObjects(boolean p_documents) {
        ArrayList<pMediaLibrary.pMediaLibrary_Object> i_result = new ArrayList<pMediaLibrary.pMediaLibrary_Object>();
        // Without a library (for example after dispose) no entry can be resolved, so both
        // playlists would sync to empty.
        if (m_library == null) {
            return i_result;
        }
        for (String i_entry : getEntries()) {
            // For example, "movies/42" splits at 6 into list id "movies" and id "42". An entry
            // with no '/' gives position -1, which Math.max turns into an empty list id, and the
            // whole entry becomes the id.
            int i_pos = i_entry.lastIndexOf('/');
            String i_lid = i_entry.substring(0, Math.max(0, i_pos));
            String i_id = i_entry.substring(i_pos + 1);
            // The same entries are resolved as documents or as groups, depending on p_documents.
            // Entries the library does not resolve are skipped here but stay in the set and the
            // property.
            pMediaLibrary.pMediaLibrary_Object i_object = p_documents ? m_library.getMediaDocumentByID(i_lid, i_id) : m_library.getMediaDocumentGroupByID(i_lid, i_id);
            if (i_object != null) {
                i_result.add(i_object);
            }
        }
        return i_result;
    }

    /**
     * Makes (or brings up to date) the user's playlist of the documents of the list, named as
     * the key, in the list "playlists.default".
     */
    public synchronized void createDocumentList() {
        // It returns silently when there is no library or the list has another type, leaving any
        // earlier m_list_documents in place.
        pMediaLibrary.pMediaLibrary_ObjectList i_olist = (m_library != null) ? m_library.getObjectList("playlists.default") : null;
        if (!(i_olist instanceof pMediaLibrary.pMediaDocumentGroupList)) {
            return;
        }
        pMediaLibrary.pMediaDocumentGroupList i_list = (pMediaLibrary.pMediaDocumentGroupList) i_olist;
        // An existing group under the key is reused. Owner and private flags are set only on a
        // newly made group, not re-applied to a reused one.
        pMediaLibrary.pMediaDocumentGroup i_group = i_list.getRecycled(m_key, null, null);
        if (i_group == null) {
            i_group = i_list.add(i_list.newGroup(m_key, null), null, false);
            i_group.setProperty("metadata.library.owner", m_username);
            i_group.setProperty("metadata.library.private", "true");
        }
        ArrayList<pMediaLibrary.pMediaLibrary_Object> i_docs = getObjects(true);
        // The first pass removes members no longer resolved from the entries, and the second adds
        // the missing ones. Afterwards the playlist holds exactly the resolvable documents, and
        // members already present keep their position.
        for (Object i_doc : i_group.getObjectList()) {
            if (!i_docs.contains(i_doc)) {
                i_group.removeElement((pMediaLibrary.pMediaDocument) i_doc);
            }
        }
        for (pMediaLibrary.pMediaLibrary_Object i_doc : i_docs) {
            if (!i_group.contains(i_doc)) {
                i_group.addElement((pMediaLibrary.pMediaDocument) i_doc);
            }
        }
        // Recorded last, so add and remove mirror into the playlist only after a complete sync.
        m_list_documents = i_group;
    }

    /**
     * The playlist made by createDocumentList, or null.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroup getDocumentList() {
        return m_list_documents;
    }

    /**
     * Makes (or brings up to date) the user's folder of the groups of the list, named
     * "&lt;name&gt; (&lt;user&gt;)", in the list "playlists.groups".
     */
    public synchronized void createGroupList() {
        pMediaLibrary.pMediaLibrary_ObjectList i_olist = (m_library != null) ? m_library.getObjectList("playlists.groups") : null;
        if (!(i_olist instanceof pMediaLibrary.pMediaDocumentGroupGroupList)) {
            return;
        }
        pMediaLibrary.pMediaDocumentGroupGroupList i_list = (pMediaLibrary.pMediaDocumentGroupGroupList) i_olist;
        // The folder is found by display name, for example "Deny (u)", not by the key used for the
        // document playlist.
        String i_name = pStringUtil.concat(m_key.getName(), " (", m_username, ")");
        pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = i_list.getRecycled(i_name);
        if (i_groupgroup == null) {
            // A new folder is built over the list and its documents, with the next id the list
            // gives for that name, then added to the list.
            i_groupgroup = i_list.add(new pMediaLibrary.pMediaDocumentGroupGroup(i_list, i_list.getDocs(), i_name, pString.toString(i_list.getNextID(i_name))), false);
            i_groupgroup.setProperty("metadata.library.owner", m_username);
            i_groupgroup.setProperty("metadata.library.private", "true");
        }
        ArrayList<pMediaLibrary.pMediaLibrary_Object> i_groups = getObjects(false);
        // The same two-pass sync as createDocumentList, applied to groups.
        for (Object i_group : i_groupgroup.getObjectList()) {
            if (!i_groups.contains(i_group)) {
                i_groupgroup.removeElement((pMediaLibrary.pMediaDocumentGroup) i_group);
            }
        }
        for (pMediaLibrary.pMediaLibrary_Object i_group : i_groups) {
            if (!i_groupgroup.contains(i_group)) {
                i_groupgroup.addElement((pMediaLibrary.pMediaDocumentGroup) i_group);
            }
        }
        m_list_groups = i_groupgroup;
    }

    /**
     * The folder made by createGroupList, or null.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroupGroup getGroupList() {
        return m_list_groups;
    }

    /**
     * When the list last changed (0: not since it was loaded).
     */
    @Override
    public synchronized long lastModified() {
        return m_lastmodified;
    }

    @Override
    public synchronized void dispose() {
        // The instance stays usable after this: reads reload an empty set because the library is
        // gone, and changes stay in memory.
        m_library = null;
        m_entries = null;
        m_list_documents = null;
        m_list_groups = null;
    }
}
