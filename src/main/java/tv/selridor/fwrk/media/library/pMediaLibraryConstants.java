/*
 * Gathers the media library's fixed data: list ids as parallel arrays, accepted media type names,
 * the metadata that Blu-ray and DVD imports receive, picture scaling sizes, and the config
 * properties for a library, its lists and its scheduled jobs. Two static blocks fill
 * ULISTIDS_FOR_MEDIAS and the read-only import maps when the class loads. List and job keys carry
 * ${1} or ${ID} for a list id or a job id. An instance only carries a config handler, and
 * getDefaultInstance returns one shared instance.
 */
package tv.selridor.fwrk.media.library;

import java.util.HashMap;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;

/**
 * Settings, list ids, media types and names shared by the media library, its lists and its
 * viewers. The settings of a library are read through the library's config handler; the few
 * settings that do not belong to one library are read through the default instance.
 */
public class pMediaLibraryConstants implements pHasConfigHandler {
    //////////////
    // list ids //
    //////////////

    /**
     * Every list that a library creates when it loads, by its type.
     */
    public static final String[] LISTIDS = {
        "music.medias", "music.albums", "music.artists", "music.genres",
        "movies.medias", "movies.movies", "movies.groups", "movies.genres", "movies.tags", "movies.actors",
        "homevideos.medias", "homevideos.movies", "homevideos.tags",
        "tvshows.medias", "tvshows.seasons", "tvshows.genres", "tvshows.actors",
        "podcasts.medias", "podcasts.albums", "podcasts.genres",
        "books.medias", "books.groups", "books.genres", "books.tags", "books.authors",
        "pictures.medias", "pictures.groups", "pictures.genres", "pictures.authors", "pictures.models", "pictures.tags",
        "radios.medias", "radios.radios", "radios.genres",
        "playlists.default", "playlists.medias", "playlists.groups",
        "group.playlists.medias"
    };

    /**
     * The lists of media documents, one per kind of media.
     */
    public static final String[] LISTIDS_FOR_MEDIAS = {
        "music.medias", "movies.medias", "homevideos.medias", "tvshows.medias",
        "podcasts.medias", "books.medias", "pictures.medias", "radios.medias"
    };

    /**
     * LISTIDS_FOR_MEDIAS in the same order, with dots turned into underscores, as request
     * parameters spell them.
     */
    public static final String[] ULISTIDS_FOR_MEDIAS = new String[LISTIDS_FOR_MEDIAS.length];

    /**
     * Every genre list in LISTIDS. Home videos have none, so there are seven ids, and an index
     * here does not match LISTIDS_FOR_MEDIAS: index 2 is "tvshows.genres" here but
     * "homevideos.medias" there.
     */
    public static final String[] LISTIDS_FOR_GENRES = {
        "music.genres", "movies.genres", "tvshows.genres", "podcasts.genres", "books.genres", "pictures.genres", "radios.genres"
    };

    /**
     * The four tag lists in LISTIDS; the music, TV show, podcast and radio lists have no tags
     * list.
     */
    public static final String[] LISTIDS_FOR_TAGS = {
        "movies.tags", "homevideos.tags", "books.tags", "pictures.tags"
    };

