/*
 * Manages one media library stored in a folder and routes most of its work to helper handler
 * objects. Image changes (artwork, backdrop, thumbnail, typed images) go to the update and
 * set-image handlers. Renames, file adds and auto-add jobs go to their own handlers, and the task
 * queue is exposed through the threads handler. The class also keeps per-user state: history log
 * files, and deny and allow filters. Each per-user map is guarded by synchronizing on the map
 * itself. The history lock also guards the one shared Date object that both history writers
 * update.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.backup.pBackup;
import tv.selridor.fwrk.backup.pBackup_Folder;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup,
        pMediaLibrary_ObjectImages, pHasSimpleAccessControl,
        pHasLastModified {

    private File m_data_folder_next_backup;
    private Date m_history_date = new Date();
    private java.lang.String m_owner_id;
    private static final ThreadLocal<pBaseStringBuilder> THREAD_LOCAL_STRING_BUILDER;
    private static int[] $SWITCH_TABLE$tv$selridor$fwrk$media$library$pMediaLibrary$IMAGE_TYPE;

    /**
     * Returns null both when no list has this ID and when the list is not a group-group list, so
     * callers cannot tell those two cases apart.
     */
    public pMediaDocumentGroupGroup getMediaDocumentGroupGroup(CharSequence p_list_id, String p_key) {
        pMediaLibrary.pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupGroupList) {
            return ((pMediaDocumentGroupGroupList) i_list).get(p_key);
        }
        return null;
    }

    /**
     * Same list check as the key lookup above, but searches the group-group list by object ID
     * instead of by key.
     */
    public pMediaDocumentGroupGroup getMediaDocumentGroupGroupByID(CharSequence p_list_id, String p_key) {
        pMediaLibrary.pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupGroupList) {
            return ((pMediaDocumentGroupGroupList) i_list).getByID(p_key);
        }
        return null;
    }

    /**
     * Empty by default; a subclass may override it to add its own loading steps for a document
     * group.
     */
    protected void onCustomLoad(pMediaDocumentGroup p_group) {
    }

    protected void onCustomLoad(pMediaDocumentGroupGroup p_group) {
    }

    /**
     * Reads the object's main language through the "metadata.lang.main" string provider and then
     * picks the matching URI. If the object has no valid main language, the result is null.
     */
    public static String selectMainLangURI(Object p_object, String p_uris) {
        String i_lang_main = pStringProviders.getDefaultInstance("metadata.lang.main", false).toString(p_object);
        return selectLangURI(p_uris, i_lang_main);
    }

    /**
     * Either argument being null or not valid ends the search at once with null.
     */
    public static String selectLangURI(String p_uris, String p_lang) {
        if (!pString.isValid(p_uris)) {
            return null;
        }
        if (!pString.isValid(p_lang)) {
            return null;
        }
        String i_token = null;
        // A one-element array that carries the tokenizer's position from one call to the next;
        // without it the loop would not move past the first token.
        int[] i_data = new int[1];
        while ((i_token = pStringTrimTokenizer.nextToken(p_uris, ',', i_data)) != null) {
            // Each trimmed URI token is mapped to its language through the "metadata.lang"
            // provider, and the first match wins. For example, with "a,b" where b's language is
            // "iso639-1:en" and p_lang is "en", the prefixed form is compared after its prefix, so
            // "b" is returned.
            String i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_token);
            if (pString.isValid(i_lang)) {
                if (i_lang.startsWith("iso639-1:")) {
                    if (pString.equals(i_lang, "iso639-1:".length(), i_lang.length(), p_lang)) {
                        return i_token;
                    }
                } else if (p_lang.equals(i_lang)) {
                    return i_token;
                }
            }
        }
        return null;
    }

    /**
     * Appends one timestamped line to the user's history log. Every failure is swallowed, so
     * history writing never breaks the caller's operation.
     */
    public void addToHistory(String p_user, String p_message) {
        if (p_message == null) {
            return;
        }
        try {
            if (p_user == null) {
                // A null user falls back to the JVM's "user.name" property, so entries are still
                // written to a named log.
                p_user = System.getProperty("user.name");
            }
            // The lock covers the cache lookup and also the shared m_history_date. Without it, two
            // writers could change that Date between setTime and toString and stamp each other's
            // lines.
            synchronized (m_data_user_history) {
                File m_history_file = m_data_user_history.get(p_user);
                if (m_history_file == null) {
                    // The log path is resolved once per user and cached: the config folder, then
                    // "copy/<library ID>/history-<user>.log".
                    m_data_user_history.put(p_user, m_history_file = new File(pConfigUtil.getConfFolder(),
                            pStringUtil.concat("copy/", getID(), "/history-", p_user, ".log")));
                }
                pUnix.createFileFolder(m_history_file);
                m_history_date.setTime(System.currentTimeMillis());
                // Each line reads as the date text, one space, the message, then CRLF.
                pUnix.appendTextFile(m_history_date.toString(), " ", p_message, "\r\n", m_history_file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as the single-message version, but five message parts are written back to back on
     * one line, with no null-message early exit.
     */
    public void addToHistory(String p_user, String p_m1, String p_m2, String p_m3, String p_m4, String p_m5) {
        try {
            if (p_user == null) {
                p_user = System.getProperty("user.name");
            }
            synchronized (m_data_user_history) {
                File m_history_file = m_data_user_history.get(p_user);
                if (m_history_file == null) {
                    m_data_user_history.put(p_user, m_history_file = new File(pConfigUtil.getConfFolder(),
                            pStringUtil.concat("copy/", getID(), "/history-", p_user, ".log")));
                }
                pUnix.createFileFolder(m_history_file);
                m_history_date.setTime(System.currentTimeMillis());
                pUnix.appendTextFile(m_history_date.toString(), " ", p_m1, p_m2, p_m3, p_m4, p_m5, "\r\n", m_history_file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a file inside the library folder to the same relative path under the next-backup
     * folder. Returns null when backups are disabled in the config or when the file is not below
     * the library folder.
     */
    public File getBackupFile(File p_file) {
        if (!getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_BACKUP_ENABLED)) {
            return null;
        }
        String i_path = p_file.getName();
        // Walks upward one parent at a time, prefixing each folder name. With library folder /lib
        // and file /lib/a/b.mkv, the path "b.mkv" becomes "a/b.mkv" and then matches /lib.
        // Reaching the root without a match means the file lies outside the library. File.equals
        // compares pathnames, so a non-normalized path will not match.
        while (true) {
            p_file = p_file.getParentFile();
            if (p_file == null) {
                return null;
            }
            if (p_file.equals(getFolder())) {
                return new File(m_data_folder_next_backup, i_path);
            }
            i_path = pStringUtil.concat(p_file.getName(), "/", i_path);
        }
    }

    /**
     * The contract for every item a library holds. It combines renaming, change events, images,
     * naming, access control and IDs with permission checks, metadata get/put, parent access and
     * default image file locations.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
            pHasName, pHasSimpleAccessControl, pHasID {

        public pMediaLibrary getMediaLibrary();

        public boolean userCanRemove();

        public boolean userCanRename();

        public boolean userCanSetMetadata();

        public boolean userCanPlay();

        public java.lang.String getListID();

        @Override
        public java.io.File getDefaultThumbnailFile();

        public java.lang.Object getParent();

        public void notityUpdatedInParentList();

        public java.lang.Object getValue(java.lang.CharSequence p_key);

        public Object putValue(java.lang.String p_key, java.lang.Object p_value);

        @Override
        public void updated();

        @Override
        public java.io.File getDefaultBackdropFile();

        @Override
        public java.io.File getDefaultImageFile();

        @Override
        public java.io.File getDefaultPosterFile();

        @Override
        public java.io.File getDefaultScreenshotFile();

        @Override
        public java.io.File getDefaultBannerFile();

        @Override
        public java.io.File[] getDefaultImageFiles();

        public java.lang.String getType();
    }

    /**
     * Downloads new artwork through the update handler; the non-null result is the new artwork
     * version and is returned. Picture folders and book media then rebuild their thumbnail from
     * the resolved file and let the parent prepare the artwork. Picture and book groups do the
     * same through the parent's updateArtwork. All other objects only record the URI in
     * "metadata.image.uris".
     */
    public String setArtwork(String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_doc) {
        String i_uri = p_doc != null ? p_doc.getURI().toString() : null;
        String i_v = null;
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Change Artwork for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
        }
        if ((i_v = m_handler_update.downloadArtworkImage(p_object, p_doc)) != null) {
            if (p_object instanceof pPictures_PictureFolder || p_object instanceof pBooks_Media) {
                File i_file = ((pMediaDocument) p_object).getResolvedFile();
                if (i_file != null) {
                    try {
                        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
                        // The object is marked updated and the library saved in the background
                        // only when the parent reports a change. Errors here are printed, but the
                        // downloaded version is still returned.
                        if (((pMediaDocument) p_object).getParent().prepareArtwork(null, (pMediaDocument) p_object, null, i_file, null, null)) {
                            ((pMediaDocument) p_object).updated();
                            asyncSave();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else if (p_object instanceof pPictures_Group || p_object instanceof pBooks_Group) {
                File i_file = ((pMediaDocumentGroup) p_object).getResolvedFile();
                if (i_file != null) {
                    try {
                        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
                        if (((pMediaDocumentGroup) p_object).getParent().updateArtwork((pMediaDocumentGroup) p_object, i_file)) {
                            ((pMediaDocumentGroup) p_object).updated();
                            asyncSave();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Collections.singletonMap accepts a null value, so a null document leads to a
                // null URI being passed to changeMetadata.
                Map<String, Object> i_values = Collections.singletonMap("metadata.image.uris", i_uri);
                changeMetadata(null, new Object[]{p_object}, i_values, null, false, false);
            }
        }
        return i_v;
    }

    /**
     * Builds a cache-busting version string from the thumbnail's modification time. The
     * "thumbnail.file" provider is tried first, then the object's default thumbnail file.
     */
    public String getArworkVersion(pMediaLibrary_Object p_object) {
        Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
        if (i_object == null) {
            i_object = p_object.getDefaultThumbnailFile();
        }
        if (i_object instanceof File) {
            if (!((File) i_object).exists()) {
                // When the thumbnail file is gone, a resolved replacement is used if one can be
                // found. Otherwise File.lastModified gives 0 for the missing file.
                File i_resolved = resolveMissingThumbnail(p_object);
                if (i_resolved != null) {
                    i_object = i_resolved;
                }
            }
            return pString.toString(((File) i_object).lastModified());
        } else {
            // Any provider result that is not a File yields version "0".
            return "0";
        }
    }

    /**
     * Sets or resets the library's own backdrop and stores the resulting version under the session
     * value "session_b_0". A null document restores the default: any existing backdrop file is
     * deleted, and the version becomes "0".
     */
    public String setBackdrop(pImageURIDocument p_image_doc) {
        String i_value_name = "session_b_0";
        String i_v = null;
        if (p_image_doc == null) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: <default>");
            }
            try {
                File i_file = this.getDefaultBackdropFile();
                if (i_file.exists()) {
                    // If the delete fails, null is returned and the stored version is left
                    // unchanged.
                    if (!delete(i_file, false, false)) {
                        return null;
                    }
                }
                i_v = "0";
                putValue(i_value_name, "0");
                return i_v;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: <default>", ex);
                }
                return null;
            }
        } else {
            String i_uri = p_image_doc.getURI().toString();
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Change Backdrop for library: ", pExceptionUtil.safe(i_uri));
            }
            try {
                // A null download result returns null without touching the stored version, so the
                // old backdrop version stays in effect.
                if ((i_v = m_handler_update.downloadBackdropImage(this, p_image_doc)) == null) {
                    return null;
                }
                putValue(i_value_name, i_v);
                return i_v;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to change Bacdkdrop for library: ", pExceptionUtil.safe(i_uri), ex);
                }
                return null;
            }
        }
    }

    /**
     * Every setImage overload forwards to this single handler unchanged.
     */
    private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();

    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org) {
        return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
    }

    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_image_doc, String p_uri_org,
            boolean p_save_to_children_files, boolean p_change_metadata) {
        return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
    }

    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org) {
        return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org);
    }

    public String setImage(IMAGE_TYPE p_type, String p_username, pMediaLibrary_Object p_object, File p_image_doc, String p_uri_org,
            boolean p_save_to_children_files, boolean p_change_metadata) {
        return m_handler_setImage.setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, p_save_to_children_files, p_change_metadata);
    }

    /**
     * Works like setBackdrop, but for the thumbnail. The version goes under "session_t_0", and the
     * download is done by downloadArtworkImage instead of the backdrop download.
     */
    public String setThumbnail(pImageURIDocument p_doc) {
        String i_value_name = "session_t_0";
        String i_v = null;
        if (p_doc == null) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: <default>");
            }
            File i_file = this.getDefaultThumbnailFile();
            try {
                if (i_file.exists()) {
                    if (!delete(i_file, false, false)) {
                        return null;
                    }
                }
                i_v = "0";
                putValue(i_value_name, "0");
                return i_v;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: <default>", ex);
                }
                return null;
            }
        } else {
            String i_uri = p_doc.getURI().toString();
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Change Thumbnail for library: ", pExceptionUtil.safe(i_uri));
            }
            try {
                if ((i_v = m_handler_update.downloadArtworkImage(this, p_doc)) == null) {
                    return null;
                }
                putValue(i_value_name, i_v);
                return i_v;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to change Thumbnail for library: ", pExceptionUtil.safe(i_uri), ex);
                }
                return null;
            }
        }
    }

    private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
    private pHandler_AutoAddFiles m_handler_autoaddfiles;
    private pHandler_Rename m_handler_rename = new pHandler_Rename();

    /**
     * Left at package access, unlike its sibling handlers, so that code elsewhere in this package
     * can use the update handler directly.
     */
    pHandler_Update m_handler_update = new pHandler_Update();

    /**
     * Per-user filter caches, keyed by user name and filled lazily; each is locked on the map
     * itself.
     */
    private HashMap<String, pFilter_Deny> m_data_filters_deny = new HashMap<>();
    private HashMap<String, pFilter_Allow> m_data_filters_allow = new HashMap<>();
    /**
     * Per-user history log files, filled lazily by addToHistory and used as its lock.
     */
    private HashMap<String, File> m_data_user_history = new HashMap<>();

    public pAutoAddFileJob getUserJob(String p_id) {
        return m_handler_autoaddfiles.getUserJob(p_id);
    }

    public pListUtil.pListIterator<String> getUserJobIds() {
        // Reads the ID list directly from the auto-add handler's manager field rather than through
        // a handler method.
        return m_handler_autoaddfiles.m_manager.getIDs();
    }

    public pAutoAddFileJob createUserJob() {
        return m_handler_autoaddfiles.createUserJob();
    }

    @Override
    public pBackup getBackup() {
        // A new folder backup descriptor is built on each call from the library ID and its folder.
        return new pBackup_Folder(getID(), getFolder());
    }

    /**
     * Creates at most one deny filter per user name. Holding the map lock across the get and the
     * put stops two threads from creating two filters for the same user.
     */
    public pFilter_Deny getFilterDeny(String p_username) {
        synchronized (m_data_filters_deny) {
            pFilter_Deny i_filter = m_data_filters_deny.get(p_username);
            if (i_filter == null) {
                m_data_filters_deny.put(p_username, i_filter = new pFilter_Deny(this, p_username));
            }
            return i_filter;
        }
    }

    public pFilter_Allow getFilterAllow(String p_username) {
        synchronized (m_data_filters_allow) {
            pFilter_Allow i_filter = m_data_filters_allow.get(p_username);
            if (i_filter == null) {
                m_data_filters_allow.put(p_username, i_filter = new pFilter_Allow(this, p_username));
            }
            return i_filter;
        }
    }

    /**
     * Finds the folder in which new items for a metadata value should be created. The object's
     * "create.<metadata name>.folder" value is used first. For example, the name "genre" gives the
     * key "create.genre.folder".
     */
    static File getGenreFolder(pMediaLibrary_Object i_doc, String m_metadata_name, String i_genre_name) {
        Object i_folder = i_doc.getValue(pStringUtil.concat("create.", m_metadata_name, ".folder"));
        // With no configured value, a genre name that is a "file:/" URI is used as the folder. It
        // must resolve to an existing directory; a malformed URI is traced, and the result is then
        // null.
        if (i_folder == null && i_genre_name.startsWith("file:/")) {
            try {
                File i_ffolder = pURIUtil.getFile(i_genre_name);
                if (i_ffolder != null) {
                    i_ffolder = pFileUtil.resolveFile(i_ffolder);
                    if (i_ffolder.exists() && i_ffolder.isDirectory()) {
                        i_folder = i_ffolder;
                    }
                }
            } catch (pURISyntaxException ex) {
                pURISyntaxException.trace("MediaLibrary", ex, i_genre_name);
            }
        } else if (i_folder != null && !(i_folder instanceof File)) {
            File i_ffolder = new File(i_folder.toString());
            if (i_ffolder != null) {
                i_ffolder = pFileUtil.resolveFile(i_ffolder);
                if (i_ffolder.exists() && i_ffolder.isDirectory()) {
                    i_folder = i_ffolder;
                }
            }
        }
        return i_folder instanceof File ? (File) i_folder : null;
    }

    public boolean canRenameFile(pMediaDocument p_doc, File p_rename, boolean p_replace) {
        return m_handler_rename.canRenameFile(p_doc, p_rename, p_replace);
    }

    public boolean canRenameFile(pMediaDocumentGroup p_group, File p_rename, boolean p_replace) {
        return m_handler_rename.canRenameFile(p_group, p_rename, p_replace);
    }

    /**
     * Looks for artwork next to a media file and returns the first candidate that exists as a
     * regular file, or null. The order is: a "TN_" jpg in the parent's "=Html" folder, then "SC_"
     * jpgs built without and with the extension positions, then the plugin's artwork file. Last
     * come a "Folder.jpg" in the parent and one inside p_file itself, for when p_file is a
     * directory.
     */
    public static File getArtworkFile(File p_file) {
        File i_parent = p_file.getParentFile();
        String i_fname = p_file.getPath();
        int i_pos = pFilenameUtil.indexOfBasename(i_fname);
        int i_ext = pFilenameUtil.indexOfExtension(i_fname, i_fname.length());
        File i_thumb = new File(i_parent, pStringUtil.concat("=Html/TN_", i_fname, i_pos, i_ext, ".jpg"));
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        i_thumb = new File(i_parent, pStringUtil.concat("=Html/SC_", i_fname, i_pos, i_fname.length(), ".jpg"));
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        // The extension-trimmed "SC_" candidate is tried only when the name has an extension,
        // since a negative position has no meaning here.
        if (i_ext >= 0) {
            i_thumb = new File(i_parent, pStringUtil.concat("=Html/SC_", i_fname, i_pos, i_ext, ".jpg"));
            if (i_thumb.exists()) {
                if (i_thumb.isFile()) {
                    return i_thumb;
                }
            }
        }
        i_thumb = pMediaPlugin.getArtworkFile(p_file);
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        i_thumb = new File(i_parent, "Folder.jpg");
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        i_thumb = new File(p_file, "Folder.jpg");
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        return null;
    }

    /**
     * Returns the object's default file for the requested image kind; any kind without a case
     * gives null.
     */
    public static File getSourceFile(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist) {
        // Cases follow the order of the IMAGE_TYPE constants
        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$library$pMediaLibrary$IMAGE_TYPE()[p_type.ordinal()]) {
            case 1:
                return p_artist.getDefaultThumbnailFile();
            case 2:
                return p_artist.getDefaultBackdropFile();
            case 3:
                return p_artist.getDefaultBannerFile();
            case 4:
                return p_artist.getDefaultImageFile();
            case 5:
                return p_artist.getDefaultPosterFile();
            case 6:
                return p_artist.getDefaultScreenshotFile();
            default:
                return null;
        }
    }

    public pString.pHasJSONString getJSONTaskList() {
        // The threads handler itself is returned as the JSON view of the task list, so it always
        // reflects the live queue.
        return m_handler_threads;
    }

    public void pauseTaskList() {
        m_handler_threads.pause();
    }

    public void resumeTaskList() {
        m_handler_threads.resume();
    }

    /**
     * Forwards to the add-files handler with this library as context; any exception reaches the
     * caller.
     */
    public File prepareMovieURLFile(URL p_url, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, File p_reuse_file, String p_type) throws Exception {
        return m_handler_addfiles.prepareMovieURLFile(this, p_url, p_metadata, p_reuse_file, p_type);
    }

    public String getOwnerID() {
        return m_owner_id;
    }

    /**
     * The special owner "$library" matches every library. Otherwise the owner must equal this
     * library's owner ID; for an owner "u1", "u1" and "$library" return true and "u2" returns
     * false. An owner that is null or not valid is rejected.
     */
    public boolean isOwnerID(String p_owner) {
        if (!pString.isValid(p_owner)) {
            return false;
        }
        if (pString.equals(p_owner, "$library") || pString.equals(p_owner, getOwnerID())) {
            return true;
        }
        return false;
    }

    /**
     * The object's provider metadata is a '|'-separated list matched without regard to case. For
     * example, "TMDB|imdb" contains "tmdb".
     */
    public boolean hasProvider(Object p_object, String p_provider) {
        return pStringTrimTokenizer.listContainsIgnoreCase(pStringProviders.getDefaultInstance("metadata.provider", false).toString(p_object),
                '|',
                p_provider);
    }

    private pRunnable_Add createRunnableAdd(Object p_data, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
        return new pRunnable_Add(p_data, p_metadata);
    }

    public void purgeTaskList() {
        m_handler_threads.purge();
    }

    /**
     * The threads handler is given this library as its owner when the field is initialized.
     */
    private pHandler_Threads m_handler_threads = new pHandler_Threads(this);

    // Builds "<prefix><listID>/<ID / 1000>/<ID>.jpg"
    private static String getImageName(String prefix, String listID, String ID) {
        // Throws NumberFormatException for an ID that is not a decimal integer. Dividing by 1000
        // spreads images across subfolders; for example, ID "12345" goes into folder 12, giving
        // "<prefix><list>/12/12345.jpg".
        int i_mid = Integer.parseInt(ID, 10);
        pBaseStringBuilder i_result = THREAD_LOCAL_STRING_BUILDER.get();
        // The builder is shared per thread, so it must be cleared of whatever the previous call on
        // this thread left behind.
        i_result.setLength(0);
        i_result.append(prefix);
        i_result.append(listID);
        i_result.append('/');
        i_result.append(i_mid / 1000);
        i_result.append('/');
        i_result.append(ID);
        i_result.append(".jpg");
        return i_result.toString();
    }
}
