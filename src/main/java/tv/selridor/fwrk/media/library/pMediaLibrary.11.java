/*
 * Ties a media library folder to the scheduled jobs that keep its contents current.
 * pMediaLibrary_Object is the contract every library entry meets: identity, permissions, a keyed
 * value store and default image files. The jobs inside pHandler_AutoAddFiles read and change those
 * entries through the owning library held in m_library. They fetch metadata for entries that lack
 * it in capped batches, rescan the files of the music and TV media lists, sync entries from
 * streaming providers, and add or remove entries named by shortcut files placed in the library's
 * "import" and "remove" subfolders. The static initializer builds the fixed metadata map and list
 * ids once, and the rescan job reads them.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURLUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
  implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
  /**
   * One handler per library. The metadata job asks its canFindMetadata before any run it starts
   * without the user.
   */
  private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

  /**
   * Contract for objects held in the library's lists. Besides images and permissions, each entry
   * has a string ID and a keyed store reached through getValue and putValue. The metadata job
   * reads the "async.metadata.ids" and "async.metadata.description" keys from this store to decide
   * which entries still need work.
   */
  public static abstract interface pMediaLibrary_Object
    extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
  {
    public abstract pMediaLibrary getMediaLibrary();

    public abstract boolean userCanRemove();

    public abstract boolean userCanRename();

    public abstract boolean userCanSetMetadata();

    public abstract boolean userCanPlay();

    public abstract String getListID();

    public abstract File getDefaultThumbnailFile();

    public abstract Object getParent();

    public abstract void notityUpdatedInParentList();

    public abstract Object getValue(CharSequence p_key);

    public abstract Object putValue(String p_key, Object p_value);

    public abstract void updated();

    public abstract File getDefaultBackdropFile();

    public abstract File getDefaultImageFile();

    public abstract File getDefaultPosterFile();

    public abstract File getDefaultScreenshotFile();

    public abstract File getDefaultBannerFile();

    public abstract File[] getDefaultImageFiles();

    public abstract String getType();
  }

  /**
   * Holds the scheduled jobs of one library. Every inner job reaches that library through the
   * m_library field, so that field must be set before any job runs.
   */
  static class pHandler_AutoAddFiles
    implements pObject.pCanDispose
  {
    private pRegisteredObjectManager m_manager = new pRegisteredObjectManager("tasks", "Scheduled Tasks for this library")
    {
    };

    class pDefaultAutoAddFileJob_FindMetadata extends pDefaultAutoAddFileJob
    {
      /**
       * Caps how many new entries one run sends to findMetadata. Once n reaches 25 the loop stops.
       * The remaining candidates wait for a later run, where m_done_ids lets the loop pass over
       * the ones already handled.
       */
      private int BATCH_MAXSIZE = 25;
      private String m_listid;
      /**
       * IDs this job instance has already sent to findMetadata. The list survives between runs, so
       * each batch moves further down the list instead of retrying the same first 25 entries.
       */
      private ArrayList<String> m_done_ids = new ArrayList();

      public pDefaultAutoAddFileJob_FindMetadata(pRegisteredObjectManager p_manager, String p_id, String p_listid) { super(p_manager, p_id);
        this.m_listid = p_listid; }

      public boolean readonly()
      {
        return true;
      }

      /**
       * Counts an entry only if it is new. With n = 3, an ID already in m_done_ids returns 3 and
       * nothing is fetched. A new ID triggers findMetadata, is recorded, and returns 4.
       */
      private int doit(pMediaLibrary.pMediaLibrary_Object i_obj, boolean p_user, int n)
      {
        String i_oid = i_obj.getID();
        if (this.m_done_ids.contains(i_oid))
        {
          return n;
        }i_obj.getMediaLibrary().findMetadata(null, i_obj, p_user, true);
        this.m_done_ids.add(i_oid);
        return n + 1;
      }

      protected void runImpl(boolean p_user) {
        // Runs started by the scheduler (p_user false) stop here when the handler reports that
        // metadata can't be found for this list. Runs started by the user always go on.
        if ((!p_user) && (!pHandler_AutoAddFiles.this.m_library.m_handler_findMetadata.canFindMetadata(this.m_listid, false))) {
          return;
        }
        pSimpleList i_list = pHandler_AutoAddFiles.this.m_library.getList(this.m_listid);
        int n = 0;
        int candidates = 0;
        for (Object i_obj : i_list.getObjectList()) {
          if (!(i_obj instanceof pMediaLibrary.pMediaLibrary_Object)) {
            continue;
          }
          String i_ids = (String)((pMediaLibrary.pMediaLibrary_Object)i_obj).getValue("async.metadata.ids");
          // An entry is a candidate when its ids value is invalid, or holds ":error" or ":null" at
          // a position above 0. Because the test is indexOf > 0, a marker at index 0 does not
          // count.
          if ((!pString.isValid(i_ids)) || (i_ids.indexOf(":error") > 0) || (i_ids.indexOf(":null") > 0)) {
            candidates++;
            n = doit((pMediaLibrary.pMediaLibrary_Object)i_obj, p_user, n);
          } else if (((i_obj instanceof pMovies_Movie)) && (!((pMediaLibrary.pMediaLibrary_Object)i_obj).getDefaultPosterFile().exists())) {
            candidates++;
            n = doit((pMediaLibrary.pMediaLibrary_Object)i_obj, p_user, n);
          } else if (((i_obj instanceof pTVShows_Season)) && (!((pMediaLibrary.pMediaLibrary_Object)i_obj).getDefaultPosterFile().exists())) {
            candidates++;
            n = doit((pMediaLibrary.pMediaLibrary_Object)i_obj, p_user, n);
          } else {
            // All other entries are judged on their description value: a missing value, or one
            // containing "[l" after the first character, makes the entry a candidate.
            i_ids = (String)((pMediaLibrary.pMediaLibrary_Object)i_obj).getValue("async.metadata.description");
            if ((!pString.isValid(i_ids)) || (i_ids.indexOf("[l") > 0)) {
              candidates++;
              n = doit((pMediaLibrary.pMediaLibrary_Object)i_obj, p_user, n);
            }
          }
          // Candidates that were already done leave n unchanged, so they don't use up the batch.
          if (n >= this.BATCH_MAXSIZE) {
            break;
          }
        }
        // Candidates were found but every one was already done, which means the whole list has
        // been worked through. The done set is cleared and the scan starts again. With an
        // unchanged list the second pass counts its first candidate, so n is at least 1 and it
        // doesn't recurse again. When there are no candidates nothing happens.
        if ((candidates > 0) && (n < 1)) {
          this.m_done_ids.clear();
          runImpl(p_user);
        }
      }
    }

    class pDefaultAutoAddFileJob_rescan extends pDefaultAutoAddFileJob
    {
      public pDefaultAutoAddFileJob_rescan(pRegisteredObjectManager p_manager, String p_id) { super(p_manager, p_id); }

      public boolean readonly()
      {
        return true;
      }

      protected void runImpl(boolean p_user) {
        try {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Object", new Object[] { "Rescanning media files..." });
          }
          // l and n are 1-based positions of the list and the item, used for a progress prefix
          // such as "2/2 - 5/40: " (the fifth document in a 40-object second list). nlen counts
          // all objects, but n only advances for pMediaDocument entries, so the last n can stay
          // below nlen.
          int l = 1;
          int llen = pMediaLibrary.pHandler_AutoAddFiles.LISTIDS.length;
          pBaseStringBuilder i_sb = new pBaseStringBuilder();

          // Lists are processed in LISTIDS order: music first, then TV shows.
          for (String i_listid : pMediaLibrary.pHandler_AutoAddFiles.LISTIDS) {
            pSimpleList i_list = pHandler_AutoAddFiles.this.m_library.getList(i_listid);

            int n = 1;
            Object[] i_objs = i_list.getObjectList();
            int nlen = i_objs.length;

            for (Object i_obj : i_objs) {
              if ((i_obj instanceof pMediaLibrary.pMediaDocument)) {
                File i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();

                // A document whose file doesn't resolve is skipped for rescanning but still
                // advances n, because the increment sits outside this check.
                if (i_file != null) {
                  // The builder is reused and cleared for each item, so every prefix is built
                  // fresh.
                  i_sb.setLength(0);
                  i_sb.append(l).append('/').append(llen).append(" - ").append(n).append('/').append(nlen).append(": ");

                  ((pMediaLibrary.pMediaDocument)i_obj).m_data_parent_list.rescanMetaData(i_sb.toString(), pHandler_AutoAddFiles.this.m_library.createRunnableAdd(i_obj, pMediaLibrary.pHandler_AutoAddFiles.m_metadata), (pMediaLibrary.pMediaDocument)i_obj, i_file, pMediaLibrary.pHandler_AutoAddFiles.m_metadata);
                }

                n++;
              }
            }

            l++;
          }

          // The library is saved once, after all lists are processed. An exception anywhere in the
          // loops skips the save and is only logged.
          pHandler_AutoAddFiles.this.m_library.save();

          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("Object", new Object[] { "Rescanning media files... Done." });
        }
        catch (Exception ex) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
        }
      }
    }

    class pDefaultAutoAddFileJob_crunchyroll extends pDefaultAutoAddFileJob
    {
      public pDefaultAutoAddFileJob_crunchyroll(pRegisteredObjectManager p_manager, String p_id) {
        super(p_manager, p_id); }

      public boolean readonly() {
        return true;
      }
      protected void runImpl(boolean p_user) {
        try {
          // Options come from the job's values with defaults: add and purge default to true.
          boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

          // purgeAndAdd returns a cache of provider clients, which findMovies reuses. Movie
          // discovery runs only when adding is enabled and i_continue still holds true. The home
          // and all options default to false.
          Map<String, pProviderClient> i_cache = new pCrunchyrollMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

          if ((i_add) && (i_continue.get())) {
            pCrunchyrollMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache, pBooleanUtil.convertXMLvalue(getValue("ui-option.home"), false), pBooleanUtil.convertXMLvalue(getValue("ui-option.all"), false));
          }
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
        } } 
    }

    class pDefaultAutoAddFileJob_amazon extends pDefaultAutoAddFileJob { public pDefaultAutoAddFileJob_amazon(pRegisteredObjectManager p_manager, String p_id) {
        super(p_manager, p_id); }

      public boolean readonly() {
        return true;
      }
      protected void runImpl(boolean p_user) {
        try {
          boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

          // Same purge-then-discover sequence as the Crunchyroll job, using the Amazon provider.
          // Only the add and purge options are read here.
          Map<String, pProviderClient> i_cache = new pAmazonPrimeMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

          if ((i_add) && (i_continue.get()))
            pAmazonPrimeMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache);
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
        } } 
    }

    class pDefaultAutoAddFileJob_netflix extends pDefaultAutoAddFileJob { public pDefaultAutoAddFileJob_netflix(pRegisteredObjectManager p_manager, String p_id) {
        super(p_manager, p_id); }

      public boolean readonly() {
        return true;
      }
      protected void runImpl(boolean p_user) {
        try {
          boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

          // Same sequence with the Netflix provider. Here i_continue is also passed to findMovies,
          // so discovery can check it while it runs.
          Map<String, pProviderClient> i_cache = new pNetflixMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

          if ((i_add) && (i_continue.get()))
            pNetflixMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache, i_continue);
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
        } } 
    }

    class pDefaultAutoAddFileJob_iPlayer extends pDefaultAutoAddFileJob { public pDefaultAutoAddFileJob_iPlayer(pRegisteredObjectManager p_manager, String p_id) {
        super(p_manager, p_id); }

      public boolean readonly() {
        return true;
      }
      protected void runImpl(boolean p_user) {
        try {
          boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

          // Same sequence with the BBC iPlayer provider. Exceptions are logged rather than passed
          // on.
          Map<String, pProviderClient> i_cache = new pBBCiPlayerMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

          if ((i_add) && (i_continue.get()))
            pBBCiPlayerMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache);
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
        } } 
    }

    class pDefaultAutoAddFileJob_AutoRemove extends pDefaultAutoAddFileJob
    {
      /**
       * Path of the "remove" subfolder under the library folder, fixed at construction.
       */
      private File i_folder;

      public pDefaultAutoAddFileJob_AutoRemove(pRegisteredObjectManager p_manager, String p_id)
      {
        super(p_manager, p_id);

        this.i_folder = new File(pMediaLibrary.pHandler_AutoAddFiles.this.m_library.getFolder(), "remove");
      }

      public boolean readonly()
      {
        return true;
      }

      protected void runImpl(boolean p_user) {
        autoRemove();
      }
      private void autoRemove() {
        // A missing folder means there is nothing to do. A null from listFiles is skipped as well.
        if (!this.i_folder.exists()) {
          return;
        }
        File[] i_files = this.i_folder.listFiles();
        if (i_files != null)
          for (File i_file : i_files) {
            if ((!i_file.isFile()) || (!i_file.canRead())) {
              continue;
            }
            // .url shortcuts are resolved through their internet-shortcut URL to a local file. A
            // file changed within the last 500 ms waits for a later run.
            if ((pFilenameUtil.extensionMatches(i_file, ".url")) && (i_file.lastModified() + 500L < System.currentTimeMillis()))
            {
              URL i_url = pURLUtil.getInternetShortcutFileURL(i_file);
              File i_new = null;

              try
              {
                i_new = pURLUtil.getFile(i_url);
              }
              catch (pUnsupportedEncodingException ex) {
                pUnsupportedEncodingException.trace("Object", ex);
              }
              // The shortcut is deleted only once its target resolves. On an encoding error i_new
              // stays null and the shortcut stays for another try. Unlike import, removal doesn't
              // require the target file to exist.
              if (i_new != null) {
                i_file.delete();

                pMediaLibrary.pHandler_AutoAddFiles.this.m_library.remove(new Object[] { i_new }, false, false, true);
              }
            }
            else if ((pFilenameUtil.extensionMatches(i_file, ".lnk")) && (i_file.lastModified() + 500L < System.currentTimeMillis()))
            {
              File i_new = null;
              try {
                // .lnk files are parsed as Windows shortcuts. Any parse exception is logged and
                // leaves the shortcut in place.
                i_new = new File(new pFileUtil.pWindowsShortcut(i_file).getRealFilename());
              }
              catch (Exception e) {
                if (pStaticTraceImpl.isErrorEnabled())
                  pStaticTraceImpl.error("Object", new Object[] { "Failed to parse .lnk file: ", i_file.getAbsolutePath(), e });
              }
              if (i_new != null) {
                i_file.delete();

                pMediaLibrary.pHandler_AutoAddFiles.this.m_library.remove(new Object[] { i_new }, false, false, true);
              }
            }
          }
      }
    }

    class pDefaultAutoAddFileJob_AutoImport extends pDefaultAutoAddFileJob
    {
      private File i_folder;

      public pDefaultAutoAddFileJob_AutoImport(pRegisteredObjectManager p_manager, String p_id)
      {
        super(p_manager, p_id);

        // Path of the "import" subfolder under the library folder, fixed at construction.
        this.i_folder = new File(pMediaLibrary.pHandler_AutoAddFiles.this.m_library.getFolder(), "import");
      }

      public boolean readonly()
      {
        return true;
      }

      protected void runImpl(boolean p_user) {
        autoImport();
      }
      private void autoImport() {
        if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", this.i_folder.getAbsolutePath(), "..." });
        }
        if (!this.i_folder.exists()) {
          return;
        }
        if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", this.i_folder.getAbsolutePath(), "... Continue;" });
        }

        // Names are listed, then each is checked by the two-argument autoImport. A null listing
        // means nothing is imported.
        String[] i_files = this.i_folder.list();
        if (i_files != null)
          for (String i_name : i_files)
            autoImport(i_name, new File(this.i_folder, i_name));
      }

      private void autoImport(String p_name, File i_file)
      {
        // Directories and unreadable entries are skipped.
        if (!i_file.isFile()) {
          return;
        }
        if (!i_file.canRead()) {
          return;
        }
        // The extension is matched on the listed name. Files of other types, or changed within the
        // last 500 ms, are left untouched.
        if ((pFilenameUtil.extensionMatches(p_name, ".url")) && (i_file.lastModified() + 500L < System.currentTimeMillis()))
        {
          autoImportURLFile(i_file); } else {
          if ((pFilenameUtil.extensionMatches(p_name, ".lnk")) && (i_file.lastModified() + 500L < System.currentTimeMillis()))
            autoImportLNKFile(i_file);
        }
      }

      private void autoImportLNKFile(File i_file) {
        if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", i_file.getAbsolutePath(), "..." });
        }
        File i_new = null;
        try {
          i_new = new File(new pFileUtil.pWindowsShortcut(i_file).getRealFilename());
        }
        catch (Exception e) {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("Object", new Object[] { "Failed to parse .lnk file: ", i_file.getAbsolutePath(), e });
        }
        // Import needs the resolved target to exist. The shortcut is deleted before add is called,
        // so the shortcut is gone however the add turns out.
        if ((i_new != null) && (i_new.exists()))
        {
          i_file.delete();

          // Each import uses fresh flags with re-import switched on, and passes null as the second
          // argument to add.
          pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(true);
          i_flags.setReImportFiles(true);

          pMediaLibrary.pHandler_AutoAddFiles.this.m_library.add(i_new, null, i_flags);
        }if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", i_file.getAbsolutePath(), "... Done." });
        }
      }
      private void autoImportURLFile(File i_file) {
        if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", i_file.getAbsolutePath(), "..." });
        }
        URL i_url = pURLUtil.getInternetShortcutFileURL(i_file);
        File i_new = null;

        try
        {
          i_new = pURLUtil.getFile(i_url);
        }
        catch (pUnsupportedEncodingException ex) {
          pUnsupportedEncodingException.trace("Object", ex);
        }
        // Same rule as for .lnk: only an existing target is imported, and the shortcut is deleted
        // first.
        if ((i_new != null) && (i_new.exists()))
        {
          i_file.delete();

          pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(true);
          i_flags.setReImportFiles(true);

          pMediaLibrary.pHandler_AutoAddFiles.this.m_library.add(i_new, null, i_flags);
        }if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("Object", new Object[] { "Processing file: ", i_file.getAbsolutePath(), "... Done." });
        }
      }
    }

    /**
     * Backing map for m_metadata. It is filled only in the static initializer.
     */
    private static final HashMap<CharSequence, Object> m_data = new HashMap();
    /**
     * Read-only view of the four metadata keys. The rescan job passes it both to rescanMetaData
     * and to createRunnableAdd.
     */
    private static final pMapUtil.pReadOnlyMap_Map<CharSequence, Object> m_metadata;
    private static final String[] LISTIDS;
    private ScheduledExecutorService[] m_timers = new ScheduledExecutorService[3];
    private pMediaLibrary m_library;

    static
    {
      // The four keys are set once, when the class is initialized, before the read-only view is
      // built over them.
      m_data.put("metadata.disc", "foo");
      m_data.put("metadata.track", "foo");
      m_data.put("metadata.tv.episode", "foo");
      m_data.put("metadata.tv.episode.id", "foo");
      m_metadata = new pMapUtil.pReadOnlyMap_Map(m_data);

      // The two lists the rescan job walks, in this order. Their count (2) is the llen shown in
      // progress prefixes.
      LISTIDS = new String[] { "music.medias", "tvshows.medias" };
    }
  }
}
