/*
 * Manages one media library stored in a folder. Its document, group and group-of-groups lists are
 * kept in a map keyed by list id, such as "playlists.medias" and "group.playlists.medias". Each
 * create or rename method is synchronized and follows the same order: check the name, reject a
 * duplicate in the target list, change the list, then call save(). close() saves first, then tears
 * everything down in a fixed order and marks the state handler DISPOSED. The metadata methods pass
 * a request to the find-metadata handler only when the object belongs to this library instance.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBManager;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;

/**
 * A library is a framework folder object that can be backed up, supplies default images, applies
 * simple access control and reports a last-modified value.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {

    /**
     * Contract for every entry a library holds. It covers the owning library, per-user
     * permissions, the id of the list that holds it, a parent, generic property access and default
     * image files.
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
            pHasName, pHasSimpleAccessControl, pHasID {

        public pMediaLibrary getMediaLibrary();

        public boolean userCanRemove();

        public boolean userCanRename();

        public boolean userCanSetMetadata();

        public boolean userCanPlay();

        public String getListID();

        @Override
        public File getDefaultThumbnailFile();

        public Object getParent();

        public void notityUpdatedInParentList();

        public Object getValue(CharSequence property);

        public Object putValue(String property, Object value);

        @Override
        public void updated();

        @Override
        public File getDefaultBackdropFile();
        @Override
        public File getDefaultImageFile();
        @Override
        public File getDefaultPosterFile();
        @Override
        public File getDefaultScreenshotFile();
        @Override
        public File getDefaultBannerFile();
        @Override
        public File[] getDefaultImageFiles();

        public String getType();
    }

    /**
     * Group key tied to this library, with name "(Root)" and an empty additional name; close()
     * detaches it by clearing its library reference.
     */
    public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");

    private pMediaDocumentList m_music;
    private pMusic_Albums m_albums;

    private pMediaDocumentList m_movies;
    private pMovies_Movies m_movies_movies;
    private pMediaDocumentGroupGroupList m_movie_groups;

    private pBooks_Medias m_books;

    protected pMediaDocumentGroupList m_pictures_groups;

    private pMediaDocumentGroupList m_playlists;

    /**
     * Maps each list id to its list, with an initial capacity of 40. The add methods cast the
     * entry for a fixed id, so that id must be registered with a list of the expected class before
     * they are called.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(
            40);
    /**
     * Objects parked here are removed for good through the remove handler when the library closes.
     */
    private ArrayList<Object> m_bin = new ArrayList<Object>();

    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();
    private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();
    private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();
    private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
    private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
    private pHandler_AutoAddFiles m_handler_autoaddfiles;
    private pHandler_Remove m_handler_remove = new pHandler_Remove();
    private pHandler_Rename m_handler_rename = new pHandler_Rename();

    /**
     * Keeps the library name in step with the PROP_LIBRARY_NAME user property; close() unregisters
     * it.
     */
    private PropertyChangeListener m_listener_name = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(getUserProperties()));
        }
    };
    private pSimpleDB m_data_db;
    /**
     * Deny and allow filters keyed by string; close() disposes and clears each map while holding
     * that map's own monitor.
     */
    private HashMap<String, pFilter_Deny> m_data_filters_deny = new HashMap<String, pFilter_Deny>();
    private HashMap<String, pFilter_Allow> m_data_filters_allow = new HashMap<String, pFilter_Allow>();
    /**
     * Library lifecycle state; the last step of close() sets it to DISPOSED.
     */
    private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");
    pHandler_Update m_handler_update = new pHandler_Update();
    private pFilePersistentProperties m_data_tags_groups;

    private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

    /**
     * Teardown runs in this order: save, close the tag-group properties, drop handlers, dispose
     * the lists, empty the bin, stop the threads, dispose the filters, close the DB, then dispose.
     * After that it closes the user properties, removes listeners and marks the state DISPOSED.
     */
    private boolean close() {
        setStatus("MediaLibrary", "Closing library...");
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":...");
        }
        try {
            // Saving comes first so that the lists are still intact when their contents are
            // written.
            save();
            pFilePersistentProperties.close(m_data_tags_groups);
            m_handler_addfiles = null;
            m_handler_findMetadata = null;
            m_handler_setMetadata = null;
            m_handler_setImage = null;
            if (m_handler_autoaddfiles != null) {
                m_handler_autoaddfiles.dispose();
            }
            m_handler_autoaddfiles = null;
            m_handler_rename = null;

            // Dispose the group-of-groups lists first, then the group lists, then the document lists
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                }
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentGroupList) {
                    i_list.dispose();
                    i_list.m_library = null;
                }
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    i_list.dispose();
                    i_list.m_library = null;
                }
            }
            // The map is cleared only after all three passes. A list that matches none of the
            // three types is dropped here without dispose().
            m_data_lists.clear();
            // The bin is emptied after the lists are gone, so each parked object is removed
            // without a live parent list.
            for (Object i_object : m_bin) {
                m_handler_remove.removeImpl(null, i_object, false, false, true);
            }
            // The remove handler is released only after the bin loop, because that loop calls it.
            m_handler_remove = null;
            if (m_handler_threads != null) {
                m_handler_threads.clear();
                m_handler_threads.dispose();
            }
            synchronized (m_data_filters_deny) {
                for (pFilter_Deny i_filter : m_data_filters_deny.values()) {
                    i_filter.dispose();
                }
                m_data_filters_deny.clear();
            }
            synchronized (m_data_filters_allow) {
                for (pFilter_Allow i_filter : m_data_filters_allow.values()) {
                    i_filter.dispose();
                }
                m_data_filters_allow.clear();
            }
            m_search = null;
            if (m_data_db != null) {
                // The DB goes back to the shared default manager rather than being closed
                // directly.
                pSimpleDBManager.getDefaultInstance().close(m_data_db);
            }
            dispose();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // User properties are closed only when they are file-backed.
        if (getUserProperties() instanceof pFilePersistentProperties) {
            pFilePersistentProperties.close((pFilePersistentProperties) getUserProperties());
        }
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":... Done.");
        }
        setStatus("MediaLibrary", "Closing library... Done.");
        m_handler_findMetadata = null;
        m_handler_setMetadata = null;
        m_handler_threads = null;
        m_albums = null;
        m_books = null;
        m_music = null;
        m_pictures_groups = null;
        m_playlists = null;
        m_movies = null;
        m_movie_groups = null;
        m_movies_movies = null;
        // Listener removal happens after the properties are closed, so getUserProperties() must
        // still return the same object.
        getUserProperties().removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(),
                m_listener_name);
        m_listener_name = null;
        getUserProperties().removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(),
                m_listener_filelock);
        m_listener_filelock = null;
        getUserProperties().removePropertyChangeListener(m_listener_config);
        m_listener_config = null;
        m_handler_state.setState(pStateHandler.STATE.DISPOSED);
        m_handler_update = null;
        ROOT.m_library = null;
        return true;
    }

    /**
     * Shared creator for any group list picked by id; p_type appears only in the error text. The
     * key uses an empty additional name. Example: with "Action" already present and p_type
     * "Movie", it throws "A Movie Group already exists with the same name: Action".
     */
    private synchronized pMediaDocumentGroup addNewGroup(String p_listid, String p_type, final String p_name)
            throws Exception {
        if (p_name == null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group name cannot be empty"));
        }
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get(p_listid);
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group already exists with the same name: ", p_name));
        }
        // The group is built only after the duplicate check, then added. save() and the
        // "new.group" event (old value null) follow, so listeners see the group already in the
        // list.
        final pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        i_list.add(i_group, null, false);
        save();
        firePropertyChange("new.group", null, i_group);
        return i_group;
    }

    /**
     * Same flow as addNewGroup for a group-of-groups list, except that these lists are keyed by
     * the plain name string, not by a pGroupKey.
     */
    private synchronized pMediaDocumentGroupGroup addNewGroupGroup(String p_listid, String p_type, final String p_name)
            throws Exception {
        if (p_name == null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new Exception(pStringUtil.concat("A ", p_type, " name cannot be empty"));
        }
        final pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists.get(p_listid);
        if (i_list.get(p_name) != null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " already exists with the same name: ", p_name));
        }
        final pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        i_list.add(i_group, false);
        save();
        firePropertyChange("new.group", null, i_group);
        return i_group;
    }

    /**
     * Bad names throw IllegalArgumentException, and a name clash throws the checked
     * pDuplicateNameException. The key includes p_username, so two users can each own a playlist
     * with the same name.
     */
    public synchronized pMediaDocumentGroup addNewPlaylist(final String p_name, final String p_username,
            final Map<String, Object> p_metadata) throws pDuplicateNameException {
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        }
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, p_username);
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException("A playlist already exists with the same name: ".concat(p_name));
        }
        final pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        // Each metadata value is turned into a string, with null as the fallback, and set on the
        // group before it joins the list. This means the first save already includes the metadata.
        if (p_metadata != null) {
            for (String i_mkey : p_metadata.keySet()) {
                i_group.setProperty(i_mkey, pString.valueOf(p_metadata.get(i_mkey), null));
            }
        }
        // Unlike addNewGroup, no "new.group" property change is fired here.
        i_list.add(i_group, null, false);
        save();
        return i_group;
    }

    /**
     * Looks up with an empty additional name, unlike addNewPlaylist, which keys by username. The
     * result is null when no group matches that key. The declared pDuplicateNameException is never
     * thrown by this body.
     */
    public synchronized pMediaDocumentGroup getPlaylist(final String p_name) throws pDuplicateNameException {
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        }
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        return i_list.get(i_key);
    }

    /**
     * The new key keeps the group's current additional name, so the clash check covers only names
     * with that same second part. Backslashes are rejected, and the list itself performs the
     * rename.
     */
    public synchronized void renameGroup(final pMediaDocumentGroup p_group, final String p_name)
            throws pDuplicateNameException, pUnauthorizedException {
        if (p_name == null) {
            throw new IllegalArgumentException(pStringUtil.concat("A ", p_group.getType(), " name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException(pStringUtil.concat("A ", p_group.getType(), " name cannot be empty"));
        }
        if (p_name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("The new name is invalid: \\ characters are not allowed");
        }
        final pMediaDocumentGroupList i_list = p_group.m_parent;
        pGroupKey i_key = new pGroupKey(this, p_name, p_group.getAdditionalName());
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException(pStringUtil.concat("A ", p_group.getType(),
                    " already exists with the same name: ", p_name));
        }
        i_list.rename(p_group, p_name);
        save();
    }

    /**
     * For a group-of-groups, a backslash in a name marks a path. A new name must be a single
     * segment, and only the last segment of the current name is replaced.
     */
    public synchronized void renameGroupGroup(final pMediaDocumentGroupGroup p_group, final String p_name)
            throws Exception {
        if (p_name == null) {
            throw new Exception(pStringUtil.concat("A ", p_group.getType(), " name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new Exception(pStringUtil.concat("A ", p_group.getType(), " name cannot be empty"));
        }
        if (p_name.indexOf('\\') >= 0) {
            throw new Exception("The new name is invalid: \\ characters are not allowed");
        }
        final pMediaDocumentGroupGroupList i_list = p_group.m_parent;
        String i_gname = p_group.getName();
        int i_pos = i_gname.indexOf('\\');
        String i_newname;
        // Example: "Kids\Old" renamed to "New" becomes "Kids\New", while a top-level "Old" becomes
        // just "New".
        if (i_pos < 0) {
            i_newname = p_name;
        } else {
            // Nested group: keep the parent path and replace only the last segment
            i_pos = i_gname.lastIndexOf('\\');
            // Capacity is the length of the kept prefix plus one separator plus the new segment,
            // which is exactly the size of the result.
            pBaseStringBuilder i_sb = new pBaseStringBuilder(i_pos + 1 + p_name.length());
            i_sb.append(i_gname, 0, i_gname.lastIndexOf('\\'));
            i_sb.append('\\');
            i_sb.append(p_name);
            i_newname = i_sb.toString();
        }
        // The clash check uses the full rebuilt path, so the same leaf name is allowed under
        // different parents.
        if (i_list.get(i_newname) != null) {
            throw new Exception(pStringUtil.concat("A ", p_group.getType(), " already exists with the same name: ",
                    i_newname));
        }
        i_list.rename(p_group, i_newname);
        save();
    }

    /**
     * Fixed to the "group.playlists.medias" list; unlike addNewGroupGroup, it fires no "new.group"
     * event after saving.
     */
    public synchronized pMediaDocumentGroupGroup addNewGroupPlaylist(final String p_name) throws Exception {
        if (p_name == null) {
            throw new Exception("A group playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new Exception("A group playlist name cannot be empty");
        }
        final pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists
                .get("group.playlists.medias");
        if (i_list.get(p_name) != null) {
            throw new Exception("A group playlist already exists with the same name: ".concat(p_name));
        }
        final pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        i_list.add(i_group, false);
        save();
        return i_group;
    }

    /**
     * Shorthand that always passes p_find_data as true.
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, final pMediaLibrary_Object p_object,
            boolean p_user) {
        return findMetadata(p_component, p_object, p_user, true);
    }

    /**
     * Returns null without calling the handler if the object is null, has no library, or belongs
     * to another library. Otherwise it returns the handler's future task.
     */
    public pMediaLibrary_FutureTask findMetadata(Component p_component, final pMediaLibrary_Object p_object,
            boolean p_user, boolean p_find_data) {
        if (p_object == null) {
            return null;
        }
        if (p_object.getMediaLibrary() == null) {
            return null;
        }
        if (this != p_object.getMediaLibrary()) {
            return null;
        }
        return m_handler_findMetadata.findMetadata(p_component, p_object, p_user, p_find_data);
    }

    /**
     * Uses the same ownership guard but returns false; the handler decides from the object's list
     * id and the user flag.
     */
    public boolean canFindMetadata(final pMediaLibrary_Object p_object, boolean p_user) {
        if (p_object == null) {
            return false;
        }
        if (p_object.getMediaLibrary() == null) {
            return false;
        }
        if (this != p_object.getMediaLibrary()) {
            return false;
        }
        return m_handler_findMetadata.canFindMetadata(p_object.getListID(), p_user);
    }

    /**
     * Id-based lookup that returns the handler's string result. The ownership guard yields null,
     * just as in the task-returning overloads.
     */
    public String findMetadata(final pMediaLibrary_Object p_object, final String p_id) {
        if (p_object == null) {
            return null;
        }
        if (p_object.getMediaLibrary() == null) {
            return null;
        }
        if (this != p_object.getMediaLibrary()) {
            return null;
        }
        return m_handler_findMetadata.findMetadata(p_object, p_id);
    }
}