    /**
     * Pairs of a list id and the class of the objects that its view handles.
     */
    public static final Object[] LISTIDS_AND_CLASSES = {
        "music.medias", pMediaLibrary.pMediaDocument.class,
        "music.albums", pMediaLibrary.pMediaDocumentGroup.class,
        "music.artists", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "music.genres", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "movies.medias", pMediaLibrary.pMediaDocument.class,
        "movies.movies", pMediaLibrary.pMediaDocumentGroup.class,
        "movies.groups", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "movies.genres", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "movies.tags", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "movies.actors", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "homevideos.medias", pMediaLibrary.pMediaDocument.class,
        "homevideos.movies", pMediaLibrary.pMediaDocumentGroup.class,
        "homevideos.tags", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "tvshows.medias", pMediaLibrary.pMediaDocument.class,
        "tvshows.seasons", pMediaLibrary.pMediaDocumentGroup.class,
        "tvshows.genres", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "tvshows.actors", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "podcasts.medias", pMediaLibrary.pMediaDocument.class,
        "podcasts.albums", pMediaLibrary.pMediaDocumentGroup.class,
        "podcasts.genres", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "books.medias", pMediaLibrary.pMediaDocument.class,
        "books.groups", pMediaLibrary.pMediaDocumentGroup.class,
        "books.genres", pMediaLibrary.pMediaDocumentGroup.class,
        "books.tags", pMediaLibrary.pMediaDocumentGroup.class,
        "books.authors", pMediaLibrary.pMediaDocumentGroup.class,
        "pictures.medias", pMediaLibrary.pMediaDocument.class,
        "pictures.groups", pMediaLibrary.pMediaDocumentGroup.class,
        "pictures.genres", pMediaLibrary.pMediaDocumentGroup.class,
        "pictures.authors", pMediaLibrary.pMediaDocumentGroup.class,
        "pictures.models", pMediaLibrary.pMediaDocumentGroup.class,
        "pictures.tags", pMediaLibrary.pMediaDocumentGroup.class,
        "radios.medias", pMediaLibrary.pMediaDocument.class,
        "radios.radios", pMediaLibrary.pMediaDocumentGroup.class,
        "radios.genres", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "playlists.default", pMediaLibrary.pMediaDocumentGroup.class,
        "playlists.medias", pMediaLibrary.pMediaDocumentGroup.class,
        "playlists.groups", pMediaLibrary.pMediaDocumentGroupGroup.class,
        "group.playlists.medias", pMediaLibrary.pMediaDocumentGroupGroup.class
    };

    static {
        // Fills ULISTIDS_FOR_MEDIAS index by index, so both arrays keep one order; for example,
        // index 3 "tvshows.medias" becomes "tvshows_medias". Static initializers run in text
        // order, so this block relies on both array fields being declared above it.
        for (int i = 0; i < LISTIDS_FOR_MEDIAS.length; i++) {
            // replace(char, char) changes every dot, not just the first.
            ULISTIDS_FOR_MEDIAS[i] = LISTIDS_FOR_MEDIAS[i].replace('.', '_');
        }
    }

    /////////////////
    // media types //
    /////////////////

    private static final String[] TYPES_MUSIC = { "Music", "Music Video", "Song" };

    /**
     * Its first entry, "Movie", is the type that METADATA_BLURAY and METADATA_DVD put on imports.
     */
    private static final String[] TYPES_MOVIE = { "Movie", "Film" };

    private static final String[] TYPES_HOMEVIDEO = { "Home Video" };

    /**
     * "TV Episode" is listed here but not in MEDIA_TYPES or MEDIA_TYPES2.
     */
    private static final String[] TYPES_TVSHOW = { "TV Show", "TV Episode" };

    /**
     * Each of these single-entry arrays matches one entry of MEDIA_TYPES word for word.
     */
    private static final String[] TYPES_PODCAST = { "Podcast" };

    private static final String[] TYPES_BOOK = { "Book" };

    /**
     * "Picture Folder" is in MEDIA_TYPES2 but not in MEDIA_TYPES.
     */
    private static final String[] TYPES_PICTUREFOLDER = { "Picture Folder" };

    private static final String[] TYPES_RADIO = { "Radio" };

    /**
     * Only "Video"; TYPES_VIDEO_FILES adds "Movie" to it.
     */
    private static final String[] TYPES_VIDEO = { "Video" };

    /**
     * Types of plain video files, that an import can take as home videos.
     */
    public static final String[] TYPES_VIDEO_FILES = { "Video", "Movie" };

    /**
     * The types that a document can be given.
     */
    public static final String[] MEDIA_TYPES = {
        "Music", "Music Video", "Movie", "Home Video", "TV Show", "Podcast", "Book", "Radio", "Video"
    };

