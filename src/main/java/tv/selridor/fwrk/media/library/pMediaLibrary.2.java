/*
 * Builds and serves an in-memory media library kept in a folder on disk. load() runs once: it
 * moves the state from NEW to STARTING and opens the "data" database. It builds eight base media
 * lists in parallel and, once all are ready, builds the derived lists (albums, artists, genres,
 * groups, tags, playlists) that wrap them. It then removes the objects held in m_bin, loads or
 * seeds the tag-grouping file and records load dates. Last, it creates the auto-add handler and
 * sets the state to RUNNING. Every list is registered in m_data_lists under its type, and the
 * public getters look lists up there by id.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.FutureTask;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBManager;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Authors;
import tv.selridor.fwrk.media.library.data.pBooks_Genres;
import tv.selridor.fwrk.media.library.data.pBooks_Groups;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pBooks_Tags;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Medias;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Medias;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movies;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Tags;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actors;
import tv.selridor.fwrk.media.library.data.pMovies_Genres;
import tv.selridor.fwrk.media.library.data.pMovies_Groups;
import tv.selridor.fwrk.media.library.data.pMovies_Medias;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pMovies_Tags;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Artists;
import tv.selridor.fwrk.media.library.data.pMusic_Genres;
import tv.selridor.fwrk.media.library.data.pMusic_Songs;
import tv.selridor.fwrk.media.library.data.pPictures_Authors;
import tv.selridor.fwrk.media.library.data.pPictures_Genres;
import tv.selridor.fwrk.media.library.data.pPictures_Groups;
import tv.selridor.fwrk.media.library.data.pPictures_Models;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolders;
import tv.selridor.fwrk.media.library.data.pPictures_Tags;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.data.pPlaylists_Groups;
import tv.selridor.fwrk.media.library.data.pPlaylists_Medias;
import tv.selridor.fwrk.media.library.data.pPodcasts_Albums;
import tv.selridor.fwrk.media.library.data.pPodcasts_Genres;
import tv.selridor.fwrk.media.library.data.pPodcasts_Medias;
import tv.selridor.fwrk.media.library.data.pRadios_Genres;
import tv.selridor.fwrk.media.library.data.pRadios_Medias;
import tv.selridor.fwrk.media.library.data.pRadios_Radios;
import tv.selridor.fwrk.media.library.data.pTVShows_Actors;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.fwrk.media.library.data.pTVShows_Genres;
import tv.selridor.fwrk.media.library.data.pTVShows_Seasons;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingObject;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
  private pMediaDocumentList m_music; // Music services
  private pMusic_Albums m_albums;
  private pPodcasts_Medias m_podcasts; // Podcast services
  private pMediaDocumentList m_movies; // Movie services
  private pMovies_Movies m_movies_movies;
  private pMediaDocumentList m_homevideos; // Home video services
  private pHomeVideos_Movies m_homevideos_movies;
  private pTVShows_Episodes m_tvshows; // TV Show services
  private pTVShows_Seasons m_tvshows_seasons;
  private pBooks_Medias m_books; // Book and video books services
  private pPictures_PictureFolders m_pictures; // Picture services
  protected pMediaDocumentGroupList m_pictures_groups;
  private pMediaDocumentGroupList m_playlists; // Playlist services
  private pRadios_Medias m_radios;
  /**
   * Registry of every object list keyed by getType(), sized for about 40 entries. addList writes
   * under the map's own lock because the parallel loading tasks register lists at the same time.
   * The lookup methods read it without locking.
   */
  private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40); // Contains all objects lists
  /**
   * Objects collected here are passed to m_handler_remove by load, after all lists have been
   * built.
   */
  private ArrayList<Object> m_bin = new ArrayList<Object>();
  private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
  private pHandler_AutoAddFiles m_handler_autoaddfiles;
  private pHandler_Remove m_handler_remove = new pHandler_Remove();
  private pSimpleDB m_data_db;
  /**
   * Lifecycle state of the library. load only does work when this is NEW.
   */
  private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");
  /**
   * Properties backed by data/tags.cfg that map a lowercase tag name to its grouping string.
   */
  private pFilePersistentProperties m_data_tags_groups;

  /**
   * Reads the library file and data folders.
   */
  protected synchronized void load() throws Exception {
    // The state check and the move to STARTING happen under one lock, so only one caller can pass
    // from NEW. A caller in STARTING or STARTED returns at once. Any other state goes through
    // assertState for RUNNING before returning.
    synchronized (m_handler_state) {
      switch (m_handler_state.getState()) {
        case NEW: {
          m_handler_state.setState(pStateHandler.STATE.STARTING);
          break;
        }
        case STARTING:
        case STARTED: {
          return; // The library is loading or loaded.
        }
        default: {
          m_handler_state.assertState(pStateHandler.STATE.RUNNING);
          return; // The library is already running.
        }
      }
    }
    

    final long
            i_now=System.currentTimeMillis();
    // Stores the load start time in the user properties. LOAD_COMPLETED_DATE is written with the
    // end time further down.
    pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.setValue(getUserProperties(), null, i_now);
    
    final File p_folder=getFolder();
    
    // The database is opened before the folder check, so m_data_db is set even when the folder is
    // absent and load returns without building any list.
    m_data_db=pSimpleDBManager.getDefaultInstance().getDB(new File(p_folder, "data"));
    if (m_data_db instanceof pHasComponentProperties) {
      ((pHasComponentProperties)m_data_db).setComponentProperties(getComponentProperties());
    }
    
    if (!p_folder.exists()) {
      return;
    }
    if (pStaticTraceImpl.isInfoEnabled()) {
      pStaticTraceImpl.info("MediaLibrary", "Loading start...");
    }

    // Each task builds one base list, assigns its field and registers it through addList. Because
    // the tasks run concurrently, addList has to synchronize on m_data_lists.
    final FutureTask i_tasks[]={
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Music songs...");
          }
          addList(m_music=new pMusic_Songs(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Music songs... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Movie medias...");
          }
          addList(m_movies=new pMovies_Medias(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Movie medias... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Home Video medias...");
          }
          addList(m_homevideos=new pHomeVideos_Medias(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Home Video medias... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... TV Show episodes...");
          }
          addList(m_tvshows=new pTVShows_Episodes(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... TV Show episodes... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Podcast medias...");
          }
          addList(m_podcasts=new pPodcasts_Medias(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Podcast medias... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Books...");
          }
          addList(m_books=new pBooks_Medias(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Books... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Picture folders...");
          }
          addList(m_pictures=new pPictures_PictureFolders(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Picture folders... Done.");
          }
        }
      }, null),
      new FutureTask<Void>(new Runnable() {
        public void run() {
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Radio folders...");
          }
          addList(m_radios=new pRadios_Medias(pMediaLibrary.this));
          if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start... Radio folders... Done.");
          }
        }
      }, null)
    };
    
    // Every task is submitted before any is awaited, so the eight lists can load at the same time
    // on m_executor.
    for (int i=0; i<i_tasks.length; i++) {
      m_executor.execute(i_tasks[i]);
    }
    // get() blocks until each task finishes. If a task fails, its exception comes back wrapped in
    // an ExecutionException and leaves load. Completing get() also makes the fields assigned
    // inside the tasks visible to this thread.
    for (int i=0; i<i_tasks.length; i++) {
      i_tasks[i].get();
    }
    // Addons
    addList(m_albums=new pMusic_Albums(m_music)); // Before Music_Artists.
    addList(new pMusic_Artists(m_albums));
    addList(new pMusic_Genres(m_albums));
    addList(m_movies_movies=new pMovies_Movies(m_movies));
    addList(new pMovies_Groups(m_movies_movies));
    addList(new pMovies_Genres(m_movies_movies));
    addList(new pMovies_Tags(m_movies_movies));
    addList(m_homevideos_movies=new pHomeVideos_Movies(m_homevideos));
    addList(new pHomeVideos_Tags(m_homevideos_movies));
    addList(m_tvshows_seasons=new pTVShows_Seasons(m_tvshows));
    addList(new pTVShows_Genres(m_tvshows_seasons));
    addList(new pTVShows_Actors(m_tvshows_seasons));
    addList(new pMovies_Actors(m_movies_movies, m_tvshows_seasons));
    // Temporary holder for a group list whose dependent list is built on the next line.
    pMediaDocumentGroupList i_glist;
    addList(i_glist=new pPodcasts_Albums(m_podcasts));
    addList(new pPodcasts_Genres((pPodcasts_Albums)i_glist));
    addList(new pBooks_Groups(m_books));
    addList(new pBooks_Genres(m_books));
    addList(new pBooks_Tags(m_books));
    addList(new pBooks_Authors(m_books));
    addList(m_pictures_groups=new pPictures_Groups(this, m_pictures));
    addList(new pPictures_Genres(m_pictures));
    addList(new pPictures_Authors(m_pictures));
    addList(new pPictures_Models(m_pictures));
    addList(new pPictures_Tags(m_pictures));
    addList(i_glist=new pRadios_Radios(m_radios));
    addList(new pRadios_Genres(i_glist));
    // The default playlist list is registered, but i_glist is overwritten on the next line, so
    // m_playlists ends up as the "playlists.medias" list.
    addList(i_glist=new pPlaylists_Default("playlists.default", m_music)); // Default
    addList(i_glist=new pPlaylists_Medias("playlists.medias", m_music)); // Playlists medias
    m_playlists=(pMediaDocumentGroupList)i_glist;
    // The playlist groups list is built over the "playlists.medias" list, which is cast back from
    // i_glist.
    addList(new pPlaylists_Groups(this, (pPlaylists_Medias)i_glist)); // Playlists groups  - medias
    addList(new pGroupPlaylists_Medias("group.playlists.medias", m_albums));
    
    // Runs only after every list is registered, so each binned object is removed through
    // m_handler_remove with the flags as passed.
    for (Object i_object : m_bin) {
      m_handler_remove.removeImpl(null, i_object, false, false, true);
    }

    final File p_tagsgroups=new File(getFolder(), "data/tags.cfg");
    m_data_tags_groups=pFilePersistentProperties.open(p_tagsgroups);
    // When tags.cfg does not exist yet, it is seeded from the loaded tag lists. For each id in
    // LISTIDS ending in ".tags", every pSwingObject with a valid "metadata.genre" is mapped from
    // its lowercased name to that value. For example, a tag named "Holiday" with genre "Family"
    // gives holiday=Family. Autosave is turned off during this bulk fill.
    if (!m_data_tags_groups.getFile().exists()) {
      // Load with the default if tags.cfg no exists...
      m_data_tags_groups.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false"); // Fast save.
      {
        Object i_obj, i_objs[];
        
        String i_lid, i_groups;
        for (int i_listIdx=0, i_listCount=pMediaLibraryConstants.LISTIDS.length; i_listIdx<i_listCount; i_listIdx++) {
          if ((i_lid=pMediaLibraryConstants.LISTIDS[i_listIdx]).endsWith(".tags")) {
            for (int i_objIdx=0, i_objCount=(i_objs=getList(i_lid).getObjectList()).length; i_objIdx<i_objCount; i_objIdx++) {
              if ((i_obj=i_objs[i_objIdx]) instanceof pSwingObject) {
                if (pString.isValid(i_groups=pString.valueOf(((pSwingObject)i_obj).getValue("metadata.genre"), null))) {
                  m_data_tags_groups.setProperty(((pHasName)i_obj).getName().toLowerCase(), i_groups);
                }
              }
            }
          }
        }
      }
    }
    
    // Mise à jour des tags groups (clés en minuscule)
    // Ou autres mises à jour de propriétés.
    {
      // Rewrites any key that is not already lowercase. For example, Holiday=Family becomes
      // holiday=Family with the value kept. If both spellings exist, the value of the mixed-case
      // key replaces the lowercase one. Autosave stays off during the rewrite and is switched back
      // on at the end.
      m_data_tags_groups.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false"); // Fast save.
      Enumeration<?> e=m_data_tags_groups.keys();
      String i_key, i_value;
      while (e.hasMoreElements()) {
        if (!(i_key=e.nextElement().toString()).equals(i_key.toLowerCase())) {
          i_value=m_data_tags_groups.getProperty(i_key);
          m_data_tags_groups.remove(i_key);
          m_data_tags_groups.setProperty(i_key.toLowerCase(), i_value);
        }
      }
      m_data_tags_groups.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "true");
    }
    

    // Mise à jour anciennes bibliothèques...
    String i_version;
    // Runs only when no saved-with version is stored. It walks poster/movies.movies/0 through
    // poster/movies.movies/99, and for each folder that exists it creates a "=Thumbs" subfolder
    // and optimizes the folder. A failure in one folder is printed and the loop moves on to the
    // next.
    if (!(pString.isValid(i_version=pMediaLibraryConstants.PROP_LIBRARY_SAVED_WITH_VERSION.getValue(getUserProperties(), null)))) {
      {
        final pBaseStringBuilder i_sb=new pBaseStringBuilder();
        for (int i=0; i<100; i++) {
          final File i_posters=new File(getFolder(), pBaseStringBuilder.append(i_sb, "poster/movies.movies/", i));
          if (i_posters.exists()) {
            final File i_t=new File(i_posters, "=Thumbs");
            if (!i_t.exists()) {
              i_t.mkdirs();
            }
            try {
              pPictures_PictureFolder.optimize(i_posters, false, false);
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    // The current version is written on every load, so the poster step above runs only on a
    // library that has no saved version yet.
    pMediaLibraryConstants.PROP_LIBRARY_SAVED_WITH_VERSION.setValue(getUserProperties(), null, pMediaLibraryHTTPViewer.getVersion());

    final long i_end=System.currentTimeMillis();
    pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.setValue(getUserProperties(), null, i_end);
    
    if (pStaticTraceImpl.isInfoEnabled()) {
      // ms is the load time and s is the whole seconds. For example, 850 ms logs "850
      // milliseconds" and 1 ms logs "1 millisecond". 2500 ms gives s=2, so the time is logged
      // through pDuration instead.
      final int
              ms=(int)(i_end-i_now),
              s=ms/1000;
      if (s<1) {
        pStaticTraceImpl.info("MediaLibrary", "Loaded library ", toString(), " in ",  pString.toString(ms), " millisecond", (ms<2 ? "" : "s"));
      }
      else {
        pStaticTraceImpl.info("MediaLibrary", "Loaded library ", toString(), " in ", pDuration.toString(s).toString());
      }
    }

    // The auto-add handler is created only after every list is ready and just before the state
    // becomes RUNNING.
    m_handler_autoaddfiles=new pHandler_AutoAddFiles(this);

    synchronized (m_handler_state) {
      // RUNNING is set under the same lock used for the entry check. load does not reach this line
      // when the folder was missing.
      m_handler_state.setState(pStateHandler.STATE.RUNNING);
    }
    
  }
  
  /**
   * Delegates to the thread handler, which was created with this library.
   */
  public pSimpleList getTaskList() {
    return m_handler_threads.getTaskList();
  }

  /**
   * Adds an object list.
   */
  private void addList(pMediaLibrary_ObjectList p_list) {
    // A second list with the same type replaces the first in the registry.
    synchronized (m_data_lists) {
      m_data_lists.put(p_list.getType(), p_list);
    }
  }

  /**
   * Gets an library object list.
   * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
 in the framework object.
   */
  public pMediaLibrary_ObjectList getObjectList(CharSequence p_list_id) {
    // Returns null for an id that has not been registered, for example before load has built the
    // lists.
    return (pMediaLibrary_ObjectList)m_data_lists.get(p_list_id);
  }

  /**
   * Gets an object list.
   * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
 in the framework object.
   */
  public pSimpleList getList(CharSequence p_list_id) {
    // Returns null when no list is registered under the id. Otherwise it returns the list's own
    // pSimpleList.
    final pMediaLibrary_ObjectList i_list=(pMediaLibrary_ObjectList)m_data_lists.get(p_list_id);
    if (i_list!=null) {
      return i_list.getList();
    }
    return null;
  }
  
  /**
   * Gets the default object comparator for an object list.
   * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
 in the framework object.
   */
  public Comparator<Object> getListComparator(CharSequence p_list_id) {
    // Returns null for an unknown id. Otherwise it returns the comparator supplied by the list.
    final pMediaLibrary_ObjectList i_list=(pMediaLibrary_ObjectList)m_data_lists.get(p_list_id);
    if (i_list!=null) {
      return i_list.getListComparator();
    }
    return null;
  }

  /**
   * Gets the root group of an object list.
   * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
 in the framework object.
   */
  public pMediaDocumentGroup getRootGroup(CharSequence p_list_id) {
    // Returns null for an unknown id, or the root group supplied by the list.
    final pMediaLibrary_ObjectList i_list=(pMediaLibrary_ObjectList)m_data_lists.get(p_list_id);
    if (i_list!=null) {
      return i_list.getRootGroup();
    }
    return null;
  }
  
  /**
   * Gets the root group group (group of groups) of an object list.
   * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
 in the framework object.
   */
  public pMediaDocumentGroupGroup getRootGroupGroup(CharSequence p_list_id) {
    // Returns null for an unknown id, or the list's group of groups.
    final pMediaLibrary_ObjectList i_list=(pMediaLibrary_ObjectList)m_data_lists.get(p_list_id);
    if (i_list!=null) {
      return i_list.getRootGroupGroup();
    }
    return null;
  }
  
  /**
   * Adds multiple objects.
   * @param p_files The list of files to add a documents.
   */
  public void add(List<File> p_files) {
    // A null or empty list is ignored. Otherwise the files go to a pRunnable_Add, which is created
    // with a null second argument and executed.
    if (p_files!=null&&p_files.size()>=1) {
      new pRunnable_Add(p_files, null).execute();
    }
  }

  /**
   * Gets a default object tag grouping.
   */
  public String getDefaultTagGrouping(String p_name) {
    // The name is lowercased so the lookup matches the lowercase keys that load writes. p_name
    // must not be null.
    return m_data_tags_groups.getProperty(p_name.toLowerCase());
  }
  
  /**
   * Sets a default object tag grouping.
   */
  public void setDefaultTagGrouping(String p_name, String p_value) {
    // Stores the value under the lowercased name, so names that differ only in case share one
    // entry.
    m_data_tags_groups.setProperty(p_name.toLowerCase(), p_value);
  }

}
