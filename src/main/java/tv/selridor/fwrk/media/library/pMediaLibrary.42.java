/*
 * Keeps a catalog of media group-group items for a folder-backed media library. Each item is
 * stored by its numeric ID in m_medias and by its name key in m_medias_index, and its state is
 * saved as per-ID properties such as "name", "deleted" and metadata entries. load() rebuilds both
 * maps from those properties, up to a stored max index. add, remove and rename keep the maps and
 * properties in step. Removed items are parked in a recycle bin so that getRecycled can restore
 * them, and getNextID hands out fresh IDs after first trying previously deleted ones.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary
        extends pFrameworkObject_Folder
        implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
    /**
     * The nested list reaches this handler through getMediaLibrary(). It queues metadata lookups
     * for restored items and drops items that are being removed.
     */
    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

    /**
     * Uses the ID string as the primary key of its list. The name index, the recycle bin and the
     * persisted properties must all agree with it, so every mutation below updates them together.
     */
    public static class pMediaDocumentGroupGroupList
            extends pMediaLibrary_ObjectList {
        /**
         * Maps an ID string to its item. It is created only in load(), so size(), empty(),
         * getByID() and add() need load() to have run first.
         */
        protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> m_medias;
        /**
         * Maps an item's m_key to the item. load() picks a case-insensitive variant when
         * caseSensitive() returns false.
         */
        private pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>               m_medias_index;

        /**
         * Builds its map lazily on the first put. When case-insensitive, every key is lowercased
         * on get, put and remove, so "Rock" and "rock" share one entry.
         */
        private static class pIndex
                implements pObject.pCanDispose {
            private HashMap<String, pMediaDocumentGroupGroup> m_medias_index;
            private int                                     m_capacity;
            private boolean                                 m_case_sensitive = true;

            public pIndex(int p_capacity, boolean p_case_sensitive) {
                m_capacity = p_capacity;
                m_case_sensitive = p_case_sensitive;
            }

            public boolean caseSensitive() {
                return m_case_sensitive;
            }

            public pMediaDocumentGroupGroup get(String p_key) {
                // Returns null before any put. When case-insensitive, the key must be non-null
                // because it is lowercased before lookup.
                return (m_medias_index != null) ? m_medias_index.get(caseSensitive() ? p_key : p_key.toLowerCase()) : null;
            }

            public pMediaDocumentGroupGroup put(String p_key, pMediaDocumentGroupGroup p_groupgroup) {
                if (m_medias_index == null) {
                    // The capacity given to the constructor is used only here, when the first put
                    // allocates the map.
                    m_medias_index = new HashMap<String, pMediaDocumentGroupGroup>(m_capacity);
                }
                return m_medias_index.put(caseSensitive() ? p_key : p_key.toLowerCase(), p_groupgroup);
            }

            public void remove(String p_key) {
                if (m_medias_index != null) {
                    m_medias_index.remove(caseSensitive() ? p_key : p_key.toLowerCase());
                }
            }

            @Override
            public void dispose() {
                // Clears the entries but keeps the map, so a later put reuses it.
                if (m_medias_index != null) {
                    m_medias_index.clear();
                }
            }

            public Set<String> keySet() {
                // Before the first put there is no map, so a shared empty string set is returned
                // instead.
                return (m_medias_index != null) ? m_medias_index.keySet() : pString.STRINGS_EMPTY_SET;
            }
        }

        /**
         * Holds items removed by remove(), keyed by m_key. getRecycled() drains it when the same
         * key is requested again.
         */
        private HashMap<String, pMediaDocumentGroupGroup> m_data_recycled    = new HashMap<String, pMediaDocumentGroupGroup>();
        /**
         * Holds one past the highest ID ever handed out. load() reads it from a property and scans
         * IDs 0 up to this value minus one.
         */
        private int                                     i_medias_max_index = 0;
        protected pMediaDocumentGroupList            m_docs;
        private Class<? extends pMediaDocumentGroupGroup> m_group_class;
        /**
         * Set on the first reflective construction in newGroupGroup and reused afterwards.
         */
        private Constructor<?>                          m_constructor;

        public pMediaDocumentGroupGroupList(String p_type, pMediaDocumentGroupList p_docs, Class<? extends pMediaDocumentGroupGroup> p_class,
                boolean p_load) {
            // The library comes from p_docs, so p_docs must be non-null.
            super(p_type, p_docs.getMediaLibrary());

            setGroupGroupClass(p_class);

            m_docs = p_docs;
            // With p_load false, both maps stay null until load() is called.
            if (p_load) {
                load();
            }
        }

        /**
         * Always true here. Overriding it to return false makes load() use a case-insensitive
         * index and merge items whose names differ only in case.
         */
        public boolean caseSensitive() {
            return true;
        }

        @Override
        public void dispose() {
            if (m_medias != null) {
                // The values are typed as Object, so only group-group instances are disposed.
                for (Object i_obj : m_medias.values()) {
                    if (i_obj instanceof pMediaDocumentGroupGroup) {
                        ((pMediaDocumentGroupGroup) i_obj).dispose();
                    }
                }
                m_medias.clear();
            }
            if (m_medias_index != null) {
                m_medias_index.clear();
            }
            if (m_data_recycled != null) {
                // Recycled items are no longer in m_medias, so they must be disposed here
                // separately.
                for (pMediaDocumentGroupGroup i_obj : m_data_recycled.values()) {
                    i_obj.dispose();
                }
                m_data_recycled.clear();
            }

            m_docs = null;
            super.dispose();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Comparator<Object> getListComparator() {
            // The list is ordered with the TITLE metadata comparator.
            return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
        }

        public int size() {
            return m_medias.size();
        }

        public Class<? extends pMediaDocumentGroupGroup> getGroupGroupClass() {
            return m_group_class;
        }

        public void setGroupGroupClass(Class<? extends pMediaDocumentGroupGroup> p_class) {
            m_group_class = p_class;
        }

        public boolean supportsHierarchy() {
            return false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public pSimpleList getList() {
            return m_medias;
        }

        public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> getMedias() {
            return m_medias;
        }

        @Override
        public pMediaDocumentGroupGroup getRootGroupGroup() {
            // The root is found by name through the name index, so this returns null if no item is
            // named "(Root)".
            return get("(Root)");
        }

        public pMediaDocumentGroupList getDocs() {
            return m_docs;
        }

        public boolean empty() {
            if (m_medias.size() == 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns an ID for a new item. It first looks for a reusable deleted ID; failing that, it
         * returns the current max index and advances the stored max.
         */
        public int getNextID(String p_key) {
            // Checking if a recyclable ID is available...
            for (String i_id : getDeletedIds()) {
                // IDs whose name property is unset cannot be matched and are skipped.
                String i_name = getProperty(i_id, "name");
                if (i_name == null) {
                    continue;
                }
                if (pBooleanUtil.convert(getProperty(i_id, "deledted"))) {
                    // Found recyclable ID...
                    if (p_key.regionMatches(0, i_name, 1, p_key.length())) {
                        // Deleted IDs are decimal strings; a non-numeric one would throw
                        // NumberFormatException here.
                        return Integer.parseInt(i_id, 10);
                    }
                }
            }

            // A recyclable ID is not available...
            // . Provide max index...
            int i_aid = i_medias_max_index;
            // The old value is captured first, so with a max of 5 this returns 5 and stores "6".
            i_medias_max_index++;
            // Persisting the new max lets load() scan up to this ID after a restart.
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null,
                        pString.toString(i_medias_max_index));

            // . Default thumbnail of the new ID...
            setUserThumbnailFile(null, pString.toString(i_aid), null);

            // Provide ID...
            return i_aid;
        }

        public pMediaDocumentGroupGroup getByID(String p_id) {
            // Looks up by ID string, not by name.
            return (pMediaDocumentGroupGroup) m_medias.get(p_id);
        }

        public pMediaDocumentGroupGroup get(String p_key) {
            // Looks up by name key, following the case rules of the index that load() chose.
            return m_medias_index.get(p_key);
        }

        public pMediaDocumentGroupGroup getRecycled(String p_key) {
            return getRecycled(p_key, null);
        }

        /**
         * Restores an item by key. A live item in the index only has its deleted flag cleared and
         * is re-put under its ID. Otherwise an item from the recycle bin is re-added with
         * p_recycled true, which keeps its original "metadata.added" time. Returns null when the
         * key is in neither place.
         */
        public pMediaDocumentGroupGroup getRecycled(String p_key, File p_folder) {
            // Checking if the item is on the internal catalog...
            pMediaDocumentGroupGroup i_result = m_medias_index.get(p_key);
            if (i_result != null) {
                // This item is NOT deleted...
                setProperty(i_result.getID(), "deleted", "false");
                // Re-putting under the same ID replaces the entry with the same object.
                m_medias.put(i_result.getID(), i_result);
                return i_result;
            }

            // This item is deleted...
            i_result = m_data_recycled.get(p_key);
            if (i_result != null) {
                // This item FOUND in the recycle bin...
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "...");
                }

                // The item is taken out of the bin before add(), so it is never held in both
                // places.
                m_data_recycled.remove(p_key);

                // .re-publishing this item on the internal catalog...
                add(i_result, p_folder, true);

                // . re-collecting metadata if necessary...
                if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
                    // A metadata lookup is queued only when no "metadata.asyncupdated" property
                    // was recorded for this ID.
                    getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true);
                }

                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key, "... Done.");
                }

                return i_result;
            }

            // This item NOT FOUND in the recycle bin...
            return null;
        }

        public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, boolean p_recycled) {
            return add(p_group, null, p_recycled);
        }

        /**
         * Publishes an item in both maps and records its name. p_folder, when given, is searched
         * for artwork to store as the item's thumbnail.
         */
        public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, File p_folder, boolean p_recycled) {
            // An item already present is returned as is, with no properties touched. This check
            // scans all values.
            if (m_medias.containsValue(p_group)) {
                return p_group;
            }

            // Is this item recycled (i.e. previously deleted)?
            String p_id = p_group.getID();
            {
                // A missing name or a true deleted flag means the ID holds stale data from an
                // earlier item. Every metadata type, untyped name and thumbnail name is then
                // cleared before the ID is marked not deleted.
                String i_oname = getProperty(p_id, "name");
                if ((i_oname == null) || pBooleanUtil.convert(getProperty(p_id, "deleted"))) {
                    //Recycled media item: clean up and drop the last references...
                    //. metadata: removal...
                    for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                        String i_key = i_type.getID();
                        setProperty(p_id, i_key, null);
                    }

                    //. metadata: removal_without_types...
                    for (String i_name : pMediaUtil.MNAME_NOTYPE) {
                        setProperty(p_id, i_name, null);
                    }
                    for (String i_name : pObjectDocument.MNAMES_THUMBNAIL) {
                        setProperty(p_id, i_name, null);
                    }

                    // . Deletion...
                    setProperty(p_id, "deleted", "false");
                }
            }

            // Temp data: removal...
            pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(p_group);

            {
                //. Thumbnail: removal...
                setDefaultThumbnailFile(p_group, null);

                // . Artwork/: thumbnail...
                if (p_folder != null) {
                    // Only a File result from the artwork provider is used; any other result
                    // leaves the thumbnail unset.
                    Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
                    if (i_obj instanceof File) {
                        try {
                            // Failures are printed and ignored, so the item is still added without
                            // artwork.
                            storeArtFile(p_group, (File) i_obj);
                        }
                        catch (pIOException i_error) {
                            i_error.printStackTrace();
                        }
                        catch (pFileNotFoundException i_error) {
                            i_error.printStackTrace();
                        }
                        catch (IOException i_error) {
                            i_error.printStackTrace();
                        }
                    }
                }
            }

            // Adding media item...
            m_medias.put(p_group.getID(), p_group);
            // The index is keyed by m_key, while the "name" property stores getName().
            m_medias_index.put(p_group.m_key, p_group);
            setProperty(p_group.getID(), "name", p_group.getName());
            // Only fresh additions get an added timestamp; restored items keep their earlier one.
            if (p_recycled == false) {
                setProperty(p_group.getID(), "metadata.added",
                            pString.toString(System.currentTimeMillis()));
            }
            // Removing the ID from the deleted list stops getNextID from handing it out again.
            removeDeletedId(p_group.getID());

            // Adding folder hierarchy...
            if (supportsHierarchy()) {
                // The body runs once because of the break. A name containing a backslash gets its
                // dirname added as a new item if absent, and that recursive add then handles the
                // parent's own name in turn.
                for (String i_name = p_group.getName();;) {
                    if (i_name.indexOf('\\') >= 0) {
                        i_name = dirname(i_name);
                        if (m_medias_index.get(i_name) == null) {
                            pMediaDocumentGroupGroup i_grouproup = newGroupGroup(i_name, null);
                            add(i_grouproup, false);
                        }
                    }
                    break;
                }
            }

            return p_group;
        }

        /**
         * Copies the artwork to the item's default thumbnail path and then to the library's backup
         * copy. Nothing happens when there is no thumbnail path for the ID.
         */
        protected void storeArtFile(pMediaDocumentGroupGroup p_group, File i_art) throws pIOException, pFileNotFoundException, IOException {
            // . Artwork/: storing...
            File i_artf = getDefaultThumbnailFile(p_group.getID());
            if (i_artf != null) {
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                // The timestamp is set to now, so the copy reads as just changed rather than
                // keeping the source file's time.
                i_artf.setLastModified(System.currentTimeMillis());

                // Backup...
                try {
                    // A failure while backing up is printed and does not undo the stored
                    // thumbnail.
                    if (pUnix.testFileExists(i_artf) == true) {
                        pUnix.copyFile(i_artf, getMediaLibrary().getBackupFile(i_artf));
                    }
                }
                catch (Exception i_error) {
                    i_error.printStackTrace();
                }
            }
        }

        /**
         * Returns null for items not in the list. Otherwise it reports the removal to p_runnable,
         * removes the item by ID, detaches it from the metadata handler and the index, parks it in
         * the recycle bin, wipes its data and signals an update.
         */
        public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
            if (!m_medias.containsValue(p_group)) {
                return null;
            }

            if (p_runnable != null) {
                p_runnable.reportRemovedObject(p_group);
            }

            pMediaDocumentGroupGroup i_grouproup = (pMediaDocumentGroupGroup) m_medias.remove(p_group.getID());
            if (i_grouproup != null) {
                getMediaLibrary().m_handler_findMetadata.remove(i_grouproup);

                m_medias_index.remove(i_grouproup.m_key);
                // The bin is keyed by name so that getRecycled(name) can find it. A later removal
                // with the same key replaces the earlier entry.
                m_data_recycled.put(i_grouproup.m_key, i_grouproup);
                removeData(i_grouproup);
                updated();
            }

            return i_grouproup;
        }

        /**
         * Marks the ID deleted and records it for reuse by getNextID. It then clears the artwork
         * property and default thumbnail and deletes the item's image files. load() also calls
         * this for merged duplicates.
         */
        private void removeData(pMediaDocumentGroupGroup i_grouproup) {
            setProperty(i_grouproup.getID(), "deleted", "true");
            addDeletedId(i_grouproup.getID());

            // . Delete any associated artwork images (metadata).
            setProperty(i_grouproup.getID(), "metadata.artwork", null);
            // .Delete default thumbnail...
            setDefaultThumbnailFile(i_grouproup, null);

            for (File i_afile : i_grouproup.getDefaultImageFiles()) {
                getMediaLibrary().delete(i_afile, false, false);
            }
        }

        /**
         * Throws when the item refuses renaming. Otherwise the index entry is removed under the
         * m_key read before setName and re-added under the m_key read after it, so the old key
         * does not linger.
         */
        public pMediaDocumentGroupGroup rename(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
            if (p_group.userCanRename() == false) {
                throw new Exception(pStringUtil.concat("This ", p_group.getType(), " cannot be renamed"));
            }

            m_medias_index.remove(p_group.m_key);
            p_group.setName(p_name);
            m_medias_index.put(p_group.m_key, p_group);
            setProperty(p_group.getID(), "name", p_name);
            // Tells the list that this entry changed in place, since its ID key stays the same.
            m_medias.updated(p_group);
            return p_group;
        }

        /**
         * Rebuilds both maps from the persisted properties. Any earlier map contents are replaced,
         * not merged.
         */
        protected void load() {
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");
            }

            boolean i_case_sensitive = caseSensitive();

            // Loading index & data...
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),
                                                                                                   null));
            // The ID map is recreated with this list and the stored max index.
            m_medias = new pMediaLibrary$pMediaDocumentGroupGroupList$1(this, i_medias_max_index);

            // The name index follows caseSensitive(), which also decides whether duplicate names
            // are merged below.
            m_medias_index = !i_case_sensitive
                    ? new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence()
                    : new pHashMapUtil.pHashMap_CharSequence<>();

            // Scans every ID from 0 up to the stored max. IDs are the decimal strings of the loop
            // counter.
            for (int i = 0; i < i_medias_max_index; i++) {
                // Reading title...
                String i_id = pString.toString(i);
                String i_name = getProperty(i_id, "name");

                // Recycled?
                if (i_name == null) {
                    // An ID without a name was never used or has been cleared; it is skipped and
                    // not offered for reuse.
                    continue;
                }
                if (pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
                    // Deleted IDs are recorded so that getNextID can reuse them.
                    addDeletedId(i_id);
                    continue;
                }

                // Creating the data object...
                String i_key = i_name;
                pMediaDocumentGroupGroup i_doc = newGroupGroup(i_key, i_id);

                // For example, if ID 3 is "Rock" and ID 7 is "rock", ID 3 loads first. ID 7 then
                // finds it through the case-insensitive index, passes on any groups that ID 3
                // lacks, and is marked deleted and disposed.
                if (i_case_sensitive == false) {
                    // An object with the same key (ignoring case) exists: merging into it...
                    pMediaDocumentGroupGroup i_ggroup = m_medias_index.get(i_key);
                    if (i_ggroup != null) {
                        for (Object i_obj : i_doc.getObjectList()) {
                            if ((i_obj instanceof pMediaDocumentGroup) && (!i_ggroup.contains((pMediaDocumentGroup) i_obj))) {
                                i_ggroup.addElement((pMediaDocumentGroup) i_obj);
                            }
                        }
                        // dropping the duplicate object...
                        removeData(i_doc);
                        i_doc.dispose();

                        continue;
                    }
                }

                // Adding the object...
                m_medias.put(i_doc.getID(), i_doc);
                m_medias_index.put(i_key, i_doc);
            }

            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library... Done.");
            }
        }

        /**
         * Creates an item of the configured class through its (list, docs, key, id) constructor,
         * caching that constructor. Any failure is logged and falls back to the base class, and so
         * does a null class. p_id is null when hierarchy parents are created.
         */
        protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id) {
            if (getGroupGroupClass() != null) {
                try {
                    if (m_constructor == null) {
                        m_constructor = pReflect.getConstructor(getGroupGroupClass(),
                                                                new Class[] { pMediaDocumentGroupGroupList.class,
                                                                                   pMediaDocumentGroupList.class,
                                                                                   String.class, String.class });
                    }
                    return (pMediaDocumentGroupGroup) m_constructor.newInstance(this, m_docs, p_key, p_id);
                }
                catch (Throwable i_error) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to create group: ", p_key, i_error);
                    }
                }
            }

            return new pMediaDocumentGroupGroup(this, m_docs, p_key, p_id);
        }

        /**
         * Reuses and clears the caller's list, or creates one when it is null. It searches each
         * name in MNAME_SEARCH and collects each match's user object as a string, in first-seen
         * order and without duplicates. p_matches is passed through to every storage search.
         */
        public List<String> search(pString.pTextMatch               p_text,
                                   pString.pTextMatch               p_compare,
                                   List<String>                     i_result,
                                   List<pString.pTextMatch.pMatch>  p_matches) {
            if (i_result == null) {
                i_result = new ArrayList<String>();
            }
            else {
                i_result.clear();
            }

            for (String i_id : pMediaLibraryConstants.MNAME_SEARCH) {
                List<pString.pTextMatch.pMatch> i_matches = m_medias_storage.search(i_id, p_text, p_compare, p_matches);

                if (i_matches != null) {
                    for (int j = 0, i_len = i_matches.size(); j < i_len; j++) {
                        pString.pTextMatch.pMatch i_match = i_matches.get(j);

                        // A null user object becomes a null entry, which the contains check also
                        // lets in only once.
                        String i_skey = Objects.toString(i_match.getUserObject(), null);
                        if (i_result.contains(i_skey) == false) {
                            i_result.add(i_skey);
                        }
                    }
                }
            }

            return i_result;
        }
    }
}