    /**
     * The types that a file can be imported as: the document types and picture folders.
     */
    public static final String[] MEDIA_TYPES2 = {
        "Music", "Music Video", "Movie", "Home Video", "TV Show", "Podcast", "Book", "Picture Folder", "Radio", "Video"
    };

    /**
     * Like the other get methods below, this returns the static array itself, not a copy, so every
     * caller shares it and none may write into it. The music types include "Music Video" and
     * "Song" beside "Music", and "Song" is in neither MEDIA_TYPES list.
     */
    public static String[] getTypesForMusicMedias() {
        return TYPES_MUSIC;
    }

    /**
     * "Film" is accepted as well as "Movie", but only "Movie" is in MEDIA_TYPES.
     */
    public static String[] getTypesForMovieMedias() {
        return TYPES_MOVIE;
    }

    public static String[] getTypesForHomeVideoMedias() {
        return TYPES_HOMEVIDEO;
    }

    /**
     * Both "TV Show" and "TV Episode" count as TV show media.
     */
    public static String[] getTypesForTVShowMedias() {
        return TYPES_TVSHOW;
    }

    public static String[] getTypesForPodcastMedias() {
        return TYPES_PODCAST;
    }

    public static String[] getTypesForBookMedias() {
        return TYPES_BOOK;
    }

    /**
     * The only getter for a type that MEDIA_TYPES2 holds but MEDIA_TYPES does not.
     */
    public static String[] getTypesForPictureFolders() {
        return TYPES_PICTUREFOLDER;
    }

    public static String[] getTypesForRadios() {
        return TYPES_RADIO;
    }

    public static String[] getTypesForVideoMedias() {
        return TYPES_VIDEO;
    }

    /**
     * Metadata given to a Blu-ray folder when it is imported.
     */
    public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_BLURAY;

    /**
     * Metadata given to a DVD folder when it is imported.
     */
    public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_DVD;

