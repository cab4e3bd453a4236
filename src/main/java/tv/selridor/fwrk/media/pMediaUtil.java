/*
 * Holds the table of metadata names and derives their values from media files. METADATA_TYPE pairs
 * each name with a storage name, a value class and flag bits. It also gives canonical forms, sort
 * keys and comparators, and looks types up by any of their three names through one map built as
 * the enum loads. The static blocks then collect the provider-id types and attach java.io.File
 * providers to the string and object providers of those names. After that, asking for a value of a
 * File probes it with ffmpeg through getFileValue. The folder filters and the list providers serve
 * library listings.
 */
package tv.selridor.fwrk.media;

import java.awt.Dimension;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.transcode.pFFMPEGUtil;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

/**
 * The metadata of media files: the metadata types (METADATA_TYPE) with their names, the names
 * of metadata that have no type, the filters of DVD, Blu-ray and picture folders, the string
 * providers that show and sort the library objects, and the providers of the values of media
 * files (java.io.File) as ffmpeg reports them, registered as the class is loaded.
 */
public class pMediaUtil {
    /** The value shown for a metadata that is not known. */
    public static final String UNKNOWN = "(Unknown)";

    /** The URL of an object of an external provider. */
    public static final String EXT_MNAME_URL = "ext.metadata.url";

    /** The id of an object at an external provider. */
    public static final String EXT_MNAME_EXTERNAL_ID = "ext.metadata.external.id";

    /** Metadata names that have no type: their values are kept as they are read. */
    public static final String[] MNAME_NOTYPE = { "metadata.tracks", "metadata.tracks.file", "metadata.chapters.json", "metadata.image.uris",
            "metadata.poster.uris", "metadata.backdrop.uris", "metadata.trailer.uris", "metadata.thumbnail.uri" };

    /** Metadata names whose values are computed when a media is added. */
    public static final String[] MNAMES_CREATE = { "metadata.file.size", "metadata.file.lastmodified" };

    /**
     * The flag bits are combined with '|' in each type's declaration and tested with '&' by the
     * is... methods. Each is a distinct power of two, so one int holds any mix.
     */
    private static final int F_TECHNICAL = 1;

    private static final int F_LISTED = 2;

    private static final int F_INTERNET = 4;

    private static final int F_READONLY = 8;

    /**
     * No method exposes F_ID; the static block that fills TYPES_ID reads the flag directly.
     */
    private static final int F_ID = 16;

    /**
     * Matched against the lowercased end of a name, and the leading dot is part of each suffix.
     * "a.JPG" matches, "ajpg" does not.
     */
    private static final String[] PICTURE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff", ".webp", ".heic" };

    /**
     * Each article keeps its trailing space or apostrophe, so "theater" is not stripped. They are
     * lowercase because they are compared after lowering, and the first match wins.
     */
    private static final String[] ARTICLES = { "the ", "a ", "an ", "le ", "la ", "les ", "l'", "der ", "die ", "das ", "el ", "los ", "las " };

