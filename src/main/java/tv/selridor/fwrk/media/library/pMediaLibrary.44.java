/*
 * Keeps a media library's documents and the groups built over them, such as genre groups and
 * folder-like hierarchies. pMediaDocumentList holds documents by ID, with an index from file to
 * document. Each group list loads its groups from numbered property IDs up to a stored maximum,
 * merging groups whose keys are equal. Genre lists mark groups updated when documents or metadata
 * change. Hierarchical lists keep a root group that follows the parent document list through a
 * listener, and treat backslash-separated names as parent and child. Removing a group marks its
 * properties deleted, deletes its image files and keeps the object in a recycled map.
 */
package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
    /**
     * Root key, with name "(Root)" and an empty second part. Hierarchical lists use it for their
     * root group, and isChild treats a group with this name as the parent of every group whose
     * name has no backslash.
     */
    public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");
    /**
     * Group lists remove each group they drop from this handler.
     */
    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

    /**
     * Gives access to a counters handler; pMediaDocumentList implements it.
     */
    public static interface pHasHandler_Counters
    {
        pHandler_Counters getHandlerCounters();
    }//interface

    public static class pMediaDocumentGroupList
    extends pMediaLibrary_ObjectList
    implements pHasLastModified
    {
        /**
         * Groups keyed by their string ID and kept sorted by this list's comparator; load builds
         * it.
         */
        protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> m_medias;
        /**
         * Groups keyed by pGroupKey; load uses it to find a second ID that produces an equal key.
         */
        private HashMap<pGroupKey, pMediaDocumentGroup> m_medias_index;
        /**
         * Removed groups, keyed by the case-sensitive form of their key.
         */
        private HashMap<pGroupKey, pMediaDocumentGroup> m_data_recycled = new HashMap<>();
        /**
         * Upper bound of the numbered IDs that load scans, read from PROP_LIST_INDEX_MAX.
         */
        private int i_medias_max_index = 0;
        protected pMediaDocumentList m_parent;

        /**
         * Returns true only in referring mode, where the artwork path is stored in
         * "metadata.artwork" and the old thumbnail file is deleted. Otherwise the artwork is
         * copied into the thumbnail file and false is returned. When there is no default thumbnail
         * file, or it is the artwork file itself, nothing changes. Both branches that change
         * something store a new random UUID under "session_t_<listID>_<groupID>".
         */
        protected boolean storeArtFile(pMediaDocumentGroup p_group, File i_art) throws pIOException, pFileNotFoundException,IOException
        {
            final File i_artf = this.getDefaultThumbnailFile(p_group.getID());
            if ((i_artf != null) && !i_artf.equals(i_art))
            {
                if (this.getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, this.getID()))
                {
                    this.setProperty(p_group.getID(), "metadata.artwork", i_art.getAbsolutePath());
                    this.getMediaLibrary().delete(i_artf, false, false);
                    p_group.getMediaLibrary().putValue(pStringUtil.concat("session_t_", p_group.getListID(), "_", p_group.getID()), pUUIDUtil.toString(UUID.randomUUID()));
                    return true;
                }//if
                // Copy the artwork into the thumbnail file, then back it up if it exists.
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                // Stamps the copy with the current time, not the source file's time.
                i_artf.setLastModified(System.currentTimeMillis());
                // A failed backup is only logged, so the group still gets its new session value.
                try
                {
                    if (pUnix.testFileExists(i_artf))
                    {
                        final File i_backup = this.getMediaLibrary().getBackupFile(i_artf);
                        if (i_backup != null) pUnix.copyFile(i_artf, i_backup);
                    }//if
                }
                catch (Exception ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to backup file: ", i_artf.getAbsolutePath(), ex);
                }//catch
                p_group.getMediaLibrary().putValue(pStringUtil.concat("session_t_", p_group.getListID(), "_", p_group.getID()), pUUIDUtil.toString(UUID.randomUUID()));
            }//if
            return false;
        }//method

        /**
         * Returns null when the group is not a value of this list. The runnable hears of the
         * removal first. Every group whose isChild accepts the removed group is marked updated, so
         * hierarchy parents refresh. The removed group then leaves the key index, goes into the
         * recycled map and has its stored data marked deleted.
         */
        public pMediaDocumentGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group)
        {
            if (!m_medias.containsValue(p_group)) return null;
            if (p_runnable != null) p_runnable.reportRemovedObject(p_group);
            final pMediaDocumentGroup i_group = (pMediaDocumentGroup)m_medias.remove(p_group.getID());
            if (i_group != null)
            {
                this.getMediaLibrary().m_handler_findMetadata.remove(i_group);
                for(final Object i_groups : this.getMedias().values())
                {
                    if ((i_groups instanceof pMediaDocumentGroup) && ((pMediaDocumentGroup)i_groups).isChild(p_group))
                    {
                        ((pMediaDocumentGroup)i_groups).updated();
                    }//if
                }//for
                m_medias_index.remove(i_group.m_key);
                m_data_recycled.put(i_group.m_key.caseSensitive(), i_group);
                this.removeData(i_group);
                this.updated();
                return i_group;
            }//if

            return i_group;
        }//method

        /**
         * Sets the properties that load reads on the next start: "deleted" is true and "content"
         * is empty, so the ID is skipped then. Also clears the artwork reference and default
         * thumbnail, deletes every default image file of the group, and clears its session value.
         */
        private void removeData(pMediaDocumentGroup i_group)
        {
            this.setProperty(i_group.getID(), "deleted", "true");
            this.setProperty(i_group.getID(), "content", "");
            this.addDeletedId(i_group.getID());
            this.setProperty(i_group.getID(), "metadata.artwork", null);
            this.setDefaultThumbnailFile(i_group, null);
            for(final File i_afile : i_group.getDefaultImageFiles())
            {
                this.getMediaLibrary().delete(i_afile, false, false);
            }//for
            i_group.getMediaLibrary().putValue(pStringUtil.concat("session_t_", i_group.getListID(), "_", i_group.getID()), null);
        }//method

        /**
         * Removes the document from every group that holds it. Groups that become empty are
         * collected and removed only after the loop, so the map is not changed while it is being
         * iterated. The runnable used is the document's own.
         */
        public void remove(pMediaDocument p_doc)
        {
            ArrayList<pMediaDocumentGroup> i_emptys = null;
            for(final pMediaDocumentGroup i_group : this.getMedias().values())
            {
                if (i_group.removeElement(p_doc))
                {
                    if (i_group.size() == 0)
                    {
                        // Created lazily, because most removals leave no group empty.
                        if (i_emptys == null) i_emptys = new ArrayList<>(1);
                        i_emptys.add(i_group);
                    }//if
                }//if
            }//for

            // Groups left empty by the removal are removed from the list.
            if (i_emptys != null)
            {
                for(final pMediaDocumentGroup i_group : i_emptys)
                {
                    this.remove(pMediaDocument.getRunnableMediaLibrary(p_doc), i_group);
                }//for
                return;
            }//if
        }//method

        /**
         * Scans IDs from 0 up to the stored maximum and skips any ID without a name property.
         * Deleted IDs are recorded again and their content is blanked. For the others, a key is
         * built from the name and key2 properties. If an earlier ID produced an equal key, the new
         * group's documents that are missing from that earlier group are moved into it, and the
         * later ID is marked deleted and disposed. For example, if IDs 3 and 7 give equal keys,
         * group 3 keeps both sets of documents and 7 is dropped. The loadToBin hook can drop
         * groups the same way.
         */
        protected void load()
        {
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library...");
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(this.getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));
            // The comparator delegates to the outer list, so overrides of getListComparator in
            // subclasses apply to the sorted groups.
            m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocumentGroup>(i_medias_max_index)
            {
                public Comparator<Object> getListComparator()
                {
                    return pMediaDocumentGroupList.this.getListComparator();
                }//method
            };//anon
            m_medias_index = new HashMap<>(i_medias_max_index);
            for(int i=0; i < i_medias_max_index; i++)
            {
                final String i_id = pString.toString(i);
                final String i_name = this.getProperty(i_id, this.getNameKeyName());
                if (i_name != null)
                {
                    if (pBooleanUtil.convert(this.getProperty(i_id, "deleted")))
                    {
                        this.addDeletedId(i_id);
                        this.setProperty(i_id, "content", "");
                    }
                    else
                    {
                        final String i_additional = this.getProperty(i_id, this.getNameKey2Name());
                        final pGroupKey i_key = this.newGroupKey(i_name, i_additional);
                        final pMediaDocumentGroup i_group = this.newGroup(i_key, i_id);
                        final pMediaDocumentGroup i_group2 = m_medias_index.get(i_key);
                        if (i_group2 != null)
                        {
                            for(final Object i_obj : i_group.getObjectList())
                            {
                                if ((i_obj instanceof pMediaDocument) && !i_group2.contains((pMediaDocument)i_obj)) i_group2.addElement((pMediaDocument)i_obj);
                            }//for
                            this.removeData(i_group);
                            i_group.dispose();
                        }
                        else if (this.loadToBin(i_group))
                        {
                            this.removeData(i_group);
                            i_group.dispose();
                        }
                        else
                        {
                            m_medias.put(i_group.getID(), i_group);
                            m_medias_index.put(i_key, i_group);
                        }//if
                    }//if
                }//if
            }//for
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library... Done.");
        }//method

        /**
         * Empty hook for subclasses.
         */
        protected void postLoad()
        {
        }//method

        /**
         * Hook that lets a subclass discard a loaded group; the base class keeps every group.
         */
        protected boolean loadToBin(pMediaDocumentGroup p_group)
        {
            return false;
        }//method

        /**
         * Property under each ID that holds the group name; load skips IDs that lack it.
         */
        protected String getNameKeyName()
        {
            return "name";
        }//method

        /**
         * Property under each ID that holds the second part of the group key.
         */
        protected String getNameKey2Name()
        {
            return "key2";
        }//method

        /**
         * Builds the configured group class through its constructor taking (group list, document
         * list, key, ID). Any failure is logged and falls back to a plain pMediaDocumentGroup,
         * which is also used when no group class is set.
         */
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id)
        {
            if (this.getGroupClass() != null)
            {
                try
                {
                    pMediaDocumentGroup i_group;
                    i_group = (pMediaDocumentGroup)pReflect.newInstance
                    (
                    this.getGroupClass(),
                    new Class<?>[] {pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class},
                    new Object[] {this, m_parent, p_key, p_id}
                    );
                    return i_group;
                }
                catch (Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to create group: ", p_key.toString(), ": ", p_id, ex);
                }//catch
            }//if
            return new pMediaDocumentGroup(this, m_parent, p_key, p_id);
        }//method

        /**
         * Keys are tied to the media library, not to this list.
         */
        public pGroupKey newGroupKey(String p_name, String p_additional)
        {
            return new pGroupKey(this.getMediaLibrary(), p_name, p_additional);
        }//method

        /**
         * Base lists match no groups for a document and return the shared empty constant.
         */
        public List<String> search(pMediaDocument p_doc)
        {
            return pString.STRINGS_EMPTY_LIST;
        }//method

        /**
         * Reuses the given result list after clearing it, or creates a new one. For each search
         * field, the user object of every match is turned into a string and added once, so each
         * key appears a single time in the order it was first found.
         */
        public List<String> search(pString.pTextMatch p_text, pString.pTextMatch p_compare, List<String> i_result, List<pString.pTextMatch.pMatch> p_matches)
        {
            if (i_result == null) i_result = new ArrayList<>();
            else i_result.clear();
            for(final String i_id : pMediaLibraryConstants.MNAME_SEARCH)
            {
                final List<pString.pTextMatch.pMatch> i_matches = m_medias_storage.search(i_id, p_text, p_compare, p_matches);
                if (i_matches != null)
                {
                    final int i_len = i_matches.size();
                    for(int j=0; j < i_len; j++)
                    {
                        final pString.pTextMatch.pMatch i_match = i_matches.get(j);
                        // A null user object stays null instead of becoming the text "null".
                        final String i_skey = Objects.toString(i_match.getUserObject(), null);
                        if (!i_result.contains(i_skey)) i_result.add(i_skey);
                    }//for
                }//if
            }//for
            return i_result;
        }//method
    }//class pMediaDocumentGroupList

    /**
     * Document group list for a metadata property. For example: a genre group holds the documents of that genre.
     */
    public static class pMediaDocumentGroupList_Genres
    extends pMediaDocumentGroupList
    {
        /**
         * Metadata field these groups stand for. Its ID and async ID name the two change events
         * this list listens to, and newGroup stores each key name under it.
         */
        pMediaUtil.METADATA_TYPE m_metadata_type;
        /**
         * Calls updated(obj) on this list for every single library object added, updated or
         * removed in the parent document list; nested object lists are ignored.
         */
        pSimpleListListener m_listener_docs_list = new pSimpleListListener()
        {
            @Override
            public void objectAdded(Object p_obj)
            {
                if ((p_obj instanceof pMediaLibrary_Object) && !(p_obj instanceof pMediaLibrary_ObjectList)) pMediaDocumentGroupList_Genres.this.updated((pMediaLibrary_Object)p_obj);
            }//method

            @Override
            public void objectUpdated(Object p_obj)
            {
                if ((p_obj instanceof pMediaLibrary_Object) && !(p_obj instanceof pMediaLibrary_ObjectList)) pMediaDocumentGroupList_Genres.this.updated((pMediaLibrary_Object)p_obj);
            }//method

            @Override
            public void objectRemoved(Object p_obj)
            {
                if ((p_obj instanceof pMediaLibrary_Object) && !(p_obj instanceof pMediaLibrary_ObjectList)) pMediaDocumentGroupList_Genres.this.updated((pMediaLibrary_Object)p_obj);
            }//method
        };//anon
        /**
         * Any matching metadata event marks every group in this list updated.
         */
        private PropertyChangeListener m_listener_docs_properties = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent p_ev)
            {
                for(final Object i_obj : pMediaDocumentGroupList_Genres.this.m_medias.getObjectList())
                {
                    ((pMediaDocumentGroup)i_obj).updated();
                }//for
            }//method
        };//anon

        /**
         * Passes no group class to the superclass, then sets the class and calls load itself after
         * m_metadata_type is set, because newGroup, which load calls, reads that field. Listeners
         * are attached only after loading; clear detaches them.
         */
        public pMediaDocumentGroupList_Genres
        (
        String p_type,
        pMediaDocumentList p_parent,
        pMediaUtil.METADATA_TYPE p_metadata_type,
        Class<? extends pMediaDocumentGroup> p_group_class,
        boolean p_load
        )
        {
            super(p_type, p_parent, null, false);
            this.setGroupClass(p_group_class);
            m_metadata_type = p_metadata_type;
            this.load();
            p_parent.getList().addSimpleListListener(m_listener_docs_list);
            this.getMediaLibrary().addPropertyChangeListener("updated.".concat(m_metadata_type.getID()), m_listener_docs_properties);
            this.getMediaLibrary().addPropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()), m_listener_docs_properties);
        }//constructor

        @Override
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id)
        {
            // Both the grouping field and the title receive the key name, so a key named "Jazz"
            // gives a group titled "Jazz" whose metadata field is "Jazz".
            final pMediaDocumentGroup i_group = super.newGroup(p_key, p_id);
            i_group.getMetaData().putValue(m_metadata_type.getID(), p_key.getName());
            i_group.getMetaData().putValue("metadata.title", p_key.getName());
            return i_group;
        }//method

        /**
         * Detaches the three listeners that the constructor attached before the groups are
         * cleared.
         */
        @Override
        public void clear()
        {
            this.getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()), m_listener_docs_properties);
            this.getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getID()), m_listener_docs_properties);
            m_parent.getList().removeSimpleListListener(m_listener_docs_list);
            super.clear();
        }//method
    }//class pMediaDocumentGroupList_Genres

    /**
     * Document group list for hierarchical groups. For example: a group can hold sub-groups.
     */
    public static class pMediaDocumentGroupList_Groups
    extends pMediaDocumentGroupList
    {
        /**
         * Root group that holds the parent list's documents; every other group is reached through
         * it.
         */
        private pMediaDocumentGroup m_group_root;
        /**
         * Keeps the root group in step with the parent document list; updates go through updated2.
         */
        private pSimpleListListener m_listener_docs = new pSimpleListListener()
        {
            @Override
            public void objectAdded(Object p_obj)
            {
                if (p_obj instanceof pMediaDocument) pMediaDocumentGroupList_Groups.this.m_group_root.addElement((pMediaDocument)p_obj);
            }//method

            @Override
            public void objectUpdated(Object p_obj)
            {
                if (p_obj instanceof pMediaDocument) pMediaDocumentGroupList_Groups.this.m_group_root.updated2((pMediaDocument)p_obj);
            }//method - objectUpdated

            @Override
            public void objectRemoved(Object p_obj)
            {
                if (p_obj instanceof pMediaDocument) pMediaDocumentGroupList_Groups.this.m_group_root.removeElement((pMediaDocument)p_obj);
            }//method
        };//anon

        /**
         * The superclass loads the stored groups first. When no root comes out of that, a root is
         * made from the library's ROOT key with a null ID, added to this list and filled with
         * every document the parent list already holds. The listener is attached in both cases, so
         * documents added later also reach the root.
         */
        public pMediaDocumentGroupList_Groups
        (
        String p_type,
        pMediaDocumentList p_parent,
        Class<? extends pMediaDocumentGroup> p_group_class,
        boolean p_load
        )
        {
            super(p_type, p_parent, p_group_class, p_load);
            if (this.getRootGroup() == null)
            {
                m_group_root = this.newGroup(this.getMediaLibrary().ROOT, null);
                this.add(m_group_root, null, false);
                for(final Object i_obj : p_parent.getList().getObjectList())
                {
                    if (i_obj instanceof pMediaDocument) m_group_root.addElement((pMediaDocument)i_obj);
                }//for
            }//if
            p_parent.getList().addSimpleListListener(m_listener_docs);
        }//constructor

        /**
         * Enables child lists and parent-based modification times in pMediaDocumentGroup_Group.
         */
        @Override
        public boolean supportsHierarchy()
        {
            return true;
        }//method

        @Override
        public void clear()
        {
            m_parent.getList().removeSimpleListListener(m_listener_docs);
            if (m_group_root != null) m_group_root = null;
            super.clear();
        }//method

        /**
         * Caches the superclass lookup on the first call; the constructor relies on this to tell
         * whether loading produced a root.
         */
        @Override
        public pMediaDocumentGroup getRootGroup()
        {
            if (m_group_root == null) return m_group_root = super.getRootGroup();
            return m_group_root;
        }//method

        /**
         * Same reflective construction as the base class, but a failure only prints the stack
         * trace. The fallback group exposes children only while it is this list's root; any other
         * fallback group reports none. The comparison is made at call time, so the root made in
         * the constructor qualifies once it has been assigned. The key name is also stored as the
         * group's title property.
         */
        @Override
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id)
        {
            if (this.getGroupClass() != null)
            {
                try
                {
                    return (pMediaDocumentGroup)
                    pReflect.newInstance
                    (
                    this.getGroupClass(),
                    new Class<?>[] {pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class},
                    new Object[] {this, m_parent, p_key, p_id}
                    );
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }//catch
            }//if
            final pMediaDocumentGroup i_group =
            new pMediaDocumentGroup_Group(this, m_parent, p_key, p_id)
            {
                @Override
                public pBaseSimpleList getChildren()
                {
                    if (pMediaDocumentGroupList_Groups.this.m_group_root == this) return super.getChildren();
                    return null;
                }//method
            };//new
            this.setProperty(i_group.getID(), "metadata.title", p_key.getName());
            return i_group;
        }//method

        /**
         * Returns null when the group is not in this list. Removal works depth first: child groups
         * go first, then each document of the group is removed from the parent document list by
         * its file, and last the group itself. For example, removing "A" first removes "A\B" with
         * its documents.
         */
        @Override
        public pMediaDocumentGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group)
        {
            if (!this.contains(p_group)) return null;
            final pBaseSimpleList i_children = p_group.getChildren();
            if (i_children != null)
            {
                for(final Object i_obj : p_group.getChildren().getObjectList())
                {
                    if (i_obj instanceof pMediaDocumentGroup) this.remove(p_runnable, (pMediaDocumentGroup)i_obj);
                }//for
            }//if
            for(final Object i_obj : p_group.getObjectList())
            {
                if (i_obj instanceof pMediaDocument) m_parent.remove(p_runnable, ((pMediaDocument)i_obj).getFile());
            }//for
            return super.remove(p_runnable, p_group);
        }//method

        /**
         * Also counts the root group, so a change inside the root moves the list's time forward.
         */
        @Override
        public long lastModified()
        {
            long i_result = super.lastModified();
            if (this.getRootGroup() != null) i_result = Math.max(this.getRootGroup().lastModified(), i_result);
            return i_result;
        }//method
    }//class pMediaDocumentGroupList_Groups

    /**
     * Group whose children are the other groups of the same list whose names are one backslash
     * level deeper.
     */
    public static class pMediaDocumentGroup_Group
    extends pMediaDocumentGroup
    {
        /**
         * Built lazily by getChildren.
         */
        private pFastListUnion m_children;

        public pMediaDocumentGroup_Group
        (
        pMediaDocumentGroupList p_list,
        pMediaDocumentList p_docs,
        pGroupKey p_key,
        String p_id
        )
        {
            super(p_list, p_docs, p_key, p_id);
        }//constructor

        /**
         * A non-root group in a hierarchical list also takes the list's time. The root is excluded
         * because the list's lastModified calls the root's, and including it would make the two
         * calls recurse without end.
         */
        @Override
        public long lastModified()
        {
            long i_result = super.lastModified();
            if (m_parent == null) return i_result;          //RETURN:
            if (!m_parent.supportsHierarchy()) return i_result;//RETURN:
            if (this == m_parent.getRootGroup()) return i_result;//RETURN:
            i_result = Math.max(m_parent.lastModified(), i_result);
            return i_result;
        }//method

        /**
         * Returns null without a parent list or without hierarchy support. Otherwise it returns a
         * union over the parent's group list that accepts only the groups isChild approves.
         */
        @Override
        public pBaseSimpleList getChildren()
        {
            if (m_parent == null) return null;                  //RETURN:
            if (!m_parent.supportsHierarchy()) return null;     //RETURN:
            if (m_children == null)
            {
                m_children = new pFastListUnion()
                {
                    @Override
                    protected boolean acceptObject(Object p_object)
                    {
                        if (p_object instanceof pMediaDocumentGroup)
                        {
                            return pMediaDocumentGroup_Group.this.isChild((pMediaDocumentGroup)p_object);
                        }//if
                        return false;
                    }//method
                };//alloc
                m_children.addList(m_parent.getList());
            }//if
            return m_children;
        }//method

        /**
         * Direct-child test on names. The root accepts every name without a backslash. Any other
         * group accepts a longer name that starts with its own, has a backslash right after it,
         * and has no further backslash. For example, "Music" accepts "Music\Rock" but not
         * "Music\Rock\Live" (second backslash) or "Musical" (character 5 is 'a').
         */
        @Override
        public boolean isChild(pMediaDocumentGroup p_group)
        {
            if (p_group == null) return false;
            // A group is never its own child, which also keeps the root out of its own children.
            if (this == p_group) return false;
            final String i_name = this.getName();
            final String i_gname = p_group.getName();
            switch(i_name)
            {
                case "(Root)":
                {
                    if (i_gname.indexOf('\\') < 0) return true;//RETURN:
                    return false;
                }//case
            }//switch
            final int i_len = i_name.length();
            final int i_glen = i_gname.length();
            if
            (
                (i_glen > i_len) &&
                (i_gname.charAt(i_len) == '\\') &&
                (i_gname.indexOf('\\', i_len+1) < 0) &&
                i_gname.startsWith(i_name)
            ) return true;
            return false;
        }//method
    }//class pMediaDocumentGroup_Group

    /**
     * Documents of one type, keyed by ID, plus an index from file to document.
     */
    public static class pMediaDocumentList
    extends pMediaLibrary_ObjectList
    implements pHasHandler_Counters
    {
        private static final String PROP_POSITION_START_TIME = "start-time";
        private static final String PROP_POSITION_END_TIME = "stop-time";
        private pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> m_medias;
        /**
         * A value is either a single pMediaDocument or a pMediaDocument[] when several documents
         * share a file; indexOf tells the two apart.
         */
        private HashMap<File, Object> m_medias_index;
        private int m_medias_max_index = 0;
        private Class<? extends pMediaDocument> m_doc_class;
        /**
         * Created with no container.
         */
        private pHandler_Counters m_handler_counter = new pHandler_Counters(null);

        /**
         * Loads by default.
         */
        public pMediaDocumentList(String p_type, pMediaLibrary p_library)
        {
            this(p_type, p_library, true);
        }//constructor

        public pMediaDocumentList(String p_type, pMediaLibrary p_library, boolean p_load)
        {
            this(p_type, p_library, null, p_load);
        }//constructor

        /**
         * The document class may be null. It is set before the optional load.
         */
        public pMediaDocumentList(String p_type, pMediaLibrary p_library, Class<? extends pMediaDocument> p_document_class, boolean p_load)
        {
            super(p_type, p_library);
            this.setDocumentClass(p_document_class);
            if (p_load) this.load();
        }//constructor

        /**
         * Detaches the counters' container, removes each document from the counters and disposes
         * it, then drops the handler, so a second call skips that loop. The containers are emptied
         * before the superclass disposes.
         */
        @Override
        public void dispose()
        {
            if (m_handler_counter != null)
            {
                m_handler_counter.setContainer(null);
                for(final Object i_obj : m_medias.getObjectList())
                {
                    if (i_obj instanceof pMediaDocument)
                    {
                        m_handler_counter.remove((pMediaDocument)i_obj);
                        ((pMediaDocument)i_obj).dispose();
                    }//if
                }//for
                m_handler_counter = null;
            }//if
            if (m_medias != null) m_medias.clear();
            if (m_medias_index != null) m_medias_index.clear();
            super.dispose();
        }//method

        /**
         * Counts documents; m_medias exists only once the list has loaded.
         */
        public int size()
        {
            return m_medias.size();
        }//method

        /**
         * Documents are ordered by the title metadata comparator.
         */
        @Override
        public Comparator<Object> getListComparator()
        {
            return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
        }//method

        public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> getMedias()
        {
            return m_medias;
        }//method

        @Override
        public pSimpleList getList()
        {
            return m_medias;
        }//method

        /**
         * The sorted list is told only about documents it contains, but the list-level update
         * fires on every call, even for null.
         */
        public void updated(pMediaDocument p_doc)
        {
            if ((p_doc != null) && m_medias.containsValue(p_doc)) m_medias.updated(p_doc);
            this.updated();
        }//method

        public Class<? extends pMediaDocument> getDocumentClass()
        {
            return m_doc_class;
        }//method

        public void setDocumentClass(Class<? extends pMediaDocument> p_class)
        {
            m_doc_class = p_class;
        }//method

        /**
         * Returns the document's ID when one document matches the file, "multiples" when several
         * do, and null when none does.
         */
        public String indexOf(File p_file)
        {
            final Object i_doc = m_medias_index.get(p_file);
            if (i_doc instanceof pMediaDocument) return ((pMediaDocument)i_doc).getID();
            if (i_doc instanceof pMediaDocument[]) return "multiples";
            return null;
        }//method

    }
}
