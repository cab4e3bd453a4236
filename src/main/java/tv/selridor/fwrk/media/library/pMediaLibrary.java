package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.backup.pBackup;
import tv.selridor.fwrk.backup.pBackupManager;
import tv.selridor.fwrk.backup.pBackup_Folder;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueue;
import tv.selridor.fwrk.concurrent.util.pSequencedThreadPoolExecutor;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBManager;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.cue.pCUETrack;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Authors;
import tv.selridor.fwrk.media.library.data.pBooks_Genres;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Groups;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pBooks_Medias;
import tv.selridor.fwrk.media.library.data.pBooks_Tags;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Medias;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Medias;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movies;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Tags;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Actors;
import tv.selridor.fwrk.media.library.data.pMovies_Genres;
import tv.selridor.fwrk.media.library.data.pMovies_Groups;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Medias;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Movies;
import tv.selridor.fwrk.media.library.data.pMovies_Tags;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pMusic_Artists;
import tv.selridor.fwrk.media.library.data.pMusic_Genres;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pMusic_Songs;
import tv.selridor.fwrk.media.library.data.pPictures_Authors;
import tv.selridor.fwrk.media.library.data.pPictures_Genres;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Groups;
import tv.selridor.fwrk.media.library.data.pPictures_Models;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolders;
import tv.selridor.fwrk.media.library.data.pPictures_Tags;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.data.pPlaylists_Groups;
import tv.selridor.fwrk.media.library.data.pPlaylists_Medias;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pPodcasts_Albums;
import tv.selridor.fwrk.media.library.data.pPodcasts_Genres;
import tv.selridor.fwrk.media.library.data.pPodcasts_Medias;
import tv.selridor.fwrk.media.library.data.pRadios_Genres;
import tv.selridor.fwrk.media.library.data.pRadios_Medias;
import tv.selridor.fwrk.media.library.data.pRadios_Radios;
import tv.selridor.fwrk.media.library.data.pSingleDocumentPlaylist;
import tv.selridor.fwrk.media.library.data.pTVShows_Actors;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.fwrk.media.library.data.pTVShows_Genres;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.data.pTVShows_Seasons;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.plist.piTunesPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.swing.util.service.pFileToMediaFilelist;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.util.pMD5;
import tv.selridor.ptools.event.util.pErrorEventHandlerUtil;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.io.util.pVolumeUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.reflect.util.pArrayUtil;
import tv.selridor.ptools.string.pErrorString;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pCalendarUtil;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pLoadProperties;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSimpleSwingObject;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;
import tv.selridor.xml.pXmlUtil;

/**
 * An instance for a media library. The medias are kept in lists.
 *
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
    public static final ArrayList<String> TASK_VALUE_IDS;

    /**
     * Each id here is copied into every job's JSON, with dots turned into underscores, so
     * "volume.name" becomes "volume_name".
     */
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

    /////////////
    // helpers //
    /////////////
    public static interface pHasHandler_Counters
    {
        public pMediaLibrary.pHandler_Counters getHandlerCounters();
    }

    /**
     * Contract for any object stored in a library. The library uses getMediaLibrary() to check
     * that an object belongs to it before handing it to a handler.
     */
    public static abstract interface pMediaLibrary_Object
        extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
    {
        /**
         * @return the owning library of this object
         */
        public abstract pMediaLibrary getMediaLibrary();

        /**
         * @return {@code true} if the current user can remove the document, {@code false} otherwise.
         */
        public abstract boolean userCanRemove();

        /**
         * @return {@code true} if the current user can rename the document, {@code false} otherwise.
         */
        public abstract boolean userCanRename();

        /**
         * @return {@code true} if the current user can set the metadata of the document, {@code false} otherwise.
         */
        public abstract boolean userCanSetMetadata();

        /**
         * @return {@code true} if the current user can play the document, {@code false} otherwise.
         */
        public abstract boolean userCanPlay();

        /**
         * @return The ID of the list of the document.
         */
        public java.lang.String getListID();

        @Override
        public java.io.File getDefaultThumbnailFile();

        /**
         * Typed as Object, so callers must check and cast the result themselves.
         */
        public java.lang.Object getParent();

        public abstract void notityUpdatedInParentList();

        /**
         * Get a value from the object (simple key/value map)
         */
        public java.lang.Object getValue(java.lang.CharSequence p_key);

        /**
         * Puts a value in this document.
         *
         * @param key
         * @param value
         * @return
         */
        public Object putValue(java.lang.String p_key, java.lang.Object p_value);

        /**
         * mark the object as recently changed ('updated')
         */
        @Override
        public abstract void updated();

        /**
         * The image accessors below are redeclared the same way. Removing one could let an
         * inherited default body apply to implementers.
         */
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

        /**
         * Callers receive an array and must handle any length it has.
         */
        @Override
        public java.io.File[] getDefaultImageFiles();

        /*** @return a simple string hint representing the overall object family (eg 'artist/album/track' or 'series/season/episode' etc) */
        public java.lang.String getType();
    }

    public static abstract class pMediaLibrary_ObjectList extends pChangeSupportHost implements pHasLastModified {
        protected pSimpleDBTable m_medias_storage;

        private long m_date_lastModified = 0L;

        private pMediaLibrary m_library;

        private ArrayList<String> m_deleted_ids;

        private String m_type;

        /**
         * Each list is backed by the DB table named after its type. If opening fails, the error is
         * printed and storage stays null. Property reads then return null and writes are dropped.
         */
        public pMediaLibrary_ObjectList(String p_type, pMediaLibrary p_library) {
            super(p_type);
            m_type = p_type;
            m_library = p_library;
            try {
                m_medias_storage = m_library.m_data_db.getTable(p_type);
                m_date_lastModified = m_medias_storage.lastModified();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void dispose() {
            m_library = null;
        }

        public abstract Comparator<Object> getListComparator();

        public void clear() {
            m_library = null;
            m_medias_storage = null;
        }

        public String getType() {
            return m_type;
        }

        public pMediaLibrary getMediaLibrary() {
            return m_library;
        }

        public abstract pSimpleList getList();

        public File getDefaultThumbnailFile(pHasID p_doc) {
            return getDefaultThumbnailFile(p_doc.getID());
        }

        /**
         * An "metadata.artwork.id" pointing to another ID redirects to that document's artwork,
         * followed recursively. Otherwise the path is artwork/<type>/<id / 1000>/<id>.jpg, so ID
         * "12345" lands in bucket folder 12 as 12345.jpg. A non-numeric ID throws
         * NumberFormatException.
         */
        public File getDefaultThumbnailFile(String p_id) {
            String i_id = getProperty(p_id, "metadata.artwork.id");
            if ((pString.isValid(i_id)) && (!i_id.equals(p_id))) {
                return getDefaultThumbnailFile(i_id);
            }
            int i_mid = Integer.parseInt(p_id, 10);
            pBaseStringBuilder i_result = new pBaseStringBuilder(32);
            i_result.append("artwork/");
            i_result.append(getType());
            i_result.append('/');
            i_result.append(i_mid / 1000);
            i_result.append('/');
            i_result.append(p_id);
            i_result.append(".jpg");
            return new pFileUtil.pFile(this.getMediaLibrary().getFolder(), i_result.toString()).setRememberExists(true);
        }

        public void setDefaultThumbnailFile(pHasID p_doc, File p_file) {
            setDefaultThumbnailFile(p_doc.getID(), p_file);
        }

        /**
         * Only a null file has an effect here: it unlinks this ID from shared artwork and deletes
         * the image file once nothing else uses it.
         */
        public void setDefaultThumbnailFile(String p_id, File p_file) {
            File i_file;
            if (p_file == null) {
                String i_id = getProperty(p_id, "metadata.artwork.id");
                if (pString.isValid(i_id)) {
                    String i_artid = "art.".concat(i_id);
                    String i_file_absolute_path = getProperty(i_artid, null);
                    // The link has no recorded file path, so both link properties are cleared and
                    // nothing is deleted.
                    if (i_file_absolute_path == null) {
                        setProperty(i_artid, null, null);
                        setProperty(p_id, "metadata.artwork.id", null);
                        return;
                    } else {
                        String i_shared_propname = pStringUtil.concat("art.(", new File(i_file_absolute_path).getAbsolutePath(), ").shares");
                        String i_shares = getProperty(i_shared_propname, null);

                        StringBuilder i_builder = new StringBuilder();
                        String i_token = null;
                        int[] i_data = new int[1];
                        // Rebuilds the comma-separated share list without this ID; an unset list
                        // yields no tokens.
                        while ((i_token = pStringTrimTokenizer.nextToken(i_shares, ',', i_data)) != null) {
                            if (!i_token.equals(p_id)) {
                                if (i_builder.length() > 0) {
                                    i_builder.append(',');
                                }
                                i_builder.append(i_token);
                            }
                        }
                        // Other IDs still share the artwork, so only the list shrinks and the file
                        // stays.
                        if (i_builder.length() >= 1) {
                            setProperty(i_shared_propname, null, i_builder.toString());
                            return;
                        }
                        setProperty(i_artid, null, null);
                        setProperty(i_shared_propname, null, null);
                        setProperty(pStringUtil.concat("art.(", new File(i_file_absolute_path).getAbsolutePath(), ").id"), null, null);
                        setProperty(p_id, "metadata.artwork.id", null);
                        // Last user is gone: the deletion below targets the shared artwork ID's
                        // file instead of this one.
                        p_id = i_id;
                    }
                }
                i_file = new File(getMediaLibrary().getFolder(), getArtworkFilename(p_id, false));

                getMediaLibrary().delete(i_file, false, false);
            }
        }

        public File getUserThumbnailFile(pHasID p_doc) {
            return getUserThumbnailFile(p_doc.getID());
        }

        public File getUserThumbnailFile(String p_id) {
            return new File(getMediaLibrary().getFolder(), getArtworkFilename(p_id, true));
        }

        /**
         * Same layout as the default thumbnail, with a "u" suffix for the user variant, e.g. ID
         * "12345" gives artwork/<type>/12/12345u.jpg.
         */
        private String getArtworkFilename(String p_id, boolean p_user) {
            int i_mid = Integer.parseInt(p_id, 10);
            pBaseStringBuilder i_result = new pBaseStringBuilder(32);
            i_result.append("artwork/");
            i_result.append(getType());
            i_result.append('/');
            i_result.append(i_mid / 1000);
            i_result.append('/');
            i_result.append(p_id);
            if (p_user) {
                i_result.append("u");
            }
            i_result.append(".jpg");
            return i_result.toString();
        }

        public void setUserThumbnailFile(pHasID p_doc, File p_file) {
            setUserThumbnailFile(p_doc, p_doc.getID(), p_file);
        }

        /**
         * A null file deletes any existing user thumbnail. Otherwise the source must exist, be
         * readable and be a regular file; copy failures are only logged.
         */
        public void setUserThumbnailFile(pHasID p_doc, String p_id, File p_file) {
            if (p_file == null) {
                File i_file = getUserThumbnailFile(p_id);
                if ((i_file != null) && (i_file.exists())) {
                    getMediaLibrary().delete(i_file, false, false);
                }
            } else if ((p_file != null) && (p_file.exists()) && (p_file.canRead()) && (p_file.isFile())) {
                try {
                    File i_artf = getUserThumbnailFile(p_id);
                    pUnix.copyFile(p_file, i_artf);
                    i_artf.setLastModified(System.currentTimeMillis());
                } catch (Exception ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", new Object[] { "Error setting user thumbnail (id:", p_id, "): ",
                                p_file.getAbsolutePath(), ex });
                    }
                }
            }
        }

        /**
         * Accepts a byte[] (written as the thumbnail), a URI (stored under "thumbnail.uris" with a
         * leading comma), an InputStream or an existing File (both copied into the thumbnail). Any
         * other type does nothing, and errors are logged, not thrown.
         */
        public void updateArkwork(Object p_object, String p_id, Object i_art) {
            try {
                if ((i_art instanceof byte[])) {
                    File i_artf = getDefaultThumbnailFile(p_id);
                    if (i_artf != null) {
                        pUnix.createFileFolder(i_artf);
                        pUnix.writeFile((byte[]) i_art, i_artf);
                    }
                }
                if ((i_art instanceof URI)) {
                    setProperty(p_id, "thumbnail.uris", "," + i_art.toString());
                } else if ((i_art instanceof InputStream)) {
                    try {
                        File i_artf = getDefaultThumbnailFile(p_id);
                        if (i_artf != null) {
                            pUnix.createFileFolder(i_artf);
                            pUnix.copyFile((InputStream) i_art, i_artf);
                        }
                    } catch (Throwable ex) {
                        // The stream is closed here only after a failed copy.
                        ex.printStackTrace();
                        try {
                            ((InputStream) i_art).close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if ((i_art instanceof File)) {
                    if (pUnix.testFileExists((File) i_art)) {
                        File i_artf = getDefaultThumbnailFile(p_id);
                        if (i_artf != null) {
                            pUnix.createFileFolder(i_artf);
                            pUnix.copyFile((File) i_art, i_artf);
                            i_artf.setLastModified(System.currentTimeMillis());
                        }
                    }
                }
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to update artwork: ", i_art.toString(), ex });
                }
            }
        }

        /**
         * Keeps IDs unique; the list is created lazily.
         */
        protected void addDeletedId(String p_id) {
            if (m_deleted_ids == null) {
                m_deleted_ids = new ArrayList(1);
            }
            if (!m_deleted_ids.contains(p_id)) {
                m_deleted_ids.add(p_id);
            }
        }

        protected void removeDeletedId(String p_id) {
            if (m_deleted_ids != null) {
                m_deleted_ids.remove(p_id);
            }
        }

        /**
         * Returns a copy, or the shared empty array when nothing was deleted.
         */
        protected String[] getDeletedIds() {
            if (m_deleted_ids != null) {
                return m_deleted_ids.toArray(pString.STRINGS_EMPTY_ARRAY);
            }
            return pString.STRINGS_EMPTY_ARRAY;
        }

        public String getProperty(String p_id, CharSequence p_name) {
            try {
                if (m_medias_storage == null) {
                    return null;
                }
                return m_medias_storage.getProperty(p_id, p_name);
            } catch (pSimpleDBException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to read property from DB: ", p_id, "/", p_name, ex });
                }
            }
            return null;
        }

        /**
         * Returns null, not p_default, when storage is missing or the read fails.
         */
        public String getProperty(String p_id, CharSequence p_name, String p_default) {
            try {
                if (m_medias_storage == null) {
                    return null;
                }
                return m_medias_storage.getProperty(p_id, p_name, p_default);
            } catch (pSimpleDBException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to read property from DB: ", p_id, "/", p_name, "/", p_default,
                            ex });
                }
            }
            return null;
        }

        public void setProperty(String p_id, CharSequence p_name, String p_value) {
            try {
                if (m_medias_storage != null) {
                    m_medias_storage.setProperty(p_id, p_name, p_value);
                }
            } catch (pSimpleDBException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to write property from DB: ", p_id, "/", p_name, "/", p_value,
                            ex });
                }
            }
        }

        public synchronized void save() {
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", new Object[] { "Saving ", m_type, "..." });
            }
            try {
                m_medias_storage.save();
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", new Object[] { "Error saving ", m_type, "...", ex });
                }
            }
        }

        public pMediaDocumentGroup getRootGroup() {
            return null;
        }

        public pMediaDocumentGroupGroup getRootGroupGroup() {
            return null;
        }

        /**
         * Starts from the table's own modification time and moves to the current time on each
         * updated() call.
         */
        public long lastModified() {
            return m_date_lastModified;
        }

        public final void updated() {
            m_date_lastModified = System.currentTimeMillis();
        }
    }

    /**
     * A list of document groups that is itself a library object. Loading this class registers all
     * its string and object providers with the shared default provider instances, so those
     * registrations exist before any group is built.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup>
            implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object,
            pHasLastModified, pHasName {
        protected final static pMediaUtil.pProvider_SimpleList_String2 PROVIDER_SIMPLELIST_GROUPGROUP = new pMediaUtil.pProvider_SimpleList_String2();

        private String m_key;

        protected pMediaDocumentGroupGroupList m_parent;

        private pMediaDocumentGroupList m_docs;

        private long m_added = -1l;

        public pSwingObject getMetaData() {
            if (m_data_metadata == null) {
                m_data_metadata = new pSimpleSwingObject();
            }
            return m_data_metadata;
        }

        @Override
        public void dispose() {

            super.dispose();
        }

        /**
         * A group is treated as public unless the stored flag says otherwise.
         */
        public boolean isPrivate() {
            return pBooleanUtil.convert(getValue("metadata.library.private"), false);
        }

        public String getOwners() {
            return pString.valueOf(getValue("metadata.library.owner"), null);
        }

        public boolean allowsDuplicates() {
            return false;
        }

        public Comparator<Object> getListComparator() {
            return null;
        }

        public Object[] getActions() {
            return null;
        }

        public pMediaDocumentGroupList getChildrenGroup() {
            return m_docs;
        }

        public pMediaLibrary getMediaLibrary() {
            if (m_parent != null) {
                return m_parent.getMediaLibrary();
            }

            return null;
        }

        public boolean userCanRemove() {
            return true;
        }

        public boolean userCanRename() {
            return false;
        }

        public boolean userCanSetMetadata() {
            // Metadata can be set for any group except the one named as unknown.
            return !(pString.equals(getName(), pMediaUtil.UNKNOWN));
        }

        public boolean userCanPlay() {
            return true;
        }

        public String getName() {
            return m_key;
        }

        public String getDisplayName() {
            return pMediaLibrary.basename(getName());
        }

        public long getAdded() {
            synchronized (getChangeSupportLock()) {
                // The stored date is read lazily and cached; it is re-read while the cached value
                // is still zero or negative, starting from -1.
                if (0 >= m_added) {
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                }

                return m_added;
            }
        }

        public void setProperty(CharSequence p_name, String p_value) {
            m_parent.setProperty(getID(), p_name, p_value);

            // For properties that have a comparable form, that form is also cached as a value, so
            // sorting does not recompute it from the raw string.
            String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null) {
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public String getProperty(CharSequence p_name) {
            return getProperty(p_name, null);
        }

        public String getProperty(CharSequence p_name, String p_default) {
            String i_result = m_parent.getProperty(getID(), p_name);
            return ((i_result == null) ? p_default : i_result);
        }

        /**
         * Values missing locally fall back to the parent's persisted properties for this id,
         * except names starting with "tmp.", which stay purely in memory.
         */
        public Object getValue(CharSequence p_name) {
            Object i_result = super.getValue(p_name);
            if ((i_result == null) && (!pSubString.startsWith(p_name, "tmp."))) {
                return m_parent.getProperty(getID(), p_name);
            }

            return i_result;
        }

        @Override
        public String getType() {
            return "Media Document Group";
        }

        @Override
        public String getListID() {
            // The list id is the parent's type, which also selects the folder used for the default
            // image files.
            return m_parent.getType();
        }

        @Override
        public File getDefaultBackdropFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                // The instanceof test is needed because getValue can fall back to the parent's
                // stored String for this key; anything that is not a File is replaced by a freshly
                // built default.
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    // The File is built once and cached under this key, under the change-support
                    // lock so concurrent callers get the same instance. This needs a parent,
                    // because getMediaLibrary returns null without one.
                    putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("backdrop/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultImageFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.image");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("image/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultPosterFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("poster/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultScreenshotFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("screenshot/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultBannerFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("banner/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File[] getDefaultImageFiles() {
            return new File[]{getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile()};
        }

        @Override
        public File getDefaultThumbnailFile() {
            if (m_parent != null) {
                return m_parent.getDefaultThumbnailFile(this);
            }

            return null;
        }

        public Object getParent() {
            return m_parent;
        }

        public boolean empty() {
            if (size() == 0) {
                return true;
            }

            return false;
        }

        @Override
        public int compareTo(pMediaDocumentGroupGroup p_object) {
            // Orders groups by name, ignoring case; a null name on either side throws.
            return getName().compareToIgnoreCase(p_object.getName());
        }

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_EMPTY_STRING;

        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_OBJECT_PROVIDER_EMPTY_STRING;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_NAME;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_DISPLAY_NAME;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_SHORT_NAME;

        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE;

        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN;

        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN;

        /**
         * This field has no initializer on purpose. The earlier static block assigns it, and an
         * initializer here would run afterwards and overwrite that value.
         */
        private static ThreadLocal<pListBuilder> m_data_list_builder;

        static {            
            // A group's default string form is its display name, the same as "metadata.title".
            pStringProviders.getDefaultInstance().addStringProvider(pMediaDocumentGroupGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            });
            final pStringProviders.pStringProvider<pMediaDocumentGroupGroup> i_provider = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    // The children's counts are summed as base-10 integers. Null or non-numeric
                    // values, including ones beyond int range, are skipped. Children "3", "5" and
                    // "x" give "8". The sum is kept in a long so that many large counts do not
                    // wrap.
                    long i_total = 0l;
                    for (Object i_obj: p_object.values()) {
                        String i_value = p_parent.toString(i_obj);
                        if (i_value != null) {
                            try {
                                i_total += (long)Integer.parseInt(i_value, 10);
                            }
                            catch (NumberFormatException e) {
                                continue;
                            }
                        }
                    }
                    return pString.toString(i_total);
                }
            };
            // All these count keys share one summing provider instance.
            for (String i_key: new String[] { "metadata.book.count", "metadata.episode.count", "metadata.image.count", "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count", "metadata.playlist.count", "metadata.songs.count", "metadata.track.count", "metadata.video.count" }) {
                pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_provider);
            }
            pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(pMediaDocumentGroupGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            });
            DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    // The value is looked up under the ID of the provider being asked, so one
                    // instance serves every plain string key.
                    return pString.valueOf(p_object.getValue(p_parent.getID()), "");
                }
            };
            DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                   return "";
                }
            };
            DEFAULT_OBJECT_PROVIDER_EMPTY_STRING = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                   return "";
                }
            };
            DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                   // The group's own value comes first. Otherwise the first child in list order
                   // with a non-null string wins.
                   String i_result = pString.valueOf(p_object.getValue(p_provider.getID()), null);
                   if(i_result != null) {
                       return i_result;
                   }
                   if(p_object.size() > 0) {
                       for(Object i_obj: p_object.values()) {
                           if((i_result = p_provider.toString(i_obj)) != null) {
                               return i_result;
                           }

                       }
                   }
                   return null;
                }
            };
            DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getName();
                }
            };
            DEFAULT_PROVIDER_STRING_DISPLAY_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            };
            DEFAULT_PROVIDER_STRING_SHORT_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return basename(p_object.getName());
                }
            };
            DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return getThumbnailFile(p_object);
                }
            };
            DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    // The group's own thumbnail comes first. Otherwise the first child, in list
                    // order, that yields a non-null thumbnail supplies it.
                    Object i_img = getThumbnailFile(p_object);
                    if(i_img != null) {
                        return i_img;
                    }
                    if(p_object.size() > 0) {
                        for(Object i_obj: p_object.values()) {
                            if((i_img = p_parent.toObject(i_obj)) != null) {
                                return i_img;
                            }
                        }
                    }
                    return null;
                }
            };
            DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                    // This is true if the group's own value converts to true. Otherwise it is true
                    // as soon as any child is true, and an empty group is false.
                    if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
                        return "true";
                    }
                    if(p_object.size() > 0) {
                        for(Object i_obj: p_object.values()) {
                            if(pBooleanUtil.convert(p_provider.toString(i_obj))) {
                                return "true";
                            }
                        }
                        return "false";
                    }
                    return "false";
                }
            };
            DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                    // This is true if the group's own value converts to true. Otherwise every
                    // child must be true. The loop does not stop early, so all children are
                    // evaluated. An empty group gives "false", not a vacuous "true".
                    if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
                        return "true";
                    }
                    if(p_object.size() > 0) {
                        boolean i_result = true;
                        for(Object i_obj: p_object.values()) {
                            i_result &= pBooleanUtil.convert(p_provider.toString(i_obj));
                        }
                        if (i_result) {
                            return "true";
                        }
                        return "false";
                    }
                    return "false";
                }
            };
            // There is one builder per thread, because providers may be called from several
            // threads at once. Each use must clear it first, since it keeps its contents between
            // calls.
            m_data_list_builder = new ThreadLocal<pListBuilder>() {
                @Override
                protected pListBuilder initialValue() {
                    return new pListBuilder();
                }
            };
            for(pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues()) {
                String i_key = i_type.getID();
                // case labels are the switch-table indices of the metadata types
                switch (i_type) {
                case ADDED:
                    pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                        @Override
                        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            return p_object.getAdded();
                        }
                    });
                    break;
                case ADULT:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
                    break;
                case ADVISORY:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, pMediaUtil.DEFAULT_PROVIDER_ADVISORY_SIMPLELIST);
                    break;
                case UPDATED:
                    pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                        @Override
                        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            return new Date(p_object.lastModified());
                        }
                    });
                    break;
                case YEAR:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pMediaUtil.pAbstractProvider_String<pMediaDocumentGroupGroup>(i_type) {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            pListBuilder i_list = m_data_list_builder.get();
                            // The builder is shared within the thread, so leftovers from the last
                            // call must be removed.
                            i_list.clear();
                            for(Object i_obj: p_object.getObjectList()) {
                                i_list.add(p_parent.toString(i_obj), null);
                            }
                            // The "min" marker is only put in front when at least one child value
                            // was collected. An empty group yields the builder's empty form.
                            if(i_list.size() > 0) {
                                i_list.insert("min");
                            }
                            return i_list.toString(";");
                        }
                    });
                    break;
                default:
                    // A listable string type gets a list provider. The same instance is also
                    // registered under the type's library name when that differs from its ID.
                    // Other string types read the stored value directly.
                    if(i_type.getValueClass().equals(String.class)) {
                        if(i_type.canBeListed()) {
                            final DEFAULT_PROVIDER_STRING_LIST i_list_provider = new DEFAULT_PROVIDER_STRING_LIST(i_type);
                            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_list_provider);
                            if(!i_type.getLibraryName().equals(i_key)) {
                                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, i_list_provider);
                            }
                        }
                        else {
                            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
                            if(!i_type.getLibraryName().equals(i_key)) {
                                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
                            }
                        }
                    }
                    else {
                        // Non-string types always yield an empty string for a group.
                        pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_OBJECT_PROVIDER_EMPTY_STRING);                        
                    }
                    break;
                }
            }
            pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING_NAME);
            // Each name in this set reads the group's stored value under that name.
            for(String i_name: pMediaUtil.MNAME_NOTYPE) {
                pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
            }

            pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
            pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getImages();
                }
            });
        }

        private pHandler_ObjectImages m_handler_images;

        private final static int FLAGS_LOADING_INDEX;

        public boolean isLoading() {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        /**
         * While the loading flag is set, the group is only added in memory and counted without
         * notification; the persisted "content" list and the UI push are skipped, so bulk loading
         * does not rewrite the property once per element.
         */
        public void addElement(pMediaDocumentGroup p_group) {
            boolean i_loading = isLoading();
            pMediaDocumentGroup.reportUpdatedObject(p_group, this);
            super.addElement(p_group, i_loading);

            if (this instanceof pHasHandler_Counters) {
                ((pHasHandler_Counters) this).getHandlerCounters().add(p_group, !i_loading);
            }

            if (i_loading) {
                return;
            }

            // Ids from a list other than this group's document list are stored qualified as
            // "listID.id" so they can be told apart in one shared "content" string.
            String i_id = p_group.getID();
            if (!p_group.getListID().equals(m_docs.getType())) {
                i_id = pStringUtil.concat(p_group.getListID(), ".", p_group.getID());
            }
            String i_content = m_parent.getProperty(getID(), "content", "");
            // Removing the id before appending keeps it unique and moves it to the end, e.g.
            // "a,b,c" plus "b" becomes "a,c,b"; the comma is added only when something remains.
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');
            if (i_ncontent.length() > 0) {
                i_ncontent.append(',');
            }
            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString());

            //push list add to UI
            notityUpdatedInParentList();
        }

        public void notityUpdatedInParentList() {
            m_parent.getMedias().updated(this);
        }

        @Override
        public boolean removeElement(pMediaDocumentGroup i_doc) {
            // Counters, the "content" property and the UI are touched only when the element was
            // actually removed, so removing an absent group has no side effects.
            boolean i_result = super.removeElement(i_doc);

            if (i_result) {
                pMediaDocumentGroup.reportUpdatedObject(i_doc, this);
                if (this instanceof pHasHandler_Counters) {
                    ((pHasHandler_Counters) this).getHandlerCounters().remove(i_doc);
                }

                String i_id = i_doc.getID();
                if (!i_doc.getListID().equals(m_docs.getType())) {
                    i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
                }
                String i_content = m_parent.getProperty(getID(), "content", "");
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);
                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                //push list remove to UI
                m_parent.m_medias.updated(this);
            }

            return i_result;
        }

        public void updated() {
            super.updated();
            if (m_parent != null) {
                // Persists the modification time so it is kept with the rest of this group's
                // properties.
                m_parent.setProperty(getID(), "updated", pString.toString(lastModified()));
            }
        }

        public pBaseSimpleList getChildren() {
            return null;
        }

        public boolean isChild(pMediaDocumentGroupGroup p_group) {
            return false;
        }

        public void setName(String p_name) {
            m_key = p_name;
        }

        @Override
        public Object[] getObjectList() {
            // The library's custom load runs once, on first access; the flag is set even when no
            // library is reachable, so it is never retried later.
            if (!customLoaded()) {
                pMediaLibrary i_lib = getMediaLibrary();
                if (i_lib != null) {
                    i_lib.onCustomLoad(this);
                }

                setCustomLoaded(true);
            }

            return super.getObjectList();
        }

        private final static int FLAGS_CUSTOM_LOADED_INDEX;

        static {
            // Two internal flag indices are reserved once, when the class loads, and are shared by
            // every instance.
            FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
            FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
        }

        private void setLoading(boolean v) {
            setInternalFlag(FLAGS_LOADING_INDEX, v);
        }

        private boolean customLoaded() {
            return getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX);
        }

        private void setCustomLoaded(boolean v) {
            setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, v);
        }

        /**
         * The image handler is created on the first request and reused after that.
         */
        private pSimpleList getImages() {
            if(m_handler_images == null) {
                m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
            }
            return m_handler_images.getImages();
        }

        public pMediaDocumentGroupGroup(pMediaDocumentGroupGroupList p_list, pMediaDocumentGroupList p_docs, String p_key, String p_id) {
            // A null p_id draws a fresh ID from the parent list for this key. A given ID is used
            // as is.
            super((p_id == null)?pString.toString(p_list.getNextID(p_key)):p_id);            
            // The loading flag stays set while the elements are filled in from stored properties.
            // It is cleared before the comparable values are derived.
            setLoading(true);
            putValue("thumbnail.uri.resolve","true");
            m_parent = p_list;
            m_docs = p_docs;
            m_key = p_key;
            // A stored added date of zero or below is replaced by the parent list's last-modified
            // time, so every group gets a positive date.
            if(0l >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"))) {
                m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
            }
            if(0l >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated"))) {
                m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));
            }
            final String i_others = m_parent.getProperty(getID(), "content", "");
            // The comma count is an upper bound on the entries, since unresolved or duplicate ones
            // are skipped.
            ensureCapacity(pStringTokenizer.countTokens(i_others, ','));
            pMediaDocumentGroup i_doc;
            // This array is reused for every token. Slots 1 and 2 hold the start and end of the
            // current trimmed entry inside i_others, and all the index lookups below are relative
            // to the whole string.
            final int[] i_data = pStringTrimTokenizer.nextSubstringData();
            int i_cpos, i_dpos;
            pMediaLibrary_ObjectList i_list;
            while(pStringTrimTokenizer.nextSubstring(i_others, ',', i_data)) {
                i_doc = null;
                i_cpos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':');
                i_dpos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], '.');
                // Each comma-separated entry in "content" names one document. An entry with
                // neither ':' nor '.' is a plain ID in this group's own document list, so "12"
                // resolves through m_docs.getByID("12").
                if (i_cpos < 1 && i_dpos < 1) {
                    i_doc = m_docs.getByID(i_others.substring(i_data[1], i_data[2]));
                }
                else {
                    // Without a colon, the entry splits at the last dot, so a list ID may itself
                    // contain dots. "a.b.7" means list "a.b" and ID "7", while "movies:12" splits
                    // at the colon.
                    if (i_cpos < 0) {
                        i_cpos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
                    }
                    i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_cpos));
                    // An unknown list ID, or a list that is not a document-group list, leaves
                    // i_doc null, so the entry is dropped without error.
                    if(i_list instanceof pMediaDocumentGroupList) {
                        i_doc = ((pMediaDocumentGroupList)i_list).getByID(i_others.substring(i_cpos + 1, i_data[2]));
                    }
                }
                // Repeated entries in "content" are added only once, so the same document never
                // appears twice in this group.
                if(i_doc != null && ! contains(i_doc)) {
                    addElement(i_doc);
                }
            }
            setLoading(false);
            // Each comparable string is computed once here from the values present after loading
            // and stored under its mapped key.
            for(CharSequence i_key: pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet()) {
                putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
            }
        }

        /**
         * Adds no members; it only fixes the provider's type parameter to
         * pMediaDocumentGroupGroup.
         */
        public static class DEFAULT_PROVIDER_STRING_LIST
                extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroupGroup> {
            /**
             * Per-thread scratch buffers, cleared at the start of each use, so their contents do
             * not survive a later call on the same thread.
             */
            private final static ThreadLocal<ArrayList<String>> m_data_strings = new ThreadLocal<ArrayList<String>>() { @Override protected ArrayList<String> initialValue() { return new ArrayList<String>(32); } };

            private final static ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder>() { @Override protected StringBuilder initialValue() { return new StringBuilder(256); } };

            private final static ThreadLocal<int[]> m_data_parser = new ThreadLocal<int[]>() { @Override protected int[] initialValue() { return new int[1]; } };

            public DEFAULT_PROVIDER_STRING_LIST(pMediaUtil.METADATA_TYPE p_type) { super(p_type); }

            /**
             * Types other than the one below keep repeated tokens here; the repeats are removed
             * only after sorting in toString(list).
             */
            private void add(ArrayList<String> i_results, String i_token) {
                // one metadata type keeps each token only once
                switch (getType()) {
                    default: i_results.add(i_token); break;
                    case ACTORS: if (!i_results.contains(i_token)) { i_results.add(i_token); } break;
                }
            }

            /**
             * Joins the canonicalized '|' tokens of all objects. It returns "" for an empty group
             * or when no token is found. A single distinct token comes back alone, so "a|a" gives
             * "a", while "b|a|b" gives "a|b".
             */
            @Override public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                switch (p_object.size()) {
                    case 0: return "";
                    case 1: {
                        var i_value = p_parent.toString(p_object.getObjectList()[0]);
                        if (pString.isValid(i_value)) {
                            if (i_value.indexOf('|') >= 0) {
                                String i_first = null;
                                ArrayList<String> i_results = null;
                                // The int[] is the tokenizer's shared cursor and must be reset to
                                // 0 before scanning a new value.
                                String i_token = null; int[] i_data = m_data_parser.get(); i_data[0] = 0;
                                while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null) {
                                    i_token = getType().canonicalize(i_token);
                                    // After a second distinct token has appeared, every further
                                    // token goes straight into the list.
                                    if (i_results != null) { add(i_results, i_token); continue; }
                                    if (i_first != null) {
                                        // Repeats of the first token are dropped, and the list is
                                        // created only when a different token shows up.
                                        if (!i_first.equals(i_token)) {
                                            i_results = m_data_strings.get(); i_results.clear();
                                            i_results.add(i_first); i_results.add(i_token);
                                            i_first = null;
                                        }
                                        continue;
                                    }
                                    i_first = i_token;
                                }
                                // Only one distinct token was seen, so no list, sort or join is
                                // needed.
                                if (i_first != null) { return i_first; }
                                return toString(i_results);
                            }
                            // With no separator, the whole value is one token.
                            return getType().canonicalize(i_value);
                        }
                        return "";
                    }
                    default: {
                        var i_first = (String)null;
                        var i_previous_value = (String)null;
                        var i_data = m_data_parser.get();
                        var i_results = (ArrayList<String>)null;
                        // i_first and i_results carry across objects, so tokens from every object
                        // end up in one result.
                        for (var i_obj: p_object.getObjectList()) {
                            var i_value = p_parent.toString(i_obj);
                            // Null values are skipped without resetting i_previous_value, and a
                            // value equal to the last processed one is not tokenized again. For
                            // "x", null, "x", the second "x" is skipped.
                            if ((i_value != null) && ((i_previous_value == null) || !i_value.equals(i_previous_value))) {
                                var i_token = (String)null; i_data[0] = 0;
                                while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null) {
                                    i_token = getType().canonicalize(i_token);
                                    if (i_results != null) { add(i_results, i_token); continue; }
                                    if (i_first != null) {
                                        if (!i_first.equals(i_token)) {
                                            i_results = m_data_strings.get(); i_results.clear();
                                            i_results.add(i_first); i_results.add(i_token);
                                            i_first = null;
                                        }
                                        continue;
                                    }
                                    i_first = i_token;
                                }
                                i_previous_value = i_value;
                            }
                        }
                        if (i_first != null) { return i_first; }
                        return toString(i_results);
                    }
                }
            }

            /**
             * A null list means no tokens were found.
             */
            private String toString(ArrayList<String> p_list) {
                if (p_list == null) { return ""; }
                switch (p_list.size()) {
                    case 0: return "";
                    case 1: return p_list.get(0);
                    default:
                        switch (getType()) {
                            // Sorting makes duplicates adjacent, so the join loop below removes
                            // them all: ["b","a","b"] gives "a|b".
                            default: Collections.sort(p_list); break;
                            // This type keeps first-seen order; its duplicates were already
                            // removed in add.
                            case ACTORS:
                                break;
                        }
                        var i_sbuilder = m_data_sbuilder.get(); i_sbuilder.setLength(0);
                        var i_len = p_list.size();
                        var i_previous = (String)null;
                        for (var i = 0; i < i_len; i++) {
                            var i_item = p_list.get(i);
                            // Only neighbours are compared, which catches every duplicate only
                            // because the list is sorted or already unique.
                            if ((i_previous == null) || !i_item.equals(i_previous)) {
                                if (i_sbuilder.length() > 0) { i_sbuilder.append('|'); }
                                i_sbuilder.append(i_item);
                                i_previous = i_item;
                            }
                        }
                        return i_sbuilder.toString();
                }
            }
        }
    }

    /**
     * A list of media documents grouped under one pGroupKey. Its static block registers the string
     * and object providers that let groups answer the same metadata keys as documents.
     */
    public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, Comparable<Object>,
                                                                                                             pHasLastModified, pHasName, pObject.pCanDispose
    {
        public static final pMediaDocumentGroup[] OBJECT_EMPTY_ARRAY = new pMediaDocumentGroup[0];

        public static final pBooleanProperty PLAYLIST_OPTION_LOCAL = new pBooleanProperty("local", true);

        public static final pBooleanProperty PLAYLIST_OPTION_IOS = new pBooleanProperty("ios", false);

        public static final pBooleanProperty PLAYLIST_OPTION_WEB = new pBooleanProperty("web", false);

        public static final pProperty PLAYLIST_OPTION_PARAM_EPISODE = new pBooleanProperty("param.episode", false);

        protected static final pMediaUtil.pProvider_SimpleList_String2 PROVIDER_SIMPLELIST_GROUP = new pMediaUtil.pProvider_SimpleList_String2();

        public static HashMap<String, Object> PLAYLIST_OPTIONS_IOS = new HashMap();

        public static HashMap<String, Object> PLAYLIST_OPTIONS_WEB = new HashMap();

        private pGroupKey m_key;

        protected pMediaDocumentGroupList m_parent;

        private pMediaDocumentList m_docs;

        private long m_added = -1L;

        private PropertyChangeListener m_rating_listener;

        static
        {
            // The iOS option set turns on ios and web and turns off local.
            PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_IOS.getName(), Boolean.TRUE);
            PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(), Boolean.TRUE);
            PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(), Boolean.FALSE);

            // The web option set turns on web and turns off local, and leaves ios unset.
            PLAYLIST_OPTIONS_WEB.put(pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(), Boolean.TRUE);
            PLAYLIST_OPTIONS_WEB.put(pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(), Boolean.FALSE);
        }

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_GETVALUE = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                return pString.valueOf(p_object.getValue(p_provider.getID()), "");
            }
        };

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                // The group's own value wins. Otherwise the first child with a valid string is used, and
                // null is returned if none has one.
                String i_str = DEFAULT_PROVIDER_STRING_GETVALUE.toString(p_provider, p_object);
                if(pString.isValid(i_str)) return i_str;

                if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if(pString.isValid(i_str = ((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return i_str;
                return null;
            }
        };

        public final static pStringProviders.pStringProvider<pMediaDocumentGroup>      DEFAULT_PROVIDER_CHILDREN_VALID_STRING = pStringProviderFactory.STRING_PROVIDER.get(pStringProviderFactory.STRING_PROVIDER_TYPE.CHILDREN_VALID_STRING);

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                return "";
            }
        };

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                // This is an OR: the group's own value or any single true child gives "true". For example,
                // children false, true, false give "true".
                if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
                if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if(pBooleanUtil.convert(((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return "true";
                return "false";
            }
        };

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                // This is an AND over the children unless the group's own value is already true. For
                // example, children true, true, false give "false", and an empty group gives "false".
                if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
                if(p_object.size() > 0)
                {
                    for(Object i_obj : p_object.getObjectList()) if(!pBooleanUtil.convert(((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return "false";
                    return "true";
                }
                return "false";
            }
        };

        public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object)
            {
                Object i_result = null;
                // Returns the first non-null object produced for a child, in list order, or null for an
                // empty group.
                if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if((i_result = ((pObjectProviders.pMainObjectProvider)p_provider).toObject(i_obj)) != null) return i_result;
                return null;
            }
        };

        public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
                return p_object.getName();
            }
        };

        public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
                return pMediaLibrary.getThumbnailFile(p_object);
            }
        };

        public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
                Object i_img;
                // The group's own thumbnail comes first. Only when it has none is the first child with a
                // thumbnail used.
                if((i_img = pMediaLibrary.getThumbnailFile(p_object)) != null) return i_img;
                if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if((i_img = ((pObjectProviders.pMainObjectProvider)p_parent).toObject(i_obj)) != null) return i_img;
                return null;
            }
        };


        /**
         * One builder per thread, reused on every call, so concurrent renderers never share a
         * builder and no list is allocated per call.
         */
        private static ThreadLocal<pListBuilder>    m_data_list_builder = new ThreadLocal<pListBuilder>() {
            @Override
            protected pListBuilder initialValue() {
                return new pListBuilder();
            }
        };

        /**
         * Adds nothing to the string provider; it only fixes its type parameter to
         * pMediaDocumentGroup.
         */
        public static class DEFAULT_PROVIDER extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup> {
            public DEFAULT_PROVIDER(pMediaUtil.METADATA_TYPE p_type) {
                super(p_type);
            }


            // the cases are pMediaUtil.METADATA_TYPE ordinals
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_group) {
                String  i_svalue = null;
                Object  i_value = p_group.getValue(p_parent.getID());

                // A stored value that is non-null and valid always wins; only when it is missing
                // or invalid does the type decide a computed fallback.
                if ((i_value != null) && pString.isValid(i_svalue = i_value.toString())) {
                    switch(getType().ordinal()) {
                    // Ordinal 92 keeps the stored string unchanged; every other type is reduced
                    // with pMediaLibrary.basename.
                    case 92: return i_svalue;
                    default: return pMediaLibrary.basename(i_svalue);
                    }
                }

                // Matching on raw ordinals means inserting or reordering METADATA_TYPE constants
                // silently moves types into different branches here and above.
                switch(getType().ordinal()) {
                case 6:
                case 8:
                case 74:
                    return DEFAULT_PROVIDER_CHILDREN_VALID_STRING.toString(p_parent, p_group);
                case 97: {
                    pListBuilder i_list = m_data_list_builder.get();

                    // The builder still holds the previous call's entries on this thread, so it
                    // must be emptied before adding this group's children.
                    i_list.clear();

                    for (Object i_obj : p_group.getObjectList()) {
                        // Each child is rendered by the same parent provider, and the results are
                        // joined with ";".
                        i_list.add(p_parent.toString(i_obj), null);
                    }

                    return i_list.toString(";");
                }
                case 101:
                case 102:
                case 111:
                    return DEFAULT_PROVIDER_CHILDREN_VALID_STRING.toString(p_parent, p_group);
                // Other types without a stored value give an empty string, never null.
                default:    
                    return "";
                }
            }
        }

        /**
         * Each group gets its own internal flag slot, allocated once when the class is loaded.
         */
        private static final int FLAGS_LOADING_INDEX;

        private static final int FLAGS_CUSTOM_LOADED_INDEX;

        private void loadImpl()
        {
            String i_others     = m_parent.getProperty(getID(), "content", "");
            StringBuilder i_ncontent = new StringBuilder();

            ensureCapacity(pStringTrimTokenizer.countTokens(i_others, ','));

            // Each entry in the comma-separated "content" property is one document. An entry
            // holding ':' or '.' names a document of another list; any other entry is an id in
            // this group's own list. The property is written back holding only the entries that
            // resolved, so unknown ids are dropped from storage by loading.
            int[] i_data = pStringTrimTokenizer.nextSubstringData();
            while (pStringTrimTokenizer.nextSubstring(i_others, ',', i_data))
            {
                pMediaDocument i_doc = null;

                if (pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':') >= 1 || pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], '.') >= 1)
                {
                    // Entry refers to a document of another list: "<list>:<id>" or "<list>.<id>"
                    int i_pos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':');
                    // ':' wins when present, and only its first occurrence splits. Otherwise the
                    // last '.' splits, so "a.b.7" looks up id "7" in list "a.b".
                    if (i_pos < 0)
                    {
                        i_pos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
                    }

                    pMediaLibrary_ObjectList i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_pos));

                    if (i_list instanceof pMediaDocumentList)
                    {
                        i_doc = ((pMediaDocumentList) i_list).get(i_others.substring(i_pos + 1, i_data[2]));
                    }
                }
                else
                {
                    i_doc = m_docs.get(i_others.substring(i_data[1], i_data[2]));
                }

                if (i_doc != null)
                {
                    addElement(i_doc);

                    // A document's "create.metadata.group" is set only when it has none yet. The
                    // first group that loads it keeps the claim.
                    String i_create_group = i_doc.getParent().getProperty(i_doc.getID(), "create.metadata.group");

                    if (!pString.isValid(i_create_group))
                    {
                        i_doc.setProperty("create.metadata.group", getName());
                    }

                    if (i_ncontent.length() > 0)
                    {
                        i_ncontent.append(',');
                    }

                    i_ncontent.append(i_others, i_data[1], i_data[2]);
                }
                else if (pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn("MediaLibrary", getListID(), ".", getName(), ": Could not find document id ", i_others.substring(i_data[1], i_data[2]));
                }
            }

            m_parent.setProperty(getID(), "content", i_ncontent.toString());
        }

        protected void load()
        {
            // The loading flag makes addElement skip rewriting "content" and the per-add cleanup.
            // Without it, every document loaded would rewrite the property that is still being
            // parsed.
            setInternalFlag(FLAGS_LOADING_INDEX, true);

            loadImpl();

            setInternalFlag(FLAGS_LOADING_INDEX, false);

            // Any rating change in the library marks this group updated, which also drops its
            // cached ratings.
            if (m_rating_listener == null)
            {
                m_rating_listener = new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent p_event)
                    {
                        pMediaDocumentGroup.this.updated();
                    }
                };
                getMediaLibrary().addPropertyChangeListener("metadata.rating", m_rating_listener);
            }
        }

        /**
         * The parent's media list is notified first. The library then fires "update.<name>" with
         * this group as the new value.
         */
        public void fireUpdate(String p_name)
        {
            m_parent.m_medias.updated(this);

            getMediaLibrary().firePropertyChange("update.".concat(p_name), null, this);
        }

        @Override
        public void dispose()
        {
            if (m_rating_listener != null)
            {
                getMediaLibrary().removePropertyChangeListener("metadata.rating", m_rating_listener);
                m_rating_listener = null;
            }

            if (m_key != null)
            {
                m_key.dispose();
                m_key = null;
            }

            super.clear();
            super.dispose();
        }

        public String getName()
        {
            return m_key.getName();
        }

        public boolean isPrivate()
        {
            return pBooleanUtil.convert(getValue("metadata.library.private"), false); 
        }

        public String getOwners()
        {
            return pString.valueOf(getValue("metadata.library.owner"), null); 
        }

        public boolean isLoading()
        {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        public pMediaDocumentGroupList getParent()
        {
            return m_parent;
        }

        public pGroupKey getGroupKey()
        {
            return m_key;
        }

        public Object[] getActions()
        {
            return null;
        }

        public pMediaLibrary getMediaLibrary()
        {
            return m_parent.getMediaLibrary();
        }

        @Override
        public String toString()
        {
            return pStringUtil.concat(getType(), ": ", getGroupKey().toString());
        }

        public String getAdditionalName()
        {
            return m_key.m_additional;
        }

        protected pMediaDocumentGroupList getParentList()
        {
            return m_parent;
        }

        public boolean allowsDuplicates()
        {
            return false;
        }

        private File resolveFolderImpl(File i_tfile)
        {
            if (i_tfile == null)
            {
                return null;
            }

            File i_file = pFileUtil.resolveFile(i_tfile);

            if (i_file.exists() && i_file.isDirectory())
            {
                return i_file;
            }

            return null;
        }

        public File resolveFolder()
        {
            File i_result = null;

            if ((i_result = resolveFolderImpl(getFile())) != null)
            {
                return i_result;
            }

            // Candidates are tried in order: the stored "file" property, then "c:/<name>", then
            // "c:/<dirname>/=<first letter>/<basename>". For basename "Rock" the third becomes
            // ".../=R/Rock". Only an existing directory is returned, otherwise null.
            if ((i_result = resolveFolderImpl(new File("c:/".concat(getName())))) != null)
            {
                return i_result;
            }

            String i_basename = pFilenameUtil.basename(getName());

            if ((i_result = resolveFolderImpl(new File("c:/" + pFilenameUtil.dirname(getName()) + "/=" + i_basename.charAt(0) + "/" + i_basename))) != null)
            {
                return i_result;
            }

            return null;        
        }

        protected pDuration getFirstDuration()
        {
            Object i_object = elementAt(0);

            if (i_object instanceof pMediaDocument)
            {
                Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(i_object);

                if (i_duration instanceof pDuration)
                {
                    return (pDuration) i_duration;
                }
            }

            // ZERO is returned when the first element is not a document or has no pDuration
            // length.
            return pDuration.ZERO;
        }

        public long getAdded()
        {
            synchronized (getChangeSupportLock())
            {
                // The value starts at -1 and stays cached once positive. A stored value of zero or
                // less is read again on every call.
                if (0 >= m_added)
                {
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                }

                return m_added;
            }
        }

        public void setProperty(CharSequence p_name, String p_value)
        {
            m_parent.setProperty(getID(), p_name, p_value);

            // Properties listed in COMPARABLE_STRING_IDS_MAP also keep a comparable-string copy in
            // the value map, so sorting by that field stays in step with the stored value.
            String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null)
            {
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public final String getProperty(CharSequence p_name)
        {
            return m_parent.getProperty(getID(), p_name);
        }

        public final String getProperty(CharSequence p_name, String p_default)
        {
            String i_result = m_parent.getProperty(getID(), p_name);
            return (i_result == null ? p_default : i_result);
        }

        @Override
        public Object getValue(CharSequence p_name)
        {
            Object i_result = super.getValue(p_name);

            // Values not held in memory fall back to the parent's stored properties. Names
            // starting with "tmp." never fall back, so transient values such as "tmp.transaction"
            // stay in memory only.
            if (i_result == null && !pSubString.startsWith(p_name, "tmp."))
            {
                return getProperty(p_name);
            }

            return i_result;
        }

        public int getUserRating(String p_user)
        {
            synchronized (getChangeSupportLock())
            {
                // Ratings are parsed lazily from the "metadata.rating" string. clearUserRating
                // discards the cache on add, remove and update, so the next call parses them
                // again.
                Object i_ratings = getValue("ratings");
                if (!(i_ratings instanceof pUserRatings))
                {
                    putValue("ratings", i_ratings = new pUserRatings(pStringProviders.getDefaultInstance("metadata.rating", false).toString(this), null));
                }

                return ((pUserRatings) i_ratings).get(p_user);
            }
        }

        final void clearUserRating()
        {
            synchronized (getChangeSupportLock())
            {
                putValue("ratings", null);
            }
        }

        public String getType()
        {
            return "Media Document Group";
        }

        public String getListID()
        {
            return m_parent.getType();
        }

        public File getDefaultThumbnailFile()
        {
            if (m_parent != null)
            {
                return m_parent.getDefaultThumbnailFile(this);
            }

            return null;
        }

        public File getDefaultBackdropFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                // The path is built once from the library folder, the list id and this group's id,
                // then cached under an "internal.file.default." key. The lock makes concurrent
                // callers share one instance. The same pattern holds for the other default image
                // getters.
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("backdrop/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File getDefaultImageFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.image");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("image/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File getDefaultPosterFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("poster/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File getDefaultScreenshotFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("screenshot/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File getDefaultBannerFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("banner/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File[] getDefaultImageFiles()
        {
            // The order is fixed: backdrop, image, poster, screenshot, banner.
            return new File[] {
                getDefaultBackdropFile(),
                getDefaultImageFile(),
                getDefaultPosterFile(),
                getDefaultScreenshotFile(),
                getDefaultBannerFile()
            };
        }

        public boolean userCanRemove()
        {
            return true;
        }

        public boolean userCanPlay()
        {
            return true;
        }

        public boolean userCanRename()
        {
            return false;
        }

        public boolean userCanSetMetadata()
        {
            // Groups named UNKNOWN reject metadata edits.
            return !pString.equals(getName(), pMediaUtil.UNKNOWN);
        }

        public pMediaDocumentGroup getParentGroup()
        {
            if (m_parent == null)
            {
                return null;
            }

            // "(Root)" and names without a backslash have no parent group. Other parents are found
            // by the dirname of the name with an empty additional name.
            switch (getName())
            {
                case "(Root)":
                {
                    return null;
                }
            }

            if (getName().indexOf('\\') < 0)
            {
                return null;
            }

            return m_parent.get(new pGroupKey(m_parent.getMediaLibrary(), pMediaLibrary.dirname(getName()), ""));
        }

        public List<pMediaDocumentGroup> getParents()
        {
            ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();

            for (pMediaDocumentGroup i_parent = getParentGroup(); i_parent != null; i_parent = i_parent.getParentGroup())
            {
                // Inserting at the front orders the result from the topmost ancestor down to the
                // direct parent.
                i_result.add(0, i_parent);
            }

            return i_result;
        }

        public pPlaylist toPlaylist(Map<String, Object> p_options)
        {
            // A single document gets its own playlist type. Every other size, including empty,
            // becomes a file-list playlist.
            if(size() == 1)
            {
                return new pSingleDocumentPlaylist(elementAt(0));
            }
            else
            {
                return new pPlaylistFileListDocument(getObjectList());
            }
        }

        public pPlaylist toPartPlaylist(Map<String, Object> p_options)
        {
            return null;
        }

        public int compareTo(Object p_object)
        {
            // Names compare case-insensitively, and a group can also be compared with a plain name
            // string. Any other type counts as equal.
            if (p_object instanceof pMediaDocumentGroup)
            {
                return getName().compareToIgnoreCase(((pMediaDocumentGroup) p_object).getName());
            }
            else if (p_object instanceof String)
            {
                return getName().compareToIgnoreCase((String) p_object);
            }
            else
            {
                return 0;
            }
        }

        public boolean isMainContainer()
        {
            return false;
        }

        /**
         * Outside loading, the document's id moves to the end of "content", with no duplicates.
         * Adding 2 to "1,2,3" stores "1,3,2". Ids from another list are stored as "<list>.<id>", a
         * form loadImpl parses back.
         */
        public void addElement(pMediaDocument i_doc)
        {
            boolean i_loading = isLoading();

            if (isMainContainer())
            {
                i_doc.putValue("container", this);
            }

            pMediaDocument.reportUpdatedObject(i_doc, this);

            // The loading state is handed to the base list, and its negation to the counters, so
            // bulk loads add without per-item notification.
            super.addElement(i_doc, i_loading);

            if (this instanceof pHasHandler_Counters)
            {
                ((pHasHandler_Counters) this).getHandlerCounters().add(i_doc, !i_loading);
            }

            if (i_loading)
            {
                return;
            }

            String i_id = i_doc.getID();
            // Documents from a list other than this group's own list are qualified with their list
            // id.
            if (!i_doc.getListID().equals(m_docs.getType()))
            {
                i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
            }

            String i_content = m_parent.getProperty(getID(), "content", "");
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');

            if (i_ncontent.length() > 0)
            {
                i_ncontent.append(',');
            }

            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString()); 

            // The document's temporary data and this group's rating cache are cleared so that
            // derived values are computed again with the new membership.
            pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(i_doc);

            clearUserRating();
            notityUpdatedInParentList();

            sort(i_doc);
        }

        private void sort(Object p_obj)
        {

        }

        public void notityUpdatedInParentList()
        {
            m_parent.getMedias().updated(this);
        }

        public boolean removeElement(pMediaDocument i_doc)
        {
            return removeElement(i_doc, -1);
        }

        public boolean removeElement(pMediaDocument i_doc, int i)
        {
            boolean i_result = false;

            // With a non-negative index, the element at that index is removed without checking
            // that it is i_doc. Callers must pass i_doc's own index, because the bookkeeping below
            // uses i_doc.
            if (i >= 0)
            {
                super.removeElementAt(i);
                i_result = true;
            }
            else
            {
                i_result = super.removeElement(i_doc);
            }

            if (i_result)
            {
                if (isMainContainer())
                {
                    i_doc.putValue("container", null);
                }

                pMediaDocument.reportUpdatedObject(i_doc, this);

                if (this instanceof pHasHandler_Counters)
                {
                    ((pHasHandler_Counters) this).getHandlerCounters().remove(i_doc);
                }

                String i_id = i_doc.getID();
                if (!i_doc.getListID().equals(m_docs.getType()))
                {
                    i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
                }

                String i_content = m_parent.getProperty(getID(), "content", "");
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);

                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                m_parent.getMedias().updated(this);
                clearUserRating();

                // The removed document is disposed here. Callers must not use it after a
                // successful removal.
                i_doc.dispose();
            }

            return i_result;
        }

        public void updated()
        {
            clearUserRating();

            super.updated();

            // The base update runs before lastModified is read, so the stored "metadata.updated"
            // reflects this update.
            setProperty("metadata.updated", pString.toString(lastModified()));
        }

        public pBaseSimpleList getChildren()
        {
            return null;
        }

        public boolean isChild(pMediaDocumentGroup p_group)
        {
            return false;
        }

        public void setName(String p_name)
        {
            m_key.setName(p_name);
        }

        public boolean isObjectListSorted()
        {
            return false;
        }

        @Override
        public Object[] getObjectList()
        {
            // Groups carrying an external id are filled by the library's custom loader on the
            // first access only. The flag stops later calls from loading again.
            if (m_parent.getProperty(getID(), pMediaUtil.EXT_MNAME_EXTERNAL_ID) != null && !getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX))
            {
                getMediaLibrary().onCustomLoad(this);

                setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, true);
            }

            return super.getObjectList();
        }

        public static pRunnable_MediaLibrary getRunnableMediaLibrary(pMediaDocumentGroup p_doc)
        {
            if (p_doc == null)
            {
                return null;
            }

            // A running transaction is attached under a "tmp." key, so it is never read from the
            // stored properties.
            Object i_obj = p_doc.getValue("tmp.transaction");

            if (i_obj instanceof pRunnable_MediaLibrary)
            {
                return (pRunnable_MediaLibrary) i_obj;
            }

            return null;
        }

        public static void reportCreatedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportCreatedObject(p_group);
            }
        }

        public static void reportUpdatedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportUpdatedObject(p_group);
            }
        }

        public static void reportRemovedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportRemovedObject(p_group);
            }
        }

        public Comparator<? super Object> getListComparator()
        {
            return null;
        }

        public File getFile()
        {
            String i_file = m_parent.getProperty(getID(), "file");
            // A missing or invalid "file" property yields null. getResolvedFile also yields null
            // when the resolved path does not exist.
            if (pString.isValid(i_file))
            {
                return new File(i_file);
            }

            return null;
        }

        public File getResolvedFile()
        {
            File i_file = getFile();
            if(i_file != null)
            {
                i_file = pFileUtil.resolveFile(i_file);

                if(i_file.exists())
                {
                    return i_file;
                }
            }

            return null;
        }

        static
        {
            // The special cases match ordinals, so reordering or inserting constants in METADATA_TYPE
            // changes which types get them.
            for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
            {
                String i_key = i_type.getID();
                // cases are the positions of the types in the declaration order of pMediaUtil.METADATA_TYPE
                switch(i_type.ordinal())
                {
                    case 3:
                        pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class,
                                new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
                                    @Override
                                    public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
                                    {
                                        return p_object.getAdded();
                                    }
                                });
                        break;
                    case 4:
                        pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class,
                                DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
                        break;
                    case 5:
                        pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class,
                                pMediaUtil.DEFAULT_PROVIDER_ADVISORY_SIMPLELIST);
                        break;
                    case 82:
                        pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class,
                                new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
                                    @Override
                                    public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
                                    {
                                        // lastModified is exposed as a Date for this type, not as the raw long.
                                        return new Date(p_object.lastModified());
                                    }
                                });
                        break;
                    default:
                        // Only String-valued types fall through to a provider. Other value classes get nothing
                        // registered here.
                        if(i_type.getValueClass().equals(String.class))
                        {
                            pStringProviders.pStringProvider<pMediaDocumentGroup> i_sprovider = i_type.canBeListed()
                                    ? new DEFAULT_PROVIDER_STRING_LIST(i_type) : new DEFAULT_PROVIDER(i_type);
                            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, i_sprovider);
                            // The same provider instance is also registered under the library name, but only
                            // when that name differs from the ID, so one key is never registered twice.
                            if(!i_type.getLibraryName().equals(i_key))
                                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(
                                        pMediaDocumentGroup.class, i_sprovider);
                        }
                        break;
                }
            }

            pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroup.class,
                    DEFAULT_PROVIDER_STRING_NAME);
            pObjectProviders.getDefaultInstance("metadata.parents").addObjectProvider(pMediaDocumentGroup.class,
                    new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
                        @Override
                        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
                        {
                            return p_object.getParents();
                        }
                    });

            for(String i_prop : pMediaLibraryConstants.PROPS_ITEM)
                pStringProviders.getDefaultInstance(i_prop, false).addStringProvider(pMediaDocumentGroup.class,
                        DEFAULT_PROVIDER_STRING_GETVALUE);

            for(String i_name : pMediaUtil.MNAME_NOTYPE)
                pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroup.class,
                        DEFAULT_PROVIDER_STRING_GETVALUE);

            pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroup.class,
                    DEFAULT_PROVIDER_THUMBNAIL_FILE);

            pStringProviders.getDefaultInstance("properties.content.summary", false).addStringProvider(
                    pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
                        {
                            return pMediaLibrary.contentSummary(p_object);
                        }
                    });
            pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(
                    pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
                        {
                            return "Added";
                        }
                    });
            pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(
                    pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
                        {
                            return "Updated";
                        }
                    });
            pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(
                    pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
                        {
                            return "Played";
                        }
                    });

            // Both indices are reserved once, at class initialization, after all providers are
            // registered. Their relative order is fixed: loading, then custom-loaded.
            FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
            FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
        }

        public pMediaDocumentGroup(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id)
        {
            this(p_list, p_docs, p_key, p_id, true);
        }

        public pMediaDocumentGroup(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key,
            String p_id, boolean p_load)
        {
            // When p_id is null the ID comes from p_list.getNextID(p_key), so a null list is only
            // workable together with an explicit ID.
            super(p_id == null ? pString.toString(p_list.getNextID(p_key)) : p_id);
            putValue("thumbnail.uri.resolve", "true");

            m_parent = p_list;
            m_docs = p_docs;
            m_key = p_key;

            // With no parent list the group skips date seeding, loading and the comparable-string pass,
            // and keeps only its ID and the thumbnail flag.
            if(m_parent == null) return;
            Date i_date = null;
            // A stored added date that is missing or not positive is replaced by the parent list's
            // lastModified. A positive stored value is never overwritten.
            if(0L >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added")))
        m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
            // The updated date follows the same rule as the added date, so a new group starts with both
            // dates equal to the list's lastModified.
            if(0L >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated")))
        m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));

            // Loading must run before the comparable-string pass below, so the derived values come from
            // the loaded metadata.
            if(p_load) load();

            // Each source key in COMPARABLE_STRING_IDS_MAP gets its comparable form stored under the
            // mapped name. A missing source value is passed on as null, not as an empty string.
            for(CharSequence i_key : pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet())
        putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString
            .valueOf(getValue(i_key), null)));

        }

        public void changeMetadata(String[] p_values)
        {
            // The metadata file sits under info/<listID>/ in the library folder. The name is lowercased
            // first, so names that differ only in case map to the same file.
            File i_file = new File(getMediaLibrary().getFolder(), "info/" + getListID() + '/'
        + pFilenameUtil.toFilename(getName().toLowerCase()));
            // Failures are printed and reported to the library's error handler instead of being thrown,
            // and updated() still runs afterwards.
            try
            {
                pMetadataConfig.setMetadata(i_file, p_values);
            } catch(Throwable ex)
            {
                ex.printStackTrace();
                getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg",
                        new Object[] { this, i_file });
            }
            updated();
        }

        public pSwingObject getMetaData()
        {
            // The metadata object is created on the first call and the same instance is returned after
            // that.
            return m_data_metadata == null ? (m_data_metadata = new pSimpleSwingObject()) : m_data_metadata;
        }

        /**
         * Renders a group as one '|'-joined string of the distinct canonical tokens found across
         * its documents' values, e.g. "b|a", "a", "c" gives "a|b|c".
         */
        public static class DEFAULT_PROVIDER_STRING_LIST extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup>
        {
            /**
             * Per-thread scratch buffers spare an allocation on each call. Their contents are only
             * valid until the next call on the same thread, so nothing may hold them across a
             * nested call to this provider.
             */
            private static final ThreadLocal<ArrayList<String>> m_data_strings = new ThreadLocal<ArrayList<String>>()
            {

                @Override
                protected ArrayList<String> initialValue()
                {
                    return new ArrayList<String>(32);
                }
            };

            private static final ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder>()
            {

                @Override
                protected StringBuilder initialValue()
                {
                    return new StringBuilder(256);
                }
            };

            /**
             * Holds the tokenizer's read position between nextToken calls.
             */
            private static final ThreadLocal<int[]> m_data_parser = new ThreadLocal<int[]>()
            {

                @Override
                protected int[] initialValue()
                {
                    return new int[1];
                }
            };

            public DEFAULT_PROVIDER_STRING_LIST(pMediaUtil.METADATA_TYPE p_type)
            {
                super(p_type);
            }

            private void add(ArrayList<String> i_results, final String i_token)
            {
                // Every other type keeps duplicates here, because toString(ArrayList) sorts and
                // then collapses adjacent equal entries.
                switch (getType())
                {
                default:
                    i_results.add(i_token);
                    break;

                case ACTORS: // this type keeps no duplicates
                    if (!i_results.contains(i_token))
                    {
                        i_results.add(i_token);
                    }
                    break;
                }
            }

            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocumentGroup p_object)
            {
                // Case 0 and case 1 are handled apart so that an empty group or a single document
                // needs no buffers or merging.
                switch (p_object.size())
                {
                case 0:
                    return "";

                default:
                {
                    // i_first holds the only token seen while all tokens so far are equal. The
                    // list is taken only once a second, different token appears, so a uniform
                    // group returns that token without touching the list.
                    String i_first = null;
                    String i_previous_value = null;
                    final int[] i_data = m_data_parser.get();
                    ArrayList<String> i_results = null;

                    for (final Object i_obj : p_object.getObjectList())
                    {
                        final String i_value = p_parent.toString(i_obj);

                        // Null values are ignored. Skipping a value equal to the previous one only
                        // saves work on adjacent repeats; the real deduplication happens later.
                        if ((i_value != null) && ((i_previous_value == null) || !i_value.equals(i_previous_value)))
                        {
                            String i_token = null;

                            // The position is reset so each value is scanned from its start.
                            i_data[0] = 0;
                            while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null)
                            {
                                // Tokens are compared after canonicalizing, so spellings that
                                // canonicalize alike count as one.
                                i_token = getType().canonicalize(i_token);
                                if (i_results == null)
                                {
                                    if (i_first != null)
                                    {
                                        if (!i_first.equals(i_token))
                                        {
                                            i_results = m_data_strings.get();
                                            i_results.clear();
                                            i_results.add(i_first);
                                            i_results.add(i_token);
                                            i_first = null;
                                        }
                                    }
                                    else
                                    {
                                        i_first = i_token;
                                    }
                                }
                                else
                                {
                                    add(i_results, i_token);
                                }
                            }

                            i_previous_value = i_value;
                        }
                    }

                    // Reached when every token was equal. If no value gave a token, both i_first
                    // and i_results are null, and the call below returns "".
                    if (i_first != null)
                    {
                        return i_first;
                    }

                    // For the default type, tokens b, a, a, c sort to a, a, b, c and come out as
                    // "a|b|c". Type 3 drops the repeat on add and keeps "b|a|c".
                    return toString(i_results);
                }

                case 1:
                {
                    final String i_value = p_parent.toString(p_object.getObjectList()[0]);

                    if (pString.isValid(i_value))
                    {
                        // A value without '|' skips tokenizing and is canonicalized whole at the
                        // end.
                        if (i_value.indexOf('|') >= 0)
                        {
                            String i_first = null;
                            ArrayList<String> i_results = null;
                            String i_token = null;
                            final int[] i_data = m_data_parser.get();

                            i_data[0] = 0;
                            while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null)
                            {
                                i_token = getType().canonicalize(i_token);

                                if (i_results == null)
                                {
                                    if (i_first != null)
                                    {
                                        if (!i_first.equals(i_token))
                                        {
                                            i_results = m_data_strings.get();
                                            i_results.clear();
                                            i_results.add(i_first);
                                            i_results.add(i_token);
                                            i_first = null;
                                        }
                                    }
                                    else
                                    {
                                        i_first = i_token;
                                    }
                                }
                                else
                                {
                                    add(i_results, i_token);
                                }
                            }

                            if (i_first != null)
                            {
                                return i_first;
                            }

                            return toString(i_results);
                        }
                    }
                    else
                    {
                        return "";
                    }

                    return getType().canonicalize(i_value);
                }
                }
            }

            /**
             * Joins the collected tokens with '|'. A null or empty list gives "", and a single
             * entry is returned as is.
             */
            private String toString(final ArrayList<String> p_list)
            {
                if (p_list == null)
                {
                    return "";
                }

                switch (p_list.size())
                {
                case 0:
                    return "";

                case 1:
                    return p_list.get(0);

                default:
                    switch (getType())
                    {
                    default:
                        // Sorting places equal tokens next to each other, which lets the loop
                        // below drop repeats by comparing each item only with the one before it.
                        Collections.sort(p_list);
                        break;

                    case ACTORS: // keeps the original order
                        break;
                    }

                    final StringBuilder i_sbuilder = m_data_sbuilder.get();

                    i_sbuilder.setLength(0);

                    final int i_len = p_list.size();
                    String i_previous = null;

                    for (int i = 0; i < i_len; i++)
                    {
                        final String i_item = p_list.get(i);

                        // Collapses runs of equal items. For type 3 the list is already free of
                        // repeats.
                        if ((i_previous == null) || !i_item.equals(i_previous))
                        {
                            if (i_sbuilder.length() > 0)
                            {
                                i_sbuilder.append('|');
                            }

                            i_sbuilder.append(i_item);
                            i_previous = i_item;
                        }
                    }

                    return i_sbuilder.toString();
                }
            }
        }
    }

    public static class pListBuilder {
        private ArrayList<String> i_presult;

        private pBaseStringBuilder i_sb;

        public void clear() {
            // The list is emptied but kept, so later adds reuse it.
            if (i_presult != null) {
                i_presult.clear();
            }
        }

        public void insert(final String i_value) {
            // Unlike add, insert neither trims nor skips duplicates.
            if (i_presult == null) {
                i_presult = new ArrayList<String>();
            }
            // insert at the front
            i_presult.add(0, i_value);
        }

        public void add(String i_cvalue, final String p_default) {
            // An invalid value falls back to the default. If both are invalid, nothing is added.
            if (!pString.isValid(i_cvalue)) {
                i_cvalue = p_default;
            }
            if (pString.isValid(i_cvalue)) {
                if (i_presult == null) {
                    i_presult = new ArrayList<String>();
                }
                // The value is trimmed before the duplicate check, so " a" and "a" end up as one
                // entry.
                i_cvalue = i_cvalue.trim();
                if (!i_presult.contains(i_cvalue)) {
                    i_presult.add(i_cvalue);
                }
            }
        }

        public int size() {
            return i_presult != null ? i_presult.size() : 0;
        }

        @Override
        public String toString() {
            // One builder is created on first use and reused by every later call. An empty list
            // gives "".
            return size() > 0 ? pStringList.toString(i_sb == null ? i_sb = new pBaseStringBuilder() : i_sb, i_presult, "|", true) : "";
        }

        public String toString(final String p_sep) {
            return size() > 0 ? pStringList.toString(i_sb == null ? i_sb = new pBaseStringBuilder() : i_sb, i_presult, p_sep, true) : "";
        }
    }

    /**
     * A file-backed library item whose metadata lives in its own value maps. It registers the global
     * string and object providers that resolve its fields.
     */
    public static class pMediaDocument extends pFileDocument
            implements pMediaLibrary_Object, pCloneable, pCloned, pHasMetadata, pHasLastModified, pHasAddedDate,
            pHasSequencingID {
        /**
         * Reserved once at class initialization. isObsolete and setObsolete read and set this
         * flag.
         */
        public static final int FLAG_OBSOLETE_INDEX = pFileDocument.reserveInternalFlagIndex();

        public final static pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS = new pMediaUtil.METADATA_TYPE[]
        { pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT };

        /**
         * Shared by every document through getTwins, so adding to it would change every document's
         * twins.
         */
        static public final List<pMediaDocument> OBJECTS_EMPTY_LIST = new ArrayList<pMediaDocument>(0);

        // comparators
        public static final Comparator<Object> COMPARATOR_POSISION_ASCENDING = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                // Objects that are not media documents sort as position 0. Explicit comparisons
                // are used instead of p1 - p2, which can overflow for extreme positions.
                final int p1 = o1 instanceof pMediaDocument ? ((pMediaDocument) o1).getPosition() : 0;
                final int p2 = o2 instanceof pMediaDocument ? ((pMediaDocument) o2).getPosition() : 0;
                // For positions 3 and 7 this returns -1, so 3 comes first.
                if (p1 < p2) {
                    return -1;
                }
                if (p1 > p2) {
                    return 1;
                }
                return 0;
            }
        };

        public static final Comparator<Object> COMPARATOR_POSISION_DESCENDING = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                final int p1 = o1 instanceof pMediaDocument ? ((pMediaDocument) o1).getPosition() : 0;
                final int p2 = o2 instanceof pMediaDocument ? ((pMediaDocument) o2).getPosition() : 0;
                // This is the reverse of the ascending order, so positions 3 and 7 give 1 and 7
                // comes first.
                if (p1 < p2) {
                    return 1;
                }
                if (p1 > p2) {
                    return -1;
                }
                return 0;
            }
        };

        public static final pStringProviders.pStringProvider<pMediaDocument> DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocument>() {
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocument p_object) {
                return pString.valueOf(p_object.getValue(p_parent.getID()), "");
            };

        };

        public static final pObjectProviders.pObjectProvider<pMediaDocument> DEFAULT_PROVIDER_IMAGE_FILE = new pObjectProviders.pObjectProvider<pMediaDocument>() {
            @Override
            public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final pMediaDocument p_doc) {
                // A document that belongs to no list gets no image, not even the default
                // thumbnail.
                return p_doc.m_data_parent_list != null ? getImage(p_doc) : null;
            };

            private File getImage(final pMediaDocument p_doc) {
                final String i_artwork = p_doc.getProperty("metadata.artwork");
                // An artwork path in the metadata wins; otherwise the default thumbnail file is
                // used.
                return pString.isValid(i_artwork) ? new File(i_artwork) : p_doc.getDefaultThumbnailFile();
            };
        };

        /**
         * Registers a provider for every metadata type in the global registries, keyed by
         * pMediaDocument.class. String-valued types get a string provider and all other types get an
         * object provider. This runs once, when the class is initialized, before any document exists.
         */
        static
        {
            for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
            {
                String i_key = i_type.getID();
                if (i_type.getValueClass().equals(String.class))
                {
                    pMediaUtil.pAbstractProvider_String<pMediaDocument> i_provider = null;
                    switch(i_type)
                    {
                        case ALPHABETICAL:
                            i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
                            {
                                @Override
                                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                                {
                                    // Reads the value under the calling provider's ID, not this type's ID. It works
                                    // without a parent list and shows "none" when the value is absent.
                                    return pString.valueOf(p_doc.getValue(p_parent.getID()), "none");
                                }
                            };
                            break;
                        case YEAR:
                            i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
                            {
                                @Override
                                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                                {
                                    // A document that is not in a parent list yields an empty string here rather
                                    // than null.
                                    if (p_doc.m_data_parent_list != null)
                                    {
                                        String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                                        if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                        // If the year is missing or unknown but a purchase account resolves, the
                                        // document is grouped under "iTunes". Otherwise it falls back to the
                                        // unknown-album name.
                                        String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(p_doc);
                                        if (pString.isValid(i_pac))
                                        {
                                            return "iTunes";
                                        }
                                        return pMediaLibraryConstants.ALBUM_NAME_UNKNOWN;
                                    }
                                    return "";
                                }
                            };
                            break;
                        case RATING_TOMATO:
                        {
                            i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
                            {
                                @Override
                                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                                {
                                    if (p_doc.m_data_parent_list != null)
                                    {
                                        String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                                        if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                        i_result = getType().canonicalize(p_doc.getProperty("metadata.rating.library"));
                                        // This fallback only checks for null and UNKNOWN, so an empty canonical value
                                        // from the library rating is returned as it is.
                                        if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                    }
                                    return "";
                                }
                            };
                        }
                        break;
                        case TRACK_POSITION:
                        {
                            i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
                            {
                                @Override
                                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                                {
                                    if (p_doc.m_data_parent_list != null)
                                    {
                                        String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                                        if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                        // If the track position is missing, it falls back to the library track value
                                        // under the same rules as the rating fallback.
                                        i_result = getType().canonicalize(p_doc.getProperty("metadata.track.library"));
                                        if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                    }
                                    return "";
                                }
                            };
                        }
                        break;
                        default:
                        {
                            i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
                            {
                                @Override
                                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                                {
                                    if (p_doc.m_data_parent_list != null)
                                    {
                                        String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                                        if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                                        {
                                            return i_result;
                                        }
                                    }
                                    return "";
                                }
                            };
                        }
                        break;
                    }

                    if (i_provider != null)
                    {
                        i_type.getProvider().addStringProvider(pMediaDocument.class, i_provider);

                        // When the library name differs from the ID, the library name also resolves through
                        // the default string provider.
                        if (i_type.getLibraryName().equals(i_key) == false)
                        {
                            // add secondary
                            pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_STRING);
                        }
                    }
                }
                else
                {
                    pObjectProviders.pObjectProvider<pMediaDocument> i_provider = null;
                    switch(i_type)
                    {
                        case DURATION:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    pDuration i_result = p_object.getMetadata().getDuration();
                                    if (i_result != null)
                                    {
                                        return i_result;
                                    }
                                    // If there is no duration, this returns the pObject.NULL marker, not Java null.
                                    return pObject.NULL;
                                }
                            };
                            break;
                        case DIMENSION:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    return p_object.getMetadata().getDimension();
                                }
                            };
                            break;
                        case ADDED:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    return p_object.getAdded();
                                }
                            };
                            break;
                        case POSITION:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    return p_object.getPosition();
                                }
                            };
                            break;
                        case PLAY_LASTDATE:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    Date i_result = p_object.getPlayLastDate(null);
                                    if (i_result != null)
                                    {
                                        return i_result;
                                    }
                                    return pObject.NULL;
                                }
                            };
                            break;
                        case PLAY_COUNT:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    return p_object.getPlayCount(null);
                                }
                            };
                            break;
                        default:
                            i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
                            {
                                @Override
                                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                                {
                                    // Non-string types without a case above always resolve to pObject.NULL for media
                                    // documents.
                                    return pObject.NULL;
                                }
                            };
                            break;
                    }
                    i_type.getObjectProvider().addObjectProvider(pMediaDocument.class, i_provider);
                }
            }


            // Names without a metadata type resolve through the default string provider.
            for (String i_name : pMediaUtil.MNAME_NOTYPE)
            {
                pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_STRING);
            }


            pMediaUtil.pAbstractProvider_String<pMediaDocument> i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(pMediaUtil.METADATA_TYPE.DESCRIPTION)
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                    if (p_doc.m_data_parent_list != null)
                    {
                        // Looks up a per-language property in the parent list. For a default language of "fr",
                        // the key is the type ID followed by ".fr". Locale.getLanguage never returns null, so
                        // the null check always passes.
                        Locale i_locale = Locale.getDefault();
                        String i_lang = i_locale.getLanguage();
                        if (i_lang != null)
                        {
                            String i_result = p_doc.m_data_parent_list.getProperty(p_doc.getID(), pStringUtil.concat(getType().getID(), ".", i_lang));
                            if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                            {
                                return i_result;
                            }
                        }
                    }
                    // Returns null, not an empty string, when there is no parent list or no usable value.
                    return null;
                }
            };

            pStringProviders.getDefaultInstance("metadata.description", false).addStringProvider(pMediaDocument.class, i_provider);

            pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
                {
                    return p_object.getName();
                }
            });

            // The thumbnail file resolves through the default image-file provider.
            pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_IMAGE_FILE);

            pObjectProviders.getDefaultInstance("metadata.artworks").addObjectProvider(pMediaDocument.class, new pObjectProviders.pObjectProvider<pMediaDocument>()
            {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                    return p_object.getArtworks();
                }
            });

            // Documents use fixed labels for the created, updated and accessed dates.
            pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
                {
                    return "Added";
                }
            });

            pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
                {
                    return "Updated";
                }
            });

            pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
                {
                    return "Played";
                }
            });

            pStringProviders.getDefaultInstance("metadata.thumbnail.uri", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
            {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
                {
                    File i_file = p_object.getDefaultThumbnailFile();
                    // Objects.toString turns a null argument into the text "null", so this provider never
                    // returns Java null.
                    return Objects.toString(i_file != null ? pURIUtil.toURI(i_file) : null);
                }
            });
        }

        /**
         * Starts at the creation time and is refreshed by updated().
         */
        private long m_lastModified = System.currentTimeMillis();

        /**
         * Most methods dereference this without a null check. Only getDefaultThumbnailFile
         * tolerates it being null.
         */
        public pMediaDocumentList m_data_parent_list;

        /**
         * The metadata of this document. A change marks the document and its list as updated;
         * dimension and duration are read from the list when they are not set, and the file is
         * the document's resolved file.
         */
        private pBaseMetadataImpl m_data_metadata = new pBaseMetadataImpl() {
            // The timestamp and the owner touch happen even while initializing. Property events
            // and the list's changed flag only happen afterwards.
            @Override
            protected void onValueChanged(final String p_key, final Object p_new, final Object p_old) {
                m_lastModified = System.currentTimeMillis();
                if (m_data_parent_list != null) {
                    if (m_data_parent_list.getMediaLibrary() != null) {
                        m_data_parent_list.getMediaLibrary().updated(); // mark library as updated
                    }
                }
                if (pMediaDocument.this.isInitializing()) {
                    return; // nothing to do here
                }
                // update properties also
                pMediaDocument.this.firePropertyChange(p_key, p_old, p_new);
                if (m_data_parent_list != null) {
                    m_data_parent_list.updated(pMediaDocument.this);
                }
            }

            @Override
            public Dimension getDimension() {
                if (pMediaDocument.this.getCloneRoot() != null)
                    return ((pMediaLibrary.pMediaDocument) pMediaDocument.this.getCloneRoot()).getMetadata().getDimension();
                if (super.getDimension() == null) {
                    final String i_dim = m_data_parent_list.getProperty(pMediaDocument.this.getID(), "metadata.dimension");
                    if (pString.isValid(i_dim) == true)
                        setDimension(pDimensionUtil.parse(i_dim));
                }
                return super.getDimension();
            }

            @Override
            public pDuration getDuration() {
                if (pMediaDocument.this.getCloneRoot() != null)
                    return ((pMediaLibrary.pMediaDocument) pMediaDocument.this.getCloneRoot()).getMetadata().getDuration();
                if (super.getDuration() == null) {
                    final String i_duration = m_data_parent_list.getProperty(pMediaDocument.this.getID(), "metadata.length");
                    if (pString.isValid(i_duration) == true)
                        setDuration(pDuration.getInstance(i_duration));
                }
                return super.getDuration();
            }

            @Override
            public File getFile() {
                return pMediaDocument.this.getResolvedFile();
            }
        };

        /**
         * Filled by the static block below. It maps each comparable ID, and its library name where
         * that differs, to the key that holds the comparable string. The constructor reads it, so it
         * must be complete before any document is built.
         */
        public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.pHashMap_CharSequence<String>();

        static
        {
            for (pMediaUtil.METADATA_TYPE i_type : COMPARABLE_STRING_IDS)
            {
                COMPARABLE_STRING_IDS_MAP.put(i_type.getID(), i_type.getCompID());
                if (i_type.getLibraryName().equals(i_type.getID()) == false)
                {
                    COMPARABLE_STRING_IDS_MAP.put(i_type.getLibraryName(), i_type.getCompLibraryName());
                }
            }
        }

        /**
         * -1 means the added time has not been loaded or set yet.
         */
        private long m_added = -1L;

        @Override
        public final long getAdded()
        {
            // A clone always reports the added time of its clone root and never its own m_added.
            if (getCloneRoot() != null)
            {
                return ((pMediaDocument)getCloneRoot()).getAdded();
            }
            return m_added;
        }

        /**
         * The lock is the document's File object, not the document. The remove method above locks the
         * document instead.
         */
        private Object getDataLock()
        {
            return getFile();
        }

        public pMediaDocument(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
        {
            this(p_parent, p_file, p_id, true);
        }

        public pMediaDocument(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id, boolean p_check_video)
        {
            // Fields such as m_data_metadata and m_data_parent_list get their values only after this
            // super call returns. Anything the superclass constructor reaches through this object sees
            // them as null.
            super(p_id, p_file, null);

            putValue("thumbnail.uri.resolve", true);
            putValue("file.resolve", true);

            m_data_parent_list = p_parent;

            // Only sets the video flag to true, never to false. Movie files, URL documents, DVD folders
            // and Blu-ray folders are checked in that order.
            if (p_check_video == true)
            {
                if (pMovieFileDocumentType.getDefaultInstance().accept(p_file))
                {
                    getMetadata().setHasVideo(true);
                }
                else if (pURLFileDocumentType.getDefaultInstance().accept(p_file))
                {
                    getMetadata().setHasVideo(true);
                }
                else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
                {
                    getMetadata().setHasVideo(true);
                }
                else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
                {
                    getMetadata().setHasVideo(true);
                }
            }

            // Fills in the comparable-string values from the title values present at construction. For
            // example, a value under TITLE is stored again under TITLE's comparison ID. This constructor
            // does not recompute them for values set later.
            for (CharSequence i_key : COMPARABLE_STRING_IDS_MAP.keySet())
            {
                putValue(COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
            }
        }

        @Override
        public int hashCode()
        {
            // The list ID is part of the hash, so the same object hashes differently in different lists.
            return pCharSequenceUtil.hashCode(getObject().hashCode(), getListID());
        }

        @Override
        public String getSequencingID()
        {
            // For example, library "lib", list "movies" and ID "42" give "lib-movies-42".
            return pStringUtil.concat(getMediaLibrary().getID(), "-", getListID(), "-", getID());
        }

        @Override
        public String getName()
        {
            // If "name" is missing or not valid, the file name is used.
            String i_value = pString.valueOf(getValue("name"), null);
            if (pString.isValid(i_value) == false)
            {
                return getFile().getName();
            }
            return i_value;
        }

        public boolean isAppleStoreMovie()
        {
            // Only movies and TV episodes qualify, and only when a purchase account resolves to a valid
            // string.
            if ((this instanceof pMovies_Media) || (this instanceof pTVShows_Episode))
            {
                return pString.isValid(pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(this));
            }
            return false;
        }

        @Override
        public void dispose()
        {
            // The image handler is disposed and its slot cleared before the superclass is disposed. A
            // later getArtworks call then builds a new handler.
            pHandler_ObjectImages i_handler = getImageHandler();
            if (i_handler != null)
            {
                i_handler.dispose();
            }
            putValue("internal.handler.images", null);
            super.dispose();
        }

        @Override
        public void updated()
        {
            // Marks the change time and drops the temp values so they are derived again.
            m_lastModified = System.currentTimeMillis();

            clearTempValues();
        }

        public boolean isPrivate()
        {
            return pBooleanUtil.convert(getValue("metadata.library.private"), false);
        }

        public String getOwners()
        {
            return pString.valueOf(getValue("metadata.library.owner"), null);
        }

        public long lastModified()
        {
            return m_lastModified;
        }

        @Override
        public pMetadata getMetadata()
        {
            return m_data_metadata;
        }

        private pHandler_ObjectImages getImageHandler()
        {
            Object i_obj = getValue("internal.handler.images");
            return i_obj instanceof pHandler_ObjectImages ? (pHandler_ObjectImages)i_obj : null;
        }

        private pSimpleList getArtworks()
        {
            pHandler_ObjectImages i_handler = getImageHandler();
            // Creates the image handler on first use and keeps it under an internal key.
            if (i_handler == null)
            {
                putValue("internal.handler.images", i_handler = new pHandler_ObjectImages(this));
            }
            return i_handler.getImages();
        }

        public boolean hasAudio()
        {
            return false;
        }

        public boolean hasMusic()
        {
            return false;
        }

        public int getPosition()
        {
            // The position is stored as a string. The result is -1 when it is absent or cannot be
            // converted.
            return pIntegerUtil.convert(getValue("internal.position") , -1);
        }

        public void setPosition(int p_position)
        {
            putValue("internal.position", pString.toString(p_position));
        }

        @Override
        public File getDefaultBackdropFile()
        {
            File i_file = null;
            // The default file is created once under the data lock and then reused while the cached
            // value stays in place. Later changes to the list ID or ID are not reflected in it.
            synchronized (getDataLock())
            {
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = i_obj instanceof File ? (File)i_obj : null;
                if (i_file == null)
                {
                    putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("backdrop/", getListID(), getID())));
                }
            }
            return i_file;
        }

        @Override
        public File getDefaultImageFile()
        {
            File i_file = null;
            synchronized (getDataLock())
            {
                Object i_obj = getValue("internal.file.default.image");
                i_file = i_obj instanceof File ? (File)i_obj : null;
                if (i_file == null)
                {
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("image/", getListID(), getID())));
                }
            }
            return i_file;
        }

        @Override
        public File getDefaultPosterFile()
        {
            File i_file = null;
            synchronized (getDataLock())
            {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = i_obj instanceof File ? (File)i_obj : null;
                if (i_file == null)
                {
                    putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("poster/", getListID(), getID())));
                }
            }
            return i_file;
        }

        @Override
        public File getDefaultScreenshotFile()
        {
            File i_file = null;
            synchronized (getDataLock())
            {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = i_obj instanceof File ? (File)i_obj : null;
                if (i_file == null)
                {
                    putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("screenshot/", getListID(), getID())));
                }
            }
            return i_file;
        }

        @Override
        public File getDefaultBannerFile()
        {
            File i_file = null;
            synchronized (getDataLock())
            {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = i_obj instanceof File ? (File)i_obj : null;
                if (i_file == null)
                {
                    putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("banner/", getListID(), getID())));
                }
            }
            return i_file;
        }

        @Override
        public File[] getDefaultImageFiles()
        {
            // The order is always backdrop, image, poster, screenshot, banner.
            return new File[]
            { getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile() };
        }

        @Override
        public void notityUpdatedInParentList()
        {
            // Requires a parent list. With none, this throws a NullPointerException.
            m_data_parent_list.m_medias.updated(this);
        }

        /**
         * Number of pending duplicate marks, never below zero.
         */
        private int m_duplicated = 0;

        /**
         * A non-positive time reloads the value from the "metadata.added" property instead of
         * setting it. A missing or unparsable property leaves m_added unchanged. A positive time
         * is both stored and persisted.
         */
        public void setAdded(long p_time) {
            if (p_time <= 0L) {
                String i_value = m_data_parent_list.getProperty(this.getID(), "metadata.added");
                if(i_value != null) {
                    try {
                        m_added = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                    }
                    catch (final NumberFormatException ex) {}
                }
            }
            else {
                m_data_parent_list.setProperty(this.getID(), "metadata.added", pString.toString(p_time));
                m_added = p_time;
            }
        }

        /**
         * Clones forward to their root so play data is read and written on one object only.
         */
        public Date getPlayLastDate(final String p_username) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayLastDate(p_username);
            }
            synchronized (this.getDataLock()) {
                return this.getPlayLastDateImpl().getAsDate(p_username);
            }
        }

        public long getPlayLastTime(final String p_username) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayLastTime(p_username);
            }
            synchronized (this.getDataLock()) {
                return this.getPlayLastDateImpl().get(p_username);
            }
        }

        public void setPlayLastDate(final String p_username) {
            if (this.getCloneRoot() != null) ((pMediaDocument) this.getCloneRoot()).setPlayLastDate(p_username);
            else synchronized (this.getDataLock()) {
                final long i_now = System.currentTimeMillis();
                this.getPlayLastDateImpl().update(p_username, i_now);
                this.changeMetadata("metadata.played", pPlayLastDate.toString(p_username, i_now));
            }
        }

        /**
         * Parses "metadata.played" once and caches it under "played". All shown callers hold the
         * data lock while calling it.
         */
        private pPlayLastDate getPlayLastDateImpl() {
            Object i_ratings = this.getValue("played");
            if (!(i_ratings instanceof pPlayLastDate)) {
                this.putValue("played", i_ratings = new pPlayLastDate(m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
            }
            return (pPlayLastDate) i_ratings;
        }

        /**
         * Uses the same user or fragment key format that playingUpdated writes.
         */
        public long getPlayedUntil(final String p_username, final File p_file) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayedUntil(p_username, p_file);
            }
          {
            final Object i_fragment = this.getFragment();
            if (i_fragment instanceof pFragmentPosition) return pMetadataConfig.getStartTime(p_file, pStringUtil.concat(pStringUtil.concat(p_username, "-", ((pFragmentPosition) i_fragment).getStartPosition()), "-", ((pFragmentPosition) i_fragment).getEndPosition()));
            else return pMetadataConfig.getStartTime(p_file, p_username);
          }
        }

        public long getPlayCount(final String p_username) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayCount(p_username);
            }
            synchronized (this.getDataLock()) {
                return this.getPlayCountImpl().get(p_username);
            }
        }

        /**
         * Parses "metadata.played.count" once and caches the result under "playcount". Shown
         * callers hold the data lock.
         */
        private pPlayCount getPlayCountImpl() {
            Object i_ratings = this.getValue("playcount");
            if (!(i_ratings instanceof pPlayCount)) {
                this.putValue("playcount", i_ratings = new pPlayCount(m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
            }
            return (pPlayCount) i_ratings;
        }

        /**
         * The asynchronous path starts a new thread per call. Both paths also update twins.
         */
        public void playing(final String p_user, final boolean p_async) {
            if (p_async)
                new Thread(new pSwingUtil.pRunnable(new Object[] { p_user }) {

                    @Override
                    public void run() {
                        pMediaDocument.this.playingImpl((String) getData()[0], true);
                    }
                }).start();
            else this.playingImpl(p_user, true);
        }

        /**
         * Records history first, then bumps the count and last-play time under the data lock. It
         * persists both to the parent list and saves, then writes the play metadata. Listeners of
         * "metadata.played" receive only this user's entry, not the whole serialized value.
         */
        final void playingImpl(final String p_user, final boolean p_twins) {
            this.addToHistory(p_user, true, 0);
            pPlayCount i_play_count = null;
            pPlayLastDate i_played = null;
            synchronized (this.getDataLock()) {
                i_play_count = this.getPlayCountImpl();
                i_play_count.incr(p_user);
                i_played = this.getPlayLastDateImpl();
                i_played.update(p_user, System.currentTimeMillis());
            }
            final String s_played = i_played.toString();
            final String s_play_count = i_play_count.toString();
            m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
            m_data_parent_list.firePropertyChange("metadata.played", this.getID(), i_played.toString(p_user));
            m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
            m_data_parent_list.save();
            this.changeMetadataPlayCount(s_played, s_play_count);
            if (p_twins) {
                // Twins are called with p_twins false, so propagation stops after one level and a
                // twin never plays back into this document.
                for (final pMediaDocument i_twin : this.getTwins()) i_twin.playingImpl(p_user, false);
            }
        }

        /**
         * History is always logged. When play-count saving is switched off in the library's user
         * properties, the played-until write, the twin updates and setPlayLastDate are all
         * skipped.
         */
        public void playingUpdated(final String p_user, final long p_time, final boolean p_twins) {
            this.addToHistory(p_user, false, p_time);
        {
          // return immediately if metadata save is configured off
            if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(this.getMediaLibrary().getUserProperties())) {
                return;
            }
            final Object i_fragment = this.getFragment();
            // The key is the user name, or for a fragment the user, start and end positions joined
            // by "-" (user "u1", positions 10 and 20 give "u1-10-20"). Negative times are stored
            // as 0.
            final String i_value = pPlayedUntil.toString(i_fragment instanceof pFragmentPosition ? pStringUtil.concat(pStringUtil.concat(p_user, "-", ((pFragmentPosition) i_fragment).getStartPosition()), "-", ((pFragmentPosition) i_fragment).getEndPosition()) : p_user, Math.max(0, p_time));
            this.changeMetadata("metadata.played.until", i_value);
            // Listeners get a value keyed by the user alone, even when the stored value used a
            // fragment key.
            m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), pPlayedUntil.toString(p_user, Math.max(0, p_time)));
            if (p_twins) {
                // Twins receive the value string already built here, so they store this document's
                // fragment key rather than building their own.
                for (final pMediaDocument i_twin : this.getTwins()) i_twin.playingUpdatedTwin(p_user, p_time, i_value);
            }
        }
          {
            this.setPlayLastDate(p_user);
          }
        }

        /**
         * Unlike playingUpdated, this ignores the play-count save setting, does not update the
         * last-play date, and fires the full stored value.
         */
        private void playingUpdatedTwin(final String p_user, final long p_time, final String p_value) {
            this.addToHistory(p_user, false, p_time);
            this.changeMetadata("metadata.played.until", p_value);
            m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), p_value);
        }

        private void addToHistory(final String p_user, final boolean p_start, final long p_time) {

            // Produces a line such as "start: /media/a.mkv: 0 ms". The document's file must be
            // set.
            this.getMediaLibrary().addToHistory(p_user, p_start ? "start: " : "stop: ", this.getFile().getAbsolutePath(), ": ", pString.toString(p_time), " ms");
        }

        /**
         * Counters are reset under the lock and persisted the same way as in playingImpl. Each
         * twin is reset once, without passing the reset on to its own twins.
         */
        public void resetPlays(final String p_user) {
            this.resetPlaysImpl(p_user, true);
        }

        private void resetPlaysImpl(final String p_user, final boolean p_twins) {
            {
              {
                pPlayCount i_play_count = null;
                pPlayLastDate i_played = null;
                synchronized (this.getDataLock()) {
                    i_play_count = this.getPlayCountImpl();
                    i_play_count.reset(p_user);
                    i_played = this.getPlayLastDateImpl();
                    i_played.reset(p_user);
                }
                final String s_played = i_played.toString();
                final String s_play_count = i_play_count.toString();
                m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
                m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
                m_data_parent_list.save();
                this.changeMetadataPlayCount(s_played, s_play_count);
                if (p_twins) for (final pMediaDocument i_twin : this.getTwins()) i_twin.resetPlaysImpl(p_user, false);
              }
            }
        }

        /**
         * Same lazy load as getUserRatings, done inline under the lock.
         */
        public int getUserRating(final String p_user) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getUserRating(p_user);
            }
            synchronized (this.getDataLock()) {
                Object i_ratings = this.getValue("ratings");
                if (!(i_ratings instanceof pUserRatings)) {
                    this.putValue("ratings", i_ratings = new pUserRatings(m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
                }
                return ((pUserRatings) i_ratings).get(p_user);
            }
        }

        /**
         * Parses "metadata.rating" once and caches it under "ratings". Callers hold the data lock.
         */
        private pUserRatings getUserRatings() {
            Object i_ratings = this.getValue("ratings");
            if (!(i_ratings instanceof pUserRatings)) {
                this.putValue("ratings", i_ratings = new pUserRatings(m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
            }
            return (pUserRatings) i_ratings;
        }

        /**
         * Negative ratings are ignored, but 0 is stored. A clone forwards to its root, and the
         * root is the one that persists, fires and updates twins.
         */
        public void setUserRating(final String p_user, final int p_value) {
            this.setUserRatingImpl(p_user, p_value, true);
        }

        private void setUserRatingImpl(final String p_user, final int p_value, final boolean p_twins) {
            if (p_value < 0) {
                return;
            }
            if (this.getCloneRoot() != null) {
                ((pMediaDocument) this.getCloneRoot()).setUserRatingImpl(p_user, p_value, p_twins);
                return;
            }
            pUserRatings i_ratings = null;
            String s_ratings = null;
            synchronized (this.getDataLock()) {
                i_ratings = this.getUserRatings();
                i_ratings.set(p_user, p_value);
                s_ratings = i_ratings.toString();
            }
            m_data_parent_list.setProperty(this.getID(), "metadata.rating", s_ratings);
            m_data_parent_list.save();
            this.changeMetadata(new String[] { pMediaUtil.METADATA_TYPE.RATING.getID(), s_ratings });
            this.updated();
            m_data_parent_list.firePropertyChange("metadata.rating", this.getID(), p_user);
            // Each twin applies the same rating and saves it itself, without passing it on to its own twins.
            if (p_twins) for (final pMediaDocument i_twin : this.getTwins()) i_twin.setUserRatingImpl(p_user, p_value, false);
        }

        /**
         * Gated by the same play-count save setting. Callers have already stored and saved the
         * parent list properties regardless of it.
         */
        private void changeMetadataPlayCount(final String p_date, final String p_count) {
          {
            // return immediately if metadata save is configured off
            if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(this.getMediaLibrary().getUserProperties())) {
                return;
            }
            this.changeMetadata(new String[] { pMediaUtil.METADATA_TYPE.PLAYED.getID(), p_date, pMediaUtil.METADATA_TYPE.PLAYCOUNT.getID(), p_count });
          }
        }

        /**
         * A null local value falls back to the parent list's property for this ID. Names longer
         * than four characters that start with "tmp." skip the fallback and stay purely in memory.
         */
        @Override
        public Object getValue(final CharSequence p_name) {
          {
            final Object i_result = super.getValue(p_name);
            if ((i_result == null)) {
                // values under "tmp." are never looked up in the parent list's properties
                final boolean i_default = p_name.length() <= 4
                        || !(p_name.charAt(0) == 't' && p_name.charAt(1) == 'm' && p_name.charAt(2) == 'p' && p_name.charAt(3) == '.');
                if(i_default) {
                final String i_sresult = pString.valueOf(m_data_parent_list.getProperty(this.getID(), p_name), null);
                return i_sresult;
                }
            }
            return i_result;
          }
        }

        /**
         * For year, genre, director, creator, album and artist, a comparable form of the value is
         * also cached under the matching comparable ID. This keeps the cache in step with the
         * stored property.
         */
        public final void setProperty(final CharSequence p_name, final String p_value) {
            m_data_parent_list.setProperty(this.getID(), p_name, p_value);
            final String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null) {
                this.putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public final String getProperty(final CharSequence p_name) {
            return m_data_parent_list.getProperty(this.getID(), p_name);
        }

        public final String getProperty(final CharSequence p_name, final String p_default) {
            return m_data_parent_list.getProperty(this.getID(), p_name, p_default);
        }

        /**
         * getTwins() is to be overriden to return a list of all media documents that are equal to this
         * media document except for the media library it belongs to. By default the list is empty.
         */
        public List<pMediaDocument> getTwins() {
            return OBJECTS_EMPTY_LIST;
        }

        @Override
        public pMediaLibrary getMediaLibrary() {
            return m_data_parent_list.getMediaLibrary();
        }

        @Override
        public String getListID() {
            return m_data_parent_list.getType();
        }

        @Override
        public File getDefaultThumbnailFile() {
            if (m_data_parent_list != null) {
                return m_data_parent_list.getDefaultThumbnailFile(this);
            } else {
                return null;
            }
        }

        @Override
        public boolean userCanRemove() {
            return true;
        }

        @Override
        public boolean userCanPlay() {
            return true;
        }

        @Override
        public boolean userCanRename() {
            return false;
        }

        @Override
        public boolean userCanSetMetadata() {
            return true;
        }

        @Override
        public pMediaDocumentList getParent() {
            return m_data_parent_list;
        }

        /**
         * When "metadata.tracks.file" names a file the CUE sheet type accepts, keys that belong to
         * CUE track metadata are refused.
         */
        private boolean acceptChangeMetadataImpl(final String p_type) { // eliminates CUE track metadata
            final String i_tracks_file = Objects.toString(this.getValue("metadata.tracks.file"), null);
            if (pString.isValid(i_tracks_file)) {
                if (pCUESheetFileDocumentType.getDefaultInstance().accept(new File(i_tracks_file))) {
                    if (pCUETrack.getMetadataKeys().contains(p_type)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Write errors are reported to the library's error handler, not thrown. A document without
         * a file only logs a warning. updated() runs in every case.
         */
        public void changeMetadata(final String p_type, final String p_value) {
            if (!this.acceptChangeMetadataImpl(p_type)) return;
            File i_file = this.getFile();
            if (i_file != null) {
                i_file = pFileUtil.resolveFile(i_file);
                try {
                    pMetadataConfig.setMetadata(i_file, p_type, p_value);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                    this.getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg", new Object[] { this, i_file });
                }
            } // if
            else {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ", String.valueOf(this.getName()));
                }
            }
            this.updated();
        }

        /**
         * Takes alternating id/value pairs. Unlike the single-key form, it is not filtered by
         * acceptChangeMetadataImpl.
         */
        public void changeMetadata(final String[] p_values) {
            File i_file = this.getFile();
            if (i_file != null) {
                i_file = pFileUtil.resolveFile(i_file);
                try {
                    pMetadataConfig.setMetadata(i_file, p_values);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                    this.getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg", new Object[] { this, i_file });
                }
            } // if
            else {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ", String.valueOf(this.getName()));
                }
            }
            this.updated();
        }

        public void changeMetadata(final pMediaUtil.METADATA_TYPE p_type, final String p_value) {
            this.changeMetadata(p_type.getID(), p_value);
        }

        // Folder checks, listings and file creation go through pFolderUtil
        public boolean isFileFolder(final File p_resolved) {
            return pFolderUtil.isFileFolder(p_resolved);
        }

        public String[] listFileNames(final File p_resolved) {
            return pFolderUtil.listFileNames(p_resolved);
        }

        public File createFile(final File p_resolved, final String p_name) {
            return pFolderUtil.createFile(p_resolved, p_name);
        }

        /**
         * The clone parent is the immediate source, while the root is always the first non-clone.
         * Cloning a clone therefore still points at the original. The clone keeps the same ID.
         */
        public Object createClone() throws CloneNotSupportedException {
          {
            final pMediaDocument i_doc = (pMediaDocument) super.clone();
            final Object i_clone_root = this.getCloneRoot();
            i_doc.putValue("internal.clone.parent", this);
            i_doc.putValue("internal.clone.root", i_clone_root != null ? i_clone_root : this);
            i_doc.setID(this.getID());
            return i_doc;
          }
        }

        public Object getCloneParent() {
            return this.getValue("internal.clone.parent");
        }

        public Object getCloneRoot() {
            return this.getValue("internal.clone.root");
        }

        // Static util methods
        public static boolean areDuplicates(final pMediaDocument p_doc1, final pMediaDocument p_doc2) {
            if (!p_doc1.getClass().equals(p_doc2.getClass())) {
                return false;
            }
            if (p_doc1.getMetadata().hasVideo() != p_doc2.getMetadata().hasVideo()) {
                return false;
            }
            for (final String i_key : new String[] { "metadata.title", "metadata.album", "metadata.artist" }) {
                final String i_title1 = pStringProviders.getDefaultInstance(i_key,false).toString(p_doc1);
                final String i_title2 = pStringProviders.getDefaultInstance(i_key,false).toString(p_doc2);
                if ((i_title1 == null) || (i_title2 == null) || !i_title1.equals(i_title2)) {
                    return false;
                }
            } // for
            return true;
        }

        public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocument p_doc) {
            if (p_doc == null) {
                return null;
            }
            // Kept under a "tmp." name so getValue never looks it up in the list's persisted
            // properties.
            final Object i_obj = p_doc.getValue("tmp.transaction");
            if (i_obj instanceof pRunnable_MediaLibrary) {
                return (pRunnable_MediaLibrary) i_obj;
            }
            return null;
        }

        public static void reportCreatedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportCreatedObject(p_group);
            }
        }

        public static void reportUpdatedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportUpdatedObject(p_group);
            }
        }

        public static void reportRemovedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportRemovedObject(p_group);
            }
        }

        public boolean hasDuplicates() {
            if (m_duplicated > 0) {
                return true;
            }
            return false;
        }

        /**
         * Each mark adds one, and each unmark removes one down to zero. hasDuplicates is true
         * while any mark remains.
         */
        public void setDuplicated(final boolean p_set) {
            if (p_set) {
                m_duplicated++;
            } else {
                m_duplicated = Math.max(0, m_duplicated - 1);
            }
        }

        /**
         * Returns null both when no file is set and when the resolved file does not exist on disk.
         */
        public File getResolvedFile() {
          {
            File i_file = this.getFile();
            if (i_file != null) {
                i_file = pFileUtil.resolveFile(i_file);
                if (i_file.exists()) return i_file;
            }
            return null;
          }
        }

        /**
         * Null unless the resolved file and its parent folder both exist.
         */
        public File getResolvedParentFile() {
          {
            File i_file = this.getResolvedFile();
            if (i_file != null) {
                i_file = i_file.getParentFile();
                if ((i_file != null) && (i_file.exists())) return i_file;
            }
            return null;
          }
        }

        @Override
        public String getType() {
            return "Media Document";
        }

        /**
         * Closes this document's library for the given lock owner and returns the result of
         * closeLibrary.
         */
        public int unlock(final Object p_lock_owner) {
            return pMediaLibrary.closeLibrary(this.getMediaLibrary(), p_lock_owner);
        }


        /**
         * No default value for any metadata type.
         */
        public String getDefaultStringValue(final pMediaUtil.METADATA_TYPE p_type, final File p_file) {
            return null;
        }

        /**
         * Tells whether this document has been marked "obsolete".
         */
        public boolean isObsolete() {
            return this.getInternalFlag(pMediaDocument.FLAG_OBSOLETE_INDEX);
        }

        /**
         * Marks this document as "obsolete". See method <code>isObsolete</code>.
         */
        public void setObsolete() {
            this.setInternalFlag(pMediaDocument.FLAG_OBSOLETE_INDEX,true);
        }
    }

    private class pHandler_SetImage {
        public pHandler_SetImage(){
            super();
        }

        public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final pImageURIDocument p_image_doc, final String p_uri_org) {
            // The children flag comes from the user properties, and metadata is always updated on
            // this path.
            return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
        }

        public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final pImageURIDocument p_image_doc, final String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {

            final String i_uri = p_image_doc != null ? p_image_doc.getURI().toString() : null;

            String i_v = null;
            if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Change ",p_type.getName()," for: ",p_object.toString(),": ",pExceptionUtil.safe(i_uri));

            // A null image deletes the stored file; metadata and children are changed only when
            // the download or delete succeeded.
            if((i_v = downloadImage(p_type, p_object, p_image_doc)) != null){
                if(p_change_metadata && p_type.getMNAME_URIS() != null) pMediaLibrary.this.changeMetadata(p_username, p_object, Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org), null, false, false);
                // banners and artworks are not copied to children
                if(p_image_doc != null && p_save_to_children_files) switch(p_type){
                case BANNER:
                case ARTWORK:
                     break;
                default:
                    pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
                    break;
                }
                return i_v;
            }else{
                return null;
            }
        }

        public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final File p_image_doc, final String p_uri_org) {
            return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
        }

        public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final File p_image_doc, final String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {

            String i_v = null;
            if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Change ",p_type.getName()," for: ",p_object.toString(),": ",(p_image_doc != null ? p_image_doc.getAbsolutePath() : "null"));

            if((i_v = downloadImage(p_type, p_object, p_image_doc)) != null){
                // Unlike the document variant, this one records the origin in metadata only when
                // it is a data: URI; other origins leave the metadata untouched.
                if(p_uri_org != null && p_uri_org.startsWith("data:") && p_change_metadata && p_type.getMNAME_URIS() != null) pMediaLibrary.this.changeMetadata(p_username, p_object, Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org), null, false, false);
                // banners and artworks are not copied to children
                if(p_image_doc != null && p_save_to_children_files) switch(p_type){
                case BANNER:
                case ARTWORK:
                     break;
                default:
                    pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
                    break;
                }
                return i_v;
            }else{
                return null;
            }
        }

        private Map<String,Object> getDownloadImageOptions(final File p_file) {
            // Six options are added, so the map is sized for them.
            final HashMap<String, Object> i_options = new HashMap<String,Object>(6);
            i_options.put("backup.file", getBackupFile(p_file));
            i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
            i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
            i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
            i_options.put("user.properties", getUserProperties());
            i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
            return i_options;
        }


        /**
         * Delete errors are logged and reported as false, so the caller returns no version.
         */
        private boolean deleteImage(File p_target) {
            try {
                return delete(p_target, false, false);
            } catch (Throwable ex) {
                if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to delete file: ",p_target.getAbsolutePath(),ex);
                return false;
            }
        }


        // the version is the file's last modification time
        private String updateVersion(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_file) {
            String i_v;
            // After a successful delete the file no longer exists, so lastModified() returns 0 and
            // the version becomes "0".
            i_v = pString.toString(p_file.lastModified());
            return i_v;
        }

        public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final pImageURIDocument p_img_doc) {
            File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
            boolean i_result = false;
            if(p_img_doc == null){
                i_result = deleteImage(i_target);
            }else{
                try {
                    // The downloader may return a different file than the one requested; the
                    // returned file is the one versioned and resized, and null means failure.
                    i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
                } catch (Exception ex) {
                    if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to download image",ex);
                }
            }
            if(i_result){
                final String i_v = updateVersion(p_type, p_artist, i_target);
                // Resizing runs only when an image was written, not after a delete.
                if(p_img_doc != null) resize(p_type, i_target);
                return i_v;
            }else{
                return null;
            }
        }

        public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final String p_img_uri) {
            File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
            boolean i_result = false;
            if(p_img_uri == null){
                i_result = deleteImage(i_target);
            }else{
                try {
                    i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_uri, i_target, getDownloadImageOptions(i_target))) != null;
                } catch (Exception ex) {
                    if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to download image",ex);
                }
            }
            if(i_result){
                final String i_v = updateVersion(p_type, p_artist, i_target);
                if(p_img_uri != null) resize(p_type, i_target);
                return i_v;
            }else{
                return null;
            }
        }

        public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final File p_img_doc) {
            File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
            boolean i_result = false;
            if(p_img_doc == null){
                i_result = deleteImage(i_target);
            }else{
                // Unlike the other variants, exceptions from the download are not caught here and
                // reach the caller.
                i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
            }
            if(i_result){
                final String i_v = updateVersion(p_type, p_artist, i_target);
                if(p_img_doc != null) resize(p_type, i_target);
                return i_v;
            }else{
                return null;
            }
        }

        private void resize(IMAGE_TYPE p_type, final File p_file) {
            // The file is compressed in place first; only backdrops and posters then get scaled
            // copies.
            pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file, p_file));
            switch(p_type){
            case BACKDROP:
                resize(p_file, true);
                break;
            case POSTER:
                resize(p_file, false);
                break;
            default:
                break;	
            }
        }


        /**
         * On a directory, only extensionless regular files directly inside it are processed;
         * subfolders are not entered.
         */
        private void resize(final File p_file, final boolean p_scale) {
            if(!p_file.exists()) return;
            if(p_file.isDirectory()){
                final File[] i_files = p_file.listFiles();
                if(i_files != null) for(File i_file : i_files){
                    if(pFilenameUtil.getExtension(i_file.getName()) == null && i_file.isFile()) resize(i_file, p_scale);
                }
                return;
            }
            if(p_scale){
                // Backdrops need one thumbnail folder per scaling size before the scaled files are
                // written.
                for(pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES){
                    (new File(p_file.getParentFile(), i_size.getThumbFolderName())).mkdirs();
                }
            }else{
                if(!p_file.isDirectory()) (new File(p_file.getParentFile(), "=Thumbs")).mkdirs();
            }
            try {
                tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(p_file);
            } catch (Throwable ex) {
                if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to create scaled files for: ",p_file.getAbsolutePath(),ex);
            }
        }
    }

    // Private and non-static, so each instance is tied to one enclosing pMediaLibrary.
    private class pHandler_SetMetadata {
        /**
         * Being non-static, each runnable needs an enclosing handler instance, which itself needs
         * an enclosing library.
         */
        protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary {
            public pRunnable_SetMetadata(String p_username, Object m_target, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
                // run() reads these values by position, so this order (target, values, rename,
                // replace, addvalues) must match.
                super(p_username, m_target, new Object[]{m_target, p_values, p_rename, p_replace, p_addvalues});
                setTitle("Change metadata for ".concat(m_target.toString()));
            }

            public void run() {
                try {
                    Object i_doc = getData()[0];
                    final Map<String,Object> p_values = (Map<String,Object>) getData()[1];
                    final File p_rename = (File) getData()[2];
                    final boolean p_replace = (Boolean) getData(3);
                    final boolean p_addvalues = (Boolean) getData()[4];

                    if(i_doc != null){
                        if(i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument) i_doc, p_values, p_rename, p_replace, p_addvalues); 
                        if(i_doc instanceof pMediaDocumentGroup) changeMetadataImpl(this, (pMediaDocumentGroup) i_doc, p_values, p_addvalues);
                        if(i_doc instanceof pMediaDocumentGroupGroup) changeMetadataImpl(this, (pMediaDocumentGroupGroup) i_doc, p_values, p_addvalues);
                    }

                    // The library is saved even when the target is null or matches none of the
                    // document types.
                    pMediaLibrary.this.save();

                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                } catch (Throwable ex) {
                    if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to set metadata...",ex);
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }

            /**
             * Applies p_values to one document in this order: library properties, MNAME_PRES properties,
             * the optional write into the file, artwork, renaming, re-import on a type change, and a
             * track-list refresh. p_runnable may be null. If p_addvalues is set, list values are
             * appended to the current ones instead of replacing them.
             */
            protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable,
                                                                                pMediaDocument p_doc,
                                                                                Map<String,Object> p_values,
                                                                                File p_rename,
                                                                                boolean p_replace,
                                                                                boolean p_addvalues)
            {
                // debug
                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"...");

                String i_pname;
                pMediaUtil.METADATA_TYPE i_type;
                String i_value
                    = null;

                // The type is captured before any change so that the re-import check below can compare
                // against it.
                String i_mtype
                    = pStringProviders.getDefaultInstance("metadata.type",false).toString(p_doc);

                boolean i_updated
                    = false;
                boolean i_report_done
                    = false;

                // ---------------------------------------------------------------------
                // Metadata ...
                // ---------------------------------------------------------------------

                // metadata to save
                ArrayList<String> i_metadata_to_save
                    = null;
                // for
                for (String i_pname_original : p_values.keySet())
                {
                    // i_type
                    i_type
                        = pMediaUtil.METADATA_TYPE.getType(i_pname_original);
                    if (i_type == null)
                        continue;

                    // debug
                    if (pStaticTraceImpl.isDebugEnabled())
                        pStaticTraceImpl.debug("MediaLibrary","Changing metadata for ",p_doc.toString(),"... ",i_pname_original,"...");

                    // action at once
                    i_value = Objects.toString(p_values.get(i_pname_original),null);
                    // Ratings are stored per user and need the runnable's user name. With no runnable the
                    // rating is dropped. A rating is never written as a library property or added to
                    // i_metadata_to_save.
                    if (i_type == pMediaUtil.METADATA_TYPE.RATING)
                    {
                        if (p_runnable != null)
                        {
                            int i_ivalue = pUserRatings.toInteger(i_value);
                            p_doc.setUserRating(p_runnable.getUserName(),i_ivalue);
                            i_updated = true;
                            if (! i_report_done)
                            {
                                i_report_done = true;
                                if (p_runnable != null)
                                    p_runnable.reportUpdatedObject(p_doc);
                                // The runnable stays attached while properties change and is detached only after
                                // m_medias.updated(), so anything reacting to those updates can see the
                                // transaction.
                                p_doc.putValue("tmp.transaction",p_runnable);
                            }
                        }
                        continue;
                    }

                    // prepare
                    if (! pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
                    {
                        String i_value_old = p_doc.m_data_parent_list.getProperty(p_doc.getID(),i_type.getLibraryName());
                        if ((i_value_old != null) && (i_value != null) && i_value_old.equals(i_value))
                        {
                            continue;
                        }
                    }
                    // switch(type)
                    switch(i_type)
                    {
                        case GENRES:
                        case STYLES:
                        case LABELS:
                        case NETWORKS:
                        case KEYWORDS:
                        case FILES:
                        {
                            if (p_addvalues)
                            {
                                String i_ovalue
                                    = i_type.getProvider().toString(p_doc);
                                if (pString.isValid(i_ovalue))
                                    i_value = pStringUtil.concat(i_ovalue,"|",i_value);
                            }
                            else
                            {
                                // A "+ " prefix asks for an append even when p_addvalues is false. Example: old
                                // "Rock|Pop" with "+ Jazz" gives "Rock|Pop|Jazz", because the prefix is cut by
                                // starting at index 2.
                                if ((i_value != null) && i_value.startsWith("+ "))
                                {
                                    String i_ovalue
                                        = i_type.getProvider().toString(p_doc);
                                    if (pString.isValid(i_ovalue))
                                        i_value = pStringUtil.concat(i_ovalue,0,i_ovalue.length(),"|",0,1,i_value,2,i_value.length());
                                }
                            }
                            // The merged list is normalised by uniqTrim. If nothing valid is left,
                            // pMediaUtil.UNKNOWN is stored.
                            String i_nvalue
                                = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
                            i_value = pString.selectValid(i_nvalue.toString(),pMediaUtil.UNKNOWN);
                            // no break;
                        }
                        // A value matching PATTERN_SEASON is reduced to its first group.
                        case TV_SEASON:
                        {
                            Matcher i_matcher
                                = pTVShows_Seasons.PATTERN_SEASON.matcher(i_value);
                            if (i_matcher.matches())
                                i_value = i_matcher.group(1);
                        }
                        default:
                        break;
                    }

                    // fix original ?
                    if (! i_type.getLibraryName().equals(i_type.getID()))
                    {
                        if (pString.isValid(i_value))
                            p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getLibraryName(),i_value);
                        else
                            p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getLibraryName(),pMediaUtil.UNKNOWN);
                    }

                    // notify
                    if (! i_report_done)
                    {
                        i_report_done = true;
                        if (p_runnable != null)
                            p_runnable.reportUpdatedObject(p_doc);
                        p_doc.putValue("tmp.transaction",p_runnable);
                    }

                    // prepare metadata to save
                    p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getID(),i_value);
                    // Flat list of ID and value pairs that changeMetadata() receives as one array.
                    if (i_metadata_to_save == null)
                        i_metadata_to_save = new ArrayList<String>();
                    i_metadata_to_save.add(i_type.getID());
                    i_metadata_to_save.add(i_value);

                    // fire changes
                    pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(),null,p_doc);

                    // done
                    i_updated = true;
                }
                // save metadata
                if (i_metadata_to_save != null)
                    p_doc.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));

                // for
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
                {
                    // pname
                    i_pname = pMediaLibraryConstants.MNAME_PRES[i];

                    // debug
                    if (pStaticTraceImpl.isDebugEnabled())
                        pStaticTraceImpl.debug("MediaLibrary","Changing metadata for ",p_doc.toString(),"... ",i_pname,"...");

                    // update property
                    i_value = Objects.toString(p_values.get(i_pname),null);
                    if (pString.isValid(i_value))
                    {
                        p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_pname,i_value);
                        if (! i_report_done)
                        {
                            i_report_done = true;
                            if (p_runnable != null)
                                p_runnable.reportUpdatedObject(p_doc);
                            p_doc.putValue("tmp.transaction",p_runnable);
                        }

                        // done
                        i_updated = true;
                    }
                }

                // updated
                if (i_updated)
                    p_doc.m_data_parent_list.m_medias.updated(p_doc);
                p_doc.putValue("tmp.transaction",null);

                // ---------------------------------------------------------------------
                // Update media object ...
                // ---------------------------------------------------------------------

                // debug
                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Metadata done.");

                // resolve file
                File i_file
                    = p_doc.getFile();
                i_file = pFileUtil.resolveFile(i_file);

                // The file is written if the user property is on, or if p_values carries a true value
                // under the same property name. Picture folders and book media are always written.
                if (pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties())
                    ||
                        pBooleanUtil.convert(p_values.get(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName()))
                 ||
                        (p_doc instanceof pPictures_PictureFolder)
                 ||
                        (p_doc instanceof pBooks_Media))
                {
                    pFileSetMetadata i_service
                        = null;

                    // tracks ?
                    if (i_updated)
                    {
                        // When the document points to a separate tracks file, all values go there. i_file is
                        // then switched to that file, so the embedding, artwork, rename and re-import steps
                        // below act on it.
                        String i_tracks_file
                            = Objects.toString(p_doc.getValue("metadata.tracks.file"),null);
                        if (pString.isValid(i_tracks_file))
                        {
                            i_file = new File(i_tracks_file);
                            i_file = pFileUtil.resolveFile(i_file);
                            i_service = pFileSetMetadata.newInstance(i_file);
                            for (String i_pname_original : p_values.keySet())
                                i_service.putValue(i_pname_original,p_values.get(i_pname_original));
                            // debug
                            if (pStaticTraceImpl.isInfoEnabled())
                                pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save changes info file...");
                            // save changes
                            i_service.invoke();
                            // debug
                            if (pStaticTraceImpl.isInfoEnabled())
                                pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save changes info file... Done.");
                        }
                    }

                    // provider
                    String i_provider
                        = pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc);

                    // embed info
                    if ((i_updated || (p_values.containsKey("metadata.artwork")))
                     && (! pString.equalsIgnoreCase(i_provider,"iTunes")))
                    {
                        // debug
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save info into file...");

                        if (i_service != null)
                        {
                            i_service = pFileSetMetadata.newInstance(i_file);
                            for (String i_pname_original : i_service.getValues().keySet())
                            {
                                // skip rating !
                                if (! pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                                if (i_pname_original.equals("metadata.rating"))
                                    continue;
                                // put value
                                i_service.putValue(i_pname_original,i_service.getValues().get(i_pname_original));
                            }
                        }
                        else
                        {
                            i_service = pFileSetMetadata.newInstance(i_file);
                            for (String i_pname_original : p_values.keySet())
                            {
                                // skip rating !
                                if (! pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                                if (i_pname_original.equals("metadata.rating"))
                                    continue;
                                // put value
                                i_service.putValue(i_pname_original,p_values.get(i_pname_original));
                            }
                        }
                        // Keys from MNAME_UNCHANGED that the call did not set are passed as unchanged values
                        // taken from the document.
                        for (String i_key : MNAME_UNCHANGED)
                        {
                            if (i_service.contains(i_key))
                                continue;
                            i_service.putUnchangedValue(i_key,p_doc.getValue(i_key));
                        }
                        i_service.invoke();

                        // debug
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save info into file... Done.");
                    }

                    // store artwork
                    if (p_values.containsKey("metadata.artwork"))
                    {
                        // artwork in file ?
                        if ((i_service == null)
                         || (i_service.getValues().containsKey("metadata.artwork")))
                        {
                            pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_file);
                        }
                        // update default artwork
                        {
                            p_doc.getParent().setDefaultThumbnailFile(p_doc,null);
                            p_doc.m_data_parent_list.prepareArtwork(null,p_doc,p_doc,i_file,null,null);
                        }
                    }
                }
                else
                {
                    File i_saved;
                    // store artwork
                    if (p_values.containsKey("metadata.artwork"))
                    {
                        // artwork saved to file ?
                        i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_file);
                        // update default artwork
                        if (i_saved != null)
                        try
                        {
                            p_doc.getParent().setDefaultThumbnailFile(p_doc,null);
                            p_doc.m_data_parent_list.storeArtwork(p_doc,i_saved);
                        }
                        catch(Exception ex)
                        {
                            if (pStaticTraceImpl.isErrorEnabled())
                                pStaticTraceImpl.error("MediaLibrary","Failed to store artwork: ",i_saved.getAbsolutePath(),ex);
                        }
                    }
                }

                // ---------------------------------------------------------------------
                // update file
                // ---------------------------------------------------------------------

                boolean i_check
                    = p_values.containsKey("metadata.type");

                // rename after
                if (p_rename != null)
                {
                    // debug
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Renaming file...");
                    // rename
                    if (pMediaLibrary.this.m_handler_rename.renameImpl(p_runnable,null,i_file,p_rename,p_replace))
                        i_check = false;
                    // debug
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Renaming file... Done.");
                }

                // re-add file if changed type
                if (i_check)
                {
                    pRunnable_Add i_transaction
                        = new pRunnable_Add(i_file,null);
                    // A fresh add transaction reads the type from the file as it is now.
                    String i_ntype = i_transaction.prepareStringMetaData(i_file,"metadata.type",null);

                    // media type changed: re-import the file
                    if (! pString.equals(i_ntype,i_mtype))
                    {

                        // debug
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Re-importing file...");
                        // re-add
                        m_handler_addfiles.addFile(i_transaction,i_file,null,pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
                        // append actions
                        if (p_runnable != null)
                        for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
                            p_runnable.addAction(i_action);
                        // debug
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Re-importing file... Done.");
                        return;
                    }
                }

                // ---------------------------------------------------------------------
                // update translations (if applicable)
                // ---------------------------------------------------------------------

                // if language metadata set - reload the track list
                if ((p_values.get("metadata.lang") != null)
                 || (p_values.get("metadata.lang.subtitles") != null))
                {
                    // debug
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Updating track list (async)...");
                    pRunnable_UpdateMetadata i_tracks_runnable
                        = new pRunnable_UpdateMetadata();
                    i_tracks_runnable.
                        updateDocument(p_doc,new String[] { "metadata.tracks" },true);

                    // debug
                    if (pStaticTraceImpl.isInfoEnabled())
                        pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Updating track list (async)... Done.");
                }

            }

            /**
             * Group version of the edit. It fires detailed change events and never renames or
             * re-imports. p_values given as a File is not handled here; a File under metadata.artwork
             * that none of the branches stored is downloaded at the end.
             */
            protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable,
                                                                                pMediaDocumentGroup p_group,
                                                                                Map<String,Object> p_values,
                                                                                boolean p_addvalues)
            {
                // ---------------------------------------------------------------------
                // Metadata ...
                // ---------------------------------------------------------------------

                boolean i_forced
                    = pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties());

                String i_pname;
                pMediaUtil.METADATA_TYPE i_type;
                String i_value_old
                    = null;
                String i_value_new
                    = null;
                boolean i_report_done
                    = false;

                // for
                for (String i_pname_original : p_values.keySet())
                {
                    // i_type
                    i_type
                        = pMediaUtil.METADATA_TYPE.getType(i_pname_original);
                    if (i_type == null)
                        continue;

                    // pname
                    i_pname = i_type.getID();

                    // get old value
                    i_value_old = i_type.getProvider().toString(p_group);

                    // action at once
                    i_value_new = Objects.toString(p_values.get(i_pname_original),null);

                    if (! i_forced)
                    {
                        // prepare
                        String i_value_old_2 = p_group.getProperty(i_type.getLibraryName());
                        if ((i_value_old_2 != null) && (i_value_new != null) && i_value_old_2.equals(i_value_new))
                        {
                            continue;
                        }
                    }
                    // switch(type)
                    switch(i_type)
                    {
                        case FILES:
                        case KEYWORDS:
                        case NETWORKS:
                        case GENRES:
                        case STYLES:
                        case LABELS:
                        {
                            if (p_addvalues)
                            {
                                String i_ovalue
                                    = i_type.getProvider().toString(p_group);
                                if (pString.isValid(i_ovalue))
                                    i_value_new = i_ovalue + "|" + i_value_new;
                            }
                            String i_nvalue
                                = pStringList.uniqTrim(i_value_new,'|','|',pMediaUtil.UNKNOWN);
                            i_value_new = pString.selectValid(i_nvalue.toString(),pMediaUtil.UNKNOWN);
                        }
                        default:
                        break;
                    }

                    // fix original ?
                    if (! i_type.getLibraryName().equals(i_type.getID()))
                    {
                        if (pString.isValid(i_value_new))
                            p_group.setProperty(i_type.getLibraryName(),i_value_new);
                        else
                            p_group.setProperty(i_type.getLibraryName(),pMediaUtil.UNKNOWN);
                    }

                    // update property
                    p_group.setProperty(i_pname,i_value_new);
                    if (! i_report_done)
                    {
                        i_report_done = true;
                        if (p_runnable != null)
                            p_runnable.reportUpdatedObject(p_group);
                        p_group.putValue("tmp.transaction",p_runnable);
                    }

                    // fire changes
                    if (! pString.equals(i_value_old,i_value_new))
                        pMediaLibrary.this.firePropertyChange("updated.".concat(i_type.getID()),null,new PropertyChangeEvent(p_group,i_type.getID(),i_value_old,i_value_new));

                    pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(),null,p_group);
                }

                // for
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
                {
                    // pname
                    i_pname = pMediaLibraryConstants.MNAME_PRES[i];

                    // As in the document version, a property that p_values has no value for stays.
                    i_value_new = Objects.toString(p_values.get(i_pname),null);
                    if (i_value_new == null)
                        continue;

                    // get old value
                    i_value_old = Objects.toString(p_group.getValue(i_pname),null);

                    // update property
                    p_group.setProperty(i_pname,i_value_new);
                    if (! i_report_done)
                    {
                        i_report_done = true;
                        if (p_runnable != null)
                            p_runnable.reportUpdatedObject(p_group);
                        p_group.putValue("tmp.transaction",p_runnable);
                    }
                }

                // Called even when no key matched, so the group is always reported as updated.
                p_group.getParentList().m_medias.updated(p_group);

                // cleanup previous transactions
                p_group.putValue("tmp.transaction",null);

                // ---------------------------------------------------------------------
                // Update artwork, ...
                // ---------------------------------------------------------------------

                boolean i_artwork_done
                    = false;

                // There is no per-call override for groups. Only the user property, picture groups and
                // book groups lead to a write into the folder.
                if (pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties())
                    ||
                        (p_group instanceof pPictures_Group)
                 ||
                        (p_group instanceof pBooks_Group))
                {
                    File i_folder
                        = p_group.resolveFolder();

                    // Without a resolvable folder nothing is written, and any artwork falls through to the
                    // download step.
                    if (i_folder != null)
                    {
                        pFileSetMetadata i_service
                            = pFileSetMetadata.newInstance(i_folder);
                        for (String i_pname_original : p_values.keySet())
                            i_service.putValue(i_pname_original,p_values.get(i_pname_original));
                        i_service.invoke();

                        // store artwork
                        if (p_values.containsKey("metadata.artwork"))
                        {
                            // artwork in file ?
                            if (i_service.getValues().containsKey("metadata.artwork"))
                            {
                                pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_folder);
                            }
                            else
                            {
                                // Once artwork is requested in this branch, i_artwork_done ends true either way,
                                // so no download follows.
                                i_artwork_done = true;
                            }
                            // update default artwork
                            p_group.getParentList().updateArtwork(p_group,i_folder);
                            i_artwork_done = true;
                        }

                    }
                }
                else
                {
                    File i_saved;

                    // store artwork
                    if (p_values.containsKey("metadata.artwork"))
                    {
                        File i_folder
                            = p_group.resolveFolder();
                        if (i_folder != null)
                        {
                            // artwork saved to file ?
                            i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_folder);
                            // update default artwork
                            if (i_saved != null)
                            {
                                p_group.getParentList().updateArtwork(p_group,i_folder);
                                i_artwork_done = true;
                            }
                        }
                    }
                }

                // store artwork
                if (p_values.containsKey("metadata.artwork") && (! i_artwork_done))
                {
                    // As a fallback, artwork is downloaded only when it was supplied as a File.
                    Object i_file
                        = p_values.get("metadata.artwork");
                    if (i_file instanceof File)
                    {
                        m_handler_update.downloadArtworkImage(p_group,new pImageURIDocument(((File)i_file).toURI()));
                    }
                }

            }

            protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_ggroup, Map<String, Object> p_values, boolean p_addvalues)
            {
                String p_value = null;
                pMediaUtil.METADATA_TYPE i_type = null;
                for (String i_pname : p_values.keySet())
                {
                    i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
                    // Names that do not map to a metadata type are skipped.
                    if (i_type == null)
                        continue;
                    // A null value stays null rather than becoming the string "null".
                    p_value = Objects.toString(p_values.get(i_pname), null);

                    if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
                    {
                        String i_value = p_ggroup.getProperty(i_type.getLibraryName());
                        if ((i_value != null) && (p_value != null) && i_value.equals(p_value))
                            continue;
                    }

                    // Multi-valued metadata: optionally merge with the current value, then de-duplicate
                    switch(i_type)
                    {
                        case AKA:
                        case AUTHOR:
                        case DIRECTOR:
                        case GENRE:
                        case KEYWORD:
                        case WRITER:
                            if (p_addvalues)
                            {
                                // With p_addvalues, the current value is prepended: "Drama" plus
                                // "Comedy" gives "Drama|Comedy" before de-duplication.
                                String i_ovalue = i_type.getProvider().toString(p_ggroup);
                                if (pString.isValid(i_ovalue))
                                    p_value = new StringBuilder(i_ovalue).append('|').append(p_value).toString();
                            }			
                            String i_nvalue = pStringList.uniqTrim(p_value, '|', '|', pMediaUtil.UNKNOWN);
                            // An empty result falls back to UNKNOWN.
                            p_value = pString.selectValid(i_nvalue.toString(), pMediaUtil.UNKNOWN);
                            break;
                        default:		break;				 
                    }

                    // When the library name differs from the ID, the value is stored under both,
                    // but only the library-name copy replaces an invalid value with UNKNOWN.
                    if (!i_type.getLibraryName().equals(i_type.getID()))
                    {
                        if (pString.isValid(p_value))
                            p_ggroup.setProperty(i_type.getLibraryName(), p_value);	
                        else
                            p_ggroup.setProperty(i_type.getLibraryName(), pMediaUtil.UNKNOWN);	
                    }

                    p_ggroup.setProperty(i_type.getID(), p_value);
                    pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_ggroup);
                }
                if (p_runnable != null)
                    p_runnable.reportUpdatedObject(p_ggroup);

                // The parent's media list is notified once, after all values are applied.
                p_ggroup.m_parent.m_medias.updated(p_ggroup);
            }
        }

        private class pRunnable_SetMetadata_Multiple extends pRunnable_SetMetadata {
            public pRunnable_SetMetadata_Multiple(String p_username, Object[] m_targets, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
                super(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
                this.setTitle("Change metadata for ".concat(pString.toString(m_targets)));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                // Reads the five data slots as targets, values, rename target, replace flag and
                // add-values flag; a null in either flag slot throws on unboxing.
                Object[] p_docs = (Object[])this.getData()[0];
                Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
                File p_rename = (File)this.getData()[2];
                boolean p_replace = (Boolean)this.getData(3);
                boolean p_addvalues = (boolean)this.getData()[4];

                if (p_docs != null) {
                    for (Object i_doc : p_docs) {
                        // The checks are not exclusive, so an object matching several types is
                        // changed once per match; rename and replace only reach plain documents.
                        if (i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
                        if (i_doc instanceof pMediaDocumentGroup) changeMetadataImpl(this, (pMediaDocumentGroup)i_doc, p_values, p_addvalues);
                        if (i_doc instanceof pMediaDocumentGroupGroup) changeMetadataImpl(this, (pMediaDocumentGroupGroup)i_doc, p_values, p_addvalues);
                    }
                }

                // Saving and the status notice happen even when the target array is null.
                pMediaLibrary.this.save();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
        }

        private class pRunnable_SetMetadata_Recursive extends pRunnable_SetMetadata {
            public pRunnable_SetMetadata_Recursive(String p_username, pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
                super(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
                this.setTitle("Change metadata for ".concat(p_group.toString()));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                pMediaDocumentGroup p_group = (pMediaDocumentGroup)this.getData()[0];
                Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
                File p_rename = (File)this.getData()[2];
                boolean p_replace = (Boolean)this.getData(3);
                boolean p_addvalues = (boolean)this.getData()[4];
                // Walks the tree depth-first: a group's own documents are changed before any child
                // group, and only children that are pMediaDocumentGroup are visited.
                this.run(p_group, p_values, p_rename, p_replace, p_addvalues);
                pMediaLibrary.this.save();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }

            private void run(pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
                for (Object i_doc : p_group.getObjectList()) {
                    if (i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
                }
                pBaseSimpleList i_list = p_group.getChildren();
                if (i_list != null) {
                    for (Object i_group : i_list.getObjectList()) {
                        if (i_group instanceof pMediaDocumentGroup) this.run((pMediaDocumentGroup)i_group, p_values, p_rename, p_replace, p_addvalues);
                    }
                }
            }
        }

        private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
            public pRunnable_AddValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Data slots: 0 targets, 1 metadata type, 2 values to add.
                super(null, null, new Object[] { m_targets, p_type, p_values });
                this.setTitle("Change metadata for ".concat(pString.toString(m_targets)));
            }

            @Override
            public void run() {
                // Any Throwable ends the batch with a failure notice; targets handled before it
                // stay changed but are not saved here.
                try {
                    Object[] p_docs = (Object[])this.getData(0);
                    pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE)this.getData(1);
                    Object[] p_values = (Object[])this.getData(2);
                    if (p_docs != null) {
                        for (Object i_doc : p_docs) {
                            this.addValueToMetadataImpl(i_doc, p_type, p_values);
                        }
                    }
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                }
                catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to add value to metadata...", ex);
                    }

                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }

            private void addValueToMetadataImpl(Object p_doc, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Null entries in the target array are skipped.
                if (p_doc == null) return;
                if (p_doc instanceof pMediaDocument) {
                    pMediaDocument i_doc = (pMediaDocument)p_doc;
                    String p_value;
                    // Multi-valued types get the new values merged into their '|'-separated list; other types are cleared
                    switch (p_type) {
                        case ACTORS:
                        case AUTHOR:
                        case DIRECTOR:
                        case GENRE:
                        case KEYWORD:
                        case WRITER: {
                            // Merges old and new values in order without duplicates and drops
                            // UNKNOWN. For example, "Rock|Pop" plus {"Pop", "Jazz"} gives
                            // "Rock|Pop|Jazz". When nothing remains, selectValid picks
                            // pMediaUtil.UNKNOWN instead.
                            ArrayList<String> i_result = new ArrayList<String>();
                            String i_ovalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(), p_type.getLibraryName());

                            String i_genre = null;
                            int[] i_data = new int[1];
                            while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
                                if (i_genre.equals(pMediaUtil.UNKNOWN)) continue;
                                if (i_result.contains(i_genre)) continue;
                                i_result.add(i_genre);
                            }

                            for (Object i_value : p_values) {
                                String i_svalue = null;
                                // A group given as a value contributes its name, not its toString.
                                if (i_value instanceof pMediaDocumentGroup) i_svalue = ((pMediaDocumentGroup)i_value).getName();
                                else if (i_value != null) i_svalue = i_value.toString();
                                if (!pString.isValid(i_svalue)) continue;
                                if (i_svalue.equals(pMediaUtil.UNKNOWN)) continue;
                                if (i_result.contains(i_svalue)) continue;
                                i_result.add(i_svalue);
                            }
                            p_value = pString.selectValid(pString.format(i_result, "|"), pMediaUtil.UNKNOWN);

                            break;
                        }
                        default: {
                            p_value = null;
                            break;
                        }
                    }
                    // The value is stored under both the library name and the type ID, and the two
                    // keys must stay equal.
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
                    // Listeners hear of the library update before the document and its list
                    // change. A null value is sent to document listeners as "".
                    pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                    i_doc.changeMetadata(p_type, p_value);
                    i_doc.m_data_parent_list.m_medias.updated(i_doc);
                    i_doc.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
                }
                if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
                    String p_value;
                    // Same cases as for a single document except 15, which falls to the default
                    // here and clears the value on every document in the group.
                    switch (p_type) {
                        case ACTORS:
                        case DIRECTOR:
                        case GENRE:
                        case KEYWORD:
                        case WRITER: {
                            ArrayList<String> i_result = new ArrayList<String>();
                            // The current value is read through the type's string provider for the
                            // group, not from one document's stored property.
                            String i_ovalue = pStringProviders.getDefaultInstance(p_type.getLibraryName(), false).toString(i_group);

                            String i_genre = null;
                            int[] i_data = new int[1];
                            while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
                                if (i_genre.equals(pMediaUtil.UNKNOWN)) continue;
                                if (i_result.contains(i_genre)) continue;
                                i_result.add(i_genre);
                            }

                            for (Object i_value : p_values) {
                                String i_svalue = null;
                                if (i_value instanceof pMediaDocumentGroupGroup) i_svalue = ((pMediaDocumentGroupGroup)i_value).getName();
                                else if (i_value != null) i_svalue = i_value.toString();
                                if (!pString.isValid(i_svalue)) continue;
                                if (i_svalue.equals(pMediaUtil.UNKNOWN)) continue;
                                if (i_result.contains(i_svalue)) continue;
                                i_result.add(i_svalue);
                            }
                            p_value = pString.selectValid(pString.format(i_result, "|"), pMediaUtil.UNKNOWN);

                            break;
                        }
                        default: {
                            p_value = null;
                            break;
                        }
                    }
                    // Only documents held directly in the group get the merged value; child groups
                    // are not visited.
                    for (Object i_object : i_group.values()) {
                        if (i_object instanceof pMediaDocument) {
                            pMediaDocument i_doc = (pMediaDocument)i_object;
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
                            pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                            i_doc.changeMetadata(p_type, p_value);
                            i_doc.m_data_parent_list.m_medias.updated(i_doc);
                            i_doc.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
                        }
                    }
                    // The group and its parent list are notified once, after all member documents
                    // are updated.
                    i_group.m_parent.m_medias.updated(i_group);
                    i_group.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
                }
            }
        }

        /**
         * Non-static, so creating one needs an existing pHandler_SetMetadata instance.
         */
        protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {
            public pRunnable_RemoveValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Targets, type and values are packed into one array in this order, so anything
                // reading them back must index them by these same positions.
                super(null, null, new Object[]{m_targets, p_type, p_values});
                // Only the targets appear in the title, so different removals on the same targets
                // share one title.
                setTitle("Change metadata for ".concat(pString.toString(m_targets)));
            }

            /**
             * Slot 0 holds the targets, slot 1 the metadata type and slot 2 the values to remove.
             * The library is saved and a status sent even when no targets were given.
             */
            @Override
            public void run() {
                try {
                    Object[] p_docs = (Object[]) getData(0);
                    pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
                    Object[] p_values = (Object[]) getData(2);

                    if (p_docs != null) {
                        for (Object i_doc : p_docs) {
                            removeValueFromMetadataImpl(i_doc, p_type,
                                    p_values);
                        }
                    }

                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary",
                                "Failed to remove value from metadata...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update failed.");
                }
            }

            /**
             * Handles a single document or a whole group. A null target or one of any other type
             * is ignored.
             */
            private void removeValueFromMetadataImpl(Object p_doc,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                if (p_doc == null)
                    return;
                if (p_doc instanceof pMediaDocument) {
                    pMediaDocument i_doc = (pMediaDocument) p_doc;

                    String p_value = null;
                    // Types outside these cases leave p_value null, and that null is still written
                    // to both keys below.
                    switch (p_type) {
                    case ACTORS:
                    case AUTHOR:
                    case DIRECTOR:
                    case GENRE:
                    case KEYWORD:
                    case WRITER: {
                        ArrayList<String> i_result = new ArrayList<String>();

                        String i_ovalue = i_doc.m_data_parent_list
                                .getProperty(i_doc.getID(),
                                        p_type.getLibraryName());
                        // -- parse split..
                        String i_genre = null;
                        // The tokenizer keeps its read position in this one-element array, so the
                        // same array must be passed on every call.
                        int[] i_data = new int[1];
                        while ((i_genre = pStringTrimTokenizer.nextToken(
                                i_ovalue, '|', i_data)) != null) {
                            // UNKNOWN tokens are dropped and repeats collapsed, so one remove
                            // below clears a value entirely.
                            if (!i_genre.equals(pMediaUtil.UNKNOWN)
                                    && !i_result.contains(i_genre)) {
                                i_result.add(i_genre);
                            }
                        }

                        for (Object i_value : p_values) {
                            String i_svalue = null;
                            // A group stands for its name; any other non-null value is compared by
                            // its toString().
                            if (i_value instanceof pMediaDocumentGroup) {
                                i_svalue = ((pMediaDocumentGroup) i_value)
                                        .getName();
                            } else if (i_value != null)
                                i_svalue = i_value.toString();
                            if (pString.isValid(i_svalue)) {
                                // UNKNOWN and invalid values are never removed, because they were
                                // never kept in the list.
                                if (!i_svalue.equals(pMediaUtil.UNKNOWN)) {
                                    if (i_result.contains(i_svalue))
                                        i_result.remove(i_svalue);
                                }
                            }
                        }

                        // If the joined list is not valid, UNKNOWN is stored. For example,
                        // "Rock|Pop|Rock" with values {"Pop"} becomes "Rock".
                        p_value = pString.selectValid(
                                pString.format(i_result, "|"),
                                pMediaUtil.UNKNOWN);
                    }
                        break;
                    }

                    // The value is written under both the library name and the ID so lookups by
                    // either key agree.
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getLibraryName(), p_value);
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getID(), p_value);
                    i_doc.changeMetadata(p_type, p_value);
                    i_doc.m_data_parent_list.m_medias.updated(i_doc);
                    // Listeners get "" rather than null.
                    i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                            : p_value);
                }

                if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_doc;

                    String p_value = null;
                    // This switch has the same cases as the document switch above.
                    switch (p_type) {
                    case ACTORS:
                    case AUTHOR:
                    case DIRECTOR:
                    case GENRE:
                    case KEYWORD:
                    case WRITER: {
                        ArrayList<String> i_result = new ArrayList<String>();

                        // The group's current value comes from the default string provider for the
                        // library name, not from a stored property.
                        String i_ovalue = pStringProviders
                                .getDefaultInstance(p_type.getLibraryName(),
                                        false).toString(i_group);
                        // -- parse split..
                        String i_genre = null;
                        int[] i_data = new int[1];
                        while ((i_genre = pStringTrimTokenizer.nextToken(
                                i_ovalue, '|', i_data)) != null) {
                            if (!i_genre.equals(pMediaUtil.UNKNOWN)
                                    && !i_result.contains(i_genre)) {
                                i_result.add(i_genre);
                            }
                        }

                        for (Object i_value : p_values) {
                            String i_svalue = null;
                            if (i_value instanceof pMediaDocumentGroupGroup) {
                                i_svalue = ((pMediaDocumentGroupGroup) i_value)
                                        .getName();
                            } else if (i_value != null)
                                i_svalue = i_value.toString();
                            if (pString.isValid(i_svalue)) {
                                if (!i_svalue.equals(pMediaUtil.UNKNOWN)) {
                                    if (i_result.contains(i_svalue))
                                        i_result.remove(i_svalue);
                                }
                            }
                        }

                        p_value = pString.selectValid(
                                pString.format(i_result, "|"),
                                pMediaUtil.UNKNOWN);
                    }
                        break;
                    }

                    // The group's new value is copied to every document child; other children are
                    // skipped.
                    for (Object i_object : i_group.values()) {
                        if (i_object instanceof pMediaDocument) {
                            pMediaDocument i_doc = (pMediaDocument) i_object;

                            i_doc.m_data_parent_list.setProperty(
                                    i_doc.getID(), p_type.getLibraryName(),
                                    p_value);
                            i_doc.m_data_parent_list.setProperty(
                                    i_doc.getID(), p_type.getID(), p_value);
                            i_doc.changeMetadata(p_type, p_value);
                            i_doc.m_data_parent_list.m_medias.updated(i_doc);
                            i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                                    : p_value);
                        }
                    }

                    // The group is marked updated in its own parent's list after its children, and
                    // then fires its own change event.
                    i_group.m_parent.m_medias.updated(i_group);
                    i_group.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                            : p_value);
                }
            }
        }

        public pHandler_SetMetadata() {
        }

        /**
         * Returns a new Map of values or NULL. NULL means no values to change.
         * Filtered keys: 
         * 1- copyright, purchase(all)
         * 2- metadata.library.(all)
         */
        private Map<String,Object> getFilteredValues(Map<String,Object> p_values){
            for(String i_key : MNAME_CANNOTCHANGE_FILTER){
                if(p_values.containsKey(i_key)){
                    if(p_values.size() == 1)
                        return null;
                    HashMap<String, Object> i_values = new HashMap<String, Object>(p_values.size());
                    for(String i_skey : p_values.keySet())
                        if(!pString.equalsIgnoreCase(i_skey, MNAME_CANNOTCHANGE_FILTER) && !i_skey.startsWith("metadata.library."))
                            i_values.put(i_skey, p_values.get(i_skey));
                    return i_values;
                }
            }
            // With no forbidden key, only "metadata.library." keys are stripped. A map holding
            // nothing else becomes an empty map, which callers treat as nothing to change.
            for(String i_skey : p_values.keySet())
                if(i_skey.startsWith("metadata.library.")){
                    HashMap<String, Object> i_values = new HashMap<String, Object>(p_values.size());
                    for(String i_key : p_values.keySet())
                        if(!i_key.startsWith("metadata.library."))
                            i_values.put(i_key, p_values.get(i_key));
                    return i_values;    			
                }
            // When nothing is filtered, the caller's own map is returned and passed on to the
            // queued task, not a copy.
            return p_values;
        }

        /**
         * Queues a task that changes the metadata of the given target.
         * Returns NULL when there is nothing to change.
         */
        public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
            if(m_target == null)
                return null;
            // The targets are checked before the values, so a call with no values still runs the
            // parameter check.
            m_handler_update.checkParameters(m_target);
            if(p_values == null || p_values.size() < 1)
                return null;
            p_values = getFilteredValues(p_values);
            if(p_values == null || p_values.size() < 1)
                return null;
            // The state monitor is held across the RUNNING check and the queuing, so the check and
            // the start of the task happen under one lock.
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                pRunnable_SetMetadata i_runnable = new pRunnable_SetMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
                // Level 0 and priority 0.
                return m_handler_threads.start(i_runnable, 0);
            }
        }

        /**
         * Queues a task that changes the metadata of the given targets.
         * Returns NULL when there is nothing to change.
         */
        public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
            if(m_targets == null)
                return null;
            m_handler_update.checkParameters(m_targets);
            // a file to rename to is a change even without values
            if((p_values == null || p_values.size() < 1) && p_rename == null)
                return null;
            p_values = getFilteredValues((p_values != null) ? p_values : new HashMap<String,Object>());
            if(p_values == null || (p_values.size() < 1 && p_rename == null))
                return null;
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                pRunnable_SetMetadata_Multiple i_runnable = new pRunnable_SetMetadata_Multiple(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
                return m_handler_threads.start(i_runnable, 0);
            }
        }

        /**
         * Queues a task that changes the metadata of all documents of the given group.
         * Returns NULL when there is nothing to change.
         */
        public pMediaLibrary_FutureTask changeMetadataRecursive(String p_username, pMediaDocumentGroup p_group, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues){
            if(p_group == null)
                return null;
            m_handler_update.checkParameters(p_group);
            if(p_values == null || p_values.size() < 1)
                return null;
            p_values = getFilteredValues(p_values);
            if(p_values == null || p_values.size() < 1)
                return null;
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                pRunnable_SetMetadata_Recursive i_runnable = new pRunnable_SetMetadata_Recursive(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
                return m_handler_threads.start(i_runnable, 0);
            }
        }

        /**
         * Queues a task that adds the values of that metadata type to the given targets.
         * Returns NULL when all values are NULL or the type cannot be changed.
         */
        public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values){
            if(m_targets == null)
                return null;
            m_handler_update.checkParameters(m_targets);
            if(p_values == null || p_values.length < 1)
                return null;
            // A value array whose entries are all null counts as nothing to add and queues no
            // task.
            int i_null = 0;
            for(Object i_value : p_values)
                if(i_value == null) i_null++;
            if(p_values.length == i_null)
                return null;
            if(pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER))
                return null;
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                pRunnable_AddValueToMetadata i_runnable = new pRunnable_AddValueToMetadata(m_targets, p_type, p_values);
                return m_handler_threads.start(i_runnable, 0);
            }
        }

        /**
         * Queues a task that removes the values of that metadata type from the given targets.
         * Returns NULL when all values are NULL or the type cannot be changed.
         */
        public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values){
            if(m_targets == null)
                return null;
            m_handler_update.checkParameters(m_targets);
            if(p_values == null || p_values.length < 1)
                return null;
            // A value array whose entries are all null counts as nothing to remove and queues no
            // task.
            int i_null = 0;
            for(Object i_value : p_values)
                if(i_value == null) i_null++;
            if(p_values.length == i_null)
                return null;
            if(pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER))
                return null;
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                pRunnable_RemoveValueFromMetadata i_runnable = new pRunnable_RemoveValueFromMetadata(m_targets, p_type, p_values);
                return m_handler_threads.start(i_runnable, 0);
            }
        }
    }

    static class pHandler_Threads implements pObject.pCanDispose, pString.pHasJSONString{

                /**
                 * Levels run from 0 to 3, so the executor arrays have four slots.
                 */
        private static int MAX_THREAD_LEVEL = 3;

        static class pHandler_Threads_Runnable extends pSwingUtil.pRunnable {
            pMediaLibrary                 m_library;

            private pSwingUtil.pRunnable  m_runnable;

            pMediaLibrary_FutureTask      m_data_task;

            public pHandler_Threads_Runnable(pMediaLibrary p_library, ThreadGroup p_group, pSwingUtil.pRunnable p_runnable) {
                // Each wrapper gets a fresh random UUID as its ID, whatever the wrapped runnable's
                // ID is.
                super(pUUIDUtil.toString(UUID.randomUUID()), null);
                m_library  = p_library;
                m_runnable = p_runnable;
                setTitle(p_runnable.getTitle());
                // Status changes of this task are forwarded to the library under "notify.status".
                getChangeSupport().forwardChanges("notify.status", p_library);
                // The library is opened with this task as holder and closed again in dispose(). A
                // failure here is only logged, so the task is still built and queued.
                try{pMediaLibrary.openLibrary(m_library.getFolder(), this, true);}catch(Throwable ex){if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to open library for task: ", this.toString(),ex);}
            }

            public void dispose(){
                pMediaLibrary.closeLibrary(m_library, this);
                getChangeSupport().stopForwardChanges("notify.status", m_library);
                // After this point getValue and putValue return null, which is why they test for a
                // wrapped runnable.
                m_runnable = null;
                // the rest of the disposal is delayed by five minutes
                            pFramework.getDefaultInstance().getDefaultTimer().schedule(
                            new Runnable(){
                                public void run() {
                                    // 300000 ms is the five-minute delay.
                                    pHandler_Threads_Runnable.super.dispose();
                                    // the task is forgotten and its files to delete are deleted
                                    if(m_data_task != null) m_data_task.clear();
                                }
                            }, 300000L, TimeUnit.MILLISECONDS);
            }

            public void setFutureTask(pMediaLibrary_FutureTask p_task){m_data_task=p_task;}

            @Override
            public final void run() {
                try{
                    if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Locking library for task: ", this.getTitle());
                    if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary","Running task: ", m_runnable.getID(), "... ", m_runnable instanceof pHasSequencingID ? ((pHasSequencingID)m_runnable).getSequencingID() : null);
            // If run() throws, no end time is set, but dispose() still runs in the finally
            // block. A wrapper therefore runs at most once.
            m_runnable.setStartTime(System.currentTimeMillis());
            m_runnable.run();
            m_runnable.setEndTime(System.currentTimeMillis());
                    if(pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary","Running task: ", m_runnable.getID(), "... ", m_runnable instanceof pHasSequencingID ? ((pHasSequencingID)m_runnable).getSequencingID() : null, "Done.");
                }finally{this.dispose();}
            }

            @Override
            public String toString(){return this.getTitle();}

            public Object getValue(String p_key){
                return m_runnable != null ? m_runnable.getValue(p_key) : null;
            }

            /**
             * Sets the given value on the wrapped runnable, if any.
             */
            @Override
            public Object putValue(String p_key, Object p_value){
                return m_runnable != null ? m_runnable.putValue(p_key, p_value) : null;
            }
        }


        /**
         * This lock must be declared before m_factory_threads. That initializer calls
         * getThreadGroup(), which synchronizes on this field, and fields initialize in declaration
         * order.
         */
        private Object                                            m_data_lock              = new Object();

        private pSimpleListUnion                                  m_list_tasks;

        private ThreadFactory                                     m_factory_threads        = new pThreadFactory(this.getThreadGroup(), "Media Library ", true);

        private ThreadFactory[]                                   m_factory_old;

        private pSequencedThreadPoolExecutor[]                    m_executor;

        private ThreadGroup                                       m_threads;

        private pMediaLibrary                                     m_library;

        public pHandler_Threads(pMediaLibrary p_library) {
            m_library = p_library;
        }

        private void close(){
            // The task list is closed only when no executor has queued work left.
            synchronized (m_data_lock) {
                boolean i_busy = false;
                if(m_executor != null)
                    for(pSequencedThreadPoolExecutor i_executor : m_executor)
                        if(i_executor != null && i_executor.getQueue().size() > 0) {i_busy = true;break;}
                if(!i_busy && m_list_tasks != null)
                    m_list_tasks.close();
            }
        }

        @Override
        public void dispose() {
            if(m_executor != null){
                for(int i=0;i<m_executor.length; i++){
                    pSequencedThreadPoolExecutor i_executor = m_executor[i];
                    if(i_executor != null){
                        i_executor.shutdown();
                        // Each executor gets back the factory saved for the same slot in
                        // getExecutor() before it is disposed.
                        i_executor.setThreadFactory(m_factory_old[i]);
                        i_executor.dispose();
                    }
                }
                m_executor = null;
                m_factory_old = null;
            }
            if(m_factory_threads != null) m_factory_threads = null;
        }

        public pSimpleList getTaskList() {
            synchronized (m_data_lock) {
                        if(m_list_tasks == null){
                            m_list_tasks = new pSimpleListUnion();
                            // One list is added per level, taken from whatever executor getExecutor
                            // returns for that level.
                            for(int i=0;i<=MAX_THREAD_LEVEL; i++)
                                m_list_tasks.getLists().addElement(getExecutor(i).getAllList());
                        }
                    }
            return m_list_tasks;
        }

        public ThreadGroup getThreadGroup(){
            ThreadGroup i_threads;
                    synchronized (m_data_lock) {
                        if(m_threads == null)
                            m_threads = new ThreadGroup("Media Library");
                        i_threads = m_threads;
                    }
                    return i_threads;
        }

        private pSequencedThreadPoolExecutor getExecutor(int n){
            if(n<0) n = 0;
            if(n>(MAX_THREAD_LEVEL)) n=MAX_THREAD_LEVEL;
            // After the clamping, n is set to 0, so every level resolves to the executor in slot
            // 0.
            n = 0;
            synchronized (m_data_lock) {
                if(m_executor == null)
                    m_executor = new pSequencedThreadPoolExecutor[MAX_THREAD_LEVEL+1];
                if(m_factory_old == null)
                    m_factory_old = new ThreadFactory[MAX_THREAD_LEVEL+1];
                if(m_executor[n] == null){
                    // Two core and two maximum threads, a 10000 ms keep-alive and a priority
                    // queue. The executor's own factory is kept so dispose() can restore it.
                    m_executor[n] = new pSequencedThreadPoolExecutor(pUUIDUtil.toString(UUID.randomUUID()), 2, 2, 10000L, TimeUnit.MILLISECONDS, new pPriorityBlockingQueue());
                    m_factory_old[n] = m_executor[n].getThreadFactory();
                    m_executor[n].setThreadFactory(m_factory_threads);
                }
                return m_executor[n];
            }
        }

        public pMediaLibrary_FutureTask start(pSwingUtil.pRunnable p_runnable, int n){return start(p_runnable, n, 0);}

        public pMediaLibrary_FutureTask start(pSwingUtil.pRunnable p_runnable, int n, int p_priority){
            // The wrapper opens the library as soon as it is built, before the duplicate check
            // below.
            pHandler_Threads_Runnable i_runnable = new pHandler_Threads_Runnable(m_library, this.getThreadGroup(), p_runnable);
            pMediaLibrary_FutureTask i_task = new pMediaLibrary_FutureTask(i_runnable); 
            i_task.setPriority(p_priority);
            i_runnable.setFutureTask(i_task);
            // The duplicate check and the execute call share one lock, so two callers cannot both
            // queue the same task ID.
            synchronized (m_data_lock) {
                if(m_executor != null)
                    for(pSequencedThreadPoolExecutor i_executor : m_executor)
                        if(i_executor != null)
                            if(i_executor.contains(i_task.getTaskID())){
                                // If the ID is already queued, the new wrapper is disposed so its
                                // library hold is released, and null is returned.
                                i_runnable.dispose();
                                return null;
                            }
                getExecutor(n).execute(i_task, i_task.getTaskID());
                return i_task;
            }
        }

        public void remove(String p_taskid, int n){
            synchronized (m_data_lock) {
                getExecutor(n).remove(p_taskid);
            }
        }

        public void clear(){
            m_library = null;
        }

        @Override
        public String toJSONString() {
            pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            append(i_result);
            return i_result.toJSONString();
        }

        @Override
        public void append(pJSONObjectBuilder p_builder) {
            int i_size  = 0;
            // A maximum of zero or less means no limit on the listed entries.
            int i_list_max_size = p_builder.getOptions().getListMaxSize();
            p_builder.addArray("threads");
            synchronized (m_data_lock) {
                // Entries are listed only while the task list has not been built.
                if(m_list_tasks == null){
                    for(int i=0; i<=0; i++){
                        pManagedThreadPoolExecutor i_executor = this.getExecutor(i);
                        Object[] i_list = i_executor.getAllList().getObjectList();
                        for(Object i_obj : i_list){
                            if(i_obj == pSequencedThreadPoolExecutor.DO_NOTHING)
                                continue;
                            // i_size counts every entry, including those past the maximum. "total"
                            // is the full count even when the array is cut short.
                            if(i_size < (i_list_max_size > 0 ? i_list_max_size : Integer.MAX_VALUE)){
                                if(i_obj instanceof pString.pHasJSONString)
                                    p_builder.addArrayJSONValue(((pString.pHasJSONString)i_obj).toJSONString());
                                else if(i_obj instanceof pMediaLibrary_FutureTask){
                                    p_builder.addArrayObject();
                                    Runnable i_run = ((pMediaLibrary_FutureTask)i_obj).getRunnable();
                                    if(i_run instanceof pHasID)
                                        p_builder.addMember("id", ((pHasID)i_run).getID());
                                    if(i_run instanceof pHasTitle)
                                        p_builder.addMember("title", ((pHasTitle)i_run).getTitle());
                                    if(i_executor.isExecuted((Runnable)i_obj))
                                        p_builder.addMember("executed", true);
                                    if(i_run instanceof pHasStartTime){
                                        // Future-task times come from System.currentTimeMillis()
                                        // in the wrapper's run() and are written unchanged.
                                        long i_start = ((pHasStartTime)i_run).getStartTime();
                                        if(i_start > 0)
                                            p_builder.addDateMember("started", i_start);
                                    }
                                    if(i_run instanceof pHasEndTime){
                                        long i_end = ((pHasEndTime)i_run).getEndTime();
                                        if(i_end > 0)
                                            p_builder.addDateMember("ended", i_end);
                                    }
                                    if(i_run instanceof pSwingUtil.pRunnable){
                                        Object i_status = ((pSwingUtil.pRunnable)i_run).getValue("notify.status");
                                        if(i_status != null)
                                            p_builder.addMember("status", i_status.toString());
                                    }
                                    p_builder.closeObject();
                                }
                                else{
                                    p_builder.addArrayObject();
                                    if(i_obj instanceof pHasTitle)
                                        p_builder.addMember("title", ((pHasTitle)i_obj).getTitle());
                                    if(i_executor.isExecuted((Runnable)i_obj))
                                        p_builder.addMember("executed", true);
                                    if(i_obj instanceof pHasStartTime){
                                        long i_start = ((pHasStartTime)i_obj).getStartTime();
                                        if(i_start > 0)
                                            p_builder.addDateMember("started", i_start/1000000L);
                                    }
                                    if(i_obj instanceof pHasEndTime){
                                        long i_end = ((pHasEndTime)i_obj).getEndTime();
                                        if(i_end > 0)
                                            p_builder.addDateMember("ended", i_end/1000000L);
                                    }
                                    if(i_obj instanceof pHasValues){
                                        Object i_status = ((pHasValues)i_obj).getValue("notify.status");
                                        if(i_status != null)
                                            p_builder.addMember("status", i_status.toString());
                                    }
                                    p_builder.closeObject();
                                }
                            }
                            i_size++;
                        }
                    }
                }
            }
            p_builder.closeArray();
            p_builder.addMember("total", i_size);
            p_builder.addMember("paused", this.paused());
        }

        public void pause(){
            // the executor is made now if it is not there yet, so that the tasks that come later
            // wait too
            getExecutor(0);
            if(m_executor != null){
                for(pSequencedThreadPoolExecutor i_executor : m_executor)
                    if(i_executor != null)
                        i_executor.pause();
            }
        }


        /**
         * Only the first non-null executor is asked, so its state stands for all of them.
         */
        public boolean paused(){
            if(m_executor != null){
                for(pSequencedThreadPoolExecutor i_executor : m_executor)
                    if(i_executor != null)
                        return i_executor.paused();
            }
            return false;
        }

        public void resume(){
            if(m_executor != null){
                for(pSequencedThreadPoolExecutor i_executor : m_executor)
                    if(i_executor != null)
                        i_executor.resume();
            }
        }

        public void purge(){
            if(m_executor != null){
                for(pSequencedThreadPoolExecutor i_executor : m_executor)
                    if(i_executor != null){
                        boolean i_paused = i_executor.paused();
                        // The executor is paused so no waiting task starts while the waiting list
                        // is emptied. It is resumed only if it was running before.
                        i_executor.pause();
                        for(Object i_obj : i_executor.getWaitingList().getObjectList())
                            i_executor.remove((Runnable)i_obj);
                        if(!i_paused) i_executor.resume();
                    }
            }
        }
    }

    /**
     * Each public update queues one task that applies the change, saves the whole library and
     * fires a "notify.status" property change. The returned future lets callers follow that task.
     */
    class pHandler_Update{
        private pHandler_Update(){}

        /**
         * Accepts only objects whose getMediaLibrary() is this very instance. A null or foreign
         * object raises IllegalArgumentException.
         */
        public void checkParameters(Object p_object) {
            if (!(p_object instanceof pMediaLibrary_Object))
                throw new IllegalArgumentException("parameter objects are not from this media library");
            if (pMediaLibrary.this != ((pMediaLibrary_Object)p_object).getMediaLibrary())
                throw new IllegalArgumentException("parameter objects are not from this media library");
        }

        public void checkParameters(Object[] p_objects) {
            // Every element must be a pMediaLibrary_Object that belongs to this library. The first
            // one that does not fails the whole check.
            if (!pReflect.isListOf(p_objects, pMediaLibrary_Object.class))
                throw new IllegalArgumentException("parameter objects are not from this media library");
            for (Object i_object : p_objects) {
                if (pMediaLibrary.this != ((pMediaLibrary_Object)i_object).getMediaLibrary())
                    throw new IllegalArgumentException("parameter objects are not from this media library");
            }
        }

        /**
         * A null target returns null and schedules nothing. p_group must be non-null because the
         * task title is built from it. The work runs as a task on the thread handler, then saves
         * the library and fires "notify.status".
         */
        public pMediaLibrary_FutureTask copyToGroup(Object m_target, final pMediaDocumentGroup p_group) {
            if (m_target == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_target, p_group}) {
                public void run() {
                    copyToGroupImpl(getData()[0], (pMediaDocumentGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", m_target.toString()));
            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        public pMediaLibrary_FutureTask copyToGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
            if (m_targets == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
                public void run() {
                    copyToGroupImpl((Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void copyToGroupImpl(Object[] p_docs, pMediaDocumentGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    copyToGroupImpl(i_doc, p_group);
        }

        private void copyToGroupImpl(Object p_doc, pMediaDocumentGroup p_group) {
            if (p_doc == null)
                return;

            if (p_doc instanceof pMediaDocument) {
                pMediaDocument i_doc = (pMediaDocument)p_doc;
                // A copy adds a second reference only when the target allows duplicates. No
                // document is removed from other groups.
                if (!p_group.allowsDuplicates() && p_group.contains(i_doc))
                    return;
                p_group.addElement(i_doc);
            }

        // Only playlist targets expand groups: a group's documents, or a group-of-groups'
        // nested contents, are flattened into the playlist in each group's list order. Copying
        // a playlist into itself is skipped.
        if (p_group instanceof pPlaylists_Playlist) {
        if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
                    if (i_group == p_group)
                        return;
                    List<Object> i_objects = i_group.getObjectList(i_group.getListComparator());
                    for (Object i_doc : i_objects)
                        copyToGroupImpl(i_doc, p_group);
        }

        // Groups of groups are expanded recursively, so every document reachable through
        // them lands in the playlist.
        if (p_doc instanceof pMediaDocumentGroupGroup) {
        pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
                    List<Object> i_objects = i_group.getObjectList(i_group.getListComparator());
                    for (Object i_doc : i_objects)
                        copyToGroupImpl(i_doc, p_group);
                    return;
        }
        }
        }

        public pMediaLibrary_FutureTask moveToGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
            if (m_targets == null)
                return null;

            // The task itself is handed down the recursion so that removing a merged group can be
            // passed this runnable.
            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary(null, null, new Object[] {m_targets, p_group}) {
                public void run() {
                    moveToGroupImpl(this, (Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Move to group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void moveToGroupImpl(pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    moveToGroupImpl(p_runnable, i_doc, p_group);
        }

        protected void moveToGroupImpl(pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroup p_group) {
            if (p_doc == null)
                return;

            if (p_doc instanceof pMediaDocument) {
                pMediaDocument i_doc = (pMediaDocument)p_doc;
                // A document already in the target is left untouched. Otherwise it is taken out of
                // every group in the target parent's list before being added, so a move leaves it
                // in only that one group. The target's name is then recorded under
                // "create.metadata.group".
                if (p_group.contains(i_doc))
                    return;
                for (Object i_obj : p_group.m_parent.getList().getObjectList()) {
                    if (i_obj instanceof pMediaDocumentGroup) {
                        pMediaDocumentGroup i_group = (pMediaDocumentGroup)i_obj;
                        i_group.removeElement(i_doc);
                    }
                }
                p_group.addElement(i_doc);

                i_doc.setProperty("create.metadata.group", p_group.getName());
            }

            if (p_doc instanceof pMediaDocumentGroup) {
                pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
        // Moving a group onto itself, or when isChild reports a relation with the target,
        // is skipped before any key is built.
        if (p_group == i_group)
        return;
        if (p_group.isChild(i_group))
        return;

        // The key is the target's name, a backslash, and the basename of the moved group's
        // name. For target "Rock" and basename "Jazz" it is "Rock\Jazz". If a group with
        // that key already exists under the same parent, the two are merged; otherwise the
        // moved group is renamed to the key.
        pGroupKey i_key = new pGroupKey(pMediaLibrary.this, pStringUtil.concat(p_group.getName(), "\\", basename(i_group.getName())), "");
        if (i_group.m_parent.get(i_key) != null) {
        // a group with the target name already exists: merge into it
        p_group = i_group.m_parent.get(i_key);
                    pBaseSimpleList i_children = i_group.getChildren();
                    if (i_children != null)
                        for (Object i_obj : i_children.getObjectList())
                            moveToGroupImpl(p_runnable, i_obj, p_group);
                    for (Object i_obj : i_group.getObjectList())
                        moveToGroupImpl(p_runnable, i_obj, p_group);
                    // The existing group keeps its own artwork. The moved group's artwork is
                    // copied over only when the existing group has none.
                    if (p_group.m_parent.getProperty(p_group.getID(), "metadata.artwork") == null) {
                        String i_iart = i_group.m_parent.getProperty(i_group.getID(), "metadata.artwork");
                        if (i_iart != null)
                            p_group.m_parent.setProperty(p_group.getID(), "metadata.artwork", i_iart);
                    }
        // The emptied source group is removed last, after its contents and artwork
        // have been carried over.
        i_group.m_parent.remove(p_runnable, i_group);
        } else {
        try {
        i_group.m_parent.rename(i_group, i_key.getName());
        } catch (Exception ex) {
        // A failed rename is only logged. The task still goes on to save and to
        // report "Library update completed."
        if (pStaticTraceImpl.isErrorEnabled())
        pStaticTraceImpl.error("MediaLibrary", "Failed to rename group: ", i_group.toString(), ", to: ", i_key.getName(), ex);
        }
        }
            }
        }

        public pMediaLibrary_FutureTask moveToGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
            if (m_targets == null)
                return null;

            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary(null, null, new Object[] {m_targets, p_group}) {
                public void run() {
                    moveToGroupGroupImpl(this, (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Move to group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void moveToGroupGroupImpl(pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroupGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    moveToGroupGroupImpl(p_runnable, i_doc, p_group);
        }

        private void moveToGroupGroupImpl(pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroupGroup p_group) {
            if (p_doc == null)
                return;

            if (p_doc instanceof pMediaDocumentGroup) {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
                if (p_group.contains(i_doc))
                    return;
                // A moved group is taken out of every group-of-groups in the target parent's list,
                // then added to the target.
                for (Object i_obj : p_group.m_parent.getList().getObjectList()) {
                    if (i_obj instanceof pMediaDocumentGroupGroup) {
                        pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)i_obj;
                        i_group.removeElement(i_doc);
                    }
                }
                p_group.addElement(i_doc);
            }

            if (p_doc instanceof pMediaDocumentGroupGroup) {
                pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
        if (p_group == i_group)
        return;
        if (p_group.isChild(i_group))
        return;

        // Unlike moveToGroupImpl, the key here is a plain String rather than a pGroupKey.
        // It is used both for the lookup and for the rename.
        String i_key = pStringUtil.concat(p_group.getName(), "\\", basename(i_group.getName()));
        if (i_group.m_parent.get(i_key) != null) {
        // a group with the target name already exists: merge into it
        p_group = i_group.m_parent.get(i_key);
                    pBaseSimpleList i_children = i_group.getChildren();
                    if (i_children != null)
                        for (Object i_obj : i_children.getObjectList())
                            moveToGroupGroupImpl(p_runnable, i_obj, p_group);
                    for (Object i_obj : i_group.getObjectList())
                        moveToGroupGroupImpl(p_runnable, i_obj, p_group);
                    if (p_group.m_parent.getProperty(p_group.getID(), "metadata.artwork") == null) {
                        String i_iart = i_group.m_parent.getProperty(i_group.getID(), "metadata.artwork");
                        if (i_iart != null)
                            p_group.m_parent.setProperty(p_group.getID(), "metadata.artwork", i_iart);
                    }
        i_group.m_parent.remove(p_runnable, i_group);
        } else {
        try {
        i_group.m_parent.rename(i_group, i_key);
        } catch (Exception ex) {
        if (pStaticTraceImpl.isErrorEnabled())
        pStaticTraceImpl.error("MediaLibrary", "Failed to rename group: ", i_group.toString(), ", to: ", i_key, ex);
        }
        }
            }
        }

        public pMediaLibrary_FutureTask removeFromGroup(Object m_target, final pMediaDocumentGroup p_group) {
            if (m_target == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_target, p_group}) {
                public void run() {
                    removeFromGroupImpl(getData()[0], (pMediaDocumentGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", m_target.toString()));
            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        public pMediaLibrary_FutureTask removeFromGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
            if (m_targets == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
                public void run() {
                    removeFromGroupImpl((Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void removeFromGroupImpl(Object[] p_docs, pMediaDocumentGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    removeFromGroupImpl(i_doc, p_group);
        }

        private void removeFromGroupImpl(Object p_doc, pMediaDocumentGroup p_group) {
            if (p_doc == null)
                return;

            // Only documents are removed. Groups passed here are ignored, so nothing cascades.
            if (p_doc instanceof pMediaDocument) {
                pMediaDocument i_doc = (pMediaDocument)p_doc;
                p_group.removeElement(i_doc);
            }
        }

        public pMediaLibrary_FutureTask copyToGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
            if (m_targets == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
                public void run() {
                    copyToGroupGroupImpl((Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void copyToGroupGroupImpl(Object[] p_docs, pMediaDocumentGroupGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    copyToGroupGroupImpl(i_doc, p_group);
        }

        private void copyToGroupGroupImpl(Object p_doc, pMediaDocumentGroupGroup p_group) {
            if (p_doc == null)
                return;

            if (p_doc instanceof pMediaDocumentGroup) {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
                if (!p_group.allowsDuplicates() && p_group.contains(i_doc))
                    return;
                p_group.addElement(i_doc);
            }

        // Only a pGroupPlaylists_Playlist target expands a group-of-groups into its member
        // groups. Any other target just ignores it.
        if (p_group instanceof pGroupPlaylists_Playlist && p_doc instanceof pMediaDocumentGroupGroup) {
        pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
        if (i_group == p_group)
        return;
                for (Object i_doc : i_group.getObjectList())
                    copyToGroupGroupImpl(i_doc, p_group);
                return;
        }
        }

        public pMediaLibrary_FutureTask removeFromGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
            if (m_targets == null)
                return null;

            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
                public void run() {
                    removeFromGroupGroupImpl((Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                };
            };
            i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", pString.toString(m_targets)));

            pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
            return i_task;
        }

        private void removeFromGroupGroupImpl(Object[] p_docs, pMediaDocumentGroupGroup p_group) {
            if (p_docs != null)
                for (Object i_doc : p_docs)
                    removeFromGroupGroupImpl(i_doc, p_group);
        }

        private void removeFromGroupGroupImpl(Object p_doc, pMediaDocumentGroupGroup p_group) {
            if (p_doc == null)
                return;
            // Only groups are removed from the group-of-groups. Anything else passed in is
            // ignored.
            if (p_doc instanceof pMediaDocumentGroup) {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
                p_group.removeElement(i_doc);
            }
        }

        /**
         * A null or empty array schedules nothing and returns null.
         */
        public pMediaLibrary_FutureTask markAsPlayed(Object[] p_objects) {
            if (p_objects == null)
                return null;
            if (p_objects.length < 1)
                return null;

            // The state check and the task start both happen while holding the m_handler_state
            // lock. Scheduling requires the RUNNING state.
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);

                pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {p_objects}) {
                    public void run() {
                        try {
                            for (Object i_object : (Object[])getData()[0])
                                markAsPlayedImpl(i_object);
                            pMediaLibrary.this.save();
                            pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                        } catch(Throwable ex) {
                            ex.printStackTrace();
                            pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                        }
                    };
                };

                i_runnable.setTitle("Mark as played ".concat(pString.toString(p_objects)));
                pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
                return i_task;
            }
        }

        /** recursively mark as played by type */
        private void markAsPlayedImpl(Object p_object) {
            // As in resetPlaysImpl, the checks are not exclusive, and groups of groups recurse
            // down to the single documents.
            if (p_object instanceof pMediaLibrary.pMediaDocument) {
                ((pMediaLibrary.pMediaDocument) p_object).playing(null, false);
            }
            if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
                for (Object i_child : ((pMediaLibrary.pMediaDocumentGroup) p_object).getObjectList()) {
                    markAsPlayedImpl(i_child);
                }
            }
            if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
                for (Object i_child : ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).getObjectList()) {
                    markAsPlayedImpl(i_child);
                }
            }
        }

        public pMediaLibrary_FutureTask resetPlays(final Object[] p_objects) {
            // A null or empty selection starts no task and returns null, so callers must allow for
            // a null result.
            if (p_objects == null) {
                return null;
            }
            if (p_objects.length < 1) {
                return null;
            }
            // The state lock is held while checking RUNNING and starting the task, so no task is
            // scheduled once the library has left that state.
            synchronized (m_handler_state) {
                m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                // The array is wrapped in a one-element Object[], so getData()[0] holds the whole
                // job list rather than its first element.
                final pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] { p_objects }) {
                    @Override
                    public void run() {
                        try {
                            final Object[] i_jobs = (Object[]) getData()[0];
                            for (final Object i_object : i_jobs) {
                                resetPlaysImpl(i_object);
                            }
                            // The library is saved once, after every object has been reset, not
                            // once per object.
                            pMediaLibrary.this.save();
                            pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                        }
                    }
                };
                i_runnable.setTitle("Mark as played ".concat(pString.toString(p_objects)));
                return m_handler_threads.start(i_runnable, 0);
            }
        }

        /** recursively reset by type */
        private void resetPlaysImpl(Object p_object) {
            // These checks are not exclusive. An object that is both a document and a group is
            // reset itself and then has its children walked.
            if (p_object instanceof pMediaLibrary.pMediaDocument) {
                ((pMediaLibrary.pMediaDocument) p_object).resetPlays(null);
            }
            if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
                for (Object i_child : ((pMediaLibrary.pMediaDocumentGroup) p_object).getObjectList()) {
                    resetPlaysImpl(i_child);
                }
            }
            if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
                for (Object i_child : ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).getObjectList()) {
                    resetPlaysImpl(i_child);
                }
            }
        }

        private String downloadArtworkImage(pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.ARTWORK, p_artist, p_img_doc);
        }

        private String downloadArtworkImage(pMediaLibrary_ObjectImages p_artist, String p_img_uri) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.ARTWORK, p_artist, p_img_uri);
        }

        private String downloadBackdropImage(pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BACKDROP, p_artist, p_img_doc);
        }

        private String downloadBackdropImage(pMediaLibrary_ObjectImages p_artist, String p_img_uri) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BACKDROP, p_artist, p_img_uri);
        }

        private String downloadPosterImage(pMediaLibrary_Object p_artist, String p_img_uri) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.POSTER, p_artist, p_img_uri);
        }

        private String downloadBannerImage(pMediaLibrary_Object p_artist, String p_img_uri) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BANNER, p_artist, p_img_uri);
        }

        private String downloadImageImage(pMediaLibrary_Object p_artist, pImageURIDocument p_img_doc) {
            return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.IMAGE, p_artist, p_img_doc);
        }
    }

    private class pHandler_Rename {
        private class pRunnable_Rename extends pRunnable_MediaLibrary {
            public pRunnable_Rename(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
                super(null, p_group, new Object[]{p_group, p_old, p_new, p_replace});
                setTitle(pStringUtil.concat("Rename ", p_old.getAbsolutePath(), " into ", p_new.getName()));
            }

            public void run() {
                try {
                    final pMediaDocumentGroup p_group = (pMediaDocumentGroup) getData()[0];
                    final File p_old = (File) getData()[1];
                    final File p_new = (File) getData()[2];
                    final boolean p_replace = (Boolean) getData(3);
                    final pRunnable_Rename i_runnable = this;

                    // The library is saved only when the rename succeeded, but the "completed"
                    // status is sent either way.
                    if(pHandler_Rename.this.renameImpl(i_runnable, p_group, p_old, p_new, p_replace)) pMediaLibrary.this.save();

                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                } catch (Throwable ex) {
                    if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to rename file...",ex);
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }
        }

        public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, final File p_old, final File p_new, final boolean p_replace){
            final pRunnable_Rename i_runnable = new pRunnable_Rename(p_group, p_old, p_new, p_replace);
            return m_handler_threads.start(i_runnable, 3);
        }

        public boolean canRenameFile(final pMediaDocument p_doc, File p_rename, final boolean p_replace) {
            // A document with no resolved file cannot be renamed.
            File i_file = p_doc.getResolvedFile();
            if(i_file != null){
                return canRenameFile(i_file, p_rename, p_replace);
            }
            return false;
        }

        public boolean canRenameFile(final pMediaDocumentGroup p_group, File p_rename, final boolean p_replace) {
            File i_file = p_group.getFile();
            if(i_file == null) return false;
            // The path is resolved before the existence check so the check runs on the resolved
            // file.
            i_file = pFileUtil.resolveFile(i_file);
            if(i_file.exists()){
                return canRenameFile(i_file, p_rename, p_replace);
            }else{
                return false;
            }
        }

        public boolean canRenameFile(final File i_file, File p_rename, final boolean p_replace) {
            // A relative target keeps only its last name element and goes next to the source, e.g.
            // source /m/a.mkv with target x/b.mkv checks /m/b.mkv.
            if(!p_rename.isAbsolute()) p_rename = new File(i_file.getParentFile(),p_rename.getName());
            // Renaming a file onto itself is allowed; any other existing target blocks the rename
            // unless replace is set.
            if(!i_file.equals(p_rename) && p_rename.exists() && !p_replace){
                if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Target file already exists: ",p_rename.getAbsolutePath());
                return false;
            }
            return true;
        }

        private boolean renameImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocumentGroup p_group, File i_file, File p_rename, final boolean p_replace) {
            if(!p_rename.isAbsolute()) p_rename = new File(i_file.getParentFile(),p_rename.getName());
            final String i_old_path = i_file.getAbsolutePath();
            final String i_new_path = p_rename.getAbsolutePath();

            // Renaming to the same path does nothing and reports failure.
            if(p_rename.equals(i_file) && i_file.getAbsolutePath().equals(i_new_path)){
                if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Target file is same as document: ",i_new_path);
                return false;
            }
            if(!canRenameFile(i_file, p_rename, p_replace)) return false;

            final String i_context = pStringUtil.concat("Renaming file '",i_old_path,"' into '",i_new_path,"'...");
            if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary",i_context);
            try {
                // The old file list is collected before the rename, because the old paths no
                // longer exist afterwards and are needed to remove their library entries.
                List<File> i_ofiles = tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().getFiles(i_file,true);
                // The target's parent folder is created first so the rename can place the file
                // there.
                pUnix.createFileFolder(p_rename);
                if(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file,p_rename,true,false)){
                    m_handler_remove.removeImpl(p_runnable, i_ofiles, false, false, true);
                    // Once its files are removed, an empty group is removed as well.
                    if(p_group != null && p_group.size() == 0) m_handler_remove.removeImpl(p_runnable, p_group, false, false, true);
                    if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary",i_context," Done.");
                    // The renamed file is added again as a new entry, and its actions are copied
                    // to the outer runnable so they are reported with the rename.
                    final pRunnable_Add i_transaction = new pRunnable_Add(p_rename, null);
                    m_handler_addfiles.addFile(i_transaction, p_rename, null, pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);

                    if (p_runnable != null) {
                        for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
                            p_runnable.addAction(i_action);
                    }
                    return true;
                }else{
                    // A rename that returns false is recorded as an error without an exception.
                    getErrorEventHandler().addError(null, i_context, null);
                    if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Failed to rename file '",i_old_path,"' into '",i_new_path,"'");
                }
            } catch (Throwable ex) {
                getErrorEventHandler().addError(ex, i_context, null);
                if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to rename file '",i_old_path,"' into '",i_new_path,"'",ex);
            }
            return false;
        }
    }

    public enum IMAGE_TYPE {

        /**
         * ARTWORK and SCREENSHOT have no metadata URI key, so getMNAME_URIS() returns null for them.
         */
        ARTWORK("Thumbnail", null),
        BACKDROP("Backdrop", "metadata.backdrop.uris") {
            @Override
            public int getMaxHeight() { return -1; }
        },
        BANNER("Season Banner", "metadata.season.banner.uris"),
        IMAGE("Image", "metadata.image.uris") {
            @Override
            public File getFile(File i_file) {
                String i_path = i_file.getPath();
                int i_pos = pFilenameUtil.indexOfBasename(i_path);
                int i_len = i_path.length();
                int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
                return new File(i_file.getParentFile(), pStringUtil.concat("=Html/SC_", i_path, i_pos, i_ext >= 0 ? i_ext : i_len, ".jpg"));
            }
        },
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


        /**
         * Every type except BACKDROP uses this height.
         */
        public int getMaxHeight() { return 600; }


        /**
         * This writes a jpg named after the basename without its extension, inside an "=Html"
         * subfolder next to the file. For example, /media/Film.mkv gives /media/=Html/BD_Film.jpg, and
         * a name with no extension keeps the whole basename. IMAGE and POSTER use SC_ and PS_ instead,
         * and every other type shares BD_.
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
     * Thrown when the library cannot make the task that a job asks for, e.g. when a file to
     * import cannot be added to the library (no task comes back from add). Its message may be
     * shown to the user.
     */
    public static class pMediaLibrary_FutureTaskImpossibleCreationException extends tv.selridor.ptools.lang.pException {
        private static final long serialVersionUID = 1L;

        public pMediaLibrary_FutureTaskImpossibleCreationException(String p_message) {
            super(p_message);
        }
    }

    public static class pFilter_Genre implements pFilter {
        private String m_value;

        public pFilter_Genre(String p_value) {
            m_value = p_value;
        }

        @Override
        public boolean accept(Object p_obj) {
            String i_values = pStringProviders.getDefaultInstance("metadata.genre", false).toString(p_obj);
            // A missing or invalid genre value rejects the object. Otherwise the value is treated as a
            // '|'-separated list that must contain m_value.
            if(pString.isValid(i_values))
                return pStringList.listContains(i_values, m_value, '|');
            return false;
        }
    }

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
            // Objects that are neither a library nor a library object are always rejected.
            return false;
        }
    }

    public static class pFlags_AddFiles {
        public static final pFlags_AddFiles ADD_PLAYLIST_FILES = new pFlags_AddFiles(true);

        public static final pFlags_AddFiles DONT_ADD_PLAYLIST_FILES = new pFlags_AddFiles(false);

        /**
         * This is a shared static instance with playlist import off. Setters called on it change it
         * for every user.
         */
        public static final pFlags_AddFiles ADD_EMPTY_FOLDERS = new pFlags_AddFiles(false);

        static {
            ADD_EMPTY_FOLDERS.setImportEmptyFolder(true);
        }

        private boolean m_playlistenabled;

        /**
         * Files are re-imported unless this is turned off.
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
         * Only the playlist, reimport and only-picture-folder flags are copied. Empty folders, home
         * videos, both optimize flags and the disabled list IDs fall back to their defaults in the
         * copy.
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
         * The returned copy reports no playlist import even if setImportPlaylistFiles(true) is called
         * on it later, because the getter is overridden.
         */
        public static pFlags_AddFiles DONT_ADD_PLAYLIST_FILES(pFlags_AddFiles p_flags) {
            return new pFlags_AddFiles(p_flags) {
                @Override
                public boolean addPlaylistFiles() {
                    return false;
                }
            };
        }

        public boolean isListIDEnabled(String p_list_id) {
            // Every list ID is enabled until the first disableListID call. Duplicate IDs may be stored.
            return m_disabled_listids == null ? true : !m_disabled_listids.contains(p_list_id);
        }

        public void disableListID(String p_list_id) {
            if(m_disabled_listids == null)
                m_disabled_listids = new ArrayList<String>();
            m_disabled_listids.add(p_list_id);
        }
    }

    /**
     * The JSON status is built once in the constructor from the task ID and never changes.
     */
    public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean> {
        private String m_status_json;

        public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value) {
            super(p_runnable, p_value);
            // The status JSON is built once from the task ID at construction and never changes
            // afterwards.
            m_status_json = pStringUtil.concat("{\"async\":true,\"statusid\":\"", getID(), "\"}");
        }

        /**
         * Success means output slot 0 is not a Throwable; an empty output counts as success.
         */
        public boolean succeeded() {
            Object i_output = ((pSwingUtil.pRunnable) getRunnable()).getOutputData(0);
            if (i_output != null) {
                if ((i_output instanceof Throwable)) {
                    return false;
                }
            }
            return true;
        }

        public String getStatusJSON() {
            return m_status_json;
        }
    }

    public static class pMediaLibrary_FutureTask extends pFutureTask_WithJSONStatus implements pHasSequencingID,
            pHasTitle, pHasValues {
        private pSwingUtil.pRunnable m_data_runnable_root;

        private pMediaDocument m_document;

        private File m_file_old;

        private File m_rename;

        private ArrayList<File> m_files_to_delete;

        private String m_data_taskid;

        private String m_data_seqid;

        /**
         * Action codes: 0 created, 1 updated, 2 removed; the target is the affected object.
         */
        public static class pAction {
            public static final int ACTION_CREATED = 0;

            public static final int ACTION_UPDATED = 1;

            public static final int ACTION_REMOVED = 2;

            private int m_data_action;

            private Object m_data_target;

            {
                m_data_action = 0;
            }

            public pAction(int p_action, Object p_target) {
                m_data_action = p_action;
                m_data_target = p_target;
            }

            public int getAction() {
                return m_data_action;
            }

            public Object getTarget() {
                return m_data_target;
            }
        }

        /**
         * Sequencing ID and "taskid" are captured once from the wrapped runnable; later changes to
         * the runnable are not seen.
         */
        public pMediaLibrary_FutureTask(pHandler_Threads.pHandler_Threads_Runnable p_runnable) {
            super(p_runnable, Boolean.valueOf(true));
            m_data_runnable_root = p_runnable.m_runnable;
            if ((m_data_runnable_root instanceof pHasSequencingID)) {
                m_data_seqid = ((pHasSequencingID) m_data_runnable_root).getSequencingID();
            }
            m_data_taskid = pString.valueOf(p_runnable.getValue("taskid"), null);
        }

        public String getSequencingID() {
            return m_data_seqid;
        }

        public String getTitle() {
            return (m_data_runnable_root instanceof pHasTitle) ? ((pHasTitle) m_data_runnable_root).getTitle() : null;
        }

        /**
         * Delegates to the wrapped runnable, or yields null when it does not carry values.
         */
        public Object getValue(CharSequence p_key) {
            return (m_data_runnable_root instanceof pHasValues) ? ((pHasValues) m_data_runnable_root).getValue(p_key)
                    : null;
        }

        public Object putValue(String p_key, Object p_value) {
            if ((m_data_runnable_root instanceof pHasValues)) {
                return ((pHasValues) m_data_runnable_root).putValue(p_key, p_value);
            }
            return null;
        }

        /**
         * Null unless output slot 0 holds a List.
         */
        public List<pAction> getActions() {
            Object i_out = m_data_runnable_root.getOutputData(0);
            return (i_out instanceof List) ? (List) i_out : null;
        }

        public pMediaLibrary getMediaLibrary() {
            return ((pHandler_Threads.pHandler_Threads_Runnable) getRunnable()).m_library;
        }

        public void setFiles(pMediaDocument p_document, File i_file_old, File i_rename) {
            m_document = p_document;
            m_file_old = i_file_old;
            m_rename = i_rename;
        }

        /**
         * Returns "listID/ID" of the document now found at the renamed path (or at the old path
         * when there was no rename), but only when that differs from the original document by
         * identity, list ID or ID; otherwise null, including when setFiles was never called.
         */
        public String getNewDocumentMID() {
            if ((m_document == null) || (m_file_old == null)) {
                return null;
            }
            pMediaDocument i_new = null;
            if (m_rename != null) {
                i_new = m_document.getMediaLibrary().getMediaDocument(this.m_rename);
            } else {
                i_new = m_document.getMediaLibrary().getMediaDocument(m_file_old);
            }
            if (i_new != null) {
                if (i_new != m_document) {
                    return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
                }
                if (!i_new.getListID().equals(m_document.getListID())) {
                    return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
                }
                if (!i_new.getID().equals(m_document.getID())) {
                    return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
                }
            }
            return null;
        }

        public void addFileToDelete(File p_file) {
            synchronized (this) {
                if (m_files_to_delete == null) {
                    m_files_to_delete = new ArrayList();
                }
                m_files_to_delete.add(p_file);
            }
        }

        /**
         * Synchronized with addFileToDelete so no file can be queued while the list is drained.
         * Deletions run asynchronously, then the task leaves the registry and is disposed. With
         * the root runnable dropped, getTitle, getValue and putValue return null.
         */
        public void clear() {
            synchronized (this) {
                if (m_files_to_delete != null) {
                    int i_len = m_files_to_delete.size();
                    for (int i = 0; i < i_len; i++) {
                        pFileUtil.asyncDelete(m_files_to_delete.get(i));
                    }
                    m_files_to_delete.clear();
                }
                m_data_runnable_root = null;
                pFutureTask.removeTask(getID());
                dispose();
            }
        }

        public String getTaskID() {
            return m_data_taskid;
        }
    }

    public class pRunnable_Add extends pMediaLibrary.pRunnable_MediaLibrary {
        /**
         * Each add task holds its own metadata configuration, created when the task is built.
         */
        private pMetadataConfig m_config;

        {
            m_config = new pMetadataConfig();
        }

        private String prepareStringMetaData(final Object p_file, final String p_name, final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata)
        {
            return pString.valueOf(prepareObjectMetaData(p_file, p_name, p_metadata), null);
        }

        private Object prepareObjectMetaData(final Object p_file, final String p_name, final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata)
        {
            String i_sresult;
            if (p_file == null)
            {
                i_sresult = null;
            }
            else
            {
                if (p_name.equals("metadata.lang.subtitles"))
                {
                    System.out.println("here");
                }
                i_sresult = null;
                if (p_metadata != null)
                {
                    Object i_result = p_metadata.get(p_name);
                    if (i_result != null)
                    {
                        i_sresult = i_result.toString();
                    }
                }
                if (i_sresult == null)
                {
                    i_sresult = pStringProviders.getDefaultInstance(p_name, false).toString(p_file);
                }
                if (i_sresult != null)
                {
                    // With the iTunes provider, or a name listed in MNAME_OVERREAD, a value found
                    // so far is not returned yet. The file's own metadata gets the first chance to
                    // replace it, and the value is kept only as a fallback.
                    boolean i_overread = (pString.equalsIgnoreCase(getProvider(), "iTunes")
                    || pArrayUtil.contains(pMediaLibraryConstants.MNAME_OVERREAD, p_name));
                    if (!i_overread)
                    {
                        return i_sresult;
                    }
                }
            }
            // Only File inputs reach the lookups below. A null input returns null, and any other
            // type returns the value found above.
            if (p_file instanceof File)
            {
                Object i_obj = m_config.getMetadata((File) p_file, p_name);
                String i_value = Objects.toString(i_obj, null);
                if (pString.isValid(i_value))
                {
                    // The ignored values are stored as pairs of name and value.
                    boolean i_ignore = false;
                    // MNAME_OVERREAD_IGNORED_VALUES must have an even length, or reading i+1 on
                    // the last name goes out of bounds.
                    for (int i=0; i<pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES.length; i+=2)
                    {
                        if ((p_name.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i]))
                        && (i_value.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i+1])))
                        {
                            i_ignore = true;
                            break;
                        }
                    }
                    // A value from the file's metadata wins over anything found earlier, unless it
                    // matches an ignored name and value pair.
                    if (!i_ignore)
                    {
                        return i_obj;
                    }
                }
                // With /lib/=Authors/A/b.pdf, the loop first pairs /lib/=Authors/A with b.pdf,
                // then /lib/=Authors with /lib/=Authors/A. It returns the URI of /lib/=Authors/A.
                // The nearest matching ancestor wins, and without one the lookup falls through.
                if (p_name.equals("metadata.author"))
                {
                    // Below an "=Authors" folder the entry directly inside it designates the author.
                    File i_parent = ((File) p_file).getParentFile();
                    File i_parent2 = (File) p_file;
                    while (i_parent != null)
                    {
                        if (i_parent.getName().equalsIgnoreCase("=Authors"))
                        {
                            return i_parent2.toURI();
                        }
                        i_parent = i_parent.getParentFile();
                        i_parent2 = i_parent2.getParentFile();
                    }
                }
                // A title equal to the bare file name is treated as missing, so a title derived
                // from the name can replace it.
                if ((i_sresult == null)
                || (p_name.equals("metadata.title") && i_sresult.equals(((File) p_file).getName())))
                {
                    if (p_name.equals("metadata.title"))
                    {
                        // The movie naming pattern is tried before the TV episode pattern. A name
                        // matching both gets the movie title.
                        i_sresult = pMovies_Media.getDefaultTitle((File) p_file);
                        if (!pString.isValid(i_sresult))
                        {
                            i_sresult = pTVShows_Episode.getDefaultTitle((File) p_file);
                        }
                    }
                    if (p_name.equals("metadata.year"))
                    {
                        i_sresult = pMovies_Media.getDefaultYear((File) p_file);
                    }
                    if (p_name.equals("metadata.show"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultTVShow((File) p_file);
                    }
                    if (p_name.equals("metadata.season"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultSeason((File) p_file);
                    }
                    if (p_name.equals("metadata.tv.episode"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultEpisode((File) p_file);
                    }
                    if (p_name.equals("metadata.tv.episode.id"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultEpisodeID((File) p_file);
                    }
                    // The picture folder check comes first. After it, any one valid TV field is
                    // enough to mark the type as a TV show. If neither matches, null is returned
                    // because no value was found. Both type arrays must be non-empty.
                    if (p_name.equals("metadata.type"))
                    {
                        String i_type_pictures = pMediaLibraryConstants.getTypesForPictureFolders()[0];
                        if (pMediaUtil.FILTER_PICTURE_FOLDER.accept((File) p_file))
                        {
                            return i_type_pictures;
                        }
                        String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];
                        if (pString.isValid(pTVShows_Episode.getDefaultTVShow((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultSeason((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultEpisode((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultEpisodeID((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                    }
                }
            }
            return i_sresult;
        }

        private ArrayList<pMediaDocumentGroup> m_new_picture_groups = new ArrayList();

        private pFlags_AddFiles m_flags = pFlags_AddFiles.ADD_PLAYLIST_FILES;

        private String m_data_provider;

        public pRunnable_Add(Object p_data, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
            super(null, p_data, new Object[] { p_data, p_metadata });
            if (p_data != null) {
                setTitle(pStringUtil.concat(new Object[] { "Add ", (p_data instanceof List) ? pString.toString((List) p_data, ", ")
                        : p_data.toString() }));
            }
            m_config.setReadImageMetadata(pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED));
        }

        /**
         * Null restores the default ADD_PLAYLIST_FILES.
         */
        public void setFlags(pFlags_AddFiles p_flags) {
            m_flags = ((p_flags == null) ? pFlags_AddFiles.ADD_PLAYLIST_FILES : p_flags);
        }

        public String getProvider() {
            return m_data_provider;
        }

        public void setProvider(String p_provider) {
            m_data_provider = p_provider;
        }

        /**
         * getData()[0] may be a File, a File[] or a List of File. Metadata is used only when slot
         * 1 holds a read-only map. Abort is checked after each file, so the first file is always
         * processed.
         */
        public void run() {
            long i_start = System.currentTimeMillis();
            try {
                Object i_obj = getData()[0];
                pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata = (getData().length > 1) && ((getData()[1] instanceof pMapUtil.pReadOnlyMap)) ? (pMapUtil.pReadOnlyMap) getData()[1]
                        : null;
                if ((i_obj instanceof File)) {
                    m_handler_addfiles.addFile(this, (File) i_obj, i_metadata, m_flags);
                }
                if ((i_obj instanceof File[])) {
                    File[] files;
                    int length = (files = (File[]) i_obj).length;
                    for (int i = 0; i < length; i++) {
                        File i_file = files[i];
                        m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
                        if (pThread.isAborted(this)) {
                            break;
                        }
                    }
                }
                if ((i_obj instanceof List)) {
                    Iterator iterator = ((List) i_obj).iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        File i_file = (File) iterator.next();
                        m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
                    } while (!pThread.isAborted(this));
                }
                m_config.clear();
                // Runs under the library lock because it moves documents between shared groups and
                // removes groups from m_pictures_groups.
                synchronized (pMediaLibrary.this) {
                    // A new picture group holding a single document is folded into its parent group
                    for (pMediaDocumentGroup i_group : m_new_picture_groups) {
                        // Only groups with exactly one document and no child groups qualify. The
                        // move also needs an existing parent group keyed by the dirname and a
                        // document whose name equals the basename.
                        if ((i_group.size() == 1) && (i_group.getChildren().size() == 0)) {
                            String i_parent_name = pMediaLibrary.dirname(i_group.getName());
                            String i_doc_name = pMediaLibrary.basename(i_group.getName());
                            if ((i_parent_name.length() > 0) && (i_doc_name.length() > 0)) {
                                pMediaDocument i_doc = i_group.elementAt(0);
                                pGroupKey i_key = new pGroupKey(pMediaLibrary.this, i_parent_name, "");
                                pMediaDocumentGroup i_parent = m_pictures_groups.get(i_key);
                                if ((i_parent != null) && (i_doc != null) && (i_doc.getName().equals(i_doc_name))) {
                                    m_handler_update.moveToGroupImpl(this, i_doc, i_parent);
                                    m_pictures_groups.remove(this, i_group);
                                }
                            }
                        }
                    }
                }
                // Cleared so the same groups are not folded again if this runnable runs once more.
                m_new_picture_groups.clear();
                pMediaLibrary.this.save();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            } catch (Throwable ex) {
                ex.printStackTrace();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
            }
            long i_end = System.currentTimeMillis();
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", new Object[] { "Library update completed (in ",
                        pString.toString(i_end - i_start), "ms)." });
            }
        }

        public pMediaLibrary_FutureTask execute() {
            return m_handler_threads.start(this, 3);
        }

        public void cacheNewPictureGroup(pMediaDocumentGroup i_group) {
            m_new_picture_groups.add(i_group);
        }
    }

    public static abstract class pRunnable_MediaLibrary
    extends pSwingUtil.pRunnable
    implements pHasSequencingID
    {
        private String m_data_username;

        private String m_data_seqid;

        /**
         * The sequencing ID stays null unless the target implements pHasSequencingID.
         */
        public pRunnable_MediaLibrary(final String p_username, final Object p_target, final Object[] p_data)
        {
            super(p_data);
            m_data_username = p_username;
            if (p_target instanceof pHasSequencingID)
            {
                m_data_seqid = ((pHasSequencingID) p_target).getSequencingID();
            }
        }

        public String getUserName()
        {
            return m_data_username;
        }

        @Override
        public String getSequencingID()
        {
            return m_data_seqid;
        }

        @Override
        public abstract void run();

        /**
         * Action code 0 marks a created object, 1 an updated one and 2 a removed one.
         */
        public void reportCreatedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(0, p_doc));
        }

        public void reportUpdatedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(1, p_doc));
        }

        public void reportRemovedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(2, p_doc));
        }

        /**
         * The action list is created lazily as output data and read back from slot 0. That slot
         * must hold an ArrayList of actions, or the cast fails.
         */
        public List<pMediaLibrary_FutureTask.pAction> getActions()
        {
            Object i_out = getOutputData(0);
            if (i_out == null)
            {
                i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>();
                setOutputData(i_out);
            }
            return (ArrayList<pMediaLibrary_FutureTask.pAction>) i_out;
        }

        /**
         * Creates the list the same way as getActions, so either method can run first.
         */
        public void addAction(final pMediaLibrary_FutureTask.pAction p_action)
        {
            Object i_out = getOutputData(0);
            if (i_out == null)
            {
                i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>();
                setOutputData(i_out);
            }
            ArrayList<pMediaLibrary_FutureTask.pAction> i_docs = (ArrayList<pMediaLibrary_FutureTask.pAction>) i_out;
            i_docs.add(p_action);
        }
    }

    private class pRunnable_UpdateMetadata
    extends pSwingUtil.pRunnable
    {
        /**
         * Each ID must name an existing list, since the result of getList is used without a null
         * check.
         */
        private String[] m_data_listids =
        {
            "movies.medias",
            "tvshows.medias",
            "music.medias",
            "homevideos.medias",
        };

        private String[] m_data_valueids =
        {
            "metadata.bitrate.video",
            "metadata.tracks",
            "metadata.chapters.json",
        };

        private boolean m_flag_forced = false;

        public pRunnable_UpdateMetadata()
        {
            super(null);

            setTitle("Update missing data");
        }

        @Override
        public void run()
        {
            try
            {
                // A forced run saves the library even when no document changed.
                boolean i_save = m_flag_forced;
                for (String i_id: m_data_listids)
                {
                    pSimpleList i_list = pMediaLibrary.this.getList(i_id);
                    for (Object i_obj: i_list.getObjectList())
                    {
                        if (i_obj instanceof pMediaDocument)
                        {
                            if (updateDocument((pMediaDocument) i_obj, m_data_valueids, m_flag_forced))
                            {
                                i_save = true;
                            }
                        }
                    }
                }
                // A failure in any document skips the save, so values set earlier in the run stay
                // unsaved until a later save.
                if (i_save)
                {
                    pMediaLibrary.this.save();
                }
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
            }
            pStaticTraceImpl.info("MediaLibrary", "Library update completed.");
        }

        /**
         * Fills in the given values of a document from its resolved file.
         *
         * @param p_doc The document to update.
         * @param p_valueids The identifiers of the values to update.
         * @param p_force If true, values that are already set are read again.
         * @return True if a value of the document was set.
         */
        public boolean updateDocument(pMediaDocument p_doc, String[] p_valueids, boolean p_force)
        {
            // Returns true only if at least one value was written, which tells the caller a save
            // is needed.
            boolean i_save = false;
            File i_file = p_doc.getResolvedFile();
            if (i_file == null)
            {
                // A document without a resolved file is left unchanged.
                return false;
            }
            String i_value = null;
            for (String i_vid: p_valueids)
            {
                // The current value is read through the parent by document ID, but it is written
                // on the document itself.
                i_value = p_doc.getParent().getProperty(p_doc.getID(), i_vid);
                if (p_force
                || (!pString.isValid(i_value))
                )
                {
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info("MediaLibrary", "Updating data: ", i_vid, ": ", i_file.getAbsolutePath());
                    }
                    i_value = pStringProviders.getDefaultInstance(i_vid, false).toString(i_file);
                    // An invalid value never overwrites an existing one, even when forced.
                    if (pString.isValid(i_value))
                    {
                        p_doc.setProperty(i_vid, i_value);
                        i_save = true;
                    }
                }
            }
            return i_save;
        }
    }

    public static class pGroupKey implements pObject.pCanDispose {
        public static final pGroupKey UNKNOWN = new pGroupKey(null, pMediaUtil.UNKNOWN, pMediaUtil.UNKNOWN);

        private String m_name;

        private pMediaLibrary m_library;

        protected int m_data_hashcode;

        private String m_additional;

        protected pGroupKey m_casesensitive;

        public pGroupKey(pMediaLibrary p_library, String p_name, String p_additionalname) {
            init(p_library, p_name, p_additionalname);
        }

        public void init(pMediaLibrary p_library, String p_name, String p_additionalname) {
            // Disposing first drops the old library reference and the cached case-sensitive twin, so a
            // reused key never keeps a twin carrying the previous name.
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
            // The name must be non-null because trim() is called on it directly; surrounding whitespace
            // never affects equality or hashing.
            m_name = p_name.trim();
            // With ignoreCase the hash is taken from the lowercased name, so keys that albumEquals may
            // treat as equal regardless of case still land in the same bucket. The additional name is
            // left out of the hash, and a null library hashes case-sensitively, as UNKNOWN does.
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
         * Only p_name from p_name_offset to its end is compared with this key's whole name. The
         * additional name is still compared in full.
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
         * The twin is created once under the lock and cached. It compares exactly and returns itself,
         * so asking it for caseSensitive() again never nests.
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

    private class pHandler_AddFiles {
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

            @Override
            protected boolean processPlaylist_Start(String p_name) {
                // Returning false leaves m_playlist null, so processPlaylist_Track ignores this playlist's
                // tracks. That happens when playlists are disabled or creation hits a duplicate name.
                try {
                    if(!m_flags.addPlaylistFiles())
                        return false;
                    // An existing playlist with the same name is reused. Otherwise a public one is created
                    // with "$admin" as owner.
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
                if(m_playlist == null)
                    return;
                // Each drive variant of the playlist path is tried, and the first one found in the library
                // is used. A track already in the playlist is not added a second time.
                for(File i_efile: pFileUtil.extrapolateFileDrive(p_file)) {
                    pMediaDocument i_mdoc = pMediaLibrary.this.getMediaDocument(i_efile);
                    if(i_mdoc != null) {
                        if(!m_playlist.contains(i_mdoc))
                            m_playlist.addElement(i_mdoc);
                        return;
                    }
                }
                // Reached only when no variant of the path matches a library document. The track is
                // skipped and the import goes on.
                pStaticTraceImpl.error("iTunesPlist", "Failed to add playlist: ", p_file.getAbsolutePath());
                pStaticTraceImpl.error("iTunesPlist", "Cannot find file in library: ", p_file.getAbsolutePath());
            }

            @Override
            protected void processPlaylist_End(String p_name) {
                m_playlist = null;
            }
        }

        private String[] ITUNES_XML = {"iTunes Music Library.xml", "iTunes Library.xml"};

        public pHandler_AddFiles() {
        }

        @SuppressWarnings("synthetic-access")
        private void addFile(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
            if(p_file == null)
                return;
            if(p_file.isDirectory())
                addFolderImpl(p_transaction, p_file, p_metadata, p_flags);
            else {
                // A plain file is handled in one of three ways. A ".org" file is ignored, and an iTunes
                // library XML, matched ignoring case, is parsed for the files and playlists it lists
                // instead of being imported itself. Anything else is imported as a media file.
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
                        // A parse failure is only logged, so one bad iTunes library does not abort the rest of
                        // the add transaction.
                        if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunes library ", i_path, ex);
                    }
                }
                else
                    addFileImpl(p_transaction, p_file, p_metadata, p_flags);
            }
        }

        private void addFolderImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
            final String i_name = p_file.getName();
            // The library's own folders are never imported.
            if (pMediaLibrary.FILTER_LIBRARY_FOLDER.accept(p_file.getParentFile(), i_name)) {
                return;
            }
            if (!pMediaLibrary.FILTER_PICTURE_FOLDER.accept(p_file.getParentFile(), i_name)) {
                return;
            }
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "Adding '", i_name, "' folder into library...");
            }
            p_transaction.getChangeSupport().firePropertyChange("notify.status", null, pStringUtil.concat("Adding '", i_name, "' file into library..."));
            // With no flags given, default to flags that skip playlist files.
            if (p_flags == null) {
                p_flags = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
            }
            // Handle BluRay folder
            if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_BLURAY_ENABLED) && pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
                addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_BLURAY, p_flags);
                return;
            }
            // Handle DVD folder
            if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_DVD_ENABLED) && pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
                addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_DVD, p_flags);
                return;
            }
            // Sorted names keep the import order the same on every run.
            final String[] i_files = pFilenameUtil.listSortedFileNames(p_file);
            if (i_files != null) {
                for (final String i_fname : i_files) {
                    if (!pMediaLibrary.FILTER_FILE_NOPICTURE.accept(p_file, i_fname)) {
                        continue;
                    }
                    final File i_file = new File(p_file, i_fname);
                    if (i_file.isDirectory()) {
                        addFile(p_transaction, i_file, p_metadata, p_flags);
                    } else {
                        addFile(p_transaction, i_file, p_metadata, p_flags);
                    }
                    // Abort is checked after each entry. The folder itself is still offered to
                    // addPictureFolder after a break.
                    if (pThread.isAborted(p_transaction)) {
                        break;
                    }
                }
            }
            addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
        }

        /**
         * Adds the folder as a picture folder or a book media. Does nothing when the
         * "pictures.medias" type may not be added.
         */
        private void addPictureFolder(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
            if (!canAddType("pictures.medias", p_flags)) {
                return;
            }
            final boolean i_info = pStaticTraceImpl.isInfoEnabled();
            final pFlags_AddFiles i_flags_noplaylist = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
            // Every File returned here is checked, so a match on any of them counts as already
            // imported.
            final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
            // Holds the library lock so the lookup, removal and add on the lists do not interleave
            // with other holders of the same lock.
            synchronized (pMediaLibrary.this) {
                final pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("pictures.medias");
                final pMediaDocumentList i_list_books_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("books.medias");
                // On re-import, existing entries in both lists are removed first and then added
                // again below. Otherwise a match in either list ends the method unchanged.
                if ((p_flags != null) && p_flags.reImportFiles()) {
                    for (final File i_file : i_files) {
                        if (i_list_pictures_medias.indexOf(i_file) != null) {
                            i_list_pictures_medias.remove(p_transaction, i_file);
                        }
                        if (i_list_books_medias.indexOf(i_file) != null) {
                            i_list_books_medias.remove(p_transaction, i_file);
                        }
                    }
                } else {
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
                    }
                    String i_id = null;
                    for (final File i_file : i_files) {
                        i_id = i_list_pictures_medias.indexOf(i_file);
                        if (i_id != null) {
                            break;
                        }
                        i_id = i_list_books_medias.indexOf(i_file);
                        if (i_id != null) {
                            break;
                        }
                    }
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
                    }
                    if (i_id != null) {
                        if (i_info) {
                            pStaticTraceImpl.info("MediaLibrary", "Do not re-import '", p_file.getName(), "' file into library.");
                        }
                        return;
                    }
                }
                final String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);
                // The folder goes on only if its type is a picture folder or book type, or the
                // filter accepts it as a picture folder.
                if (!pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders()) && !pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias()) && !pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file)) {
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: ", i_type);
                    }
                    return;
                }
                // A folder the filter rejects is added only when empty folders are to be imported.
                if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file) || p_flags.m_flag_import_empty_folders) {
                    // Book folders go through the file path without playlist files.
                    if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
                        addFileImpl(p_transaction, p_file, p_metadata, i_flags_noplaylist);
                    } else {
                        if (i_info) {
                            pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: Picture Folder");
                        }
                        final pMediaDocument i_doc = i_list_pictures_medias.add(p_transaction, p_file, null, 0, p_metadata, "Picture Folder");
                        final String i_path = ((pPictures_PictureFolder) i_doc).getHierarchyName();
                        // An empty hierarchy name leaves the document outside any group.
                        if (i_path.length() > 0) {
                            final String i_name = p_file.getName();
                            // First look for a group keyed by "path\name". If there is none, use
                            // the parent path key, taking a recycled group or creating one.
                            pGroupKey i_key = new pGroupKey(pMediaLibrary.this, pStringUtil.concat(i_path, "\\", i_name), "");
                            final String i_sort_name = i_key.getName();
                            pMediaDocumentGroup i_group = pMediaLibrary.this.m_pictures_groups.get(i_key);
                            if (i_group != null) {
                                p_transaction.cacheNewPictureGroup(i_group);
                                pMediaLibrary.this.m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
                            } else {
                                i_key = new pGroupKey(pMediaLibrary.this, i_path, "");
                                i_group = pMediaLibrary.this.m_pictures_groups.getRecycled(i_key, p_file.getParentFile(), i_doc);
                                if (i_group == null) {
                                    i_group = pMediaLibrary.this.m_pictures_groups.add(pMediaLibrary.this.m_pictures_groups.newGroup(i_key, null), p_file.getParentFile(), false);
                                    p_transaction.cacheNewPictureGroup(i_group);
                                }
                                pMediaLibrary.this.m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
                            }
                            // The group-derived sort name is only a fallback when no sort title is
                            // set.
                            final String i_title_sort = i_doc.getParent().getProperty(i_doc.getID(), "metadata.title.sort");
                            if (!pString.isValid(i_title_sort)) {
                                i_doc.setProperty("metadata.library.title.sort", i_sort_name);
                            }
                            // Once its child is grouped, the parent folder is dropped from the
                            // pictures list, unless it is itself a picture folder.
                            removeEmptyPictureFolder(p_transaction, p_file.getParentFile());
                            if (i_info) {
                                pStaticTraceImpl.info("MediaLibrary", "Moving '", i_name, "' file into Picture Folder group: ", i_group.getName());
                            }
                        }
                        if ((p_flags != null) && p_flags.optimizePictureFolders()) {
                            // mkdirs is true only when "=Thumbs" is created now, so optimizing
                            // runs once per folder. Failures are only logged, and the folder stays
                            // added.
                            if (new File(p_file, "=Thumbs").mkdirs()) {
                                try {
                                    pPictures_PictureFolder.optimize(p_file, p_flags.optimizeScalePictureFolders(), true);
                                } catch (final Throwable ex) {
                                    if (pStaticTraceImpl.isWarningEnabled()) {
                                        pStaticTraceImpl.warn("MediaLibrary", "Failed to optimize Picture Folder: ", p_file.getAbsolutePath(), ": ", ex.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", "Not Adding '", p_file.getName(), "' file into library... Folder is empty...");
                    }
                }
            }
        }

        /**
         * Removes every form of the folder from the pictures list, unless the filter accepts it as
         * a picture folder.
         */
        private void removeEmptyPictureFolder(pRunnable_Add p_transaction, File p_file) {
            if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file)) {
                return;
            }
            final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
            final pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("pictures.medias");
            for (final File i_file : i_files) {
                if (i_list_pictures_medias.indexOf(i_file) != null) {
                    i_list_pictures_medias.remove(p_transaction, i_file);
                }
            }
        }

        private void addFileImpl(final pRunnable_Add p_transaction,
                File p_file, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata,
                final pFlags_AddFiles p_flags) {
            // Files with these extensions are skipped silently, with no error and no status event.
            if (pFilenameUtil.extensionMatches(p_file, ".ais")) {
                return;
            }
            if (pFilenameUtil.extensionMatches(p_file, ".cfg")) {
                return;
            }
            String i_name = p_file.getName();
            // The full path goes to the error handler, and only the name goes to traces and
            // status.
            final String i_fcontext = pStringUtil.concat("Adding '",
                    p_file.getAbsolutePath(), "' file into library...");
            final String i_scontext = pStringUtil.concat("Adding '", i_name,
                    "' file into library...");
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", i_scontext);
            }
            // The status event fires before any check, so even rejected files show up as being
            // added.
            p_transaction.getChangeSupport().firePropertyChange(
                    "notify.status", null, i_scontext);

            if (!p_file.canRead()) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(),
                        p_file, i_fcontext, "File cannot be read");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '",
                            i_name,
                            "' file into library... File cannot be read.");
                }
                return;
            }
            // Directories skip the size check because folder layouts such as DVD or Blu-ray are
            // valid media.
            if (!p_file.isDirectory() && p_file.length() < 1L) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(),
                        p_file, i_fcontext, "File is empty");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '", i_name,
                            "' file into library... File is empty.");
                }
                return;
            }
            // Any non-null result rejects the file. Only a SecurityException is passed to the
            // error handler; other values are just traced.
            Object i_ex = pObjectProviders.getDefaultInstance(
                    "security.exception").toObject(p_file);
            if (i_ex != null) {
                if (i_ex instanceof SecurityException) {
                    getErrorEventHandler().addError((SecurityException) i_ex,
                            i_fcontext, new Object[] { p_file });
                }
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '", i_name,
                            "' file into library... File has safety issues: ",
                            Objects.toString(i_ex));
                }
                return;
            }

            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            final pFileToMediaFilelist i_service_request = pFileToMediaFilelist
                    .newInstance(p_file);
            // When the service expands the file into a file list, each entry is added recursively
            // and the original file itself is not added. The recursion runs before the library
            // lock is taken.
            if (i_service_request.invoke() && i_service_request.getResult() != null) {
                for (File i_doc : i_service_request.getResult()) {
                    addFileImpl(p_transaction, i_doc, p_metadata, p_flags);
                }
                return;
            }

            // Duplicate check, removal and insertion all run under the library's monitor, so they
            // are atomic with respect to other code synchronized on the library.
            synchronized (pMediaLibrary.this) {
                if (!canAddFile(p_transaction, p_file, p_flags)) {
                    return;
                }
                // Playlist files become playlists only when the flag is set; otherwise they go
                // through normal typing.
                if (p_flags != null && p_flags.addPlaylistFiles()) {
                    if (pPlaylistFileDocumentType.getDefaultInstance()
                            .accept(p_file)) {
                        addPlaylistFile(p_file);
                        return;
                    }
                }
                // A ".url" file that maps to a known media document is added by its target URL.
                // Otherwise it falls through to typing like any other file.
                if (pFilenameUtil.extensionMatches(p_file, ".url")) {
                    pMediaDocument i_doc = getMediaDocument(p_file);
                    if (i_doc != null) {
                        pMediaLibrary.this.add(
                                pURLUtil.getInternetShortcutFileURL(p_file),
                                null, i_doc);
                        return;
                    }
                }
                String i_type = p_transaction.prepareStringMetaData(p_file,
                        "metadata.type", p_metadata);

                // The first movie type is used as the type name whenever this method decides a
                // file is a movie.
                String i_type_movie = pMediaLibraryConstants
                        .getTypesForMovieMedias()[0];

                // Videos are turned into home videos only with the flag set. With no type and no
                // flag, i_type stays empty and the steps below decide.
                if (((!pString.isValid(i_type))
                        && pMovieFileDocumentType.getDefaultInstance().accept(
                                p_file))
                        || pString
                                .equalsIgnoreCase(i_type,
                                        pMediaLibraryConstants.TYPES_VIDEO_FILES)) {
                    if (p_flags != null && p_flags.importVideosAsHomeVideos()) {
                        i_type = "Home Video";
                    }
                }

                // Video ?
                if (!pString.isValid(i_type)
                        || pString.equalsIgnoreCase(i_type,
                                pMediaLibraryConstants.getTypesForVideoMedias())) {
                    String i_type_tvshow = pMediaLibraryConstants
                            .getTypesForTVShowMedias()[0];

                    if ((!pString.isValid(i_type))
                            && pMediaFileDocumentType.getDefaultInstance()
                                    .accept(p_file)
                            && (!pPlaylistFileDocumentType
                                    .getDefaultInstance().accept(p_file))) {
                        i_type = i_type_movie;
                    }

                    String i_title = pMovies_Media.getDefaultTitle(p_file);
                    String i_year = pMovies_Media.getDefaultYear(p_file);
                    String i_tvshow = pTVShows_Episode
                            .getDefaultTVShow(p_file);
                    String i_ep = pTVShows_Episode.getDefaultEpisode(p_file);
                    String i_epid = pTVShows_Episode
                            .getDefaultEpisodeID(p_file);

                    // Movies ?
                    if (pString.isValid(i_title) && pString.isValid(i_year)) {
                        i_type = i_type_movie;
                    }
                    // TV Show?
                    if (pString.isValid(i_tvshow) && pString.isValid(i_ep)) {
                        i_type = i_type_tvshow;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_epid)) {
                        i_type = i_type_tvshow;
                    }
                }
                // This fallback is a second pass that still sees an empty or generic video type.
                // Movie files and DVD or Blu-ray folder layouts default to movies.
                if (!pString.isValid(i_type)
                        || pString.equalsIgnoreCase(i_type,
                                pMediaLibraryConstants.getTypesForVideoMedias())) {
                    if (pMovieFileDocumentType.getDefaultInstance()
                            .accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
                        i_type = i_type_movie;
                    }
                }

                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "...");
                }

                // This gate is checked before the add step below, so a disabled list drops the
                // file. Types not listed here pass without a list check.
                if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMusicMedias())) {
                    if (!canAddType("music.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMovieMedias())) {
                    if (!canAddType("movies.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    if (!canAddType("homevideos.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    if (!canAddType("tvshows.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    if (!canAddType("podcasts.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForBookMedias())) {
                    if (!canAddType("books.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPictureFolders())) {
                    if (!canAddType("pictures.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForRadios())) {
                    if (!canAddType("radios.medias", p_flags)) {
                        return;
                    }
                }

                // A type that matches none of these branches adds nothing. Podcasts and books are
                // reached only through m_data_lists and are skipped if that entry is not a
                // pMediaDocumentList.
                if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMusicMedias())) {
                    m_music.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMovieMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    m_homevideos.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    m_tvshows.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    pMediaLibrary_ObjectList i_list = m_data_lists
                            .get("podcasts.medias");
                    if (i_list instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_list).add(p_transaction,
                                p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForBookMedias())) {
                    pMediaLibrary_ObjectList i_list = m_data_lists
                            .get("books.medias");
                    if (i_list instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_list).add(p_transaction,
                                p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPictureFolders())) {
                    addPictureFolder(p_transaction, p_file, p_metadata,
                            p_flags);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForRadios())) {
                    m_radios.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForVideoMedias())) {
                    // Generic video types not resolved above are stored with the movies.
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                }
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "... Done.");
                }
            }
        }

        /**
         * Null flags enable every list.
         */
        private boolean canAddType(String p_list_id, pFlags_AddFiles p_flags) {
            if (p_flags == null) {
                return true;
            }
            return p_flags.isListIDEnabled(p_list_id);
        }

        /**
         * Check whether we can add a file or not.
         * 
         * @param p_runnable
         *            the runnable object.
         * @param p_file
         *            the file.
         * @param p_flags
         *            processing flags.
         * @return true if possible to add the file.
         */
        @SuppressWarnings({ "unchecked" })
        private boolean canAddFile(pRunnable_MediaLibrary p_runnable,
                File p_file, pFlags_AddFiles p_flags) {
            String i_name = p_file.getName();

            boolean i_info = pStaticTraceImpl.isInfoEnabled();

            File[] i_files = pFileUtil.extrapolateFileDrive(p_file);

            // With no flags, or when re-importing, any existing entry for the file is removed from
            // every media document list under each path returned by extrapolateFileDrive, and true
            // is returned so the caller adds it again. Without this a re-import would leave a
            // stale entry or create a duplicate.
            if (p_flags == null || p_flags.reImportFiles()) {
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", i_name, "' file from library...");
                }
                for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                    if (i_list instanceof pMediaDocumentList) {
                        for (File i_file : i_files) {
                            String i_mid = ((pMediaDocumentList) i_list)
                                    .indexOf(i_file);
                            if (i_mid != null) {
                                ((pMediaDocumentList) i_list).remove(
                                        p_runnable, i_file);
                            }
                        }
                    }
                }
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", i_name, "' file from library... Done.");
                }
                return true;
            }

            // Otherwise a file already present in any list is not added again (false is returned),
            // but its "=Html/SC_" screenshot is still refreshed if one exists next to it.
            boolean i_found = false;

            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", i_name, "' file in library...");
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    for (File i_file : i_files) {
                        String i_mid = ((pMediaDocumentList) i_list)
                                .indexOf(i_file);
                        if (i_mid != null) {
                            i_found = true;
                            // The screenshot name keeps the extension first, then drops it. For
                            // "Movie.avi" this tries "=Html/SC_Movie.avi.jpg" and then
                            // "=Html/SC_Movie.jpg" in the file's folder.
                            File i_sc = new File(p_file.getParentFile(),
                                    pStringUtil.concat("=Html/SC_", i_name,
                                            ".jpg"));
                            if (i_sc.exists()) {
                                pMediaDocument i_doc = ((pMediaDocumentList) i_list)
                                        .get(i_mid);
                                m_handler_update.downloadImageImage(i_doc,
                                        new pImageURIDocument(i_sc.toURI()));
                                ((pMediaDocumentList) i_list).updated(i_doc);
                            } else {
                                String i_fname = pFilenameUtil
                                        .removeExtension(p_file.getName());
                                i_sc = new File(p_file.getParentFile(),
                                        pStringUtil.concat("=Html/SC_",
                                                i_fname, ".jpg"));
                                if (i_sc.exists()) {
                                    pMediaDocument i_doc = ((pMediaDocumentList) i_list)
                                            .get(i_mid);
                                    m_handler_update.downloadImageImage(i_doc,
                                            new pImageURIDocument(i_sc.toURI()));
                                    ((pMediaDocumentList) i_list).updated(i_doc);
                                }
                            }
                            // Only the first list and path that match are handled; the outer loop
                            // stops on i_found as well.
                            break;
                        }
                    }
                }
                if (i_found) {
                    break;
                }
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", i_name, "' file in library... Done.");
            }
            return !i_found;
        }

        /**
         * Imports a playlist all or nothing. The playlist is created only after every entry
         * resolves to a media document already in the library, so a failure never leaves a partial
         * playlist. An empty playlist file yields an empty playlist.
         */
        private void addPlaylistFile(File p_file) {
            try {
                pDocument[] i_docs = pPlaylistFileDocumentType.parse(p_file);
                ArrayList<pMediaDocument> i_ids = new ArrayList<pMediaDocument>(
                        i_docs.length);
                for (pDocument i_doc : i_docs) {
                    // An entry that is not a file document aborts the whole import without any
                    // trace.
                    if (!(i_doc instanceof pFileDocument)) {
                        return;
                    }
                    File i_file = ((pFileDocument) i_doc).getFile();
                    File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
                    boolean i_found = false;

                    for (File i_efile : i_files) {
                        pMediaDocument i_mdoc = getMediaDocument(i_efile);
                        if (i_mdoc != null) {
                            i_ids.add(i_mdoc);
                            i_found = true;
                            break;
                        }
                    }
                    // One unresolved entry aborts the import, and both the playlist and the
                    // missing file are logged.
                    if (!i_found) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to add playlist: ", p_file.getAbsolutePath());
                        pStaticTraceImpl.error("MediaLibrary", "Cannot find file in library: ", i_file.getAbsolutePath());
                        return;
                    }
                }

                pMediaDocumentGroup i_playlist = addNewPlaylist(
                        pFilenameUtil.removeExtension(p_file.getName()),
                        "$admin", pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);

                for (pMediaDocument i_mdoc : i_ids) {
                    i_playlist.addElement(i_mdoc);
                }
            } catch (Exception ex) {
                // Parse and library errors are only traced and never reach the caller.
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to import playlist file: ", p_file.getAbsolutePath(), ex);
                }
            }
        }

        /**
         * Prepare the internet shortcut file of a TV show episode.
         * 
         * @param p_library
         *            the media library.
         * @param p_metadata
         *            metadata map.
         * @return the file.
         */
        private File prepareTVShowURLFile(pMediaLibrary p_library,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
            // Builds "<root>/TV Shows/<initial>/<show>[ (<year>)] # Season <s>/<show> - S<s>E<e>
            // <title>[-<lang>]-<provider>.url" under the library folder. Taking the values as
            // unchanged by toFilename, a non-owner item with show "abc", season "2", episode "5",
            // title "Pilot", lang "en|fr" and no provider gives "medias/TV Shows/A/abc # Season
            // 2/abc - S2E5 Pilot-en-null.url".
            pBaseStringBuilder i_filename = new pBaseStringBuilder();

            String V = null;
            // Items owned by this library go under "library", all others under "medias".
            if (p_library
                    .isOwnerID(pString.valueOf(
                            p_metadata.get("metadata.library.owner"), null))) {
                i_filename.append("library/TV Shows");
            } else {
                i_filename.append("medias/TV Shows");
            }
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.show"), null))) {
                i_filename.append('/');
                // Only ASCII letters form the index folder, uppercased; any other first character
                // goes under "#".
                char c = V.charAt(0);
                if ('a' <= c && c <= 'z') {
                    i_filename.append((char) ('A' + (c - 'a')));
                } else if ('A' <= c && c <= 'Z') {
                    i_filename.append(c);
                } else {
                    i_filename.append('#');
                }
                i_filename.append('/');
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                // With no show, both the index folder and the show folder collapse to "T/TVShow".
                i_filename.append("T/TVShow");
            }
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.year"), null))) {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, V);
                i_filename.append(')');
            }
            // The season appears both in the folder name and in the S part of the file name, and
            // defaults to "0" in both.
            i_filename.append(" # Season ");
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            i_filename.append('/');
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.show"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("TVShow");
            }
            i_filename.append(" - S");
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            i_filename.append('E');
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.tv.episode"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            // This space is written even when there is no title, so the name then reads "...E5
            // -...".
            i_filename.append(' ');
            if (pString
                    .isValid(V = pString.valueOf(
                            p_metadata.get("metadata.title"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            }
            V = pString.valueOf(p_metadata.get("metadata.lang"), null);
            if (pString.isValid(V)) {
                // Only the first '|' separated language is used.
                V = pStringTrimTokenizer.firstToken(V, '|');
            }
            if (pString.isValid(V)) {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, V);
            }
            // The provider part is always present; when it is missing, the literal text "null" is
            // written.
            V = pString.valueOf(p_metadata.get("metadata.provider"), "null");
            i_filename.append('-');
            pFilenameUtil.toFilename(i_filename, V);
            i_filename.append(".url");
            return new File(p_library.getFolder(), i_filename.toString());
        }

        /**
         * Builds "<root>/<type>s/<letter>/<title> (<year>)/<title> (<year>)-<lang>-<provider>.url" under
         * the library folder. The root is "library/" when the metadata owner is this library's owner and
         * "medias/" otherwise. For example, type "movie", title "alien", year "1979", lang "en|fr",
         * provider "x" and another owner give "medias/movies/A/alien (1979)/alien (1979)-en-x.url", if the
         * filename conversion keeps those characters.
         */
        private File prepareMovieURLFile(pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, String p_type)
        {
            pBaseStringBuilder  i_filename = new pBaseStringBuilder();
            String          v = null;
            if (p_library.isOwnerID(pString.valueOf(p_metadata.get("metadata.library.owner"),null)))
                i_filename.append("library/");
            else    i_filename.append("medias/");
            i_filename.append(p_type);
            i_filename.append("s");
            if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.title"),null)))
            {
                i_filename.append('/');
                // Only ASCII letters get their own bucket, and lower case is folded to upper case,
                // so "alien" and "Alien" share "A". Digits, accented letters and symbols all go
                // under "#".
                char    c = v.charAt(0);
                if ('a' <= c && c <= 'z')
                    i_filename.append((char)( ( (int)'A') + ( ( (int)c) - ( (int)'a')) ));
                else if ('A' <= c && c <= 'Z')
                    i_filename.append(c);
                else    i_filename.append('#');
                i_filename.append('/');
                pFilenameUtil.toFilename(i_filename,v);
            }
            else    i_filename.append("M/Movie");
            if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.year"),null)))
            {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, v);
                i_filename.append(')');
            }
            i_filename.append('/');
            if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.title"),null)))
                pFilenameUtil.toFilename(i_filename,v);
            else    i_filename.append("Movie");
            if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.year"),null)))
            {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, v);
                i_filename.append(')');
            }
            v = pString.valueOf(p_metadata.get("metadata.lang"),null);
            if (pString.isValid(v))
                v = pStringTrimTokenizer.firstToken(v, '|');
            if (pString.isValid(v))
            {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, v);
            }
            // A missing provider becomes the text "null", so the "-provider" suffix is always present.
            v = pString.valueOf(p_metadata.get("metadata.provider"), "null");
            i_filename.append('-');
            pFilenameUtil.toFilename(i_filename, v);
            i_filename.append(".url");
            return(new File(p_library.getFolder(), i_filename.toString()));
        }

        /**
         * A reuse file takes precedence over any derived name. "TV Show" is checked before the title, so
         * shows are named by their own rule even when they have a title.
         */
        public File prepareMovieURLFile(pMediaLibrary p_library, URL p_url, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, File p_reuse_file, String p_type)
        throws Exception
        {
            File        i_file_url = null;
            if (p_reuse_file != null)               i_file_url = p_reuse_file;
            if (i_file_url == null)
            {
                String  i_title = pString.valueOf(p_metadata.get("metadata.title"),"");
                String  i_type = (String)p_metadata.get("metadata.type");
                if (pString.equals(i_type,"TV Show"))
                    i_file_url = prepareTVShowURLFile(p_library, p_metadata);
                else if (pString.isValid(i_title))
                    i_file_url = prepareMovieURLFile(p_library, p_metadata, p_type);
                else
                {
                    // The temporary file only provides a unique name
                    i_file_url = File.createTempFile("url", ".url");
                    // The temp file is deleted at once, and only its name is kept under
                    // "medias/<type>s/". That name is unique only in the temp directory.
                    i_file_url.delete();
                    i_file_url = new File(p_library.getFolder(), pStringUtil.concat("medias/", p_type, "s/", i_file_url.getName()));
                }
            }
            // The parent folders must exist before the file is written. The file is overwritten each
            // time.
            pUnix.createFileFolder(i_file_url);
            pUnix.writeTextFile("[url]\nURL=",p_url.toString(),i_file_url);
            // Reinject the metadata to be sure!
            pMetadataLiteConfig.setMetadata(i_file_url, p_metadata);
            return(i_file_url);
        }
    }

    /**
     * Owns the library's scheduled import jobs. Construction loads stored jobs, makes sure tasks.0
     * to tasks.13 exist, and attaches each one to the timer.
     */
    static class pHandler_AutoAddFiles
        implements pObject.pCanDispose
    {
        private pRegisteredObjectManager        m_manager;

        class pDefaultAutoAddFileJob_FindMetadata extends pDefaultAutoAddFileJob
        {
            /**
             * Caps how many items one run sends to findMetadata. The rest are picked up by later runs.
             */
            private int BATCH_MAXSIZE = 25;

            private String m_listid;

            /**
             * IDs already sent to findMetadata by this job instance. It persists across runs so each run
             * moves on to the next items instead of retrying the same first 25.
             */
            private ArrayList<String> m_done_ids = new ArrayList();

            public pDefaultAutoAddFileJob_FindMetadata(pRegisteredObjectManager p_manager, String p_id, String p_listid) { super(p_manager, p_id);
                this.m_listid = p_listid; }

            public boolean readonly()
            {
                return true;
            }

            /**
             * Returns n unchanged for an item already handled, so only newly handled items count toward
             * the batch limit. The ID is recorded only after findMetadata returns, so an exception there
             * leaves the item eligible again.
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
                // Scheduled runs defer to canFindMetadata for this list. A run started by the user (p_user
                // true) skips that check.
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
                    // Candidate when the ids value is missing, or contains ":error" or ":null" after its
                    // first character.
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
                        i_ids = (String)((pMediaLibrary.pMediaLibrary_Object)i_obj).getValue("async.metadata.description");
                        // Last chance: a missing description, or one containing "[l" after its first
                        // character, also makes the item a candidate.
                        if ((!pString.isValid(i_ids)) || (i_ids.indexOf("[l") > 0)) {
                            candidates++;
                            n = doit((pMediaLibrary.pMediaLibrary_Object)i_obj, p_user, n);
                        }
                    }
                    if (n >= this.BATCH_MAXSIZE) {
                        break;
                    }
                }
                // Candidates were found, but every one was already in m_done_ids, so the cycle is
                // complete. Clearing the set and running again starts a new cycle. On that pass the first
                // candidate is new and n reaches at least 1, so the recursion stops after one level unless
                // the list empties.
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
                    // l numbers the list within LISTIDS and n numbers the media document within that list.
                    // Both start at 1 for the progress prefix.
                    int l = 1;
                    int llen = pMediaLibrary.pHandler_AutoAddFiles.LISTIDS.length;
                    pBaseStringBuilder i_sb = new pBaseStringBuilder();

                    for (String i_listid : pMediaLibrary.pHandler_AutoAddFiles.LISTIDS) {
                        pSimpleList i_list = pHandler_AutoAddFiles.this.m_library.getList(i_listid);

                        int n = 1;
                        Object[] i_objs = i_list.getObjectList();
                        int nlen = i_objs.length;

                        for (Object i_obj : i_objs) {
                            if ((i_obj instanceof pMediaLibrary.pMediaDocument)) {
                                File i_file = ((pMediaLibrary.pMediaDocument)i_obj).getResolvedFile();

                                if (i_file != null) {
                                    i_sb.setLength(0);
                                    // Builds a prefix such as "2/2 - 5/40: " for the second of two lists and the
                                    // fifth document. n counts only media documents, while nlen counts every object
                                    // in the list, so the last n can be below nlen.
                                    i_sb.append(l).append('/').append(llen).append(" - ").append(n).append('/').append(nlen).append(": ");

                                    ((pMediaLibrary.pMediaDocument)i_obj).m_data_parent_list.rescanMetaData(i_sb.toString(), pHandler_AutoAddFiles.this.m_library.createRunnableAdd(i_obj, pMediaLibrary.pHandler_AutoAddFiles.m_metadata), (pMediaLibrary.pMediaDocument)i_obj, i_file, pMediaLibrary.pHandler_AutoAddFiles.m_metadata);
                                }

                                // Documents with no resolved file are skipped but still counted, so numbering
                                // follows list position among documents.
                                n++;
                            }
                        }

                        l++;
                    }

                    // Saved once after both lists are rescanned. Any exception during the loop skips the
                    // save and is only logged.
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
                    boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

                    // Purge and add both default to true when the option is absent. The returned map is
                    // handed on to findMovies for the add step.
                    Map<String, pProviderClient> i_cache = new pCrunchyrollMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

                    // Searching for titles runs only when adding is enabled and i_continue has not been
                    // cleared by the purge/add step. "ui-option.home" and "ui-option.all" default to false.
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

        class pDefaultAutoAddFileJob_amazon extends pDefaultAutoAddFileJob {
            public pDefaultAutoAddFileJob_amazon(pRegisteredObjectManager p_manager, String p_id) {
                    super(p_manager, p_id); }

            public boolean readonly() {
                return true;
            }

            protected void runImpl(boolean p_user) {
                try {
                    boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

                    Map<String, pProviderClient> i_cache = new pAmazonPrimeMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

                    // Same rule as the other provider jobs: no search unless adding is on and i_continue is
                    // still set.
                    if ((i_add) && (i_continue.get()))
                        pAmazonPrimeMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache);
                }
                catch (Exception ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
                } }
        }

        class pDefaultAutoAddFileJob_netflix extends pDefaultAutoAddFileJob {
            public pDefaultAutoAddFileJob_netflix(pRegisteredObjectManager p_manager, String p_id) {
                    super(p_manager, p_id); }

            public boolean readonly() {
                return true;
            }

            protected void runImpl(boolean p_user) {
                try {
                    boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

                    Map<String, pProviderClient> i_cache = new pNetflixMedia(null).purgeAndAdd(pHandler_AutoAddFiles.this.m_library, i_continue, pBooleanUtil.convertXMLvalue(getValue("ui-option.purge"), true), i_add);

                    // This provider also receives i_continue, so the search itself can observe it being
                    // cleared.
                    if ((i_add) && (i_continue.get()))
                        pNetflixMedia.findMovies(pHandler_AutoAddFiles.this.m_library, i_cache, i_continue);
                }
                catch (Exception ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("Object", new Object[] { "Failed to execute scheduled task", ex });
                } }
        }

        class pDefaultAutoAddFileJob_iPlayer extends pDefaultAutoAddFileJob {
            public pDefaultAutoAddFileJob_iPlayer(pRegisteredObjectManager p_manager, String p_id) {
                    super(p_manager, p_id); }

            public boolean readonly() {
                return true;
            }

            protected void runImpl(boolean p_user) {
                try {
                    boolean i_add = pBooleanUtil.convertXMLvalue(getValue("ui-option.add"), true);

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
            private File i_folder;

            public pDefaultAutoAddFileJob_AutoRemove(pRegisteredObjectManager p_manager, String p_id)
            {
                super(p_manager, p_id);

                // Shortcut files dropped into the library's "remove" folder mark their targets for
                // removal.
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
                if (!this.i_folder.exists()) {
                    return;
                }
                File[] i_files = this.i_folder.listFiles();
                if (i_files != null)
                    for (File i_file : i_files) {
                        if ((!i_file.isFile()) || (!i_file.canRead())) {
                            continue;
                        }
                        // Shortcuts modified within the last 500 ms are left for a later run. A shortcut whose
                        // URL cannot be turned into a file is kept and retried on every run.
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
                            if (i_new != null) {
                                // The shortcut is deleted before removal, whether or not the target still exists.
                                // A failure inside remove therefore does not leave it queued.
                                i_file.delete();

                                pMediaLibrary.pHandler_AutoAddFiles.this.m_library.remove(new Object[] { i_new }, false, false, true);
                            }
                        }
                        else if ((pFilenameUtil.extensionMatches(i_file, ".lnk")) && (i_file.lastModified() + 500L < System.currentTimeMillis()))
                        {
                            File i_new = null;
                            try {
                                // A parse failure is logged and leaves i_new null, so the .lnk file stays in the
                                // folder.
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

                // Shortcut files dropped into the library's "import" folder are resolved and their targets
                // added.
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

                // Extensions are matched on the bare name from list(), while isFile and canRead are
                // checked on the full path.
                String[] i_files = this.i_folder.list();
                if (i_files != null)
                    for (String i_name : i_files)
                        autoImport(i_name, new File(this.i_folder, i_name));
            }

            private void autoImport(String p_name, File i_file)
            {
                if (!i_file.isFile()) {
                    return;
                }
                if (!i_file.canRead()) {
                    return;
                }
                // Files modified within the last 500 ms are skipped until a later run. Anything other than
                // .url or .lnk is ignored and left in place.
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
                // Unlike auto-remove, the target must exist. Otherwise the shortcut is kept and retried on
                // every run.
                if ((i_new != null) && (i_new.exists()))
                {
                    i_file.delete();

                    pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(true);
                    // Re-import is forced so a target already in the library is processed again.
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

        private static final HashMap<CharSequence, Object> m_data = new HashMap();

        /**
         * Read-only view of m_data, shared by every rescan call. The keys name the disc, track and
         * episode metadata fields.
         */
        private static final pMapUtil.pReadOnlyMap_Map<CharSequence, Object> m_metadata;

        private static final String[] LISTIDS;

        private ScheduledExecutorService[] m_timers = new ScheduledExecutorService[3];

        private pMediaLibrary                   m_library;

        public pHandler_AutoAddFiles(pMediaLibrary p_library) {
            m_manager = new pRegisteredObjectManager("tasks", "Scheduled Tasks for this library") {

                @Override
                protected pRegisteredObject createDefaultRegisteredObject(String p_id) {
                    // The two built-in jobs watch the library's "import" and "remove" folders; the
                    // next default ones find metadata, rescan the media files and import the
                    // movies of the online services.
                    switch (p_id) {
                        case "tasks.0":
                            return new pDefaultAutoAddFileJob_AutoImport(this, p_id);
                        case "tasks.1":
                            return new pDefaultAutoAddFileJob_AutoRemove(this, p_id);
                        case "tasks.2":
                            return new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "movies.movies");
                        case "tasks.3":
                            return new pDefaultAutoAddFileJob_rescan(this, p_id);
                        case "tasks.4":
                            return new pDefaultAutoAddFileJob_netflix(this, p_id);
                        case "tasks.5":
                            return new pDefaultAutoAddFileJob_amazon(this, p_id);
                        case "tasks.6":
                            return new pDefaultAutoAddFileJob_iPlayer(this, p_id);
                        case "tasks.7":
                            return new pDefaultAutoAddFileJob_crunchyroll(this, p_id);
                        default:
                            return new pDefaultAutoAddFileJob(this, p_id);
                    }
                }
            };
            // Only slot 0 is filled, and every job shares that framework default timer.
            m_timers = new ScheduledExecutorService[3];
            // The jobs that the manager's factory builds read m_library when they run, so this
            // field is set before the first newRegisteredObject call below.
            m_library = p_library;
            m_manager.setComponentProperties(m_library.getComponentProperties());
            m_manager.setUserProperties(m_library.getUserProperties());
            m_timers[0] = pFramework.getDefaultInstance().getDefaultTimer();
            pDefaultAutoAddFileJob i_job;
            // Set up the stored jobs; the two built-in ones are handled below
            pListUtil.pListIterator<String> i_it = m_manager.getIDs();
            int i_len = i_it.size();
            for (int i = 0; i < i_len; i++) {
                String i_id = i_it.get(i);
                switch (i_id) {
                    case "tasks.0":
                    case "tasks.1":
                        continue;
                    default:
                        break;
                }
                i_job = (pDefaultAutoAddFileJob) getUserJob(i_id);
                i_job.setTimer(m_timers[0]);
                i_job.update();
            }
            // Built-in jobs
            i_job = (pDefaultAutoAddFileJob) getUserJob("tasks.0");
            if (i_job == null) {
                i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject("tasks.0");
                m_manager.addRegisteredObject(i_job);
            }
            i_job.setTimer(m_timers[0]);
            i_job.update();
            i_job = (pDefaultAutoAddFileJob) getUserJob("tasks.1");
            if (i_job == null) {
                i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject("tasks.1");
                m_manager.addRegisteredObject(i_job);
            }
            i_job.setTimer(m_timers[0]);
            i_job.update();
            // Create the missing default jobs
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            String i_tasksid;
            // Fills the fixed IDs "tasks.2" to "tasks.13", which is 12 jobs, e.g. i = 2 gives
            // "tasks.2". Only new jobs are set up here, because stored ones were already set up by
            // the first loop.
            for (int i = 2; i < 14; i++) {
                i_tasksid = pBaseStringBuilder.append(i_sb, "tasks.", i);
                i_job = (pDefaultAutoAddFileJob) getUserJob(i_tasksid);
                if (i_job == null) {
                    i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject(i_tasksid);
                    m_manager.addRegisteredObject(i_job);
                    i_job.setTimer(m_timers[0]);
                    i_job.update();
                }
            }
        }

        @Override
        public void dispose() {
            // Every job is cancelled before any job is disposed, so no job is still scheduled
            // while the others are being torn down.
            for (Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
                if (i_job instanceof pJob) {
                    ((pJob) i_job).cancel();
                }
            }
            for (Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
                if (i_job instanceof pJob) {
                    ((pJob) i_job).dispose();
                }
            }
            m_manager.dispose();
            m_library = null;
        }

        public pAutoAddFileJob getUserJob(String p_id) {
            return (pAutoAddFileJob) m_manager.getRegisteredObjectByID(p_id);
        }

        private pAutoAddFileJob createUserJob(String p_id) {
            pRegisteredObject i_job = m_manager.newRegisteredObject();
            i_job.setName("New Task");
            // A new user job starts disabled and can be deleted.
            i_job.putValue("enabled", "false", "MediaLibrary");
            i_job.putValue("delete.enabled", "true", "MediaLibrary");
            i_job.putValue("description", "This task imports files from the selected folder into this library...", "MediaLibrary");
            m_manager.addRegisteredObject(i_job);
            return (pAutoAddFileJob) i_job;
        }

        public pAutoAddFileJob createUserJob() {
            // A random UUID suffix keeps user job IDs apart from the numbered "tasks.N" defaults.
            return createUserJob("tasks.".concat(pUUIDUtil.toString(UUID.randomUUID())));
        }

        static
        {
            m_data.put("metadata.disc", "foo");
            m_data.put("metadata.track", "foo");
            m_data.put("metadata.tv.episode", "foo");
            m_data.put("metadata.tv.episode.id", "foo");
            m_metadata = new pMapUtil.pReadOnlyMap_Map(m_data);

            // The rescan job walks these lists in this order, which also fixes the l/llen numbers in its
            // progress prefix.
            LISTIDS = new String[] { "music.medias", "tvshows.medias" };
        }

        pHandler_AutoAddFiles()
        {
            m_manager = new pRegisteredObjectManager("tasks", "Scheduled Tasks for this library")
            {
                public pRegisteredObject newRegisteredObject(String p_id)
                {
                    // Every task id loaded by this manager becomes a default auto-add job.
                    return(new pDefaultAutoAddFileJob(this, p_id));
                }
            };
        }

        class pDefaultAutoAddFileJob extends pFolderJob implements pString.pHasJSONString
        {
            public pDefaultAutoAddFileJob(pRegisteredObjectManager p_manager, String p_id)
            {
                super(p_manager, p_id);
                setComponentProperties(p_manager.getComponentProperties());
                setUserProperties(p_manager.getUserProperties());
            }

            /**
             * With "resolve" set, the first candidate drive path that exists is used. When "volume.name" is
             * also set, the candidate's volume name must also match it, ignoring case. If no candidate
             * qualifies, the configured folder is kept.
             */
            protected void runImpl(boolean p_user)
            {
                File        i_file = getFolder();
                boolean i_resolve = pBooleanUtil.convert(getValue("resolve"));
                String  i_volume = pString.valueOf(getValue("volume.name"),null);
                if (i_resolve)
                {
                    for (File i_rfile : pFileUtil.extrapolateFileDrive(i_file))
                    {
                        if (i_rfile.exists())
                        {
                            if (pString.isValid(i_volume))
                            {
                                String  i_real_volume = pVolumeUtil.getVolumeName(i_rfile);
                                if (pString.equalsIgnoreCase(i_real_volume, i_volume))
                                    { i_file = i_rfile; break; }
                            }
                            else    { i_file = i_rfile; break; }
                        }
                    }
                }
                // A missing or nonexistent folder ends the run quietly, and the run still counts as
                // executed.
                if (i_file == null)
                {
                    return;
                }
                if (!i_file.exists())
                {
                    return;
                }
                pFlags_AddFiles i_flags = new pFlags_AddFiles(false);
                if (pBooleanUtil.convert(getValue("import.files.playlist.files")))
                    i_flags.setImportPlaylistFiles(true);
                // Re-import is cleared explicitly so that only the job setting can turn it on.
                i_flags.setReImportFiles(false);
                if (pBooleanUtil.convert(getValue("import.files.imported")))
                    i_flags.setReImportFiles(true);
                if (pBooleanUtil.convert(getValue("import.folders.pictures.only")))
                    i_flags.setOnlyPictureFolders(true);
                for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
                    if (pBooleanUtil.convert(getValue("disable.".concat(i_lid))))
                        i_flags.disableListID(i_lid);
                if (pBooleanUtil.convert(getValue("import.videos.as.home.videos")))
                    i_flags.setImportVideosAsHomeVideos(true);
                pMediaLibrary_FutureTask i_task = m_library.add(i_file, null, i_flags);
                try
                {
                    // Waits for the import to finish, so the job reports running, and refuses
                    // overlapping runs, for the whole import.
                    i_task.get();
                }
                catch (Exception ex)
                {
                    // An import failure is logged, not rethrown.
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object","Failed to execute job: ",toString(),ex);
                }

            }

            public void delete()
            {
                if (readonly())                 return;
                m_manager.removeRegisteredObject(this);
            }

            public String toJSONString()
            {
                pJSONObjectBuilder      i_result = new pJSONObjectBuilder();
                append(i_result);
                return(i_result.toJSONString());
            }

            public void append(pJSONObjectBuilder p_builder)
            {
                p_builder.addMember("id", getID());
                p_builder.addMember("display_name", getFullName());
                p_builder.addMember("description", getValue("description"));
                p_builder.addMember("folder", getFolder());
                p_builder.addMember("enabled", isEnabled());
                p_builder.addMember("readonly", readonly());
                p_builder.addMember("delete_enabled", getValue("delete.enabled"));
                p_builder.addMember("repeats", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS));
                p_builder.addMember("timer_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
                p_builder.addMember("delay_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS));
                p_builder.addMember("start_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS));
                long i_v = getNextExecution();
                // "next" appears only once a run is scheduled. "last_start" and "last_end" appear only
                // after a first run has started.
                if (i_v > 0L)   p_builder.addMember("next", i_v);
                i_v = getLastExecutionStart();
                if (i_v > 0L)
                {
                    p_builder.addMember("last_start", i_v);
                    p_builder.addMember("last_end", getLastExecutionEnd());
                }
                for (String i_id : TASK_VALUE_TECH_IDS)
                    p_builder.addMember(i_id.replace('.', '_'), getValue(i_id));
                p_builder.addArray("ui_options");
                String  i_options = pString.valueOf(getValue("ui-options"), null);
                if (pString.isValid(i_options))
                {
                    // "ui-options" is comma separated. "hr" becomes a plain separator entry. Any other
                    // id reads "ui-option.<id>" for "selected" (default true), plus ".text",
                    // ".description", ".radio" (default false), ".name" and ".value".
                    int[]   i_data = pStringTrimTokenizer.nextSubstringData();
                    while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data))
                    if (pString.equals(i_options, i_data[1], i_data[2], "hr"))
                        p_builder.addArrayValue("hr");
                    else
                    {
                        p_builder.addArrayObject();
                        p_builder.addMember("id", i_options, i_data[1], i_data[2]);
                        p_builder.addMember("text", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".text", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.addMember("description", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".description", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.addMember("selected", pBooleanUtil.convertXMLvalue(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], p_builder.getHelperStringBuilder())), true));
                        p_builder.addMember("radio", pBooleanUtil.convertXMLvalue(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".radio", p_builder.getHelperStringBuilder()), true), false));
                        p_builder.addMember("name", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".name", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.addMember("value", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".value", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.closeObject();
                    }
                }
                p_builder.closeArray();
                p_builder.addMember("running", running());
            }
        }

        abstract class pJob extends pRegisteredObject implements pAutoAddFileJob
        {
            /**
             * Cancelling only sets a flag that run() checks. The executor keeps the entry, so later fixed-rate
             * runs still fire but return without executing.
             */
            public class pTimerTask implements Runnable
            {
                private boolean m_flag_cancelled = false;

                public void cancel()
                    { m_flag_cancelled = true; }

                public boolean isCancelled()
                    { return(m_flag_cancelled); }

                public void run()
                {
                }
            }

            /**
             * stop() clears this only while a run is in progress, and execute() sets it back to true before
             * each run.
             */
            protected final AtomicBoolean           i_continue = new AtomicBoolean(true);

            private ScheduledExecutorService        m_timer;

            private boolean                         m_dispose_timer = false;

            private pTimerTask                      m_task;

            protected long                          m_last_start = 0L;

            protected long                          m_last_end = 0L;

            long                                    m_next = 0L;

            private boolean                         m_flag_running = false;

            public pJob(pRegisteredObjectManager p_manager, String p_id)
            {
                super(p_manager, p_id);
                setComponentProperties(p_manager.getComponentProperties());
                setUserProperties(p_manager.getUserProperties());
            }

            /**
             * The executor is shut down only when this job created it. A timer passed to setTimer is left
             * running.
             */
            public void dispose()
            {
                cancel();
                if (m_dispose_timer && m_timer != null) { m_timer.shutdown(); m_timer = null; m_dispose_timer = false; }
                super.dispose();
            }

            public boolean running()
                { return(m_flag_running); }

            protected void setRunning(boolean p_set)
                { m_flag_running = p_set; }

            public long getNextExecution()
                { return(m_next); }

            public long getLastExecutionStart()
                { return(m_last_start); }

            public long getLastExecutionEnd()
                { return(m_last_end); }

            /**
             * A supplied timer is not owned by this job and is never shut down by dispose().
             */
            public void setTimer(ScheduledExecutorService p_timer)
            {
                cancel();
                if (m_timer != p_timer && m_timer != null)
                    { m_timer = null; m_dispose_timer = false; }
                m_timer = p_timer;
            }

            public boolean isEnabled()
                { return(pBooleanUtil.convert(getValue("enabled"))); }

            public void setEnabled(boolean p_set)
            {
                putValue("enabled", Boolean.toString(p_set));
            }

            public boolean isVisible()
                { return(pBooleanUtil.convert(getValue("visible"),true)); }

            public boolean readonly()
                { return(false); }

            public void cancel()
            {
                if (m_timer != null && m_task != null)
                    { m_task.cancel(); m_task = null; }
            }

            /**
             * Cancels the current task first, so that rescheduling never leaves two live tasks on this job.
             * Repeats 1 runs at a fixed rate after the delay. Repeats 2 runs once at the next start time. Any
             * other value schedules nothing.
             */
            public void update()
            {
                cancel();
                if (isEnabled())
                {
                    if (m_timer == null)
                        { m_timer = Executors.newSingleThreadScheduledExecutor(new pThreadFactory(getValue("thread.name") + m_library.getName(), true)); m_dispose_timer = true; }
                    switch(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS))
                    {
                    case 1:
                        m_task = new pTimerTask()
                            {
                            public void run()
                                { if (!isCancelled()) execute(false); }
                            };
                        long i_delay = getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS);
                        // Holds only the first run time. Later fixed-rate runs do not change it.
                        m_next = System.currentTimeMillis() + i_delay;
                        m_timer.scheduleAtFixedRate(
                                  m_task
                                , i_delay
                                , getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS)
                                , TimeUnit.MILLISECONDS
                                );
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info(
                                  "Object"
                                , "Job '"
                                , getName()
                                , "' scheduled in: "
                                , pString.toString(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS))
                                , " ms, every "
                                , pString.toString(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS))
                                , " ms");
                        break;
                    case 2:
                        // When today's start instant has already passed, the run moves to
                        // tomorrow. For example, a 03:00 start asked for at 10:00 runs at 03:00
                        // the next day. Plain schedule() fires once, so the next day needs another
                        // update().
                        long i_time = getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS);
                        Calendar        i_next = pCalendarUtil.today(i_time);
                        if (i_next.getTimeInMillis() < System.currentTimeMillis())
                            i_next = pCalendarUtil.tomorrow(i_time);
                        m_task = new pTimerTask()
                            {
                            public void run()
                                { if (!isCancelled()) execute(false); }
                            };
                        m_next = i_next.getTimeInMillis();
                        Date    i_date = new Date(i_next.getTimeInMillis());
                        m_timer.schedule(m_task, i_next.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        if (pStaticTraceImpl.isInfoEnabled())
                            pStaticTraceImpl.info(
                                      "Object"
                                    , "Job '"
                                    , getName()
                                    , "' scheduled at: "
                                    , i_date.toString());
                        break;
                    }
                }
                else    m_timer = null;
            }

            public void run()
                { execute(false); }

            protected abstract void runImpl(boolean p_user);

            public void stop()
            {
                synchronized(this)
                {
                    if (running())
                        i_continue.set(false);
                }
            }

            /**
             * The running check and set happen together under the lock, so only one run proceeds and an
             * overlapping call returns false. runImpl runs outside the lock so that stop() can still take it.
             */
            public boolean execute(boolean p_user)
            {
                synchronized(this)
                {
                    if (running())
                    {
                        if (pStaticTraceImpl.isWarningEnabled())
                            pStaticTraceImpl.warn("Object","This task is already running...");
                        return(false);
                    }
                    setRunning(true);
                }
                m_last_start = System.currentTimeMillis();
                try
                {
                    try
                    {
                        // Resets the flag on each run, so a stop() aimed at an earlier run does
                        // not abort this one.
                        i_continue.set(true);
                        runImpl(p_user);
                    }
                    catch (Throwable t)
                    {
                        // Throwables from runImpl are printed and swallowed. The finally block
                        // still records the end time and clears the running flag, so the job can
                        // run again.
                        t.printStackTrace();
                    }
                }
                finally
                {
                    m_last_end = System.currentTimeMillis();
                    synchronized (this)
                        { setRunning(false); }
                }
                return(true);
            }
        }

        private abstract class pFolderJob extends pJob
        {
            public pFolderJob(pRegisteredObjectManager p_manager, String p_id)
            {
                super(p_manager, p_id);
            }

            /**
             * Returns null when "folder" is not set. A relative path is resolved against the library folder.
             */
            public File getFolder()
            {
                String  i_path = pString.valueOf(getValue("folder"),null);
                if (!pString.isValid(i_path))
                    return(null);
                File    i_result = new File(i_path);
                if (!i_result.isAbsolute())
                    i_result = new File(m_library.getFolder(), i_path);
                return(i_result);
            }

            public void setFolder(File p_folder)
            {
                // Stores the absolute path, so the folder does not follow later moves of the library
                // folder.
                putValue("folder", p_folder.getAbsolutePath());
            }
        }
    }

    /**
     * Keeps running counts of library content by kind and tells the container when the content
     * summary changes.
     */
    public static class pHandler_Counters implements pSimpleListListener {
        private int m_data_song_count = 0, m_data_music_video_count = 0, m_data_book_count = 0, m_data_episode_count = 0, m_data_movie_video_count = 0, m_data_pictureFolder_count = 0, m_data_playlist_count = 0, m_data_track_count = 0, m_data_video_count = 0;

        private pChangeSupportHost m_container;

        /**
         * Fires with no old or new value, so listeners must read the counters again instead of
         * relying on the event.
         */
        @Override
        public void added(pSimpleList p_list, Object p_value) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void updated(pSimpleList p_list, Object p_value) {
        }

        @Override
        public void removed(pSimpleList p_list, Object p_value) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void cleared(pSimpleList p_list) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void closed(pSimpleList p_list) {
        }

        public pHandler_Counters(pChangeSupportHost p_container) {
            setContainer(p_container);
        }

        public void setContainer(pChangeSupportHost p_container) {
            m_container = p_container;
        }

        public String getType() {
            // Returns null when the container is not a library object.
            return m_container instanceof pMediaLibrary_Object ? ((pMediaLibrary_Object) m_container).getType() : null;
        }

        public int getBookCount() {
            return m_data_book_count;
        }

        /**
         * Computed on each call by summing every picture folder in the container, not kept as a
         * counter. It returns 0 when the container is not a pSimpleList.
         */
        public long getImageCount() {
            long i_total = 0;
            if (m_container instanceof pSimpleList) {
                for (Object i_object : ((pSimpleList) m_container).getObjectList()) {
                    if (i_object instanceof pPictures_PictureFolder) {
                        i_total += ((pPictures_PictureFolder) i_object).getImageCount();
                    }
                }
                return i_total;
            }
            return i_total;
        }

        public int getPlaylistCount() {
            return m_data_playlist_count;
        }

        public int getPictureFolderCount() {
            return m_data_pictureFolder_count;
        }

        public int getSongCount() {
            return m_data_song_count;
        }

        public int getMusicVideoCount() {
            return m_data_music_video_count;
        }

        public int getTVEpisodeCount() {
            return m_data_episode_count;
        }

        public int getMovieVideoCount() {
            return m_data_movie_video_count;
        }

        public int getTrackCount() {
            return m_data_track_count;
        }

        public int getVideoCount() {
            return m_data_video_count;
        }

        /**
         * Counters change by one for each call and are never recomputed, so each document must be
         * passed to add() exactly once and to remove() exactly once. For example, a song with
         * video raises the track, music video and video counts by one each. getListID() must not
         * return null here.
         */
        public void add(pMediaDocument p_doc, boolean p_notify) {
            m_data_track_count++;
            if (p_doc instanceof pMusic_Song) {
                if (p_doc.getMetadata().hasVideo()) {
                    m_data_music_video_count++;
                } else {
                    m_data_song_count++;
                }
            }
            String i_type = p_doc.getListID();
            if (p_doc.getMetadata().hasVideo()) {
                m_data_video_count++;
                // An episode is counted only when it has video and sits in "tvshows.medias". A
                // "movies.medias" document counts as a movie video whether it has video or not.
                // remove() must keep exactly the same branches, or the counters drift and can go
                // negative.
                if (i_type.equals("tvshows.medias")) {
                    m_data_episode_count++;
                }
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count++;
                }
            } else {
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count++;
                }
            }
            if (p_doc instanceof pBooks_Media) {
                m_data_book_count++;
            }
            if (p_doc instanceof pPictures_PictureFolder) {
                m_data_pictureFolder_count++;
            }
            // Passing false lets a bulk load skip the event for each item. remove() always fires.
            if (m_container != null && p_notify) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        /**
         * Registers this handler as a listener on the group, so later changes inside the group
         * fire a summary change. remove(pMediaDocumentGroup) must be called to unregister it.
         */
        public void add(pMediaDocumentGroup p_doc, boolean p_notify) {
            if (p_doc instanceof pPlaylists_Playlist) {
                m_data_playlist_count++;
            }
            p_doc.addSimpleListListener(this);
            if (m_container != null && p_notify) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void remove(pMediaDocument p_doc) {
            m_data_track_count--;
            if (p_doc instanceof pMusic_Song) {
                if (p_doc.getMetadata().hasVideo()) {
                    m_data_music_video_count--;
                } else {
                    m_data_song_count--;
                }
            }
            String i_type = p_doc.getListID();
            if (p_doc.getMetadata().hasVideo()) {
                m_data_video_count--;
                if (i_type.equals("tvshows.medias")) {
                    m_data_episode_count--;
                }
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count--;
                }
            } else {
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count--;
                }
            }
            if (p_doc instanceof pBooks_Media) {
                m_data_book_count--;
            }
            if (p_doc instanceof pPictures_PictureFolder) {
                m_data_pictureFolder_count--;
            }
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void remove(pMediaDocumentGroup p_doc) {
            if (p_doc instanceof pPlaylists_Playlist) {
                m_data_playlist_count--;
            }
            p_doc.removeSimpleListListener(this);
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        static {
            // The first set of providers serves any object that exposes a counters handler and
            // delegates to that handler. The second set serves the handler itself.
            pStringProviders.getDefaultInstance("properties.type", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return p_object.getHandlerCounters().getType();
                }
            });
            pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getBookCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getTVEpisodeCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getImageCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.movieVideo.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getMovieVideoCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.musicVideo.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getMusicVideoCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getPictureFolderCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getPlaylistCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getSongCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getTrackCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getVideoCount());
                }
            });

            pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getBookCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getTVEpisodeCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getImageCount());
                }
            });
            // These two counters are registered by method name through reflection. Renaming
            // getMovieVideoCount or getMusicVideoCount breaks them without any compile error.
            new pStringProviders.pDefaultStringProvider_Method("metadata.movieVideo.count", pHandler_Counters.class, "getMovieVideoCount").register();
            new pStringProviders.pDefaultStringProvider_Method("metadata.musicVideo.count", pHandler_Counters.class, "getMusicVideoCount").register();
            pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getPictureFolderCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getPlaylistCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getSongCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getTrackCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getVideoCount());
                }
            });
        }
    }

    /*
     * Looks up metadata and artwork for library items and applies the results
     * to the item, its twins and the owning lists.
     */
    private class pHandler_FindMetadata {
        public pHandler_FindMetadata() {
        }

        /**
         * Runs one metadata lookup. Slot 1 of the input data is the library object and slot 2 is
         * the boolean that turns the lookup on. With the flag false, nothing is looked up or
         * applied, but a movie is still offered to the streaming providers.
         */
        protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {
            public pRunnable_FindMetadata(Component p_source, pMediaLibrary_Object p_target, boolean p_find_data) {
                // The argument order is source, target, flag.
                super(null, p_target, new Object[]{p_source, p_target, p_find_data});
                String i_title = pStringProviders.getDefaultInstance("thread.name", true).toString(p_target);
                // The provider may return null or the literal text "null", and both fall back to
                // the target's own toString().
                if (i_title == null || i_title.equals("null")) {
                    i_title = p_target.toString();
                }
                setTitle("Find metadata for ".concat(i_title));
                putValue("taskid", createTaskID(p_target));
            }

            private void clearTempData(Object i_obj, List<pMediaDocument> i_twins) {
                // The provider is called only for its side effect of clearing temporary data; the
                // returned strings are discarded. It runs on the object and then on each twin.
                pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_obj);
                for (pMediaDocument i_twin : i_twins) {
                    pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_twin);
                }
            }

            @Override
            public void run() {
                // Holds the handler's monitor for the whole run. The asyncUpdate methods lock the
                // same monitor again, which Java's reentrant locks allow, so a run and its updates
                // never interleave with another run.
                synchronized (pMediaLibrary.this.m_handler_findMetadata) {
                    if(pStaticTraceImpl.isInfoEnabled())pStaticTraceImpl.info("MediaLibrary", getTitle(),"...");
                    try {
                        Object i_obj = getData()[1];
                        boolean i_find_data = (boolean) getData(2);
                        int i_found = 0;
                        HashMap<String, Object> i_metadata = null;
                        List<pMediaDocument> i_twins = null;
                        if (i_find_data) {
                            i_twins = (i_obj instanceof pMediaDocument) ? ((pMediaDocument) i_obj).getTwins() : pMediaDocument.OBJECTS_EMPTY_LIST;
                            i_metadata = new HashMap<>();
                            // Temporary data is cleared before and after the lookups, so nothing
                            // from an earlier run leaks in or outlives this one.
                            clearTempData(i_obj, i_twins);
                            i_found += findWebIDS(i_obj, i_metadata, i_twins);
                            i_found += findMetadata(i_obj, i_metadata, i_twins);
                            clearTempData(i_obj, i_twins);
                        }
                        // Nothing is applied unless at least one value was counted. This also
                        // keeps the null metadata map out of asyncUpdate when lookup is off.
                        if (i_found > 0) {
                            // The order matters. Seasons and movies are cast to
                            // pMediaDocumentGroup before the plain pMediaDocument test runs, and
                            // only the pMediaDocument branch also pushes the metadata to twins.
                            if (i_obj instanceof pTVShows_Season) {
                                asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
                            } else if (i_obj instanceof pMovies_Movie) {
                                asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
                            } else if (i_obj instanceof pMediaDocument) {
                                asyncUpdate((pMediaDocument) i_obj, i_metadata);
                                for (pMediaDocument i_twin : i_twins)
                                    asyncUpdate(i_twin, i_metadata);
                            } else if (i_obj instanceof pMediaDocumentGroup) {
                                asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
                            } else if (i_obj instanceof pMediaDocumentGroupGroup) {
                                asyncUpdate((pMediaDocumentGroupGroup) i_obj, i_metadata);
                            }
                        }
                        if (i_obj instanceof pMovies_Movie) {
                            findOnNetflix((pMovies_Movie) i_obj);
                            findOnAmazonPrime((pMovies_Movie) i_obj);
                        }
                        pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                    } catch (
                        Throwable ex) {
                        ex.printStackTrace();
                        pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                        setOutputData(new Object[] {
                            ex
                        });
                    }
                    if(pStaticTraceImpl.isInfoEnabled())pStaticTraceImpl.info("MediaLibrary", getTitle(), "... Done.");
                }
            }

            /**
             * Counts every ID type that can be found on the internet and holds a String, whatever
             * value the provider returns, so that the lookup is always applied and marked done.
             * Only a valid value is written to the map, the object and every twin.
             */
            private int findWebIDS(Object i_obj, HashMap<String, Object> i_metadata, List<pMediaDocument> i_twins) {
                int i_found = 0;
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.TYPES_ID) {
                    if (i_type.canFindOnInternet() && i_type.getValueClass().equals(String.class)) {
                        String i_aname = i_type.getAsyncID();
                        String i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
                        if (pString.isValid(i_value)) {
                            i_metadata.put(i_aname, i_value);
                            if (i_obj instanceof pMediaLibrary_Object)
                                ((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
                            for (pMediaDocument i_twin : i_twins) {
                                i_twin.putValue(i_aname, i_value);
                            }
                        }
                        i_found++;
                    }
                }
                return i_found;
            }

            /**
             * Each type has its own try/catch, so one failing provider skips only that type and
             * the loop goes on.
             */
            private int findMetadata(Object i_obj, HashMap<String, Object> i_metadata, List<pMediaDocument> i_twins) {
                int i_found = 0;
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    if (i_type.getValueClass().equals(String.class) || i_type == pMediaUtil.METADATA_TYPE.TIME) {
                        try {
                            String i_aname = i_type.getAsyncID();
                            String i_value = null;
                            switch (i_type)
                                {
                                    // Picks one value from several. A "%%NN" prefix sets its
                                    // score, and an unprefixed value scores 100. The first valid
                                    // value always wins at first. A later one replaces it only if
                                    // it is no longer and scores strictly higher. For example,
                                    // "%%50Long Title" then "%%90Short" gives "Short", since 5 <=
                                    // 10 and 90 > 50.
                                    case DESCRIPTION:
                                    case DESCRIPTION_LONG: {
                                        List<String> i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(i_obj);
                                        i_value = null;
                                        if (i_values != null) {
                                            int i_len = i_values.size();
                                            int i_score = 100;
                                            int i_max_score = 0;
                                            for (int i = 0; i < i_len; i++) {
                                                String i_avalue = i_values.get(i);
                                                i_avalue = pStringUtil.trim(i_avalue);
                                                if (pString.isValid(i_avalue)) {
                                                    // values may carry a "%%NN" score prefix
                                                    if (i_avalue.length() > 4 && i_avalue.charAt(0) == '%' && i_avalue.charAt(1) == '%') {
                                                        i_score = pIntegerUtil.parseInt(i_avalue, 2, 4, 10);
                                                        i_avalue = i_avalue.substring(4);
                                                    } else
                                                        i_score = 100;
                                                    if (i_value == null
                                                        || (i_avalue.length() <= i_value.length() && i_max_score < i_score)) {
                                                        i_value = i_avalue;
                                                        i_max_score = i_score;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // Joins all valid trimmed values with single spaces. If none
                                    // are valid, the value stays null.
                                    case LYRICS: {
                                        StringBuilder i_builder = new StringBuilder();
                                        List<String> i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(i_obj);
                                        i_value = null;
                                        if (i_values != null) {
                                            int i_len = i_values.size();
                                            for (int i = 0; i < i_len; i++) {
                                                String i_avalue = i_values.get(i);
                                                i_avalue = pStringUtil.trim(i_avalue);
                                                if (pString.isValid(i_avalue)) {
                                                    if (i_builder.length() > 0)
                                                        i_builder.append(' ');
                                                    i_builder.append(i_avalue);
                                                }
                                            }
                                            if (i_builder.length() > 0)
                                                i_value = i_builder.toString();
                                        }
                                        break;
                                    }
                                    case STYLES:
                                        i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
                                        break;
                                    default:
                                        i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
                                        break;
                                }
                            // Only valid values are trimmed, stored and counted. Empty results
                            // never reach the map or the twins.
                            if (pString.isValid(i_value)) {
                                i_value = pStringUtil.trim(i_value);
                                i_metadata.put(i_aname, i_value);
                                if (i_obj instanceof pMediaLibrary_Object)
                                    ((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
                                for (pMediaDocument i_twin : i_twins) {
                                    i_twin.putValue(i_aname, i_value);
                                }
                                i_found++;
                            }
                        } catch (
                            Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                return i_found;
            }

            /**
             * Properties are written only if the library still maps this ID to this very instance
             * (an identity check). Images, the timestamp, notification and save happen either way.
             */
            private void asyncUpdate(pMediaDocument p_doc, Map<String, Object> p_metadata) {
                synchronized (pMediaLibrary.this.m_handler_findMetadata) {
                    String i_id = p_doc.getID();
                    pMediaDocument i_doc = pMediaLibrary.this.getMediaDocumentByID(p_doc.getListID(), i_id);
                    if (i_doc == p_doc) {
                        for (String i_name : p_metadata.keySet()) {
                            // Artwork goes through updateArkwork rather than being stored as a
                            // string property.
                            if (i_name.equals("metadata.artwork")) {
                                p_doc.m_data_parent_list.updateArkwork(p_doc, i_id, p_metadata.get(i_name));
                            } else {
                                String i_new = Objects.toString(p_metadata.get(i_name), null);
                                p_doc.m_data_parent_list.setProperty(i_id, i_name, i_new);
                                p_doc.firePropertyChange(i_name, null, null);
                            }
                        }
                    }
                    String i_img_uris = p_doc.m_data_parent_list.getProperty(i_id, "async.metadata.image.uris");
                    if (pString.isValid(i_img_uris)) {
                        // Takes the main-language URI first, else the first entry in the comma
                        // list, then resolves it for the thumbnail. A malformed URI is traced and
                        // no image is downloaded.
                        String i_uri = pMediaLibrary.selectMainLangURI(p_doc, i_img_uris);
                        if (i_uri == null)
                            i_uri = pString.listSelect(i_img_uris, ",", 0);
                        if (pString.isValid(i_uri)) {
                            i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris", false).toString(i_uri);
                            if (pString.isValid(i_uri)) {
                                try {
                                    pMediaLibrary.this.m_handler_update.downloadImageImage(p_doc, new pImageURIDocument(new URI(i_uri)));
                                } catch (
                                    URISyntaxException e) {
                                    pURISyntaxException.trace("MediaLibrary", e, i_uri);
                                }
                            }
                        }
                    }
                    // Stored as epoch milliseconds in string form.
                    p_doc.m_data_parent_list.setProperty(i_id, "metadata.asyncupdated", pString.toString(System.currentTimeMillis()));
                    p_doc.firePropertyChange("properties.name", null, null);
                    p_doc.m_data_parent_list.updated(p_doc);
                    reportUpdatedObject(p_doc);
                    // Saves once per updated object, while still holding the lock.
                    pMediaLibrary.this.save();
                }
            }

            private void asyncUpdate(pMediaDocumentGroup p_group, Map<String, Object> p_metadata) {
                synchronized (pMediaLibrary.this.m_handler_findMetadata) {
                    pMediaDocumentGroup i_group = pMediaLibrary.this.getMediaDocumentGroup(p_group.getListID(), p_group.getGroupKey());
                    // Same identity check as for documents, keyed by list ID and group key.
                    if (i_group == p_group) {
                        boolean i_updated = false;
                        for (String i_name : p_metadata.keySet()) {
                            if (i_name.equals("metadata.artwork")) {
                                p_group.m_parent.updateArkwork(p_group, p_group.getID(), p_metadata.get(i_name));
                            } else {
                                String i_new = Objects.toString(p_metadata.get(i_name), null);
                                p_group.m_parent.setProperty(p_group.getID(), i_name, i_new);
                                p_group.firePropertyChange(i_name, null, null);
                                i_updated = true;
                            }
                        }
                        // updated() runs here only when a non-artwork property changed. It runs
                        // again after the downloads no matter what.
                        if (i_updated)
                            p_group.updated();
                    }
                    downloadBackdrop(p_group);
                    downloadPoster(p_group);
                    if (p_group instanceof pTVShows_Season) {
                        downloadSeasonBanner((pTVShows_Season) p_group);
                    }
                    p_group.updated();
                    p_group.firePropertyChange("properties.name", null, null);
                    p_group.m_parent.m_medias.updated(p_group);
                    reportUpdatedObject(p_group);
                    pMediaLibrary.this.save();
                }
            }

            private void findOnNetflix(pMovies_Movie p_group) {
                if (pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) == false)
                    return;
                // No lookup if the feature is off or the movie already has this provider.
                if (pMediaLibrary.this.hasProvider(p_group, "netflix"))
                    return;
                pNetflixMedia.addMovie(p_group);
            }

            private void findOnAmazonPrime(pMovies_Movie p_group) {
                if (pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) == false)
                    return;
                if (pMediaLibrary.this.hasProvider(p_group, "amazon"))
                    return;
                pAmazonPrimeMedia.addMovie(p_group);
            }

            private void asyncUpdate(pMediaDocumentGroupGroup p_ggroup, Map<String, Object> p_metadata) {
                synchronized (pMediaLibrary.this.m_handler_findMetadata) {
                    // Group groups are looked up by name rather than by group key.
                    pMediaDocumentGroupGroup i_group = pMediaLibrary.this.getMediaDocumentGroupGroup(p_ggroup.getListID(), p_ggroup.getName());
                    if (i_group == p_ggroup) {
                        boolean i_updated = false;
                        for (String i_name : p_metadata.keySet()) {
                            if (i_name.equals("metadata.artwork")) {
                                p_ggroup.m_parent.updateArkwork(p_ggroup, p_ggroup.getID(), p_metadata.get(i_name));
                            } else {
                                String i_new = pString.valueOf(p_metadata.get(i_name), null);
                                p_ggroup.m_parent.setProperty(p_ggroup.getID(), i_name, i_new);
                                p_ggroup.firePropertyChange(i_name, null, null);
                                i_updated = true;
                            }
                        }
                        if (i_updated)
                            p_ggroup.updated();
                    }
                    downloadImage(p_ggroup);
                    p_ggroup.m_parent.setProperty(p_ggroup.getID(), "metadata.asyncupdated", pString.toString(System.currentTimeMillis()));
                    p_ggroup.firePropertyChange("properties.name", null, null);
                    p_ggroup.m_parent.m_medias.updated(p_ggroup);
                    reportUpdatedObject(p_ggroup);
                    pMediaLibrary.this.save();
                }
            }

            /**
             * If a backdrop is already chosen, only a listed URI that resolves to exactly that
             * choice is downloaded, and a miss downloads nothing. With no choice made, the first
             * listed URI is used.
             */
            private void downloadBackdrop(pMediaLibrary_Object p_obj) {
                String i_sbackdrop_uris = pString.valueOf(p_obj.getValue("metadata.backdrop.uris"), null);
                String i_backdrop_uris = pString.valueOf(p_obj.getValue("async.metadata.backdrop.uris"), null);

                if (pString.isValid(i_sbackdrop_uris) && pString.isValid(i_backdrop_uris)) {
                    // only download the backdrop that was already selected
                    String i_token = null;
                    String i_uri;
                    int[] i_data = new int[1];
                    // i_data keeps the tokenizer's position between calls, so each call returns
                    // the next comma-separated token.
                    while ((i_token = pStringTrimTokenizer.nextToken(i_backdrop_uris, ',', i_data)) != null) {
                        i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
                        if (pString.equals(i_uri, i_sbackdrop_uris)) {
                            pMediaLibrary.this.m_handler_update.downloadBackdropImage(p_obj, i_uri);
                            return;
                        }
                    }
                } else if (pString.isValid(i_backdrop_uris)) {
                    i_backdrop_uris = pString.listSelect(i_backdrop_uris, ",", 0);
                    if (pString.isValid(i_backdrop_uris)) {
                        String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_backdrop_uris);
                        if (pString.isValid(i_uri)) {
                            pMediaLibrary.this.m_handler_update.downloadBackdropImage(p_obj, i_uri);
                        }
                    }
                }
            }

            private void downloadImage(pMediaLibrary_Object p_obj) {
                // Only artists and actors get an image. Other objects are ignored.
                if (p_obj instanceof pMusic_Artist || p_obj instanceof pMovies_Actor) {
                    String i_backdrop_uris = pString.valueOf(p_obj.getValue("async.metadata.image.uris"), null);
                    if (pString.isValid(i_backdrop_uris)) {
                        i_backdrop_uris = pString.listSelect(i_backdrop_uris, ",", 0);
                        if (pString.isValid(i_backdrop_uris)) {
                            String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_backdrop_uris);
                            if (pString.isValid(i_uri)) {
                                pMediaLibrary.this.m_handler_update.downloadArtworkImage(p_obj, i_uri);
                            }
                        }
                    }
                }
            }

            private void downloadPoster(pMediaLibrary_Object p_obj) {
                String i_sposter_uris = pString.valueOf(p_obj.getValue("metadata.poster.uris"), null);
                String i_poster_uris = null;
                // Seasons use their own poster list first and fall back to the general poster list
                // when it is absent or empty.
                if (p_obj instanceof pTVShows_Season) {
                    i_poster_uris = pString.valueOf(p_obj.getValue("async.metadata.season.poster.uris"), null);
                }
                if (!pString.isValid(i_poster_uris))
                    i_poster_uris = pString.valueOf(p_obj.getValue("async.metadata.poster.uris"), null);
                if (pString.isValid(i_sposter_uris) && pString.isValid(i_poster_uris)) {
                    String i_token = null;
                    String i_uri;
                    int[] i_data = new int[1];
                    while ((i_token = pStringTrimTokenizer.nextToken(i_poster_uris, ',', i_data)) != null) {
                        i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
                        if (pString.equals(i_uri, i_sposter_uris)) {
                            pMediaLibrary.this.m_handler_update.downloadPosterImage(p_obj, i_uri);
                            return;
                        }
                    }
                } else if (pString.isValid(i_poster_uris)) {
                    // With no poster chosen, the main-language URI is preferred over the first
                    // listed one.
                    String i_uri = pMediaLibrary.selectMainLangURI(p_obj, i_poster_uris);
                    if (i_uri == null)
                        i_uri = pString.listSelect(i_poster_uris, ",", 0);
                    if (pString.isValid(i_uri)) {
                        i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_uri);
                        if (pString.isValid(i_uri)) {
                            pMediaLibrary.this.m_handler_update.downloadPosterImage(p_obj, i_uri);
                        }
                    }
                }
            }

            private void downloadSeasonBanner(pTVShows_Season p_season) {
                String i_sposter_uris = pString.valueOf(p_season.getValue("metadata.season.banner.uris"), null);
                String i_poster_uris = pString.valueOf(p_season.getValue("async.metadata.season.banner.uris"), null);

                if (pString.isValid(i_sposter_uris) && pString.isValid(i_poster_uris)) {
                    String i_token = null;
                    String i_uri;
                    int[] i_data = new int[1];
                    while ((i_token = pStringTrimTokenizer.nextToken(i_poster_uris, ',', i_data)) != null) {
                        i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
                        if (pString.equals(i_uri, i_sposter_uris)) {
                            pMediaLibrary.this.m_handler_update.downloadBannerImage(p_season, i_uri);
                            return;
                        }
                    }
                } else if (pString.isValid(i_poster_uris)) {
                    // prefer a banner in one of the user's preferred languages
                    String i_uri = null;
                    // Languages are tried in preference order, and the first one with a match
                    // wins.
                    for (String i_lang : pLocaleUtil.getDefaultInstance().getPreferredLanguages(pMediaLibrary.this)) {
                        if ((i_uri = pMediaLibrary.selectLangURI(i_poster_uris, i_lang)) != null)
                            break;
                    }
                    if (i_uri == null)
                        i_uri = pMediaLibrary.selectMainLangURI(p_season, i_poster_uris);
                    if (i_uri == null)
                        i_uri = pString.listSelect(i_poster_uris, ",", 0);
                    if (pString.isValid(i_uri)) {
                        i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_uri);
                        if (pString.isValid(i_uri)) {
                            pMediaLibrary.this.m_handler_update.downloadBannerImage(p_season, i_uri);
                        }
                    }
                }
            }
        }

        private String createTaskID(pMediaLibrary_Object p_target) {
            // Task ID shaped "findmetadata.<library ID>.<list ID>.<object ID>"; remove() rebuilds
            // it to cancel the same task, so both must use the same parts.
            return pStringUtil.concat("findmetadata.", p_target.getMediaLibrary().getID(), ".", p_target.getListID(), ".", p_target.getID());
        }

        /**
         * Groups get 1, group-of-groups 2, anything else 0; an object matching both checks gets 1.
         */
        public int getExecutePriority(Object i_obj) {
            if (i_obj instanceof pMediaDocumentGroup) {
                return 1;
            }
            if (i_obj instanceof pMediaDocumentGroupGroup) {
                return 2;
            }
            return 0;
        }

        public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
            if (p_object == null) {
                return null;
            }
            String i_listID = p_object.getListID();
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "...");
            }
            if (!canFindMetadata(i_listID, false)) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "... Nothing to do.");
                }
                return null;
            }
            // Clear
            pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(p_object);
            // Result
            return pStringProviders.getDefaultInstance(p_key, false).toString(p_object);
        }

        /**
         * A user request skips both switches; an automatic request needs the library-wide switch
         * and the per-list switch both enabled.
         */
        public boolean canFindMetadata(String i_listID, boolean p_user) {
            if ((!p_user) && (!pMediaLibraryConstants.PROP_LIBRARY_FIND_METADATA_ENABLED.getBoolean(getUserProperties()))) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled");
                }
                return false;
            }
            if (((!p_user) && (!getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_FIND_METADATA_ENABLED, i_listID)))) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled for list: ", i_listID);
                }
                return false;
            }
            return true;
        }

        public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user, boolean p_find_data) {
            if (p_object == null) {
                return null;
            }
            String i_listID = p_object.getListID();
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "...");
            }
            if (!canFindMetadata(i_listID, p_user)) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
                }
                return null;
            }
            pRunnable_FindMetadata i_task = null;
            // Each supported type is queued with its own trailing argument: -1 for movies, artists
            // and seasons, -2 for albums and actors, -3 for medias and episodes.
            if (p_object instanceof pMusic_Album) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -2);
            }
            if (p_object instanceof pMovies_Actor) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -2);
            }
            if (p_object instanceof pMovies_Movie) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
            }
            if (p_object instanceof pMovies_Media) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -3);
            }
            if (p_object instanceof pMusic_Artist) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
            }
            if (p_object instanceof pTVShows_Season) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
            }
            if (p_object instanceof pTVShows_Episode) {
                i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
                return m_handler_threads.start(i_task, getExecutePriority(p_object), -3);
            }
            // Types not listed above get no task and return null.
            if (i_task == null) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
                }
                return null;
            }
            return m_handler_threads.start(i_task, getExecutePriority(p_object));
        }

        public void remove(pMediaLibrary_Object p_object) {
            m_handler_threads.remove(createTaskID(p_object), getExecutePriority(p_object));
        }
    }

    private class pHandler_Remove {
        private String m_folder_library_path;

        private pHandler_Remove() {
            // Absolute path of the "library" folder with a trailing separator, used as a prefix
            // test when deleting.
            this.m_folder_library_path = new File(getFolder(), "library").getAbsolutePath() + System.getProperty("file.separator");
        }

        private class pRunnable_Remove extends pRunnable_MediaLibrary {
            public pRunnable_Remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
                super(null, p_object, new Object[] {
                                                    p_object, p_delete, p_verbose, p_recycle
                });
            }

            @Override
            public void run() {
                try {
                    // Data slots: 0 is the object, 1 delete, 2 verbose, 3 recycle. The library is
                    // saved only after removal succeeds; any failure skips the save and is
                    // reported as a status change.
                    boolean i_delete = (Boolean) getData()[1];
                    boolean i_verbose = (Boolean) getData(2);
                    boolean i_recycle = (Boolean) getData(3);
                    pHandler_Remove.this.removeImpl(this, getData()[0], i_delete, i_verbose, i_recycle);
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to remove item...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }
        }

        private class pRunnable_RemoveMultiple extends pRunnable_MediaLibrary {
            public pRunnable_RemoveMultiple(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
                super(null, null, new Object[] {
                                                p_objects, p_delete, p_verbose, p_recycle
                });
            }

            @Override
            public void run() {
                try {
                    boolean i_delete = (Boolean) getData()[1];
                    boolean i_verbose = (Boolean) getData(2);
                    boolean i_recycle = (Boolean) getData(3);
                    // Null entries are skipped; the library is saved once after all entries.
                    for (Object i_object : (Object[]) getData()[0]) {
                        if (i_object != null) {
                            pHandler_Remove.this.removeImpl(this, i_object, i_delete, i_verbose, i_recycle);
                        }
                    }
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to remove items...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }
        }

        public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
            if (p_object == null) {
                return null;
            }
            pRunnable_MediaLibrary i_runnable = new pRunnable_Remove(p_object, p_delete, p_verbose, p_recycle);
            i_runnable.setTitle("Remove " + p_object.toString());
            // Removal tasks always run at priority 3.
            return m_handler_threads.start(i_runnable, 3);
        }

        public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
            if (p_objects == null) {
                return null;
            }
            // An empty array, or one with no element counted as an Object instance, queues nothing
            // and returns null.
            if (pReflect.countInstancesOf(p_objects, Object.class) < 1) {
                return null;
            }
            pRunnable_RemoveMultiple i_runnable = new pRunnable_RemoveMultiple(p_objects, p_delete, p_verbose, p_recycle);
            i_runnable.setTitle("Remove " + pString.toString(p_objects));
            return m_handler_threads.start(i_runnable, 3);
        }

        @SuppressWarnings("unchecked")
        private void removeImpl(pRunnable_MediaLibrary i_runnable, Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
            // These checks are not exclusive: a list is walked element by element, and files and
            // documents are removed by path before the group checks below.
            if (p_object instanceof List<?>) {
                for (Object i_file : (List<Object>) p_object) {
                    removeImpl(i_runnable, i_file, p_delete, p_verbose, p_recycle);
                }
            }
            if (p_object instanceof File) {
                removeImpl(i_runnable, (File) p_object, null, p_delete, false, p_verbose, p_recycle);
            }
            if (p_object instanceof pMediaDocument) {
                removeImpl(i_runnable, ((pMediaDocument) p_object).getFile(), ((pMediaDocument) p_object).getResolvedFile(), p_delete, false,
                        p_verbose, p_recycle);
            }
            // Picture groups are tested before the general group branch, so they go only to
            // m_pictures_groups and their children are not walked here.
            if (p_object instanceof pPictures_Group) {
                m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
            } else if (p_object instanceof pPlaylists_Playlist) {
                boolean i_info = pStaticTraceImpl.isInfoEnabled();
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
                }
                // Playlists live in the "playlists.medias" group list.
                pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
                i_list.remove(i_runnable, (pPlaylists_Playlist) p_object);
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...", " Done.");
                }
            } else if (p_object instanceof pMediaDocumentGroup) {
                pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_object;
                Object[] i_children = i_group.getObjectList();
                if (i_children != null) {
                    for (Object i_child : i_children) {
                        removeImpl(i_runnable, i_child, p_delete, p_verbose, p_recycle);
                    }
                }
                // The group is removed from its parent list only while still registered there
                // under its key.
                if (i_group.getParentList().get(i_group.m_key) != null) {
                    i_group.getParentList().remove(i_runnable, i_group);
                }
                // Groups of the "pictures.groups" list are also held in m_pictures_groups and must
                // leave it too.
                if (((pMediaDocumentGroup) p_object).getListID().equals("pictures.groups")) {
                    m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
                }
            }
        }

        /**
         * Synchronized on the handler, so file removals from different tasks never interleave; the
         * recursion below re-enters the same lock. Directory children are removed with
         * p_forceDelete true, so they are deleted from disk even when no list held them.
         */
        private synchronized void removeImpl(pRunnable_MediaLibrary p_runnable, File p_file, File p_rfile, boolean p_delete, boolean p_forceDelete,
                                             boolean p_verbose, boolean p_recycle) {
            String i_path = p_file.getAbsolutePath();
            boolean i_info = pStaticTraceImpl.isInfoEnabled();
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...");
            }
            // Children are listed from the resolved file when it is given, otherwise from the file
            // itself.
            if (((p_rfile != null) && (p_rfile.isDirectory())) || (p_file.isDirectory())) {
                File i_parent = (p_rfile != null ? p_rfile : p_file);
                String[] i_children = i_parent.list();
                if (i_children != null) {
                    for (String i_file : i_children) {
                        removeImpl(p_runnable, new File(i_parent, i_file), null, p_delete, true, p_verbose, p_recycle);
                    }
                }
            }
            boolean i_removed = false;
            // Each drive variant of the file is looked up in every list; a removal from any list
            // sets i_removed.
            File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
            for (Iterator<pMediaLibrary_ObjectList> i = m_data_lists.values().iterator(); i.hasNext();) {
                pMediaLibrary_ObjectList i_list = i.next();
                if (i_list instanceof pMediaDocumentList) {
                    for (File i_file : i_files) {
                        String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
                        if (i_mid != null) {
                            if (((pMediaDocumentList) i_list).remove(p_runnable, i_file) != null) {
                                i_removed = true;
                            }
                        }
                    }
                } else if (i_list instanceof pPictures_Groups) {
                    // Only empty picture groups whose file matches are collected, and they are
                    // removed after the scan so the list is not changed while it is being
                    // iterated.
                    ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
                    for (Object i_obj : i_list.getList().getObjectList()) {
                        if ((i_obj instanceof pPictures_Group) && (((pPictures_Group) i_obj).size() <= 0) && (((pPictures_Group) i_obj).getFile() != null)) {
                            for (File i_file : i_files) {
                                if (((pPictures_Group) i_obj).getFile().equals(i_file)) {
                                    i_toremove.add((pMediaDocumentGroup) i_obj);
                                }
                            }
                        }
                    }
                    int i_len = i_toremove.size();
                    for (int i_count = 0; i_count < i_len; i_count++) {
                        (((pPictures_Groups) i_list)).remove(p_runnable, i_toremove.get(i_count));
                    }
                } else if (i_list instanceof pBooks_Groups) {
                    // Same rule as for picture groups: empty matching book groups are collected
                    // first, then removed.
                    ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
                    for (Object i_obj : i_list.getList().getObjectList()) {
                        if ((i_obj instanceof pBooks_Group) && (((pBooks_Group) i_obj).size() <= 0) && (((pBooks_Group) i_obj).getFile() != null)) {
                            for (File i_file : i_files) {
                                if (((pBooks_Group) i_obj).getFile().equals(i_file)) {
                                    i_toremove.add((pMediaDocumentGroup) i_obj);
                                }
                            }
                        }
                    }
                    int i_len = i_toremove.size();
                    for (int i_count = 0; i_count < i_len; i_count++) {
                        (((pBooks_Groups) i_list)).remove(p_runnable, i_toremove.get(i_count));
                    }
                }
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...", " Done.");
            }
            // Files are deleted only when asked, and then only if a list actually dropped one of
            // them or the call is forced from a directory walk.
            if ((p_delete) && ((p_forceDelete) || (i_removed))) {
                for (File i_file : i_files) {
                    if (i_file.exists()) {
                        delete(i_file, p_verbose, p_recycle);
                        // m_folder_library_path ends with a separator, so a sibling such as
                        // "<folder>/libraryX/a" does not match "<folder>/library/". i_path is the
                        // path of p_file, not of the drive variant being deleted.
                        if (i_path.startsWith(this.m_folder_library_path)) {
                            pUnix.delete(i_file.getParentFile());
                        }
                    }
                }
            }
        }

        /**
         * Returns false both when the delete call reports failure and when it throws; every
         * outcome is written to the history.
         */
        private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
            boolean i_info = pStaticTraceImpl.isInfoEnabled();
            String i_path = p_file.getAbsolutePath();
            String i_context = pStringUtil.concat("Deleting '", i_path, "' file...");
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", i_context);
            }
            addToHistory(null, i_context);
            try {
                if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle)) {
                    if (i_info) {
                        pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
                    }
                    addToHistory(null, i_context.concat(" Done."));
                    return true;
                }
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", i_context, " Failed...", ex);
                }
                addToHistory(null, pStringUtil.concat("MediaLibrary", ": ", i_context + " Failed..." + ex.getMessage()));
                return false;
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", i_context, " Failed...");
            }
            addToHistory(null, i_context.concat(" Failed..."));
            return false;
        }
    }

    public String setArtwork(String p_username, pMediaLibrary_Object p_object, pImageURIDocument p_doc) {
        String i_uri = p_doc != null ? p_doc.getURI().toString() : null;
        String i_v = null;
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Change Artwork for: ", p_object.toString(), ": ", pExceptionUtil.safe(i_uri));
        }
        // Nothing else changes unless the download returns a version. That same value is returned
        // even if the steps below fail.
        if ((i_v = m_handler_update.downloadArtworkImage(p_object, p_doc)) != null) {
            if (p_object instanceof pPictures_PictureFolder || p_object instanceof pBooks_Media) {
                File i_file = ((pMediaDocument) p_object).getResolvedFile();
                if (i_file != null) {
                    try {
                        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().updateThumbnail(i_file, p_object.getDefaultThumbnailFile());
                        // Saves only when the parent reports that the artwork changed. Failures
                        // here are printed and swallowed.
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
                // Other object types record the URI in metadata instead. A null document stores a
                // null value, which singletonMap accepts.
                Map<String, Object> i_values = Collections.singletonMap("metadata.image.uris", i_uri);
                changeMetadata(null, new Object[]{p_object}, i_values, null, false, false);
            }
        }
        return i_v;
    }

    public String getArworkVersion(pMediaLibrary_Object p_object) {
        Object i_object = pObjectProviders.getDefaultInstance("thumbnail.file").toObject(p_object);
        if (i_object == null) {
            i_object = p_object.getDefaultThumbnailFile();
        }
        if (i_object instanceof File) {
            if (!((File) i_object).exists()) {
                // Falls back to resolveMissingThumbnail when the thumbnail is missing. The
                // original path is kept if that returns null.
                File i_resolved = resolveMissingThumbnail(p_object);
                if (i_resolved != null) {
                    i_object = i_resolved;
                }
            }
            // The version is the thumbnail's modification time in milliseconds. A still-missing
            // file yields lastModified() 0, so "0" means no image here as well as in setBackdrop
            // and setThumbnail.
            return pString.toString(((File) i_object).lastModified());
        } else {
            return "0";
        }
    }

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
                    if (!delete(i_file, false, false)) {
                        return null;
                    }
                }
                // Resetting deletes the stored backdrop and records "0" as its version. A failed
                // delete returns null and leaves the value untouched.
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
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, pUUIDUtil.toString(UUID.randomUUID()));
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
                i_props_user.setProperty(pMediaLibraryConstants.PROP_LIBRARY_CREATED_WITH_VERSION, pMediaLibraryHTTPViewer.getVersion());
                pFilePersistentProperties.saveOptions(i_props_user, i_file_props, null);
            }

            File i_folder_musicvideos = new File(p_folder, "data/music-medias");
            i_folder_musicvideos.mkdirs();
            // The marker file uses the same string for its name and its content.
            String i_sid = pString.toString(4178918784091587936l);
            pUnix.writeTextFile(i_sid, new File(p_folder, i_sid));
        }

        String i_id = pMediaLibraryConstants.PROP_LIBRARY_ID.getValue(i_props);
        // An existing config without an ID gets a fresh random one. The local copy path below
        // depends on it.
        if (i_id == null) {
            i_props.setProperty(pMediaLibraryConstants.PROP_LIBRARY_ID, i_id = pUUIDUtil.toString(UUID.randomUUID()));
        }

        // Each library keeps its local settings under the configuration folder, in copy/<library
        // id>/config.cfg.
        File i_file_props_local = new File(pConfigUtil.getConfFolder(), pStringUtil.concat("copy/", i_id, "/config.cfg"));
        pFilePersistentProperties i_props_local = pFilePersistentProperties.open(i_file_props_local);
        // The folder and name are written while PROP_AUTOSAVE is "false" and it is switched back
        // to "true" afterwards. Keep any new local writes inside this bracket.
        i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false");
        i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_FOLDER, p_folder.getAbsolutePath());
        i_props_local.setProperty(pMediaLibraryConstants.PROP_LIBRARY_NAME, pMediaLibraryConstants.PROP_LIBRARY_NAME.getValue(i_props));
        i_props_local.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "true");

        i_library = new pMediaLibrary(p_folder, i_props, i_props_local);
        // The lock is taken only when the local properties enable PROP_LIBRARY_FILE_LOCK. If
        // locking fails the caller gets null instead of an exception, and the import and remove
        // folders are not created.
        if (pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getBoolean(i_props_local)) {
            if (!i_library.lockFolder(p_lock_owner)) {
                return null;
            }
        }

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

    public static int closeLibrary(pMediaLibrary p_library, Object p_lock_owner) {
        if (p_library == null) {
            return 0;
        }
        boolean i_info = pStaticTraceImpl.isInfoEnabled();
        int i_result = 0;
        // Unlocking and the full close happen under the cache's monitor. This keeps another thread
        // using the same monitor from reopening or unlocking the library halfway through a close.
        synchronized (CACHE.m_cache_libraries) {
            // A result of 0 means no owner is left, so the library is really closed. Any other
            // value only drops this owner's lock and leaves the library open. The same value is
            // returned to the caller.
            switch (i_result = CACHE.unlock(p_library, p_lock_owner)) {
                case 0:
                    if (i_info) {
                        if (p_lock_owner != null) {
                            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath(), " (for ", p_lock_owner.toString(), ")");
                        } else {
                            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", p_library.getFolderAbsolutePath());
                        }
                    }
                    // The library and its folder lock are closed first, then the user and local
                    // property files. dispose() comes last, after nothing else needs the library.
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
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug("MediaLibrary", "Cache: ", CACHE.m_cache_libraries.toString());
        }
        return i_result;
    }

    public static File getThumbnailFile(pMediaLibrary_Object p_object) {
        File i_file = null;

        // The object's own thumbnail wins whenever it exists on disk.
        if ((i_file = p_object.getDefaultThumbnailFile()) != null) {
            if (i_file.exists()) {
                return i_file;
            }
        }

        if (p_object instanceof pMediaDocumentGroup) {
            pMediaDocumentGroup i_obj = (pMediaDocumentGroup) p_object;
            String i_lid = i_obj.getListID();
            if (i_lid != null) {
                // CUSTOM_THUMBS holds pairs: a list ID suffix, then a path prefix relative to the
                // library folder. The first suffix that matches ends the search. If that file is
                // missing the result is null and later pairs are not tried.
                int i_len = CUSTOM_THUMBS.length;
                for (int i = 0; i < i_len; i += 2) {
                    if (i_lid.endsWith(CUSTOM_THUMBS[i])) {
                        // A '/' in the name becomes '-' so it cannot add a subfolder. For example,
                        // "AC/DC" gives prefix + "AC-DC.jpg".
                        i_file = new File(i_obj.getMediaLibrary().getFolder(), CUSTOM_THUMBS[i + 1] + (i_obj.getName().replace('/', '-')) + ".jpg");
                        if ((i_file != null && i_file.exists())) {
                            return i_file;
                        }
                        return null;
                    }
                }
            }
        }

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

    public boolean isPrivate() {
        return getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE);
    }

    public String getOwners() {
        return getConfigHandler().getString(pMediaLibraryConstants.PROP_OWNER);
    }

    public void setOwners(String p_value) {
        getConfigHandler().setString(pMediaLibraryConstants.PROP_OWNER, p_value);
    }

    public static String dirname(String p_filename) {
        // Only backslash counts as a separator. Without one, the input is returned unchanged. A
        // separator at index 0 yields "\\". For example, "a\\b\\c.mp3" gives "a\\b".
        int i_pos = p_filename.lastIndexOf('\\');
        if (-1 == i_pos) {
            return p_filename;
        }
        if (i_pos == 0) {
            return p_filename.substring(0, 1);
        }
        return p_filename.substring(0, i_pos);
    }

    public static String basename(String p_filename) {
        if (p_filename == null) {
            return null;
        }
        // A "file:/" URL is UTF-8 decoded and its slashes become backslashes. A trailing separator
        // is dropped so the last segment is returned. For example, "file:/C:/Music/My%20Song.mp3"
        // gives "My Song.mp3".
        if (p_filename.startsWith("file:/")) {
            p_filename = pURLDecoder.decode(p_filename, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');
            if (p_filename.charAt(p_filename.length() - 1) == '\\') {
                p_filename = p_filename.substring(0, p_filename.length() - 1);
            }
        }
        return basename(p_filename, null);
    }

    public static String basename(String p_filename, String p_suffix) {
        if (p_filename == null) {
            return null;
        }
        // Recursion trims everything up to the last backslash. The suffix is removed only when the
        // remaining name ends with it. For example, "a\\b.mp3" with ".mp3" gives "b".
        int i_pos = p_filename.lastIndexOf('\\');
        if (-1 == i_pos) {
            if (p_suffix != null && p_filename.endsWith(p_suffix)) {
                return p_filename.substring(0, p_filename.length() - p_suffix.length());
            }
            return p_filename;
        }
        return basename(p_filename.substring(i_pos + 1), p_suffix);
    }

    public static String basename(String p_filename, int p_start, int p_end) {
        if (p_filename == null) {
            return null;
        }
        if (pCharSequenceUtil.startsWith(p_filename, p_start, p_end, "file:/")) {
            p_filename = pURLDecoder.decode(p_filename, p_start, p_end, pUseEncoding.CHARSET_UTF_8).replace('/', '\\');
            // Decoding produces a new string, so the range restarts at 0. The trailing separator
            // is excluded.
            if (p_filename.charAt(p_filename.length() - 1) == '\\') {
                return basename(p_filename, 0, p_filename.length() - 1, null);
            }
        }
        return basename(p_filename, p_start, p_end, null);
    }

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
        // The suffix is matched only within the part after the last separator and before p_end.
        if (p_suffix != null
                && pString.endsWith(p_filename, i_pos + 1, p_end, p_suffix)) {
            return p_filename.substring(i_pos + 1, p_end - p_suffix.length());
        }
        return p_filename.substring(i_pos + 1, p_end);
    }

    public void copyPlaylists(final pPlaylists_Playlist[] i_documents) {
        if (i_documents == null) {
            return;
        }
        // The copy runs on the library's handler thread, not the caller's. The status message is
        // fired only after every playlist has been processed.
        final pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[]{i_documents}) {
            public void run() {

                pMediaLibrary.this.copyPlaylist((pPlaylists_Playlist[]) getData()[0]);

                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
        };
        i_runnable.setTitle("Copy playlist ".concat(pString.toString(i_documents)));
        m_handler_threads.start(i_runnable, 0);
    }

    private void copyPlaylist(pPlaylists_Playlist[] i_documents) {
        if (i_documents == null) {
            return;
        }
        pMediaDocumentGroup i_new_doc_group = null;
        pGroupKey i_key = null;

        for (pPlaylists_Playlist i_playlist : i_documents) {
            // This assumes a "playlists.medias" list exists and is a pMediaDocumentGroupList.
            // Otherwise the cast or the get call fails.
            pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
            i_key = new pGroupKey(this, "Copy of ".concat(i_playlist.getName()), "");
            if (i_list.get(i_key) != null) { // exists
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                boolean i_found = false;
                // Names are tried in order: "Copy of X", then "Copy (2) of X" up to "Copy (999) of
                // X". The same key object is re-initialised for each attempt.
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
                // Only pMediaDocument entries are copied. Other playlist elements are dropped.
                for (Object i_element : i_playlist.getObjectList()) {
                    if (i_element instanceof pMediaDocument) {
                        i_new_doc_group.addElement((pMediaDocument) i_element);
                    }
                }
                // The list is saved once per copied playlist.
                i_list.save();
            }
        }
    }

    /**
     * The exception is logged and also shown as the library's error status.
     */
    public void addException(Throwable ex) {
        super.addException(ex);
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", "Library error", ex);
        }
        setStatus("MediaLibrary", new pErrorString(ex.getLocalizedMessage()));
    }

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
        // The keys come in pairs: a string-provider key, then its label. A null or zero count is
        // left out. A count that is not a base-10 integer throws NumberFormatException.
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
        // For a library the home video count is always added, even when it is zero.
        if (p_object instanceof pMediaLibrary) {
            i_buffer.append(", ");
            i_buffer.append(((pMediaLibrary) p_object).m_homevideos.size());
            i_buffer.append(" Home Video(s)");
        }
        return i_buffer.toString();
    }

    public pMediaDocument getMediaDocumentByID(CharSequence p_list_id, String p_id) {
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentList) {
            return ((pMediaDocumentList) i_list).get(p_id);
        }
        return null;
    }

    public pMediaDocument getMediaDocument(File p_file) {
        // Returns the document from the first document list that has this file, or null if none
        // does.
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

    public pMediaDocumentGroup getMediaDocumentGroup(CharSequence p_list_id, pGroupKey p_key) {
        // A null or invalid key returns null without touching the lists.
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
        // An invalid name returns null without looking up any list.
        if (!pString.isValid(p_name)) {
            return null;
        }
        pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupList) {
            return ((pMediaDocumentGroupList) i_list).get(new pGroupKey(this, p_name, null));
        }
        return null;
    }

    /**
     * Every group list is searched, so one document can return groups from several lists.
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

    public List<pMediaDocumentGroup> getMediaDocumentGroups(CharSequence p_list_id, String p_values) {
        return getMediaDocumentGroupsImpl(p_list_id, p_values);
    }

    /**
     * p_values holds group names separated by '|'. Names with no matching group are skipped, so
     * the result may be shorter than the input or empty. It is never null.
     */
    private List<pMediaDocumentGroup> getMediaDocumentGroupsImpl(CharSequence p_list_id, String p_values) {
        ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();
        if (pString.isValid(p_values)) {
            pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
            if (i_list instanceof pMediaDocumentGroupList) {
                pMediaDocumentGroup i_group = null;
                pGroupKey i_key = null;
                String i_token = null;
                // This holds the tokenizer's position between calls.
                int[] i_data = new int[1];
                while ((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null) {
                    // One key object is reused for every token instead of allocating one per name.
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

    private List<pMediaDocumentGroupGroup> getMediaDocumentGroupGroupsImpl(CharSequence p_list_id, String p_values) {
        ArrayList<pMediaDocumentGroupGroup> i_result = new ArrayList<pMediaDocumentGroupGroup>();
        if (pString.isValid(p_values)) {
            pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
            if (i_list instanceof pMediaDocumentGroupGroupList) {
                pMediaDocumentGroupGroup i_group = null;
                String i_token = null;
                int[] i_data = new int[1];
                while ((i_token = pStringTrimTokenizer.nextToken(p_values, '|', i_data)) != null) {
                    // Group-groups are looked up directly by the token string, not through a
                    // pGroupKey.
                    i_group = ((pMediaDocumentGroupGroupList) i_list).get(i_token);
                    if (i_group != null) {
                        i_result.add(i_group);
                    }
                }
            }
        }
        return i_result;
    }

    /**
     * Hierarchical lists use this key, named "(Root)" with an empty second key, for their top
     * group. isChild recognises the root by that name.
     */
    public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");

    /**
     * all the different lists
     *
     */
    private pMediaDocumentList m_music;

    private pMusic_Albums m_albums;

    private pPodcasts_Medias m_podcasts;

    private pMediaDocumentList m_movies;

    private pMovies_Movies m_movies_movies;

    private pMediaDocumentGroupGroupList m_movie_groups;

    private pMediaDocumentList m_homevideos;

    private pHomeVideos_Movies m_homevideos_movies;

    private pTVShows_Episodes m_tvshows;

    private pTVShows_Seasons m_tvshows_seasons;

    private pBooks_Medias m_books;

    private pPictures_PictureFolders m_pictures;

    public static final FilenameFilter FILTER_PICTURE_FOLDER = new FilenameFilter() {
        @Override
        public boolean accept(File i_dir, String i_filename) {
            return !pString.equalsIgnoreCase(i_filename, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS);
        }
    };

    public static final FilenameFilter FILTER_LIBRARY_FOLDER = new FilenameFilter() {
        @Override
        public boolean accept(File i_dir, String i_filename) {
            return pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(new File(i_dir, i_filename));
        }
    };

    /**
     * Library folders: a folder that openLibrary has set up (it makes "data/music-medias" there).
     */
    public static final FileFilter FILE_FILTER_LIBRARY_FOLDER = new FileFilter() {
        @Override
        public boolean accept(File p_file) {
            return new File(p_file, "data/music-medias").isDirectory();
        }
    };

    /**
     * The entries of a folder that are imported one by one: folders and files that are no
     * pictures (pictures come in with their folder, as a picture folder).
     */
    public static final FilenameFilter FILTER_FILE_NOPICTURE = new FilenameFilter() {
        @Override
        public boolean accept(File i_dir, String i_filename) {
            return !pWebImageFileDocumentType.getDefaultInstance().accept(i_dir, i_filename) || new File(i_dir, i_filename).isDirectory();
        }
    };

    protected pMediaDocumentGroupList m_pictures_groups;

    private pMediaDocumentGroupList m_playlists;

    private pRadios_Medias m_radios;

    /**
     * Library lists by ID. Qualified "list:id" entries in a group's content are resolved through
     * this map.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);

    /**
     * This is a cached copy of the ignore-case property. It only counts once m_ignoreCase_set is
     * true.
     */
    private boolean m_ignoreCase = true;

    private boolean m_ignoreCase_set = false;

    private ArrayList<Object> m_bin = new ArrayList<Object>();

    /**
     * Also serves as the lock shared by every metadata run and update.
     */
    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

    public static class pMediaDocumentGroupGroupList_Genres extends pMediaDocumentGroupGroupList
    {
        pMediaUtil.METADATA_TYPE m_metadata_type;

        private ArrayList<pFilter> m_filters_parent_event;

        boolean m_flag_async_enabled = false;

        pSimpleListListener m_listener_groups_list = new pSimpleListListener()
        {
            public void added(Object p_base, Object p_value)
            {
                if (!(p_value instanceof pMediaDocumentGroup)) return;
                String i_genre_name = ((pStringProviders.pStringProvider) m_metadata_type.getProvider())
                        .toString(p_value);
                addSystemNewGroupGroup((pMediaDocumentGroup) p_value, i_genre_name);
            }

            public void removed(Object p_base, Object p_value)
            {
                if (!(p_value instanceof pMediaDocumentGroup)) return;
                updateSystemRemovedGroupGroup((pMediaDocumentGroup) p_value,
                        ((pStringProviders.pStringProvider) m_metadata_type.getProvider())
                                .toString(p_value));
            }
        };

        private PropertyChangeListener m_listener_groups_properties = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent p_event)
            {
                refreshAll();
            }
        };

        public pMediaDocumentGroupGroupList_Genres(String p_type, pMediaDocumentGroupList p_docs,
                pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroupGroup> p_group_class,
                boolean p_load)
        {
            super(p_type, p_docs, p_group_class, false);
            this.m_metadata_type = p_metadata_type;
            // Loads unconditionally, whatever p_load says, before any listener is attached.
            load();
            boolean i_changed = false;
            if (p_docs.size() > 0) {
                for (Object i_doc : p_docs.getList().getObjectList()) {
                    if (!pString.isValid(((pStringProviders.pMainStringProvider) m_metadata_type.getProvider())
                            .toString(i_doc))) {
                        if (pStaticTraceImpl.isDebugEnabled())
                            pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Rescaning ", i_doc.toString(),
                                " for ", this.toString()});
                        // Routed through the same handler the listener uses, before the listener
                        // is attached, so each document is handled once.
                        m_listener_groups_list.added(p_docs.getList(), i_doc);
                        i_changed = true;
                    }
                }
            }
            // Empty genre groups are pruned, except pMovies_Actor entries.
            for (Object i_obj : getList().getObjectList()) {
                if ((!(i_obj instanceof pMovies_Actor)) && ((i_obj instanceof pMediaDocumentGroupGroup))) {
                    pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup) i_obj;
                    if (i_group.empty()) {
                        remove(null, i_group);
                        i_changed = true;
                    }
                }
            }
            // Saves only when the rescan or pruning changed something.
            if (i_changed) {
                save();
            }
            p_docs.getList().addSimpleListListener(m_listener_groups_list);
            // Both the metadata update event and its async "updated." event trigger a full
            // refresh.
            getMediaLibrary().addPropertyChangeListener(p_metadata_type.getUpdateID(), m_listener_groups_properties);
            getMediaLibrary().addPropertyChangeListener(
                    "updated.".concat(p_metadata_type.getAsyncID()), m_listener_groups_properties);
        }

        public void dispose()
        {
            getMediaLibrary().removePropertyChangeListener(m_metadata_type.getUpdateID(), m_listener_groups_properties);
            getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()),
                    m_listener_groups_properties);
            super.dispose();
        }

        protected boolean isAsyncEnabled()
        {
            return this.m_flag_async_enabled;
        }

        protected void setAsyncEnabled(boolean p_set)
        {
            this.m_flag_async_enabled = p_set;
        }

        public void addParentEventFilter(pFilter p_filter)
        {
            if (p_filter == null) {
                return;
            }
            // Null and duplicate filters are ignored; the list is created on first use.
            if (this.m_filters_parent_event == null)
                this.m_filters_parent_event = new ArrayList<pFilter>(1);
            if (this.m_filters_parent_event.contains(p_filter)) {
                return;
            }
            this.m_filters_parent_event.add(p_filter);
            ArrayList<pMediaDocumentGroup> i_toremove = null;
            // A new filter also applies to existing genres: rejected groups are collected first
            // and removed afterwards, so no collection is changed while it is being iterated.
            for (Object i_object : getList().getObjectList()) {
                if ((i_object instanceof pMediaDocumentGroupGroup)) {
                    // The removal list is reused and emptied for each genre.
                    if (i_toremove != null)
                        i_toremove.clear();
                    for (Object p_group : ((pMediaDocumentGroupGroup) i_object).values()) {
                        if (((p_group instanceof pMediaDocumentGroup))) {
                            if (!p_filter.accept(p_group)) {
                                if (i_toremove == null)
                                    i_toremove = new ArrayList<pMediaDocumentGroup>();
                                i_toremove.add((pMediaDocumentGroup) p_group);
                            }
                        }
                    }
                    if (i_toremove != null) {
                        int i_len = i_toremove.size();
                        for (int i = 0; i < i_len; i++)
                            ((pMediaDocumentGroupGroup) i_object).removeElement(i_toremove
                                    .get(i));
                    }
                }
            }
        }

        public boolean acceptEvent(Object p_value)
        {
            // Every filter must accept; with no filters every event passes.
            if (this.m_filters_parent_event != null) {
                for (pFilter i_filter : this.m_filters_parent_event) {
                    if (!i_filter.accept(p_value)) {
                        return false;
                    }
                }
            }
            return true;
        }

        protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id)
        {
            pMediaDocumentGroupGroup i_group = super.newGroupGroup(p_key, p_id);
            // The key is stored both under the metadata type's ID and as the title.
            i_group.getMetaData().putValue(this.m_metadata_type.getID(), p_key);
            i_group.getMetaData().putValue("metadata.title", p_key);
            return i_group;
        }

        public void clear()
        {
            this.m_docs.getList().removeSimpleListListener(this.m_listener_groups_list);
            super.clear();
        }

        final void addSystemNewGroupGroup(pMediaDocumentGroup i_group, String i_genre_name)
        {
            File i_folder = pMediaLibrary.getGenreFolder(i_group, this.m_metadata_type.getID(), i_genre_name);
            pMediaDocumentGroupGroup i_genre = getRecycled(i_genre_name, i_folder);
            boolean i_genre_new = false;
            if (i_genre == null) {
                i_genre_new = true;
                i_genre = newGroupGroup(i_genre_name, null);
            }
            if (!i_genre.contains(i_group)) {
                i_genre.addElement(i_group);
            }
            // Only a newly created genre is added to the list and queued for metadata lookup; its
            // element is added first so it enters the list populated.
            if (i_genre_new) {
                add(i_genre, i_folder, false);
                getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_genre, false, true);
            }
        }

        /**
         * Takes the group out of the genre of that name; a genre left empty is removed.
         */
        final void updateSystemRemovedGroupGroup(pMediaDocumentGroup p_group, String p_genre_name)
        {
            pMediaDocumentGroupGroup i_genre = get(p_genre_name);
            if (i_genre == null) {
                return;
            }
            i_genre.removeElement(p_group);
            if (i_genre.empty()) {
                remove(null, i_genre);
            }
        }

        /**
         * Files each group of the parent list again under the genre that its metadata names now:
         * the group leaves its other genres, and genres left empty are pruned as on load.
         */
        final void refreshAll()
        {
            for (Object i_obj : m_docs.getList().getObjectList()) {
                if (!(i_obj instanceof pMediaDocumentGroup)) continue;
                String i_genre_name = ((pStringProviders.pStringProvider) m_metadata_type.getProvider())
                        .toString(i_obj);
                pMediaDocumentGroupGroup i_current = get(i_genre_name);
                for (Object i_genre : getList().getObjectList()) {
                    if ((i_genre != i_current) && (i_genre instanceof pMediaDocumentGroupGroup)) {
                        ((pMediaDocumentGroupGroup) i_genre).removeElement((pMediaDocumentGroup) i_obj);
                    }
                }
                addSystemNewGroupGroup((pMediaDocumentGroup) i_obj, i_genre_name);
            }
            for (Object i_obj : getList().getObjectList()) {
                if ((!(i_obj instanceof pMovies_Actor)) && ((i_obj instanceof pMediaDocumentGroupGroup))) {
                    pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup) i_obj;
                    if (i_group.empty()) {
                        remove(null, i_group);
                    }
                }
            }
        }
    }

    public static class pMediaDocumentGroupGroupList_Groups extends pMediaDocumentGroupGroupList
    {
        private pMediaDocumentGroupGroup m_group_root;

        private pSimpleListListener m_listener_docs = new pSimpleListListener()
        {
            public void added(Object p_base, Object p_value)
            {
                if (((p_value instanceof pMediaDocumentGroup)) && (pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this
                        .getRootGroupGroup() != null))
                {
                    pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this.getRootGroupGroup().addElement(
                            (pMediaDocumentGroup) p_value);
                }
            }

            public void removed(Object p_base, Object p_value)
            {
                if ((p_value instanceof pMediaDocumentGroup))
                    for (Object i_obj : pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this.getList().getObjectList())
                        ((pMediaDocumentGroupGroup) i_obj).removeElement((pMediaDocumentGroup) p_value);
            }
        };

        public pMediaDocumentGroupGroupList_Groups(String p_type, pMediaDocumentGroupList p_parent,
                Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load)
        {
            super(p_type, p_parent, p_group_class, p_load);
            // A fresh or rootless list gets a "(Root)" group seeded with every document group
            // already present; later ones arrive through the listener.
            if ((empty()) || (getRootGroupGroup() == null)) {
                add(this.m_group_root = newGroupGroup("(Root)", null), false);
                for (Object i_obj : p_parent.getList().getObjectList()) {
                    if ((i_obj instanceof pMediaDocumentGroup)) {
                        this.m_group_root.addElement((pMediaDocumentGroup) i_obj);
                    }
                }
            }
            p_parent.getList().addSimpleListListener(this.m_listener_docs);
        }

        public boolean supportsHierarchy()
        {
            return true;
        }

        public void dispose()
        {
            this.m_docs.getList().removeSimpleListListener(
                    this.m_listener_docs);
            super.dispose();
        }

        public void clear()
        {
            this.m_docs.getList().removeSimpleListListener(
                    this.m_listener_docs);
            if (this.m_group_root != null) {
                this.m_group_root = null;
            }
            super.clear();
        }

        public pMediaDocumentGroupGroup getRootGroupGroup()
        {
            // Caches the superclass result; while that is null it is asked again on every call.
            if (this.m_group_root == null)
                this.m_group_root = super.getRootGroupGroup();
            return this.m_group_root;
        }

        protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id)
        {
            // The reflected constructor needs the signature (list, docs, key, id); if it fails, an
            // anonymous group with a new record ID is used instead.
            if (getGroupGroupClass() != null) {
                try {
                    return (pMediaDocumentGroupGroup) pReflect.newInstance(getGroupGroupClass(),
                            new Class[]{pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class,
                        String.class, String.class},
                            new Object[]{this, this.m_docs, p_key, p_id});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            pMediaDocumentGroupGroup i_group = new pMediaDocumentGroupGroup(this, this.m_docs, p_key, p_id)
            {
                private String m_id = getMediaLibrary().newRecordID();

                public String getID()
                {
                    return this.m_id;
                }
            };
            // Only the fallback group gets its title set here; a reflected instance returns before
            // this line.
            setProperty(i_group.getID(), "metadata.title", p_key);
            return i_group;
        }

        public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group)
        {
            // Returns null for a group not in this list, which also ends the recursion on already
            // removed children.
            if (!this.m_medias.containsValue(p_group)) {
                return null;
            }
            // Child groups are removed depth first, then the documents this group holds, and only
            // then the group itself.
            pBaseSimpleList i_children = p_group.getChildren();
            if (i_children != null) {
                for (Object i_obj : p_group.getChildren().getObjectList()) {
                    if ((i_obj instanceof pMediaDocumentGroupGroup)) {
                        remove(p_runnable, (pMediaDocumentGroupGroup) i_obj);
                    }
                }
            }
            for (Object i_obj : p_group.values()) {
                if ((i_obj instanceof pMediaDocumentGroup)) {
                    this.m_docs.remove(p_runnable, (pMediaDocumentGroup) i_obj);
                }
            }
            return super.remove(p_runnable, p_group);
        }

        public long lastModified()
        {
            long i_result = super.lastModified();
            if (getRootGroupGroup() != null) {
                i_result = Math.max(getRootGroupGroup().lastModified(),
                        i_result);
            }
            return i_result;
        }
    }

    public static class pMediaDocumentGroupGroup_Group extends pMediaLibrary.pMediaDocumentGroupGroup
    {
        private pFastListUnion m_children;

        public pMediaDocumentGroupGroup_Group(pMediaLibrary.pMediaDocumentGroupGroupList p_list,
                pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id)
        {
            super(p_list, p_docs, p_key, p_id);
        }

        public long lastModified()
        {
            long i_result = super.lastModified();
            if (this.m_parent == null)
                return i_result;
            if (!this.m_parent.supportsHierarchy())
                return i_result;
            // The root skips its parent list because that list's lastModified already asks the
            // root; asking the list again from here would recurse without end.
            if (this == this.m_parent.getRootGroupGroup())
                return i_result;
            i_result = Math.max(this.m_parent.lastModified(), i_result);
            return i_result;
        }

        public pBaseSimpleList getChildren()
        {
            if (this.m_children == null) {
                this.m_children = new pFastListUnion(getMediaLibrary().newRecordID(),
                        "pMediaLibrary.pMediaDocumentGroupGroup.this.m_children."
                                + getName())
                {
                    public boolean accept(Object p_element)
                    {
                        return (p_element instanceof pMediaDocumentGroupGroup)
                                && pMediaDocumentGroupGroup_Group.this
                                        .isChild((pMediaDocumentGroupGroup) p_element);
                    }
                };
                // The union filters the parent's whole list through isChild, so children follow
                // later additions without being stored separately.
                this.m_children.addList(this.m_parent.getList());
            }
            return this.m_children;
        }

        public boolean isChild(pMediaDocumentGroupGroup p_group)
        {
            if (p_group == null)
                return false;
            if (this == p_group)
                return false;

            String i_name = getName();
            String i_gname = p_group.getName();
            // getName must not return null here; a switch on a null string throws.
            switch (i_name)
            {
            // The root's children are names with no path separator.
            case "(Root)":
                // direct children of the root have no path separator
                if (i_gname.indexOf('\\') < 0)
                    return true;
                return false;
            }

            int i_len = i_name.length();
            int i_glen = i_gname.length();
            // A direct child is one more path segment: with this name "Music" (length 5),
            // "Music\Rock" matches, "Music\Rock\Punk" fails the second backslash test and
            // "Musical\X" fails because index 5 holds 'a', not a backslash.
            if ((i_glen > i_len) && (i_gname.charAt(i_len) == '\\')
                    && (i_gname.indexOf('\\', i_len + 1) < 0)
                    && (i_gname.startsWith(i_name)))
                return true;
            return false;
        }
    }

    public static class pMediaDocumentGroupList extends pMediaLibrary.pMediaLibrary_ObjectList implements pHasLastModified
    {
        protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> m_medias;

        private HashMap<pGroupKey, pMediaDocumentGroup> m_medias_index;

        private HashMap<pGroupKey, pMediaDocumentGroup> m_data_recycled = new HashMap<pGroupKey, pMediaDocumentGroup>();

        private int i_medias_max_index = 0;

        protected pMediaDocumentList m_parent;

        protected boolean storeArtFile(pMediaDocumentGroup p_group, File i_art) throws pIOException, pFileNotFoundException,IOException
        {
            final File i_artf = this.getDefaultThumbnailFile(p_group.getID());
            // Nothing is done when there is no thumbnail file or the artwork already is that file.
            // The method returns true only when the artwork is stored by path reference instead of
            // being copied.
            if ((i_artf != null) && !i_artf.equals(i_art))
            {
                if (this.getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, this.getID()))
                {
                    this.setProperty(p_group.getID(), "metadata.artwork", i_art.getAbsolutePath());
                    this.getMediaLibrary().delete(i_artf, false, false);
                    // The session_t_<listID>_<ID> value gets a new random UUID whenever the
                    // thumbnail changes. removeData sets the same key to null.
                    p_group.getMediaLibrary().putValue(pStringUtil.concat("session_t_", p_group.getListID(), "_", p_group.getID()), pUUIDUtil.toString(UUID.randomUUID()));
                    return true;
                }//if
                // Copy the artwork into the thumbnail file, then back it up if it exists.
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                i_artf.setLastModified(System.currentTimeMillis());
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
        }

        public pMediaDocumentGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group)
        {
            // Returns null when the group is not in this list. The runnable hears about the
            // removal before the group is taken out.
            if (!m_medias.containsValue(p_group)) return null;
            if (p_runnable != null) p_runnable.reportRemovedObject(p_group);
            final pMediaDocumentGroup i_group = m_medias.remove(p_group.getID());
            if (i_group != null)
            {
                this.getMediaLibrary().m_handler_findMetadata.remove(i_group);
                // Groups whose isChild accepts the removed group are told they changed, since
                // their children now differ.
                for(final Object i_groups : this.getMedias().values())
                {
                    if ((i_groups instanceof pMediaDocumentGroup) && ((pMediaDocumentGroup)i_groups).isChild(p_group))
                    {
                        ((pMediaDocumentGroup)i_groups).updated();
                    }//if
                }//for
                // The index is keyed by the group key, while the recycled map uses the key's
                // case-sensitive form.
                m_medias_index.remove(i_group.m_key);
                m_data_recycled.put(i_group.m_key.caseSensitive(), i_group);
                this.removeData(i_group);
                this.updated();
                return i_group;
            }//if

            return i_group;
        }

        /**
         * The group's id slot is kept but flagged deleted with empty content, so a later load
         * skips it. Its artwork reference, default thumbnail and image files are dropped.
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
        }

        public void remove(pMediaDocument p_doc)
        {
            ArrayList<pMediaDocumentGroup> i_emptys = null;
            for(final pMediaDocumentGroup i_group : this.getMedias().values())
            {
                if (i_group.removeElement(p_doc))
                {
                    if (i_group.size() == 0)
                    {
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
        }

        protected void load()
        {
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library...");
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(this.getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));
            m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocumentGroup>(i_medias_max_index)
            {
                public Comparator<Object> getListComparator()
                {
                    return pMediaDocumentGroupList.this.getListComparator();
                }//method
            };//anon
            m_medias_index = new HashMap<>(i_medias_max_index);
            // Groups are stored under the decimal ids "0" up to PROP_LIST_INDEX_MAX minus one. A
            // slot with no name property is skipped, and a slot flagged deleted is only recorded
            // as a deleted id.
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
                        // Two stored entries can resolve to the same key. The documents of the
                        // later entry are merged into the group loaded first, and the later entry
                        // is marked deleted, so only one group per key survives. For example, ids
                        // "3" and "7" both named "Rock" with the same key2 leave group "3" holding
                        // both sets of documents.
                        final pMediaDocumentGroup i_group2 = m_medias_index.get(i_key);
                        if (i_group2 != null)
                        {
                            for(final Object i_obj : i_group.getObjectList())
                            {
                                // Documents already in the surviving group are skipped, so a merge
                                // never adds the same document twice.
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
        }

        protected void postLoad()
        {
        }

        protected boolean loadToBin(pMediaDocumentGroup p_group)
        {
            return false;
        }

        protected String getNameKeyName()
        {
            return "name";
        }

        protected String getNameKey2Name()
        {
            return "key2";
        }

        /**
         * The group class is built through its constructor taking (group list, document list, key,
         * id). Any failure is logged, and a plain pMediaDocumentGroup is returned in its place.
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
        }

        public pGroupKey newGroupKey(String p_name, String p_additional)
        {
            return new pGroupKey(this.getMediaLibrary(), p_name, p_additional);
        }

        public List<String> search(pMediaDocument p_doc)
        {
            return pString.STRINGS_EMPTY_LIST;
        }

        /**
         * A caller-supplied result list is cleared and reused. Each matched user object is added
         * once, as a string, in the order it is first found across the MNAME_SEARCH fields. A
         * match with no user object adds null once.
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
                        final String i_skey = Objects.toString(i_match.getUserObject(), null);
                        if (!i_result.contains(i_skey)) i_result.add(i_skey);
                    }//for
                }//if
            }//for
            return i_result;
        }

        private Class<? extends pMediaDocumentGroup> m_group_class;

        public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent)
        {
            this(p_type, p_parent, null, true);
        }

        public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_document_class, boolean p_load)
        {
            super(p_type, p_parent.getMediaLibrary());
            this.m_parent = p_parent;
            setGroupClass(p_document_class);
            if (p_load) {
                load();
            }
        }

        public void dispose()
        {
            // Disposes groups held both in the live map and in the recycled map.
            if (this.m_medias != null) {
                for (Object i_obj : this.m_medias.values()) {
                    if ((i_obj instanceof pMediaDocumentGroup)) {
                        ((pMediaDocumentGroup) i_obj).dispose();
                    }
                }
                this.m_medias.clear();
            }
            if (this.m_medias_index != null) {
                this.m_medias_index.clear();
            }
            if (this.m_data_recycled != null) {
                for (pMediaDocumentGroup i_obj : this.m_data_recycled.values()) {
                    i_obj.dispose();
                }
                this.m_data_recycled.clear();
            }
            this.m_parent = null;
            super.dispose();
        }

        public Comparator<Object> getListComparator()
        {
            return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
        }

        public Class<? extends pMediaDocumentGroup> getGroupClass()
        {
            return this.m_group_class;
        }

        public void setGroupClass(Class<? extends pMediaDocumentGroup> p_class)
        {
            this.m_group_class = p_class;
        }

        public boolean supportsHierarchy()
        {
            return false;
        }

        public int size()
        {
            return this.m_medias.size();
        }

        public pSimpleList getList()
        {
            return this.m_medias;
        }

        public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> getMedias()
        {
            return this.m_medias;
        }

        public pMediaDocumentGroup getRootGroup()
        {
            return get(getMediaLibrary().ROOT);
        }

        public boolean empty()
        {
            if (this.m_medias.size() == 0) {
                return true;
            }
            return false;
        }

        public pMediaDocumentList getParent()
        {
            return this.m_parent;
        }

        public int getNextID(pGroupKey p_key)
        {
            // An ID previously marked deleted is handed back when its stored name and second name
            // match the key, so a returning group keeps its old ID and properties.
            for (String i_id : getDeletedIds()) {
                String i_name = getProperty(i_id, getNameKeyName());
                if ((pString.isValid(i_name)) && (pBooleanUtil.convert(getProperty(i_id, "deleted")))) {
                    String i_additional = getProperty(i_id, getNameKey2Name());
                    if (p_key.equals(i_name, 1, i_additional)) {
                        // A reused ID must be decimal text here, or parseInt throws.
                        return Integer.parseInt(i_id, 10);
                    }
                }
            }
            // Otherwise the next index is taken and the new maximum persisted: with a maximum of 7
            // this returns 7 and stores "8".
            int i_aid = this.i_medias_max_index++;
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(this.i_medias_max_index));

            setUserThumbnailFile(null, pString.toString(i_aid), null);
            return i_aid;
        }

        public String getNextIDAsString(pGroupKey p_key)
        {
            for (String i_id : getDeletedIds()) {
                String i_name = getProperty(i_id, getNameKeyName());
                if ((pString.isValid(i_name)) && (pBooleanUtil.convert(getProperty(i_id, "deleted")))) {
                    String i_additional = getProperty(i_id, getNameKey2Name());
                    if (p_key.equals(i_name, 1, i_additional)) {
                        return i_id;
                    }
                }
            }
            int i_aid = this.i_medias_max_index++;
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(this.i_medias_max_index));

            setUserThumbnailFile(null, pString.toString(i_aid), null);
            return pString.toString(i_aid);
        }

        public pMediaDocumentGroup getByID(String p_id)
        {
            return this.m_medias.get(p_id);
        }

        public pMediaDocumentGroup rename(pMediaDocumentGroup p_group, String p_name) throws pUnauthorizedException
        {
            if (!p_group.userCanRename()) {
                throw new pUnauthorizedException(pStringUtil.concat(new Object[]{"This ", p_group.getType(),
                    " cannot be renamed"}));
            }
            // The index is keyed by m_key, which setName changes, so the entry must come out
            // before the rename and go back in after, or lookups by the new key miss it.
            this.m_medias_index.remove(p_group.m_key);
            p_group.setName(p_name);
            this.m_medias_index.put(p_group.m_key, p_group);

            setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());

            this.m_medias.updated(p_group);
            updated();
            return p_group;
        }

        public pMediaDocumentGroup get(pGroupKey p_key)
        {
            return this.m_medias_index.get(p_key);
        }

        public final pMediaDocumentGroup getRecycled(pGroupKey p_key, File p_folder, pMediaDocument p_doc)
        {
            // A group still in the live index is only unmarked as deleted; nothing is re-added.
            pMediaDocumentGroup i_result = this.m_medias_index.get(p_key);
            if (i_result != null) {
                setProperty(i_result.getID(), "deleted", "false");
                return i_result;
            }
            i_result = this.m_data_recycled.get(p_key.caseSensitive());
            if (i_result != null) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Re-using recycled ",
                        i_result.getListID(), ": ", p_key.toString(), "..."});
                this.m_data_recycled.remove(p_key.caseSensitive());
                // Re-added as recycled so the original "metadata.added" time is kept.
                add(i_result, p_folder, true);
                pMediaDocument.reportCreatedObject(p_doc, i_result);
                // Metadata lookup runs only for groups that never finished an async update.
                if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
                    getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true);
                }
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Re-using recycled ",
                        i_result.getListID(), ": ", p_key.toString(), "... Done."});
                return i_result;
            }
            return null;
        }

        public boolean updateArtwork(pMediaDocumentGroup p_group, File p_folder)
        {
            // A null folder, no artwork file or a failed store all return false; failures are only
            // logged.
            if (p_folder != null) {
                Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
                if ((i_obj instanceof File)) {
                    try {
                        return storeArtFile(p_group, (File) i_obj);
                    } catch (Throwable ex) {
                        if (pStaticTraceImpl.isErrorEnabled())
                            pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ", ((File) i_obj).getAbsolutePath(), ex);
                    }
                }
            }
            return false;
        }

        protected Collection<pMediaDocumentGroup> values()
        {
            return this.m_medias.values();
        }

        protected boolean contains(pMediaDocumentGroup p_group)
        {
            return this.m_medias.containsValue(p_group);
        }

        public pMediaDocumentGroup add(pMediaDocumentGroup p_group, File p_folder, boolean p_recycled)
        {
            // A group already present is returned unchanged, without touching its properties.
            if (this.m_medias.containsValue(p_group)) {
                return p_group;
            }
            setDefaultThumbnailFile(p_group, null);
            updateArtwork(p_group, p_folder);

            this.m_medias.put(p_group.getID(), p_group);
            this.m_medias_index.put(p_group.m_key, p_group);

            setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
            if (p_group.m_key.m_additional != null) {
                setProperty(p_group.getID(), getNameKey2Name(), p_group.m_key.getAdditionalName());
            }
            // The added time is stamped only for new groups, never for recycled ones.
            if (!p_recycled)
                setProperty(p_group.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
            setProperty(p_group.getID(), "deleted", "false");

            // Clearing the deleted mark keeps getNextID from handing this ID out again.
            removeDeletedId(p_group.getID());
            if (supportsHierarchy()) {
                if (p_folder != null) {
                    setProperty(p_group.getID(), "file", p_folder.getAbsolutePath());
                }
                String i_name = p_group.getName();
                // The sort title keeps the full path so siblings sort under their parent, while
                // the visible title is only the last segment.
                p_group.setProperty("metadata.title.sort", i_name);
                p_group.setProperty("metadata.title", pMediaLibrary.basename(i_name));
                // A nested name makes sure its parent exists first, recursively: adding "A\B\C"
                // adds "A\B", which adds "A"; recursion stops at a name with no backslash.
                if (i_name.indexOf('\\') >= 0) {
                    i_name = pMediaLibrary.dirname(i_name);
                    pGroupKey i_key = new pGroupKey(getMediaLibrary(), i_name, p_group.m_key.m_additional);
                    if (this.m_medias_index.get(i_key) == null) {
                        add(newGroup(i_key, null), p_folder != null ? p_folder
                                .getParentFile() : null, false);
                    }
                }
            }
            updated();
            return p_group;
        }
    }

    /**
     * Document group list for a metadata property. For example: a genre group holds the documents of that genre.
     */
    public static class pMediaDocumentGroupList_Genres
    extends pMediaDocumentGroupList
    {
        pMediaUtil.METADATA_TYPE m_metadata_type;

        pSimpleListListener m_listener_docs_list = new pSimpleListListener()
        {
            @Override
            public void objectAdded(Object p_obj)
            {
                // Only single library objects trigger an update. Notifications about whole object
                // lists are ignored.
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
        };

        private PropertyChangeListener m_listener_docs_properties = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent p_ev)
            {
                // A change to this metadata type, in either its normal or its async form, marks
                // every group in the list as updated.
                for(final Object i_obj : pMediaDocumentGroupList_Genres.this.m_medias.getObjectList())
                {
                    ((pMediaDocumentGroup)i_obj).updated();
                }//for
            }//method
        };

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
            // The metadata type must be set before load(), because the overridden newGroup reads
            // it for every group load creates. For the same reason, super is given no group class
            // and no load, and loading starts only after setGroupClass.
            m_metadata_type = p_metadata_type;
            this.load();
            p_parent.getList().addSimpleListListener(m_listener_docs_list);
            this.getMediaLibrary().addPropertyChangeListener("updated.".concat(m_metadata_type.getID()), m_listener_docs_properties);
            this.getMediaLibrary().addPropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()), m_listener_docs_properties);
        }

        /**
         * Files the document in the group of each '|'-separated value of its metadata, takes it out
         * of the other groups and removes the groups that it leaves empty. A document that left the
         * parent list leaves every group.
         */
        void updated(pMediaLibrary_Object p_obj)
        {
            if (!(p_obj instanceof pMediaDocument)) return;
            final pMediaDocument i_doc = (pMediaDocument)p_obj;
            final ArrayList<pGroupKey> i_keys = new ArrayList<>();
            final String i_values = m_parent.getMedias().containsValue(i_doc) ? m_metadata_type.getProvider().toString(i_doc) : null;
            if (i_values != null)
            {
                for(final String i_value : i_values.split("\\|"))
                {
                    if (pString.isValid(i_value.trim())) i_keys.add(this.newGroupKey(i_value, null));
                }//for
            }//if
            ArrayList<pMediaDocumentGroup> i_emptys = null;
            for(final pMediaDocumentGroup i_group : this.getMedias().values())
            {
                if (!i_keys.contains(i_group.m_key) && i_group.removeElement(i_doc) && (i_group.size() == 0))
                {
                    if (i_emptys == null) i_emptys = new ArrayList<>(1);
                    i_emptys.add(i_group);
                }//if
            }//for
            if (i_emptys != null)
            {
                for(final pMediaDocumentGroup i_group : i_emptys)
                {
                    this.remove(pMediaDocument.getRunnableMediaLibrary(i_doc), i_group);
                }//for
            }//if
            for(final pGroupKey i_key : i_keys)
            {
                final File i_folder = pMediaLibrary.getGenreFolder(i_doc, m_metadata_type.getID(), i_key.getName());
                pMediaDocumentGroup i_group = this.getRecycled(i_key, i_folder, i_doc);
                if (i_group == null)
                {
                    i_group = this.add(this.newGroup(i_key, null), i_folder, false);
                    pMediaDocument.reportCreatedObject(i_doc, i_group);
                    this.getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_group, false, true);
                }//if
                if (!i_group.contains(i_doc)) i_group.addElement(i_doc);
            }//for
        }

        @Override
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id)
        {
            final pMediaDocumentGroup i_group = super.newGroup(p_key, p_id);
            // A genre group carries its key name both as its metadata value and as its title.
            i_group.getMetaData().putValue(m_metadata_type.getID(), p_key.getName());
            i_group.getMetaData().putValue("metadata.title", p_key.getName());
            return i_group;
        }

        @Override
        public void clear()
        {
            // Both property listeners and the document list listener are detached before the base
            // clear, so no notification reaches a cleared list.
            this.getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()), m_listener_docs_properties);
            this.getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getID()), m_listener_docs_properties);
            m_parent.getList().removeSimpleListListener(m_listener_docs_list);
            super.clear();
        }
    }

    /**
     * Document group list for hierarchical groups. For example: a group can hold sub-groups.
     */
    public static class pMediaDocumentGroupList_Groups
    extends pMediaDocumentGroupList
    {
        private pMediaDocumentGroup m_group_root;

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
        };

        public pMediaDocumentGroupList_Groups
        (
        String p_type,
        pMediaDocumentList p_parent,
        Class<? extends pMediaDocumentGroup> p_group_class,
        boolean p_load
        )
        {
            super(p_type, p_parent, p_group_class, p_load);
            // The root group is created only when loading produced none. It is filled once with
            // the documents already in the parent list, and the listener registered afterwards
            // keeps it in step with later adds, updates and removals.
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
        }

        @Override
        public boolean supportsHierarchy()
        {
            return true;
        }

        @Override
        public void clear()
        {
            m_parent.getList().removeSimpleListListener(m_listener_docs);
            // Dropping the cached root makes getRootGroup look it up again from the base list.
            if (m_group_root != null) m_group_root = null;
            super.clear();
        }

        @Override
        public pMediaDocumentGroup getRootGroup()
        {
            // The root found by the base class is cached on first use.
            if (m_group_root == null) return m_group_root = super.getRootGroup();
            return m_group_root;
        }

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
                    // If the configured group class cannot be built, the trace is printed and the
                    // built-in hierarchical group is used instead. The title property is set only
                    // on this fallback path.
                    ex.printStackTrace();
                }//catch
            }//if
            final pMediaDocumentGroup i_group =
            new pMediaDocumentGroup_Group(this, m_parent, p_key, p_id)
            {
                @Override
                public pBaseSimpleList getChildren()
                {
                    // In this fallback group class only the root exposes children. Every other
                    // group reports none.
                    if (pMediaDocumentGroupList_Groups.this.m_group_root == this) return super.getChildren();
                    return null;
                }//method
            };//new
            this.setProperty(i_group.getID(), "metadata.title", p_key.getName());
            return i_group;
        }

        @Override
        public pMediaDocumentGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group)
        {
            // Removal goes depth first. Child groups are removed first, then every document of
            // this group is removed from the parent document list by its file, and only then the
            // group itself.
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
        }

        @Override
        public long lastModified()
        {
            long i_result = super.lastModified();
            // A hierarchical list is at least as recent as its root group.
            if (this.getRootGroup() != null) i_result = Math.max(this.getRootGroup().lastModified(), i_result);
            return i_result;
        }
    }

    public static class pMediaDocumentGroup_Group
    extends pMediaDocumentGroup
    {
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
        }

        @Override
        public long lastModified()
        {
            long i_result = super.lastModified();
            if (m_parent == null) return i_result;          //RETURN:
            if (!m_parent.supportsHierarchy()) return i_result;//RETURN:
            // The root must return its own time here. The hierarchical list's lastModified reads
            // the root's lastModified, so asking the list from the root would recurse without end.
            if (this == m_parent.getRootGroup()) return i_result;//RETURN:
            // A non-root group in a hierarchy is at least as recent as its whole list.
            i_result = Math.max(m_parent.lastModified(), i_result);
            return i_result;
        }

        @Override
        public pBaseSimpleList getChildren()
        {
            // There are no children without a parent list or when that list does not support a
            // hierarchy.
            if (m_parent == null) return null;                  //RETURN:
            if (!m_parent.supportsHierarchy()) return null;     //RETURN:
            // The child list is built lazily, once. It is a filtered view over the whole parent
            // list that accepts only groups this one reports as children.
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
        }

        @Override
        public boolean isChild(pMediaDocumentGroup p_group)
        {
            if (p_group == null) return false;
            if (this == p_group) return false;
            final String i_name = this.getName();
            final String i_gname = p_group.getName();
            switch(i_name)
            {
                // The root group's children are the top-level names, which are those with no
                // backslash at all.
                case "(Root)":
                {
                    if (i_gname.indexOf('\\') < 0) return true;//RETURN:
                    return false;
                }//case
            }//switch
            final int i_len = i_name.length();
            final int i_glen = i_gname.length();
            // A direct child's name is the parent's name followed by a backslash and one more
            // segment with no backslash. For example, "Music" has "Music\Rock" as a child, but not
            // "Music\Rock\Live" (a second backslash) or "Musical\X" (the character at index 5 is
            // 'a').
            if
            (
                (i_glen > i_len) &&
                (i_gname.charAt(i_len) == '\\') &&
                (i_gname.indexOf('\\', i_len+1) < 0) &&
                i_gname.startsWith(i_name)
            ) return true;
            return false;
        }
    }

    /**********************************************************************************************/
    public static class pMediaDocumentList
    extends pMediaLibrary_ObjectList
    implements pHasHandler_Counters
    {
        private static final String PROP_POSITION_START_TIME = "start-time";

        private static final String PROP_POSITION_END_TIME = "stop-time";

        private pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> m_medias;

        private HashMap<File, Object> m_medias_index;

        private int m_medias_max_index = 0;

        private boolean storeArtFile(pMediaDocument p_document,File i_art, boolean p_refer_enabled)throws pIOException, pFileNotFoundException, IOException{	
            final pBaseStringBuilder 						i_sb=new pBaseStringBuilder();
            // The art.(path).id property holds the ID of the document that first stored this
            // artwork file. If it names a different document, this one shares that copy instead of
            // storing its own.
            final String									i_id=getProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").id"),null);
            final String									i_shares_id;
            final String									i_sharing;
            if(i_id !=null && !pString.equals(i_id,p_document.getID())){/*	Shared	*/
                i_shares_id=pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").shares");
                i_sharing  =getProperty(i_shares_id,null,"");
                // Appends this document's ID to the comma-separated shares list. No file is
                // copied, so the thumbnail stays with the owning document.
                setProperty(i_shares_id,null,pStringUtil.concat(i_sharing,",",p_document.getID()));
                setProperty(p_document.getID(),"metadata.artwork.id",i_id);
                // The session_t_<list>_<id> value records the source artwork's modification time.
                p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),pString.toString(i_art.lastModified()));
                return true;
            }else{
                final File	i_artf	=getDefaultThumbnailFile(p_document.getID());
                if(i_artf!=null){
                    // Referring by path is done only when the thumbnail is not a temp file, the
                    // caller allows it, and the list's config enables it. Otherwise the artwork is
                    // copied.
                    if(!(i_artf instanceof pTempFile) && p_refer_enabled && getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED,getID())){
                        /*	Refer to the artwork by its path instead of copying it	*/
                        setProperty(p_document.getID(),"metadata.artwork",i_art.getAbsolutePath()); 
                        // The session time records the source artwork's modification time, not
                        // the thumbnail's.
                        final String i_uid=pString.toString(i_art.lastModified());
                        getMediaLibrary().delete(i_artf,false,false);
                        p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),i_uid);
                        return true;
                    }
                    pUnix.createFileFolder(i_artf);	
                    pUnix.copyFile(i_art,i_artf);
                    // The copy is stamped with the current time, not the source's time.
                    i_artf.setLastModified(System.currentTimeMillis());
                    // A failed backup is only logged. Storing the artwork still succeeds.
                    try{ 
                        File i_backup=getMediaLibrary().getBackupFile(i_artf);
                        if(i_backup!=null && pUnix.testFileExists(i_artf))pUnix.copyFile(i_artf,i_backup); 
                    }catch(Exception ex){
                        if(pStaticTraceImpl.isWarningEnabled())pStaticTraceImpl.warn("MediaLibrary","Failed to save backup for file: ",i_artf.getAbsolutePath(),ex.getMessage());
                    }
                    // This document becomes the owner. Its artwork ID points to itself, the shares
                    // list is reset to just this ID, and art.<id> maps back to the source path.
                    setProperty(p_document.getID(),"metadata.artwork.id",p_document.getID());
                    setProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").id"),null,p_document.getID());
                    setProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").shares"),null,p_document.getID());
                    setProperty(pBaseStringBuilder.append(i_sb,"art.",p_document.getID()),null,i_art.getAbsolutePath());
                    p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),pString.toString(i_art.lastModified()));
                    return true;
                }else
                    return false;
            }	
        }

        private void   prepareBackdrop(pRunnable_Add p_transaction, pMediaDocument p_doc,File p_file){

            final File  i_parent=p_file.getParentFile();	
            // Lookup order is a per-file image in the =Html folder beside the media, then the
            // folder-wide BD_ALL.jpg. If neither exists, the stored default backdrop is deleted.
            File i_bd=new File(i_parent,pFilenameUtil.getNameNoExtension("=Html/BD_",p_file,".jpg").toString());
            if(i_bd.exists()){
                p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP,p_doc,i_bd);
            }else{
                i_bd=new File(i_parent,"=Html/BD_ALL.jpg");
                if(i_bd.exists()){
                    p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP,p_doc,i_bd);
                }else{
                    getMediaLibrary().delete(p_doc.getDefaultBackdropFile(),false,false);
                }
            }
        }

        private void   preparePoster(pRunnable_Add p_transaction, pMediaDocument p_doc,File p_file){
            final File  i_parent=p_file.getParentFile();	
            // Same lookup order as prepareBackdrop, using the PS_ prefix and PS_ALL.jpg.
            File i_bd=new File(i_parent,pFilenameUtil.getNameNoExtension("=Html/PS_",p_file,".jpg").toString());
            if(i_bd.exists()){
                p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER,p_doc,i_bd);
            }else{
                i_bd=new File(i_parent,"=Html/PS_ALL.jpg");
                if(i_bd.exists()){
                    p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER,p_doc,i_bd);
                }else{
                    getMediaLibrary().delete(p_doc.getDefaultPosterFile(),false,false);
                }
            }
        }

        private void   prepareImage(pRunnable_Add p_transaction, pMediaDocument i_doc,File p_file){
            // Screenshots are taken only for regular files whose metadata has video. Files with a
            // .url extension are skipped.
            if(p_file.isFile() &&  i_doc.getMetadata().hasVideo()){
                if(!pFilenameUtil.extensionMatches(p_file,".url")){
                    try{
                        final	pTempFile	i_thumb=pFileUtil.createTempFile("scc",".jpg");
                        pTranscoderManager.screenshot(p_file,-1L,i_thumb,i_doc.getMetadata().getDuration(),i_doc.getFragment());
                        if(i_thumb.exists()){
                            // The capture is re-encoded in place into the same temp file.
                            pMediaPlugin.saveToJPEG(i_thumb,i_thumb,i_thumb,600);
                            i_doc.getMediaLibrary().setImage(IMAGE_TYPE.IMAGE,null,i_doc,i_thumb,"capture",false,false);
                            i_doc.setProperty(IMAGE_TYPE.IMAGE.getMNAME_URIS(),"capture");			
                        }
                    }catch(Exception ex){
                        if(pStaticTraceImpl.isErrorEnabled())pStaticTraceImpl.error("MediaLibrary","Failed to prepare image from ",p_file.getAbsolutePath(),ex);
                    }
                }
            }
        }

        public pMediaDocument	get(String p_id){
            return m_medias.get(p_id);
        }

        public pMediaDocument	get(File p_file){
            // The index holds either one document or an array when several documents share a file.
            // For a shared file this returns null.
            final Object 	i_doc=m_medias_index.get(p_file);
            if(i_doc instanceof pMediaDocument){
                return((pMediaDocument)i_doc);
            }else{
                return null;
            }
        }

        public List<String> search(pString.pTextMatch p_text,pString.pTextMatch p_textb,List<String> i_result,List<pString.pTextMatch.pMatch> p_matches){
            if(i_result==null){
                i_result=new ArrayList<String>();
            }else{
                i_result.clear();
            }
            for(final String i_id:pMediaLibraryConstants.MNAME_SEARCH){
                if(p_matches==null){
                    // The one match list is cleared and reused for every search field.
                    p_matches=new ArrayList<>();
                }else{
                    p_matches.clear();
                }
                final List<pString.pTextMatch.pMatch> 	i_matches=m_medias_storage.search(i_id,p_text,p_textb,p_matches);
                if(i_matches!=null){
                    final int i_len=i_matches.size();
                    for(int i=0;i<i_len;i++){
                        final pString.pTextMatch.pMatch i_match=i_matches.get(i);
                        final String					i_skey =Objects.toString(i_match.getUserObject(),null);
                        // Keeps each key once, in the order first found. contains is a linear scan
                        // of the result list.
                        if(!i_result.contains(i_skey))
                            i_result.add(i_skey);
                    }
                }
            }
            return i_result;
        }

        private void load(){
            if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",getType()," into library...");
            // Document IDs are the decimal indexes 0 to max-1, so this property bounds the scan
            // below.
            m_medias_max_index=pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),null));
            m_medias =new pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument>(m_medias_max_index){
                // Disposes a document when its list item is finalized.
                protected void finalize(j_list_item p_item){
                    super.finalize(p_item);
                    p_item.value().dispose();
                }
            };
            m_medias_index=new HashMap<File, Object>(m_medias_max_index);	
            int n=0;
            for(int i=0;i<m_medias_max_index;i++){
                final 	pMediaDocument						i_doc;
                final 	String								i_id    =pString.toString(i);
                final 	String								i_file  =getProperty(i_id,"file");
                if(i_file!=null){
                    // A file value starting with "#" is how remove marks a dropped slot. Such
                    // slots and invalid values are recorded as deleted IDs rather than loaded.
                    if(!i_file.startsWith("#") && pString.isValid(i_file) ){	
                        if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",i_file," into library...");	
                        final File i_afile=new pFileUtil.pFile(i_file);
                        i_doc  = createNewDocument(i_afile,i_id);
                        i_doc.m_data_parent_list=pMediaDocumentList.this;
                        i_doc.setAdded(0L);
                        m_medias.put(i_doc.getID(), i_doc);
                        Object					i_obj;
                        i_obj=m_medias_index.get(i_afile);
                        if(i_obj==null){
                            m_medias_index.put(i_afile,i_doc);
                        }else{
                            /*	Several documents share the same file	*/
                            pMediaDocument[]	i_docs; 
                            // Only one of these two branches applies, since i_obj keeps the value
                            // read before the put.
                            if(i_obj instanceof pMediaDocument){
                                i_docs    =new pMediaDocument[]{(pMediaDocument)i_obj,i_doc};	
                                m_medias_index.put(i_afile,i_docs);
                            }
                            if(i_obj instanceof pMediaDocument[]){
                                // The array grows by one for each extra document with the same
                                // file.
                                i_docs    =new pMediaDocument[((pMediaDocument[])i_obj).length+1];	
                                for(int j=0;j<((pMediaDocument[])i_obj).length;j++){
                                    i_docs[j]=((pMediaDocument[])i_obj)[j];
                                }
                                i_docs[i_docs.length-1]=i_doc;
                                m_medias_index.put(i_afile,i_docs);
                            }
                        }
                        getHandlerCounters().add(i_doc,true);
                        loadDocumentPositionFragment(i_doc);
                        n++;
                    }else{
                        addDeletedId(i_id);
                    }
                }
            }
            updated();
            if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",getType()," into library... (",pString.toString(n)," document(s)) Done.");	
        }

        private void   loadDocumentPositionFragment(pMediaDocument i_doc){
            pFragmentPosition	i_position=null;
            String  		 	i_start = getProperty(i_doc.getID(),"start-time");		
            String  			i_end  	= getProperty(i_doc.getID(),"stop-time");
            // Start and stop are applied only together. A parse failure leaves the fragment unset.
            if(i_start!=null && i_end!=null){
                try{
                    if(i_position==null)i_position=new pFragmentPosition();
                    i_position.setStartPosition(pLongUtil.parsePositiveLong(i_start,0,i_start.length(),10));
                    i_position.setEndPosition(pLongUtil.parsePositiveLong(i_end,0,i_end.length(),10));
                    i_doc.setFragment(i_position);
                }catch(NumberFormatException ex){
                    /*if ignored, the fragment will not be set */
                }
            }
            // Each named position is parsed on its own. The same pFragmentPosition is reused, so
            // values from the start and stop times are kept.
            for(final String i_name:pFragmentPosition.getSupportedPositionNames()){
                final String i_value=getProperty(i_doc.getID(),i_name);
                if(pString.isValid(i_value)){
                    try{
                        if(i_position==null)i_position=new pFragmentPosition();
                        i_position.setPosition(i_name,Integer.parseInt(i_value));
                        i_doc.setFragment(i_position);
                    }catch(NumberFormatException e){
                        /*if ignored, the extended position will not be set */
                    }
                }
            }
        }

        private void   saveDocumentPositionFragment(pMediaDocument i_doc){
            final Object i_fragment=i_doc.getFragment();
            // Only pFragmentPosition fragments are saved. Stored properties are left as they are
            // for any other fragment.
            if(i_fragment instanceof pFragmentPosition){
                final pFragmentPosition i_position=((pFragmentPosition)i_fragment);
                setProperty(i_doc.getID(),"start-time",pString.toString(i_position.getStartPosition()));
                setProperty(i_doc.getID(),"stop-time",pString.toString(i_position.getEndPosition()));
                for(final String i_name:i_position.getPositionNames()){
                    setProperty(i_doc.getID(),i_name,pString.toString(i_position.getPosition(i_name)));
                }
            }else{
                /*no actions	*/
            }	
        }

        private void   removeDocumentPositionFragment(pMediaDocument i_doc){
            setProperty(i_doc.getID(),"start-time",null);
            setProperty(i_doc.getID(),"stop-time",null);
            for(final String i_name:pFragmentPosition.getSupportedPositionNames()){
                setProperty(i_doc.getID(),i_name,null);
            }
        }

        private pMediaDocument remove(pRunnable_MediaLibrary p_runnable,pMediaDocument p_doc){
            if(p_doc==null)return null;
            final String					i_mid	=p_doc.getID();
            if(i_mid==null) return null;
            // The runnable is told of the removal even when the document is no longer in the list.
            if(p_runnable!=null)p_runnable.reportRemovedObject(p_doc);
            final pMediaDocument 	 		i_doc	=m_medias.remove(i_mid);		
            if(i_doc!=null){
                p_doc.setObsolete();
                getMediaLibrary().m_handler_findMetadata.remove(i_doc);
                final File i_file=p_doc.getFile();	
                if(i_file!=null){
                    // Drops the whole index entry for the file, including an array of several
                    // documents.
                    m_medias_index.remove(i_file);
                    // The "#" prefix makes load treat this slot as deleted on the next start.
                    setProperty(i_mid,"file","#"+i_file.getAbsolutePath());	
                }
                getHandlerCounters().remove(p_doc);
                removeDocumentPositionFragment(i_doc);
                addDeletedId(i_mid);
                setDefaultThumbnailFile(p_doc,null);		
                for(final File i_afile:i_doc.getDefaultImageFiles()){
                    getMediaLibrary().delete(i_afile,false,false);
                }
                setProperty(i_mid,"metadata.artwork",null);
                setProperty(i_mid,"metadata.title.sort",null);
                p_doc.getMediaLibrary().putValue(pStringUtil.concat("session_t_",p_doc.getListID(),"_",p_doc.getID()),null);
                p_doc.dispose();
                updated();
                return p_doc;
            }else{
                return p_doc;
            }
        }

        public pMediaDocument	remove	(pRunnable_MediaLibrary p_runnable,File p_file){
            if(p_file==null)
                return null;
            Object i_obj=m_medias_index.get(p_file);	
            if(i_obj instanceof pMediaDocument){
                return remove(p_runnable,((pMediaDocument)i_obj));
            }else
            if(i_obj instanceof pMediaDocument[]){
                // The loop runs over the array read above, so the index entry being dropped by the
                // first removal does not stop the rest.
                for(final pMediaDocument i_doc:((pMediaDocument[])i_obj)){
                    remove(p_runnable,i_doc);
                }
                // Returns null after removing several documents.
                return null;
            }else{
                return null;
            }
        }

        private Class<? extends pMediaDocument> m_doc_class;

        private pHandler_Counters m_handler_counter = new pHandler_Counters(null);

        /**
         * Returns a numeric id for a new entry of p_file, as a decimal string of the returned int.
         * An id whose deleted entry stored "#" plus this same path is handed back, so a file
         * re-added after removal keeps its old id.
         */
        public int getNextID(File p_file) {
            // reuse the id of a deleted entry that referred to the same file
            for (final String i_id : getDeletedIds()) {
                final String i_file = getProperty(i_id, "file");
                if (i_file != null && i_file.startsWith("#")) {
                    final File i_mfile = new File(i_file.substring(1));
                    if (i_mfile.equals(p_file)) {
                        // Deleted ids are expected to be decimal; any other id throws
                        // NumberFormatException here.
                        return Integer.parseInt(i_id, 10);
                    }
                }
            }
            // Post-increment: with the max at 7 this returns 7 and persists "8", the next id to
            // allocate.
            final int i_aid = m_medias_max_index++;
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(m_medias_max_index));
            // A fresh id may have been used before, so its thumbnail and persisted metadata are
            // cleared before use.
            setUserThumbnailFile(null, pString.toString(i_aid), null);
            for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                if (i_type.persists()) {
                    setProperty(pString.toString(i_aid), i_type.getID(), null);
                }
            }
            for (final String i_name : new String[]{"metadata.added", "metadata.library.genre", "metadata.played.count", "metadata.played", "metadata.rating.library", "metadata.track.library", "metadata.updated"}) {
                setProperty(pString.toString(i_aid), i_name, null);
            }
            return i_aid;
        }

        @Override
        public pHandler_Counters getHandlerCounters() {
            return m_handler_counter;
        }

        /**
         * A custom document class needs a constructor taking (pMediaDocumentList, File, String).
         * If it fails in any way, the error is logged and a plain pMediaDocument is built instead.
         */
        public pMediaDocument createNewDocument(File p_file, String p_id) {
            if (getDocumentClass() != null) {
                try {
                    return getDocumentClass().getConstructor(pMediaDocumentList.class, File.class, String.class).newInstance(this, p_file, p_id);

                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Error creating new document (file:", p_file.getAbsolutePath(), ",id:", p_id, ")", ex);
                    }
                }
            }
            return new pMediaDocument(this, p_file, p_id);
        }

        /**
         * Registers p_file as one or more documents and returns the first. A null i_id means new
         * ids are drawn per document; otherwise i_mid is used as given.
         */
        protected pMediaDocument add(final pRunnable_Add p_transaction, final File p_file, final String i_id, int i_mid, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, String p_type) {
            final pStaticFile i_sfile = new pStaticFile(p_file.getAbsolutePath());
            final Object i_title = (p_transaction != null ? p_transaction.prepareObjectMetaData(p_file, "metadata.title", null) : null);

            // a file that expands to a playlist gets one document per entry
            final pFileToPlaylist i_service = pFileToPlaylist.newInstance(p_file, Objects.toString(i_title, null), pMediaUtil.getDurationMS(p_file));
            // If the file expands to no playlist entries, the single-document path below is used
            // instead.
            if (i_service.invoke() && i_service.getResult().size() > 0) {
                final pMediaDocument[] i_docs = new pMediaDocument[i_service.getResult().size()];
                pMediaDocument i_first_doc = null;
                int n = 0;
                for (final tv.selridor.fwrk.document.pMediaDocument i_pdoc : i_service.getResult()) {
                    if (i_id == null) {
                        i_mid = getNextID(p_file);
                    }
                    final pMediaDocument i_doc = createNewDocument(p_file, pString.toString(i_mid));
                    i_docs[n] = i_doc;
                    setProperty(i_doc.getID(), "metadata.artwork", null);
                    i_doc.setFragment(i_pdoc.getFragment());
                    prepareMetaData(p_transaction, i_doc, i_mid, i_sfile, i_sfile, i_pdoc.getMetadata());
                    if (i_doc instanceof pTVShows_Episode) {
                        prepareImage(p_transaction, i_doc, p_file);
                    }
                    i_doc.setID(pString.toString(i_mid));
                    i_doc.m_data_parent_list = this;
                    i_doc.setProperty("metadata.length.total", pString.toString(i_service.getDefaultLength()));
                    // The transaction is attached only while the creation report runs, then
                    // detached after the document is stored.
                    i_doc.putValue("tmp.transaction", p_transaction);
                    if (p_transaction != null) {
                        p_transaction.reportCreatedObject(i_doc);
                    }
                    m_medias.put(i_doc.getID(), i_doc);
                    i_doc.putValue("tmp.transaction", null);
                    // The index maps a playlist file to the whole array, a plain file to one
                    // document, hence the Object value type. The array is filled in place, so it
                    // is complete once the loop ends.
                    m_medias_index.put(p_file, i_docs);
                    setProperty(i_doc.getID(), "file", p_file.getAbsolutePath());
                    i_doc.setAdded(System.currentTimeMillis());
                    getHandlerCounters().add(i_doc, true);
                    removeDeletedId(i_doc.getID());
                    saveDocumentPositionFragment(i_doc);
                    if (i_doc.getListID().equals("homevideos.medias")) {
                        final String i_rdate = i_doc.getParent().getProperty(i_doc.getID(), "metadata.release.date");
                        if (!pString.isValid(i_rdate)) {
                            i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd").format(p_file.lastModified()));
                        }
                    }
                    if (i_first_doc == null) {
                        i_first_doc = i_doc;
                    }
                    n++;
                }
                // Listeners are notified once for the whole playlist, not once per entry.
                if (i_first_doc != null) {
                    updated(null);
                    return i_first_doc;
                }
            }

            // From here one document per file.
            if (i_id == null) {
                i_mid = getNextID(p_file);
            }
            final String p_id = pString.toString(i_mid);
            // The type is set before construction so the document can read it, and set again below
            // after metadata preparation so it is the last value written here.
            if (p_type != null) {
                setProperty(p_id, "metadata.type", p_type);
            }
            final pMediaDocument i_doc = createNewDocument(p_file, p_id);
            getProperty(p_id, "file");
            // Clears every metadata key, plus thumbnail and artwork, so values left by an earlier
            // entry with a reused id are not carried over.
            for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                final String i_key = i_type.getID();
                setProperty(p_id, i_key, null);
            }
            for (final String i_pname : pMediaUtil.MNAME_NOTYPE) {
                setProperty(p_id, i_pname, null);
            }
            for (final String i_pname : pObjectDocument.MNAMES_THUMBNAIL) {
                setProperty(p_id, i_pname, null);
            }
            setProperty(p_id, "metadata.artwork", null);
            // Removes default image files left by a reused id. Failures are ignored, since a
            // missing file is the usual case.
            try {
                pFileUtil.delete(i_doc.getDefaultBackdropFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultBannerFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultImageFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultPosterFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultScreenshotFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultThumbnailFile(), false, false);
            } catch (Throwable e) {
            }
            prepareMetaData(p_transaction, i_doc, i_mid, i_sfile, i_sfile, p_metadata);
            prepareBackdrop(p_transaction, i_doc, p_file);
            preparePoster(p_transaction, i_doc, p_file);
            if (i_doc instanceof pTVShows_Episode) {
                prepareImage(p_transaction, i_doc, p_file);
            }
            // Release date order: the stored value, else the parsed encoded date, else the file's
            // modification time. Only the last one keeps the time of day.
            if (i_doc.getListID().equals("homevideos.medias")) {
                String i_rdate = i_doc.getParent().getProperty(i_doc.getID(), "metadata.release.date");
                if (!pString.isValid(i_rdate)) {
                    i_rdate = pStringProviders.getDefaultInstance("metadata.encoded.date", false).toString(p_file);
                    if (pString.isValid(i_rdate)) {
                        try {
                            final Date i_date = new pDateTimeParser().parse(i_rdate);
                            i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd").format(i_date));
                        } catch (final ParseException ex) {
                            i_rdate = null;
                        }
                    }
                }
                if (!pString.isValid(i_rdate)) {
                    i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd HH:mm:ss").format(p_file.lastModified()));
                }
            }
            if (p_type != null) {
                setProperty(p_id, "metadata.type", p_type);
            }
            i_doc.m_data_parent_list = this;
            i_doc.putValue("tmp.transaction", p_transaction);
            if (p_transaction != null) {
                p_transaction.reportCreatedObject(i_doc);
            }
            m_medias.put(i_doc.getID(), i_doc);
            i_doc.putValue("tmp.transaction", null);
            m_medias_index.put(p_file, i_doc);
            setProperty(i_doc.getID(), "file", p_file.getAbsolutePath());
            setProperty(i_doc.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
            i_doc.setAdded(0L);
            i_doc.updated();
            getHandlerCounters().add(i_doc, true);
            removeDeletedId(i_doc.getID());
            // Playback range and thumbnail URI are reset, then the URI is taken from the metadata
            // if given.
            setProperty(i_doc.getID(), "start-time", null);
            setProperty(i_doc.getID(), "stop-time", null);
            setProperty(i_doc.getID(), "thumbnail.uri", null);
            if (p_metadata != null) {
                final Object i_turi = p_metadata.get("thumbnail.uri");
                if (i_turi != null) {
                    setProperty(i_doc.getID(), "thumbnail.uri", i_turi.toString());
                }
            }
            // Only "ext." keys are copied, both as in-memory values and as persisted properties. A
            // null value clears the property.
            if (p_metadata != null) {
                final int i_len = p_metadata.size();
                for (int i = 0; i < i_len; i++) {
                    final CharSequence i_pname = p_metadata.getKey(i);
                    if (pSubString.startsWith(i_pname, "ext.")) {
                        final Object i_value = p_metadata.get(i_pname);
                        i_doc.putValue(i_pname.toString(), i_value);
                        if (i_value == null) {
                            setProperty(i_doc.getID(), i_pname.toString(), null);
                        } else {
                            setProperty(i_doc.getID(), i_pname.toString(), i_value.toString());
                        }
                    }
                }
            }
            // An external URL replaces both display names.
            if (i_doc.getValue(pMediaUtil.EXT_MNAME_URL) != null) {
                i_doc.putValue("name", i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
                i_doc.putValue("fullName", i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
            }
            updated(null);
            return i_doc;
        }

        public pMediaDocumentList(String p_type, pMediaLibrary p_library)
        {
            this(p_type, p_library, true);
        }

        public pMediaDocumentList(String p_type, pMediaLibrary p_library, boolean p_load)
        {
            this(p_type, p_library, null, p_load);
        }

        public pMediaDocumentList(String p_type, pMediaLibrary p_library, Class<? extends pMediaDocument> p_document_class, boolean p_load)
        {
            super(p_type, p_library);
            this.setDocumentClass(p_document_class);
            if (p_load) this.load();
        }

        @Override
        public void dispose()
        {
            // Each document is taken out of the counters and disposed. Nulling the handler stops a
            // second dispose from doing this again.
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
        }

        public int size()
        {
            return m_medias.size();
        }

        @Override
        public Comparator<Object> getListComparator()
        {
            return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
        }

        public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> getMedias()
        {
            return m_medias;
        }

        @Override
        public pSimpleList getList()
        {
            return m_medias;
        }

        public void updated(pMediaDocument p_doc)
        {
            // The list entry is refreshed only for a document it holds, but the list itself is
            // always marked updated.
            if ((p_doc != null) && m_medias.containsValue(p_doc)) m_medias.updated(p_doc);
            this.updated();
        }

        public Class<? extends pMediaDocument> getDocumentClass()
        {
            return m_doc_class;
        }

        public void setDocumentClass(Class<? extends pMediaDocument> p_class)
        {
            m_doc_class = p_class;
        }

        public String indexOf(File p_file)
        {
            final Object i_doc = m_medias_index.get(p_file);
            if (i_doc instanceof pMediaDocument) return ((pMediaDocument)i_doc).getID();
            // A file can map to one document or to an array of documents. For an array the result
            // is "multiples", and for an unknown file it is null.
            if (i_doc instanceof pMediaDocument[]) return "multiples";
            return null;
        }

        /**
         * This fills the document's properties from the metadata map, the transaction, embedded
         * iTunes data and type defaults, in that order of preference. It then derives HD flags and
         * the year, copies the iTunes keys and updates the artwork.
         */
        private void prepareMetaData( pRunnable_Add p_transaction
                                    , pMediaLibrary.pMediaDocument p_document
                                    , int p_mid
                                    , Object p_doc
        , File p_file
        , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata )
        {
            // 1. Unknown values

            String i_purchase_account = p_transaction.prepareStringMetaData( p_doc, "metadata.purchase.account", p_metadata );

        String i_provider = p_transaction.prepareStringMetaData( p_doc, "metadata.provider", p_metadata );

        // A purchase account without an explicit provider is taken to mean iTunes.
        if ( !pString.isValid( i_provider ) && pString.isValid( i_purchase_account ) )
        {
        i_provider = "iTunes";
        }

        if ( pURLFileDocumentType.getDefaultInstance().accept( p_file ) )
        {
        URL i_url = pURLUtil.getInternetShortcutFileURL( p_file );

        if ( i_url.getHost().indexOf( ".youtube." ) > 0 || i_url.getHost().endsWith( ".youtu.be" ) )
        {
        i_provider = "youtube";
        }

        if ( i_url.getHost().equals( "www.talktalktvstore.co.uk" ) )
        {
        i_provider = "TalkTalk TVStore";
        }
        }

        // The provider must be stored before the property loop, because case 68 reads it back
        // through getProvider().
        p_transaction.setProvider( i_provider );

        // a. getting artist for unsorted

        String i_artist_name = null;

            // Artist fallback chain: map value, string provider, document default, then UNKNOWN.
            // The result is never empty.
            if ( p_metadata != null )
            {
        Object i_val = p_metadata.get( "metadata.artist" );
                i_artist_name = ( i_val != null ) ? i_val.toString() : null;
            }

            if ( !pString.isValid( i_artist_name ) )
            {
                i_artist_name = pStringProviders.getDefaultInstance( "metadata.artist", false ).toString( p_file );
            }

            if ( !pString.isValid( i_artist_name ) )
            {
                i_artist_name = p_document.getDefaultStringValue( pMediaUtil.METADATA_TYPE.ARTIST, p_file );
            }

            if ( !pString.isValid( i_artist_name ) )
            {
                i_artist_name = pMediaUtil.UNKNOWN;
            }

        // b. getting author names

            Object i_author_name = p_transaction.prepareObjectMetaData( p_doc, "metadata.author", p_metadata );

            // The author folder is kept separately; only its name is used as the author value.
            if ( i_author_name instanceof File )
            {
                p_document.putValue( "metadata.author.folder", i_author_name );

                i_author_name = ((File) i_author_name).getName();
            }

        // c. getting models names

            Object i_models_name = p_transaction.prepareObjectMetaData( p_doc, "metadata.models", p_metadata );

            if ( i_models_name instanceof File )
            {
                p_document.putValue( "metadata.models.folder", i_models_name );

                // Unlike the author, the models value keeps the full path.
                i_models_name = ((File) i_models_name).getAbsolutePath();
            }

        // d. getting iTunMOVI data

            String i_xml = p_transaction.prepareStringMetaData( p_doc, "metadata.iTunMOVI", p_metadata );

            piTunesMetadataPlist i_plist = null;

            if ( pString.isValid( i_xml ) )
            {
                try
                {
                    i_plist = new piTunesMetadataPlist( pXmlUtil.readString( i_xml ) );
                }
                catch ( Exception ex )
                {
                    // A parse failure only leaves i_plist null, so every later iTunes step is
                    // skipped.
                    if ( pStaticTraceImpl.isErrorEnabled() )
                    {
                        pStaticTraceImpl.error( "MediaLibrary", "Failed to parse iTunesMovie data", ex );
                    }
                }
            }

        // 2. Update of the property values

            for ( pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues() )
            {
        String i_value = null;

        String i_name = i_type.getID();

                // String types try the transaction, then the iTunes data, then the document
                // default, and the result is trimmed.
                if ( i_type.getValueClass().equals( String.class ) )
                {
                    // Values that are read as a String

                    i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata ) );

                    // The iTunes data is used next.

                    if ( !pString.isValid( i_value ) )
                    {
                        if ( i_plist != null )
                        {
                            i_value = i_plist.getMetadata().getString( i_name );
                        }
                    }

                    ///////////////////////////////////////////////////////////////////////////////////////
                    // Falling back to the default value

                    if ( !pString.isValid( i_value ) )
                    {
                        i_value = p_document.getDefaultStringValue( i_type, p_file );
                    }

                    i_value = pStringUtil.trim( i_value );
                }
                else
                {
                    // Other types prefer the raw map value. If it is absent, the object provider
                    // is used, with durations rendered as a full string. If that gives null too,
                    // the transaction's string is used.
                    Object i_val = null;

                    if ( p_metadata != null )
                    {
                        i_val = p_metadata.get( i_name );

                        i_value = Objects.toString( i_val, null );
                    }

                    if ( i_val == null )
                    {
                        i_val = pObjectProviders.getDefaultInstance( i_name ).toObject( p_doc );

                        if ( i_val instanceof pDuration )
                        {
                            i_value = pDuration.toFullString( ((pDuration) i_val).getMilliseconds() ).toString();
                        }
                        else
                        {
                            i_value = Objects.toString( i_val, null );
                        }
                    }

                    if ( i_val == null )
                    {
                        i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata ) );
                    }
                }

                // Type specific defaults, selected by the METADATA_TYPE ordinal

                switch ( i_type.ordinal() )
                {
                case 6:

                    if ( !pString.isValid( i_value ) )
                    {
                        i_value = pMediaUtil.UNKNOWN;
                    }

                    break;

                case 9:

                    if ( !pString.isValid( i_value ) )
                    {
                        i_value = i_artist_name;
                    }

                    break;

                case 12:

                    if ( !pString.isValid( i_value ) )
                    {
                        // This also overwrites i_artist_name. Any case 9 iteration that comes
                        // later in allvalues() then falls back to UNKNOWN instead of the artist
                        // found above.
                        i_value = i_artist_name = pMediaUtil.UNKNOWN;
                    }

                    break;

                case 68:

                    // This always replaces the value with the provider set on the transaction
                    // earlier, even when that provider is null.
                    i_value = p_transaction.getProvider();

                    break;

                case 88:

                    // Picture folders get no name default. For regular files the extension is
                    // dropped.
                    if ( !pString.isValid( i_value ) && !( p_document instanceof pPictures_PictureFolder ) )
                    {
                        i_value = p_file.getName();

                        if ( p_file.isFile() )
                        {
                            i_value = pFilenameUtil.removeExtension( i_value );
                        }
                    }

                    break;

                case 121:

                    if ( !pString.isValid( i_value ) && pMovies_Media.getDefaultPart( p_file ) != null )
                    {
                        i_value = pMovies_Media.getDefaultTitle( p_file );
                    }

                    break;

                default:
                    break;
                }

                // This is stored even when null.
                setProperty( p_document.getID(), i_name, i_value );

                // Getting the UI names

                if ( !i_type.persists() && !i_type.getLibraryName().equals( i_type.getID() ) )
                {
                    i_value = ( pString.isValid( i_value ) ) ? i_value : pMediaUtil.UNKNOWN;

                    setProperty( p_document.getID(), i_type.getLibraryName(), i_value );
                }
            }

            // 3. Additional values

        for ( String i_name : pMediaUtil.MNAME_NOTYPE )
        {
        String i_value = p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata );

        if ( i_name.equals( "metadata.tracks" ) )
        {
        File i_parent = p_file.getParentFile(); // same folder checking all files

        pSubtitleFileDocumentType i_type = pSubtitleFileDocumentType.getDefaultInstance();

        // list() returns null when the parent is not a readable folder.
        String i_srts[] = i_parent.list();

                    if ( i_srts != null && i_srts.length > 0 )
                    {
                        for ( String i_fname : i_srts )
                        {
                            if ( ((FilenameFilter) i_type).accept( i_parent, i_fname ) )
                            {
                                File i_srt = new File( i_parent, i_fname );

                                String i_lang = pSubtitleFileDocumentType.getSubtitleFileLang( p_file, i_srt );

                                String i_sname = pSubtitleFileDocumentType.getSubtitleFileName( p_file, i_srt );

                                // Subtitles with neither a language nor a name are ignored.
                                if ( pString.isValid( i_lang ) || pString.isValid( i_sname ) )
                                {
                                    try
                                    {
                                        // id:srt<MD5>,type:s,name:<name>,lang:<lang>,f:<format>,filename:<file>

                                        pStringBuilder i_result = new pStringBuilder();

                                        // Subtitle entries are appended to any existing tracks
                                        // value, separated by '|'. Each entry builds on the value
                                        // left by the previous successful one.
                                        if ( pString.isValid( i_value ) )
                                        {
                                            i_result.append( i_value );
                                            i_result.append( '|' );
                                        }

                                        // Generating the information if we have a lang code or name ( at least)

                                        String i_d = pString.selectValid( i_sname
                                                                        , pString.valueOf( pSubtitleFileDocumentType.getDefaultInstance().getValue( i_srt, "filetype" ), null )
                                                                        , "Subtitle File" );

                                        i_result.append( "id:srt" );
                                        pMD5.appendMD5Checksum( i_result, i_srt );

                                        i_result.append( ",type:s" );

                                        i_result.append( ",name:" );
                                        i_result.append( i_d );

                                        if ( pString.isValid( i_lang ) )
                                        {
                                            i_result.append( ",lang:" );
                                            i_result.append( i_lang );
                                        }

                                        i_result.append( ",f:" );
                                        i_result.append( pString.selectValid( pString.valueOf( pSubtitleFileDocumentType.getDefaultInstance().getValue( i_srt, "metadata.format" ), null ), "" ) );

                                        i_result.append( ",filename:" );
                                        pFilenameUtil.appendName( i_result, null, i_srt, null );

                                        i_value = i_result.toString();
                                    }
                                    catch ( Exception ex )
                                    {
                                        // On failure i_value keeps its previous content, so only
                                        // this subtitle entry is dropped.
                                        if ( pStaticTraceImpl.isWarningEnabled() )
                                        {
                                            pStaticTraceImpl.warn( "MediaLibrary", "Failed to generate MD5 checksum for file: ", i_srt.getAbsolutePath() );
                                        }
                                    }
                                }
                            }
                        }
                    }
        }

                setProperty( p_document.getID(), i_name, i_value );
        }

        // Calculation of values

        for ( String i_name : pMediaUtil.MNAMES_CREATE )
        {
        Object i_value = p_transaction.prepareObjectMetaData( p_doc, i_name, p_metadata );

        setProperty( p_document.getID(), i_name, pString.valueOf( i_value, null ) );
        }

            // HDfication

        Dimension i_dim = p_document.getMetadata().getDimension();
            // A height of 1080 sets both flags; 720 sets only hd. The flags are only ever set to
            // true here, never cleared.
            if ( i_dim != null && i_dim.height >= 720 )
            {
        setProperty( p_document.getID(), "metadata.video.hd", "true" );
            }

            // FHDfication

            if ( i_dim != null && i_dim.height >= 1080 )
            {
        setProperty( p_document.getID(), "metadata.video.fhd", "true" );
            }

            // Year sync.

        String i_year = getProperty( p_document.getID(), "metadata.year" );
        String i_release_date = getProperty( p_document.getID(), "metadata.release.date" );

        // The year is taken from the text before the first '-' of the release date, and only
        // when no year exists. A date starting with '-' or without one gives nothing.
        if ( i_year == null && i_release_date != null )
        {
        int i_pos = i_release_date.indexOf( '-' );

        if ( i_pos > 0 )
        {
        setProperty( p_document.getID(), "metadata.year", i_release_date.substring( 0, i_pos ) );
        }
        }

            // iTunes Properties

            if ( i_plist != null )
            {
                // iTunes keys are written last and overwrite any earlier value under the same key.
                for ( String i_key : i_plist.getMetadataSupportedKeys() )
                {
                    String i_value = i_plist.getMetadata().getString( i_key );

                    if ( i_value != null )
                    {
                        setProperty( p_document.getID(), i_key, i_value );
                    }
                }
            }

            // artwork update

            prepareArtwork( p_transaction, p_document, p_doc, p_file, p_metadata, p_document.getMetadata().getDuration() );
        }

        /**************************************************************************************************/
        private void rescanMetaData( String p_trace_prefix
                                   , pRunnable_Add p_transaction
        , pMediaLibrary.pMediaDocument p_document
        , File p_file
        , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata )
        {
            // 2. Update of the property values

            for ( pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues() )
            {
        String i_value = null;

        String i_name = i_type.getID();

        // Only types present in p_metadata are re-read, and p_metadata must not be null.
        // The values themselves are read again from p_file, with a null map.
        if ( p_metadata.get( i_name ) != null )
        {
                    if ( i_type.getValueClass().equals( String.class ) )
                    {
                        // Values that are read as a String

                        i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_file, i_name, null ) );

                        ///////////////////////////////////////////////////////////////////////////////////////
                        // Falling back to the default value

                        if ( !pString.isValid( i_value ) )
                        {
                            i_value = p_document.getDefaultStringValue( i_type, p_file );
                        }

                        i_value = pStringUtil.trim( i_value );
                    }
                    else
                    {
                        Object i_val = null;

                        if ( i_val == null )
                        {
                            i_val = pObjectProviders.getDefaultInstance( i_name ).toObject( p_document );

                            if ( i_val instanceof pDuration )
                            {
                                i_value = pDuration.toFullString( ((pDuration) i_val).getMilliseconds() ).toString();
                            }
                            else
                            {
                                i_value = Objects.toString( i_val, null );
                            }
                        }

                        if ( i_val == null )
                        {
                            i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_file, i_name, null ) );
                        }
                    }

                    if ( pStaticTraceImpl.isInfoEnabled() )
                    {
                        pStaticTraceImpl.info( "MediaLibrary", p_trace_prefix, "Rescan file ", p_file.getAbsolutePath(),": ", i_name, ": ",i_value );
                    }

                    setProperty( p_document.getID(), i_name, i_value );

                    ///////////////////////////////////////////////

                    // Getting the UI names

                    if ( !i_type.persists() && !i_type.getLibraryName().equals( i_type.getID() ) )
                    {
                        i_value = ( pString.isValid( i_value ) ) ? i_value : pMediaUtil.UNKNOWN;

                        setProperty( p_document.getID(), i_type.getLibraryName(), i_value );
                    }
                }
            }

            // artwork update

            if ( p_metadata.get( "metadata.artwork" ) != null )
            {
                // Artwork is redone only when the map carries an artwork entry. The document also
                // serves as the source object.
                prepareArtwork( p_transaction, p_document, p_document, p_file, p_metadata, p_document.getMetadata().getDuration() );
            }
        }

        /**
         * Update the document's artwork file from the given artwork object
         *
         * The operation fails if i_art is not one of byte[], java.io.InputStream or an existing java.io.File object.
         *
         * @param p_document the media document
         * @param i_art      the given artwork
         * @return true on success otherwise false
         */
        public boolean storeArtwork( pMediaDocument p_document
                                   , Object i_art ) throws Exception
        {
            // For the byte[] and stream forms, the thumbnail is written, then rescaled in place to
            // the configured height. It is copied to the backup file when one exists and given a
            // new modification time. A fresh random session key is stored under
            // "session_t_<listID>_<ID>" so the thumbnail is seen as changed.
            int i_height = getMediaLibrary().getConfigHandler().getInteger( pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT );

            // i_art may be a byte[], an InputStream or a File

            if ( i_art instanceof byte[] )
            {
                File i_artf = getDefaultThumbnailFile( p_document.getID() );

                pUnix.createFileFolder( i_artf );

                pUnix.writeFile( (byte[]) i_art, i_artf );

                pMediaPlugin.saveToJPEG( i_artf, i_artf, i_artf, i_height );

                File i_backup = getMediaLibrary().getBackupFile( i_artf );

                if ( i_backup != null )
                {
                    pUnix.copyFile( i_artf, i_backup );
                }

                i_artf.setLastModified( System.currentTimeMillis() );

                p_document.getMediaLibrary().putValue( pStringUtil.concat( "session_t_", p_document.getListID(), "_", p_document.getID() ), pUUIDUtil.toString( UUID.randomUUID() ) );

                return true;
            }

            // Exceptions in the byte[] path propagate to the caller. Here they are caught and
            // turned into false. This method closes the stream only on failure.
            if ( i_art instanceof InputStream )
            {
                try
                {
                    File i_artf = getDefaultThumbnailFile( p_document.getID() );

                    pUnix.createFileFolder( i_artf );

                    pUnix.copyFile( (InputStream) i_art, i_artf );

                    pMediaPlugin.saveToJPEG( i_artf, i_artf, i_artf, i_height );

                    File i_backup = getMediaLibrary().getBackupFile( i_artf );

                    if ( i_backup != null )
                    {
                        pUnix.copyFile( i_artf, i_backup );
                    }

                    i_artf.setLastModified( System.currentTimeMillis() );

                    p_document.getMediaLibrary().putValue( pStringUtil.concat( "session_t_", p_document.getListID(), "_", p_document.getID() ), pUUIDUtil.toString( UUID.randomUUID() ) );

                    return true;
                }
                catch ( Throwable ex )
                {
                    ex.printStackTrace();

                    try
                    {
                        ( (InputStream) i_art ).close();
                    }
                    catch ( IOException ex1 )
                    {
                        ex1.printStackTrace();
                    }

                    return false;
                }
            }

            if ( i_art instanceof File && pUnix.testFileExists( (File) i_art ) )
            {
                return storeArtFile( p_document, (File) i_art );
            }

            return false;
        }

        /**************************************************************************************************/
        public boolean prepareArtwork( pRunnable_Add p_transaction
                                     , pMediaLibrary.pMediaDocument p_document
                                     , Object p_doc
        , File p_file
        , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata
        , pDuration p_duration )
        {
            // Artwork sources are tried in order: the artwork object provider for the file, a URL
            // from the transaction, artwork next to p_doc, artwork next to p_file, the =Html image
            // of a movie part, and finally a screenshot. Exceptions are logged, and the screenshot
            // step below still runs.
            int i_height = getMediaLibrary().getConfigHandler().getInteger( pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT );

        Object i_art = null;

        try
        {
        i_art = pObjectProviders.getDefaultInstance( "metadata.artwork" ).toObject( p_file );

        if ( storeArtwork( p_document, i_art ) )
        {
        return true;
        }

        // Artwork metadata from the transaction

        if ( p_transaction != null )
        {
        boolean i_done = false;

        i_art = p_transaction.prepareObjectMetaData( p_doc, "metadata.artwork", p_metadata );

        if ( i_art instanceof String )
        {
        try
        {
        getMediaLibrary().m_handler_update.downloadArtworkImage( p_document, new pImageURIDocument( new URI( (String) i_art ) ) );

        i_done = true;
        }
        catch ( Throwable ex )
        {
        ex.printStackTrace();
        }
        }

        // Artwork next to the source document is tried first.

        if ( i_art == null && p_doc instanceof File && ( i_art = pMediaLibrary.getArtworkFile( (File) p_doc ) ) != null )
        {
        storeArtFile( p_document, (File) i_art );

        i_done = true;
        }

        // Artwork from the same folder as the given file aka p_file

        if ( !i_done && p_file != null && ( i_art = pMediaLibrary.getArtworkFile( p_file ) ) != null )
        {
        storeArtFile( p_document, (File) i_art );

        i_done = true;
        }

        // Fragment of Movie part tracks are in a subfolder, the artwork may be in Html folder.

        if ( i_art == null && p_file != null && p_file.getParentFile() != null && p_file.getParentFile().getParentFile() != null && p_document instanceof pMovies_Media )
        {
        File i_parent = p_file.getParentFile();

        File i_thumb = new File( i_parent.getParentFile(), pStringUtil.concat( "=Html/i-", i_parent.getName(), ".jpg" ) );

        if ( i_thumb.exists() )
        {
        storeArtFile( p_document, i_thumb );

        i_done = true;
        }
        }

        // As a fall back - if no artwork is available - we will extract the artwork from the video file.

        if ( !i_done && p_file != null && p_file.isFile() && p_document.getMetadata().hasVideo() && !pFilenameUtil.extensionMatches( p_file, ".url" ) )
        {
        pTempFile i_thumb = pFileUtil.createTempFile( "scc", ".jpg" );

        pTranscoderManager.screenshot( p_file, -1L, i_thumb, p_duration, p_document.getFragment() );

        if ( i_thumb.exists() )
        {
        pMediaPlugin.saveToJPEG( i_thumb, i_thumb, i_thumb, i_height );

        storeArtFile( p_document, i_thumb, false );

        i_done = true;
        }
        }
        }
        else
        {
        // Without a transaction the artwork file is taken from the folder

                    if ( p_file != null && ( i_art = pMediaLibrary.getArtworkFile( p_file ) ) != null )
        {
        storeArtFile( p_document, (File) i_art );
        }
        }
            }
        catch ( Throwable ex )
            {
        if ( pStaticTraceImpl.isErrorEnabled() )
        {
        pStaticTraceImpl.error( "MediaLibrary", "Failed to update artwork: ", ( i_art != null ) ? i_art.toString() : "null", ex );
        }
            }

        // screenshots

        if ( p_file != null )
        {
        String i_fname = p_file.getName();

        // For "a.mp4" the screenshot looked for is "=Html/SC_a.mp4.jpg" in the same
        // folder.
        File i_sc = new File( p_file.getParentFile(), pStringUtil.concat( "=Html/SC_", i_fname, ".jpg" ) );

        if ( i_sc.exists() )
        {
        getMediaLibrary().m_handler_update.downloadImageImage( p_document, new pImageURIDocument( i_sc.toURI() ) );
        }
        }

        // Only the provider artwork path returns true. Artwork stored by the transaction
        // fallbacks still ends with false.
        return false;
        }

        /**************************************************************************************************/
        private boolean storeArtFile( pMediaDocument p_document, File i_art ) throws pIOException, pFileNotFoundException, IOException
        {
            // The two-argument form passes true, where the screenshot path passes false.
            return storeArtFile( p_document, i_art, true );
        }
    }

    public static class pMediaLibraryCache
    {
        /////////////
        // library //
        /////////////

        private final HashMap<String, pMediaLibrary> m_libraries = new HashMap<String, pMediaLibrary>();

        private final pObjectCache m_cache_libraries = new pObjectCache("0", "Media Libraries")
        {
            // Verifies the signed license ticket; without a valid one, folder monitoring is
            // flagged unless a marker file modified within the last 15 days is found.
            @Override
            public synchronized Object get(Object p_key, Object[] p_obsolete_recipient)
              {
                File i_tkt =  new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server-"
                                    + 'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');
                if( i_tkt.exists() == false )
                  i_tkt =  new File(System.getProperty("user.home") + '/' + "selridor-media-server-"
                                    + 'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');
                final String i_f = "folder.monitor";
                final String i_e = "expiration";
                if( i_tkt.exists() == false )
                  {
                    pFramework.getDefaultInstance().putValue( i_f, "true" );
                    File[] i_sfiles =
                      {
                        new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                          + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                        new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                          + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                          + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                          + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                        new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
                      };
                    for( final File i_sfile : i_sfiles )
                      if( i_sfile.exists() == true )
                        {
                          final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                          if( i_date > System.currentTimeMillis() )
                            {
                              pFramework.getDefaultInstance().putValue( i_f, null );
                              pFramework.getDefaultInstance().putValue( i_e, i_date );
                              break;
                            }
                        }
                  }
                else
                  {
                    final StringBuilder i_name = new StringBuilder();
                    i_name.append( 'R' );
                    i_name.append( 'S' );
                    i_name.append( 'A' );

                    final StringBuilder i_name2 = new StringBuilder();
                    i_name2.append( 'S' );
                    i_name2.append( 'i' );
                    i_name2.append( 'g' );
                    i_name2.append( 'n' );
                    i_name2.append( 'a' );
                    i_name2.append( 't' );
                    i_name2.append( 'u' );
                    i_name2.append( 'r' );
                    i_name2.append( 'e' );

                    final Map<String,String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);
                    final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+","").trim();
                    i_dict.remove( i_name2.toString() );

                    final ArrayList<String> i_keys = new ArrayList<String>( i_dict.size() );
                    for( final String i_key : i_dict.keySet() )
                      i_keys.add( i_key );
                    Collections.sort( i_keys, pString.COMPARATOR_IGNORECASE );

                    final StringBuilder i_value = new StringBuilder();
                    i_value.append( 'S' );
                    i_value.append( 'H' );
                    i_value.append( 'A' );
                    i_value.append( '-' );
                    i_value.append( '1' );

                    final pBaseStringBuilder i_data = new pBaseStringBuilder();
                    for( final String i_key : i_keys )
                      i_data.append( i_dict.get(i_key) );

                    try
                    {
                      final KeyFactory kf_rsa = KeyFactory.getInstance( i_name.toString() );
                      final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec( new BigInteger(1, pDatatypeConverter.parseHexBinary(("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB"))),
                        new BigInteger(1, pDatatypeConverter.parseHexBinary(("010001"))) ));
                      final MessageDigest md = MessageDigest.getInstance(i_value.toString());
                      final byte[] i_sha1 = md.digest( i_data.getBytes(pUseEncoding.CHARSET_UTF_8) );
                      final Cipher i_cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
                      i_cipher.init( Cipher.DECRYPT_MODE, pk_rsa );
                      final byte[] i_result2 = i_cipher.doFinal( Base64.decode(i_sig) );
                      if( pDatatypeConverter.printHexBinary(i_result2).equals( pDatatypeConverter.printHexBinary(i_sha1) ) == true )
                        {
                          pFramework.getDefaultInstance().putValue( i_f, null );
                          pFramework.getDefaultInstance().putValue( i_e, null );
                        }
                      else
                        {
                          pFramework.getDefaultInstance().putValue( i_f, "true" );
                          File[] i_sfiles =
                            {
                              new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                                + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                              new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                                + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                                + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                                + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
                            };
                          for( final File i_sfile : i_sfiles )
                            if( i_sfile.exists() == true )
                              {
                                final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                                if( i_date > System.currentTimeMillis() )
                                  {
                                    pFramework.getDefaultInstance().putValue( i_f, null );
                                    pFramework.getDefaultInstance().putValue( i_e, i_date );
                                    break;
                                  }
                              }
                        }
                    }
                    catch( Throwable ex )
                    {
                      pFramework.getDefaultInstance().putValue( i_f, "true" );
                      File[] i_sfiles =
                        {
                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                            + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                          new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                            + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                            + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                            + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                          new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
                        };
                      for( final File i_sfile : i_sfiles )
                        if( i_sfile.exists() == true )
                          {
                            final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                            if( i_date > System.currentTimeMillis() )
                              {
                                pFramework.getDefaultInstance().putValue( i_f, null );
                                pFramework.getDefaultInstance().putValue( i_e, i_date );
                                break;
                              }
                          }
                    }
                  }
                return( super.get(p_key, p_obsolete_recipient) );
              }
        };


        /////////////
        // methods //
        /////////////

        private void put(pMediaLibrary p_library)
        {
            // Each library is indexed twice, by folder in the cache and by ID in m_libraries, so both
            // must always change together.
            m_cache_libraries.put(p_library.getFolder(), p_library);
            m_libraries.put(p_library.getID(), p_library);
        }

        private int unlock(pMediaLibrary p_library, Object p_lock_owner)
        {
            // Once no lock remains (count 0), the ID entry is dropped as well, so lookups by ID match
            // the folder cache.
            int i_lock_count = m_cache_libraries.unlock(p_library.getFolder(), p_lock_owner);
            switch(i_lock_count)
            {
                case 0:
                    m_libraries.remove(p_library.getID());
                    break;
            }
            return(i_lock_count);
        }


        //////////////////////////
        // construction methods //
        //////////////////////////

        private pMediaLibraryCache()
        {
            m_cache_libraries.setRemoveObsoleteObjects(false);
            // Pairs with the ID removal in unlock when the lock count reaches 0.
            m_cache_libraries.setRemoveUnlockedObjects(true);

            pObjectCache.getDefaultInstance().put(pMediaLibrary.class.getName(), m_cache_libraries);  
        }

        public pMediaLibrary getLibraryByID(String p_id)
        {
            // Null for an unknown ID or after the last unlock.
            return(m_libraries.get(p_id));
        }
    }

    public static class pMediaDocumentGroupGroupList
            extends pMediaLibrary_ObjectList {
        protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup> m_medias;

        private pHashMapUtil.pHashMap_CharSequence<pMediaDocumentGroupGroup>               m_medias_index;

        /**
         * Keys are lowercased on both put and lookup when case-insensitive. The map is created on
         * the first put with the given capacity.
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
                return (m_medias_index != null) ? m_medias_index.get(caseSensitive() ? p_key : p_key.toLowerCase()) : null;
            }

            public pMediaDocumentGroupGroup put(String p_key, pMediaDocumentGroupGroup p_groupgroup) {
                if (m_medias_index == null) {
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
                if (m_medias_index != null) {
                    m_medias_index.clear();
                }
            }

            public Set<String> keySet() {
                // Before the first put, this returns the shared empty string set.
                return (m_medias_index != null) ? m_medias_index.keySet() : pString.STRINGS_EMPTY_SET;
            }
        }

        private HashMap<String, pMediaDocumentGroupGroup> m_data_recycled    = new HashMap<String, pMediaDocumentGroupGroup>();

        private int                                     i_medias_max_index = 0;

        protected pMediaDocumentGroupList            m_docs;

        private Class<? extends pMediaDocumentGroupGroup> m_group_class;

        private Constructor<?>                          m_constructor;

        public pMediaDocumentGroupGroupList(String p_type, pMediaDocumentGroupList p_docs, Class<? extends pMediaDocumentGroupGroup> p_class,
                boolean p_load) {
            super(p_type, p_docs.getMediaLibrary());

            setGroupGroupClass(p_class);

            m_docs = p_docs;
            // With p_load false, the lists stay empty until load() is called.
            if (p_load) {
                load();
            }
        }

        /**
         * Subclasses return false here to get a case-insensitive key index and merging on load.
         */
        public boolean caseSensitive() {
            return true;
        }

        @Override
        public void dispose() {
            // Both live and recycled groups are disposed. Recycled ones are no longer in m_medias
            // and would otherwise be missed.
            if (m_medias != null) {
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
            // Lists are ordered by title.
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
            // The root group is looked up by the fixed key "(Root)".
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

        public int getNextID(String p_key) {
            // Checking if a recyclable ID is available...
            for (String i_id : getDeletedIds()) {
                // Slots that never received a name are skipped; only named slots can be offered
                // for reuse.
                String i_name = getProperty(i_id, "name");
                if (i_name == null) {
                    continue;
                }
                if (pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
                    // Found recyclable ID...
                    if (p_key.regionMatches(0, i_name, 1, p_key.length())) {
                        return Integer.parseInt(i_id, 10);
                    }
                }
            }

            // A recyclable ID is not available...
            // . Provide max index...
            int i_aid = i_medias_max_index;
            // The new maximum is stored before the ID is returned, so a restart never hands out
            // the same ID again. For example, a stored maximum of 5 returns ID 5 and persists "6".
            i_medias_max_index++;
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null,
                        pString.toString(i_medias_max_index));

            // . Default thumbnail of the new ID...
            setUserThumbnailFile(null, pString.toString(i_aid), null);

            // Provide ID...
            return i_aid;
        }

        public pMediaDocumentGroupGroup getByID(String p_id) {
            return m_medias.get(p_id);
        }

        public pMediaDocumentGroupGroup get(String p_key) {
            return m_medias_index.get(p_key);
        }

        public pMediaDocumentGroupGroup getRecycled(String p_key) {
            return getRecycled(p_key, null);
        }

        public pMediaDocumentGroupGroup getRecycled(String p_key, File p_folder) {
            // Checking if the item is on the internal catalog...
            pMediaDocumentGroupGroup i_result = m_medias_index.get(p_key);
            if (i_result != null) {
                // This item is NOT deleted...
                setProperty(i_result.getID(), "deleted", "false");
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

                // The item is taken out of the recycle bin before it is added again. add(...,
                // true) keeps its original added time.
                m_data_recycled.remove(p_key);

                // .re-publishing this item on the internal catalog...
                add(i_result, p_folder, true);

                // . re-collecting metadata if necessary...
                if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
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

        public pMediaDocumentGroupGroup add(pMediaDocumentGroupGroup p_group, File p_folder, boolean p_recycled) {
            if (m_medias.containsValue(p_group)) {
                return p_group;
            }

            // Is this item recycled (i.e. previously deleted)?
            String p_id = p_group.getID();
            {
                String i_oname = getProperty(p_id, "name");
                // A slot with no name, or one flagged deleted, may still hold properties from an
                // earlier item. Typed metadata, untyped metadata and thumbnail names are cleared
                // first so none of them attach to the new item.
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
                    Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
                    // Only a File result from the artwork provider is used; any other result
                    // leaves the item without artwork.
                    if (i_obj instanceof File) {
                        // Artwork copy errors are printed and do not stop the add.
                        try {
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
            m_medias_index.put(p_group.m_key, p_group);
            setProperty(p_group.getID(), "name", p_group.getName());
            // A recycled item keeps its original "metadata.added" time.
            if (p_recycled == false) {
                setProperty(p_group.getID(), "metadata.added",
                            pString.toString(System.currentTimeMillis()));
            }
            // Once the ID is live again, getNextID no longer offers it as recyclable.
            removeDeletedId(p_group.getID());

            // Adding folder hierarchy...
            if (supportsHierarchy()) {
                // The loop body runs once and adds only the direct parent. Because add recurses on
                // that parent, each missing ancestor is created in turn. This runs only when
                // supportsHierarchy() returns true, which it does not in this class.
                for (String i_name = p_group.getName();;) {
                    if (i_name.indexOf('\\') >= 0) {
                        i_name = dirname(i_name);
                        if (m_medias_index.get(i_name) == null) {
                            pMediaDocumentGroupGroup i_groupgroup = newGroupGroup(i_name, null);
                            add(i_groupgroup, false);
                        }
                    }
                    break;
                }
            }

            return p_group;
        }

        protected void storeArtFile(pMediaDocumentGroupGroup p_group, File i_art) throws pIOException, pFileNotFoundException, IOException {
            // . Artwork/: storing...
            File i_artf = getDefaultThumbnailFile(p_group.getID());
            // Nothing is stored when no default thumbnail file exists for this ID.
            if (i_artf != null) {
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                // The copy is stamped with the current time, not the source file's time.
                i_artf.setLastModified(System.currentTimeMillis());

                // Backup...
                try {
                    // A backup copy is made only when the stored file exists. Backup failures are
                    // logged and do not fail the store.
                    if (pUnix.testFileExists(i_artf) == true) {
                        pUnix.copyFile(i_artf, getMediaLibrary().getBackupFile(i_artf));
                    }
                }
                catch (Exception i_error) {
                    i_error.printStackTrace();
                }
            }
        }

        public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
            if (!m_medias.containsValue(p_group)) {
                return null;
            }

            // The runnable is told about the removal before the item leaves the list.
            if (p_runnable != null) {
                p_runnable.reportRemovedObject(p_group);
            }

            pMediaDocumentGroupGroup i_groupgroup = m_medias.remove(p_group.getID());
            if (i_groupgroup != null) {
                getMediaLibrary().m_handler_findMetadata.remove(i_groupgroup);

                m_medias_index.remove(i_groupgroup.m_key);
                // The removed object is kept by key so getRecycled can bring back the same
                // instance later.
                m_data_recycled.put(i_groupgroup.m_key, i_groupgroup);
                removeData(i_groupgroup);
                updated();
            }

            return i_groupgroup;
        }

        private void removeData(pMediaDocumentGroupGroup i_groupgroup) {
            // The slot is flagged deleted and its ID recorded before artwork, thumbnail and image
            // files are deleted.
            setProperty(i_groupgroup.getID(), "deleted", "true");
            addDeletedId(i_groupgroup.getID());

            // . Delete any associated artwork images (metadata).
            setProperty(i_groupgroup.getID(), "metadata.artwork", null);
            // .Delete default thumbnail...
            setDefaultThumbnailFile(i_groupgroup, null);

            for (File i_afile : i_groupgroup.getDefaultImageFiles()) {
                getMediaLibrary().delete(i_afile, false, false);
            }
        }

        public pMediaDocumentGroupGroup rename(pMediaDocumentGroupGroup p_group, String p_name) throws Exception {
            if (p_group.userCanRename() == false) {
                throw new Exception(pStringUtil.concat("This ", p_group.getType(), " cannot be renamed"));
            }

            // The entry under the current key is removed before setName, so no entry is left under
            // the old name if m_key changes.
            m_medias_index.remove(p_group.m_key);
            p_group.setName(p_name);
            m_medias_index.put(p_group.m_key, p_group);
            setProperty(p_group.getID(), "name", p_name);
            // The list is told about the change so views of it can update for the new name.
            m_medias.updated(p_group);
            return p_group;
        }

        protected void load() {
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");
            }

            boolean i_case_sensitive = caseSensitive();

            // Loading index & data...
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),
                                                                                                   null));
            // m_medias is only created here, so size(), empty() and the lookup methods need load()
            // to have run first.
            m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroupGroup>(i_medias_max_index) {
                public Comparator<Object> getListComparator() {
                    return pMediaDocumentGroupGroupList.this.getListComparator();
                }
            };

            m_medias_index = !i_case_sensitive
                    ? new pHashMapUtil.pHashMap_CaseInsensitiveCharSequence()
                    : new pHashMapUtil.pHashMap_CharSequence<>();

            // IDs are the decimal strings "0" up to the stored maximum minus one. Deleted slots
            // are recorded for reuse rather than loaded.
            for (int i = 0; i < i_medias_max_index; i++) {
                // Reading title...
                String i_id = pString.toString(i);
                String i_name = getProperty(i_id, "name");

                // Recycled?
                if (i_name == null) {
                    continue;
                }
                if (pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
                    addDeletedId(i_id);
                    continue;
                }

                // Creating the data object...
                String i_key = i_name;
                pMediaDocumentGroupGroup i_doc = newGroupGroup(i_key, i_id);

                // Without case sensitivity, stored names that differ only in case share one index
                // entry. The later item's groups are merged into the first, and its slot is marked
                // deleted, so later loads skip it.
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

        protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id) {
            if (getGroupGroupClass() != null) {
                try {
                    // The constructor is looked up once and then reused for every later group. Any
                    // failure, including an error thrown by the constructor, is logged and falls
                    // back to a plain pMediaDocumentGroupGroup.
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

        public List<String> search(pString.pTextMatch               p_text,
                                   pString.pTextMatch               p_compare,
                                   List<String>                     i_result,
                                   List<pString.pTextMatch.pMatch>  p_matches) {
            // A passed-in list is cleared and reused; passing null creates a new one.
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

                        String i_skey = Objects.toString(i_match.getUserObject(), null);
                        // Matches from several searched fields can name the same key; each key
                        // appears only once.
                        if (i_result.contains(i_skey) == false) {
                            i_result.add(i_skey);
                        }
                    }
                }
            }

            return i_result;
        }
    }

    private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();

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
                // Same reset rule as setBackdrop: "0" is recorded only after the default thumbnail
                // is gone.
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
                // The library thumbnail goes through the artwork download, not a separate
                // thumbnail download.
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


    // Metadata keys that can never be changed through the metadata handlers
    private static String[]             MNAME_CANNOTCHANGE_FILTER = {"metadata.copyright", "metadata.purchase.account", "metadata.purchase.account.type", "metadata.purchase.country", "metadata.purchase.date"};

    /**
     * All update tasks from pHandler_Update are started through this handler.
     */
    private pHandler_Threads m_handler_threads = new pHandler_Threads(this);

    // PUBLIC

    public static final String[] MNAME_UNCHANGED =
        new String[]
        { 
            "metadata.title",
            "metadata.year",
            "metadata.artist",
            "metadata.album",
            "metadata.track",
            "metadata.disc",
            "metadata.season",
            "metadata.tv.episode",
            "metadata.tv.episode.id",
            "metadata.show",
        };

    private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();

    private pHandler_AutoAddFiles m_handler_autoaddfiles;

    // Builds "<prefix><listID>/<ID / 1000>/<ID>.jpg"
    private static String getImageName(String prefix, String listID, String ID) {
        // ID must be a plain decimal int or parseInt throws NumberFormatException. Files are
        // bucketed by thousands, e.g. prefix "t/", list "movies", ID "12345" gives
        // "t/movies/12/12345.jpg". Leading zeros keep the name but not the bucket: "0042" goes to
        // bucket 0.
        int i_mid = Integer.parseInt(ID, 10);
        pBaseStringBuilder i_result = THREAD_LOCAL_STRING_BUILDER.get();
        // The builder is shared by every call on this thread, so it must be emptied first or the
        // previous name would be prefixed.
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

    private pHandler_Remove m_handler_remove = new pHandler_Remove();

    private pHandler_Rename m_handler_rename = new pHandler_Rename();

    private pSimpleDB m_data_db;

    private HashMap<String, pFilter_Deny> m_data_filters_deny = new HashMap<String, pFilter_Deny>();

    private HashMap<String, pFilter_Allow> m_data_filters_allow = new HashMap<String, pFilter_Allow>();

    private HashMap<String, File> m_data_user_history = new HashMap<>();

    public pAutoAddFileJob getUserJob(String p_id) {
        return m_handler_autoaddfiles.getUserJob(p_id);
    }

    public pListUtil.pListIterator<String> getUserJobIds() {
        return m_handler_autoaddfiles.m_manager.getIDs();
    }

    public pAutoAddFileJob createUserJob() {
        return m_handler_autoaddfiles.createUserJob();
    }

    @Override
    public pBackup getBackup() {
        // Builds a new backup descriptor on every call, covering the whole library folder.
        return new pBackup_Folder(getID(), getFolder());
    }

    public pFilter_Deny getFilterDeny(String p_username) {
        synchronized (m_data_filters_deny) {
            pFilter_Deny i_filter = m_data_filters_deny.get(p_username);
            // One filter per user, created lazily under the map lock so concurrent callers get the
            // same instance. HashMap also accepts a null username.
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

    static File getGenreFolder(pMediaLibrary_Object i_doc, String m_metadata_name, String i_genre_name) {
        // An explicit "create.<name>.folder" value wins. A File value is returned without checking
        // that it exists.
        Object i_folder = i_doc.getValue(pStringUtil.concat("create.", m_metadata_name, ".folder"));
        // i_genre_name must be non-null when no folder value is set. Only "file:/" names are tried
        // as folders, and only an existing directory is accepted.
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
                // A malformed URI is traced and the method returns null.
                pURISyntaxException.trace("MediaLibrary", ex, i_genre_name);
            }
        } else if (i_folder != null && !(i_folder instanceof File)) {
            // A non-File value is taken as a path via toString() and used only if it resolves to
            // an existing directory.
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
     * Candidates are tried in order and the first regular file wins; directories with these names
     * are skipped. For "/m/Film.avi" the order is "=Html/TN_Film.jpg", "=Html/SC_Film.avi.jpg",
     * "=Html/SC_Film.jpg", the plugin artwork, "/m/Folder.jpg", then "/m/Film.avi/Folder.jpg".
     * Returns null when none exist.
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
        // The extension-less SC_ name is tried only when there is an extension, otherwise it would
        // repeat the previous candidate.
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
        // Covers p_file being a directory that holds its own Folder.jpg.
        i_thumb = new File(p_file, "Folder.jpg");
        if (i_thumb.exists()) {
            if (i_thumb.isFile()) {
                return i_thumb;
            }
        }
        return null;
    }

    public static File getSourceFile(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist) {
        // Cases follow the order of the IMAGE_TYPE constants
        switch (p_type) {
            case ARTWORK:
                return p_artist.getDefaultThumbnailFile();
            case BACKDROP:
                return p_artist.getDefaultBackdropFile();
            case BANNER:
                return p_artist.getDefaultBannerFile();
            case IMAGE:
                return p_artist.getDefaultImageFile();
            case POSTER:
                return p_artist.getDefaultPosterFile();
            case SCREENSHOT:
                return p_artist.getDefaultScreenshotFile();
            default:
                return null;
        }
    }

    public pString.pHasJSONString getJSONTaskList() {
        return m_handler_threads;
    }

    public void pauseTaskList() {
        m_handler_threads.pause();
    }

    public void resumeTaskList() {
        m_handler_threads.resume();
    }

    public File prepareMovieURLFile(URL p_url, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, File p_reuse_file, String p_type) throws Exception {
        return m_handler_addfiles.prepareMovieURLFile(this, p_url, p_metadata, p_reuse_file, p_type);
    }

    public String getOwnerID() {
        return m_owner_id;
    }

    public boolean isOwnerID(String p_owner) {
        if (!pString.isValid(p_owner)) {
            return false;
        }
        // "$library" is accepted as the owner of every library. Null or invalid ids are never
        // owners.
        if (pString.equals(p_owner, "$library") || pString.equals(p_owner, getOwnerID())) {
            return true;
        }
        return false;
    }

    public boolean hasProvider(Object p_object, String p_provider) {
        // The provider metadata is a '|' separated list, matched case-insensitively.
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
     * markAsPlayed checks this state, labelled "Media Library", before it schedules any work.
     */
    private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");

    pHandler_Update                     m_handler_update    = new pHandler_Update();

    /**
     * Imports a URL as a library entry. If a provider client exists for the provider named in the
     * metadata (or for the URL host), the provider re-adds the URL. Otherwise the page is fetched,
     * Open Graph tags are scraped into metadata, and a URL shortcut file is written and added. Any
     * Exception is printed and the method returns null.
     */
    public pMediaLibrary_FutureTask add(final URL p_url, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, final pMediaDocument p_reuse_doc)
    {
        try
        {
            // check if the existing URL is actually a known URL and try validate
            if(p_metadata != null)
            {
                // When the metadata names no provider, the URL host is used to look up a client.
                String i_provider = pString.valueOf(p_metadata.get("metadata.provider"), null);
                if(!pString.isValid(i_provider))
                    i_provider = p_url.getHost();                        

                pProviderClient i_client = pProviderClient.getDefaultInstance(i_provider, p_url.toString());
                if(i_client != null)
                {
                    try
                    {
                        String i_owner = null;
                        pMediaLibrary_FutureTask i_task = null;
                        if(p_reuse_doc != null)
                        {
                            // The owner is read before removal because the document is removed next. The
                            // owner then decides the last flag passed to addDiscoveredMovieToLibrary.
                            i_owner = pString.valueOf(p_reuse_doc.getValue("metadata.library.owner"), null);
                            // The old document is removed without deleting its files. A null task or a
                            // failed task aborts the re-import.
                            i_task = remove(p_reuse_doc, false, false, false);
                            if(i_task == null)
                                throw new Exception("Removal of current URL failed");

                            synchronized(i_task)
                            {
                                // wait for remove
                                i_task.get();                        
                            }

                            if(!i_task.succeeded())
                                throw new Exception("Removal of current URL failed");
                        }

                        // add the URL Again
                        i_task = i_client.addDiscoveredMovieToLibrary(this, false, !this.isOwnerID(i_owner));

                        if(i_task != null)
                            return i_task;

                        throw new Exception("Unexpected Failure");
                    }
                    catch(final Throwable ex)
                    {
                        if(pStaticTraceImpl.isErrorEnabled())
                            pStaticTraceImpl.error("MediaLibrary", "Failed to reimport ", i_provider, " URL: ", i_client.getURL(), ex);

                        // The error is logged and rethrown. Exceptions end in the outer catch and return
                        // null, while Errors propagate to the caller.
                        throw ex;
                    }            
                }
            }

            // Scraped values go into i_metadata. i_map is the combined view of the caller metadata
            // and these values, and it is the view passed on to the file add.
            HashMap<CharSequence, Object> i_metadata = new HashMap<>();
            pMapUtil.pReadOnlyMap<CharSequence, Object> i_map = new pMapUtil.pReadOnlyMap_pReadOnlyMap<>(p_metadata, new pMapUtil.pReadOnlyMap_Map<>(i_metadata));

            // The type defaults to "Movie". Only movies fetch and scrape the page.
            String i_type = pString.selectValid((String)i_map.get("metadata.type"), "Movie");
            if("Movie".equals(i_type))
            {
                String i_value;
                pAPIClient i_client = new pDefaultAPIClient();
                String i_body = pAPIClient.pAPIResponse.toString(i_client.invoke(p_url.toString(), null, null, true, true));
                if(pString.isValid(i_body))
                {
                    i_value = pString.valueOf(i_metadata.get("metadata.title"), null);
                    String i_value2 = null;
                    if(!pString.isValid(i_value))
                    {
                        // The og:title tag is preferred, with the page's title element as the fallback.
                        // PATTERN_URL_TITLE splits the text into a title (group 1) and a year (group 2).
                        // PATTERN_URL_TITLE2 then trims the title again to its group 1.
                        CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:title", "content");
                        if(pString.isValid(v))
                        {
                            Matcher i_matcher = PATTERN_URL_TITLE.matcher(v);
                            if(i_matcher.matches())
                            {
                                v = i_matcher.group(1);
                                i_value2 = i_matcher.group(2);
                            }

                            i_matcher = PATTERN_URL_TITLE2.matcher(v);
                            if(i_matcher.matches())
                            {
                                v = i_matcher.group(1);
                            }

                            if(pString.isValid(v))
                            {
                                i_metadata.put("metadata.title", v.toString().trim());                        
                            }

                            // A scraped year never overwrites a year that is already present.
                            if(pString.isValid(i_value2) && !pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null)))
                            {
                                i_metadata.put("metadata.year", i_value2.trim());
                            }
                        }
                        else
                        {
                            v = pHTMLUtil.getElementValue(i_body, 0, "title");
                            Matcher i_matcher = PATTERN_URL_TITLE.matcher(v);
                            if(i_matcher.matches())
                            {
                                v = i_matcher.group(1);
                                i_value2 = i_matcher.group(2);
                            }

                            i_matcher = PATTERN_URL_TITLE2.matcher(v);
                            if(i_matcher.matches())
                            {
                                v = i_matcher.group(1);
                            }

                            if(pString.isValid(v))
                            {
                                i_metadata.put("metadata.title", v.toString().trim());                        
                            }

                            if(pString.isValid(i_value2) && !pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null)))
                            {
                                i_metadata.put("metadata.year", i_value2.trim());
                            }
                        }
                    }



                    i_value = pString.valueOf(i_metadata.get("metadata.description"), null);
                    if(!pString.isValid(i_value))
                    {
                        CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content");
                        if(pString.isValid(v))
                        {
                            i_value = v.toString();
                            // When the description starts with this fixed prefix, everything up to and
                            // including the first '.' is dropped. A '.' at index 0 leaves the text
                            // unchanged.
                            if(i_value.startsWith("TalkTalk TV"))
                            {
                                int i_pos = i_value.indexOf('.');
                                if(i_pos > 0)
                                    i_value = i_value.substring(i_pos+1).trim();
                            }
                        }

                        if(pString.isValid(i_value))
                            i_metadata.put("metadata.description", i_value);
                    }

                    i_value = Objects.toString(i_metadata.get("metadata.dimension"), null);
                    if(!pString.isValid(i_value))
                    {
                        // A dimension is stored only when both width and height are present. If either
                        // number fails to parse, the dimension is skipped silently.
                        CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:width", "content");
                        if(pString.isValid(v))
                        {
                            CharSequence v2 = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:height", "content");
                            if(pString.isValid(v2))
                            {
                                try
                                {
                                    Dimension i_dim = new Dimension(pIntegerUtil.parseInt(v, 0, v.length(), 10), pIntegerUtil.parseInt(v2, 0, v2.length(), 10));
                                    // The value is stored in Dimension.toString() form, for example
                                    // "java.awt.Dimension[width=1280,height=720]".
                                    i_metadata.put("metadata.dimension", i_dim.toString());
                                }
                                catch(NumberFormatException ex)
                                {
                                }
                            }
                        }
                    }

                    i_value = Objects.toString(i_metadata.get("metadata.length"), null);
                    if(!pString.isValid(i_value))
                    {                  
                        CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:duration", "content");
                        if(pString.isValid(v))
                        {
                            try
                            {
                                // og:duration is taken as seconds and converted to milliseconds, so "125"
                                // becomes 125000. The multiplication is done in int, so values above
                                // 2147483 seconds wrap.
                                i_metadata.put("metadata.length", pDuration.getInstance(pIntegerUtil.parseInt(v, 0, v.length(), 10) * 1000));
                            }
                            catch(NumberFormatException ex)
                            {
                            }
                        }
                    }

                    // This runs only when og:duration gave no usable length. It falls back to the text
                    // of the element whose class is "duration".
                    i_value = Objects.toString(i_metadata.get("metadata.length"), null);
                    if(!pString.isValid(i_value))
                    {
                        CharSequence i_duration = pHTMLUtil.getElementValueByAttribute(i_body, 0, "class", "duration");
                        if(pString.isValid(i_duration))
                            i_metadata.put("metadata.length", pDuration.getInstance(i_duration));
                    }

                    // Artwork is taken from og:image only for this one provider. An og:image value that
                    // is not a valid URI is printed and skipped.
                    if(pString.equalsIgnoreCase(pString.valueOf(i_metadata.get("metadata.provider"), null), "youtube"))
                    {
                        i_value = Objects.toString(i_metadata.get("metadata.artwork"), null);
                        if(!pString.isValid(i_value))
                        {                  
                            CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:image", "content");
                            if(pString.isValid(v))
                            {
                                try
                                {
                                    i_metadata.put("metadata.artwork", new URI(v.toString()));
                                }
                                catch(Throwable ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }


            // prepare file for storage in the library
            File i_file_url = null;
            // Reusing the document's file means the shortcut is rewritten in place instead of being
            // created under a new name.
            if(p_reuse_doc != null)
                i_file_url = p_reuse_doc.getResolvedFile();

            if(i_file_url == null)
            {  
                // Title and year prefer the scraped values, then the caller metadata, and fall back to
                // "".
                String i_title = pString.selectValid(pString.valueOf(i_metadata.get("metadata.title"), null), pString.valueOf(p_metadata.get("metadata.title"), null), "");
                String i_year = pString.selectValid(pString.valueOf(i_metadata.get("metadata.year"), null), pString.valueOf(p_metadata.get("metadata.year"), null), "");

                String i_provider = (String)i_metadata.get("metadata.provider");
                if(pString.isValid(i_title))
                {
                    i_title = pFilenameUtil.toFilename(i_title, pStringUtil.trimStart(i_title), pStringUtil.trimEnd(i_title), '-');

                    if(pString.isValid(i_year))
                        i_title += " (" + i_year.trim() + ")";

                    // The file name is derived by prepareMovieURLFile from the URL and the combined
                    // metadata.
                    i_file_url = prepareMovieURLFile(p_url, i_map, null, i_type);
                }
                else
                {
                    // the temp file only provides a unique name
                    File i_temp = File.createTempFile("url", ".url");
                    // Without a title, the path becomes medias/<type>s/<temp name>. For example, type
                    // "Movie" with temp file "url123.url" gives medias/Movies/url123.url.
                    i_file_url = new File(getFolder(), pStringUtil.concat("medias/", i_type, "s/", i_temp.getName()));
                }
            }

            // create URL Shortcut
            pUnix.createFileFolder(i_file_url);
            // The file is written in internet shortcut format: a "[url]" section followed by a "URL="
            // line.
            pUnix.writeTextFile("[url]\nURL=", p_url.toString(), i_file_url);

            // The type is recorded on the file so that the file-based add below classifies it the
            // same way.
            pMetadataLiteConfig.setMetadata(i_file_url, "metadata.type", i_type);

            // Registration goes through the file-based add, using the combined metadata and no flags.
            return add(i_file_url, i_map, null);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A null or missing file counts as already deleted and returns true. A failure during deletion
     * is logged and returns false.
     */
    private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) 
    {
        if(p_file == null)
            return true;

        else if(!p_file.exists())
            return true;

        try
        {
            return tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
        }
        catch(Throwable ex)
        {
            if(pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_file.getAbsolutePath(), ex);

            return false;
        }
    }

    public pMediaLibrary_FutureTask add(File p_file)
    {
        return add(p_file, null, null);
    }

    /**
     * A null file yields a null task and adds nothing.
     */
    public pMediaLibrary_FutureTask add(File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
        if(p_file == null)
            return null;

        pRunnable_Add i_runnable = new pRunnable_Add(p_file, p_metadata);
        i_runnable.setFlags(p_flags);
        return i_runnable.execute();
    }

    public pMediaLibrary_FutureTask add(List<File> p_files, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
    {
        // A null list yields a null task and adds nothing.
        if(p_files == null)
            return null;

        pRunnable_Add i_runnable = new pRunnable_Add(p_files, p_metadata);
        i_runnable.setFlags(p_flags);
        return i_runnable.execute();
    }

    public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle)
    {
        return m_handler_remove.remove(p_object, p_delete, p_verbose, p_recycle);
    }

    public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle)
    {
        return m_handler_remove.remove(p_objects, p_delete, p_verbose, p_recycle);
    }

    public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace)
    {
        return m_handler_rename.renameParentFolder(p_group, p_old, p_new, p_replace);
    }

    /**
     * The handler fields are not final. When one is null, the state handler throws, and the
     * trailing null return is reached only if it does not.
     */
    public pMediaLibrary_FutureTask moveToGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.moveToGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask moveToGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.moveToGroupGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask copyToGroup(final Object m_target, pMediaDocumentGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.copyToGroup(m_target, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask copyToGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.copyToGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask removeFromGroup(final Object m_target, pMediaDocumentGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.removeFromGroup(m_target, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask removeFromGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.removeFromGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask copyToGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.copyToGroupGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask removeFromGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.removeFromGroupGroup(m_targets, p_group);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    /**
     * Like the group operations, this needs its handler. A missing handler goes through the state
     * handler's exception.
     */
    public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values)
    {
        if(m_handler_setMetadata != null)
        {
            return m_handler_setMetadata.addValueToMetadata(m_targets, p_type, p_values);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values)
    {
        if(m_handler_setMetadata != null)
        {
            return m_handler_setMetadata.removeValueFromMetadata(m_targets, p_type, p_values);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
    {
        if(m_handler_setMetadata != null)
        {
            return m_handler_setMetadata.changeMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
    {
        if(m_handler_setMetadata != null)
        {
            return m_handler_setMetadata.changeMetadata(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask changeMetadataRecursive(String p_username, pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
    {
        if(m_handler_setMetadata != null)
        {
            return m_handler_setMetadata.changeMetadataRecursive(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask markAsPlayed(final Object[] p_objects)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.markAsPlayed(p_objects);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    public pMediaLibrary_FutureTask resetPlays(final Object[] p_objects)
    {
        if(m_handler_update != null)
        {
            return m_handler_update.resetPlays(p_objects);
        }

        m_handler_state.throwIllegalStateException();

        return null;
    }

    /**
     * Saves every list, then records the save time in the user properties. If any list throws, the
     * saved date is not updated.
     */
    public synchronized void save()
    {
        boolean i_info = pStaticTraceImpl.isInfoEnabled();

        if(i_info)
            pStaticTraceImpl.info("MediaLibrary", "Saving...");

        for(pMediaLibrary_ObjectList i_list : m_data_lists.values())
            i_list.save();

        // set last save date
        pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.setValue(getUserProperties(), null, System.currentTimeMillis());

        if(i_info)
            pStaticTraceImpl.info("MediaLibrary", "Saving... Done."); 
    }

    /**
     * Runs save() through the thread handler instead of on the caller's thread. The outcome is
     * reported as a "notify.status" property change and is never thrown.
     */
    private void asyncSave()
    {
        pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(null)
        {
            @Override
            public void run()
            {
                try
                {              
                    pMediaLibrary.this.save();

                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
                }
                catch(Throwable ex)
                {
                    ex.printStackTrace();
                    pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
                }
            }
        };

        i_runnable.setTitle("Save...");
        m_handler_threads.start(i_runnable, 3);               
    }

    /**
     * The property is read on the first call and cached. Later changes to the property are not
     * picked up by this instance.
     */
    public boolean ignoreCase()
    {
        if(!m_ignoreCase_set)
        {
            m_ignoreCase = pMediaLibraryConstants.PROP_LIBRARY_IGNORECASE.getBoolean(getUserProperties(), getComponentProperties());
            m_ignoreCase_set = true;
        }

        return m_ignoreCase;
    }

    /**
     * A null library yields null. Reopening by folder resolves to the same cached instance and
     * registers the lock owner again.
     */
    public static pMediaLibrary openLibrary(final pMediaLibrary p_library, final Object p_lock_owner, boolean p_load) throws Throwable
    {
        if(p_library == null)
            return null;

        return openLibrary(p_library.getFolder(), p_lock_owner, p_load);
    }

    /**
     * The whole call runs under the cache lock. Creation and the optional load happen only on first
     * open, so p_load has no effect for a library that is already cached. Every call, whether it
     * creates or reuses, registers p_lock_owner on the folder. A load in progress blocks other
     * opens until it finishes.
     */
    public static pMediaLibrary openLibrary(final File p_folder, final Object p_lock_owner, boolean p_load) throws Throwable
    {
        synchronized(CACHE.m_cache_libraries)
        {
            pMediaLibrary i_library = (pMediaLibrary)CACHE.m_cache_libraries.get(p_folder);
            if(i_library == null)
            {
                i_library = openLibraryImpl(p_folder, p_lock_owner);
                // A null from openLibraryImpl means the folder could not be locked. Nothing is cached
                // in that case.
                if(i_library == null)
                    throw new Exception("Failed to lock folder...");

                CACHE.put(i_library);

                if(p_load)
                    i_library.load();
            }

            CACHE.m_cache_libraries.lock(p_folder, p_lock_owner);

            if(pStaticTraceImpl.isDebugEnabled())
                pStaticTraceImpl.debug("MediaLibrary", "Cache: ", CACHE.m_cache_libraries.toString());

            return i_library;
        }      
    }

    private pFilePersistentProperties m_data_tags_groups;

    private pMediaLibrarySearch m_search = new pMediaLibrarySearch(this);

    /**
     * Always returns true; failures are only printed.
     */
    private boolean close() {
        setStatus("MediaLibrary", "Closing library...");
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Closing library: ", getFolder().getAbsolutePath(), ":...");
        }
        try {
            // Save first, while the lists and handlers are still in place.
            save();
            pFilePersistentProperties.close(m_data_tags_groups);
            m_handler_addfiles = null;
            m_handler_findMetadata = null;
            m_handler_setMetadata = null;
            m_handler_setImage = null;
            // The auto-add handler is not created at construction, so it may be null here.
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
            m_data_lists.clear();
            for (Object i_object : m_bin) {
                m_handler_remove.removeImpl(null, i_object, false, false, true);
            }
            m_handler_remove = null;
            if (m_handler_threads != null) {
                m_handler_threads.clear();
                m_handler_threads.dispose();
            }
            // Each filter map is locked while it is disposed and cleared, so concurrent users of
            // the same map are kept out.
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
            // The database handle is only set elsewhere and may be null on a library that never
            // opened one.
            if (m_data_db != null) {
                pSimpleDBManager.getDefaultInstance().close(m_data_db);
            }
            dispose();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // This is outside the try, so the user properties are closed even when disposal fails.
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
        // The listeners are detached before they are nulled, so the properties object stops
        // calling back into a closed library.
        getUserProperties().removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME.getName(),
                m_listener_name);
        m_listener_name = null;
        getUserProperties().removePropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_FILE_LOCK.getName(),
                m_listener_filelock);
        m_listener_filelock = null;
        getUserProperties().removePropertyChangeListener(m_listener_config);
        m_listener_config = null;
        // The state becomes DISPOSED whether or not disposal succeeded.
        m_handler_state.setState(pStateHandler.STATE.DISPOSED);
        m_handler_update = null;
        // This clears the root key's back reference to the library.
        ROOT.m_library = null;
        return true;
    }

    /**
     * Synchronized so that the duplicate check and the add cannot interleave with another
     * synchronized mutation of this library.
     */
    private synchronized pMediaDocumentGroup addNewGroup(String p_listid, String p_type, final String p_name)
            throws Exception {
        if (p_name == null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group name cannot be empty"));
        }
        // p_listid must name a registered pMediaDocumentGroupList. An unknown ID gives null here
        // and fails on the next line; a list of another kind fails the cast.
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get(p_listid);
        // An empty additional name means the duplicate check only covers groups without an owner.
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        if (i_list.get(i_key) != null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " Group already exists with the same name: ", p_name));
        }
        final pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        i_list.add(i_group, null, false);
        // The group is saved before "new.group" fires, so listeners see a persisted group.
        save();
        firePropertyChange("new.group", null, i_group);
        return i_group;
    }

    private synchronized pMediaDocumentGroupGroup addNewGroupGroup(String p_listid, String p_type, final String p_name)
            throws Exception {
        if (p_name == null) {
            throw new Exception(pStringUtil.concat("A ", p_type, " name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new Exception(pStringUtil.concat("A ", p_type, " name cannot be empty"));
        }
        // p_listid must name a registered pMediaDocumentGroupGroupList.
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

    public synchronized pMediaDocumentGroup addNewPlaylist(final String p_name, final String p_username,
            final Map<String, Object> p_metadata) throws pDuplicateNameException {
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        }
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        // The key includes the user name, so two users can each have a playlist with the same
        // name.
        pGroupKey i_key = new pGroupKey(this, p_name, p_username);
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException("A playlist already exists with the same name: ".concat(p_name));
        }
        final pMediaDocumentGroup i_group = i_list.newGroup(i_key, null);
        if (p_metadata != null) {
            for (String i_mkey : p_metadata.keySet()) {
                i_group.setProperty(i_mkey, pString.valueOf(p_metadata.get(i_mkey), null));
            }
        }
        // Metadata is set before the group is added, so the list receives it already filled in.
        // Unlike addNewGroup, no "new.group" event is fired here.
        i_list.add(i_group, null, false);
        save();
        return i_group;
    }

    public synchronized pMediaDocumentGroup getPlaylist(final String p_name) throws pDuplicateNameException {
        if (p_name == null) {
            throw new IllegalArgumentException("A playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException("A playlist name cannot be empty");
        }
        final pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
        // The lookup uses an empty user name. Playlists created with a non-empty user name in
        // addNewPlaylist are not found here.
        pGroupKey i_key = new pGroupKey(this, p_name, "");
        return i_list.get(i_key);
    }

    public synchronized void renameGroup(final pMediaDocumentGroup p_group, final String p_name)
            throws pDuplicateNameException, pUnauthorizedException {
        if (p_name == null) {
            throw new IllegalArgumentException(pStringUtil.concat("A ", p_group.getType(), " name cannot be null"));
        }
        if (!pString.isValid(p_name)) {
            throw new IllegalArgumentException(pStringUtil.concat("A ", p_group.getType(), " name cannot be empty"));
        }
        // Backslash is the path separator in group-of-group names (see renameGroupGroup), so it is
        // refused in new names.
        if (p_name.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("The new name is invalid: \\ characters are not allowed");
        }
        final pMediaDocumentGroupList i_list = p_group.m_parent;
        // The key keeps the group's additional name, so the duplicate check only covers groups
        // with that same additional name.
        pGroupKey i_key = new pGroupKey(this, p_name, p_group.getAdditionalName());
        if (i_list.get(i_key) != null) {
            throw new pDuplicateNameException(pStringUtil.concat("A ", p_group.getType(),
                    " already exists with the same name: ", p_name));
        }
        i_list.rename(p_group, p_name);
        save();
    }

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
        if (i_pos < 0) {
            i_newname = p_name;
        } else {
            // Nested group: keep the parent path and replace only the last segment
            i_pos = i_gname.lastIndexOf('\\');
            pBaseStringBuilder i_sb = new pBaseStringBuilder(i_pos + 1 + p_name.length());
            i_sb.append(i_gname, 0, i_gname.lastIndexOf('\\'));
            i_sb.append('\\');
            i_sb.append(p_name);
            i_newname = i_sb.toString();
        }
        // The duplicate check uses the full path, so the same last segment may exist under a
        // different parent.
        if (i_list.get(i_newname) != null) {
            throw new Exception(pStringUtil.concat("A ", p_group.getType(), " already exists with the same name: ",
                    i_newname));
        }
        i_list.rename(p_group, i_newname);
        save();
    }

    public synchronized pMediaDocumentGroupGroup addNewGroupPlaylist(final String p_name) throws Exception {
        if (p_name == null) {
            throw new Exception("A group playlist name cannot be null");
        }
        if (!pString.isValid(p_name)) {
            throw new Exception("A group playlist name cannot be empty");
        }
        final pMediaDocumentGroupGroupList i_list = (pMediaDocumentGroupGroupList) m_data_lists
                .get("group.playlists.medias");
        // The group-of-groups list is keyed by plain name, with no user part.
        if (i_list.get(p_name) != null) {
            throw new Exception("A group playlist already exists with the same name: ".concat(p_name));
        }
        final pMediaDocumentGroupGroup i_group = i_list.newGroupGroup(p_name, null);
        i_list.add(i_group, false);
        save();
        return i_group;
    }

    public pMediaLibrary_FutureTask findMetadata(Component p_component, final pMediaLibrary_Object p_object,
            boolean p_user) {
        // Defaults p_find_data to true.
        return findMetadata(p_component, p_object, p_user, true);
    }

    /**
     * Returns null when the object is null, detached or owned by another library. close() nulls
     * the handler, so this is only valid on an open library.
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
        // Capability is decided per list ID and user flag, not per object.
        return m_handler_findMetadata.canFindMetadata(p_object.getListID(), p_user);
    }

    /**
     * Same ownership checks as above. Returns null when they fail.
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

    /**
     * Runs the tasks of load() that read the base lists side by side.
     */
    private static final ExecutorService m_executor = Executors.newCachedThreadPool(new pThreadFactory("Media Library Loader ", true));

    /**
     * Reads the library file and data folders.
     */
    protected synchronized void load() throws Exception {
        // State transitions are checked and set under m_handler_state so two callers cannot both move
        // the library from NEW to STARTING.
        synchronized (m_handler_state) {
            switch (m_handler_state.getState()) {
                case NEW: {
                    m_handler_state.setState(pStateHandler.STATE.STARTING);
                    break;
                }
                case STARTING:
                case STARTED: {
                    // A second call made while loading is under way, or after it has finished, returns at
                    // once without waiting for that load to complete.
                    return; // The library is loading or loaded.
                }
                default: {
                    // Any state other than NEW, STARTING or STARTED is checked against RUNNING by
                    // assertState.
                    m_handler_state.assertState(pStateHandler.STATE.RUNNING);
                    return; // The library is already running.
                }
            }
        }


        final long
                        i_now=System.currentTimeMillis();
        pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.setValue(getUserProperties(), null, i_now);

        final File p_folder=getFolder();

        // The database is opened before the folder check, so m_data_db is set even when the library
        // folder is missing.
        m_data_db=pSimpleDBManager.getDefaultInstance().getDB(new File(p_folder, "data"));
        if (m_data_db instanceof pHasComponentProperties) {
            ((pHasComponentProperties)m_data_db).setComponentProperties(getComponentProperties());
        }

        // With no library folder, no lists are added and the state stays STARTING, so later calls to
        // load() return at once.
        if (!p_folder.exists()) {
            return;
        }
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("MediaLibrary", "Loading start...");
        }

        // The eight base lists load in parallel and do not depend on one another. Each task sets its
        // own field, and the add-on lists built below read those fields.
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

        for (int i=0; i<i_tasks.length; i++) {
            m_executor.execute(i_tasks[i]);
        }
        // get() waits for every task, and the completed FutureTask makes the fields it set visible to
        // this thread. A task that threw makes get() throw, which aborts the load before the add-ons.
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
        // i_glist is reused for several lists. Each cast below relies on the value most recently
        // assigned to it.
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
        addList(i_glist=new pPlaylists_Default("playlists.default", m_music)); // Default
        addList(i_glist=new pPlaylists_Medias("playlists.medias", m_music)); // Playlists medias
        // m_playlists holds the medias playlists, not the default list added just before.
        m_playlists=i_glist;
        addList(new pPlaylists_Groups(this, (pPlaylists_Medias)i_glist)); // Playlists groups  - medias
        addList(new pGroupPlaylists_Medias("group.playlists.medias", m_albums));

        // Queued objects are removed only once every list is registered, so removal can reach all of
        // them.
        for (Object i_object : m_bin) {
            m_handler_remove.removeImpl(null, i_object, false, false, true);
        }

        // tags.cfg maps a lower-cased tag name to its groups.
        final File p_tagsgroups=new File(getFolder(), "data/tags.cfg");
        m_data_tags_groups=pFilePersistentProperties.open(p_tagsgroups);
        // When tags.cfg is missing, it is seeded from the "metadata.genre" value of every object in
        // each list whose id ends with ".tags". Objects with an empty genre are skipped.
        if (!m_data_tags_groups.getFile().exists()) {
            // Load with the default if tags.cfg no exists...
            m_data_tags_groups.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, "false"); // Fast save.
            {
                Object i_obj, i_objs[];

                String i_lid, i_groups;
                for (int i_listIdx=0, i_listCount=pMediaLibraryConstants.LISTIDS.length; i_listIdx<i_listCount; i_listIdx++) {
                    if ((i_lid=pMediaLibraryConstants.LISTIDS[i_listIdx]).endsWith(".tags")) {
                        // getList must return a list for every LISTIDS entry ending in ".tags". All of them
                        // are registered above.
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
            // Lookups lower-case the name, so any mixed-case key left in the file could never be found.
            // Each such key is rewritten in lower case. If two keys differ only in case, the one
            // processed last wins.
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
        // No saved-with-version value means the library predates version tracking. Its movie poster
        // folders are upgraded once.
        if (!(pString.isValid(i_version=pMediaLibraryConstants.PROP_LIBRARY_SAVED_WITH_VERSION.getValue(getUserProperties(), null)))) {
            {
                final pBaseStringBuilder i_sb=new pBaseStringBuilder();
                for (int i=0; i<100; i++) {
                    // This checks folders 0 to 99, for example "poster/movies.movies/7" when i is 7.
                    final File i_posters=new File(getFolder(), pBaseStringBuilder.append(i_sb, "poster/movies.movies/", i));
                    if (i_posters.exists()) {
                        final File i_t=new File(i_posters, "=Thumbs");
                        if (!i_t.exists()) {
                            i_t.mkdirs();
                        }
                        // A failure in one folder is printed and the loop goes on with the next folder.
                        try {
                            pPictures_PictureFolder.optimize(i_posters, false, false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The version is written on every load, so the upgrade above runs only once per library.
        pMediaLibraryConstants.PROP_LIBRARY_SAVED_WITH_VERSION.setValue(getUserProperties(), null, pMediaLibraryHTTPViewer.getVersion());

        final long i_end=System.currentTimeMillis();
        pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.setValue(getUserProperties(), null, i_end);

        if (pStaticTraceImpl.isInfoEnabled()) {
            // Example: 850 ms is logged as "850 milliseconds". 4200 ms gives s=4 and is logged through
            // pDuration. A value of 0 or 1 uses the singular.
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

        // The auto-add handler is created only after every list exists. The state becomes RUNNING
        // last.
        m_handler_autoaddfiles=new pHandler_AutoAddFiles(this);

        synchronized (m_handler_state) {
            m_handler_state.setState(pStateHandler.STATE.RUNNING);
        }

    }

    public pSimpleList getTaskList() {
        return m_handler_threads.getTaskList();
    }

    /**
     * Adds an object list.
     */
    private void addList(pMediaLibrary_ObjectList p_list) {
        // Locking is needed because the parallel loading tasks call this concurrently. A list whose
        // type is already present replaces the earlier one.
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
        // This returns null for an unknown list id.
        return m_data_lists.get(p_list_id);
    }

    /**
     * Gets an object list.
     * @param p_list_id the object type like : medias, artists, collections, genres. See the constants
    in the framework object.
     */
    public pSimpleList getList(CharSequence p_list_id) {
        // This returns null when no list with this id is registered. The same rule holds for the
        // comparator and root group getters below.
        final pMediaLibrary_ObjectList i_list=m_data_lists.get(p_list_id);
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
        final pMediaLibrary_ObjectList i_list=m_data_lists.get(p_list_id);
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
        final pMediaLibrary_ObjectList i_list=m_data_lists.get(p_list_id);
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
        final pMediaLibrary_ObjectList i_list=m_data_lists.get(p_list_id);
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
        // A null or empty file list is ignored. Otherwise a pRunnable_Add is created for the files and
        // executed.
        if (p_files!=null&&p_files.size()>=1) {
            new pRunnable_Add(p_files, null).execute();
        }
    }

    /**
     * Gets a default object tag grouping.
     */
    public String getDefaultTagGrouping(String p_name) {
        // The name is lower-cased, so lookup ignores case. This can only be called after load() has
        // opened tags.cfg.
        return m_data_tags_groups.getProperty(p_name.toLowerCase());
    }


    /**
     * Sets a default object tag grouping.
     */
    public void setDefaultTagGrouping(String p_name, String p_value) {
        // The key is stored in lower case to match the lookup in getDefaultTagGrouping.
        m_data_tags_groups.setProperty(p_name.toLowerCase(), p_value);
    }

    /**
     * A shared registry of opened libraries, keyed by folder. openLibrary synchronizes on its map
     * so that each folder gets only one instance.
     */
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
                final long i_total = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_total);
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
                final long i_total = i_music_tracks + i_movies_tracks + i_tvshows_tracks;
                return pString.toString(i_total);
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
    private static final String[] CUSTOM_THUMBS;

    static {
        CUSTOM_THUMBS = new String[] {
            ".genres", "artwork/genres/", ".tags", "artwork/tags/", ".authors", "artwork/authors/", ".artists",
            "artwork/artists/", ".actors", "artwork/actors/", ".models", "artwork/models/"
        };
    }

    private java.lang.String m_owner_id;

    /**
     * Each thread gets its own builder, starting at a capacity of 32, so no builder is shared
     * across threads.
     */
    private static final ThreadLocal<pBaseStringBuilder> THREAD_LOCAL_STRING_BUILDER;

    static {
        THREAD_LOCAL_STRING_BUILDER = new ThreadLocal<pBaseStringBuilder>() {
            @Override
            protected pBaseStringBuilder initialValue() {
                return new pBaseStringBuilder(32);
            }
        };
    }

    private File m_data_folder_next_backup;

    private Date m_history_date = new Date();



    public pMediaDocumentGroupGroup getMediaDocumentGroupGroup(CharSequence p_list_id, String p_key) {
        pMediaLibrary.pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        // Returns null when the list is missing or is not a group-of-groups list.
        if (i_list instanceof pMediaDocumentGroupGroupList) {
            return ((pMediaDocumentGroupGroupList) i_list).get(p_key);
        }
        return null;
    }

    public pMediaDocumentGroupGroup getMediaDocumentGroupGroupByID(CharSequence p_list_id, String p_key) {
        pMediaLibrary.pMediaLibrary_ObjectList i_list = getObjectList(p_list_id);
        if (i_list instanceof pMediaDocumentGroupGroupList) {
            return ((pMediaDocumentGroupGroupList) i_list).getByID(p_key);
        }
        return null;
    }

    /**
     * No-op hook for subclasses, called with a loaded group.
     */
    protected void onCustomLoad(pMediaDocumentGroup p_group) {
    }

    protected void onCustomLoad(pMediaDocumentGroupGroup p_group) {
    }

    /**
     * Picks the URI tagged with the object's main language ("metadata.lang.main"). Returns null
     * when that language is unset.
     */
    public static String selectMainLangURI(Object p_object, String p_uris) {
        String i_lang_main = pStringProviders.getDefaultInstance("metadata.lang.main", false).toString(p_object);
        return selectLangURI(p_uris, i_lang_main);
    }

    /**
     * Returns null when either argument is invalid or no token's language matches.
     */
    public static String selectLangURI(String p_uris, String p_lang) {
        if (!pString.isValid(p_uris)) {
            return null;
        }
        if (!pString.isValid(p_lang)) {
            return null;
        }
        String i_token = null;
        // Holds the tokenizer position between calls, so the loop walks the comma list once and
        // returns the first matching URI.
        int[] i_data = new int[1];
        while ((i_token = pStringTrimTokenizer.nextToken(p_uris, ',', i_data)) != null) {
            String i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_token);
            if (pString.isValid(i_lang)) {
                if (i_lang.startsWith("iso639-1:")) {
                    // Prefixed tags are compared from just after "iso639-1:" to the end. So
                    // "iso639-1:fr" matches "fr", while unprefixed tags must equal p_lang exactly.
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
     * Best effort: every failure is swallowed, so a history line may be lost silently. A null user
     * falls back to the JVM's "user.name". Each user gets one cached log under the conf folder at
     * "copy/<ID>/history-<user>.log".
     */
    public void addToHistory(String p_user, String p_message) {
        if (p_message == null) {
            return;
        }
        try {
            if (p_user == null) {
                p_user = System.getProperty("user.name");
            }
            // The map lock also guards the single shared m_history_date, which is mutated before
            // formatting. Both steps must stay inside the block or concurrent writers could stamp
            // each other's time.
            synchronized (m_data_user_history) {
                File m_history_file = m_data_user_history.get(p_user);
                if (m_history_file == null) {
                    m_data_user_history.put(p_user, m_history_file = new File(pConfigUtil.getConfFolder(),
                            pStringUtil.concat("copy/", getID(), "/history-", p_user, ".log")));
                }
                pUnix.createFileFolder(m_history_file);
                m_history_date.setTime(System.currentTimeMillis());
                pUnix.appendTextFile(m_history_date.toString(), " ", p_message, "\r\n", m_history_file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the single-message overload, this one writes even when the message parts are null.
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

    public File getBackupFile(File p_file) {
        if (!getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_BACKUP_ENABLED)) {
            return null;
        }
        String i_path = p_file.getName();
        // Climbs from p_file towards the library folder, prefixing each folder name.
        // "<folder>/a/b/c.mkv" maps to "<next backup>/a/b/c.mkv". Returns null when backup is
        // disabled or the file is not under getFolder().
        while (true) {
            p_file = p_file.getParentFile();
            if (p_file == null) {
                return null;
            }
            // File.equals compares abstract path names, so p_file must use the same path form as
            // getFolder() or the match is never found.
            if (p_file.equals(getFolder())) {
                return new File(m_data_folder_next_backup, i_path);
            }
            i_path = pStringUtil.concat(p_file.getName(), "/", i_path);
        }
    }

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
     * A new ID, unique across libraries and runs, for an object that has no index of its own.
     */
    public String newRecordID() {
        return pUUIDUtil.toString(UUID.randomUUID());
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