    static {
        // Runs after TYPES_MOVIE is set, because static initializers run in text order, so
        // TYPES_MOVIE[0] already reads "Movie". Each map is filled in a local HashMap that nothing
        // else holds, then wrapped as read-only.
        HashMap<CharSequence, Object> i_bluray = new HashMap<CharSequence, Object>();
        i_bluray.put("metadata.type", TYPES_MOVIE[0]);
        i_bluray.put("metadata.format", "Blu-ray");
        // The wrapper is the only reference that leaves the block, so this class offers no way to
        // change the map afterwards.
        METADATA_BLURAY = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_bluray);
        // A separate map, so the two import maps share no entries; they differ only in
        // "metadata.format".
        HashMap<CharSequence, Object> i_dvd = new HashMap<CharSequence, Object>();
        i_dvd.put("metadata.type", TYPES_MOVIE[0]);
        i_dvd.put("metadata.format", "DVD");
        // Both maps are blank finals, and the compiler requires this block to assign each of them
        // exactly once.
        METADATA_DVD = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_dvd);
    }

    ///////////
    // names //
    ///////////

    /**
     * The year shown for a document that has none.
     */
    public static final String ALBUM_NAME_UNKNOWN = "Unknown Album";

    /**
     * The library title, kept under the same key as the library name.
     */
    public static final pProperty PNAME_TITLE = new pProperty("library.name", null);

    /**
     * Stored names that a group answers from its own values.
     */
    public static final String[] PROPS_ITEM = { "metadata.library.owner", "metadata.library.private", "metadata.library.title.sort" };

    /**
     * Boolean presentation values, as pairs: the stored name, then the request parameter that
     * sets it.
     */
    public static final String[] MNAME_PRES = { "metadata.library.private", "metadata_library_private" };

    /**
     * Stored names that a text search looks into.
     */
    public static final String[] MNAME_SEARCH = {
        "name", "metadata.title", "metadata.artist", "metadata.album", "metadata.show", "metadata.author"
    };

    /**
     * Names whose value in the file's own metadata wins over the value found before.
     */
    public static final String[] MNAME_OVERREAD = { "metadata.type", "metadata.title", "metadata.genre" };

    /**
     * Pairs of a name and a value: a file's own metadata holding that value for that name is
     * ignored, as the default that tagging tools write.
     */
    public static final String[] MNAME_OVERREAD_IGNORED_VALUES = { "metadata.type", "Music" };

    ///////////////////
    // scaling sizes //
    ///////////////////

    /**
     * One screen size that pictures are scaled for. Scaled copies live in a folder named after
     * the size beside the pictures.
     */
    public static class pScalingSize {
        private final int m_width;

        private final int m_height;

        /**
         * Computed once in the constructor, so every folder getter builds on the same string.
         */
        private final String m_folder;

        /**
         * Does no range check on its arguments: width 0 and height 0 give the folder
         * "=Scaled0x0/".
         */
        public pScalingSize(int p_width, int p_height) {
            m_width = p_width;
            m_height = p_height;
            // The leading "=" and the trailing "/" are part of the name: 1920 and 1080 give
            // "=Scaled1920x1080/".
            m_folder = "=Scaled" + p_width + "x" + p_height + "/";
        }

        public int getWidth() {
            return m_width;
        }

        public int getHeight() {
            return m_height;
        }

        /**
         * Decimal text of the width, for example "1920" for the first entry of SCALING_SIZES.
         */
        public String getWidthString() {
            return Integer.toString(m_width);
        }

        /**
         * Decimal text of the height, for example "720" for the middle entry of SCALING_SIZES.
         */
        public String getHeightString() {
            return Integer.toString(m_height);
        }

        /**
         * The folder name with a trailing slash, so that a file name can follow it.
         */
        public String getThumbFolderName() {
            return m_folder;
        }

        public String getThumbFolderMetadataCfgName() {
            // Folder plus file name, for example "=Scaled1280x720/metadata.cfg"; no separator is
            // added here because m_folder already ends in a slash.
            return m_folder.concat("metadata.cfg");
        }

        public String getThumbFolderThumbMetadataCfgName() {
            // Goes one folder deeper, for example "=Scaled1920x1080/=Thumbs/metadata.cfg".
            return m_folder.concat("=Thumbs/metadata.cfg");
        }
    }

    /**
     * From the largest size to the smallest.
     */
    public static final pScalingSize[] SCALING_SIZES = {
        new pScalingSize(1920, 1080), new pScalingSize(1280, 720), new pScalingSize(640, 480)
    };

    //////////////////////
    // global settings //
    //////////////////////

    public static final pConfigBooleanProperty PROP_IMPORT_BLURAY_ENABLED
        = new pConfigBooleanProperty("import.bluray.enabled", true, true, true, true, false, false);

    /**
     * Built with the same arguments as PROP_IMPORT_BLURAY_ENABLED; only the key differs.
     */
    public static final pConfigBooleanProperty PROP_IMPORT_DVD_ENABLED
        = new pConfigBooleanProperty("import.dvd.enabled", true, true, true, true, false, false);

    ///////////////////////
    // library settings //
    ///////////////////////

    public static final pConfigProperty PROP_LIBRARY_ID
        = new pConfigProperty("library.id", null, true, false, true, false, false);

    /**
     * Shares its key "library.name" with PNAME_TITLE, so the library name and title are one stored
     * value.
     */
    public static final pConfigProperty PROP_LIBRARY_NAME
        = new pConfigProperty("library.name", null, true, true, true, false, false);

    public static final pConfigProperty PROP_LIBRARY_FOLDER
        = new pConfigProperty("library.folder", null, true, false, true, false, false);

    public static final pConfigProperty PROP_LIBRARY_CREATED_BY
        = new pConfigProperty("library.created.by", null, true, false, true, false, false);

    public static final pConfigProperty PROP_LIBRARY_CREATED_WITH_VERSION
        = new pConfigProperty("library.created.with.version", null, true, false, true, false, false);

    public static final pConfigProperty PROP_LIBRARY_SAVED_WITH_VERSION
        = new pConfigProperty("library.saved.with.version", null, true, false, true, false, false);

    /**
     * Like the other four date properties below, built with 0L and bounded from 0L to
     * Long.MAX_VALUE.
     */
    public static final pConfigLongProperty PROP_LIBRARY_CREATED_DATE
        = new pConfigLongProperty("library.created.date", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    public static final pConfigLongProperty PROP_LIBRARY_OPENED_DATE
        = new pConfigLongProperty("library.opened.date", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    public static final pConfigLongProperty PROP_LIBRARY_LOAD_STARTED_DATE
        = new pConfigLongProperty("library.load.started.date", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    public static final pConfigLongProperty PROP_LIBRARY_LOAD_COMPLETED_DATE
        = new pConfigLongProperty("library.load.completed.date", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    public static final pConfigLongProperty PROP_LIBRARY_SAVED_DATE
        = new pConfigLongProperty("library.saved.date", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    /**
     * Recently used values, separated by '|'.
     */
    public static final pConfigProperty PROP_LIBRARY_RECENT
        = new pConfigProperty("library.recent", "", true, true, true, false, false);

    /**
     * The file, in the library folder, that holds the library's own thumbnail.
     */
    public static final pConfigProperty PROP_LIBRARY_THUMBNAIL_FILENAME
        = new pConfigProperty("library.thumbnail.filename", "thumbnail.jpg", true, true, true, false, false);

    /**
     * Stored under "library.owner"; the "metadata.library.owner" name in PROPS_ITEM is a different
     * key.
     */
    public static final pConfigProperty PROP_OWNER
        = new pConfigProperty("library.owner", null, true, true, true, false, false);

    /**
     * Stored under "library.private"; the "metadata.library.private" name in MNAME_PRES and
     * PROPS_ITEM is a different key.
     */
    public static final pConfigBooleanProperty PROP_PRIVATE
        = new pConfigBooleanProperty("library.private", false, true, true, true, false, false);

    /**
     * Read from the local copy of the settings: when set, the library folder is locked while
     * the library is open.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_FILE_LOCK
        = new pConfigBooleanProperty("library.file.lock", false, true, true, true, false, false);

    /**
     * Grouping keys compare names ignoring case.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_IGNORECASE
        = new pConfigBooleanProperty("library.ignorecase", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_BACKUP_ENABLED
        = new pConfigBooleanProperty("library.backup.enabled", true, true, true, true, false, false);

    /**
     * Height, in pixels, of the artwork that the library stores.
     */
    public static final pConfigIntegerProperty PROP_LIBRARY_ARTWORK_HEIGHT
        = new pConfigIntegerProperty("library.artwork.height", 600, 64, 4096, true, true, true, false, false);

    /**
     * A library-wide key; PROP_LIBRARY_LIST_FIND_METADATA_ENABLED has a per-list key with the same
     * ending under "library.list.<id>".
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_FIND_METADATA_ENABLED
        = new pConfigBooleanProperty("library.find.metadata.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED
        = new pConfigBooleanProperty("library.find.on.netflix.enabled", false, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED
        = new pConfigBooleanProperty("library.find.on.amazon.prime.enabled", false, true, true, true, false, false);

    /**
     * Metadata changes are also written into the media files.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_ENABLED
        = new pConfigBooleanProperty("library.save.metadata.enabled", false, true, true, true, false, false);

    /**
     * Its key "library.save.metadata.rating.enabled" follows the same pattern as the play count
     * key below.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING
        = new pConfigBooleanProperty("library.save.metadata.rating.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED
        = new pConfigBooleanProperty("library.save.metadata.playcount.enabled", true, true, true, true, false, false);

    /**
     * An image set on a group is also saved to the files of its documents.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED
        = new pConfigBooleanProperty("library.save.children.images.enabled", false, true, true, true, false, false);

    /**
     * Metadata is set even where a value is already there.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_SET_METADATA_FORCED
        = new pConfigBooleanProperty("library.set.metadata.forced", false, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED
        = new pConfigBooleanProperty("library.read.image.metadata.enabled", true, true, true, true, false, false);

    /**
     * Playing a movie plays all its tracks, not only its parts.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED
        = new pConfigBooleanProperty("library.play.movie.all.tracks.enabled", false, true, true, true, false, false);

    ///////////////////////////////////////
    // list settings (${1} is a list id) //
    ///////////////////////////////////////

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_ENABLED
        = new pConfigBooleanProperty("library.list.${1}.enabled", true, true, true, true, false, false);

    /**
     * ${1} takes a list id: for "movies.medias" the key becomes
     * "library.list.movies.medias.find.metadata.enabled".
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_FIND_METADATA_ENABLED
        = new pConfigBooleanProperty("library.list.${1}.find.metadata.enabled", true, true, true, true, false, false);

    /**
     * Artwork is referred to by its path instead of being copied into the library.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED
        = new pConfigBooleanProperty("library.list.${1}.thumbnail.refer.enabled", false, true, true, true, false, false);

    /**
     * The folders of the documents give their groups.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_USE_FOLDER_AS_GROUP
        = new pConfigBooleanProperty("library.list.${1}.use.folder.as.group", false, true, true, true, false, false);

    // The lists enabled one by one, under the names that PROP_LIBRARY_LIST_ENABLED gives them.

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MUSIC_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.music.medias.enabled", true, true, true, true, false, false);

    /**
     * The same key that PROP_LIBRARY_LIST_ENABLED gives for "music.genres". Only some lists have a
     * constant like this: none exists for music.albums, music.artists, movies.movies,
     * movies.groups, tvshows.seasons, tvshows.actors or any podcast or radio list, among others.
     * In this class, those lists are reached only through the ${1} form.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MUSIC_GENRES_ENABLED
        = new pConfigBooleanProperty("library.list.music.genres.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.movies.medias.enabled", true, true, true, true, false, false);

    /**
     * movies.actors has its own constant, while tvshows.actors does not.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED
        = new pConfigBooleanProperty("library.list.movies.actors.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_GENRES_ENABLED
        = new pConfigBooleanProperty("library.list.movies.genres.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_MOVIES_TAGS_ENABLED
        = new pConfigBooleanProperty("library.list.movies.tags.enabled", true, true, true, true, false, false);

    /**
     * homevideos.movies has no constant of its own; only the medias and tags lists do.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_HOMEVIDEOS_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.homevideos.medias.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_HOMEVIDEOS_TAGS_ENABLED
        = new pConfigBooleanProperty("library.list.homevideos.tags.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_TVSHOWS_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.tvshows.medias.enabled", true, true, true, true, false, false);

    /**
     * The key for the list that pTVShows_Genres builds under the id "tvshows.genres".
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_TVSHOWS_GENRES_ENABLED
        = new pConfigBooleanProperty("library.list.tvshows.genres.enabled", true, true, true, true, false, false);

    /**
     * Books have constants for their medias, authors, genres and tags lists, but not for
     * books.groups.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.books.medias.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED
        = new pConfigBooleanProperty("library.list.books.authors.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_GENRES_ENABLED
        = new pConfigBooleanProperty("library.list.books.genres.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_BOOKS_TAGS_ENABLED
        = new pConfigBooleanProperty("library.list.books.tags.enabled", true, true, true, true, false, false);

    /**
     * Pictures have a constant for every list except pictures.groups.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.pictures.medias.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED
        = new pConfigBooleanProperty("library.list.pictures.authors.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_GENRES_ENABLED
        = new pConfigBooleanProperty("library.list.pictures.genres.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED
        = new pConfigBooleanProperty("library.list.pictures.models.enabled", true, true, true, true, false, false);

    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PICTURES_TAGS_ENABLED
        = new pConfigBooleanProperty("library.list.pictures.tags.enabled", true, true, true, true, false, false);

    /**
     * The only playlist list with its own constant; playlists.default, playlists.groups and
     * group.playlists.medias have none.
     */
    public static final pConfigBooleanProperty PROP_LIBRARY_LIST_PLAYLISTS_MEDIAS_ENABLED
        = new pConfigBooleanProperty("library.list.playlists.medias.enabled", true, true, true, true, false, false);

    ///////////////////////////////
    // values stored in the lists //
    ///////////////////////////////

    /**
     * The number of ids that a list has handed out, stored in the list's own table.
     */
    public static final pConfigIntegerProperty PROP_LIST_INDEX_MAX
        = new pConfigIntegerProperty("list.index.max", 0, 0, Integer.MAX_VALUE, true, false, true, false, false);

    /**
     * These keys start with "metadata." rather than "library.", the same prefix that document
     * names such as "metadata.title" use.
     */
    public static final pConfigLongProperty PROP_LIST_ITEM_ADDED_DATE
        = new pConfigLongProperty("metadata.added", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    public static final pConfigLongProperty PROP_LIST_ITEM_UPDATED_DATE
        = new pConfigLongProperty("metadata.updated", 0L, 0L, Long.MAX_VALUE, true, false, true, false, false);

    /////////////////////////////////////////////////
    // scheduled jobs (${ID} is the id of the job) //
    /////////////////////////////////////////////////

    /**
     * 1 runs the job every PROP_LIBRARY_JOB_TIMER_MS after PROP_LIBRARY_JOB_DELAY_MS, 2 runs it
     * once a day at PROP_LIBRARY_JOB_START_MS, 0 only when asked.
     */
    public static final pConfigIntegerProperty PROP_LIBRARY_JOB_REPEATS
        = new pConfigIntegerProperty("object.(${ID}).value.repeats", 0, 0, 2, true, true, true, false, false);

    /**
     * ${ID} is a job id: for the id "x" the key is "object.(x).value.timer.ms". 24L * 60L * 60L *
     * 1000L is 86,400,000 ms, or one day, and 60L * 1000L is 60,000 ms, or one minute.
     */
    public static final pConfigLongProperty PROP_LIBRARY_JOB_TIMER_MS
        = new pConfigLongProperty("object.(${ID}).value.timer.ms", 24L * 60L * 60L * 1000L, 60L * 1000L, Long.MAX_VALUE,
            true, true, true, false, false);

    /**
     * 60L * 1000L is 60,000 ms, or one minute, followed by 0L and Long.MAX_VALUE.
     */
    public static final pConfigLongProperty PROP_LIBRARY_JOB_DELAY_MS
        = new pConfigLongProperty("object.(${ID}).value.delay.ms", 60L * 1000L, 0L, Long.MAX_VALUE, true, true, true, false, false);

    /**
     * The time of day, in milliseconds from midnight.
     */
    public static final pConfigLongProperty PROP_LIBRARY_JOB_START_MS
        = new pConfigLongProperty("object.(${ID}).value.start.ms", 3L * 60L * 60L * 1000L, 0L, 24L * 60L * 60L * 1000L - 1L,
            true, true, true, false, false);

    //////////////////////
    // default instance //
    //////////////////////

    private static final pMediaLibraryConstants DEFAULT_INSTANCE = new pMediaLibraryConstants();

    /**
     * Each instance gets its own handler, always built for the class pMediaLibraryConstants.
     * DEFAULT_INSTANCE is declared below every property constant, and static fields initialize in
     * text order, so all those constants hold their values by the time the default handler is
     * built.
     */
    private final pConfigHandler m_config = new pConfigHandler(pMediaLibraryConstants.class);

    /**
     * The holder of the settings that belong to no library.
     */
    public static pMediaLibraryConstants getDefaultInstance() {
        // Returns the same object on every call; it is created once, when the class initializes.
        return DEFAULT_INSTANCE;
    }

    public pConfigHandler getConfigHandler() {
        // Returns the handler this instance was built with; it never changes, because the field is
        // final.
        return m_config;
    }
}