    /**
     * The types of metadata. Their order is part of the library (switches use their positions).
     * A type has an id (the name of its value), a library name (where the library keeps the value
     * it groups by, the id when it has none of its own) and a value class.
     */
    public enum METADATA_TYPE {
        /**
         * Each constant gives id, library name, value class and flags. Only ALBUM, GENRE,
         * RATING_TOMATO and TRACK_POSITION give a library name of their own, so only they answer
         * false to persists and store their grouping value apart from the id.
         */
        AKA("metadata.aka", null, String.class, F_LISTED | F_INTERNET),
        ACTOR_ROLES("metadata.actors.roles", null, String.class, F_INTERNET),
        ACTORS("metadata.actors", null, String.class, F_LISTED | F_INTERNET),
        ADDED("metadata.added", null, Date.class, F_READONLY),
        ADULT("metadata.adult", null, String.class, F_INTERNET),
        ADVISORY("metadata.advisory", null, String.class, F_INTERNET),
        ALBUM("metadata.album", "metadata.library.album", String.class, F_INTERNET),
        ALBUM_SORT("metadata.album.sort", null, String.class, 0),
        ALBUM_ARTIST_SORT("metadata.albumArtist.sort", null, String.class, 0),
        ALBUM_ARTIST("metadata.albumArtist", null, String.class, F_INTERNET),
        ALBUM_ID("metadata.album.id", null, String.class, F_INTERNET | F_ID),
        ALPHABETICAL("metadata.alphabetical", null, String.class, 0),
        ARTIST("metadata.artist", null, String.class, F_INTERNET),
        ARTIST_SORT("metadata.artist.sort", null, String.class, 0),
        AUTHOR("metadata.author", null, String.class, F_LISTED | F_INTERNET),
        AUDIO_CHANNELS("metadata.audio.channels", null, String.class, F_TECHNICAL),
        AUDIO_CODEC("metadata.audio.codec", null, String.class, F_TECHNICAL),
        AUDIO_SAMPLERATE("metadata.audio.samplerate", null, String.class, F_TECHNICAL),
        BITRATE("metadata.bitrate", null, String.class, F_TECHNICAL),
        BITRATE_VIDEO("metadata.bitrate.video", null, String.class, F_TECHNICAL),
        BLURAY("metadata.bluray", null, String.class, F_TECHNICAL),
        BPM("metadata.bpm", null, String.class, 0),
        CATEGORY("metadata.category", null, String.class, F_INTERNET),
        CONDUCTOR("metadata.conductor", null, String.class, F_INTERNET),
        COMMENT("metadata.comment", null, String.class, 0),
        COMPOSER("metadata.composer", null, String.class, F_INTERNET),
        DIRECTOR("metadata.director", null, String.class, F_LISTED | F_INTERNET),
        COPYRIGHT("metadata.copyright", null, String.class, F_INTERNET),
        DESCRIPTION("metadata.description", null, String.class, F_INTERNET),
        DESCRIPTION_LONG("metadata.description.long", null, String.class, F_INTERNET),
        DESCRIPTION_SHORT("metadata.description.short", null, String.class, F_INTERNET),
        DIMENSION("metadata.dimension", null, Dimension.class, F_TECHNICAL | F_READONLY),
        DISC("metadata.disc", null, String.class, 0),
        DISC_COUNT("metadata.disc.count", null, String.class, 0),
        ENCODER("metadata.encoder", null, String.class, F_TECHNICAL),
        DVD("metadata.dvd", null, String.class, F_TECHNICAL),
        ENCODED_DATE("metadata.encoded.date", null, String.class, F_TECHNICAL),
        FILENAME("metadata.filename", null, String.class, F_READONLY),
        DURATION("metadata.duration", null, pDuration.class, F_TECHNICAL | F_READONLY),
        FILES("metadata.files", null, String.class, F_LISTED),
        FPS("metadata.video.fps", null, String.class, F_TECHNICAL),
        GENRE("metadata.genre", "metadata.library.genre", String.class, F_LISTED | F_INTERNET),
        GENRES("metadata.genres", null, String.class, F_LISTED | F_INTERNET),
        FHD("metadata.video.fhd", null, String.class, F_TECHNICAL),
        CHECKSUM("metadata.checksum", null, String.class, F_TECHNICAL),
        LYRICS("metadata.lyrics", null, String.class, F_INTERNET),
        IMDB_ID("metadata.imdb.id", null, String.class, F_INTERNET | F_ID),
        FRAME_COUNT("metadata.video.frames", null, String.class, F_TECHNICAL),
        ISBN("metadata.isbn", null, String.class, F_INTERNET | F_ID),
        ITUNES_ID("metadata.itunes.id", null, String.class, F_INTERNET | F_ID),
        HAS_VIDEO("metadata.hasvideo", null, String.class, F_TECHNICAL | F_READONLY),
        FORMAT("metadata.format", null, String.class, F_TECHNICAL),
        LANG("metadata.lang", null, String.class, F_TECHNICAL),
        LANG_SUBTITLES("metadata.lang.subtitles", null, String.class, F_TECHNICAL),
        KIND("metadata.kind", null, String.class, 0),
        KEYWORD("metadata.keyword", null, String.class, F_LISTED | F_INTERNET),
        KEYWORDS("metadata.keywords", null, String.class, F_LISTED | F_INTERNET),
        LABELS("metadata.labels", null, String.class, F_LISTED | F_INTERNET),
        LOCATION("metadata.location", null, String.class, F_INTERNET),
        HD("metadata.video.hd", null, String.class, F_TECHNICAL),
        ORIENTATION_EXIF("metadata.orientation.exif", null, String.class, F_TECHNICAL),
        MODEL("metadata.model", null, String.class, 0),
        MODELS("metadata.models", null, String.class, F_LISTED),
        MUSICBRAINZ_ID("metadata.musicbrainz.id", null, String.class, F_INTERNET | F_ID),
        NETWORKS("metadata.networks", null, String.class, F_LISTED | F_INTERNET),
        PART("metadata.part", null, String.class, 0),
        PLAYCOUNT("metadata.played.count", null, String.class, F_READONLY),
        PLAYED("metadata.played", null, String.class, F_READONLY),
        PROVIDER("metadata.provider", null, String.class, F_READONLY),
        PLAY_COUNT("metadata.play.count", null, Long.class, F_READONLY),
        PLAY_LASTDATE("metadata.play.lastdate", null, Date.class, F_READONLY),
        POSITION("metadata.position", null, Integer.class, F_READONLY),
        PRODUCER("metadata.producer", null, String.class, F_LISTED | F_INTERNET),
        PUBLISHER("metadata.publisher", null, String.class, F_INTERNET),
        RATING("metadata.rating", null, String.class, 0),
        RATING_TOMATO("metadata.rating.tomato", "metadata.rating.library", String.class, F_INTERNET),
        RELEASE_DATE("metadata.release.date", null, String.class, F_INTERNET),
        RIGHT_USAGE_TERMS("metadata.right.usage.terms", null, String.class, 0),
        PURCHASE_ACCOUNT("metadata.purchase.account", null, String.class, F_READONLY),
        PURCHASE_DATE("metadata.purchase.date", null, String.class, F_READONLY),
        PURCHASE_COUNTRY("metadata.purchase.country", null, String.class, F_READONLY),
        SEASON("metadata.season", null, String.class, F_INTERNET),
        UPDATED("metadata.updated", null, Date.class, F_READONLY),
        SERIES("metadata.series", null, String.class, F_INTERNET),
        SHOW("metadata.show", null, String.class, F_INTERNET),
        STUDIO("metadata.studio", null, String.class, F_INTERNET),
        WRITER("metadata.writer", null, String.class, F_LISTED | F_INTERNET),
        STYLES("metadata.styles", null, String.class, F_LISTED | F_INTERNET),
        TITLE("metadata.title", null, String.class, F_INTERNET),
        TITLE_SORT("metadata.title.sort", null, String.class, 0),
        TIME("metadata.length", null, String.class, F_TECHNICAL),
        TMDB_ID("metadata.tmdb.id", null, String.class, F_INTERNET | F_ID),
        URL("metadata.url", null, String.class, 0),
        TRACK_COUNT("metadata.track.count", null, String.class, 0),
        TRACK_POSITION("metadata.track", "metadata.track.library", String.class, 0),
        TRAILER("metadata.trailer", null, String.class, F_INTERNET),
        TV_CONTENT_RATING("metadata.tv.content.rating", null, String.class, F_INTERNET),
        YEAR("metadata.year", null, String.class, F_INTERNET),
        TV_EPISODE("metadata.tv.episode", null, String.class, F_INTERNET),
        TV_EPISODE_ID("metadata.tv.episode.id", null, String.class, F_INTERNET),
        TV_NETWORK("metadata.tv.network", null, String.class, F_INTERNET),
        TV_SEASON("metadata.tv.season", null, String.class, F_INTERNET),
        TV_SEASON_NAME("metadata.tv.season.name", null, String.class, F_INTERNET),
        TV_SHOW("metadata.tv.show", null, String.class, F_INTERNET),
        TV_SHOW_SORT("metadata.tv.show.sort", null, String.class, 0),
        TVDB_ID("metadata.tvdb.id", null, String.class, F_INTERNET | F_ID),
        VIDEO_CODEC("metadata.video.codec", null, String.class, F_TECHNICAL),
        VIDEO_KIND("metadata.video.kind", null, String.class, 0),
        VOLUME("metadata.volume", null, String.class, 0),
        TYPE("metadata.type", null, String.class, F_READONLY),
        WEBSITE("metadata.website", null, String.class, F_INTERNET),
        COLLECTION("metadata.collection", null, String.class, F_INTERNET),
        COUNTRIES("metadata.countries", null, String.class, F_LISTED | F_INTERNET),
        LANGUAGES("metadata.languages", null, String.class, F_LISTED | F_INTERNET),
        NARRATOR("metadata.narrator", null, String.class, F_INTERNET),
        TAGLINE("metadata.tagline", null, String.class, F_INTERNET),
        CREATED("metadata.created", null, String.class, 0),
        CAMERA("metadata.camera", null, String.class, 0),
        GPS("metadata.gps", null, String.class, 0),
        ALBUM_RATING("metadata.album.rating", null, String.class, 0),
        PAGES("metadata.pages", null, String.class, 0),
        WORK("metadata.work", null, String.class, F_INTERNET);


