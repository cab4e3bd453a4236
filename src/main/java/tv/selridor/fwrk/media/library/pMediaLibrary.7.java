/*
 * Holds the media library folder type together with its nested helpers. These are a contract for
 * library objects, an image-type enum that maps a media file to a sibling image path, genre and
 * privacy filters, option flags for adding files, an asynchronous task that reports its status as
 * JSON, a grouping key, and an import handler. The handler sends each file down one path.
 * Directories go to addFolderImpl, iTunes library XML files are parsed so that their tracks come
 * back through addFile and their playlists are filled, files ending in .org are skipped, and every
 * other file goes to addFileImpl.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.plist.piTunesPlist;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

  /**
   * Combines the rename, change-support, image, name, access-control and ID contracts, and adds
   * per-user permission queries, generic key/value metadata access, a parent link and the default
   * image files an object can use.
   */
  public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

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

    public Object getValue(CharSequence p_key);

    public Object putValue(String p_key, Object p_value);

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
   * Each constant carries a display name and a metadata key for its URI list, which is null for
   * ARTWORK and SCREENSHOT; only some constants override getMaxHeight or getFile.
   */
  public enum IMAGE_TYPE {

    ARTWORK("Thumbnail", null),
    /**
     * Returns -1 instead of the 600 that every other constant gets from the base getMaxHeight.
     */
    BACKDROP("Backdrop", "metadata.backdrop.uris") {
      @Override
      public int getMaxHeight() { return -1; }
    },
    BANNER("Season Banner", "metadata.season.banner.uris"),
    /**
     * Same path scheme as the base getFile, but with the prefix SC_; for example, Movie.mkv in
     * folder m maps to m/=Html/SC_Movie.jpg.
     */
    IMAGE("Image", "metadata.image.uris") {
      @Override
      public File getFile(File i_file) {
        String i_path = i_file.getPath();
        int i_pos = pFilenameUtil.indexOfBasename(i_path);
        int i_len = i_path.length();
        // When the path has no extension, i_ext is negative and the whole basename up to the end
        // of the path is used.
        int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
        return new File(i_file.getParentFile(), pStringUtil.concat("=Html/SC_", i_path, i_pos, i_ext >= 0 ? i_ext : i_len, ".jpg"));
      }
    },
    /**
     * Same scheme with the prefix PS_, so m/Movie.mkv maps to m/=Html/PS_Movie.jpg.
     */
    POSTER("Poster", "metadata.poster.uris") {
      @Override
      public File getFile(File i_file) {
        String i_path = i_file.getPath();
        int i_pos = pFilenameUtil.indexOfBasename(i_path);
        int i_len = i_path.length();
        int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
        return new File(i_file.getParentFile(), pStringUtil.concat("=Html/PS_", i_path, i_pos, i_ext >= 0 ? i_ext : i_len, ".jpg"));
      }
    },
    SCREENSHOT("Screenshot", null);


    private String m_data_name;
    private String m_data_mname_uris;


    private IMAGE_TYPE(String p_name, String p_mname_uris) {
      m_data_name = p_name;
      m_data_mname_uris = p_mname_uris;
    }


    public String getName() {
      return m_data_name;
    }


    public String getMNAME_URIS() {
      return m_data_mname_uris;
    }


    public int getMaxHeight() { return 600; }


    /**
     * Shared by ARTWORK, BACKDROP, BANNER and SCREENSHOT, since only IMAGE and POSTER override it.
     * The basename slice between i_pos and the extension start (or the path end) is placed after
     * the prefix =Html/BD_ and given a .jpg suffix, inside the media file's parent folder.
     */
    public File getFile(File i_file) {
      String i_path = i_file.getPath();
      int i_pos = pFilenameUtil.indexOfBasename(i_path);
      int i_len = i_path.length();
      int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
      return new File(i_file.getParentFile(), pStringUtil.concat("=Html/BD_", i_path, i_pos, i_ext >= 0 ? i_ext : i_len, ".jpg"));
    }
  }


  /**
   * Reads the object's genre through the default string provider for metadata.genre and treats it
   * as a '|' separated list. For example, "Drama|Comedy" accepts the value Comedy, while a missing
   * or invalid genre string is rejected.
   */
  public static class pFilter_Genre implements pFilter {
    private String m_value;
    public pFilter_Genre(String p_value) {
      m_value = p_value;
    }

    @Override
    public boolean accept(Object p_obj) {
      String i_values = pStringProviders.getDefaultInstance("metadata.genre", false).toString(p_obj);
      if(pString.isValid(i_values))
        return pStringList.listContains(i_values, m_value, '|');
      return false;
    }
  }


  /**
   * Accepts a library object or a library only when it is not private for the given user; an
   * object of any other type is always rejected.
   */
  public static class pFilter_IsPrivate implements pFilter {
    private pRegisteredUser m_user;
    public pFilter_IsPrivate(pRegisteredUser p_user) {
      m_user = p_user;
    }

    @Override
    public boolean accept(Object p_object) {
      if(p_object instanceof pMediaLibrary_Object)
        return !pRegisteredUser.isPrivate((pMediaLibrary_Object)p_object, m_user);
      else if(p_object instanceof pMediaLibrary)
        return !pRegisteredUser.isPrivate((pMediaLibrary)p_object, m_user);
      return false;
    }
  }


  /**
   * The three shared instances are ordinary mutable objects, so calling a setter on one changes it
   * for every caller that uses it. ADD_EMPTY_FOLDERS has playlist import off and empty-folder
   * import switched on by the static block.
   */
  public static class pFlags_AddFiles {

    public static final pFlags_AddFiles ADD_PLAYLIST_FILES = new pFlags_AddFiles(true);
    public static final pFlags_AddFiles DONT_ADD_PLAYLIST_FILES = new pFlags_AddFiles(false);
    public static final pFlags_AddFiles ADD_EMPTY_FOLDERS = new pFlags_AddFiles(false);

    static {
      ADD_EMPTY_FOLDERS.setImportEmptyFolder(true);
    }

    private boolean m_playlistenabled;
    /**
     * Re-import starts enabled, while every other option except the constructor's playlist flag
     * starts disabled.
     */
    private boolean m_reimport = true;
    private boolean m_only_picture_folder = false;
    private boolean m_flag_import_empty_folders = false;
    private boolean m_flag_import_videos_as_homevideos = false;

    private boolean m_flag_optimize_picture_folders = false;
    private boolean m_flag_optimize_scale_picture_folders = false;

    private ArrayList<String> m_disabled_listids;


    public pFlags_AddFiles(boolean p_playlistenabled) {
      m_playlistenabled = p_playlistenabled;
    }


    /**
     * Copies only the playlist, picture-folder-only and re-import settings; the empty-folder,
     * home-video and picture-optimising options and the disabled list IDs go back to their
     * defaults in the copy.
     */
    public pFlags_AddFiles(pFlags_AddFiles p_flags) {
      m_playlistenabled = p_flags.m_playlistenabled;
      m_only_picture_folder = p_flags.m_only_picture_folder;
      m_reimport = p_flags.m_reimport;
    }


    public boolean optimizePictureFolders() {
      return m_flag_optimize_picture_folders;
    }

    public void setOptimizePictureFolders(boolean p_set) {
      m_flag_optimize_picture_folders = p_set;
    }


    public boolean optimizeScalePictureFolders() {
      return m_flag_optimize_scale_picture_folders;
    }

    public void setOptimizeScalePictureFolders(boolean p_set) {
      m_flag_optimize_scale_picture_folders = p_set;
    }


    public boolean importVideosAsHomeVideos() {
      return m_flag_import_videos_as_homevideos;
    }

    public void setImportVideosAsHomeVideos(boolean p_set) {
      m_flag_import_videos_as_homevideos = p_set;
    }


    public boolean addPlaylistFiles() {
      return m_playlistenabled;
    }


    public void setImportPlaylistFiles(boolean p_set) {
      m_playlistenabled = p_set;
    }


    public boolean reImportFiles() {
      return m_reimport;
    }


    public void setReImportFiles(boolean p_set) {
      m_reimport = p_set;
    }


    public boolean xonlyPictureFolders() {
      return m_only_picture_folder;
    }


    public void setOnlyPictureFolders(boolean p_set) {
      m_only_picture_folder = p_set;
    }


    public boolean importEmptyFolders() {
      return m_flag_import_empty_folders;
    }


    public void setImportEmptyFolder(boolean p_set) {
      m_flag_import_empty_folders = p_set;
    }


    /**
     * The returned copy's addPlaylistFiles is fixed at false, so a later setImportPlaylistFiles
     * call on it has no effect on that query.
     */
    public static pFlags_AddFiles DONT_ADD_PLAYLIST_FILES(pFlags_AddFiles p_flags) {
      return new pFlags_AddFiles(p_flags) {
        @Override
        public boolean addPlaylistFiles() {
          return false;
        }
      };
    }


    /**
     * With no list created yet, every list ID counts as enabled; disableListID creates the list on
     * its first call and may add the same ID more than once.
     */
    public boolean isListIDEnabled(String p_list_id) {
      return m_disabled_listids == null ? true : !m_disabled_listids.contains(p_list_id);
    }

    public void disableListID(String p_list_id) {
      if(m_disabled_listids == null)
        m_disabled_listids = new ArrayList<String>();
      m_disabled_listids.add(p_list_id);
    }
  }


  /**
   * The status JSON is built once in the constructor from the task ID, in the form
   * {"async":true,"statusid":"<id>"}.
   */
  public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean> {
    private String m_status_json;
    public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value) {
      super(p_runnable, p_value);
      m_status_json = pStringUtil.concat("{\"async\":true,\"statusid\":\"", getID(), "\"}");
    }
    /**
     * Reports failure only when the runnable's output slot 0 holds a Throwable, so a null or any
     * other output, including before the task has run, counts as success.
     */
    public boolean succeeded() {
      Object i_output = ((pSwingUtil.pRunnable)getRunnable()).getOutputData(0);
      if(i_output != null && i_output instanceof Throwable)
        return false;
      return true;
    }
    public String getStatusJSON() {
      return m_status_json;
    }
  }


  /**
   * The hash comes from the trimmed name only, lower-cased when the library ignores case, so with
   * ignoreCase set, "Abbey Road" and "abbey road" hash alike. Equality checks the name and the
   * additional name through pMusic_Album.albumEquals.
   */
  public static class pGroupKey implements pObject.pCanDispose {

    /**
     * Built with a null library, so its hash is case-sensitive.
     */
    public static final pGroupKey UNKNOWN = new pGroupKey(null, pMediaUtil.UNKNOWN, pMediaUtil.UNKNOWN);

    private String m_name;
    private pMediaLibrary m_library;
    protected int m_data_hashcode;
    private String m_additional;

    protected pGroupKey m_casesensitive;

    public pGroupKey(pMediaLibrary p_library, String p_name, String p_additionalname) {
      init(p_library, p_name, p_additionalname);
    }

    /**
     * Disposing first drops any cached case-sensitive twin. The library must be assigned before
     * setName runs because the hash depends on its ignoreCase setting, and a null name throws on
     * trim while a null additional name becomes an empty string.
     */
    public void init(pMediaLibrary p_library, String p_name, String p_additionalname) {
      dispose();
      m_library = p_library;
      setName(p_name);
      m_additional = p_additionalname == null ? "" : p_additionalname.trim();
    }

    @Override
    public void dispose() {
      m_library = null;
      if(m_casesensitive != null) {
        m_casesensitive.dispose();
        m_casesensitive = null;
      }
    }

    private void setName(String p_name) {
      m_name = p_name.trim();
      m_data_hashcode = (m_library != null && m_library.ignoreCase() ? m_name.toLowerCase() : m_name).hashCode();
      synchronized(this) {
        if(m_casesensitive != null)
          m_casesensitive.setName(p_name);
      }
    }

    @Override
    public int hashCode() {
      return m_data_hashcode;
    }

    public String getName() {
      return m_name;
    }

    public boolean isValid() {
      return pString.isValid(m_name);
    }

    public pMediaLibrary getMediaLibrary() {
      return m_library;
    }

    @Override
    public boolean equals(Object p_object) {
      // A key is compared under this key's library rules, and any other object falls back to
      // identity.
      if(p_object instanceof pGroupKey)
        return equals(((pGroupKey)p_object).getName(), ((pGroupKey)p_object).getAdditionalName());
      return super.equals(p_object);
    }

    public boolean equals(String p_name, String p_additionalname) {
      if(pMusic_Album.albumEquals(getMediaLibrary(), getName(), p_name) && pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additionalname))
        return true;
      return false;
    }

    /**
     * Compares this key's name with the part of p_name from p_name_offset to its end.
     */
    public boolean equals(String p_name, int p_name_offset, String p_additionalname) {
      if(pMusic_Album.albumEquals(getMediaLibrary(), getName(), 0, getName().length(), p_name, p_name_offset, p_name.length())
      && pMusic_Album.albumEquals(getMediaLibrary(), getAdditionalName(), p_additionalname))
        return true;
      return false;
    }

    @Override
    public String toString() {
      return pStringUtil.concat(getName(), ", ", m_additional);
    }

    public String getAdditionalName() {
      return m_additional;
    }

    /**
     * Creates the twin once under the lock and caches it. The twin compares both names exactly,
     * but it takes its hash from the same library rule, and its own caseSensitive returns itself.
     */
    public synchronized pGroupKey caseSensitive() {
      if(m_casesensitive == null) {
        m_casesensitive = new pGroupKey(getMediaLibrary(), getName(), getAdditionalName()) {
          @Override
          public boolean equals(String p_name, String p_additionalname) {
            // exact, case sensitive comparison
            return getName().equals(p_name) && getAdditionalName().equals(p_additionalname);
          }
          @Override
          public pGroupKey caseSensitive() {
            return this;
          }
        };
      }
      return m_casesensitive;
    }
  }


  /**
   * An inner class, so it reaches the enclosing library's add, playlist and lookup methods.
   */
  private class pHandler_AddFiles {

    /**
     * The parser calls processImportedFile for each track file and runs a start, track, end
     * sequence for each playlist; m_playlist carries the current playlist between those calls.
     */
    private class pMyiTunesPlist extends piTunesPlist {

      private pRunnable_Add m_transaction;
      private pMapUtil.pReadOnlyMap<CharSequence,Object> m_metadata;
      private pFlags_AddFiles m_flags;
      private pMediaDocumentGroup m_playlist;

      public pMyiTunesPlist(pRunnable_Add p_transaction, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
        m_transaction = p_transaction;
        m_metadata = p_metadata;
        m_flags = p_flags;
      }
      @Override
      protected void processImportedFile(File p_file) {
        pHandler_AddFiles.this.addFile(m_transaction, p_file, m_metadata, m_flags);
      }
      /**
       * Returning false means playlist import is disabled or the name clashes; otherwise an
       * existing playlist of that name is reused or a new public admin playlist owned by "$admin"
       * is created.
       */
      @Override
      protected boolean processPlaylist_Start(String p_name) {
        try {
          if(!m_flags.addPlaylistFiles())
            return false;
          m_playlist = pMediaLibrary.this.getPlaylist(p_name);
          if(m_playlist == null)
            m_playlist = pMediaLibrary.this.addNewPlaylist(p_name, "$admin", pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);
          return true;
        }
        catch(pDuplicateNameException ex) {
          if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", p_name, ex);
          return false;
        }
      }
      @Override
      protected void processPlaylist_Track(String p_name, File p_file) {
        // A null playlist means the start call refused it, so its tracks are ignored.
        if(m_playlist == null)
          return;
        // Tries each drive-adjusted variant of the path and adds the first library document found,
        // only if it is not already present, then stops; both errors are logged only when no
        // variant matches.
        for(File i_efile: pFileUtil.extrapolateFileDrive(p_file)) {
          pMediaDocument i_mdoc = pMediaLibrary.this.getMediaDocument(i_efile);
          if(i_mdoc != null) {
            if(!m_playlist.contains(i_mdoc))
              m_playlist.addElement(i_mdoc);
            return;
          }
        }
        pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", p_file.getAbsolutePath());
        pStaticTraceImpl.error("iTunesPlist", "Cannot find file in library: ", p_file.getAbsolutePath());
      }
      @Override
      protected void processPlaylist_End(String p_name) {
        // Clearing the playlist here makes tracks that arrive outside a playlist block get
        // ignored.
        m_playlist = null;
      }
    }

    /**
     * Matched against file names ignoring case.
     */
    private String[] ITUNES_XML = {"iTunes Music Library.xml", "iTunes Library.xml"};

    public pHandler_AddFiles() {
    }

    @SuppressWarnings("synthetic-access")
    private void addFile(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
      if(p_file == null)
        return;
      if(p_file.isDirectory())
        pMediaLibrary.this.addFolderImpl(p_transaction, p_file, p_metadata, p_flags);
      else {
        if(pFilenameUtil.extensionMatches(p_file, ".org")) {
          // skip .org files
        }
        else if(pFilenameUtil.nameEqualsIgnoreCase(p_file, ITUNES_XML)) {
          String i_path = p_file.getAbsolutePath();
          try {
            if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "...");
            new pMyiTunesPlist(p_transaction, p_metadata, p_flags).parse(p_file);
            if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary", "Parsing iTunes library ", i_path, "... Done.");
          }
          catch(Exception ex) {
            if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunes library ", i_path, ex);
          }
        }
        else
          pMediaLibrary.this.addFileImpl(p_transaction, p_file, p_metadata, p_flags);
      }
    }

  }

}
