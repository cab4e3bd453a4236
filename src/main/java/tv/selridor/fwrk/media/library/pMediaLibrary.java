package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pBackupManager;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * An instance for a media library. The medias are kept in lists.
 *
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {
    public static final ArrayList<String> TASK_VALUE_IDS;
    public static final ArrayList<String> TASK_VALUE_TECH_IDS;

    static {
        TASK_VALUE_IDS = new ArrayList<String>();
        TASK_VALUE_TECH_IDS = new ArrayList<String>();

        TASK_VALUE_TECH_IDS.add("resolve");

        TASK_VALUE_TECH_IDS.add("volume.name");
        TASK_VALUE_TECH_IDS.add("import.files.playlist.files");
        TASK_VALUE_TECH_IDS.add("import.files.imported");
        TASK_VALUE_TECH_IDS.add("import.folders.pictures.only");
        // Adds one "disabled.<list id>" key per media list id.
        for (final String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
            TASK_VALUE_TECH_IDS.add("disabled.".concat(i_lid));
        }

        TASK_VALUE_IDS.add("display.name");
        TASK_VALUE_IDS.add("description");
        TASK_VALUE_IDS.add("enabled");
        TASK_VALUE_IDS.add("folder");

        // TASK_VALUE_IDS copies TASK_VALUE_TECH_IDS at this point. Tech ids must be added above
        // this loop, or they will be missing from TASK_VALUE_IDS.
        for (final String i_id : TASK_VALUE_TECH_IDS) {
            TASK_VALUE_IDS.add(i_id);
        }

        // Each of these four keys is the property name with the "object.(${ID}).value." prefix cut
        // off. That prefix is 21 characters, so a name like "object.(${ID}).value.x" gives "x".
        // The name must start with exactly that prefix. A shorter name throws
        // StringIndexOutOfBoundsException, and a different prefix yields a wrong key.
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS.getName().substring( //
                ("object.(${ID}).value.").length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS.getName().substring( //
                ("object.(${ID}).value.").length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS.getName().substring( //
                ("object.(${ID}).value.").length()));
        TASK_VALUE_IDS.add(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS.getName().substring( //
                ("object.(${ID}).value.").length()));
    }

    /**
     * all the different lists
     *
     */
    private pMediaDocumentList m_music;
    private pMediaDocumentList m_movies;
    private pMovies_Movies m_movies_movies;
    private pMediaDocumentList m_homevideos;
    private pTVShows_Episodes m_tvshows;
    private pBooks_Medias m_books;
    private pMediaDocumentGroupList m_playlists;

    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = //
            new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);
    public static final pMediaLibraryCache CACHE = new pMediaLibraryCache();

    /**
     * registers the string providers for the library metadata
     */
    static {
        // These providers are registered once, when the class loads, and read the private list
        // fields of whichever library they are given.
        pStringProviders.getDefaultInstance("metadata.book.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_books);
            }
        });
        pStringProviders.getDefaultInstance("metadata.episode.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_tvshows);
            }
        });
        pStringProviders.getDefaultInstance("metadata.homevideos.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_homevideos);
            }
        });
        pStringProviders.getDefaultInstance("metadata.image.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.movie.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                // Unlike the other counts, this one is built from size() of the list and not by
                // the parent provider.
                return pString.toString(p_object.m_movies_movies.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.movieVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_movies);
            }
        });
        pStringProviders.getDefaultInstance("metadata.musicVideo.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_data_lists.get("pictures.medias"));
            }
        });
        pStringProviders.getDefaultInstance("metadata.playlist.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return pString.toString(p_object.m_playlists.size());
            }
        });
        pStringProviders.getDefaultInstance("metadata.songs.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                return p_parent.toString(p_object.m_music);
            }
        });
        pStringProviders.getDefaultInstance("metadata.title", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                // Falls back to the folder name when the title property is absent.
                final String i_title = pMediaLibraryConstants.PNAME_TITLE.getValue(p_object.getUserProperties());
                return i_title != null ? i_title : p_object.getFolder().getName();
            }
        });
        pStringProviders.getDefaultInstance("metadata.track.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                // Each list's count must come back as a decimal integer string, or parseInt throws
                // NumberFormatException. The result is the sum of music, movie and TV show counts.
                final int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                final int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                final int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                final long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("metadata.video.count", false)
                .addStringProvider(pMediaLibrary.class, new pStringProviders.pStringProvider<pMediaLibrary>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final pMediaLibrary p_object) {
                // Builds the same sum as metadata.track.count.
                final int i_music_tracks = Integer.parseInt(p_parent.toString(p_object.m_music), 10);
                final int i_movies_tracks = Integer.parseInt(p_parent.toString(p_object.m_movies), 10);
                final int i_tvshows_tracks = Integer.parseInt(p_parent.toString(p_object.m_tvshows), 10);
                final long i_totel = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_totel);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(Object.class, new pStringProviders.pStringProvider<Object>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
                    final Object p_object) {
                return pMediaLibrary.contentSummary(p_object);
            }
        });
        pStringProviders.getDefaultInstance("properties.content.summary", false)
                .addStringProvider(File.class, new pStringProviders.pStringProvider<File>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
                // only folders holding a library are summarized
                if (new File(p_file, "music-medias.mlb").exists()) {
                    pMediaLibrary i_library = null;
                    try {
                        // The library is opened with this provider as owner and closed in finally
                        // with the same owner. The close also runs after the return value has been
                        // built. Any failure is printed, and the method then returns null.
                        i_library = pMediaLibrary.openLibrary(p_file, this, true);
                        return p_parent.toString(i_library);
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (i_library != null) {
                            pMediaLibrary.closeLibrary(i_library, this);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Keeps getName() in step with later changes to the library name property.
     */
    private PropertyChangeListener m_listener_name = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            pMediaLibrary.this.setName( //
                    pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(pMediaLibrary.this.getUserProperties()));
        }
    };

    private pFilePersistentProperties m_props_local;

    /**
     * title and year taken from a page title
     */
    public static final Pattern PATTERN_URL_TITLE = Pattern.compile("Watch (.*) \\(([0-9]{4})\\) online.*");
    public static final Pattern PATTERN_URL_TITLE2 = Pattern
            .compile("Watch (.*) instantly.*|(.*) - Movies on Google Play");

    /**
     * pairs of list suffix and artwork folder
     */
    private static final String[] CUSTOM_THUMBS = new String[] {
        ".genres", "artwork/genres/", ".tags", "artwork/tags/", ".authors", "artwork/authors/", ".artists",
        "artwork/artists/", ".actors", "artwork/actors/", ".models", "artwork/models/"
    };

    private String m_owner_id;

    /**
     * Each thread gets its own builder, starting at a capacity of 32, so no builder is shared
     * across threads.
     */
    private static final ThreadLocal<pBaseStringBuilder> THREAD_LOCAL_STRING_BUILDER = new ThreadLocal<pBaseStringBuilder>() {
        @Override
        protected pBaseStringBuilder initialValue() {
            return new pBaseStringBuilder(32);
        }
    };

    private File m_data_folder_next_backup;

    /**
     * Creates instance.
     */
    protected pMediaLibrary(final File p_folder, final pFilePersistentProperties p_props,
            final pFilePersistentProperties p_props_local) {
        super(p_folder);

        /**
         * fill cache with default properties "enabled" for all lists of
         * pMediaLibraryConstants.LISTIDS
         */
        final pConfigBooleanProperty i_boolean = pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED;
        // Registers one boolean "enabled" query without a list id, then one per list id. This is
        // done before any properties are attached.
        getConfigHandler().register(i_boolean.getName(), //
                new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, null));
        for (final String i_list_id : pMediaLibraryConstants.LISTIDS) {
            getConfigHandler().register(i_boolean.getName(i_list_id), //
                    new pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery(i_boolean, new String[] {
                        i_list_id
                    }));
        }

        // Component defaults are set before the user properties are attached.
        setComponentProperties(getDefaultComponentProperties());

        setUserProperties(p_props);
        m_props_local = p_props_local;

        // A missing creator marks a first open. The picture folder grouping default and the
        // creation date are set only then, while the opened date below is refreshed on every open.
        if (getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY) == null) {
            getConfigHandler().setBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP, //
                    "pictures.groups", true);
            pMediaLibraryConstants.PROP_LIBRARY_CREATED_DATE.setValue( //
                    p_props, null, System.currentTimeMillis());
            getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_CREATED_BY, //
                    System.getProperty("user.name"));
        }

        pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.setValue( //
                p_props, null, System.currentTimeMillis());

        // The stored ID goes through replaceMinus before it becomes the object ID, while the
        // property keeps the form pUUIDUtil produced. When no usable ID results, a random UUID is
        // generated and persisted, so getID() is set from here on.
        String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(p_props);
        changeID(pPattern.replaceMinus(i_id, ""));

        if (getID() == null) {
            i_id = pUUIDUtil.toString(UUID.randomUUID());
            changeID(pPattern.replaceMinus(i_id, ""));
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id);
        }
        setName(pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(p_props));
        if (getName() != null) {
            p_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, getName());
        }
        // The listeners are attached only after the name has been written back above, so that
        // write does not fire m_listener_name.
        getUserProperties().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(), //
                m_listener_name);

        getUserProperties().addPropertyChangeListener( //
                pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(), m_listener_filelock);

        getUserProperties().addPropertyChangeListener(m_listener_config);

        // Called after the ID is settled, and a backup folder is created on every open.
        m_data_folder_next_backup = pBackupManager.getDefaultInstance().createNextBackupFolder(this);

        // Relies on getID() being set by the steps above. Otherwise concat would throw a
        // NullPointerException.
        m_owner_id = "$library-".concat(getID());
    }

    /**
     * A library counts as modified when its user properties were last modified.
     */
    public long lastModified() {
        return getUserProperties().lastModified();
    }

    /**
     * Nothing is done here on update.
     */
    @Override
    public void updated() {
    }

    /**
     * Only the "metadata.artwork" value of a document or group is used. For any other object, or
     * when that value is not valid, the result is null.
     */
    public File resolveMissingThumbnail(final Object p_doc) {
        String i_artf;

        if (p_doc instanceof pMediaDocument) {
            i_artf = ((pMediaDocument) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }

        if (p_doc instanceof pMediaDocumentGroup) {
            i_artf = ((pMediaDocumentGroup) p_doc).getProperty("metadata.artwork");
            if (pString.isValid(i_artf)) {
                return pFileUtil.resolveFile(new File(i_artf));
            }
        }
        return null;
    }

    @Override
    public File getDefaultBackdropFile() {
        // Default images live at fixed paths under the library folder, each named 0.jpg in its own
        // subfolder.
        return new File(getFolder(), "backdrop/0.jpg");
    }

    @Override
    public File getDefaultImageFile() {
        return new File(getFolder(), "image/0.jpg");
    }

    @Override
    public File getDefaultPosterFile() {
        return new File(getFolder(), "poster/0.jpg");
    }

    @Override
    public File getDefaultScreenshotFile() {
        return new File(getFolder(), "screenshot/0.jpg");
    }

    @Override
    public File getDefaultBannerFile() {
        return new File(getFolder(), "banner/0.jpg");
    }

    @Override
    public File getDefaultThumbnailFile() {
        // The configured thumbnail file name must not be null, since File(File, String) throws
        // NullPointerException for a null child.
        return new File(getFolder(), getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_THUMBNAIL_FILENAME));
    }

    @Override
    public File[] getDefaultImageFiles() {
        // Only the backdrop is listed, even though poster, image, screenshot and banner defaults
        // exist.
        return new File[] {
            getDefaultBackdropFile()
        };
    }
}