        /**
         * Used as the template for toArray when building TYPES_ID.
         */
        public static final METADATA_TYPE[] OBJECT_EMPTY_ARRAY = new METADATA_TYPE[0];

        /**
         * values() returns a new copy on every call; this single copy is what allvalues hands out.
         */
        private static final METADATA_TYPE[] ALL = values();

        /**
         * Each type is reachable by three keys: underscore id, library name and id. Puts run in
         * declaration order, so a key shared by two types resolves to the later one.
         */
        private static final HashMap<String, METADATA_TYPE> BY_NAME = new HashMap<String, METADATA_TYPE>();

        static {
            for (METADATA_TYPE i_type : ALL) {
                BY_NAME.put(i_type.getUnderscoreID(), i_type);
                BY_NAME.put(i_type.getLibraryName(), i_type);
                BY_NAME.put(i_type.getID(), i_type);
            }
        }

        private final String m_id;

        private final String m_library_name;

        private final Class<?> m_class;

        private final int m_flags;

        private METADATA_TYPE(String p_id, String p_library_name, Class<?> p_class, int p_flags) {
            m_id = p_id;
            // A null library name falls back to the id, so getLibraryName never returns null.
            m_library_name = (p_library_name != null) ? p_library_name : p_id;
            m_class = p_class;
            m_flags = p_flags;
        }

        /**
         * All the types, in their order (the array is shared: do not change it).
         */
        public static METADATA_TYPE[] allvalues() {
            return ALL;
        }

        /**
         * The type whose id, library name or underscore id is p_name, or null.
         */
        public static METADATA_TYPE getType(String p_name) {
            return (p_name != null) ? BY_NAME.get(p_name) : null;
        }

        public String getID() {
            return m_id;
        }

        public String getLibraryName() {
            return m_library_name;
        }

        /** The id with '_' for '.', as forms and JSON name it. */
        public String getUnderscoreID() {
            // For example, "metadata.audio.codec" becomes "metadata_audio_codec".
            return m_id.replace('.', '_');
        }

        /** The name of the value found asynchronously (on the internet). */
        public String getAsyncID() {
            // For example, YEAR gives "async.metadata.year", and getAsyncUnderscoreID gives
            // "async_metadata_year".
            return "async.".concat(m_id);
        }

