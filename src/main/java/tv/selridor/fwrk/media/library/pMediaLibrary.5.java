/*
 * Opens, closes and queries a media library kept in a folder. openLibraryImpl reads or creates the
 * folder's config.cfg and makes sure it holds a library ID. It mirrors the folder path and name
 * into a local config stored under that ID, builds the library, may take a folder lock, and
 * creates the import and remove subfolders. closeLibrary releases one hold through the shared
 * CACHE and tears the library down only when CACHE.unlock returns 0. Lookups resolve a list ID
 * through m_data_lists and dispatch on the list's concrete type; static helpers split backslash
 * paths, resolve thumbnails and build count summaries.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup
        , pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * contentSummary reads this field directly to append the home video count, so it must be set
     * before a summary of this library is built.
     */
    private pMediaDocumentList m_homevideos;
    /**
     * Object lists keyed by list ID, with an initial capacity of 40. copyPlaylist expects the key
     * "playlists.medias" to hold a pMediaDocumentGroupList; the scanning lookups below walk all
     * entries in map iteration order.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);
    /**
     * Shared by all libraries. closeLibrary synchronizes on its m_cache_libraries map and uses the
     * result of unlock to choose between a full close and a plain unlock.
     */
    public static final pMediaLibraryCache CACHE;
    /**
     * Runs background jobs such as copyPlaylists, so those jobs happen off the caller's thread.
     */
    private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
    /**
     * Per-ID local config opened by openLibraryImpl; closeLibrary closes it after the user
     * properties.
     */
    private pFilePersistentProperties m_props_local;
    /**
     * Read in pairs. An even index holds a list-ID suffix and the next index holds the path
     * prefix, relative to the library folder, for that list's thumbnails. The length must be even,
     * or the i + 1 read would run past the end.
     */
    private static final String[] CUSTOM_THUMBS;
    private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages
            , pHasName, pHasSimpleAccessControl, pHasID {

        public pMediaLibrary getMediaLibrary();

        boolean userCanRemove();

        boolean userCanRename();

        boolean userCanSetMetadata();

        boolean userCanPlay();

        public String getListID();

        public File getDefaultThumbnailFile();

        public Object getParent();

        public void notityUpdatedInParentList();

        public Object getValue(CharSequence p_key);

        public Object putValue(String p_key, Object p_value);

        public void updated();

        public File getDefaultBackdropFile();

        public File getDefaultImageFile();

        public File getDefaultPosterFile();

        public File getDefaultScreenshotFile();

        public File getDefaultBannerFile();

        public File[] getDefaultImageFiles();

        public String getType();
    }

    /**
     * Returns null when folder locking is enabled and lockFolder fails. p_folder must not be null,
     * because its absolute path is always written into the local config.
     */
    private static pMediaLibrary openLibraryImpl(File p_folder, Object p_lock_owner) throws Exception {
        pMediaLibrary i_library = null;

        if (pStaticTraceImpl.isInfoEnabled()) {
            if (p_lock_owner != null) {
                pStaticTraceImpl.info("MediaLibrary", "Opening library: ", p_folder.getAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
            } else {
                pStaticTraceImpl.info("MediaLibrary", "Opening library: ", p_folder.getAbsolutePath());
            }
        }

        // load properties
        File i_file_props = new File(p_folder, "config.cfg");
        pFilePersistentProperties i_props = pFilePersistentProperties.open(i_file_props);
        // This runs only on first open, when the folder has no config.cfg. The template is a
        // classpath resource next to this class, for example
        // "/tv/selridor/fwrk/media/library/pMediaLibrary-user.properties". If the resource is
        // absent, no config file is written here.
        if (!i_file_props.exists()) {
            pProperties i_props_user = pLoadProperties.loadProperties(pMediaLibrary.class
                    , pStringUtil.concat("/", pMediaLibrary.class.getName().replace('.', '/'), "-user.properties"));
            if (i_props_user != null) {
                // The template gets a fresh random ID, the absolute folder path and the viewer
                // version before it is saved as the new config.cfg.
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, pUUIDUtil.toString(UUID.randomUUID()));
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_CREATED_WITH_VERSION, pMediaLibraryHTTPViewer.getVersion());
                pFilePersistentProperties.saveOptions(i_props_user, i_file_props, null);
            }

            // mkdirs creates missing parent folders as well; its boolean result is ignored here.
            File i_folder_musicvideos = new File(p_folder, "data/music-medias");
            i_folder_musicvideos.mkdirs();
            // Writes a text file whose name and content are the same string, built from a fixed
            // long value, into the library folder.
            String i_sid = pString.toString(4178918784091587936l);
            pUnix.writeTextFile(i_sid, new File(p_folder, i_sid));
        }

        String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(i_props);
        // If the loaded config still has no ID, a random UUID is generated and stored, so every
        // opened library has an ID to name its local copy folder.
        if (i_id == null) {
            i_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id = pUUIDUtil.toString(UUID.randomUUID()));
        }

        // The local copy sits at <conf folder>/copy/<id>/config.cfg; for example, ID abc gives
        // copy/abc/config.cfg.
        File i_file_props_local = new File(pConfigUtil.getConfFolder(), pStringUtil.concat("copy/", i_id, "/config.cfg"));
        pFilePersistentProperties i_props_local = pFilePersistentProperties.open(i_file_props_local);
        // Autosave is switched off while the folder path and library name are copied in from the
        // folder config, and switched back on afterwards.
        i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false");
        i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
        i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(i_props));
        i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "true");

        i_library = new pMediaLibrary(p_folder, i_props, i_props_local);
        // The lock setting is read from the local config, not from the folder's config.cfg. When
        // locking fails, null is returned before the import and remove folders are created.
        if (pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getBoolean(i_props_local)) {
            if (!i_library.lockFolder(p_lock_owner)) {
                return null;
            }
        }

        // These folders are recreated on every open if they are missing, not only on first open.
        File i_folders[] = {
            new File(p_folder, "import")
            , new File(p_folder, "remove")
        };
        for (File i_folder : i_folders) {
            if (!i_folder.exists()) {
                i_folder.mkdirs();
            }
        }
        return i_library;
    }

    /**
     * Returns 0 for a null library; otherwise it returns CACHE.unlock's result. Only 0 leads to a
     * full close, while any other value just logs the unlock. Holding the cache map's monitor
     * keeps concurrent calls from interleaving an unlock with a teardown.
     */
    public static int closeLibrary(pMediaLibrary p_library, Object p_lock_owner) {
        if (p_library == null) {
            return 0;
        }
        boolean i_info = pStaticTraceImpl.isInfoEnabled();
        int i_result = 0;
        synchronized (CACHE.m_cache_libraries) {
            switch (i_result = CACHE.unlock(p_library, p_lock_owner)) {
                case 0:
                    if (i_info) {
                        if (p_lock_owner != null) {
                            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
                        } else {
                            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath());
                        }
                    }
                    // Teardown order: close the library, release the folder lock, close the user
                    // properties if they are file-backed, close the local config, then dispose.
                    p_library.close();
                    p_library.closeFolderLock();
                    pProperties i_props = p_library.getUserProperties();
                    if (i_props instanceof pFilePersistentProperties) {
                        pFilePersistentProperties.close((pFilePersistentProperties) i_props);
                    }
                    pFilePersistentProperties.close(p_library.m_props_local);
                    p_library.dispose();
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", "Closed library: ", p_library.getFolderAbsolutePath());
                    }
                    break;
                default:
                    if (i_info) {
                        if (p_lock_owner != null) {
                            pStaticTraceImpl.info("MediaLibrary", "Unlocking library: ", p_library.getFolderAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
                        } else {
                            pStaticTraceImpl.info("MediaLibrary", "Unlocking library: ", p_library.getFolderAbsolutePath());
                        }
                    }
            }
        }
        // The cache is dumped after the lock is released, so the debug output shows what is still
        // held.
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug("MediaLibrary", "Cache: ", CACHE.m_cache_libraries.toString());
        }
        return i_result;
    }

    /**
     * Tries the object's default thumbnail first and uses it only if the file exists. For a group
     * or a group of groups, the first CUSTOM_THUMBS suffix that ends its list ID picks the file
     * <library folder>/<prefix><name>.jpg, with '/' in the name turned into '-'; for example,
     * "AC/DC" becomes "AC-DC.jpg". If that file is missing, null is returned without trying later
     * pairs. p_object must not be null.
     */
    public static File getThumbnailFile(pMediaLibrary_Object p_object) {
        File i_file = null;

        if ((i_file = p_object.getDefaultThumbnailFile()) != null) {
            if (i_file.exists()) {
                return i_file;
            }
        }

        if (p_object instanceof pMediaDocumentGroup) {
            pMediaDocumentGroup i_obj = (pMediaDocumentGroup) p_object;
            String i_lid = i_obj.getListID();
            if (i_lid != null) {
                int i_len = CUSTOM_THUMBS.length;
                for (int i = 0; i < i_len; i += 2) {
                    if (i_lid.endsWith(CUSTOM_THUMBS[i])) {
                        i_file = new File(i_obj.getMediaLibrary().getFolder(), CUSTOM_THUMBS[i + 1] + (i_obj.getName().replace('/', '-')) + ".jpg");
                        if ((i_file != null && i_file.exists())) {
                            return i_file;
                        }
                        return null;
                    }
                }
            }
        }

        // Same suffix lookup as above, for groups of groups.
        if (p_object instanceof pMediaDocumentGroupGroup) {
            pMediaDocumentGroupGroup i_obj = (pMediaDocumentGroupGroup) p_object;
            String i_lid = i_obj.getListID();
            if (i_lid != null) {
                int i_len = CUSTOM_THUMBS.length;
                for (int i = 0; i < i_len; i += 2) {
                    if (i_lid.endsWith(CUSTOM_THUMBS[i])) {
                        i_file = new File(i_obj.getMediaLibrary().getFolder(), CUSTOM_THUMBS[i + 1] + (i_obj.getName().replace('/', '-')) + ".jpg");
                        if ((i_file != null && i_file.exists())) {
                            return i_file;
                        }
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Privacy and owner values are read from and written to the config handler's settings.
     */
    public boolean isPrivate() {
        return getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE);
    }

    public String getOwners() {
        return getConfigHandler().getString(pMediaLibraryConstants.PROP_OWNER);
    }

    public void setOwners(String p_value) {
        getConfigHandler().setString(pMediaLibraryConstants.PROP_OWNER, p_value);
    }

    /**
     * Only backslashes count as separators. A name without one is returned unchanged, a backslash
     * at index 0 returns "\", and "C:\a\b.mp3" gives "C:\a". A null input throws.
     */
    public static String dirname(String p_filename) {
        int i_pos = p_filename.lastIndexOf('\\');
        if (-1 == i_pos) {
            return p_filename;
        }
        if (i_pos == 0) {
            return p_filename.substring(0, 1);
        }
        return p_filename.substring(0, i_pos);
    }

    /**
     * A "file:/" URL is UTF-8 decoded, its slashes are turned into backslashes and one trailing
     * backslash is dropped. For example, "file:/C:/Music/Album/" becomes "file:\C:\Music\Album"
     * and then "Album".
     */
    public static String basename(String p_filename) {
        if (p_filename == null) {
            return null;
        }
        if (p_filename.startsWith("file:/")) {
            p_filename = pURLDecoder.decode(p_filename, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');
            if (p_filename.charAt(p_filename.length() - 1) == '\\') {
                p_filename = p_filename.substring(0, p_filename.length() - 1);
            }
        }
        return basename(p_filename, null);
    }

    /**
     * Recurses at most once, on the text after the last backslash, then strips p_suffix if the
     * name ends with it. For example, "a\b\song.mp3" with ".mp3" gives "song".
     */
    public static String basename(String p_filename, String p_suffix) {
        if (p_filename == null) {
            return null;
        }
        int i_pos = p_filename.lastIndexOf('\\');
        if (-1 == i_pos) {
            if (p_suffix != null && p_filename.endsWith(p_suffix)) {
                return p_filename.substring(0, p_filename.length() - p_suffix.length());
            }
            return p_filename;
        }
        return basename(p_filename.substring(i_pos + 1), p_suffix);
    }

    /**
     * When the decoded URL ends in a backslash, the whole decoded string except that last
     * character is searched.
     */
    public static String basename(String p_filename, int p_start, int p_end) {
        if (p_filename == null) {
            return null;
        }
        if (pCharSequenceUtil.startsWith(p_filename, p_start, p_end, "file:/")) {
            p_filename = pURLDecoder.decode(p_filename, p_start, p_end, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');
            if (p_filename.charAt(p_filename.length() - 1) == '\\') {
                return basename(p_filename, 0, p_filename.length() - 1, null);
            }
        }
        return basename(p_filename, p_start, p_end, null);
    }

    /**
     * Searches for the last backslash only within [p_start, p_end). For example, "x\y.mp3" over
     * 0..7 with suffix ".mp3" finds position 1, sees that range 2..7 ends with ".mp3", and returns
     * substring(2, 3), which is "y".
     */
    public static String basename(String p_filename, int p_start, int p_end, String p_suffix) {
        if (p_filename == null) {
            return null;
        }
        int i_pos = pString.lastIndexOf(p_filename, p_start, p_end, '\\');
        if (-1 == i_pos) {
            if (p_suffix != null
                    && pString.endsWith(p_filename, p_start, p_end, p_suffix)) {
                return p_filename.substring(p_start, p_end - p_suffix.length());
            }
            return p_filename;
        }
        if (p_suffix != null
                && pString.endsWith(p_filename, i_pos + 1, p_end, p_suffix)) {
            return p_filename.substring(i_pos + 1, p_end - p_suffix.length());
        }
        return p_filename.substring(i_pos + 1, p_end);
    }

    /**
     * Returns at once; the copy runs on m_handler_threads. The array travels as the runnable's
     * data, and a "notify.status" property change is fired after all playlists are processed.
     */
    public void copyPlaylists(final pPlaylists_Playlist[] i_documents) {
        if (i_documents == null) {
            return;
        }
        final pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[]{i_documents}) {
            public void run() {

                pMediaLibrary.this.copyPlaylist((pPlaylists_Playlist[]) getData()[0]);

                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
        };
        i_runnable.setTitle("Copy playlist ".concat(pString.toString(i_documents)));
        m_handler_threads.start(i_runnable, 0);
    }

    /**
     * For each playlist, it tries the name "Copy of <name>", then "Copy (2) of <name>" and so on
     * up to 999. A playlist with no free name is skipped. For example, if "Copy of Rock" exists,
     * "Copy (2) of Rock" is tried next.
     */
    private void copyPlaylist(pPlaylists_Playlist[] i_documents) {
        if (i_documents == null) {
            return;
        }
        pMediaDocumentGroup i_new_doc_group = null;
        pGroupKey i_key = null;

        for (pPlaylists_Playlist i_playlist : i_documents) {
            // The "playlists.medias" entry must be present and must be a pMediaDocumentGroupList,
            // or the cast or the get call below fails.
            pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
            i_key = new pGroupKey(this, "Copy of ".concat(i_playlist.getName()), "");
            if (i_list.get(i_key) != null) { // exists
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                boolean i_found = false;
                for (int i = 2; i < 1000; i++) {
                    i_key.init(this, pBaseStringBuilder.append(i_sb, "Copy (", pString.toString(i), ") of ", i_playlist.getName()), "");
                    if (i_list.get(i_key) == null) {
                        i_found = true;
                        break;
                    }
                }
                // no free name left
                if (!i_found) {
                    i_key = null;
                }
            }
            if (i_key != null) {
                i_new_doc_group = i_list.newGroup(i_key, null);
                i_list.add(i_new_doc_group, null, false);
                // Only pMediaDocument elements are copied; other playlist entries are ignored. The
                // list is saved once per copied playlist.
                for (Object i_element : i_playlist.getObjectList()) {
                    if (i_element instanceof pMediaDocument) {
                        i_new_doc_group.addElement((pMediaDocument) i_element);
                    }
                }
                i_list.save();
            }
        }
    }

    /**
     * After the base class records the throwable and it is traced, the status is set to an error
     * string built from its localized message.
     */
    public void addException(Throwable ex) {
        super.addException(ex);
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Library error", ex);
        }
        setStatus("MediaLibrary", new pErrorString(ex.getLocalizedMessage()));
    }

    /**
     * The array holds key and label pairs. Each key is resolved on p_object through the default
     * string provider, and every count above zero is joined with ", ", for example "3 Album(s), 40
     * Song(s)". A count must parse as a decimal int, or parseInt throws.
     */
    public static String contentSummary(Object p_object) {
        StringBuilder i_buffer = new StringBuilder();
        String i_count = null;
        String i_key = null;
        String[] i_keys = {
            "metadata.album.count", "Album(s)"
            , "metadata.songs.count", "Song(s)"
            , "metadata.musicVideo.count", "Music Video(s)"
            , "metadata.movie.count", "Movie(s)"
            , "metadata.movieVideo.count", "Movie Video(s)"
            , "metadata.episode.count", "TV Episode(s)"
            , "metadata.book.count", "Book(s)"
            , "metadata.pictureFolder.count", "Picture Folder(s)"
            , "metadata.image.count", "Image(s)"
            , "metadata.playlist.count", "Playlist(s)"
        };
        for (int i = 0; i < i_keys.length; i += 2) {
            i_key = i_keys[i];
            i_count = pStringProviders.getDefaultInstance(i_key, false).toString(p_object);
            if (i_count != null && Integer.parseInt(i_count, 10) > 0) {
                if (i_buffer.length() > 0) {
                    i_buffer.append(", ");
                }
                i_buffer.append(i_count);
                i_buffer.append(' ');
                i_buffer.append(i_keys[i + 1]);
            }
        }
        // For a library, the home video count is always appended, including a count of 0.
        if (p_object instanceof pMediaLibrary) {
            i_buffer.append(", ");
            i_buffer.append(((pMediaLibrary) p_object).m_homevideos.size());
            i_buffer.append(" Home Video(s)");
        }
        return i_buffer.toString();
    }

    /**
     * Returns null when the list is absent or is not a document list.
     */
    public pMediaDocument getMediaDocumentByID(CharSequence p_list_id, String p_id) {
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentList) {
            return ((pMediaDocumentList) i_list).get(p_id);
        }
        return null;
    }

    /**
     * Scans every document list in map iteration order and returns the first match.
     */
    public pMediaDocument getMediaDocument(File p_file) {
        for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
            if (i_list instanceof pMediaDocumentList) {
                pMediaDocument i_doc = getMediaDocument(i_list.getID(), p_file);
                if (i_doc != null) {
                    return i_doc;
                }
            }
        }
        return null;
    }

    public pMediaDocument getMediaDocument(CharSequence p_list_id, File p_file) {
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentList) {
            return ((pMediaDocumentList) i_list).get(p_file);
        }
        return null;
    }

    /**
     * A null or invalid key returns null before any list lookup.
     */
    public pMediaDocumentGroup getMediaDocumentGroup(CharSequence p_list_id, pGroupKey p_key) {
        if (p_key == null) {
            return null;
        }
        if (!p_key.isValid()) {
            return null;
        }
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupList) {
            return ((pMediaDocumentGroupList) i_list).get(p_key);
        }
        return null;
    }

    public pMediaDocumentGroup getMediaDocumentGroup(CharSequence p_list_id, String p_name) {
        if (p_name == null) {
            return null;
        }
        if (!pString.isValid(p_name)) {
            return null;
        }
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupList) {
            // The lookup key is built from the name alone, with null as its third argument.
            return ((pMediaDocumentGroupList) i_list).get(new pGroupKey(this, p_name, null));
        }
        return null;
    }

    /**
     * Collects, from every group list, the groups whose search reports p_doc, resolving each
     * returned ID with getByID. The result is empty when no list matches.
     */
    public List<pMediaDocumentGroup> getMediaDocumentGroups(pMediaDocument p_doc) {
        pMediaLibrary_ObjectList i_list = null;
        ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
        for (CharSequence i_id : m_data_lists.keySet()) {
            i_list = m_data_lists.get(i_id);
            if (i_list instanceof pMediaDocumentGroupList) {
                for (String i_str : ((pMediaDocumentGroupList) i_list).search(p_doc)) {
                    i_result.add(((pMediaDocumentGroupList) i_list).getByID(i_str));
                }
            }
        }
        return i_result;
    }

    public pSimpleList search(pString.pTextMatch p_text) {
        return m_search.search(p_text);
    }

    public pMediaDocumentGroup getMediaDocumentGroupByID(CharSequence p_list_id, String p_id) {
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupList) {
            return ((pMediaDocumentGroupList) i_list).getByID(p_id);
        }
        return null;
    }

    /**
     * p_values is a '|'-separated list of group names, for example "Rock|Jazz". Unknown names are
     * skipped, order is kept, and a repeated name is added again.
     */
    public List<pMediaDocumentGroup> getMediaDocumentGroups(CharSequence p_list_id, String p_values) {
        return getMediaDocumentGroupsImpl(p_list_id, p_values);
    }

    private List<pMediaDocumentGroup> getMediaDocumentGroupsImpl(CharSequence p_list_id, String p_values) {
        ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
        if (pString.isValid(p_values)) {
            pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
            if (i_list instanceof pMediaDocumentGroupList) {
                pMediaDocumentGroup i_group = null;
                pGroupKey i_key = null;
                String i_token = null;
                // A single-element array that carries the tokenizer's position from one call to
                // the next.
                int[] i_data = new int[1];
                while ((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null) {
                    // One key is created, then reinitialized for each later token instead of being
                    // allocated again.
                    if (i_key == null) {
                        i_key = new pGroupKey(this, i_token, null);
                    } else {
                        i_key.init(this, i_token, null);
                    }
                    i_group = ((pMediaDocumentGroupList) i_list).get(i_key);
                    if (i_group != null) {
                        i_result.add(i_group);
                    }
                }
            }
        }
        return i_result;
    }

    public List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroups(CharSequence p_list_id, String p_values) {
        return getMediaDocumentGroupGroupsImpl(p_list_id, p_values);
    }

    /**
     * Groups of groups are looked up by the token string itself, without a pGroupKey.
     */
    private List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroupsImpl(CharSequence p_list_id, String p_values) {
        ArrayList<pMediaDocumentGroupGroup> i_result = new ArrayList<pMediaDocumentGroupGroup>();
        if (pString.isValid(p_values)) {
            pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
            if (i_list instanceof pMediaDocumentGroupGroupList) {
                pMediaDocumentGroupGroup i_group = null;
                String i_token = null;
                int[] i_data = new int[1];
                while ((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null) {
                    i_group = ((pMediaDocumentGroupGroupList) i_list).get(i_token);
                    if (i_group != null) {
                        i_result.add(i_group);
                    }
                }
            }
        }
        return i_result;
    }

}