        public String getAsyncUnderscoreID() {
            return getAsyncID().replace('.', '_');
        }

        /** The name of the event fired when the library updates the value. */
        public String getUpdateID() {
            return "updated.".concat(m_id);
        }

        /** The name of the comparable form of the value (see getComparableString). */
        public String getCompID() {
            return m_id.concat(".comp");
        }

        /**
         * Built from the library name, not the id, so GENRE gives "metadata.library.genre.comp"
         * while getCompID gives "metadata.genre.comp".
         */
        public String getCompLibraryName() {
            return m_library_name.concat(".comp");
        }

        public Class<?> getValueClass() {
            return m_class;
        }

        /** Values that describe the file rather than its content (rates, sizes, formats). */
        public boolean isTechnical() {
            return (m_flags & F_TECHNICAL) != 0;
        }

        /** Values that the library computes, and that users do not change. */
        public boolean isReadOnly() {
            return (m_flags & F_READONLY) != 0;
        }

        /** Values that are lists of names separated by '|'. */
        public boolean canBeListed() {
            return (m_flags & F_LISTED) != 0;
        }

        /** Values that metadata providers may find on the internet. */
        public boolean canFindOnInternet() {
            return (m_flags & F_INTERNET) != 0;
        }

        /** Values kept only under the id (the type has no library name of its own). */
        public boolean persists() {
            return m_library_name.equals(m_id);
        }

        /** The string providers of the value. */
        public pStringProviders.pMainStringProvider<Object> getProvider() {
            // Fetched by id on every call, so the File providers that pMediaUtil's static block
            // adds to it are reached through this method.
            return pStringProviders.getDefaultInstance(m_id, false);
        }

        /** The object providers of the value (types whose values are not strings). */
        public pObjectProviders.pMainObjectProvider<Object> getObjectProvider() {
            return pObjectProviders.getDefaultInstance(m_id);
        }

        /**
         * The value in its plain form: trimmed, a list without empty names, a year of four digits,
         * a flag "true" or "false". Null stays null.
         */
        public String canonicalize(String p_value) {
            if (p_value == null) {
                return null;
            }
            String i_value = p_value.trim();
            // Only listed types that actually contain '|' are split. After the trim, "a | |b"
            // becomes "a|b". A listed value with one name is only trimmed and skips the switch
            // below.
            if (canBeListed() && i_value.indexOf('|') >= 0) {
                StringBuilder i_result = new StringBuilder(i_value.length());
                for (String i_token : i_value.split("\\|")) {
                    String i_name = i_token.trim();
                    if (i_name.length() > 0) {
                        if (i_result.length() > 0) {
                            i_result.append('|');
                        }
                        i_result.append(i_name);
                    }
                }
                return i_result.toString();
            }
            switch (this) {
            case YEAR:
                // Four leading digits followed by more text are cut to the year: "1999-05-01"
                // gives "1999". "1999" stays as it is because it is not longer than four
                // characters, and "c1999" stays because its first character is no digit.
                return (i_value.length() > 4 && Character.isDigit(i_value.charAt(0)) && i_value.substring(0, 4).chars().allMatch(Character::isDigit))
                        ? i_value.substring(0, 4) : i_value;
            case ADULT:
            case BLURAY:
            case DVD:
            case HD:
            case FHD:
            case HAS_VIDEO:
                // "1", "yes" and any case of "true" give "true". Any other non-empty text gives
                // "false", and an empty value stays empty.
                if (i_value.length() > 0) {
                    return Boolean.toString(i_value.equalsIgnoreCase("true") || i_value.equals("1") || i_value.equalsIgnoreCase("yes"));
                }
                return i_value;
            default:
                return i_value;
            }
        }

        /**
         * Orders objects by the comparable form of this value (missing values last).
         */
        public Comparator<Object> getComparator(final boolean p_ascending) {
            return new Comparator<Object>() {
                @Override
                public int compare(Object p_object1, Object p_object2) {
                    // Both values are fetched and normalised on every comparison; nothing is
                    // cached, so each sort step runs the providers again.
                    String i_value1 = getComparableString(getProvider().toString(p_object1));
                    String i_value2 = getComparableString(getProvider().toString(p_object2));
                    boolean i_valid1 = pString.isValid(i_value1);
                    boolean i_valid2 = pString.isValid(i_value2);
                    if (!i_valid1 || !i_valid2) {
                        // Invalid values go last whatever the direction, because this branch
                        // ignores p_ascending. Ascending ["b", null, "a"] gives a, b, null;
                        // descending gives b, a, null.
                        return (i_valid1 == i_valid2) ? 0 : (i_valid1 ? -1 : 1);
                    }
                    int i_result = i_value1.compareTo(i_value2);
                    return p_ascending ? i_result : -i_result;
                }
            };
        }

        /**
         * The form of p_value that sorts as people read it: lower case, without accents and
         * without a leading article ("The Wall" sorts as "wall").
         */
        public static String getComparableString(String p_value) {
            if (p_value == null) {
                return null;
            }
            // NFD splits accented letters into a base letter and combining marks, and removing
            // \p{M} drops the marks, so "Élan" gives "elan". Locale.ROOT keeps lowercasing
            // independent of the default locale.
            String i_value = Normalizer.normalize(p_value.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
            for (String i_article : ARTICLES) {
                // Input is trimmed first, so "The Wall" gives "wall" and "L'Amour" gives "amour".
                // A value that is exactly an article, such as "l'", fails the strict length test
                // and is kept.
                if (i_value.startsWith(i_article) && i_value.length() > i_article.length()) {
                    return i_value.substring(i_article.length()).trim();
                }
            }
            return i_value;
        }

        /**
         * A bit rate ("320000", "320 kb/s"...) in kbit/s; p_value itself when it is no rate.
         */
        public static String toKbps(String p_value) {
            if (!pString.isValid(p_value)) {
                return p_value;
            }
            // The parsed rate is treated as bits per second, divided by 1000 and rounded half up,
            // so 128500 gives "129". A parse result of zero or less returns the input unchanged.
            double i_rate = pMetadataUtil.parseMetadataBitRate(p_value);
            return (i_rate > 0.0) ? Long.toString(Math.round(i_rate / 1000.0)) : p_value;
        }
    }

    /** The types of the ids of media at providers (IMDb, TMDb...). */
    public static final METADATA_TYPE[] TYPES_ID;

    static {
        // Collected in declaration order: ALBUM_ID, IMDB_ID, ISBN, ITUNES_ID, MUSICBRAINZ_ID,
        // TMDB_ID, TVDB_ID. Referring to METADATA_TYPE here makes the enum, with its flags, load
        // first.
        ArrayList<METADATA_TYPE> i_types = new ArrayList<METADATA_TYPE>();
        for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
            if ((i_type.m_flags & F_ID) != 0) {
                i_types.add(i_type);
            }
        }
        TYPES_ID = i_types.toArray(METADATA_TYPE.OBJECT_EMPTY_ARRAY);
    }

    /**
     * A string provider of a metadata type.
     */
    public static abstract class pAbstractProvider_String<T> implements pStringProviders.pStringProvider<T> {
        private final METADATA_TYPE m_type;

        public pAbstractProvider_String(METADATA_TYPE p_type) {
            m_type = p_type;
        }

        public METADATA_TYPE getType() {
            return m_type;
        }
    }

    /**
     * The value of a list (a group): the valid values of its objects, each once, joined by '|'.
     */
    public static class pProvider_SimpleList_String2 implements pStringProviders.pStringProvider<pSimpleList<?>> {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pSimpleList<?> p_list) {
            // Order of first appearance is kept, and duplicates are found by exact string
            // equality, so case matters. Values "Rock", "Pop", "Rock" give "Rock|Pop", and an
            // empty list gives "".
            ArrayList<String> i_values = new ArrayList<String>();
            for (Object i_object : p_list.getObjectList()) {
                String i_value = p_parent.toString(i_object);
                if (pString.isValid(i_value) && !i_values.contains(i_value)) {
                    i_values.add(i_value);
                }
            }
            return String.join("|", i_values);
        }
    }

    /**
     * The advisory of a list: "explicit" when one of its objects is explicit, else "clean" when
     * one is clean, else "".
     */
    public static final pProvider_SimpleList_String2 DEFAULT_PROVIDER_ADVISORY_SIMPLELIST = new pProvider_SimpleList_String2() {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pSimpleList<?> p_list) {
            // It returns at the first "explicit", keeping that object's spelling. A "clean" is
            // remembered until the end, so the last clean spelling seen wins. Values "clean",
            // "Explicit" give "Explicit".
            String i_result = "";
            for (Object i_object : p_list.getObjectList()) {
                String i_value = p_parent.toString(i_object);
                if ("explicit".equalsIgnoreCase(i_value)) {
                    return i_value;
                }
                if ("clean".equalsIgnoreCase(i_value)) {
                    i_result = i_value;
                }
            }
            return i_result;
        }
    };

    /** DVD folders: a folder that holds VIDEO_TS/VIDEO_TS.IFO. */
    public static final FileFilter FILTER_FOLDER_DVD = new FileFilter() {
        @Override
        public boolean accept(File p_file) {
            // Only checks that the file exists; the IFO itself is never read, so an empty file
            // there is enough.
            return p_file.isDirectory() && new File(new File(p_file, "VIDEO_TS"), "VIDEO_TS.IFO").isFile();
        }
    };

    /** Blu-ray folders: a folder that holds BDMV/index.bdmv. */
    public static final FileFilter FILTER_FOLDER_BLURAY = new FileFilter() {
        @Override
        public boolean accept(File p_file) {
            // Same existence-only test as the DVD filter, for the Blu-ray index file.
            return p_file.isDirectory() && new File(new File(p_file, "BDMV"), "index.bdmv").isFile();
        }
    };

    /** Picture folders: a folder that holds at least one picture file. */
    public static final FileFilter FILTER_PICTURE_FOLDER = new FileFilter() {
        @Override
        public boolean accept(File p_file) {
            if (!p_file.isDirectory()) {
                return false;
            }
            // Only direct children are listed, so pictures in subfolders do not count.
            File[] i_files = p_file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File p_child) {
                    return p_child.isFile() && isPicture(p_child.getName());
                }
            });
            // listFiles returns null when the folder cannot be read, and that counts as having no
            // pictures.
            return i_files != null && i_files.length > 0;
        }
    };

    private static boolean isPicture(String p_name) {
        String i_name = p_name.toLowerCase(Locale.ROOT);
        for (String i_ext : PICTURE_EXTENSIONS) {
            if (i_name.endsWith(i_ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The duration of the media file p_file in ms, as ffmpeg reads it; -1 when it is not known.
     */
    public static long getDurationMS(File p_file) {
        // -1 covers non-media files, failed probes and probes without a duration alike.
        pFFMPEGUtil.pProbe i_probe = probeMediaFile(p_file);
        return (i_probe != null && i_probe.m_duration != null) ? i_probe.m_duration.getMilliseconds() : -1L;
    }

    /**
     * What ffmpeg reads of p_file when it is an audio or video file; null for any other file
     * (folders, pictures, playlists, books...).
     */
    private static pFFMPEGUtil.pProbe probeMediaFile(File p_file) {
        // Only regular files accepted as media, minus playlists, reach ffmpeg. Every other getter
        // of a File goes through here, so none of them probes folders or playlists.
        if (!pMediaFileDocumentType.getDefaultInstance().accept(p_file) || pPlaylistFileDocumentType.getDefaultInstance().accept(p_file) || !p_file.isFile()) {
            return null;
        }
        return pFFMPEGUtil.probe(pTranscoderManager.getDefaultInstance(), p_file);
    }

    /**
     * The first valid tag of p_names of the file, or null.
     */
    private static String getTag(pFFMPEGUtil.pProbe p_probe, String... p_names) {
        // Names are tried in the order given, and the first valid value wins; for BPM, "tbpm" is
        // tried before "bpm".
        for (String i_name : p_names) {
            String i_value = p_probe.m_tags.get(i_name);
            if (pString.isValid(i_value)) {
                return i_value;
            }
        }
        return null;
    }

    /**
     * The part p_index of a tag "N/M" (track 3 of 12), or null.
     */
    private static String getTagPart(String p_value, int p_index) {
        if (p_value == null) {
            return null;
        }
        // "3/12" gives "3" for index 0 and "12" for index 1. "3", or "3/", has one part after
        // split, so index 1 gives null.
        String[] i_parts = p_value.split("/");
        return (p_index < i_parts.length && pString.isValid(i_parts[p_index].trim())) ? i_parts[p_index].trim() : null;
    }

    /**
     * A value as a track entry holds it: without ',' and '|' (see pMediaTrack).
     */
    private static String toTrackValue(String p_value) {
        // ',' and '|' separate fields and entries in the tracks value, so each becomes a space:
        // "Director's|Cut" gives "Director's Cut".
        return p_value.replace(',', ' ').replace('|', ' ').trim();
    }

    /**
     * The languages of the streams of p_type, each once, separated by '|'; null when none is known.
     */
    private static String getLanguages(pFFMPEGUtil.pProbe p_probe, char p_type) {
        // p_type is the stream kind as ffmpeg reports it: getFileValue asks for 'a' for audio and
        // 's' for subtitles. Languages keep the order of their first stream and are not passed
        // through toTrackValue.
        ArrayList<String> i_langs = new ArrayList<String>();
        for (pFFMPEGUtil.pStream i_stream : p_probe.m_streams) {
            if (i_stream.m_type == p_type && i_stream.m_lang != null && !i_langs.contains(i_stream.m_lang)) {
                i_langs.add(i_stream.m_lang);
            }
        }
        return i_langs.isEmpty() ? null : String.join("|", i_langs);
    }

    /**
     * The tracks of a media file as "metadata.tracks" holds them (see pMediaTrackList): one entry
     * per stream, in their order, "id:INDEX,type:TYPE,lang:LANG,f:CODEC,name:TITLE". The id is the
     * index that "-map 0:INDEX" takes, so that the position of an entry is its index too.
     */
    private static String getTracks(pFFMPEGUtil.pProbe p_probe) {
        StringBuilder i_result = new StringBuilder();
        for (pFFMPEGUtil.pStream i_stream : p_probe.m_streams) {
            if (i_result.length() > 0) {
                i_result.append('|');
            }
            // m_index comes straight from the probe, so an entry's id stays the stream's own
            // index. Every stream gets an entry, whether or not it has a language or title.
            i_result.append("id:").append(i_stream.m_index).append(",type:").append(i_stream.m_type);
            if (i_stream.m_lang != null) {
                i_result.append(",lang:").append(toTrackValue(i_stream.m_lang));
            }
            i_result.append(",f:").append(i_stream.m_codec);
            // Both checks are needed: a title that becomes empty once ',' and '|' are replaced is
            // dropped, for example one made only of "|".
            if (pString.isValid(i_stream.m_title) && pString.isValid(toTrackValue(i_stream.m_title))) {
                i_result.append(",name:").append(toTrackValue(i_stream.m_title));
            }
        }
        return (i_result.length() > 0) ? i_result.toString() : null;
    }

    /**
     * The value p_name of the media file p_file, as ffmpeg reports it (its tags, streams, length
     * and rates); null when the file has none. The type is the first music type for a file with
     * sound and no video (a cover is no video), and nothing for other files, so that the rules of
     * the library decide.
     */
    private static String getFileValue(File p_file, String p_name) {
        pFFMPEGUtil.pProbe i_probe = probeMediaFile(p_file);
        if (i_probe == null) {
            return null;
        }
        // These first audio and video streams drive the type, codec, rate and hasvideo cases
        // below.
        pFFMPEGUtil.pStream i_audio = i_probe.getFirstStream('a');
        pFFMPEGUtil.pStream i_video = i_probe.getFirstStream('v');
        String i_value;
        switch (p_name) {
        case "metadata.type":
            return (i_audio != null && i_video == null) ? pMediaLibraryConstants.getTypesForMusicMedias()[0] : null;
        case "metadata.title":
            return getTag(i_probe, "title");
        case "metadata.artist":
            return getTag(i_probe, "artist");
        case "metadata.album":
            return getTag(i_probe, "album");
        case "metadata.albumArtist":
            return getTag(i_probe, "album_artist");
        case "metadata.title.sort":
            return getTag(i_probe, "sort_name", "title-sort");
        case "metadata.artist.sort":
            return getTag(i_probe, "sort_artist", "artist-sort");
        case "metadata.album.sort":
            return getTag(i_probe, "sort_album", "album-sort");
        case "metadata.albumArtist.sort":
            return getTag(i_probe, "sort_album_artist", "album_artist-sort");
        case "metadata.genre":
            return getTag(i_probe, "genre");
        case "metadata.composer":
            return getTag(i_probe, "composer");
        case "metadata.conductor":
            return getTag(i_probe, "conductor");
        case "metadata.comment":
            return getTag(i_probe, "comment");
        case "metadata.copyright":
            return getTag(i_probe, "copyright");
        case "metadata.description":
            return getTag(i_probe, "description");
        case "metadata.description.long":
            return getTag(i_probe, "synopsis");
        case "metadata.encoder":
            return getTag(i_probe, "encoder", "encoded_by");
        case "metadata.publisher":
            return getTag(i_probe, "publisher");
        case "metadata.lyrics":
            return getTag(i_probe, "lyrics");
        case "metadata.bpm":
            return getTag(i_probe, "tbpm", "bpm");
        case "metadata.keywords":
            return getTag(i_probe, "keywords");
        case "metadata.category":
            return getTag(i_probe, "category");
        case "metadata.show":
        case "metadata.tv.show":
            return getTag(i_probe, "show");
        case "metadata.tv.show.sort":
            return getTag(i_probe, "sort_show");
        case "metadata.tv.network":
            return getTag(i_probe, "network");
        case "metadata.tv.episode.id":
            return getTag(i_probe, "episode_id");
        case "metadata.tv.episode":
            return getTag(i_probe, "episode_sort");
        case "metadata.season":
        case "metadata.tv.season":
            return getTag(i_probe, "season_number");
        case "metadata.purchase.account":
            return getTag(i_probe, "account_id");
        case "metadata.purchase.date":
            return getTag(i_probe, "purchase_date");
        case "metadata.encoded.date":
            return getTag(i_probe, "creation_time");
        case "metadata.iTunMOVI":
            return getTag(i_probe, "itunmovi");
        case "metadata.year":
            // "date" is tried before "year" and "date_released", and YEAR.canonicalize cuts
            // "2004-03-01" to "2004".
            return METADATA_TYPE.YEAR.canonicalize(getTag(i_probe, "date", "year", "date_released"));
        case "metadata.release.date":
            i_value = getTag(i_probe, "date", "date_released");
            // Only a date longer than four characters is returned, so a bare year "2004" gives
            // null while "2004-03-01" is kept.
            return (i_value != null && i_value.trim().length() > 4) ? i_value.trim() : null;
        case "metadata.track":
            // A "track" tag of "3/12" yields track "3" here and "12" for the count, through the
            // same getTagPart split.
            return getTagPart(getTag(i_probe, "track"), 0);
        case "metadata.track.count":
            return getTagPart(getTag(i_probe, "track"), 1);
        case "metadata.disc":
            return getTagPart(getTag(i_probe, "disc"), 0);
        case "metadata.disc.count":
            return getTagPart(getTag(i_probe, "disc"), 1);
        case "metadata.length":
            return (i_probe.m_duration != null) ? i_probe.m_duration.toString() : null;
        case "metadata.lang":
            return getLanguages(i_probe, 'a');
        case "metadata.lang.subtitles":
            return getLanguages(i_probe, 's');
        case "metadata.tracks":
            return getTracks(i_probe);
        case "metadata.format":
            return i_probe.m_format;
        case "metadata.bitrate":
            // The rate is passed on as the probe reports it, with no conversion; toKbps turns such
            // values into kbit/s.
            return (i_probe.m_bitrate > 0L) ? Long.toString(i_probe.m_bitrate) : null;
        case "metadata.bitrate.video":
            return (i_video != null && i_video.m_bitrate > 0L) ? Long.toString(i_video.m_bitrate) : null;
        case "metadata.audio.codec":
            return (i_audio != null) ? i_audio.m_codec : null;
        case "metadata.audio.channels":
            return (i_audio != null && i_audio.m_channels > 0) ? Integer.toString(i_audio.m_channels) : null;
        case "metadata.audio.samplerate":
            return (i_audio != null && i_audio.m_samplerate > 0) ? Integer.toString(i_audio.m_samplerate) : null;
        case "metadata.video.codec":
            return (i_video != null) ? i_video.m_codec : null;
        case "metadata.video.fps":
            return (i_video != null) ? i_video.m_fps : null;
        case "metadata.hasvideo":
            // Always "true" or "false" for a probed file, never null.
            return Boolean.toString(i_video != null);
        // Any other name gives null, including types this provider serves that have no case here,
        // such as "metadata.actors".
        default:
            return null;
        }
    }

    /**
     * The dimension of the picture or video p_file: a picture's from its header, a video's as
     * ffmpeg reads it; null when not known.
     */
    private static Dimension getFileDimension(File p_file) {
        // Folders and missing files stop here, before any reader or probe is tried.
        if (!p_file.isFile()) {
            return null;
        }
        String i_ext = pFilenameUtil.getExtension(p_file.getName());
        // substring(1) drops the first character of the extension, so getExtension is expected to
        // return it with its dot. Files with no extension, or with no ImageIO reader for it, fall
        // through to ffmpeg.
        Iterator<ImageReader> i_readers = (i_ext != null) ? ImageIO.getImageReadersBySuffix(i_ext.substring(1).toLowerCase(Locale.ROOT)) : null;
        if (i_readers != null && i_readers.hasNext()) {
            ImageReader i_reader = i_readers.next();
            try (ImageInputStream i_in = ImageIO.createImageInputStream(p_file)) {
                // With seekForwardOnly and ignoreMetadata set, only the header of the first image
                // (index 0) is read for its size.
                i_reader.setInput(i_in, true, true);
                return new Dimension(i_reader.getWidth(0), i_reader.getHeight(0));
            } catch (IOException | RuntimeException ex) {
                // A file that has an ImageIO reader but fails to read gives null here, without
                // trying ffmpeg.
                return null;
            } finally {
                i_reader.dispose();
            }
        }
        pFFMPEGUtil.pProbe i_probe = probeMediaFile(p_file);
        return (i_probe != null) ? i_probe.m_dimension : null;
    }

    /**
     * The values of media files, by the name asked for (see getFileValue).
     */
    private static final pStringProviders.pStringProvider<File> DEFAULT_PROVIDER_FILE_STRING = new pStringProviders.pStringProvider<File>() {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) {
            // p_parent.getID is the name the value was asked for, so this one instance serves
            // every type it is registered under.
            return getFileValue(p_file, p_parent.getID());
        }
    };

    /**
     * Registers the providers of media files (java.io.File: what ffmpeg reports of them) and the
     * length of the objects that hold the metadata of a media file.
     */
    static {
        for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
            // Only String-valued types get the File provider. DURATION and DIMENSION get object
            // providers below, and the other non-String types get none for File.
            if (i_type.getValueClass().equals(String.class)) {
                i_type.getProvider().addStringProvider(File.class, DEFAULT_PROVIDER_FILE_STRING);
            }
        }
        // These two names are not METADATA_TYPE constants, so they are registered by name; both
        // have cases in getFileValue.
        pStringProviders.getDefaultInstance("metadata.tracks", false).addStringProvider(File.class, DEFAULT_PROVIDER_FILE_STRING);
        pStringProviders.getDefaultInstance("metadata.iTunMOVI", false).addStringProvider(File.class, DEFAULT_PROVIDER_FILE_STRING);
        METADATA_TYPE.DURATION.getObjectProvider().addObjectProvider(File.class, new pObjectProviders.pObjectProvider<File>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
                pFFMPEGUtil.pProbe i_probe = probeMediaFile(p_file);
                return (i_probe != null) ? i_probe.m_duration : null;
            }
        });
        METADATA_TYPE.DIMENSION.getObjectProvider().addObjectProvider(File.class, new pObjectProviders.pObjectProvider<File>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
                return getFileDimension(p_file);
            }
        });
        // a folder's artwork is its "Folder.jpg" (where pMediaLibraryUtil.saveArtworkToMediaFile
        // puts it), a media file's the picture attached to it
        pObjectProviders.getDefaultInstance("metadata.artwork").addObjectProvider(File.class, new pObjectProviders.pObjectProvider<File>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, File p_file) {
                // A folder gives its "Folder.jpg" only when that file exists. A probed media file
                // gives its attached picture, and any other file gives null.
                if (p_file.isDirectory()) {
                    File i_artwork = new File(p_file, "Folder.jpg");
                    return i_artwork.isFile() ? i_artwork : null;
                }
                return (probeMediaFile(p_file) != null) ? pFFMPEGUtil.readAttachedPicture(pTranscoderManager.getDefaultInstance(), p_file) : null;
            }
        });
        pObjectProviders.getDefaultInstance("metadata.length").addObjectProvider(pHasMetadata.class, new pObjectProviders.pObjectProvider<pHasMetadata>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pHasMetadata p_object) {
                // The length of a pHasMetadata object comes from its stored metadata, not from a
                // new probe.
                return p_object.getMetadata().getDuration();
            }
        });
    }
}
