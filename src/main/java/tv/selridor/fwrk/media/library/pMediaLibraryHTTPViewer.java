package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.ImageIcon;
import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.dlna.pServer;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_ContinueWatching;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_RecentlyPlayed;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_TopRated;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.media.transcode.pDefaultMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.media.transcode.pVideoTranscoder_HLS;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteStream;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Slideshow;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pDateUtil.pDateFormat;
import tv.selridor.ptools.util.pDateUtil.pDateTimeFormat_JSON;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasFullNameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Media Server UI
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    public static final String TRACE_PREFIX = "MediaLibraryHTTPViewer";

    /**
     * Regex used to check a base name (no / or \)
     */
    public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");

    /**
     * Exactly two names of 1 to 256 characters joined by a single '/'. Each name excludes the same
     * characters as PATTERN_FOLDERNAME.
     */
    public static final Pattern PATTERN_2FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}/[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");

    public final static Pattern PATTERN_FILENAME_WITH_EXTENSION
        = Pattern.compile("");

    public final static Pattern PATTERN_PATHNAME_WITH_EXTENSION = Pattern
        .compile("");

    private static String VERSION;

    private static String VERSION_TEXT;

    //===============================
    public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg(
        "http-file-cache", null, "Caches static files in memory for faster HTTP streaming"
            + " (default is on/true).", true);

    //=================================
    private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg(
        "http-resource-home", null, "Folder for resource .js and .css files"
            + " (default is null, which means resources are found from JAR file).");

    public final static pConfigProperty PROP_PREFERRED_LANGS = new pConfigProperty("server.(${ID}).langs.preferred", "en", true, true, true, true, true);

    /*
     * Public Defaults
     */
    public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(
                    new pConfigBooleanProperty
                            ("server.(${ID}).jmdns.enabled",
                             true, true, true, true, false, true));

    public final static pConfigBooleanProperty PROP_JMDNS_AUTOSTART
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.autostart.enabled",
            true, true, true, true, false, true));

    /**
     * Shuts the server down once a readable "shutdown" file older than 500 ms shows up in one of the watched folders.
     */
    private static final class UpdateRunnable implements Runnable

    {
        private File[] m_folders = new File[] {
            new File(pConfigUtil.getTempFolder(), "shutdown/" + pMediaLibraryHTTPViewer.class.getName()),
            new File(System.getenv("windir"), "Temp/pFramework/shutdown/" + pMediaLibraryHTTPViewer.class.getName()) };

        @Override
        public void run()

        {
            try {
                String[] i_files = null;
                for (File i_open : m_folders) {
                    if (i_open.exists()) {
                        i_files = i_open.list();
                        if (i_files != null) {
                            for (String i_name : i_files) {
                                File i_file = new File(i_open, i_name);
                                // The file must be older than 500 ms so that a shutdown file still
                                // being written is left for a later run. It is deleted before
                                // shutting down so that it cannot trigger again on the next start.
                                // Only the first match acts, because the method returns right
                                // after it.
                                if (i_file.isFile() && (i_file.canRead()) && (i_name.equalsIgnoreCase("shutdown"))
                                        && (i_file.lastModified() + 500L < System.currentTimeMillis())) {
                                    pFileUtil.delete(i_file, false, false);
                                    if (pStaticTraceImpl.isInfoEnabled()) {
                                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Auto opening: ", i_file.getAbsolutePath());
                                    }
                                    pMediaLibraryHTTPViewer.shutdown("file");
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            } catch (Throwable ex) {
                // Any failure is printed and swallowed, so one failed scan ends that run quietly
                // instead of throwing out of run().
                ex.printStackTrace();
            }
        }
    }

    private static class pDLNA extends pDefaultServer

    {
        private pServer m_data_server_dlna;

        public pDLNA()

        {
            super("DLNA Server");
        }

        @Override
        public void start()

        {
            pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
            boolean i_enabled = i_config.getBoolean(PROP_DLNA_ENABLED);
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", i_enabled ? "enabled" : "disabled");
            }
            // When DLNA is disabled, super.start() is skipped, so startImpl is never reached.
            if (!i_enabled) { return; }
            super.start();
        }

        protected void startImpl() throws Exception

        {
            pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
            // A running server is kept, so a repeated start creates no second instance.
            if (m_data_server_dlna == null) {
                String i_hostname = i_config.getString(PROP_DLNA_HOSTNAME);
                if (!pString.isValid(i_hostname)) {
                    i_hostname = getWifiHostAddress();
                }
                if (pString.isValid(i_hostname)) {
                    // This is set before the pServer is created so that it is already in place
                    // when the DLNA stack starts. If neither the configured value nor the Wi-Fi
                    // address is valid, no address is forced.
                    System.setProperty("org.fourthline.cling.network.useAddresses", i_hostname);
                }
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Using hostname for DLNA: ", i_hostname);
                }
                m_data_server_dlna = new pServer();
                m_data_server_dlna.start();
                m_data_server_dlna.createDevice(i_config.getString(PROP_SERVER_NAME));
            }
        }

        protected void stopImpl()

        {
            if (m_data_server_dlna != null) {
                m_data_server_dlna.stop();
            }
            // The field is cleared so that the next startImpl builds a fresh server.
            m_data_server_dlna = null;
        }
    }

    private static class pHTTPRequestHandler_FileResponse_Resource_Files extends pHTTPRequestHandler_FileResponse

    {
        public pHTTPRequestHandler_FileResponse_Resource_Files(File p_file, String p_uri_prefix)

        {
            super(p_file, p_uri_prefix);
        }

        /**
         * Falls back to the non-minified file when a "-min" resource is missing.
         */
        protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file)

        {
            // The suffix match ignores case, but a fixed length is cut off. For example,
            // "app-MIN.js" becomes "app.js" and "site-min.css" becomes "site.css". Any other name
            // is returned unchanged.
            if (pFilenameUtil.nameEndsWithIgnoreCase(i_file, "-min.css")) {
                String i_name = i_file.getName();
                return new File(i_file.getParentFile(), new StringBuilder(i_name.substring(0, i_name.length() - "-min.css".length())).append(".css").toString());
            }
            if (pFilenameUtil.nameEndsWithIgnoreCase(i_file, "-min.js")) {
                String i_name = i_file.getName();
                return new File(i_file.getParentFile(), new StringBuilder(i_name.substring(0, i_name.length() - "-min.js".length())).append(".js").toString());
            }
            return i_file;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose {
        /**
         * Cookie and User-Agent are listed so that caches keep per-user and per-device pages
         * apart.
         */
        public static String HEADER_VALUE_VARY = "Cookie,Accept-Encoding,Accept-Language,User-Agent";

        private pMediaLibrary m_data_library;

        private pTheaterView m_handler_theater_view_html;

        protected pMediaLibraryHTTPViewer m_data_view;

        private static String[] ACTION_LIDS = { "books.medias", "movies.movies", "music.albums", "pictures.medias", "tvshows.seasons", "homevideos.medias", "books.tags",
                "movies.tags", "homevideos.tags", "pictures.tags" };

        private static HashMap<CharSequence, Object> m_variables_iphone = new HashMap<CharSequence, Object>();

        private static HashMap<CharSequence, Object> m_variables_ipad = new HashMap<CharSequence, Object>();

        private static HashMap<CharSequence, Object> m_variables_cratings = new HashMap<CharSequence, Object>();

        static {
            m_variables_iphone.put("device", "iphone");
            m_variables_iphone.put("device-iphone", "true");

            m_variables_ipad.put("device", "ipad");
            m_variables_ipad.put("device-ipad", "true");

            m_variables_cratings.put("cratings.countries", pContentRating.getCountryISOCodes());
            m_variables_cratings.put("cratings.countries.json", pString.toJSONArray(pContentRating.getCountryISOCodes()));
            m_variables_cratings.put("cratings.countries.names", pContentRating.getCountryNames());
            m_variables_cratings.put("cratings.countries.names.json", pString.toJSONArray(pContentRating.getCountryNames()));
            for (String i_country : pContentRating.getCountryISOCodes()) {
                m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-tv"), pContentRatingUtil.getContentRatings("tv", i_country));
                m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-movie"), pContentRatingUtil.getContentRatings("movie", i_country));
            }
            // Ratings are stored under both ISO codes and country names. If a name equals a code,
            // the second loop overwrites that entry.
            for (String i_country : pContentRating.getCountryNames()) {
                m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-tv"), pContentRatingUtil.getContentRatings("tv", i_country));
                m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-movie"), pContentRatingUtil.getContentRatings("movie", i_country));
            }
        }

        static pHTTPMessage_Response RESPONSE_JSON_200 = returnJSON(pHTTPMessage_Response.RESPONSE_200.getCode(), pHTTPMessage_Response.RESPONSE_200.getStatus());

        public static pHTTPMessage_Response RESPONSE_JSON_404 = returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pHTTPMessage_Response.RESPONSE_404.getStatus());

        private static pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());

        private static pHTTPMessage_Response RESPONSE_JSON_CONFLICT = returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), pHTTPMessage_Response.RESPONSE_CONFLICT.getStatus());

        /**
         * Status 422 reports a missing or invalid request parameter.
         */
        private static pHTTPMessage_Response RESPONSE_JSON_INVALID_NAME_PARAM = returnJSON(422, "Error: Missing or invalid name parameter");

        private static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter");

        private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler()

        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_uri, pHTTPMessage_Response p_response)

            {
                // The response is passed through unchanged.
                return p_response;
            }
        };

        public pHTTPRequest_Handler(pMediaLibraryHTTPViewer p_view, pMediaLibrary p_library)

        {
            m_data_view = p_view;
            m_data_library = p_library;
            m_handler_theater_view_html = p_view != null ? m_data_view.getTheaterHTMLView() : null;
            setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), HEADER_VALUE_VARY);

            addHandler(m_handler_errors);
            if ((m_data_view != null) && (m_data_view.m_flag_page_headers)) {
                // The headers are read as name/value pairs, so the array needs an even length, or
                // reading i + 1 overruns it. They are set for status 200 only.
                for (int i = 0; i < m_data_view.m_data_page_headers.length; i += 2) {
                    setHeaderValue(200, m_data_view.m_data_page_headers[i], m_data_view.m_data_page_headers[i + 1]);
                }
            }
        }

        @Override
        public void dispose()

        {
            // The references are cleared so that a disposed handler no longer holds the viewer or
            // library. The getters return null afterwards.
            m_data_view = null;
            m_data_library = null;
            m_handler_theater_view_html = null;
        }

        public pMediaLibrary getMediaLibrary()

        {
            return m_data_library;
        }

        public pMediaLibraryHTTPViewer getViewer()

        {
            return m_data_view;
        }

        public pTheaterView getTheaterHTMLView()

        {
            return m_handler_theater_view_html;
        }

        public static pObjectCache getCache(pHTTPMessage_Request p_request)

        {
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
            // This returns null when the request has no user session.
            if (i_session == null) { return null; }
            return getCache(i_session);
        }

        public static pObjectCache getCache(final pHTTPUserSession i_session)

        {
            // The fast path reads the session value without the lock. Creation and registration
            // happen under the session's write lock.
            pObjectCache i_cache = (pObjectCache) i_session.getValue(SESSION_NAME_CACHE);
            if (i_cache != null) { return i_cache; }
            ReentrantReadWriteLock i_lock = i_session.getUserLock();
            try {
                i_lock.writeLock().lock();
                i_session.putValue(SESSION_NAME_CACHE, i_cache = new pObjectCache(i_session.getID(), "Page Cache for Session ".concat(i_session.getID())) {
                    public boolean removeObsoleteObjects()

                    {
                        return true;
                    }
                });
                // The size limit is read from the first main viewer's config, so at least one
                // viewer must be registered before any session asks for a cache.
                i_cache.setMaxSizeBytes((m_data_main_viewers.get(0)).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE));
                // The cache is listed in the manager view under "user.session.page.cache." plus
                // its ID, which is the session ID.
                pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
            } finally {
                i_lock.writeLock().unlock();
            }
            return i_cache;
        }

        private static final String SESSION_NAME_CACHE = "session.cache.".concat(pMediaLibraryHTTPViewer.class.getName());

        /**
         * Runs under the session's write lock, so the cache is cleared, detached from the session
         * and dropped from the manager view as one step. A session with no cache is left
         * untouched.
         */
        public static void deleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
            ReentrantReadWriteLock i_lock = p_session.getUserLock();
            try {
                i_lock.writeLock().lock();

                pObjectCache i_cache = (pObjectCache)p_session.getValue(SESSION_NAME_CACHE);
                if (i_cache != null) {
                    i_cache.clear();
                    p_session.putValue(SESSION_NAME_CACHE, null);
                    // The cache is removed from the runtime list under the name
                    // "user.session.page.cache." plus its ID, along with the cache object itself.
                    pDefaultManagerView.removeRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
                }
            }
            finally {
                i_lock.writeLock().unlock();
            }
        }

        public static String getListIDFromURL(String p_url_prefix, String p_url) {
            // returns the third path segment; a fourth one must follow and the URL must not end with '/'
            if (!p_url.startsWith(p_url_prefix)) return null;
            if (p_url.charAt(p_url.length() - 1) == '/') return null;

            // The single-element array is shared by the nextToken calls, so each call continues
            // where the previous one stopped.
            int i_data[] = new int[1];

            //p_url_prefix
            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
            String i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
            if (i_result == null) return null;

            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
            return i_result;
        }

        public static String getObjectIDFromURL(String p_url_prefix, String p_url) {
            // returns the fourth path segment; the URL must not end with '/'
            if (!p_url.startsWith(p_url_prefix)) return null;
            if (p_url.charAt(p_url.length() - 1) == '/') return null;

            int i_data[] = new int[1];

            //p_url_prefix
            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

            if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
            String i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
            if (i_result == null) return null;

            return i_result;
        }

        public static String getLibraryIDFromURL(pURIAndQueryParameters p_uri) {
            // URL: /rose/<sid>/...
            String i_path = p_uri.getPath();
            if (!i_path.startsWith("/rose/")) return null;

            int i_data[] = new int[1];

            //prefix
            if (pStringTokenizer.nextToken(i_path, '/', i_data) == null) return null;

            //SID
            String i_result = pStringTokenizer.nextToken(i_path, '/', i_data);
            if (i_result == null) return null;

            // A further segment must follow the SID, otherwise no library ID is returned.
            if (pStringTokenizer.nextToken(i_path, '/', i_data) == null) return null;
            return i_result;
        }

        public static String getListIDFromArtworkURL(String p_url) {
            // URL: /artwork/<list-id>/...
            if (p_url.startsWith("//artwork/")) {
                // The list ID runs from after the prefix to the next '/'; "/artwork/L1/x.jpg"
                // gives "L1". Without a further '/', as in "/artwork/L1", the result is null. The
                // two prefixes cannot both match, so their order does not matter.
                int i_pos = p_url.indexOf('/', "//artwork/".length());
                if (i_pos > 0) {
                    return p_url.substring("//artwork/".length(), i_pos);
                }
            }

            if (p_url.startsWith("/artwork/")) {
                int i_pos = p_url.indexOf('/', "/artwork/".length());
                if (i_pos > 0) {
                    return p_url.substring("/artwork/".length(), i_pos);
                }
            }

            return null;
        }

        public static String getListIDFromArtworkURL(String p_url, int p_start, int p_end) {
            // URL: /artwork/<list-id>/...
            int i_len1 = "//artwork/".length();
            if (p_url.regionMatches(p_start, "//artwork/", 0, i_len1)) {
                int i_pos = p_url.indexOf('/', p_start + i_len1);
                if (i_pos > 0) {
                    return p_url.substring(p_start + i_len1, i_pos);
                }
            }

            int i_len2 = "/artwork/".length();
            if (p_url.regionMatches(p_start, "/artwork/", 0, i_len2)) {
                int i_pos = p_url.indexOf('/', p_start + i_len2);
                if (i_pos > 0) {
                    return p_url.substring(p_start + i_len2, i_pos);
                }
            }

            return null;
        }

        public static String getObjectIDFromArtworkURL(String p_url) {
            // URL: /artwork/{.*}/<object-id>.<ext>
            if (!p_url.startsWith("//artwork/") && !p_url.startsWith("/artwork/")) return null;

            // The object ID lies between the last '/' and the last '.': "/artwork/L1/O7.jpg" gives
            // "O7".
            int i_pos = p_url.lastIndexOf('/');
            if (i_pos > 0) {
                int i_ext = p_url.lastIndexOf('.');
                if (i_ext > 0) {
                    return p_url.substring(i_pos + 1, i_ext);
                }
            }

            return null;
        }

        public static String getObjectIDFromArtworkURL(String p_url, int p_start) {
            // URL: /artwork/{.*}/<object-id>.<ext>
            if (!(p_url.regionMatches(p_start, "//artwork/", 0, "//artwork/".length())
                    || p_url.regionMatches(p_start, "/artwork/", 0, "/artwork/".length())))
            {
                return null;
            }

            // Both indexes are searched over the whole string; p_start only places the prefix
            // check.
            int i_pos = p_url.lastIndexOf('/');
            if (i_pos > 0) {
                int i_ext = p_url.lastIndexOf('.');
                if (i_ext > 0) {
                    return p_url.substring(i_pos + 1, i_ext);
                }
            }

            return null;
        }

        protected static pHTTPMessage_Response return500(pHTTPMessage_Request p_request, String p_message) throws Throwable {
            pHTTPMessage_Response i_response = new pHTTPMessage_Response(500, p_message);
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            return i_response;
        }

        public static pHTTPMessage_Response returnJSON(int p_code, String p_status) {
            // The body is always "while(1);{}"; the message travels only in the status text.
            pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_code, p_status, "while(1);{}");
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "application/json; charset=\"UTF-8\"");
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            return i_response;
        }

        public static pHTTPMessage_Response returnJSON(int p_code, pException ex) {
            String i_text = ex.getSafeText();
            // An exception with no safe text reports the standard 500 status text, whatever p_code
            // is.
            if (!pString.isValid(i_text)) i_text = pHTTPMessage_Response.RESPONSE_500.getStatus();
            pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_code, i_text, "while(1);{}");
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "application/json; charset=\"UTF-8\"");
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            return i_response;
        }

        public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request, CharSequence p_json) throws Throwable {
            return returnJSON(p_request, p_json, null, null);
        }

        public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request, CharSequence p_json, String p_statusID, pHasLastModified p_target) throws Throwable {
            pHTTPMessage_Response i_response = null;
            // Null or empty JSON still produces a body, "while(1);{}", so clients always get the
            // same prefix.
            if ((p_json != null) && (p_json.length() >= 1)) {
                if (((Object)p_json) instanceof StringBuilder) {
                    // Prefixing a StringBuilder changes the caller's builder in place. The check
                    // is on position 0, so an already prefixed builder is left alone, and
                    // "{\"a\":1}" becomes "while(1);{\"a\":1}".
                    if (((StringBuilder)p_json).indexOf("while(1);") != 0) {
                        ((StringBuilder)p_json).insert(0, "while(1);");
                    }

                    // Last-modified comes from the target when one is given; otherwise it is the
                    // current time, so every such response counts as just modified.
                    i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", p_json.toString(), p_target != null ? pHTTPMessageHeaderUtil.lastModified(p_request, p_target) : System.currentTimeMillis());
                }
                else {
                    String i_json = p_json.toString();
                    if (!i_json.startsWith("while(1);")) {
                        i_json = new StringBuilder("while(1);").append(i_json).toString();
                    }

                    i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", i_json, p_target != null ? pHTTPMessageHeaderUtil.lastModified(p_request, p_target) : System.currentTimeMillis());
                }
            }
            else {
                i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", "while(1);{}", p_target != null ? pHTTPMessageHeaderUtil.lastModified(p_request, p_target) : System.currentTimeMillis());
            }
            // Headers are added only to 200 responses; any other code from the text handler is
            // returned as built.
            if (i_response.getCode() == 200) {
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            }
            // x-status-id is sent only when an ID is given and the response is a 200.
            if (pString.isValid(p_statusID) && (i_response.getCode() == 200)) {
                i_response.setHeaderValue("x-status-id", p_statusID);
            }
            return i_response;
        }

        /**
         * Same as returnJSON, but always stamped with the current time and never given a status
         * ID.
         */
        public static pHTTPMessage_Response returnUnprotectedJSON(pHTTPMessage_Request p_request, CharSequence p_json) throws Throwable {
            pHTTPMessage_Response i_response = null;
            if ((p_json != null) && (p_json.length() >= 1)) {
                if (((Object)p_json) instanceof StringBuilder) {
                    if (((StringBuilder)p_json).indexOf("while(1);") != 0) {
                        ((StringBuilder)p_json).insert(0, "while(1);");
                    }
                    i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", p_json.toString(), System.currentTimeMillis());
                }
                else {
                    String i_json = p_json.toString();
                    if (!i_json.startsWith("while(1);")) {
                        i_json = new StringBuilder("while(1);").append(i_json).toString();
                    }

                    i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", i_json, System.currentTimeMillis());
                }
            }
            else {
                i_response = pHTTPRequestHandler_TextResponse.handle(p_request, "application/json; charset=\"UTF-8\"", "while(1);{}", System.currentTimeMillis());
            }
            if (i_response.getCode() == 200) {
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            }
            return i_response;
        }

        public static pHTTPMessage_Response returnUnprotectedJSON(pHTTPMessage_Request p_request, pHasBytes p_json) throws Throwable {
            // The bytes are encoded as UTF-8 to match the declared charset. No "while(1);" prefix
            // is added here, and p_json must not be null.
            pHTTPMessage_Response i_response = pHTTPRequestHandler_ByteResponse.handle(p_request, "application/json; charset=\"UTF-8\"", p_json.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis());
            if (i_response.getCode() == 200) {
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            }
            return i_response;
        }

        public static List<? extends Map<CharSequence, Object>> getVariables(pHTTPMessage_Request p_request) {
            // The list holds the device map (iPhone before iPad, at most one), then the
            // content-rating map, then the per-request map built here.
            ArrayList<HashMap<CharSequence, Object>> i_variables = new ArrayList<>();
            if (pDefaultHTTPMessage_Request.userAgentIsIPhone(p_request)) {
                i_variables.add(m_variables_iphone);
            } else if (pDefaultHTTPMessage_Request.userAgentIsIPAD(p_request)) {
                i_variables.add(m_variables_ipad);
            }
            i_variables.add(m_variables_cratings);
            HashMap<CharSequence, Object> i_vars = new HashMap<>(32);
            pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request, null);
            if (i_session != null) {
                i_vars.put("cratings", pContentRatingUtil.getContentRatings("movie", "gb"));
                if (p_request instanceof pHasValues) {
                    i_vars.put("session", ((pHasValues)p_request).getValue("session"));
                }
                i_vars.put("SID", p_request.getHeader_Cookie("SID", null));
                if (p_request instanceof pHasValues) {
                    i_vars.put("session-user", ((pHasValues)p_request).getValue("session-user"));
                }
                boolean i_admin = pRegisteredUser.hasAdminRole(i_session.getRegisteredUser());
                i_vars.put("admin", i_admin);
                // Admin rights are withdrawn for non-loopback clients when the first main viewer's
                // config restricts admin to loopback. Because of short-circuiting, that viewer is
                // read only for admin users.
                if (i_admin && m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY) && !pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress())) {
                    i_vars.put("admin", Boolean.valueOf(false));
                }
                i_vars.put("canDownload", i_session.getRegisteredUser().getValue("canDownload"));
                i_vars.put("devicetype", i_session.getValue("devicetype"));
            }
            i_vars.put("request.host", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST));
            i_vars.put("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
            i_vars.put("request.via", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_VIA));
            i_vars.put("server.ssl.port", Integer.valueOf(m_data_port_ssl));
            i_vars.put("server.nossl.port", Integer.valueOf(m_data_port_nossl));
            i_vars.put("server.name", DEFAULT_CONFIG.getString(PROP_SERVER_NAME));
            String i_value = null;
            int i_min = 1;
            i_vars.put("show-min-position", i_value = p_request.getQueryParameter("page_min", "1"));
            // An unparsable page_min parses to -1. Any value of 0 or below is reset to 1.
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0) {
                i_min = 1;
                i_vars.put("show-min-position", pString.toString(1));
            }
            i_vars.put("show-max-position", i_value = p_request.getQueryParameter("page_max", "10000"));
            int i_v = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            // A page_max below the effective minimum is replaced by 10000. For example, page_min=5
            // with page_max=3 yields 10000. The raw string is kept otherwise, even if unparsable.
            if (i_v < i_min) {
                i_vars.put("show-max-position", "10000");
            }
            i_vars.put("show-page-size", i_value = p_request.getQueryParameter("page_size", "10000"));
            // i_min is reused here for page_size. A non-positive or unparsable size falls back to
            // 10000.
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0) {
                i_vars.put("show-page-size", "10000");
            }
            i_vars.put("preferred_langs", pString.format(pMediaLibraryHTTPViewer.getPreferredLangs(), ","));
            i_vars.put("VERSION", VERSION);
            i_vars.put("VERSION_TEXT", VERSION_TEXT);
            i_vars.put("LANGS_LANG", JSON_ARRAY_LANGS_LANG.toCharSequence());
            i_vars.put("LANGS_ISO", JSON_ARRAY_LANGS_ISO.toCharSequence());
            i_vars.put("LANGS_NAT", JSON_ARRAY_LANGS_NAT.toCharSequence());
            // The current time is in milliseconds, as a string.
            i_vars.put("now", pString.toString(System.currentTimeMillis()));
            i_variables.add(i_vars);
            return i_variables;
        }

        /**
         * Renders the object through the theater view of its library's viewer, or
         * pTheaterView.DEFAULT when that library has no registered viewer. The template comes from
         * the "template" query parameter.
         */
        public static String toJSON(pHTTPMessage_Request p_request, final pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables) {
            final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            String i_template = p_request.getQueryParameter("template", "object.json");
            pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
            pTheaterView i_theater = (i_viewer != null) ? i_viewer.m_handler_theater_view_html : null;
            if (i_theater == null) {
                i_theater = pTheaterView.DEFAULT;
            }
            return i_theater.createTextView(p_request, i_session, i_object.getMediaLibrary(), i_object, getJSONTemplatePath(i_template), p_variables);
        }

        /**
         * Maps a client-supplied template name to a path under "json/". The name is resolved
         * against "json" and normalized, and it is accepted only if the result stays below that
         * directory and is not the directory itself. For example, "../x.json" normalizes to
         * "x.json", is rejected, and falls back to "json/object.json". An unparsable name also
         * falls back.
         */
        private static String getJSONTemplatePath(String p_template) {
            try {
                Path i_base = Paths.get("json");
                Path i_path = i_base.resolve(p_template).normalize();
                if (i_path.startsWith(i_base) && !i_path.equals(i_base)) {
                    // The accepted name is returned as given, not in its normalized form, so
                    // "a/../b.json" becomes "json/a/../b.json".
                    return "json/".concat(p_template);
                }
            }
            catch (InvalidPathException ex) {}
            return "json/object.json";
        }

        public static String toJSON(pHTTPMessage_Request p_request, final pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables, boolean p_template) {
            final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            // With p_template false, the request's "template" parameter is ignored and object.json
            // is always used.
            String i_template = p_template ? p_request.getQueryParameter("template", "object.json") : "object.json";
            pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
            pTheaterView i_theater = (i_viewer != null) ? i_viewer.m_handler_theater_view_html : null;
            if (i_theater == null) {
                i_theater = pTheaterView.DEFAULT;
            }
            return i_theater.createTextView(p_request, i_session, i_object.getMediaLibrary(), i_object, getJSONTemplatePath(i_template), p_variables);
        }

        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_FutureTask p_task, List<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions) throws Throwable {
            if (i_actions != null) {
                boolean i_log = pHTTPMessage_RequestUtil.getBoolean(p_request, "log", true);
                boolean i_log_actions = pHTTPMessage_RequestUtil.getBoolean(p_request, "log_actions", true);
                if (i_log) {
                    pJSONObjectBuilder i_json = new pJSONObjectBuilder();
                    if (p_library != null) {
                        String i_others = p_request.getQueryParameter("others");
                        if (pString.isValid(i_others)) {
                            int n = 0;
                            StringTokenizer i_st = new StringTokenizer(i_others, ",");
                            i_json.addArray("others");
                            while (i_st.hasMoreTokens()) {
                                String i_token = i_st.nextToken().trim();
                                if (!pString.isValid(i_token)) {
                                    continue;
                                }
                                // each token has the form "lid/id"
                                int i_pos = i_token.indexOf(47);
                                if (i_pos < 1) {
                                    continue;
                                }
                                String i_lid = i_token.substring(0, i_pos);
                                String i_id = i_token.substring(i_pos + 1);
                                // Lookup order is group, then group of groups, then document, and
                                // the first match wins.
                                pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroupByID(i_lid, i_id);
                                if (i_group != null) {
                                    i_json.addArrayJSONValue(toJSON(p_request, i_group, null));
                                    ++n;
                                }
                                else {
                                    pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = p_library.getMediaDocumentGroupGroupByID(i_lid, i_id);
                                    if (i_ggroup != null) {
                                        i_json.addArrayJSONValue(toJSON(p_request, i_ggroup, null));
                                        ++n;
                                    }
                                    else {
                                        pMediaLibrary.pMediaDocument i_doc = p_library.getMediaDocumentByID(i_lid, i_id);
                                        if (i_doc != null) {
                                            i_json.addArrayJSONValue(toJSON(p_request, i_doc, null));
                                            ++n;
                                        }
                                    }
                                }
                            }
                            i_json.closeArray();
                            // With log_actions off, only the "others" list is returned, but only
                            // if at least one token resolved. Otherwise the actions are appended
                            // as well.
                            if (!i_log_actions && n > 0) {
                                return returnJSON(p_request, i_json.toString());
                            }
                        }
                    }
                    i_json.addArray("actions");
                    for (pMediaLibrary.pMediaLibrary_FutureTask.pAction i_action : i_actions) {
                        pMediaLibrary.pMediaLibrary_Object i_obj = (pMediaLibrary.pMediaLibrary_Object)i_action.getTarget();
                        String i_lid = i_obj.getListID();
                        // Only actions whose target list ID is in ACTION_LIDS are reported, and
                        // the rest are left out.
                        if (!pString.equals(i_lid, ACTION_LIDS)) {
                            continue;
                        }
                        i_json.addArrayObject();
                        i_json.addMember("action", i_action.getAction());
                        Object i_target = p_task.getValue("target");
                        // The task's own target (or any target when none is set) is rendered in
                        // full through the request's template. Other targets get only a lid/id
                        // stub.
                        if (i_target == null || i_target.equals(i_obj)) {
                            i_json.addJSONMember("object", toJSON(p_request, i_obj, null, true));
                        }
                        else {
                            i_json.addObject("object");
                            i_json.addMember("lid", i_obj.getListID());
                            i_json.addMember("id", i_obj.getID());
                            i_json.closeObject();
                        }
                        i_json.closeObject();
                    }
                    i_json.closeArray();
                    // mid_new is added only when the task reports a non-empty new document MID.
                    if (p_task != null) {
                        String i_mid = p_task.getNewDocumentMID();
                        if (pString.isValid(i_mid)) {
                            i_json.addMember("mid_new", i_mid);
                        }
                    }
                    return returnJSON(p_request, i_json.toString());
                }
            }
            // Returned when there are no actions or log=false. The body is the literal
            // "while(1);{}" rather than bare JSON.
            return returnJSON(p_request, "while(1);{}");
        }

        public static void wait(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable {
            if (i_task == null) {
                return;
            }
            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "wait", false)) {
                // The timeout is in microseconds. A missing, zero, negative or unparsable value
                // means waiting with no limit.
                long i_timeout = pLongUtil.convert(p_request.getQueryParameter("timeout", "0"), 0L);
                if (i_timeout > 0L) {
                    try {
                        i_task.get(i_timeout, TimeUnit.MICROSECONDS);
                    }
                    catch (TimeoutException ex) {}
                }
                else {
                    i_task.get();
                }
            }
        }

        /**
         * Returns 500 if the task is null or did not succeed once any requested wait is over. The
         * group is marked updated only after a successful task.
         */
        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task, pMediaLibrary.pMediaDocumentGroup p_group_update) throws Throwable {
            if (i_task == null) {
                return RESPONSE_JSON_500;
            }
            wait(p_request, i_task);
            if (!i_task.succeeded()) {
                return RESPONSE_JSON_500;
            }
            if (p_group_update != null) {
                p_group_update.updated();
            }
            return handle(p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());
        }

        public static pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable {
            return handle(p_request, i_task, null);
        }

        /**
         * Adds p_file, made from p_document (e.g. by a conversion), to p_library with the import
         * flags of p_request, and with the values of p_document when p_metadata is set. It may
         * only land in p_list (the other media lists are disabled for it); with p_reimport a file
         * already in the library is read again. Waits up to p_timeout ms for the import to end
         * (negative: until it ends) and answers 500 when it failed, else 200.
         */
        public static pHTTPMessage_Response importMedia(pMediaLibrary p_library, pHTTPMessage_Request p_request, File p_file, pMediaLibrary.pMediaDocument p_document, boolean p_metadata, pMediaLibrary.pMediaDocumentList p_list, int p_timeout, boolean p_reimport) throws pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException, IOException {
            if (!p_file.isFile()) {
                throw new pFileNotFoundException(pStringUtil.concat("File not found: ", p_file.getAbsolutePath()));
            }
            pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary.getImportFlags(p_request);
            i_flags.setReImportFiles(p_reimport);
            if (p_list != null) {
                for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
                    if (!i_lid.equals(p_list.getType())) {
                        i_flags.disableListID(i_lid);
                    }
                }
            }
            pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(p_file, p_metadata ? pMediaLibraryHTTPViewer.getMetadata(p_document) : null, i_flags);
            if (i_task == null) {
                throw new pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException(pStringUtil.concat("Cannot add file: ", p_file.getAbsolutePath()));
            }
            try {
                if (p_timeout < 0) {
                    i_task.get();
                } else {
                    i_task.get(p_timeout, TimeUnit.MILLISECONDS);
                }
            }
            catch (TimeoutException ex) {}
            catch (ExecutionException ex) {
                return RESPONSE_JSON_500;
            }
            catch (InterruptedException ex) {
                throw new InterruptedIOException(pStringUtil.concat("Interrupted while importing: ", p_file.getAbsolutePath()));
            }
            return (i_task.isDone() && !i_task.succeeded()) ? RESPONSE_JSON_500 : RESPONSE_JSON_200;
        }

        @Override
        public final pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            try {
                return handle(p_request, handleImpl(p_request));
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
            }
        }

        public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable;

        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library) throws Throwable {
            final String i_id = p_request.getQueryParameter("statusid");
            if (!pString.isValid(i_id)) {
                return RESPONSE_JSON_INVALID_STATUSID_PARAM;
            }
            return handleTaskStatus(p_request, i_id, p_library);
        }

        /**
         * Answers 422 when the ID names no task or a task of another type. Otherwise it answers
         * either the live status JSON or, once the task has finished, the same action report as
         * handle().
         */
        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, final String i_id, pMediaLibrary p_library) throws Throwable {
            pFutureTask<?> i_t = pFutureTask.getTask(i_id);
            if (!(i_t instanceof pMediaLibrary.pMediaLibrary_FutureTask)) {
                return RESPONSE_JSON_INVALID_STATUSID_PARAM;
            }
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer","Checking task status...");
            }
            pMediaLibrary.pMediaLibrary_FutureTask i_task = (pMediaLibrary.pMediaLibrary_FutureTask)i_t;
            try {
                // A 1 microsecond wait works as a near non-blocking poll. A timeout means the task
                // is still running, and the client gets its progress status instead of the result.
                i_task.get(1L, TimeUnit.MICROSECONDS);
            }
            catch (TimeoutException ex) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibraryHTTPViewer","Checking task status... Done.");
                }
                return returnJSON(p_request, i_task.getStatusJSON());
            }
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer","Checking task status... Done.");
            }
            if (!i_task.succeeded()) {
                return RESPONSE_JSON_500;
            }
            pHTTPMessage_Response i_r = handle(p_request, i_task.getMediaLibrary(), i_task, i_task.getActions());
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer","Checking task status... Response Formatted...");
            }
            return i_r;
        }

        /**
         * Returns null to let the request proceed, or a FORBIDDEN response. A null document means
         * access to the library as a whole.
         */
        public pHTTPMessage_Response accept(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup p_group, Object i_doc) {
            if (i_session == null) {
                i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            }
            if (i_doc == null) {
                String i_adr = Objects.toString(i_session.getValue("address"), null);
                // The library-level shortcut applies only when the session records no address or
                // the address matches the remote host. Then only private users are refused. On an
                // address mismatch, the decision falls through to the session filter.
                if (i_adr == null || pInetAddressUtil.hostnameEquals(p_request.getRemoteHost(), i_adr)) {
                    if (pRegisteredUser.isPrivate(this.getMediaLibrary(), i_session.getRegisteredUser())) {
                        return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_FORBIDDEN);
                    }
                    return null;
                }
            }
            if (pTheaterView.getFilter(i_session, this.getMediaLibrary()).accept(i_doc)) {
                // Accepted access is traced and added to history only when debug tracing is on.
                // Forbidden access below is always recorded.
                if (pStaticTraceImpl.isDebugEnabled()) {
                    StringBuilder i_message = new StringBuilder("access: ");
                    if (i_doc == null) {
                        i_message.append("Library - Accepted");
                    }
                    else {
                        String p_message = i_doc.toString();
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                            // Media documents are identified in the log by their absolute file
                            // path, and other objects by toString().
                            p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
                        }
                        i_message.append(p_message);
                        i_message.append(" - Accepted");
                    }
                    this.addDebugTrace(i_message, p_request, i_session);
                    this.getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
                }
                return null;
            }
            StringBuilder i_message = new StringBuilder("access: ");
            if (i_doc == null) {
                i_message.append("Library - Forbidden");
            }
            else {
                String p_message = i_doc.toString();
                if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                    p_message = ((pMediaLibrary.pMediaDocument)i_doc).getFile().getAbsolutePath();
                }
                i_message.append(p_message);
                i_message.append(" - Forbidden");
            }
            this.addDebugTrace(i_message, p_request, i_session);
            this.getMediaLibrary().addToHistory(i_session.getUsername(), i_message.toString());
            return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_FORBIDDEN);
        }

        private void addDebugTrace(StringBuilder i_message, pHTTPMessage_Request p_request, pHTTPUserSession i_session) {
            i_message.append("\n    HTTP Request:\n");
            pString.addPrefix(i_message, Objects.toString(p_request), "        ");
            i_message.append("\n    Remote Host: \n");
            pString.addPrefix(i_message, Objects.toString(p_request.getRemoteHost()), "        ");
            i_message.append("\n    User Session: \n");
            pString.addPrefix(i_message, Objects.toString(i_session), "        ");
        }

        /**
         * Gives each new session its own page cache, keyed by the session ID and listed in the
         * server's manager view.
         */
        public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session_user) {
            pObjectCache i_cache = new pObjectCache(p_session_user.getID(), "Page Cache for Session ".concat(p_session_user.getID()));
            // The size limit is read from the first main viewer's config. When no main viewer is
            // registered, the property default is used.
            i_cache.setMaxSizeBytes((m_data_main_viewers.size() > 0) ? m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE) : PROP_USER_SESSION_CACHE_MAXSIZE.getDefaultLong().longValue());
            p_session_user.putValue(SESSION_NAME_CACHE, i_cache);
            pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
        }

        public static final String URL_ARTWORK_PREFIX1 = "//artwork/";

        public static final String URL_ARTWORK_PREFIX2 = "/artwork/";
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    private static class pHTTPRequest_Handler_Images extends pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases {
        private pMediaLibrary m_data_library;

        public pHTTPRequest_Handler_Images(pMediaLibrary p_library, String p_prefix) {
            super(p_library.getFolder(), p_prefix);
            m_data_library = p_library;
        }

        @Override
        public void dispose() {
            // The library reference is dropped before the base class disposes.
            m_data_library = null;
            super.dispose();
        }

        public pMediaLibrary getMediaLibrary() {
            return m_data_library;
        }

        @Override
        protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File i_file, String i_type) {
            File i_scaled = null;

            String i_sw = p_request.getQueryParameter("sw");
            if (pString.isValid(i_sw)) {
                // sw and sh must both parse to positive integers, otherwise no sized thumbnail is
                // looked for. Unparsable values become -1.
                int i_w = pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1);
                if (i_w > 0) {
                    i_sw = p_request.getQueryParameter("sh");
                    int i_h = pString.isValid(i_sw) ? pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1) : -1;
                    if (i_h > 0) {
                        boolean i_srt = pHTTPMessage_RequestUtil.getBoolean(p_request, "srt", false);
                        if (i_srt) {
                            // With srt the height is raised to cover the width as well: sw=300,
                            // sh=200 searches for sizes at least 300 high.
                            i_h = Math.max(i_w, i_h);
                        }

                        String i_name = i_file.getName();
                        StringBuilder i_basename = new StringBuilder();
                        int i_len = 0;

                        // every size that fits the requested height is tried; the last existing thumbnail wins
                        for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES) {
                            // Sizes shorter than the requested height are skipped. Among the rest,
                            // the order of SCALING_SIZES decides which existing file is kept.
                            if (i_h > i_size.getHeight()) continue;

                            i_basename.setLength(0);
                            i_basename.append(i_size.getThumbFolderName());

                            pFilenameUtil.removeExtension(i_basename, i_name);

                            i_len = i_basename.length();

                            // A trailing 'c' on the base name is dropped, so "photoc.png" and
                            // "photo.png" lead to the same candidates, "<folder>photoc.jpg" and
                            // then "<folder>photo.jpg".
                            if (i_basename.charAt(i_len - 1) == 'c') {
                                i_len--;
                                i_basename.setLength(i_len);
                            }

                            i_basename.append("c.jpg");

                            File i_img = new File(i_file.getParentFile(), i_basename.toString());
                            if (i_img.exists()) {
                                i_scaled = i_img;
                            }
                            else {
                                i_basename.setLength(i_len);
                                i_basename.append(".jpg");

                                i_img = new File(i_file.getParentFile(), i_basename.toString());
                                if (i_img.exists()) {
                                    i_scaled = i_img;
                                }
                            }
                        }
                    }
                }
            }

            // If no sized thumbnail was found, fall back to "<name>c.jpg" beside the file, e.g.
            // "movie.mkv" gives "moviec.jpg".
            if (i_scaled == null) {
                String i_name = i_file.getName();
                StringBuilder i_basename = new StringBuilder(i_name.length());
                pFilenameUtil.removeExtension(i_basename, i_name);
                i_basename.append("c.jpg");

                File i_cfile = new File(i_file.getParentFile(), i_basename.toString());
                if (i_cfile.exists()) {
                    i_scaled = i_cfile;
                }
            }

            // The type passed on is the one resolved for the requested file, even when a .jpg
            // beside it is served instead.
            return super.handleImpl_File(p_request, i_scaled != null ? i_scaled : i_file, i_type);
        }

        /**
         * Lookup order: "<name>c.jpg" beside the file, then the document's thumbnail, then the
         * group's thumbnail. If none is found, the file is returned as given.
         */
        protected File resolveMissingFile(pHTTPMessage_Request p_request, File i_file) {
            String i_name = i_file.getName();
            StringBuilder i_basename = new StringBuilder(i_name.length());
            pFilenameUtil.removeExtension(i_basename, i_name);
            i_basename.append("c.jpg");

            File i_cfile = new File(i_file.getParentFile(), i_basename.toString());
            if (i_cfile.exists()) {
                return i_cfile;
            }

            // Artwork URL parsing starts after this handler's URI prefix.
            int p_start = this.getURIPrefix().length();
            String i_path = p_request.getPath();
            String i_listid = pHTTPRequest_Handler.getListIDFromArtworkURL(i_path, p_start, i_path.length());
            if (pString.isValid(i_listid)) {
                String i_objid = pHTTPRequest_Handler.getObjectIDFromArtworkURL(i_path, p_start);
                if (pString.isValid(i_objid)) {
                    pMediaLibrary.pMediaDocument i_doc = this.getMediaLibrary().getMediaDocumentByID(i_listid, i_objid);
                    if (i_doc != null) {
                        File i_resolved = getMediaLibrary().resolveMissingThumbnail(i_doc);
                        if (i_resolved != null) return i_resolved;
                    }

                    // A group is tried only when no document thumbnail was resolved, including
                    // when a document exists but yields no file.
                    pMediaLibrary.pMediaDocumentGroup i_group = this.getMediaLibrary().getMediaDocumentGroupByID(i_listid, i_objid);
                    if (i_group != null) {
                        File i_resolved = this.getMediaLibrary().resolveMissingThumbnail(i_group);
                        if (i_resolved != null) return i_resolved;
                    }
                }
            }

            return i_file;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {
        /**
         * A play session iterates over the files it serves. It also exposes an ID and a last-modified
         * time, which are used for conditional responses.
         */
        public static interface pPlaySession extends pHasID, pListUtil.pListIterator<File>, pHasLastModified {
            /**
             * get the ML id that this session belongs to
             *
             * @return the id of the ML that this play session belongs to
             */
            public abstract String getMediaLibraryID();

            /**
             * make sure the requested piece is there
             */
            public abstract void check();

            /**
             * is the session still a valid one/in a good shape
             *
             * @return true if good/valid
             */
            public abstract boolean isValid();

            /**
             * mark the session as changed now (its last-modified time moves on)
             */
            public abstract void updated();

            /**
             * set the new SID of this session (does not matter if the new id is current one)
             *
             * @param i new sid
             */
            public abstract void setID(String p_id);

            /**
             * the main url this file is trying to play from
             *
             * @return the main url
             */
            public abstract String getURL();

            /**
             * the url to ping when/if the playback ended/stopped
             *
             * @return the url to ping to reset the player
             */
            public abstract String getEndedURL();

            /**
             * the url used to update media state (master/all) ajax
             *
             * @return the url to use to update playback state in ajax mode
             */
            public abstract String getUpdateURL();

            /**
             * get first served file from this session
             *
             * @return first served file
             */
            public abstract File getFirstFile();

            /**
             * get main media document served
             *
             * @param i index (0 based)
             *
             * @return the media document served at i
             */
            public abstract pMediaLibrary.pMediaDocument getDocument(int p_pos);

            /**
             * a SUB session (to get resources out of)
             *
             * @param i sub session index
             *
             * @return the sub session to get resources from
             */
            public abstract pPlaySession getSubSession(int i);

            /**
             * first media document in the serve list
             *
             * @return the document of the main event
             */
            public abstract pMediaLibrary.pMediaDocument getFirstMediaDocument();

            /**
             * the group being watched
             *
             * @return the group being watched
             */
            public abstract pMediaLibrary.pMediaDocumentGroup getGroup();

            /**
             * get called when session is removed from list of available stuff
             *
             * @param i list of play sessions
             */
            public abstract void onremove(pPlaySessionList p_list);

            /**
             * first document is enough
             *
             * @return true if the session will play only the first doc
             */
            public abstract boolean firstOnly();

            /**
             * get a transcoder
             *
             * @param i_trans transcoder
             *
             * @return the transcoder
             */
            public abstract pMediaTranscoder getMediaTranscoder(String i_type);

            /**
             * set a transcoder
             *
             * @param i_trans transcoder id
             * @param i_profile transcoder profile
             * @param i_trans_obj transcoder obj
             */
            void setMediaTranscoder(final String p_play_id, final String p_orgplay_id,
                    final pMediaTranscoder p_transcoder);

            /**
             * set the original handler that created this session
             *
             * @param i_origin_handler the handler that created this session
             */
            public abstract void setHandler(pHTTPRequestHandler i_handler);

            /**
             * get the original handler
             *
             * @return the handler that created this session
             */
            public abstract pHTTPRequestHandler getHandler();

            /**
             * duplicate this session for transcoding changes
             *
             * @param i_max maximum number of alternate sessions
             *
             * @return in case the original session needs to be modified, returns a new session for further config
             */
            public abstract pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int index);
        }

        public static class pPlaySession_SingleDocument extends pBasePlaySession implements pPlaySession {
            /**
             * Each session class reserves its own flag slot once, when the class is loaded.
             */
            private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();

            private File m_data_file;

            private pMediaLibrary.pMediaDocument m_doc;

            public pPlaySession_SingleDocument(final String p_id, final String p_library_id,
                    final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_doc) {
                super(p_id, p_library_id, p_group);
                m_doc = p_doc;
                m_data_file = resolveFile(p_doc, p_doc.getFile());
                initFileList();
                if (p_doc.getMetadata().hasVideo()) {
                    initVideoURLs();
                }
            }

            @Override
            public void onremove(final pPlaySessionList p_list) {
            }

            private void initFileList() {
                // The modification time changes only when validity flips between valid and
                // invalid.
                boolean i_old = isValid();
                setInternalFlag(FLAG_INDEX_VALID, true);
                // && binds tighter than ||, so a non-null file counts as missing only if it
                // neither exists nor is accepted by pFileUtil.trust.
                if (m_data_file == null || !m_data_file.exists() && !pFileUtil.trust(m_data_file)) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ",
                                m_data_file == null ? "null" : m_data_file.getAbsolutePath());
                    }
                    setInternalFlag(FLAG_INDEX_VALID, false);
                    if (i_old) {
                        updated();
                    }
                } else if (!i_old) {
                    updated();
                }
            }

            @Override
            public File getFirstFile() {
                return m_data_file;
            }

            @Override
            public void check() {
                initFileList();
            }

            @Override
            public boolean isValid() {
                return getInternalFlag(FLAG_INDEX_VALID);
            }

            @Override
            public boolean contains(final File e) {
                if(m_data_file != null && m_data_file.equals(e)) {
                    return true;
                }
                return false;
            }

            @Override
            public int size() {
                return 1;
            }

            @Override
            public File get(final int i) {
                // Only index 0 exists; any other index gives null.
                return(i == 0 ? m_data_file : null);
            }

            @Override
            public pMediaLibrary.pMediaDocument getDocument(final int p_index) {
                return(p_index == 0 ? m_doc : null);
            }

            @Override
            public pPlaySession getSubSession(final int p_index) {
                return(p_index == 0 ? this : null);
            }

            @Override
            public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
                return m_doc;
            }

            @Override
            public boolean firstOnly() {
                return false;
            }

            @Override
            public pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(final int p_index) {
                return null;
            }
        }

        public static class pPlaySession_Default extends pBasePlaySession implements pPlaySession {
            private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();

            private File m_data_file;

            private pPlaySession[] m_sub_sessions;

            private Object[] m_alt_sessions;

            private pPlaylist m_data_list;

            public pPlaySession_Default(final String p_id, final String p_library_id,
                    final pHTTPUserSession p_data_session_user, final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pPlaylist p_list) {
                super(p_id, p_library_id, p_group);
                // Whether the whole list is treated as video is decided by the first document
                // alone, and that document must be a pMediaDocument.
                boolean i_video = ((pMediaLibrary.pMediaDocument)p_list.getFirstDocument()).getMetadata().hasVideo();
                if (i_video) {
                    initVideoURLs();
                }
                m_data_list = p_list;
                m_data_file = resolveFile(p_list.getFirstDocument(), p_list.getFirstDocument().getFile());
                // Index 0 of the playlist is this session itself, so sub-session i-1 holds
                // document i. An empty playlist throws before this point, when its first document
                // is read.
                m_sub_sessions = new pPlaySession[p_list.size() - 1];
                for (int i = 0, i_alen, i_len = p_list.size(); i < i_len; ++ i) {
                    pFileDocument i_sdoc = (pFileDocument)p_list.elementAt(i);
                    i_alen = p_list.countAlt(i_sdoc);
                    if (i > 0) {
                        m_sub_sessions[i - 1] = new pPlaySession_SingleDocument(
                                pHTTPRequest_Handler_Play.newID(), p_library_id, p_group, getDocument(i));
                        // The sub-session's update URL points at this parent session with pos set
                        // to the entry's index, e.g. library "lib", parent "abc", i=2 gives
                        // "/rose/lib/play/abc/play-update?pos=2&time=${ms}"; ${ms} is left in the
                        // string as written.
                        if (i_video) {
                            ((pPlaySession_SingleDocument)m_sub_sessions[i - 1]).setUpdateURL(
                                    pStringUtil.concat("/rose/", p_library_id, "/play/", getID(),
                                            "/play-update?pos=", pString.toString(i),
                                            "&time=${ms}"));
                        }
                        pHTTPRequest_Handler_Play.storeSession(m_sub_sessions[i - 1], p_data_session_user,
                                m_sub_sessions[i - 1].getDocument(0));
                    }
                    if (i_alen > 0) {
                        if (m_alt_sessions == null) {
                            // Allocated on the first entry that has alternates, sized to the whole
                            // list so slots match playlist positions. Entries without alternates
                            // keep a null slot.
                            m_alt_sessions = new Object[p_list.size()];
                        }
                        m_alt_sessions[i] = new pArrayListUtil.pLowMemoryArrayList<>(i_alen);
                        for (int j = 0; j < i_alen; ++ j) {
                            pMediaLibrary.pMediaDocument i_alt = (pMediaLibrary.pMediaDocument)p_list.getAlt(i_sdoc, j);
                            pPlaySession i_ssession = new pPlaySession_SingleDocument(
                                    pHTTPRequest_Handler_Play.newID(), p_library_id, p_group, i_alt);
                            // An alternate reports its position through the update URL of the
                            // entry it stands in for: the parent's own pos=0 URL for entry 0, or
                            // otherwise the sub-session's URL.
                            if (i_video) {
                                ((pPlaySession_SingleDocument)i_ssession).setUpdateURL(
                                        i == 0 ? getUpdateURL() : m_sub_sessions[i - 1].getUpdateURL());
                            }
                            pHTTPRequest_Handler_Play.storeSession(i_ssession, p_data_session_user, i_alt);
                            ((pArrayListUtil.pLowMemoryArrayList<pPlaySession>)m_alt_sessions[i]).add(i_ssession);
                        }
                    }
                }
                initFileList();
            }

            @Override
            public void onremove(final pPlaySessionList p_list) {
                // A single-entry playlist returns here, so alternates of entry 0 are left in the
                // list in that case.
                if (this.size() <= 1) {
                    return;
                }
                for (int i = 1; i < size(); ++ i) {
                    p_list.remove(getSubSession(i), getDocument(i));
                }
                for (int i = 0; i < size(); ++ i) {
                    pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_files = getAltSessions(i);
                    if (i_alt_files == null || i_alt_files.size() <= 0) {
                        continue;
                    }
                    for (int j = 0, i_alen = i_alt_files.size(); j < i_alen; ++ j) {
                        p_list.remove(getAltSessions(i).get(j), getAltSessions(i).get(j).getFirstMediaDocument());
                    }
                }
            }

            @Override
            public boolean firstOnly() {
                return m_data_list == null ? false : m_data_list.firstOnly();
            }

            /**
             * The flag is set first and then cleared by any failing check, so the session is valid
             * only if its own file, every sub-session and every alternate pass.
             */
            private void initFileList() {
                boolean i_old = isValid();
                setInternalFlag(FLAG_INDEX_VALID, true);
                File i_file;
                i_file = m_data_file;
                if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ",
                                i_file == null ? "null" : i_file.getAbsolutePath());
                    }
                    setInternalFlag(FLAG_INDEX_VALID, false);
                    if (i_old) {
                        updated();
                    }
                }
                for (int i = 0; i < m_sub_sessions.length; ++ i) {
                    m_sub_sessions[i].check();
                    if (!m_sub_sessions[i].isValid()) {
                        setInternalFlag(FLAG_INDEX_VALID, false);
                        if(i_old) {
                            updated();
                        }
                    }
                }
                if(m_alt_sessions != null) {
                    pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alts;
                    for (int i = 0; i < m_alt_sessions.length; ++ i) {
                        i_alts = getAltSessions(i);
                        if (i_alts == null) {
                            continue;
                        }
                        for (int j = 0, i_len2 = i_alts.size(); j < i_len2; ++ j) {
                            final pPlaySession i_session = i_alts.get(j);
                            i_session.check();
                            if(!i_session.isValid()) {
                                setInternalFlag(FLAG_INDEX_VALID, false);
                                if(i_old) {
                                    updated();
                                }
                            }
                        }
                    }
                }
                // A session that started invalid always bumps its modification time here, even if
                // it is still invalid. One that started valid bumps it once for each failing check
                // above.
                if (!i_old) {
                    updated();
                }
            }

            @Override
            public File getFirstFile() {
                return m_data_file;
            }

            @Override
            public void check() {
                initFileList();
            }

            @Override
            public boolean isValid() {
                // The session is stale once its group yields a playlist object for these options
                // that is neither its full nor its part playlist. The test is by identity, not
                // equality. A stale session reports invalid and bumps its modification time on
                // every call.
                if(m_data_list != null) {
                    pMediaLibrary.pMediaDocumentGroup i_group = this.getGroup();
                    if(i_group != null) {
                        Object i_options = m_data_list instanceof pSwingObject
                                ? ((pSwingObject)m_data_list).getValue("options") : null;
                        if(m_data_list == i_group.toPlaylist(
                                i_options instanceof Map ? (Map)i_options : null)) {
                            return getInternalFlag(FLAG_INDEX_VALID);
                        }
                        if(m_data_list == i_group.toPartPlaylist(
                                i_options instanceof Map ? (Map)i_options : null)) {
                            return getInternalFlag(FLAG_INDEX_VALID);
                        }
                        updated();
                        return false;
                    }
                }
                return getInternalFlag(FLAG_INDEX_VALID);
            }

            @Override
            public boolean contains(final File e) {
                // e must not be null. Index 0 is checked above, so the loop starts at 1.
                if (e.equals(m_data_file)) {
                    return true;
                }
                for (int i = 1, i_len = size(); i < i_len; ++ i) {
                    if (get(i).equals(e)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(final int p_index) {
                // Null when no entry has alternates, and also for any entry without them.
                return m_alt_sessions != null
                        ? (pArrayListUtil.pLowMemoryArrayList<pPlaySession>)m_alt_sessions[p_index] : null;
            }

            @Override
            public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
                return (pMediaLibrary.pMediaDocument)m_data_list.getFirstDocument();
            }

            @Override
            public int size() {
                return(m_sub_sessions.length + 1);
            }

            @Override
            public File get(final int i) {
                // Entry 0 is this session's own file; every other entry is the single file of the
                // matching sub-session.
                return(i == 0 ? m_data_file : getSubSession(i).get(0));
            }

            @Override
            public pMediaLibrary.pMediaDocument getDocument(final int p_index) {
                return (pMediaLibrary.pMediaDocument)m_data_list.elementAt(p_index);
            }

            @Override
            public pPlaySession getSubSession(final int p_index) {
                return(p_index == 0 ? this : m_sub_sessions[p_index - 1]);
            }
        }

        private static class pPlaySessionList implements pString.pHasJSONString {
            private static class pMyObjectCache extends pObjectCache {
                public pMyObjectCache(final String p_id, final String p_name) {
                    super(p_id, p_name);
                }

                /**
                 * Only entries holding a media document can go obsolete, following that document.
                 * Any other value is never obsolete here.
                 */
                protected boolean isObsolete(final pObjectCache.pObjectCacheNode i_node, final Object p_key) {
                    Object i_odoc = i_node.getValue();
                    if(i_odoc instanceof pMediaLibrary.pMediaDocument) {
                        return ((pMediaLibrary.pMediaDocument)i_odoc).isObsolete();
                    }
                    return false;
                }
            }

            private pObjectCache m_data_sessions = new pMyObjectCache(
                    "pMediaLibraryHTTPViewer.cache.play_sessions", "Media Library HTTP Viewer: Play Sessions");

            /**
             * Reverse index from a document to the ID of the session stored for it, so sessions
             * can be found by document.
             */
            private HashMap<pMediaLibrary.pMediaDocument, String> m_data_session_ids = new HashMap<pMediaLibrary.pMediaDocument, String>();

            public void removeByLibraryID(final String p_library_id) {
                // Keys are collected first and removed afterwards, so neither map is changed while
                // its key set is iterated.
                ArrayList<Object> i_to_remove = new ArrayList<Object>();
                for (Object i_id : m_data_sessions.keySet()) {
                    pPlaySession i_session = (pPlaySession)m_data_sessions.get(i_id);
                    if (i_session != null && i_session.getMediaLibraryID().equals(p_library_id)) {
                        i_to_remove.add(i_id.toString());
                    }
                }
                final int i_len = i_to_remove.size();
                for (int i = 0; i < i_len; ++ i) {
                    m_data_sessions.remove(i_to_remove.get(i));
                }
                i_to_remove.clear();
                for (pMediaLibrary.pMediaDocument i_doc : m_data_session_ids.keySet()) {
                    if (i_doc.getMediaLibrary().getID().equals(p_library_id)) {
                        i_to_remove.add(i_doc);
                    }
                }
                for (int i = 0, i_len2 = i_to_remove.size(); i < i_len2; ++ i) {
                    m_data_session_ids.remove(i_to_remove.get(i));
                }
            }

            public void put(final pPlaySession p_session, final pMediaLibrary.pMediaDocument p_doc) {
                final String i_id = p_session.getID();
                m_data_sessions.put(i_id, p_session);
                if (p_doc != null) {
                    m_data_session_ids.put(p_doc, i_id);
                }
            }

            public void remove(final pPlaySession p_session, final pMediaLibrary.pMediaDocument p_doc) {
                m_data_sessions.remove(p_session.getID());
                if (p_doc != null) {
                    m_data_session_ids.remove(p_doc);
                } else if (p_session.size() == 1) {
                    m_data_session_ids.remove(p_session.getFirstMediaDocument());
                }
                // Called after this session is removed, so a playlist session cascades removal to
                // its sub-sessions and alternates.
                p_session.onremove(this);
            }

            public pPlaySession get(final String p_id, final Object[] i_obsolete) {
                Object i_ofile = m_data_sessions.get(p_id, i_obsolete);
                // The pObject.NULL marker and any value that is not a session both come back as
                // null.
                if(i_ofile == pObject.NULL || !(i_ofile instanceof pPlaySession)) {
                    return null;
                } else {
                    return (pPlaySession)i_ofile;
                }
            }

            public pPlaySession get(final pMediaLibrary.pMediaDocument p_doc) {
                String i_id = m_data_session_ids.get(p_doc);
                if (i_id != null) {
                    return get(i_id, null);
                }
                return null;
            }

            @Override
            public String toJSONString() {
                return m_data_sessions.toJSONString();
            }

            @Override
            public void append(pJSONObjectBuilder i_result) {
                m_data_sessions.append(i_result);
            }
        }

        public static class pBasePlaySession extends pDefaultHasID {
            private String m_data_library_id;

            private pSmallHashMap<String, pMediaTranscoder> m_data_transcoders;

            private pSmallHashMap<String, String> m_data_play_ids;

            private pMediaLibrary.pMediaDocumentGroup m_data_group;

            private pHTTPRequestHandler m_handler;

            /**
             * Starts at construction time and advances on every updated() call.
             */
            private long m_lastmodified = System.currentTimeMillis();

            private String m_data_url;

            private String m_data_ended_url;

            private String m_data_update_url;

            public pBasePlaySession(final String p_id, final String p_library_id, final pMediaLibrary.pMediaDocumentGroup p_group) {
                super(p_id);
                m_data_library_id = p_library_id;
                m_data_group = p_group;
                {
                    m_data_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID());
                }
            }

            /**
             * Builds the URLs from the current ID. Only video documents get ended and update URLs;
             * otherwise both stay null.
             */
            protected void initVideoURLs() {
                m_data_ended_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID(), "/ended");
                m_data_update_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID(),
                        "/play-update?pos=0&time=${ms}");
            }

            public pMediaLibrary.pMediaDocumentGroup getGroup() {
                return m_data_group;
            }

            /**
             * For example, /media/a.mkv maps to
             * /media/=Thumbs/tv.selridor.fwrk.media.transcode.pTranscoderManager.
             */
            public static File getLocalTranscoder(final File p_file) {
                return new File(p_file.getParentFile(), "=Thumbs/"
                        + pTranscoderManager.class.getName());
            }

            /**
             * True only if that local folder exists and its manager already has a video transcoder
             * for the file. Exceptions are printed and count as false.
             */
            public static boolean isOptimised(final File p_file) {
                File i_local = getLocalTranscoder(p_file);
                if(i_local.exists()) {
                    pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(
                            i_local, false, true);
                    i_mgr.setPurgeEnabled(false);

                    try {
                        if (i_mgr.getVideoTranscoder(p_file, null, false) != null) {
                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return false;
            }

            public static File resolveFile(final pFileDocument p_doc, File p_file) {
                long i_now = System.currentTimeMillis();
                p_file = pFileUtil.resolveFile(p_file);
                long i_now2 = System.currentTimeMillis();
                // Resolution is logged only when it takes more than 5 ms.
                if((i_now2 - i_now) > 5L && pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Resolving file: ", p_file.getAbsolutePath(),
                            " ", pString.toString(i_now2 - i_now), "ms");
                }
                return p_file;
            }

            public void setHandler(final pHTTPRequestHandler p_handler) {
                m_handler = p_handler;
            }

            public pHTTPRequestHandler getHandler() {
                return m_handler;
            }

            /**
             * The play URL embeds the ID, so it is rebuilt. The ended and update URLs are not
             * rebuilt and still carry the earlier ID.
             */
            public void setID(final String p_id) {
                changeID(p_id);
                {
                    m_data_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID());
                }
            }

            public String getMediaLibraryID() {
                return m_data_library_id;
            }

            /**
             * Lookup is tried by the play ID first and then through the original-ID alias.
             */
            public synchronized pMediaTranscoder getMediaTranscoder(final String p_play_id) {
                if(m_data_transcoders == null) {
                    return null;
                }
                pMediaTranscoder i_result = m_data_transcoders.get(p_play_id);
                if(i_result != null) {
                    return i_result;
                }
                if(m_data_play_ids == null) {
                    return null;
                }
                String i_id = m_data_play_ids.get(p_play_id);
                if(i_id != null) {
                    return m_data_transcoders.get(i_id);
                }
                return null;
            }

            public synchronized void setMediaTranscoder(final String p_play_id, final String p_orgplay_id,
                    final pMediaTranscoder p_transcoder) {
                // Both maps are created together, so the alias map is non-null here. getKey finds
                // the original play ID that aliases p_play_id, so the alias is dropped together
                // with its transcoder.
                if (p_transcoder == null) {
                    if(m_data_transcoders == null) {
                        return;
                    }
                    m_data_play_ids.remove(m_data_play_ids.getKey(p_play_id));
                    m_data_transcoders.remove(p_play_id);
                } else {
                    if(m_data_transcoders == null) {
                        m_data_transcoders = new pSmallHashMap<String, pMediaTranscoder>();
                        m_data_play_ids = new pSmallHashMap<String, String>();
                    }
                    m_data_transcoders.put(p_play_id, p_transcoder);
                    // An alias from the original play ID is kept only when it differs from the
                    // play ID, so lookups by either ID find the same transcoder.
                    if(p_orgplay_id != null && !p_play_id.equals(p_orgplay_id)) {
                        m_data_play_ids.put(p_orgplay_id, p_play_id);
                    }
                }
            }

            public String getURL() {
                return m_data_url;
            }

            public String getEndedURL() {
                return m_data_ended_url;
            }

            public void setUpdateURL(final String p_url) {
                m_data_update_url = p_url;
            }

            public String getUpdateURL() {
                return m_data_update_url;
            }

            public long lastModified() {
                return m_lastmodified;
            }

            @Override
            public void updated() {
                m_lastmodified = System.currentTimeMillis();
            }
        }

        // #########################################################
        // ############### MISC ###################################
        // #########################################################

        /**
         * build the json reply for a play session
         */
        private static String json(pHTTPMessage_Request p_request, pHTTPUserSession i_session_user, pPlaySession i_ssession) throws pUnsupportedEncodingException {
            // A new builder is made on every call, so no state is shared between replies; its
            // toString() output is the whole reply string.
            pJSONObjectBuilder i_result = new pJSONObjectBuilder();

            // The sid comes from getID at call time. Because setID can replace a session's id, the
            // reply always carries the id current when it is built, so a client should use this
            // value rather than one it held earlier.
            i_result.addMember("sid", i_ssession.getID());

            // The reply describes only the session's group, its first media document and its first
            // served file, even when the session serves several documents or has sub sessions;
            // everything past the sid is filled in by playJSON from these values.
            playJSON(i_result, p_request, i_session_user, i_ssession, i_ssession.getGroup(), i_ssession.getFirstMediaDocument(), i_ssession.getFirstFile());

            // return
            return i_result.toString();
        }

        /**
         * Appends the members for one file to an object the caller has already opened and will close.
         * The request may be null, but the user session and document must not be.
         */
        private static void playJSON(pJSONObjectBuilder i_result,pHTTPMessage_Request p_request,pHTTPUserSession i_session_user,pPlaySession p_play_session,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc, File i_file) throws pUnsupportedEncodingException {
            // Local MRLs are only added for requests coming from localhost. They are never added when
            // there is no request.
            boolean i_local=p_request!=null?p_request.isRemoteHostLocalhost():false;
            if(!i_file.exists()){
                i_result.addMember("unavailable",true);
            } else if(pBasePlaySession.isOptimised(i_file)){
                i_result.addMember("optimised",true);
            }
            i_result.addMember("doc_url","/rose/",p_doc.getMediaLibrary().getID(),"/",p_doc.getParent().getID(),"/",p_doc.getID());
            i_result.addMember("lang",p_doc.getValue("metadata.lang"));        
            final File i_parent=i_file.getParentFile();
            if(i_parent!=null){
                i_result.addObject("file");
                i_result.addObject("parent");
                final String i_path=i_parent.getPath();
                int i=pFilenameUtil.indexOfBasename(i_path);
                // Sends only the parent folder's own name, e.g. "/media/Films/Alien" gives "Alien". With
                // no basename index, the whole path is sent.
                i_result.addMember("name",i_path,i>=0?i:0,i_path.length());
                i_result.closeObject();
                i_result.closeObject();
            }
            pDuration i_duration=p_doc.getMetadata().getDuration();
            if (i_duration!=null) {
                i_result.addMember("ms",i_duration.getMilliseconds());
            }
            Object i_fragment=pString.valueOf(p_doc.getProperty("metadata.length.total"),"");
            // A missing or unparseable total length becomes -1, and totalms is only sent when it is
            // positive.
            long i_duration_total_ms=pLongUtil.parseLong(i_fragment.toString(),10,-1L);
            if (i_duration_total_ms>0) {
                i_result.addMember("totalms",i_duration_total_ms);
            }
            i_fragment=p_doc.getFragment();
            if (i_fragment instanceof pFragmentPosition) {
                i_result.addMember("start_time",((pFragmentPosition)i_fragment).getStartPosition());
                i_result.addMember("stop_time",((pFragmentPosition)i_fragment).getEndPosition());
            }
            boolean i_url_file=pURLFileDocumentType.getDefaultInstance().accept(i_file);
            if (i_url_file) {
                URL i_url=tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
                if (i_url!=null) {
                    i_result.addMember("url",i_url.toString());
                    i_result.addMember("canTranscode",false);
                    i_result.addMember("provided",true);
                    // A shortcut points to an external URL, so no local MRLs are offered for it, even to a
                    // localhost client.
                    i_local=false;
                }
            } else {
                i_result.addMember("url",p_play_session.getURL());
            }
            i_result.addMember("mime",pHTTPRequestHandler_FileResponse.getMimeType(i_file,null));
            String i_ass_name=pFilenameUtil.getNameNoExtension(null, i_file, ".ass").toString();
            // The sidecar is looked up next to the media file and must be a readable regular file.
            File i_ass=new File(i_parent,i_ass_name);
            if(i_ass.exists()&&i_ass.isFile()&&i_ass.canRead()){
                i_result.addArray("subtitle_files");
                i_result.addArrayObject();
                i_result.addMember("file",i_ass_name);
                // The .ass sidecar is always described as a single English subtitle track.
                i_result.addJSONMember("tracks","[{\"type\":\"s\",\"metadata_format\":\"S_TEXT/ASS\",\"metadata_lang\":\"en\",\"name\":\".ass file\"}]");
                i_result.closeObject();
                i_result.closeArray();
            }

            String i_username=i_session_user.getUsername();
            // Play statistics are per user and are only sent when positive.
            long i_lv=p_doc.getPlayCount(i_username);
            if( i_lv>0) {
                i_result.addMember("play_count",i_lv);
            }
            i_lv=p_doc.getPlayedUntil(i_username,i_file);
            if(i_lv>0){
                i_result.addMember("play_time",i_lv);
            }
            i_lv=p_doc.getPlayLastTime(i_username);
            if(i_lv>0){
                i_result.addMember("play_date",i_lv);
            }

            i_result.addObject("urls");
            i_result.addMember("incr", p_play_session.getURL(), "/play-incr");
            CharSequence i_thumbnail_url = pTheaterView.getThumbnailHTTPURL(m_server_libraries_file_resources.get(p_doc.getMediaLibrary()),p_doc.getMediaLibrary(),p_doc);
            if (pString.isValid(i_thumbnail_url)) {
                i_result.addMember("thumb","/rose/",p_doc.getMediaLibrary().getID(),"/resources/",i_thumbnail_url);
            }
            i_result.addMember("update", p_play_session.getUpdateURL());
            i_result.addMember("ended", p_play_session.getEndedURL());
            if (!i_url_file&&i_file.isFile()) {
                // Clips of 3000 ms or less are transcoded to a single MP4. Longer clips, and clips with no
                // known duration, get HLS. Shortcut files and directories get no transcode URL.
                if (i_duration!=null&&i_duration.getMilliseconds()<=3000) {
                    i_result.addMember("transcode", p_play_session.getURL(), "/output.mp4?type=mp4&transcode=1");
                } else {
                    i_result.addMember("transcode", p_play_session.getURL(), "/index.m3u8?type=hls&transcode=1");
                }
            }
            i_result.closeObject();

            int i_h=1020;
            File i_lfile=i_file;
            if (p_request!=null) {
                String i_sh=p_request.getQueryParameter("h","1020");
                // A missing h gives "1020". Unparseable text gives -1, and 0 or less turns the rendition
                // lookup off. Only the sign matters here: the chosen height is the largest one found, not
                // the one nearest to h. With no request, 1020 is used.
                i_h=pIntegerUtil.parseInt(i_sh, 0, i_sh.length(), 10, -1);
            }
            if (i_h>0) {
                int i_max=0;
                final File i_thumbs=new File(i_parent,"=Thumbs");

                if (i_thumbs.exists()) {
                    final String[] i_fthumbs=i_thumbs.list();

                    final String i_filename_noex=pFilenameUtil.getNameNoExtension(null, i_file, null).toString();
                    if (i_fthumbs!=null) {
                        // Example for file "movie.mkv": "=Thumbs" holds "movie-480.mkv" and "movie-720.m4v",
                        // so i_max becomes 720. A name that matches the prefix but has no dash right after it,
                        // such as "movieX-480.mkv", is skipped.
                        for (final String i_tfile : i_fthumbs) {
                            if (pString.startsWithIgnoreCase(i_tfile, i_filename_noex)) {
                                if (pFilenameUtil.extensionMatches(i_tfile,i_file)||pFilenameUtil.extensionMatches(i_tfile,".m4v")) {
                                    String i_tname=i_tfile;
                                    String i_size=pFilenameUtil.removeExtension(i_tname.substring(i_filename_noex.length()));
                                    // thumbnail renditions are named <name>-<height>
                                    if (!i_size.isEmpty()&&i_size.charAt(0)=='-') {
                                        try {
                                            int i_hh=pIntegerUtil.parseInt(i_size,1,i_size.length(),10);
                                            i_max=Math.max(i_max,i_hh);
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (i_max>0) {
                        String i_ex=pFilenameUtil.getExtension(i_file.getPath());
                        // i_max may come from a .m4v rendition only, so the original extension is tried first
                        // and .m4v second.
                        i_lfile=new File(i_thumbs,i_filename_noex+"-"+i_max+i_ex);
                        if (!i_lfile.exists()) {
                            i_lfile=new File(i_thumbs,i_filename_noex+"-"+i_max+".m4v");
                        }
                    }

                }
            }
            StringBuilder i_rscaled=new StringBuilder();
            // Candidate names are tried in order for each scaling size. The first one that exists is
            // listed and the rest are skipped, so each size adds at most one entry.
            for (pMediaLibraryConstants.pScalingSize i_size :  pMediaLibraryConstants.SCALING_SIZES) {
                StringBuilder i_scaled=new StringBuilder();
                for(int i=0;i<3;i++) {
                    i_scaled.setLength(0);
                    i_scaled.append(i_size.getThumbFolderName());
                    if (i==0) {
                        pFilenameUtil.appendName(i_scaled,null,i_file,null);
                    } else if(i==1) {
                        pFilenameUtil.appendNameNoExtension(i_scaled,null,i_file, ".m4v");
                    } else {
                        pFilenameUtil.appendNameNoExtension(i_scaled,null,i_file, ".m4v");
                    }
                    String i_sscaled = i_scaled.toString();
                    final File i_sfile=new File(i_parent,i_sscaled);
                    if (!i_sfile.exists()) {
                        continue;
                    }
                    // The array is built by hand as JSON text, and entries are comma-separated. It is
                    // wrapped in brackets below and left out when no scaled file exists.
                    if (i_rscaled.length()>0) {
                        i_rscaled.append(',');
                    }
                    i_rscaled.append('{');
                    i_rscaled.append("\"screen_width\":");
                    i_rscaled.append(i_size.getWidthString());
                    i_rscaled.append(",\"screen_height\":");
                    i_rscaled.append(i_size.getHeightString());
                    pURIAndQueryParameters i_suri=new pURIAndQueryParameters(p_play_session.getURL());
                    i_suri.putValue("scaled",i_sscaled);
                    i_rscaled.append(",\"url\":\"");
                    i_rscaled.append(i_suri.toString());
                    i_rscaled.append('"');
                    if(i_local){
                        i_rscaled.append(",\"mrl_local\":\"");
                        pJSON.appendJSON(i_rscaled,pMediaLibraryHTTPViewer.toMRL(i_sfile));
                        i_rscaled.append('"');
                    }
                    i_rscaled.append(",\"mime\":\"");

                    i_rscaled.append(pHTTPRequestHandler_FileResponse.getMimeType(i_sfile));
                    i_rscaled.append('"');


                    i_rscaled.append('}');
                    break;
                }
            }
            if (i_rscaled.length()>0) {
                i_result.addJSONMember("scaled","["+i_rscaled+"]");
            }

            Dimension i_dim=p_doc.getMetadata().getDimension();

            if (i_dim!=null) {
                i_result.addMember("width",i_dim.width);
                i_result.addMember("height",i_dim.height);
            }

            if (p_doc.hasAudio()) {
                i_result.addMember("hasAudio",1);
            }
            if (p_doc.hasMusic()) {
                i_result.addMember("hasMusic",1);
            }
            if (p_doc.getMetadata().hasVideo()) {
                i_result.addMember("hasVideo",1);
            }
            String i_v=null;
            i_v=p_doc.getProperty("metadata.orientation.exif");
            if (pString.isValid(i_v)) {
                i_result.addMember("metadata_orientation", i_v);
            }
            for (pMediaUtil.METADATA_TYPE i_type : m_technical_types) {
                switch (i_type) {
                    // rates are sent in kbps
                    case BITRATE:
                    case BITRATE_VIDEO:
                        i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()), pMediaUtil.METADATA_TYPE.toKbps(i_type.getProvider().toString(p_doc)));
                        break;
                    // flags are sent as 1 when set
                    case BLURAY:
                    case DVD:
                    case FHD:
                    case HD:
                        i_v=i_type.getProvider().toString(p_doc);
                        // A missing or unrecognised value counts as false, so the member is left out rather
                        // than sent as 0.
                        if (pBooleanUtil.convertXMLvalue(i_v, false)) {
                            i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()),1);
                        }
                        break;
                    // not sent
                    case DIMENSION:
                    case DURATION:
                    case CHECKSUM:
                    case FRAME_COUNT:
                    case HAS_VIDEO:
                    case ORIENTATION_EXIF:
                        break;
                    // Any other metadata type is sent as its string value, but only when that value is
                    // valid.
                    default:
                        i_v=i_type.getProvider().toString(p_doc);
                        if (pString.isValid(i_v)) {
                            i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()), i_v);              
                        }
                        break;

                }

            }
            pContentRating i_value=pContentRating.getContentRating(p_doc);
            if (i_value!=null) {
                i_result.addMember("metadata_tv_content_rating_icon_url",i_value.getBigIconName());
            }
            i_result.addMember("metadata_provider",pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc));

            i_result.addArray("tracks");

            String i_tracks=pStringProviders.getDefaultInstance("metadata.tracks",false).toString(p_doc);
            if(pString.isValid(i_tracks)) {
                final pMediaTrackList i_track_list=new pMediaTrackList(i_tracks);
                if (i_track_list.size()>0) {
                    final int i_len=i_track_list.size();
                    for (int i=0; i<i_len; i++) {
                        final pMediaTrack i_track=i_track_list.get(i);
                        i_result.addArrayObject();
                        i_track.append(i_result);
                        i_result.closeObject();
                    }
                }
            }
            i_result.closeArray();
            i_v=xgetMetadata("metadata.chapters.json",p_group,p_doc,null,false);
            // An empty chapter list "[]" is left out, just like a missing one.
            if (pString.isValid(i_v)&&!i_v.equals("[]")) {
                i_result.addJSONMember("chapters",i_v);
            }
            i_v=xgetMetadata("metadata.countries",p_group,p_doc,null,true);
            if (pString.isValid(i_v)) {
                // Only the first listed country is sent.
                i_v=pStringList.first(i_v);
                if (pString.isValid(i_v)) {
                    i_result.addMember("country",i_v);
                }
            }
        }

        public static pHTTPMessage_Response play(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_doc, pHTTPRequest_Handler_Play p_play) throws Throwable {

            // When the request has an x-playback-session-id header and a handler is given, the play
            // session is registered under a key built from that header. The handler then serves the
            // request directly, so no JSON or redirect is produced, and the returned session is not
            // used.
            String i_id=p_request.getHeaderValue("x-playback-session-id");

            if (pString.isValid(i_id)&&p_play!=null) {
                pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
                createPlaySession(p_request,i_group,i_doc,i_session_user,"x-playback-session-id:"+i_id);
                pHTTPMessage_Response i_return=p_play.handleImpl(p_request);
                return i_return;
            }

            pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
            pPlaySession i_session=createPlaySession(p_request,i_group,i_doc,i_session_user);

            if (i_session!=null) {
                // A conditional request that is still current is answered here, before any body is built.
                pHTTPMessage_Response i_response=pHTTPMessageHeaderUtil.handleLastModified(p_request,i_session,"application/json; charset=\"UTF-8\"");
                if (i_response!=null) {
                    return i_response;
                }
                if (p_request.queryParameterEquals("format","html","json")) {

                    pJSONObjectBuilder i_result=new pJSONObjectBuilder();
                    i_result.addMember("sid",i_session.getID());
                    playJSON(i_result,p_request,i_session_user, i_session, i_group,i_doc,i_session.getFirstFile());
                    // The single file is wrapped in a "files" array so the response has the same shape as
                    // the playlist response.
                    String i_s="{\"files\":["+i_result+"]}";
                    return returnJSON(p_request, i_s,null, i_session);
                } else {
                    String i_redirect=i_session.getURL();
                    // A directory redirects to its listing, titled when the document has a title. A file
                    // redirects to the session URL plus the file name.
                    if (i_session.getFirstFile().isDirectory()) {
                        i_redirect+="/list.ais";
                        String i_title=pString.valueOf(i_doc.getValue("metadata.title"),null);
                        if (pString.isValid(i_title)) {
                            i_redirect+="?title="+pURLEncoder.encode(i_title,pUseEncoding.CHARSET_UTF_8);
                        }
                    } else {
                        i_redirect=i_session.getURL()+"/"+i_session.getFirstFile().getName();
                    }
                    return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
                        }
            }
            // Null means no play session could be created.
            return null;
        }

        public static pHTTPMessage_Response play(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_doc, pPlaylist i_list) throws Throwable {
            pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
            pPlaySession i_session=createPlaySession(p_request,i_group,i_list,i_session_user);
            if (i_session!=null) {
                pHTTPMessage_Response i_response=pHTTPMessageHeaderUtil.handleLastModified(p_request,i_session,"application/json; charset=\"UTF-8\"");
                if (i_response!=null) {
                    return i_response;
                }
                // Only used to build the redirect.
                pURIAndQueryParameters i_uri=new pURIAndQueryParameters(i_session.getURL());

                if (p_request.queryParameterEquals("format","html","json")) {

                    pJSONObjectBuilder i_result=new pJSONObjectBuilder();
                    i_result.addArray("files");
                    int i_len=i_session.size();
                    for (int i=0;i<i_len;i++) {
                        File i_file=i_session.get(i);
                        pPlaySession i_ssession=i_session.getSubSession(i);
                        i_result.addArrayObject();
                        i_result.addMember("sid",i_ssession.getID());
                        playJSON(i_result,p_request,i_session_user,i_ssession,i_group,i_session.getDocument(i),i_file);
                        // In first-only mode, only file 0 is listed. Every other file becomes an entry in its
                        // "alt" array, using its sub-session's own first document and file. The object is
                        // closed here because the break skips the close at the end of the loop.
                        if (i_session.firstOnly()) {
                            i_result.addArray("alt");
                            for(int j=1;j<i_len;j++) {
                                i_ssession=i_session.getSubSession(j);
                                i_result.addArrayObject();
                                i_result.addMember("sid",i_ssession.getID());
                                playJSON(i_result,p_request,i_session_user,i_ssession,i_group,i_ssession.getDocument(0),i_ssession.get(0));
                                i_result.closeObject();
                            }
                            i_result.closeArray();
                            i_result.closeObject();
                            break;
                        }
                        // Outside first-only mode, each file lists its own alternative sessions, if it has
                        // any.
                        pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_files=i_session.getAltSessions(i);
                        if (i_alt_files!=null&&i_alt_files.size()>0) {
                            i_result.addArray("alt");
                            int i_alen=i_alt_files.size();
                            for (int j=0;j<i_alen;j++) {
                                i_result.addArrayObject();
                                pPlaySession i_alt_session=i_alt_files.get(j);
                                i_result.addMember("sid",i_alt_session.getID());
                                playJSON(i_result,p_request,i_session_user,i_alt_session,i_group,i_alt_session.getDocument(0),i_alt_session.getFirstFile());
                                i_result.closeObject();
                            }
                            i_result.closeArray();
                        }
                        i_result.closeObject();
                    }
                    i_result.closeArray();
                    String i_s=i_result.toString();
                    return returnJSON(p_request,i_s, null, i_session);
                } else {
                    String i_redirect=i_uri.toString();
                    // Unlike the single-document case, a file here redirects to the session URL itself, with
                    // no file name appended.
                    if (i_session.getFirstFile().isDirectory()) {
                        i_redirect+="/list.ais";
                        String i_title=pString.valueOf(i_doc.getValue("metadata.title"),null);
                        if (pString.isValid(i_title)) {
                            i_redirect+="?title="+pURLEncoder.encode(i_title,pUseEncoding.CHARSET_UTF_8);
                        }
                    }
                    return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
                        }

            } else {
                // Without a session, only format requests get a JSON 404. Other requests return null.
                if (p_request.queryParameterEquals("format","html","json")) {
                    return pHTTPMessage_Response.RESPONSE_404_JSON;
                }
            }
            return null;
        }

        public pHTTPMessage_Response play_local(pHTTPMessage_Request p_request, pPlaySession p_session) throws Throwable {
            // A VLC client gets the bare playlist from play_playlist instead of the HTML page.
            if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT).indexOf("VLC") >= 0) {
                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page - User Agent is VLC...");
                return play_playlist(p_request, p_session);
            }

            // The user session comes from the shared static handler, which has to be set before any play
            // request is served.
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            String i_page = getTheaterHTMLView().createXmlView(p_request, i_session,
                                                                                                                 getMediaLibrary(),
                                                                                                                 "vlc-local.xml",
                                                                                                                 getVariables(p_request)).toString();
            pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
            // The opening bracket here is closed by the " ];" appended in the replaceAll below. With no
            // files the result is "[  ]".
            StringBuilder i_files = new StringBuilder("[ ");
            for (int i = 0, i_len = p_session.size(); i < i_len; ++i) {
                File i_file = p_session.get(i);
                if (i > 0) {
                    i_files.append(", ");
                }
                i_files.append('"');
                i_files.append(toMRL(i_file));
                i_files.append('"');
            }
            // The replacement goes through Matcher replacement syntax, so any '$' or '\' in an MRL is
            // treated as special. For two files the line becomes: m_mrl = [ "mrl1", "mrl2" ];
            i_page = i_page.replaceAll("m_mrl = \".*\";", "m_mrl = " + i_files + " ];");

            Object i_dim = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_doc);
            // Width and height are patched only when a Dimension is known. Otherwise the template keeps
            // its -1 values.
            if (i_dim instanceof Dimension) {
                i_page = i_page.replaceAll("m_width = -1;", "m_width = " + ((Dimension)i_dim).width + ";");
                i_page = i_page.replaceAll("m_height = -1;", "m_height = " + ((Dimension)i_dim).height + ";");
            }

            String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(i_doc);
            if (pString.isValid(i_pac)) {
                i_page = i_page.replaceAll("m_pac = null;", "m_pac = \"" + i_pac + "\";");
            }

            // The options array always carries the French audio-language option. Its bracket is closed
            // in the replacement below.
            String i_options = "[ \":audio-language=fr\"";
            if (i_doc != null) {
                Object i_fragment = i_doc.getFragment();
                if (i_fragment instanceof pFragmentPosition) {
                    final pFragmentPosition i_position = (pFragmentPosition)i_fragment;
                    // Fragment positions are in milliseconds and truncate to whole seconds, so 90500 ms
                    // gives start-time=90.
                    i_options += ", \"start-time=" + (i_position.getStartPosition() / 1000L) + "\"";
                    i_options += ", \"stop-time=" + (i_position.getEndPosition() / 1000L) + "\"";
                }
            }
            i_page = i_page.replaceAll("m_mrl_options = .*;", "m_mrl_options = " + i_options + " ];");

            pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html", i_page);

            if (pStaticTraceImpl.isInfoEnabled())
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page");

            return handle(p_request, i_handler.handle(p_request));
        }

        public pHTTPMessage_Response play_playlist(pHTTPMessage_Request p_request, pPlaySession p_session) throws Throwable {
            // The playlist body is one line holding only the first file's absolute path, even when the
            // session has several files.
            pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", p_session.getFirstFile().getAbsolutePath() + "\n");

            if (pStaticTraceImpl.isInfoEnabled())
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local playlist: \n", i_handler.getText());

            return handle(p_request, i_handler.handle(p_request));
        }

        public pHTTPMessage_Response play_file(pHTTPMessage_Request p_request, File i_file) throws Throwable {
            if (pStaticTraceImpl.isInfoEnabled())
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as local file");

            return new pHTTPRequestHandler_TemporaryRedirect("file:///" + i_file.getAbsolutePath()).handle(p_request);
        }

        @Override
        public String toString() {
            return "Request Handler: Media Library: " + getMediaLibrary().getName() + " (play)";
        }

        public pMediaLibrary.pMediaDocument getMediaDocument (pHTTPMessage_Request p_request, String p_playback_session_id) {
            String i_id = pStringUtil.concat("x-playback-session-id", ":", p_playback_session_id);
            pPlaySession i_session = getSession(p_request, i_id);
            if(i_session == null) {
                return null;
            }
            return i_session.getFirstMediaDocument();
        }

        @Override
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable {
            String i_id = null;
            String i_other = "";
            String i_path = p_request.getPath();
            Matcher i_matcher = m_pattern_path.matcher(i_path);
            if(i_matcher.matches()) {
                i_id = i_matcher.group(1);
                i_other = i_matcher.group(2);
            } else {
                i_id = p_request.getHeaderValue("x-playback-session-id");
                if(!pString.isValid(i_id)) {
                    return null;
                }
                i_id = pStringUtil.concat("x-playback-session-id", ":", i_id);
            }
            pPlaySession i_session = getSession(p_request, i_id);
            if(i_session == null) {
                return null;
            }
            if(i_other!=null) {
                switch(i_other) {
                    case "/play-incr":
                        return playIncr(p_request, i_session);
                    case "/play-update":
                        return playUpdate(p_request, i_session);
                    case "/ended": {
                        String i_play_id = getPlayID(p_request);
                        pMediaTranscoder i_transcoder = i_session.getMediaTranscoder(i_play_id);
                        if(i_transcoder!=null) {
                            i_transcoder.getManager().playEnded(i_transcoder, i_play_id);
                            i_session.setMediaTranscoder(i_play_id, null, null);
                        }
                        return handle(p_request, pHTTPMessage_Response.RESPONSE_200);
                    }
                }
            }
            return handle(p_request, i_id, i_session, i_other);
        }

        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, File p_file) throws Throwable {
            String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_file);
            if(!pString.equals(i_mime, NO_TRANSCODING_MIME_IMAGE_TYPES)) {
                if(pString.equals(p_request.getQueryParameter("transcode"), "jpg") || p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT).weight(i_mime) == 0.f) {
                    pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_file, QUERY_PARAMS_TRANSCODE_IMAGE);
                    i_transcoder.start();
                    if(i_transcoder instanceof pHasOutputFile) {
                        File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();
                        if(i_result != null && i_result.exists() && i_result.isFile()) {
                            return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_result, null, null);
                        }
                    }
                }
            }
            return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, p_file, null, null);
        }

        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pMediaTranscoder i_transcoder) throws Throwable {
            File i_file = p_session.getFirstFile();
            String i_name = null;
            File i_output = null;
            if(i_transcoder instanceof pHasOutputFile) {
                i_output = ((pHasOutputFile) i_transcoder).getOutputFile();
            } else {
                if(i_name == null) {
                    i_name = i_file.getName();
                }
                i_output = new File(i_transcoder.getOutputFolder(), i_name);
            }
            long i_max_attempts = 30000L;
            long i_delay_ms = 10L;
            for (int i = 0; !i_transcoder.failed() && !i_transcoder.completed(); i++) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HTTP stream: ", i_other, "... Waiting ", pString.toString(10L), " ms...");
                }
                Thread.sleep(10L);
                if (i > 30000L) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HTTP stream: ", i_other, "... Failed.");
                    }
                    break;
                }
                if (!i_transcoder.failed() && !i_transcoder.completed()) {
                    continue;
                }
                break;
            }
            pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
            i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_output.getAbsolutePath(), " as HTTP stream");
            }
            return handle(p_request, i_response);
        }

        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pVideoTranscoder_HLS i_transcoder) throws Throwable {
            String i_name = null;
            File i_file = p_session.getFirstFile();
            File i_output = new File(i_transcoder.getOutputFolder(), i_other);
            if(pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name!=null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "...");
            }
            if(!i_transcoder.completed()) {
                if (i_transcoder.getDuration() != null) {
                    String i_next = i_transcoder.getNextFilename(i_other);
                    if(i_next != null) {
                        File i_tfile = new File(i_transcoder.getOutputFolder(), i_next);
                        long i_max_attempts = 30000L;
                        long i_delay_ms = 10L;
                        for (int i = 0; !i_output.exists() || !i_tfile.exists(); i++) {
                            if (pStaticTraceImpl.isDebugEnabled()) {
                                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... Waiting ", pString.toString(10L), " ms...");
                            }
                            Thread.sleep(10L);
                            if (i > 30000L) {
                                if (pStaticTraceImpl.isErrorEnabled()) {
                                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... Failed.");
                                }
                                break;
                            }
                            if (!i_transcoder.failed() && !i_transcoder.completed()) {
                                continue;
                            }
                            break;
                        }
                    }
                } else  if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing .../", ((i_name!=null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... no duration ...");
                }
            }
            if(i_transcoder.failed()) {
                p_session.setMediaTranscoder(getPlayID(p_request), null, null);
                return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
            }
            pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
            i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
            return i_response;
        }

        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other) throws Throwable {
            if(p_session.getHandler()!=null) {
                return handle(p_request, p_session.getHandler().handle(p_request));
            }
            String i_play_id =  getPlayID(p_request);
            pMediaTranscoder i_transcoder = p_session.getMediaTranscoder(i_play_id);
            if(i_transcoder != null) {
                if(i_transcoder.deleted()) {
                    p_session.setMediaTranscoder(i_play_id, null, null);
                } else if(i_transcoder instanceof pVideoTranscoder_HLS) {
                    return handle(p_request, p_id, p_session, i_other, (pVideoTranscoder_HLS) i_transcoder);
                } else if(i_transcoder instanceof pMediaTranscoder) {
                    return handle(p_request, p_id, p_session, i_other, i_transcoder);
                }
            }
            pHTTPMessage_Response i_response = accept(p_request, null, null, null);
            if(i_response != null) {
                return i_response;
            }
            File i_file = p_session.getFirstFile();
            pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
            boolean i_check_mode = true;
            if(((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)) && i_doc.isFileFolder(i_file)) {
                if(i_other != null) {
                    File i_ofile = i_doc.createFile(i_file, i_other);
                    if(i_other.equals("/list.ais")) {
                        return pHTTPRequestHandler_Slideshow.getDefaultInstance().handle(null, i_ofile, p_request);
                    }
                    return handle(p_request, p_id, p_session, i_ofile);
                } else {
                    String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
                    return new pHTTPRequestHandler_TemporaryRedirect(new StringBuilder().append(p_request.getPath()).append("/list.ais").append((pString.isValid(i_title) ? (new StringBuilder().append("?title=").append(pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8))).toString() : "")).toString()).handle(p_request);
                }
            }
            if(( (i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder) )) {
                i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_file, null, null);
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
                return i_response;
            } else {
                String i_scaled = p_request.getQueryParameter("scaled");
                if(pString.isValid(i_scaled)) {
                    File i_sfile = new File(i_file.getParentFile(), i_scaled);
                    if(isInsideFolder(i_file.getParentFile(), i_sfile) && i_sfile.exists()) {
                        i_file = i_sfile;
                        i_check_mode = false;
                    }
                }

                boolean i_transcode = (pFilenameUtil.extensionMatches(i_file, ".mp3") && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) || pHTTPMessage_RequestUtil.getBoolean(p_request, "transcode", false);

                if(!i_transcode && i_check_mode && (pString.isValid(p_request.getHeader_Cookie("device", null)) || pString.isValid(p_request.getQueryParameter("mode"))) && ! pString.equals(i_other, "/play.mp3") && p_request.isRemoteHostLocalhost()) {
                    return play_local(p_request, p_session);
                }

                if(!i_transcode && getVLCURL(p_request) && i_file.exists() && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) {
                    String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
                    if(i_mime!=null && i_mime.startsWith("video/") && !pString.equals(i_mime, new String[] {"video/quicktime", "video/mp4", "video/x-m4v", "video/3gpp"})) {
                        String i_host = p_request.getHeaderValue("Host");
                        if (pStaticTraceImpl.isInfoEnabled()) {
                            pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream (VLC URL)");
                        }
                        return new pHTTPRequestHandler_TemporaryRedirect(new StringBuilder().append("vlc://").append(i_host).append(p_request.getPath()).toString()).handle(p_request);
                    }
                }

                if(i_transcode) {
                    pHTTPMessage_Response i_reply = transcode(p_request, p_id, p_session, i_other, i_file, i_doc);
                    if(i_reply != null) {
                        return i_reply;
                    }
                }

                if(pFilenameUtil.extensionMatches(i_file, ".mp3") && (p_request.getPath().endsWith("/file.m3u") || pString.equals(i_other, "/file.m3u"))) {
                    StringBuilder i_text = new StringBuilder();
                    i_text.append("#EXTM3U\n");
                    i_text.append("#EXT-X-TARGETDURATION:");
                    i_text.append(i_doc.getMetadata().getDuration().getSeconds());
                    i_text.append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
                    i_text.append("http://");
                    i_text.append(p_request.getHeaderValue("host"));
                    i_text.append(p_request.getPath());
                    i_text.append(".mp3\n");
                    i_text.append("#EXT-X-ENDLIST\n");
                    pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", i_text.toString());
                    return handle(p_request, i_handler.handle(p_request));
                }

                pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
                i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
                i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream");
                }
                return handle(p_request, i_handler.handle(p_request));
            }
        }

        private static boolean isInsideFolder(File p_folder, File p_file) throws IOException {
            String i_base = ((p_folder != null) ? p_folder : new File("")).getCanonicalPath();
            String i_path = p_file.getCanonicalPath();
            String i_prefix = i_base.endsWith(File.separator) ? i_base : i_base.concat(File.separator);
            return i_path.startsWith(i_prefix);
        }

        private pHTTPMessage_Response transcode(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, File i_file, pMediaLibrary.pMediaDocument i_doc) throws Throwable, Exception {
            pMediaTranscoder i_transcoder = null;
            String i_path = i_file.getAbsolutePath();
            if(pFilenameUtil.extensionMatches(i_file, ".mp3")) {
                File i_sfile = null;
                Object i_ofile = pObjectProviders.getDefaultInstance("media.transcoder.audiotrim").toObject(i_file);
                pTrimmedContentFile file;
                if(i_ofile instanceof pTrimmedContentFile) {
                    file = (pTrimmedContentFile) i_ofile;
                } else {
                    file = new pTrimmedContentFile(i_file, 0L);
                }
                pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, file, null, pTrimmedRandomAccessFile.FACTORY);
                i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HTTP stream (audiotrim)");
                }
                return handle(p_request, i_response);
            }
            Object i_tdoc = i_doc;
            Object i_tfile = i_doc.getResolvedFile();
            if(pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "...");
            }
            boolean i_static = pHTTPMessage_RequestUtil.getBoolean(p_request, "static", false);
            boolean i_flag_local = pHTTPMessage_RequestUtil.getBoolean(p_request, "local", false);
            pQueryParameters i_params = p_request.getQueryParameters();
            i_params.putValue("static", null);
            i_params.putValue("local", null);
            File i_ttfile = (i_tfile instanceof File) ? (File) i_tfile : i_file;
            File i_local = pBasePlaySession.getLocalTranscoder(i_ttfile);
            if((i_static && i_flag_local) || i_local.exists()) {
                pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(i_local, false, true);
                i_mgr.setPurgeEnabled(false);
                i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, (i_static && i_flag_local));
            }
            if(i_transcoder == null) {
                pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();
                i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, i_static);
            }
            if(i_transcoder == null) {
                i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_ttfile, i_params);
            }
            i_transcoder.setDocument((i_tdoc instanceof pDocument) ? (pDocument) i_tdoc : i_doc);
            i_transcoder.start();
            String i_play_id2 = getPlayID(p_request);
            String i_play_id1 = p_request.getQueryParameter("playid");
            p_session.setMediaTranscoder((i_play_id1 != null && ! i_play_id1.equals(i_play_id2)) ? i_play_id1 : i_play_id2, p_request.getHeaderValue("x-playback-session-id"), i_transcoder);
            if(pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "... Done.");
            }
            if(i_transcoder instanceof pVideoTranscoder_HLS) {
                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HLS stream");
                }
                if(pString.equals(i_other, "/index.m3u8")) {
                    pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(((pVideoTranscoder_HLS)i_transcoder).getOutputFilePlaylist(), null);
                    return handle(p_request, i_handler.handle(p_request));
                } else {
                    String i_redirect = p_request.getPath().concat("/index.m3u8");
                    return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
                }
            } else if(i_transcoder instanceof pDefaultMediaTranscoder) {
                return handle(p_request, p_id, p_session, i_other, i_transcoder);
            }
            return null;
        }

        ////////////////////////////////////////////////////////////////////////////////////
        public static final int MODE_DEFAULT = 0;

        public static final int MODE_LOCAL = 1;

        public static final int MODE_FILE = 2;

        public static final int MODE_IOS = 3;

        public static final int MODE_WEB = 4;

        public static final String X_PLAYBACK_SESSION_ID = "x-playback-session-id";

        public static final String PLAY_QUERY_PARAMETERS[] = new String[] {"vlcurl", "mode", "transcode", "autoscale"};

        ////////////////////////////////////////////////////////////////////////////////////
        // sdp meta data
        private static final pMediaUtil.METADATA_TYPE[] m_technical_types;

        static {
            ArrayList<pMediaUtil.METADATA_TYPE> i_types = new ArrayList<pMediaUtil.METADATA_TYPE>();
            // The array is built once when the class loads and keeps the order of allvalues().
            for (pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues()) {
                // a few types are always taken, one is always left out, the rest only if technical
                switch (i_type) {
                    case BITRATE:
                    case BITRATE_VIDEO: i_types.add(i_type); break;
                    case BLURAY: i_types.add(i_type); break;
                    case DIMENSION: break;
                    case DVD: i_types.add(i_type); break;
                    case HAS_VIDEO:
                    case FORMAT: i_types.add(i_type); break;

                    default:
                        if (i_type.isTechnical()) i_types.add(i_type);
                }
            }
            m_technical_types = i_types.toArray(pMediaUtil.METADATA_TYPE.OBJECT_EMPTY_ARRAY);
        }

        ////////////////////////////////////////////////////////////////////////////////////
        private Pattern m_pattern_path;

        public Pattern getPath() {
            return m_pattern_path;
        }

        // The "vlcurl" query parameter wins, then the "device" cookie; when neither sets it, defaults to true
        public static boolean getVLCURL(pHTTPMessage_Request p_request) {
            String i_param_vlcurl = p_request.getQueryParameter("vlcurl");
            if (i_param_vlcurl == null) {
                String i_cookie_device = p_request.getHeader_Cookie("device", null);
                if (i_cookie_device != null) {
                    pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
                    i_param_vlcurl = i_device.getQueryParameter("vlcurl");
                }
            }
            if (pString.equals(i_param_vlcurl, "1"))
                return true;
            if (pString.equals(i_param_vlcurl, "true"))
                return true;
            // Any other non-empty value, such as "0" or "no", gives false.
            if (pString.isValid(i_param_vlcurl))
                return false;
            return true;
        }

        /**
         * This does nothing when the user session has no play-session list.
         */
        protected static void removeSession(pPlaySession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
            pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
            if (i_play_sessions != null)
                i_play_sessions.remove(p_session, p_doc);
        }

        protected static void storeSession(pPlaySession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
            pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
            if (i_play_sessions != null)
                i_play_sessions.put(p_session, p_doc);
        }

        public static String newID() {
            return pUUIDUtil.toStringNoSpace(UUID.randomUUID());
        }

        public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                                                                 pMediaLibrary.pMediaDocument p_doc,
                                                                                                 pHTTPUserSession p_data_session_user) {
            return createPlaySession(p_request, i_group, p_doc, p_data_session_user, null);
        }

        /**
         * An existing session for the same document is returned unchanged. A new one is created and
         * stored only when none exists.
         */
        public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                                                                 pMediaLibrary.pMediaDocument p_doc,
                                                                                                 pHTTPUserSession p_data_session_user, String p_id) {
            pPlaySession i_session = getSession(p_data_session_user, p_doc);
            if (i_session != null) {
                return i_session;
            }
            i_session = new pPlaySession_SingleDocument(newID(), p_doc.getMediaLibrary().getID(), i_group, p_doc);
            storeSession(i_session, p_data_session_user, p_doc);
            return i_session;
        }

        /**
         * This session is not stored in the user's play-session list, and its id comes from the
         * caller.
         */
        public static pPlaySession createTempPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                                                                 pMediaLibrary.pMediaDocument p_doc,
                                                                                                 pHTTPUserSession p_data_session_user, String p_id) {
            return new pPlaySession_SingleDocument(p_id, p_doc.getMediaLibrary().getID(), i_group, p_doc);
        }

        /**
         * A session named by the "sid" parameter is reused only while check() leaves it valid.
         * Otherwise it is removed and a fresh one is stored.
         */
        public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                                                                 pPlaylist i_list,
                                                                                                 pHTTPUserSession p_data_session_user) {
            pPlaySession i_session = null;
            String i_sid = p_request.getQueryParameter("sid");
            if (pString.isValid(i_sid)) {
                i_session = getSession(p_request, i_sid);
                if (i_session != null) {
                    i_session.check();
                    if (i_session.isValid()) {
                        return i_session;
                    }
                    removeSession(i_session, p_data_session_user, null);
                }
            }

            pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
            String i_id = newID();
            // The new session gets the user session looked up from the request, while storage uses
            // p_data_session_user.
            i_session = new pPlaySession_Default(i_id, i_group.getMediaLibrary().getID(), i_session_user, i_group, i_list);
            storeSession(i_session, p_data_session_user, null);
            return i_session;
        }

        /**
         * Lookup order is document, then group, then file. The async properties are consulted only
         * when p_async is set and all three give nothing valid.
         */
        private static String xgetMetadata(String p_id, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_doc, File i_file, boolean p_async) {
            String i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_doc);
            if (!pString.isValid(i_result)) {
                i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_group);
            }
            if (!pString.isValid(i_result)) {
                i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_file);
            }
            if (!pString.isValid(i_result) && p_async) {
                i_result = p_doc.getParent().getProperty(p_doc.getID(), "async." + p_id);
                if (!pString.isValid(i_result)) {
                    if (p_group != null) {
                        i_result = p_group.getParentList().getProperty(p_group.getID(), "async.metadata.countries");
                    }
                }
            }
            return i_result;
        }

        /**
         * This requires POST and passing checkAuth. "pos" defaults to 0. An out-of-range pos changes
         * nothing but still answers with the JSON 200 reply.
         */
        private static pHTTPMessage_Response playIncr(pHTTPMessage_Request p_request, pPlaySession p_session) {
            pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);
            if (i_pos >= 0 && i_pos < p_session.size()) {
                String i_username = i_session.getUsername();
                pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i_pos);
                // The document's alternate sessions are marked as playing along with it.
                i_doc.playing(i_username, false);
                pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i_pos);
                if (i_alt_docs != null) {
                    for (int j = 0; j < i_alt_docs.size(); j++) {
                        i_alt_docs.get(j).getFirstMediaDocument().playing(i_username, false);
                    }
                }
                p_session.updated();
            }

            return RESPONSE_JSON_200;
        }

        /**
         * This requires POST and passing checkAuth. Every document in the session is rewritten
         * relative to "pos", not just the one at pos.
         */
        private static pHTTPMessage_Response playUpdate(pHTTPMessage_Request p_request, pPlaySession p_session) {
            pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            String i_time = p_request.getQueryParameter("time", "0");
            try {
                // Only digits before the first '.' are parsed, so "125.8" gives 125. A leading '.' makes
                // the whole string parse and fail.
                int i_dot = i_time.indexOf('.');
                long i_ltime = pLongUtil.parsePositiveLong(i_time, 0, (i_dot > 0 ? i_dot : i_time.length()), 10);
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing update: ", pString.toString(i_ltime));
                }

                int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);

                int i_size = p_session.size();
                // An out-of-range pos updates nothing, yet the reply is still 200.
                if (i_pos >= 0 && i_pos < i_size) {
                    String i_username = i_session.getUsername();

                    for (int i = 0; i < i_size; i++) {
                        pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i);
                        // Documents before pos are marked as watched up to one millisecond short of their
                        // duration, so 60000 ms is stored as 59999. Documents with no duration are left
                        // untouched.
                        if (i < i_pos) {
                            pDuration i_duration = i_doc.getMetadata().getDuration();
                            if (i_duration != null) {
                                i_doc.playingUpdated(i_username, i_duration.getMilliseconds() - 1, true);
                            }

                            pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
                            if (i_alt_docs != null) {
                                for (int j = 0; j < i_alt_docs.size(); j++) {
                                    i_duration = i_alt_docs.get(j).getFirstMediaDocument().getMetadata().getDuration();
                                    if (i_duration != null) {
                                        // Alternates before pos are stored at their full duration, not duration minus
                                        // one.
                                        i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_duration.getMilliseconds(), true);
                                    }
                                }
                            }
                        }
                        else if (i == i_pos) {
                            i_doc.playingUpdated(i_username, i_ltime, true);

                            pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
                            if (i_alt_docs != null) {
                                for (int j = 0; j < i_alt_docs.size(); j++) {
                                    i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_ltime, true);
                                }
                            }
                        }
                        else {
                            // Documents after pos are reset to position 0, together with their alternates.
                            i_doc.playingUpdated(i_username, 0, true);

                            pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
                            if (i_alt_docs != null) {
                                for (int j = 0; j < i_alt_docs.size(); j++) {
                                    i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, 0, true);
                                }
                            }
                        }
                    }
                    // updated() runs once after all documents are written.
                    p_session.updated();
                }
            }
            catch (NumberFormatException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
                }
            }
            return RESPONSE_JSON_200;
        }

        /**
         * This returns null for data: URLs, unknown sessions, paths not matching the pattern, and
         * document types other than books and picture folders.
         */
        public File getFile(pHTTPMessage_Request p_request, String p_url) {
            if (p_url.startsWith("data:")) {
                return null;
            }
            String i_id = null;
            String i_other = "";
            String i_path = null;
            try {
                // A path starting with '/' is matched as is. Anything else is parsed as a full URL and
                // only its path part is kept.
                if (p_url.charAt(0) == '/') {
                    i_path = p_url;
                }
                else {
                    i_path = pURLUtil.create(p_url).getPath();
                }
            }
            catch (MalformedURLException e1) {
                e1.printStackTrace();
                return null;
            }

            Matcher i_matcher = m_pattern_path.matcher(i_path);
            if (i_matcher.matches()) {
                // Group 1 is the play-session id and group 2 the remainder, which is resolved against the
                // session's first file.
                i_id = i_matcher.group(1);
                i_other = i_matcher.group(2);

                pPlaySession p_session = getSession(p_request, i_id);
                if (p_session == null) {
                    return null;
                }

                File i_file = p_session.getFirstFile();
                pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
                // Only book and picture-folder documents can turn the remainder into a file of their own.
                if (i_doc instanceof pBooks_Media || i_doc instanceof pPictures_PictureFolder) {
                    if (i_other != null) {
                        return i_doc.createFile(i_file, i_other);
                    }
                }
            }
            return null;
        }

        public pHTTPRequest_Handler_Play(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library) {
            super(p_view, p_library);

            // p_url_prefix is used as regex source, so a '.' in it matches any character. Group 1
            // is the segment after "play/" and may be empty, which is rejected below. With prefix
            // "/lib/", "/lib/play/abc/x.ts" gives "abc".
            m_pattern_path = Pattern.compile(new StringBuilder().append(p_url_prefix).append("play/([^/]*)(/.*){0,1}").toString());

            addHandler(new pHTTPRequestHandler() {
                @Override
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                    String i_path = p_request.getPath();
                    if (!i_path.startsWith(pHTTPRequest_Handler_Play.this.getPrefixURI())) return null;
                    // ... the uri should be filtered, not checked here!

                    String i_id = null;

                    Matcher i_matcher = m_pattern_path.matcher(i_path);
                    if (i_matcher.matches()) {
                        if (i_matcher.groupCount() >= 1) {
                            i_id = i_matcher.group(1);
                        }
                    }
                    if (!pString.isValid(i_id)) return null;

                    // Order: no user session gives 401; no play-session handler, or none for this
                    // ID, gives 500. Any exception thrown is logged and also ends as a 500.
                    pHTTPRequestHandler i_handler = new pHTTPRequestHandler() {
                        @Override
                        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                            try {
                                pHTTPUserSession i_session_user = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
                                if (i_session_user == null) return pHTTPMessage_Response.RESPONSE_401;

                                pHTTPRequestHandler_Play_User_Session i_user_session = (pHTTPRequestHandler_Play_User_Session)pMediaLibraryHTTPViewer.m_data_server_handler_session.findUserSessionHandler(pHTTPRequestHandler_Play_User_Session.class);
                                if (i_user_session == null) {
                                    return return500(p_request, "no handler for play session");
                                }

                                String i_id = i_user_session.getArgument(p_request, "id");
                                if (!pString.isValid(i_id)) return null;
                                // ... the id should be filtered, not checked here!

                                pHTTPRequestHandler i_handler = i_user_session.getHandler(p_request);
                                if (i_handler == null) {
                                    return return500(p_request, "no handler for play session with id '" + i_id + "'");
                                }

                                return i_handler.handle(p_request);
                            }
                            catch (Throwable ex2) {
                                logServerException("pHTTPRequest_Handler_Play", ex2);
                            }

                            return return500(p_request, "while handling play session");
                        }
                    };
                    i_handler.setArgument("id", i_id);

                    return i_handler.handle(p_request);
                }
            });
        }

        ////////////////////////////////////////////////////////////////////////////////
        // user session
        private static final String PNAME_USER_SESSION_SESSIONS = "sessions.play";

        /**
         * Returns null when the value is missing or is not a pPlaySessionList, so callers must
         * check.
         */
        public static pPlaySessionList getSessionList(pHTTPUserSession p_user_session) {
            Object i_play_sessions = p_user_session.getValue(PNAME_USER_SESSION_SESSIONS);
            return i_play_sessions instanceof pPlaySessionList ? (pPlaySessionList)i_play_sessions : null;
        }

        public static void onCreateUserSession(pHTTPUserSession p_user_session) {
            p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, new pPlaySessionList());
        }

        public static void onDeleteUserSession(pHTTPUserSession p_user_session) {
            // putValue hands back the previous list, which is detached first and then disposed.
            Object i_play_sessions = p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, null);
            if (i_play_sessions instanceof pObject.pCanDispose) {
                ((pObject.pCanDispose)i_play_sessions).dispose();
            }
        }

        public static pPlaySession getSession(pHTTPUserSession p_session_user, pMediaLibrary.pMediaDocument p_doc) {
            pPlaySessionList i_play_sessions = getSessionList(p_session_user);
            return i_play_sessions != null ? i_play_sessions.get(p_doc) : null;
        }

        private static String getPlayID(pHTTPMessage_Request p_request) {
            return pString.selectValid(p_request.getHeaderValue(X_PLAYBACK_SESSION_ID), p_request.getQueryParameter("playid"));
        }

        public static pPlaySession getSession(pHTTPMessage_Request p_request, String p_id) {
            pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
            pPlaySessionList i_play_sessions = getSessionList(i_session_user);
            return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
        }

        public static pPlaySession getSession(pHTTPUserSession p_session_user, String p_id) {
            pPlaySessionList i_play_sessions = getSessionList(p_session_user);
            return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
        }
    }

    /**
     * This class provides the media http request handler for the server part
     * of the website.
     * 
     */
    static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
    {
        public static final String ANAME_DELETE_LIBRARY_RECENT = "delete-openlibrary-recent";

        private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");

        /**
         * This class represents an action handler.
         * 
         */
        static private abstract class pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action() {
            }

            /**
             * Handles the request and returns the response.
             * 
             * @param p_request
             *            the current request.
             * @param p_dispatcher
             *            the viewer that handles the request.
             * @return the response.
             * @throws Throwable
             *             if any error occurs.
             */
            public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
                    final pMediaLibraryHTTPViewer p_data)
                    throws Throwable;
        }

        @Override
        public pHTTPMessage_Response handleImpl (pHTTPMessage_Request p_request) throws Throwable {
            pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
            if ((i_users.size() <= 2) && p_request.queryParameterEquals("action", null, "create-user")) // create-user is allowed without further checks while hardly any users are registered.
                return m_actions.get("create-user").handle(p_request, m_data_view);

            if (!p_request.queryParameterEquals("get-user", null, "")) {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;
            }

            String i_paction = p_request.getQueryParameter("action");
            if (pString.isValid(i_paction) && !i_paction.equals("play")) {
                pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction); 
                if (i_action != null) {
                    if (!i_paction.equals("get-session")) { // no authentication necessary for this action.
                        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                        if (i_reply != null)
                            return i_reply;
                    }

                    return i_action.handle(p_request, m_data_view);
                }
            }

            for (String i_query_param : m_actions.keySet()) {
                if (p_request.queryParameterEquals(i_query_param, null, "")) {
        if (!i_query_param.equals("get-session")) { // no authentication necessary for this action.
                        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                        if (i_reply != null)
                            return i_reply;
        }

        return m_actions.get(i_query_param).handle(p_request, m_data_view);
                }
            }

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);

            Map i_vars = new HashMap(5);
        i_vars.put("server-page", true);
            i_vars.put("VERSION", VERSION);
            i_vars.put("VERSION_UPG", VERSION_NEW != null && !VERSION_NEW.equals(VERSION));
            i_vars.put("VERSION_NEW", m_props_version.getProperty("new"));
            i_vars.put("OS_WINDOWS", pRuntime.isWindows());

        ((ArrayList)i_varss).add(i_vars);

            Object i_view = m_data_view.getTheaterHTMLView().createXmlView(p_request, i_session, null, m_server_libraries.keyList(), "server", i_varss);

            return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0L)));
        }

        private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<String, pAPIAuthenticator>();


        /**
         * Maps HTTP API commands to specific actions.
         */
        private static HashMap<String, pHTTPRequest_Handler_Action> m_actions;

        static {
            m_actions = new HashMap();
            m_actions.put("clear-cache", new pHTTPRequest_Handler_Action_ClearCache());
            m_actions.put("create-folder", new pHTTPRequest_Handler_Action_CreateFolder());
            m_actions.put("rename-file", new pHTTPRequest_Handler_Action_RenameFile());
            m_actions.put("delete-file", new pHTTPRequest_Handler_Action_DeleteFile());
            m_actions.put("open-library", new pHTTPRequest_Handler_Action_OpenLibrary());
            m_actions.put("get-libraries", new pHTTPRequest_Handler_Action_GetLibraries());
            m_actions.put("langs", new pHTTPRequest_Handler_Action_Langs());
            m_actions.put("reboot", new pHTTPRequest_Handler_Action_Reboot());
            m_actions.put("shutdown", new pHTTPRequest_Handler_Action_Shutdown());
            m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
            m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());
            m_actions.put("get-logfile", new pHTTPRequest_Handler_Action_GetLogFile());
            m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());
            m_actions.put("get-networks", new pHTTPRequest_Handler_Action_GetNetworks());
            m_actions.put("reclaim-memory", new pHTTPRequest_Handler_Action_ReclaimMemory());
            m_actions.put("create-user", new pHTTPRequest_Handler_Action_CreateUser());
            m_actions.put("get-user", new pHTTPRequest_Handler_Action_GetUser());
            m_actions.put("refresh-license", new pHTTPRequest_Handler_Action_GetEnv());
            m_actions.put("get-users", new pHTTPRequest_Handler_Action_GetUsers());
            m_actions.put("enable-user", new pHTTPRequest_Handler_Action_EnableUser());
            m_actions.put("lock-user", new pHTTPRequest_Handler_Action_LockUser());
            m_actions.put("get-session", new pHTTPRequest_Handler_Action_GetSession());
            m_actions.put("get-sessions", new pHTTPRequest_Handler_Action_GetSessions());
            m_actions.put("delete-session", new pHTTPRequest_Handler_Action_DeleteSession());
            m_actions.put("delete-openlibrary-recent", new pHTTPRequest_Handler_Action_DeleteLibraryRecent());
            m_actions.put("get-transcodings", new pHTTPRequest_Handler_Action_GetObject() {
                @Override
                protected pString.pHasJSONString getObject () {
                    return pTranscoderManager.getDefaultInstance(); 
                }
            });
            m_actions.put("remove-transcoding", new pHTTPRequest_Handler_Action_RemoveTranscoding());
            m_actions.put("get-media-conversions", new pHTTPRequest_Handler_Action_GetObject() {
                @Override
                protected pString.pHasJSONString getObject () {
                    return pConversionManager.getDefaultInstance().getMediaConversions();
                }
            });
            m_actions.put("get-static-transcodings", new pHTTPRequest_Handler_Action_GetObject() {
                @Override
                protected pString.pHasJSONString getObject () {
                    return pTranscoderManager.getStaticDefaultTranscoder();
                }
            });
            m_actions.put("remove-static-transcoding", new pHTTPRequest_Handler_Action_RemoveTranscoding() {
                @Override
                protected pTranscoderManager getTranscoderManager () {
                    return pTranscoderManager.getStaticDefaultTranscoder();
                }				
            });
            m_actions.put("get-archive-cache", new pHTTPRequest_Handler_Action_GetObject() {
                @Override
                protected pString.pHasJSONString getObject () {
                    return pURLFileCache.getDefaultInstance(m_folder_default);
                }				
            });
            m_actions.put("get-url-cache", new pHTTPRequest_Handler_Action_GetObject() {
                @Override
                protected pString.pHasJSONString getObject () {
                    return pURLFileCache.getDefaultInstance();
                }				
            });
            m_actions.put("start-plugin", new pHTTPRequest_Handler_Action_StartPlugin());
            m_actions.put("stop-plugin", new pHTTPRequest_Handler_Action_StopPlugin());
            m_actions.put("start-auth", new pHTTPRequest_Handler_Action_StartAuth());
        }

        private static class pHTTPRequest_Handler_Action_GetNetworks extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetNetworks() {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addMember("nonssl_address",pInetAddressUtil.toString(pHTTPServerUtil.getNormalAddress(m_server.getServer())));
                i_result.addMember("ssl_address",pInetAddressUtil.toString(pHTTPServerUtil.getSecureAddress(m_server.getServer())));
                // This tells the client whether its own request came from the loopback address.
                i_result.addMember("loopback",pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()));
                Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                i_result.addArray("networks");
                for (NetworkInterface netint: Collections.list(nets)) {
                    // Each interface becomes an object with display, name and an addresses array; the array
                    // must be closed before the object.
                    i_result.addArrayObject();
                    i_result.addMember("display",netint.getDisplayName());
                    i_result.addMember("name",netint.getName());
                    i_result.addArray("addresses");
                    Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                    for (InetAddress inetAddress: Collections.list(inetAddresses)) {
                        i_result.addArrayValue(pInetAddressUtil.toString(inetAddress));
                    }
                    i_result.closeArray();
                    i_result.closeObject();
                }
                i_result.closeArray();
                return pHTTPRequest_Handler_Server.returnJSON(p_request,i_result.toString());
            }
        }


        /**
         * Subclasses supply the object to serialize; the response is that object's JSON string.
         */
        private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetObject() {
            }


            /**
             * @return Specific object whose state is to be returned to the client.
             */
            abstract protected pString.pHasJSONString getObject ();

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                // A null object from getObject answers 404 instead of an empty body.
                pString.pHasJSONString i_object = getObject();
                if (i_object != null) {
                    return pHTTPRequest_Handler_Server.returnJSON(p_request,i_object.toJSONString());
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        public pHTTPRequest_Handler_Server (pMediaLibraryHTTPViewer p_viewer) {
            super(p_viewer, null);

            addHandler(new pFileResources(".*") {
                @Override
                protected boolean isCacheable (pHTTPMessage_Request p_request) {
                    return true;
                }
            });
        }

        private static class pHTTPRequest_Handler_Action_StartAuth extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_StartAuth() {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                String i_id = p_request.getQueryParameter("id");
                // A missing id gets status 200 with a plain-text error, not a JSON error status.
                if (!pString.isValid(i_id)) {
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
                }
                if (m_authenticators != null) {
                    pAPIAuthenticator i_auth = m_authenticators.get(i_id);
                    if (i_auth != null) {
                        if (pHTTPMessage_RequestUtil.getBoolean(p_request,"auth-response",false)) {
                            i_auth.handleAuthenticationResponse(p_request);
                            return returnJSON(p_request,null);
                        }
                        else {
                            // The callback URL always points to localhost on port 14080 and carries the id plus
                            // auth-response=1.
                            String i_url = i_auth.startAuthentication("http://localhost:14080/server?auth-id=" + i_id + "&auth-response=1");
                            return
                            pHTTPRequest_Handler_Server
                                .returnJSON
                                    (p_request,
                                     new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);","url",i_url).toJSONString()
                                    );
                        }
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_RemoveTranscoding extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_RemoveTranscoding() {
            }

            protected pTranscoderManager getTranscoderManager() {
                return pTranscoderManager.getDefaultInstance();
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                // Only DELETE is accepted here; any other method gets "method not allowed" before
                // parameters are read.
                if (!p_request.getMethod().equals("DELETE")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }

                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id)) {
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
                }

                pTranscoderManager i_mgr = getTranscoderManager();
                // The id "*" removes every transcoding, and 404 is returned when removeAll reports false;
                // any other id goes to removeByID.
                switch (i_id) {
                    case "*":
                        if (i_mgr.removeAll()) {
                            return returnJSON(p_request,null);
                        }
                        else {
                            return pHTTPRequest_Handler.RESPONSE_JSON_404;
                        }
                }

                if (i_mgr.removeByID(i_id)) {
                    return returnJSON(p_request,null);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_ReclaimMemory extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_ReclaimMemory() {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                // The session is used here only to put the username in the trace lines.
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Reclaiming memory...");
                }
                // System.gc only asks the JVM to collect, so nothing is guaranteed to be freed when this
                // returns.
                System.gc();
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Reclaiming memory... Done.");
                }
                return RESPONSE_JSON_200;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetLogFile extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetLogFile() {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                File i_file_log = new File(pConfigUtil.getConfFolder(),"logs/pMediaLibraryHTTPViewer.log");
                // A directory at the log path counts as missing and answers 404.
                if (i_file_log.exists() && !i_file_log.isDirectory()) {
                    pHTTPRequestHandler_FileResponse i_response =
                    new pHTTPRequestHandler_FileResponse(
                        "text/plain",
                        i_file_log,
                        "/");
                    // no-cache makes each request fetch the current log instead of a cached copy.
                    i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
                    return i_response.handle(p_request);
                }
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Accepts only url-encoded POST forms, writes the submitted fields into several config
         * handlers, then starts or stops discovery services whose flags changed.
         */
        private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_SetProperties() {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                if (!p_request.getMethod().equals("POST")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }
                // The content type is checked for null first because the next check calls getMIMEType on
                // it; both failures answer 404.
                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(),"application/x-www-form-urlencoded")) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Updating properties...");
                }

                // Both discovery flags are read before any updateValues call so they can be compared with
                // the values read after the update; reading them later would hide every change and nothing
                // would start or stop.
                boolean i_jmdns = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
                boolean i_dlna = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);

                // The proxy is applied right after its values change so that later steps in this request
                // already use the new settings.
                updateValues(p_request,null,"",pHTTPProxy.class,pHTTPProxy.getDefaultInstance().getConfigHandler());
                pHTTPProxy.getDefaultInstance().apply();

                // The viewer and the server constants share one prefix and one config handler, so both
                // read their fields from the same part of the form.
                updateValues(p_request,null,"server_(*)_",pMediaLibraryHTTPViewer.class,p_viewer.getConfigHandler());
                updateValues(p_request,null,"server_(*)_",pHTTPServerConstants.class,p_viewer.getConfigHandler());
                // The server reads its configuration again only after the viewer's handler is updated, so
                // it picks up the new values in this same request; the ports that pages and DLNA give
                // are read again after it.
                m_server.readConfigHandler();
                m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server.getServer());
                m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server.getServer());
                // Preferred languages are reset only when the form body carries that field, even if its
                // value is empty.
                if (p_request.getBody_QueryParameter("langs_preferred") != null) {
                    resetPreferredLangs();
                }

                updateValues(p_request,"transcoder_",null,pTranscoderManager.class,new pConfigHandler(pTranscoderManager.class));

                // Only provided objects that implement pHasConfigHandler are updated, each using its
                // simple class name plus "_" as the field prefix.
                for (Object i_obj:pObjectProviders.getDefaultInstance("pMediaLibraryHTTPViewer.object.provider.server.setproperties").toObjects(this)) {
                    if (i_obj instanceof pHasConfigHandler) {
                        updateValues(
                         p_request,
                         i_obj.getClass().getSimpleName() + "_",
                         null,
                         i_obj.getClass(),
                         ((pHasConfigHandler)i_obj).getConfigHandler());
                    }
                }

                // A trace level missing from the body defaults to its current state, so a partial form
                // leaves that level unchanged.
                pStaticTraceImpl.getTracer().setLevel(
                    "DEBUG",
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_debug",pStaticTraceImpl.isDebugEnabled()));
                pStaticTraceImpl.getTracer().setLevel(
                    "ERROR",
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_error",pStaticTraceImpl.isErrorEnabled()));
                pStaticTraceImpl.getTracer().setLevel(
                    "INFO",
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_info",pStaticTraceImpl.isInfoEnabled()));
                pStaticTraceImpl.getTracer().setLevel(
                    "WARN",
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_warn",pStaticTraceImpl.isWarningEnabled()));

                // These are read after every update so they reflect the new configuration; only a changed
                // flag causes a start or stop below.
                boolean i_jmdns_new = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
                boolean i_dlna_new = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);

                // Start or stop the discovery services when their enabled flag changed
                if (!i_jmdns && i_jmdns_new) {
                    m_data_jmdns.start();
                }
                else
                if (i_jmdns && !i_jmdns_new) {
                    m_data_jmdns.stop();
                }

                if (!i_dlna && i_dlna_new) {
                    m_data_dlna.start();
                }
                else
                if (i_dlna && !i_dlna_new) {
                    m_data_dlna.stop();
                }

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Updating properties... Done.");
                }

                return returnJSON(p_request,null);
            }
        }

        // authenticators.

        /**
        * This class represents the handler for the request type of getting the
        * properties.
        * 
        */
        private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetProperties() {
            }

            /*
             * (non-Javadoc)
             * 
             * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
             * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
             * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                final boolean i_values = p_request.queryParameterEquals("contents", "object", "values"); // has
                                                                                                                                                                                                 // values?

                final StringBuilder i_result = new StringBuilder("{"); // Initialise JSON.

                if (i_values) {

                    i_result.append("\"values\":["); // Append values array.

                    int n = 0;
                    n += appendValues(i_result, n, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance().getConfigHandler()); // Append
                                                                                                                                                                                                                                                    // HTTP
                                                                                                                                                                                                                                                    // client
                                                                                                                                                                                                                                                    // properties.

                    n += appendValues(i_result, n, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler()); // Append
                                                                                                                                                                                                                                                        // HTTP
                                                                                                                                                                                                                                                        // server
                                                                                                                                                                                                                                                        // properties.
                    n += appendValues(i_result, n, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler()); // Append
                                                                                                                                                                                                                                                // HTTP
                                                                                                                                                                                                                                                // server
                                                                                                                                                                                                                                                // constants.
                    n += appendValues(i_result, n, "transcoder_", null, pTranscoderManager.class, new pConfigHandler(pTranscoderManager.class)); // Append
                                                                                                                                                                                                                                                                             // transcoder
                                                                                                                                                                                                                                                                             // manager
                                                                                                                                                                                                                                                                             // properties.

                    i_result.append(']');

                    i_result.append(",\"langs\":"); // Append language array.
                    i_result.append(JSON_ARRAY_LANGS_LANG.toCharSequence());
                    i_result.append(",\"langs_iso\":");
                    i_result.append(JSON_ARRAY_LANGS_ISO.toCharSequence());
                    i_result.append(",\"langs_native\":");
                    i_result.append(JSON_ARRAY_LANGS_NAT.toCharSequence());

                    i_result.append(",\"security_providers\":["); // Append security
                                                                                                                // providers.
                    i_result.append("{\"name\":\"Default\"}");

                    for (final Provider i_lang : Security.getProviders()) { // Iterate
                                                                                                                                    // through the
                                                                                                                                    // security
                                                                                                                                    // providers.
                        i_result.append(",{\"name\":\"");
                        i_result.append(i_lang.getName());
                        i_result.append("\",\"info\":\"");
                        i_result.append(i_lang.getInfo());
                        i_result.append("\",\"version\":\"");
                        i_result.append(i_lang.getVersion());
                        i_result.append("\"}");
                    }

                    i_result.append(']');

                    i_result.append(",\"trace_debug\":");
                    i_result.append(pStaticTraceImpl.isDebugEnabled() ? true : false); // Append
                                                                                                                                                         // debugging
                                                                                                                                                         // status.
                    i_result.append(",\"trace_error\":");
                    i_result.append(pStaticTraceImpl.isErrorEnabled() ? true : false); // Append
                                                                                                                                                         // error
                                                                                                                                                         // status.
                    i_result.append(",\"trace_info\":");
                    i_result.append(pStaticTraceImpl.isInfoEnabled() ? true : false); // Append
                                                                                                                                                        // infomational
                                                                                                                                                        // status.
                    i_result.append(",\"trace_warn\":");
                    i_result.append(pStaticTraceImpl.isWarningEnabled() ? true : false); // Append
                                                                                                                                                             // warning
                                                                                                                                                             // status.

                    if (m_authenticators != null) {

                        i_result.append(",\"auths\":["); // Append authenticators.

                        int i = 0;
                        for (final String i_id : m_authenticators.keySet()) {

                            if (i > 0) {
                                i_result.append(',');
                            }

                            i_result.append('"');
                            i_result.append(i_id);
                            i_result.append('"');

                            i++;
                        }

                        i_result.append(']');
                    }
                }

                i_result.append('}'); // Complete JSON.

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString()); // Return
                                                                                                                                                                             // response.
            }
        }


        /**
         * This class represents the handler for the request type of getting the
         * enviornment parameteres.
         * 
         */
        static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action {
            private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());

            public pHTTPRequest_Handler_Action_GetEnv() {
            }

            /*
             * (non-Javadoc)
             * 
             * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
             * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
             * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {

                // Look for the licence ticket in the downloads folder, then in the home folder.
                File i_tkt = new File(System.getProperty("user.home") + "/Downloads/" + "example-streamer-license.tkt");

                if (!i_tkt.exists()) {

                    i_tkt = new File(System.getProperty("user.home") + "/" + "example-streamer-license.tkt");
                }

                String i_f = "folder.monitor";
                String i_e = "expiration";

                if (!i_tkt.exists()) {

                    pFramework.getDefaultInstance().putValue(i_f, "true");

                    final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
                            new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
                            new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

                    for (final File i_sfile : i_sfiles) {

                        if (i_sfile.exists()) {

                            final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

                            if (i_date > System.currentTimeMillis()) {

                                pFramework.getDefaultInstance().putValue(i_f, null);

                                pFramework.getDefaultInstance().putValue(i_e, i_date);

                                break;
                            }
                        }
                    }
                }
                else {
                    final StringBuilder i_name = new StringBuilder();
                    i_name.append('R');
                    i_name.append('S');
                    i_name.append('A');

                    final StringBuilder i_name2 = new StringBuilder();
                    i_name2.append('S');
                    i_name2.append('i');
                    i_name2.append('g');
                    i_name2.append('n');
                    i_name2.append('a');
                    i_name2.append('t');
                    i_name2.append('u');
                    i_name2.append('r');
                    i_name2.append('e');

                    final Map<String, String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);

                    final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+", "").trim();
                    i_dict.remove(i_name2.toString());

                    final ArrayList<String> i_keys = new ArrayList<String>(i_dict.size());
                    for (final String i_key : i_dict.keySet()) {
                        i_keys.add(i_key);
                    }

                    Collections.sort(i_keys, new Comparator<String>() {

                        @Override
                        public int compare(final String p_a, final String p_b) {
                            return p_a.compareToIgnoreCase(p_b);
                        }
                    });

                    final StringBuilder i_value = new StringBuilder();
                    i_value.append('S');
                    i_value.append('H');
                    i_value.append('A');
                    i_value.append('-');
                    i_value.append('1');

                    final StringBuilder i_data = new StringBuilder();
                    for (final String i_key : i_keys) {
                        i_data.append(i_dict.get(i_key));
                    }

                    try {

                        // Check the ticket signature against the embedded public key.
                        final KeyFactory kf_rsa = KeyFactory.getInstance(i_name.toString());
                        final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),
                                new BigInteger(1, pDatatypeConverter.parseHexBinary("010001"))));

                        final MessageDigest md = MessageDigest.getInstance(i_value.toString());
                        final byte[] i_sha1 = md.digest(i_data.toString().getBytes(pUseEncoding.CHARSET_UTF_8));

                        final Cipher i_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        i_cipher.init(Cipher.DECRYPT_MODE, pk_rsa);
                        final byte[] i_result = i_cipher.doFinal(Base64.decode(i_sig));

                        if (pDatatypeConverter.printHexBinary(i_result).equals(pDatatypeConverter.printHexBinary(i_sha1))) {

                            pFramework.getDefaultInstance().putValue(i_f, null);

                            pFramework.getDefaultInstance().putValue(i_e, null);

                        }
                        else {

                            pFramework.getDefaultInstance().putValue(i_f, "true");

                            final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
                                    new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
                                    new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

                            for (final File i_sfile : i_sfiles) {

                                if (i_sfile.exists()) {

                                    final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

                                    System.out.println(i_sfile.getAbsolutePath() + " " + i_sfile.lastModified() + " " + i_date);

                                    if (i_date > System.currentTimeMillis()) {

                                        pFramework.getDefaultInstance().putValue(i_f, null);

                                        pFramework.getDefaultInstance().putValue(i_e, i_date);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (final Throwable ex) {

                        pFramework.getDefaultInstance().putValue(i_f, "true");

                        final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
                                new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
                                new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

                        for (final File i_sfile : i_sfiles) {

                            if (i_sfile.exists()) {

                                final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

                                if (i_date > System.currentTimeMillis()) {

                                    pFramework.getDefaultInstance().putValue(i_f, null);

                                    pFramework.getDefaultInstance().putValue(i_e, i_date);

                                    break;
                                }
                            }
                        }
                    }
                }

                return pHTTPRequest_Handler_Server.returnJSON(p_request, null); // Return
                                                                                                                                                 // response.
            }
        }

        /**
         * This class represents the handler for the request type of getting the
         * overall status.
         * 
         */
        private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {
            private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv());

            public pHTTPRequest_Handler_Action_GetStatus() {
            }

            /*
             * (non-Javadoc)
             * 
             * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
             * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
             * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
             */
            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                final boolean i_localhost = pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()); // Localhost?

                final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);"); // Initialise
                                                                                                                                                                 // JSON.
                i_result.setBuildFilepaths(false);

                i_result.addMember("started", m_server.getDateStarted());

                final pJSONObjectBuilder i_memory = new pJSONObjectBuilder(); // Get
                                                                                                                                            // memory
                                                                                                                                            // properties.
                i_memory.addMember("free", Runtime.getRuntime().freeMemory());
                i_memory.addMember("max", Runtime.getRuntime().maxMemory());
                i_memory.addMember("total", Runtime.getRuntime().totalMemory());

                i_result.addMember("memory", i_memory); // Append memory properties.

                if (i_localhost) { // Loclhost?

                    i_result.addMember("properties", new pJSONArrayBuilder(System.getProperties())); // Append
                                                                                                                                                                                     // properties.
                }

                if (i_localhost) { // Loclhost?

                    i_result.addMember("env", m_data_env);
                }

                i_result.addMember("fwrk", pFramework.getDefaultInstance()); // Append
                                                                                                                                         // framework.

                if (i_localhost) { // Loclhost?

                    i_result.addMember("fwrk_folder_temp", pConfigUtil.getTempFolder()); // Append
                                                                                                                                                             // temp
                                                                                                                                                             // folder.
                    i_result.addMember("fwrk_folder_conf", pConfigUtil.getConfFolder()); // Append
                                                                                                                                                             // config
                                                                                                                                                             // folder.
                    i_result.addMember("fwrk_folder_local", pConfigUtil.getLocalFolder()); // Append
                                                                                                                                                                 // local
                                                                                                                                                                 // folder.
                }

                i_result.addMember("nonssl_address", pHTTPServerUtil.getNormalAddress(m_server.getServer())); // Append
                                                                                                                                                                                                             // non
                                                                                                                                                                                                             // encrypted
                                                                                                                                                                                                             // address.
                i_result.addMember("ssl_address", pHTTPServerUtil.getSecureAddress(m_server.getServer())); // Append
                                                                                                                                                                                                     // encrypted
                                                                                                                                                                                                     // address.

                i_result.addMember("website", "www.vendor.example"); // Append
                                                                                                                         // website.
                i_result.addMember("company", "Example Vendor Inc"); // Append
                                                                                                                         // company.
                i_result.addMember("name", "Example Streamer"); // Append
                                                                                                                // product
                                                                                                                // name.
                i_result.addMember("version", pMediaPlugin.getDefaultInstance().getVersion()); // Append
                                                                                                                                                                             // version.

                final Object i_expires = pFramework.getDefaultInstance().getValue("expiration"); // Append
                                                                                                                                                                                 // expiry.
                if (i_expires != null) {

                    final long i_expiration = pLongUtil.convert(i_expires);

                    i_result.addDateMember("expires", i_expiration);
                    i_result.addMember("expire_days", (int) ((i_expiration - System.currentTimeMillis()) / (long) (1000 * 60 * 60 * 24)));
                }

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString()); // Return
                                                                                                                                                                             // JSON.
            }
        }

        static private class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetSession () {
            }

            @Override
            public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);

                pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addMember("id", i_session.getID());

                i_result.addMember("cache", pHTTPRequest_Handler.getCache(p_request));

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());
            }
        }

        static private class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_DeleteSession () {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Check method
                if (!p_request.getMethod().equals("DELETE"))
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

                // Evaluate param
                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

                // Delete session
                m_data_server_handler_session.deleteSessionByID(p_request,i_id);

                // Send reply
                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_DeleteLibraryRecent extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Check method
                if (!p_request.getMethod().equals("DELETE"))
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

                // Evaluate param
                String i_id = p_request.getQueryParameter("folder");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid folder parameter");

                pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT),'|');
                if (i_recents.remove(i_id))
                    new pConfigHandler(pMediaLibraryHTTPViewer.class).setString(PROP_LIBRARIES_RECENT,pStringList.toString(i_recents,"|",false));

                // Send reply
                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_ClearCache () {
            }

            @Override
            public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                p_request.getHTTPServerConnection().getHTTPServer().clearCache();

                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }
        }

        static private class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPMessage_Response i_reply;

                if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
                        ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
                    return i_reply;

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path))
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");

                File i_file = new File(i_path);
                if (i_file.exists())
                    return pHTTPMessage_Response.RESPONSE_CONFLICT;

                File i_parent = i_file.getParentFile();
                if (i_parent == null)
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
                if (!i_parent.exists())
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
                if (!i_parent.isDirectory())
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");

                Matcher i_matcher = PATTERN_FOLDERNAME.matcher(i_file.getName());
                if (!i_matcher.matches())
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");

                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Creating folder: ",i_file.getAbsolutePath(),"...");

                try
                {
                    if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().createFolder(i_file))
                        return returnJSON(p_request,null);
                }
                catch (Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to create folder: ",i_file.getAbsolutePath(),ex);
                    return return500(p_request,ex.getMessage());
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        static private class pHTTPRequest_Handler_Action_RenameFile extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPMessage_Response i_reply;

                if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
                        ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
                    return i_reply;

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path))
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");

                File i_file = new File(i_path);
                if (!i_file.exists())
                    return RESPONSE_JSON_404;

                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name))
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
                if ((i_name.indexOf('/') >= 0) || (i_name.indexOf('\\') >= 0))
                    return new pHTTPMessage_Response(422,"Error: Invalid name parameter: contains / or \\");
                if (!i_name.equals(pFilenameUtil.toFilename(i_name)))
                    return new pHTTPMessage_Response(422,"Error: Invalid name parameter: contains invalid characters");

                // The new name stays in the same folder
                File i_target = new File(i_file.getParentFile(),i_name);
                if (i_target.exists())
                    return pHTTPMessage_Response.RESPONSE_CONFLICT;

                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Renaming file: ",i_file.getAbsolutePath()," into ",i_name,"...");

                try
                {
                    if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file,i_target,true,true))
                        return returnJSON(p_request,null);
                }
                catch (Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to rename file: ",i_file.getAbsolutePath()," into ",i_name,ex);
                    return return500(p_request,ex.getMessage());
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        static private class pHTTPRequest_Handler_Action_DeleteFile extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPMessage_Response i_reply;

                if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
                        ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
                    return i_reply;

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path))
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");

                File i_file = new File(i_path);
                if (!i_file.exists())
                    return RESPONSE_JSON_404;
                File i_parent = i_file.getParentFile();
                if (i_parent == null)
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");

                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Deleting file: ",i_file.getAbsolutePath(),"...");

                try
                {
                    if (pUnix.delete(i_file))
                        return returnJSON(p_request,null);
                }
                catch (Throwable ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to delete file: ",i_file.getAbsolutePath(),ex);
                    return return500(p_request,ex.getMessage());
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        static private class pHTTPRequest_Handler_Action_CreateUser extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Get parameters
                String i_username = p_request.getQueryParameter("name");
                if (!pString.isValid(i_username))
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
                if (!pRegisteredUser.PATTERN_USERNAME.matcher(i_username).matches())
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
                String i_fullname = p_request.getQueryParameter("fullname");
                if (i_fullname != null)
                    if (!pRegisteredUser.PATTERN_FULLNAME.matcher(i_fullname).matches())
                        return new pHTTPMessage_Response(422,"Error: Missing or invalid fullname parameter");

                // Get user manager
                pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();

                // Create user
                try
                {
                    pRegisteredUser i_user;
                    if ((i_user = i_manager.createUser(i_username,true)) == null)
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;

                    // Set icon and visible
                    i_user.putValue("icon","user.png");
                    i_user.putValue("visible","true");

                    // The first users become admins and are visible on login
                    pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
                    if (i_users.size() <= 3)
                    {
                        i_user.putValue("role.admin","true");
                        i_user.putValue("visible_login","true");
                    }

                    // Update fullname
                    if (i_fullname != null)
                        i_user.setFullname(i_fullname);

                    // Send confirmation
                    return returnJSON(p_request,null);
                }
                catch (IllegalArgumentException ex )
                {
                    return new pHTTPMessage_Response(422,"Error: Missing or invalid parameter");
                }
                catch (pDuplicateNameException ex )
                {
                    return pHTTPMessage_Response.RESPONSE_CONFLICT;
                }
            }
        }

        static private class pHTTPRequest_Handler_Action_LockUser extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Evaluate parameters
                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
                String i_set = p_request.getQueryParameter("set");
                if (!pString.isValid(i_set))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid set parameter");

                // Check user
                pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
                if (i_user == null)
                    return RESPONSE_JSON_404;

                m_data_server_handler_session.getRegisteredUserManager().lockUser(i_user,pBooleanUtil.convert(i_set));

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_EnableUser extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Evaluate parameters
                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
                String i_set = p_request.getQueryParameter("set");
                if (!pString.isValid(i_set))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid set parameter");

                // Check user
                pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
                if (i_user == null)
                    return RESPONSE_JSON_404;

                m_data_server_handler_session.getRegisteredUserManager().enableUser(i_user,pBooleanUtil.convert(i_set));

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static class pHTTPRequest_Handler_Action_Reboot extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                if (pStaticTraceImpl.isInfoEnabled())
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Rebooting...");

                // Shut down in a separate thread
                Thread i_thread_shutdown = new Thread()
                {
                    @Override
                    public void run()
                    {
                        pMediaLibraryHTTPViewer.shutdown("Shutdown Thread");
                    }
                };
                i_thread_shutdown.setDaemon(false);
                i_thread_shutdown.start();

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_Shutdown () {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_StartPlugin extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Evaluate param
                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

                pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
                pPlugin i_plugin = i_mgr.getPluginByID(i_id);
                if ((i_plugin == null) || (!i_plugin.canStart()))
                    return RESPONSE_JSON_404;

                i_mgr.startPlugin(i_plugin);

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_StopPlugin extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Evaluate param
                String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id))
                    return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

                pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
                pPlugin i_plugin = i_mgr.getPluginByID(i_id);
                if ((i_plugin == null) || (!i_plugin.canStop()))
                    return RESPONSE_JSON_404;

                i_mgr.stopPlugin(i_plugin);

                return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
            }
        }

        static private class pHTTPRequest_Handler_Action_Langs extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                StringBuilder i_result = new StringBuilder();

                for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot())
                {
                    if (i_result.length() > 0)
                        i_result.append(',');

                    i_result.append('"');
                    i_result.append(i_lang.getISOName());
                    i_result.append('"');
                }

                return pHTTPRequest_Handler_Server.returnJSON(p_request,i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_OpenLibrary extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_OpenLibrary()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                final String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path)) return new pHTTPMessage_Response(200, "Error: Missing path parameter");

                final File i_folder  = new File(i_path);
                final String i_fpath = i_folder.getAbsolutePath();

                final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Opening library: ",i_fpath,"...");

                if (!i_folder.exists() || !i_folder.isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_404;

                // Check to know whether the viewer already exists or not
                synchronized (m_libraries)
                {
                    pNode_MediaLibrary i_node = m_libraries.get(i_folder);
                    if (i_node != null)
                    {
                        switch (i_node.getStatus())
                        {
                            case STARTING :
                            case RUNNING :
                                return pHTTPRequest_Handler_Server.returnJSON(p_request, null);
                        }
                    }
                }

                // Create library handler and add it to the loaded libraries configuration property.
                new pMediaLibraryHTTPViewer(i_folder);

                pConfigHandler  i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
                final String    i_libs    = i_handler.getString(PROP_LIBRARIES_OPEN);
                i_handler.setString(PROP_LIBRARIES_OPEN, pStringList.addToList(i_libs, i_fpath, "|"));

                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Opening library: ",i_fpath,"... Done.");

                // Return successful reply.
                return pHTTPRequest_Handler_Server.returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetLibraries extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetLibraries()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, m_libraries, "application/json; charset=\"UTF-8\"");
                if (i_response != null) return i_response;

                // Build the reply
                pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");

                // "libraries": [
                i_result.addArray("libraries");

                Object i_obj;
                pNode_MediaLibrary i_node;
                pMediaLibrary i_library;
                for (Object p_obj : m_libraries.getObjectList())
                {
                    i_obj = p_obj;
                    i_node = (pNode_MediaLibrary)i_obj;
                    i_library = i_node.getMediaLibrary();

                    i_result.addArrayObject();

                    if (i_library == null)
                    {
                        i_result.addMember("name",i_node.getName());
                        i_result.addMember("state",i_node.getStatus());
                    }
                    else
                    {
                        i_result.addMember("id"         ,i_library.getID());
                        i_result.addMember("name"       ,i_node.getName());
                        i_result.addMember("thumbnail_uri",new Object[]{"/rose/",i_library.getID(),"/resources/",pTheaterView.getThumbnailHTTPURL(p_viewer.m_data_handler_file_resources, i_library, i_library)});
                        i_result.addMember("backdrop_uri" ,new Object[]{"/rose/",i_library.getID(),"/resources/",pTheaterView.getBackdropHTTPURL(i_library, i_library)});
                        i_result.addMember("state"      ,i_node.getStatus());
                    }

                    i_result.closeObject();
                }

                i_result.closeArray();

                // "recents": [ recently opened library folders
                i_result.addArray("recents");

                String   i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT);
                int[]    i_data    = pStringTrimTokenizer.nextSubstringData();
                File     i_folder;
                String   i_recent;

                while (pStringTrimTokenizer.nextSubstring(i_recents,'|',i_data))
                {
                    i_recent = i_recents.substring(i_data[1], i_data[2]);
                    i_folder = new File(i_recent);
                    if (!i_folder.exists() || !i_folder.isDirectory()) continue;

                    // Skip folders whose library is loaded and not stopped
                    if (m_libraries.containsKey(i_folder))
                    {
                        switch (m_libraries.get(i_folder).getStatus())
                        {
                            case STOPPED :
                                break;
                            default :
                                continue;
                        }
                    }

                    i_result.addArrayObject();
                    i_result.addMember("path", i_folder.getAbsolutePath());
                    i_result.addMember("type", "folder");

                    i_result.addMember("delete_url", new Object[]{"/server?",
                                                                    "delete-openlibrary-recent",
                                                                    "=&folder=",
                                                                    pURLEncoder.encode(i_recent, pUseEncoding.CHARSET_UTF_8)});

                    synchronized (m_libraries)
                    {
                        i_node = m_libraries.get(i_folder);
                        if (i_node != null)
                        {
                            switch (i_node.getStatus())
                            {
                                case STARTING :
                                case RUNNING :
                                    break;
                                default :
                                    i_result.addMember("library", pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
                                    break;
                            }
                        }
                    }

                    i_result.closeObject();
                }

                i_result.closeArray();

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_GetUser extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetUser()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                final String i_id = p_request.getQueryParameter("id");
                if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");

                final pHTTPUserSession   i_session = m_data_server_handler_session.getUserSession(p_request);
                final pRegisteredUser    i_user    = (i_id.equals("null") || i_id.equals("undefined") ? i_session.getRegisteredUser() : m_data_server_handler_session.getUser(i_id));
                if (i_user != null)
                {
                    // Build the reply
                    pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                    String i_prop;
                    String i_value;

                    i_result.addArray("values");

                    i_result.addArrayValue("name");
                    i_result.addArrayValue(i_user.getName());

                    i_result.addArrayValue("fullname");
                    i_result.addArrayValue(i_user.getFullName());

                    // Properties the user may change, the password masked
                    for (String[] p_props : MUTABLE_PROPERTIES_USER)
                    {
                        for (String p_prop : p_props)
                        {
                            i_value = pString.valueOf(i_user.getValue(p_prop),null);
                            if (pString.isValid(i_value))
                            {
                                i_result.addArrayValue(p_prop);
                                i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
                            }
                        }
                    }

                    // Keep only notifications profiles beginning with "help-"
                    for (int i=0,i_len=p_request.getQueryParameterCount(); i<i_len; i++)
                    {
                        i_prop = p_request.getQueryParameterName(i);
                        if (i_prop.startsWith("help-"))
                        {
                            i_value = pString.valueOf(i_user.getValue(i_prop),null);
                            if (pString.isValid(i_value))
                            {
                                i_result.addArrayValue(i_prop);
                                i_result.addArrayValue(i_value);
                            }
                        }
                    }


                    // Read-only properties
                    for (String[] p_props : READONLY_PROPERTIES_USER)
                    {
                        for (String p_prop : p_props)
                        {
                            i_value = pString.valueOf(i_user.getValue(p_prop),null);
                            if (pString.isValid(i_value))
                            {
                                i_result.addArrayValue(p_prop);
                                i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
                            }
                        }
                    }


                    if (pMediaLibraryHTTPViewer.checkAdminRole(p_request) == null)
                    {
                        i_result.addArrayValue("admin");
                        i_result.addArrayValue("true");

                        for (String[] p_props : MUTABLE_PROPERTIES_ADMINUSER)
                        {
                            for (String p_prop : p_props)
                            {
                                i_value = pString.valueOf(i_user.getValue(p_prop),null);
                                if (pString.isValid(i_value))
                                {
                                    i_result.addArrayValue(p_prop);
                                    i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
                                }
                                else if (p_prop.equals("pHTTPUserSessionHandler.session.age.max"))
                                {
                                    i_result.addArrayValue(p_prop);
                                    i_result.addArrayValue("0");
                                }
                                else if (p_prop.equals("pHTTPUserSessionHandler.session.age.max.default"))
                                {
                                    i_result.addArrayValue(p_prop);
                                    i_result.addArrayValue("true");
                                }
                            }
                        }
                    }

                    i_result.closeArray();

                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "content-ratings", false)) i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);

                    i_result.addMember("country",VALUE_USER_COUNTRY);

                    return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());

                }

                return RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetUsers extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetUsers()
            {
            }

            private void add(pJSONObjectBuilder i_result, pRegisteredUser i_object)
            {
                i_result.addArrayObject();
                i_result.addMember("name",i_object.getName());
                i_result.addMember("fullname",i_object.getFullName());
                if (pBooleanUtil.convert(i_object.getValue("visible"))) i_result.addMember("visible",true);
                if (pBooleanUtil.convert(i_object.getValue("role.admin"))) i_result.addMember("role_admin",true);
                i_result.addMember("icon",i_object.getValue("icon"));
                i_result.addDateMember("last_connection",i_object.getValue(pHTTPUserSessionHandler.USER_PROP_CONNECTION_DATETIME));
                i_result.closeObject();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
                pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, i_manager, "application/json; charset=\"UTF-8\"");
                if (i_response != null) return i_response;

                // Build the reply
                pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");

                i_result.addArray("users");

                Object i_object;
                for (Object p_object : i_manager.getRegisteredObjects().getObjectList())
                {
                    i_object = p_object;
                    if (i_object instanceof pRegisteredUser && !pBooleanUtil.convert(((pRegisteredUser)i_object).getValue("readonly"),false)) add(i_result,(pRegisteredUser)i_object);
                }

                if (pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings"))) add(i_result,pDirectoryService.getUser());

                i_result.closeArray();

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toCharSequence());
            }
        }

        private static class pHTTPRequest_Handler_Action_GetSessions extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetSessions()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pSimpleList i_list = m_data_server_handler_session.getSessions();
                pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, (pHasLastModified)i_list, "application/json; charset=\"UTF-8\"");
                if (i_response != null) return i_response;

                // Build the reply
                pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                pHTTPUserSession   i_session;
                Object             i_object;
                Date               i_date;

                i_result.addArray("sessions");

                for (Object p_object : i_list.getObjectList())
                {
                    i_object = p_object;
                    if (!(i_object instanceof pHTTPUserSession)) continue;

                    i_session  = (pHTTPUserSession)i_object;
                    i_date     = (Date)i_session.getValue("connection.date");
                    if (i_date == null) continue;

                    i_result.addArrayObject();
                    i_result.addMember("id"		 , i_session.getID());
                    i_result.addMember("name"	 , i_session.getUsername());
                    i_result.addMember("fullname", i_session.getFullName());
                    i_result.addDateMember("expires"	 , i_session.getExpirationDate());
                    i_result.addDateMember("connected"	 , i_date);
                    i_result.addMember("address"		 , i_session.getValue("address"));
                    i_result.addMember("user_agent"		 , i_session.getValue("request.user-agent"));
                    i_result.addMember("devicetype"		 , i_session.getValue("devicetype"));
                    i_result.closeObject();
                }

                i_result.closeArray();

                return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toCharSequence());
            }
        }
    }

    private class pHTTPRequest_Handler_UpdateUser extends pAbstractHTTPRequestHandler {
        public pHTTPRequest_Handler_UpdateUser () {
            addHandler(new pHTTPResponseHandler() {

                public void setEnabled (boolean p_set) {					
                }

                public boolean isEnabled () {
                    return true;
                }

                @Override
                public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {					
                    if (pFramework.getDefaultInstance().getValue("folder.monitor") != null) {
                        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                        Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "view.purchase.xml", null);
                        p_response = new pHTTPMessage_Response(200, "OK");
                        p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
                        p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/html; charset=\"UTF-8\"");
                    }

                    return p_response;
                }
            });

            setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);				
        }

        @Override
        public pHTTPMessage_Response handle (pHTTPMessage_Request p_request) throws Throwable {
            pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
            if (i_reply != null)
                return i_reply;

            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            if (i_session == null)
                return null;

            if (i_session.getRegisteredUser() == null) // not a registered user
                return null;

            String i_user = p_request.getQueryParameter("user");
            if (i_user == null)
                return null;

            pRegisteredUser user = (i_user.equals("null") || i_user.equals("undefined") ? i_session.getRegisteredUser() : m_data_server_handler_session.getUser(i_user));
            if (user == null)
                return null;

            // other users may only be updated with administration rights
            if (user != i_session.getRegisteredUser() && !user.getName().equals(i_session.getRegisteredUser().getName())) {
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;
            }

            // update properties
            pRegisteredUser i_updater = i_session.getRegisteredUser();
            String i_trace_prefix = new StringBuilder(": User ").append(i_updater.getFullName()).append(" (").append(i_updater.getName()).append(") ").toString();

            try {
                for (String[] i_props : MUTABLE_PROPERTIES_USER)
                    for (String i_prop : i_props) {
                        String i_value = p_request.getBody_QueryParameter(i_prop, null);
                        if (i_value != null) {
                            if ((i_prop.equals("password") && !pBooleanUtil.convert(((pRegisteredObject) user).getValue("changepwd.enabled"), true)))
                                continue;

                            ((pRegisteredObject) user).putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value, i_trace_prefix);					
                        }
                    }

                // help properties
                int i_len = p_request.getBody_QueryParameterCount();
                for (int i = 0; i < i_len; ++ i) {
                    String i_prop = p_request.getBody_QueryParameterName(i);
                    if (i_prop.startsWith("help-")) {
                        String i_value = p_request.getBody_QueryParameter(i_prop, null);
                        if (i_value != null)
                            ((pRegisteredObject) user).putValue(i_prop, i_value, i_trace_prefix);				
                    }
                }

                // mutable properties that require administration
                if (pMediaLibraryHTTPViewer.checkAdminRole(p_request) == null) {
                    boolean i_reconnect = false; // note: reconnect required when parental control properties are updated
                    for (String[] i_props : MUTABLE_PROPERTIES_ADMINUSER)
                        for (String i_prop : i_props) {
                            String i_value = p_request.getBody_QueryParameter(i_prop, null);
                            if (i_value != null) {
                                ((pRegisteredObject) user).putValue(i_prop.equals("fullname") ? "display.name" : i_prop, i_value, i_trace_prefix);					
                                if (pString.equals(i_prop, pParentalControls.PROP_NAMES))
                                    i_reconnect = true;
                            }
                        }

                    if (i_reconnect) {
                        m_data_server_handler_session.deleteUserSession(p_request, (pRegisteredObject) user);							
                    }
                }
            }
            catch (IllegalArgumentException ex) {
                if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to update user", ex);

                if (ex.getMessage().toLowerCase().indexOf("invalid fullname") >= 0)
                    return new pHTTPMessage_Response(422, "Error: " + ex.getMessage());

                return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter");
            }

            return handle(p_request, pHTTPRequest_Handler.returnJSON(p_request, null));
        }
    }

    public final static pConfigBooleanProperty PROP_DLNA_ENABLED
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled",
            false, true, true, true, false, true));

    public final static pConfigProperty PROP_DLNA_HOSTNAME
        = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname",
            "", true, true, true, false, true));

    public final static pConfigBooleanProperty PROP_DLNA_AUTOSTART
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.autostart.enabled",
            false, true, true, true, false, true));

    /**
     * The default is the JVM user name followed by "'s Media Server". For example, user "sam"
     * gives "sam's Media Server". This name is used for all four JmDNS registrations.
     */
    public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name",
                                                                               System.getProperty("user.name")
                                                                                     .concat("'s Media Server"), true,
                                                                               false, true, false);

    /**
     * Convenience listing of all libraries folders, defaults to
     * {user.home}/Music/GMS-Library.
     */
    public static final pConfigProperty	PROP_LIBRARIES_OPEN			= new pConfigProperty("server.(${ID}).libraries.open",new String(new StringBuilder(System.getProperty("user.home")).append("/Music/GMS-Library")),true,false,true,false);

    /**
     * Convenience change log of recently used libraries folders.
     */
    public final static pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty(
        "server.(${ID}).libraries.recent", "", true, false, true, false);

    //================================
    private static final pConfigProperty PROP_TRAY_START_TEXT =
    //================================
    new pConfigProperty(
        "tray.(*).start.text",
        "Selridor Media Server starting...",
        true, false, false, false, false
    );

    //===============================
    private final static pConfigProperty PROP_TRAY_STOP_TEXT = new pConfigProperty(
        "tray.(*).stop.text", "Selridor Media Server "
            + "shutting down...", true, false, false, false, false);

    //===================================
    private static final pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS =
    //===================================
    new pConfigLongProperty(
        "tray.(*).stop.sleep.ms",
        2000L,
        0L,   				/* min */
        30000L,   			/* max */
        true,
        true,
        true,
        false
    );

    //================================
    private static final pConfigProperty PROP_TRAY_OPEN_TEXT =
    //================================
    new pConfigProperty(
        "tray.(open).text",
        "Open Selridor Media Server...",
        true, false, false, false, false
    );

    //================================
    private static final pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT =
    //================================
    new pConfigProperty(
        "tray.(open.https).text",
        "Open Selridor Media Server (on HTTPS)...",
        true, false, false, false, false
    );

    //================================
    private static final pConfigProperty PROP_TRAY_EXIT_TEXT =
    //================================
    new pConfigProperty(
        "tray.(exit).text",
        "Shutdown",
        true, false, false, false, false
    );

    /**
     * When set to true admin requests are only accepted from the loopback-address (e.g. 127.0.0.1).
     */
    public final static pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

    public final static String ID_PLAY_SESSION_CACHE = "pMediaLibraryHTTPViewer.cache.play_sessions";

    public final static String PNAME_GROUP_ID = "group";

    public static final String DEFAULT_PAGE_SIZE = "10000";

    public final static String OBJECT_PROVIDER_ID_SERVER_GETPROPERTIES
        = "pMediaLibraryHTTPViewer.object.provider.server.getproperties";

    public final static String OBJECT_PROVIDER_ID_SERVER_SETPROPERTIES
        = "pMediaLibraryHTTPViewer.object.provider.server.setproperties";

    final private static String[][] MUTABLE_PROPERTIES_USER = new String[][] { { "preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations" } };

    private static final String[][]		READONLY_PROPERTIES_USER	= {{"changepwd.enabled",
                                                                        "canDownload"}};

    private static final String[][]		MUTABLE_PROPERTIES_ADMINUSER = {pParentalControls.PROP_NAMES,
                                                                       {"pHTTPUserSessionHandler.session.age.max",
                                                                        "pHTTPUserSessionHandler.session.age.max.default",
                                                                        "visible",
                                                                        "visible_login",
                                                                        "role.admin",
                                                                        "role.readonly",
                                                                        "changepwd.enabled",
                                                                        "comments",
                                                                        "canDownload"
                                                                        }};

    /**
     * The default is 20 × 1024 × 1024 = 20,971,520 bytes. The lower bound is 1,048,576 bytes and
     * the upper bound is Integer.MAX_VALUE.
     */
    private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 20L * 1024L * 1024L,
            1L * 1024L * 1024L, (long) Integer.MAX_VALUE, true, true, true, false, false);


    /**
     * Defaults to 20 sessions and accepts values from 1 to Integer.MAX_VALUE.
     */
    private final static pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE = new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE, true, true, true, false, false);

    private static final pConfigProperty PROP_LOGFILE_ACCESS
        = new pConfigProperty("server.(${ID}).logfile.access",
            "/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true"
                + ":folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false,
            false);


    /**
     * Rolls at 4 * 1024 * 1024 = 4194304 bytes and keeps up to 10 files.
     */
    private final static pConfigProperty PROP_LOGFILE_USERS = new pConfigProperty("server.(${ID}).logfile.users", "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=" + (4 * 1024 * 1024) + ":maxfiles=10:rollnaming=standard", true, true, true, false, false);

    private static final pConfigProperty PROP_LOGFILE_DOWNLOADS
        = new pConfigProperty("server.(${ID}).logfile.downloads",
            "/logs/pMediaLibraryHTTPViewer-downloads.log:append=true:roll=true"
                + ":folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false,
            false);

    private final static pConfigProperty PROP_PAGE_HEADERS = new pConfigProperty(
        "server.(${ID}).page.headers",
        "content-security-policy|default-src 'self' *.youtube.com;"
          + " style-src 'self' 'unsafe-inline'; child-src blob:;"
          + " img-src * data:;"
          + " media-src * data: blob:;"
          + " script-src blob: 'self' 'unsafe-inline' *.youtube.com *.google.com "
            + "*.ytimg.com;"
          + " connect-src 'self'",
        true, true, true, false, false);

    private final static pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED
        = new pConfigBooleanProperty("server.(${ID}).page.headers.enabled", true, true, true, true, false, false);

    /**
     * The country defaults to "us" when the property is unset, and is lowercased so clients get a
     * stable form.
     */
    private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();

    public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = new String[] {
        "image/bmp", "image/gif", "image/jpeg", "image/png"};

    public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE
        = new pDefaultQueryParameters("type=img&format=jpg");

    //===================================================
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers =
    //===================================================
    new ArrayList<pMediaLibraryHTTPViewer>(1);

    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers
        = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();

    private static final Object m_lock = new Object();

    //============================================
    private static pHTTPServerObject m_server;

    private static int m_data_port_nossl;

    private static int m_data_port_ssl;

    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries
        = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);

    private static boolean m_init = false;

    private void createServer() throws Throwable {

        synchronized (m_lock) {

            if (m_server == null) {

                m_server = new pHTTPServerObject();
                m_server.setComponentProperties(getComponentProperties());
                m_server.setUserProperties(getUserProperties());

                pTraceImpl i_trace = new pTraceImpl();
                i_trace.setLevelTracing(false);
                i_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil
                        .getConfFolder().getAbsolutePath()
                        + getConfigHandler().getString(PROP_LOGFILE_ACCESS)));
                m_server.setTrace_Access(i_trace);

                m_server.addHandler(HTTP_HANDLER_SLASH);

                if (m_data_server_http_handlers != null) {
                    pAbstractHTTPRequestHandler i_handler;

                    i_handler = new pHTTPRequest_Handler_User();
                    m_data_server_http_handlers.addHandler("GET", "/user", i_handler);

                    i_handler = new pHTTPRequest_Handler_ViewDevice();
                    m_data_server_http_handlers.addHandler("GET", "/device", i_handler);

                    i_handler = new pHTTPRequest_Handler_UpdateUser();
                    m_data_server_http_handlers.addHandler("POST",
                            new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(
                                    "/user-update"), i_handler);
                }

                m_server.addHandler("GET", "/", m_data_handler_root);

                m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server.getServer());
                m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server.getServer());

                m_server.addHandler(m_data_server_http_global_handlers1);
                m_server.addHandler(m_data_server_http_global_handlers2);

                pHTTPRequestHandler_FileResponse i_handler_files = new pHTTPRequestHandler_FileResponse(
                        getTheaterHTMLView().getTemplateFolder(), "/resources/html/");
                i_handler_files.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());
                m_server.addHandler("GET",
                        new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                "/resources/html/", null),
                        i_handler_files);

                pRFC1123DateFormat i_format_date = new pRFC1123DateFormat();

                long i_year_ms = 365 * 24 * 60 * 60 * 1000L;
                long i_now = System.currentTimeMillis() - 2 * i_year_ms;

                i_handler_files = new pHTTPRequestHandler_FileResponse(
                        new File(getTheaterHTMLView().getTemplateFolder(), "images"),
                        "/resources/html/images/");
                i_handler_files.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),
                        "public,max-age=31536000,immutable");
                i_handler_files.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),
                        i_format_date.format(i_now));
                i_handler_files.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),
                        i_format_date.format(System.currentTimeMillis() + i_year_ms));
                m_server.addHandler("GET",
                        new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                "/resources/html/images/", null),
                        i_handler_files);

                pHTTPRequestHandler_ResourceResponse i_handler_res = new pHTTPRequest_Handler_TextResources(
                        pStringUtil.concat("/", VERSION, "/resources/html/"), this.getClass());
                i_handler_res.setTextOnly(true);
                i_handler_res.setResourcePrefix("resources/rose/en_us/");
                i_handler_res.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),
                        "public,max-age=31536000,immutable");
                i_handler_res.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_LAST_MODIFIED.toString(),
                        i_format_date.format(i_now));
                i_handler_res.setHeaderValue(200,
                        pHTTPMessage.LHEADER_NAME_EXPIRES.toString(),
                        i_format_date.format(System.currentTimeMillis() + i_year_ms));
                i_handler_res.setMemoryCache(true);

                String i_resource_folder = UARG_HTTP_RESOURCE_HOME.getValue();
                if (pString.isValid(i_resource_folder)) {
                    i_handler_files = new pHTTPRequest_Handler_TextFileResources(
                            new File(i_resource_folder),
                            pStringUtil.concat("/", VERSION, "/resources/html/"));
                    i_handler_files.setHeaderValue(200, "X-Content-Type-Options",
                            "nosniff");
                    String i_prefix = pStringUtil.concat("/", VERSION, "/resources/html/");
                    for (String i_ext : STATIC_EXTS) {
                        m_server.addHandler("GET",
                                new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                        i_prefix, i_ext),
                                i_handler_files);
                    }
                } else {
                    String i_prefix = pStringUtil.concat("/", VERSION, "/resources/html/");
                    for (String i_ext : STATIC_EXTS) {
                        m_server.addHandler("GET",
                                new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                        i_prefix, i_ext),
                                i_handler_res);
                    }
                }

                File i_jar = pReflect.getJARFile(pFramework.class);
                if (i_jar != null) {
                    i_handler_files = new pHTTPRequestHandler_FileResponse(
                            i_jar.getParentFile(), "/licenses/");
                    m_server.addHandler("GET",
                            new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                    "/licenses/", ".txt"),
                            i_handler_files);
                    m_server.addHandler("GET",
                            new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
                                    "/licenses/", ".html"),
                            i_handler_files);
                }

                pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter_login = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(
                        "/login");
                m_data_server_http_global_handlers2.addHandler("POST", i_filter_login,
                        m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET", i_filter_login,
                        m_data_server_handler_session);
                m_data_server_http_global_handlers2.addHandler("GET",
                        new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/logout"),
                        m_data_server_handler_session);

                pHTTPServerUtil.addFAVICON(m_server.getServer(), this.getClass(),
                        "resources/favicon.png");

                for (String i_icon : new String[] { "/favicon.png", "/favicon2.png" }) {
                    pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
                            "image/png", this.getClass(), "resources".concat(i_icon));
                    m_server.getServer().addHandler("GET", i_icon, i_handler);
                    m_server.getServer().addHandler("HEAD", i_icon, i_handler);
                }

                for (String i_icon : new String[] { "/favicon2.jpg" }) {
                    pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
                            "image/jpg", this.getClass(), "resources".concat(i_icon));
                    m_server.getServer().addHandler("GET", i_icon, i_handler);
                    m_server.getServer().addHandler("HEAD", i_icon, i_handler);
                }

                pHTTPRequestHandler_ResourceResponse i_handler = new pHTTPRequestHandler_ResourceResponse(
                        "text/json", this.getClass(), "resources/manifest.json");
                m_server.getServer().addHandler("GET", "/manifest.json", i_handler);
                m_server.getServer().addHandler("HEAD", "/manifest.json", i_handler);

                i_handler = new pHTTPRequestHandler_ResourceResponse("text/plain",
                        this.getClass(), "resources/robots.txt");
                m_server.getServer().addHandler("GET", "/robots.txt", i_handler);
                m_server.getServer().addHandler("HEAD", "/robots.txt", i_handler);

                if (getConfigHandler().getBoolean(PROP_JMDNS_AUTOSTART)) {
                    m_data_jmdns.start();
                }

                if (pBooleanUtil
                        .convert(System.getProperty("server.ui.show.dlna.settings"))) {
                    if (getConfigHandler().getBoolean(PROP_DLNA_AUTOSTART)) {
                        m_data_dlna.start();
                    }
                }
            }
        }
    }

    private void createLibraryHandler() throws Throwable {
        if (m_data_server_http_handlers == null) {
            m_data_server_http_handlers = new pHTTPMessageHandler();
            m_data_server_http_handlers.setName("HTTP Viewer");

            synchronized (m_lock) {
                if (m_data_server_handler_session == null) {
                    m_data_server_handler_session = new pHTTPRequest_Handler_UserSession(
                            this);
                    m_data_server_handler_session.storeUserSession(
                            pDirectoryService.m_data_session);
                    m_data_server_handler_session.addHandler(new pHTTPRequestHandler_Play_User_Session());

                    pDefaultManagerView.addRuntimeList(m_server.getManagerView(),
                            pUUIDUtil.toString(UUID.randomUUID()),
                            m_data_server_handler_session);
                }
            }

            m_data_server_http_handlers.addInternalHandler(m_data_server_handler_session);

            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers);
        }
        if (m_data_server_http_handlers2 == null) {
            m_data_server_http_handlers2 = new pHTTPMessageHandler();
            m_data_server_http_handlers2.setName("HTTP Player");
            m_data_server_handler_server = new pHTTPRequest_Handler_Server(this);
            m_data_server_handler_server.addHandler(m_handler_errors);

            m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers2);
        }

    }

    private synchronized void open(File p_folder) {

        pNode_MediaLibrary i_node;

        synchronized (m_libraries) {

            i_node = m_libraries.get(p_folder);
            if (i_node != null) {
                switch (i_node.getStatus()) {
                    case FAILED:
                    case STOPPED:
                    case RUNNING: {
                        break;
                    }
                    default: {
                        return;
                    }
                }
            } else {
                m_libraries.put(p_folder, i_node = new pNode_MediaLibrary(p_folder));
            }
        }

        try {
            synchronized (m_libraries) {
                i_node.setStatus(pStateHandler.STATE.STARTING);
                m_libraries.updated();
            }

            pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(
                    getConfigHandler().getString(PROP_LIBRARIES_RECENT), '|');
            if (!i_recents.contains(p_folder.getAbsolutePath())) {
                while (i_recents.size() > 15) {
                    i_recents.remove(0);
                }
                i_recents.add(p_folder.getAbsolutePath());
                getConfigHandler().setString(PROP_LIBRARIES_RECENT,
                        pStringList.toString(i_recents, "|", false));
            }

            pMediaLibrary i_library = pMediaLibrary.openLibrary(p_folder, this, true);
            i_node.setMediaLibrary(i_library);
            m_libraries.updated();

            openImpl(i_library);

            synchronized (m_libraries) {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
                m_libraries.updated();
            }
        }
        catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer",
                        "Failed to open library: ", p_folder.getAbsolutePath(), ex);
            }

            synchronized (m_libraries) {
                i_node.setStatus(pStateHandler.STATE.FAILED);
                m_libraries.updated();
            }
        }

        initForReboot();
    }

    private void initForReboot() {
        synchronized (m_libraries) {
            if (!m_init) {
                m_init = true;

                Properties i_props = pFramework.getDefaultInstance().getRebootProperties();
                if (i_props != null) {
                    int i = 0;
                    String i_folder;
                    while (pString.isValid(
                            i_folder = i_props.getProperty("media-library" + (i++)))) {
                        new pMediaLibraryHTTPViewer(new File(i_folder));
                    }
                }
            }
        }
    }

    private synchronized void open(pMediaLibrary p_library) {
        File p_folder = p_library.getFolder();

        synchronized (m_libraries) {
            pNode_MediaLibrary i_node = m_libraries.get(p_folder);
            if (i_node != null) {
                switch (i_node.getStatus()) {
                    case FAILED:
                    case RUNNING: {
                        break;
                    }
                    default: {
                        return;
                    }

                }
            } else {
                m_libraries.put(p_folder, i_node = new pNode_MediaLibrary(p_folder));
                i_node.setMediaLibrary(p_library);
            }
        }

        try {
            synchronized (m_libraries) {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.STARTING);
            }

            pMediaLibrary i_library = pMediaLibrary.openLibrary(p_library, this, true);
            openImpl(i_library);

            synchronized (m_libraries) {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.RUNNING);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();

            synchronized (m_libraries) {
                m_libraries.get(p_folder).setStatus(pStateHandler.STATE.FAILED);
            }
        }

        initForReboot();
    }

    private static synchronized pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases getHandler_Files() {
        if (m_data_handler_files == null) {
            try {
                m_data_handler_files = new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(
                        pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW.getRoot(), "/files/");
            }
            catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer",
                            "Failed to get root file: ", ex);
                }
                m_data_handler_files = new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(
                        new File("/"), "/files/");
            }

            m_data_handler_files.setAllowAnyFile(true);
            m_data_handler_files.addAccessRights(Pattern.compile(".*"),
                    pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER);
            m_data_handler_files
                    .setFileBrowser(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW);
            m_data_handler_files.setIgnoreIfModifiedSince(true);
        }
        return m_data_handler_files;
    }

    /**
     * File resources whose string variables are resolved from the resource properties.
     */
    private static class pHTTPRequest_Handler_TextFileResources extends pHTTPRequestHandler_FileResponse_Resource_Files {
        private pStringResolver_Properties m_data_resolver;

        public pHTTPRequest_Handler_TextFileResources(File p_file, String p_uri_prefix) {
            super(p_file, p_uri_prefix);

            pProperties i_resources = pTheaterView.getProperties("en_us",
                    "include/resources.properties");
            m_data_resolver = new pStringResolver_Properties(i_resources);
            m_data_resolver.setEscape(false);
        }
    }

    private static class pHTTPRequest_Handler_TextResources extends pHTTPRequestHandler_ResourceResponse {
        private pStringResolver_Properties m_data_resolver;

        public pHTTPRequest_Handler_TextResources(String p_uri_prefix, Class<?> p_class) {
            super(p_uri_prefix, p_class);

            pProperties i_resources = pTheaterView.getProperties("en_us",
                    "include/resources.properties");
            m_data_resolver = new pStringResolver_Properties(i_resources);
            m_data_resolver.setEscape(false);
        }
    }

    /**
     * Maps each library to its file-resource handler, which is passed on when building thumbnail
     * URLs.
     */
    private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases> m_server_libraries_file_resources
        = new HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases>(1);

    private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries
        = new pSmallHashMap_IntValues<pMediaLibrary>();

    private static ArrayList<pMediaLibrary> m_server_libraries_ready
        = new ArrayList<pMediaLibrary>(1);

    private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler(
        pMediaLibraryHTTPViewer.class);

    private pHTTPMessageHandler m_data_server_http_handlers;

    private pHTTPMessageHandler m_data_server_http_handlers2;

    private static pHTTPMessageHandler m_data_server_http_global_handlers1
        = new pHTTPMessageHandler("*", "Library Handler");

    private static pHTTPMessageHandler m_data_server_http_global_handlers2
        = new pHTTPMessageHandler("*", "DLNA Handler");

    /**
     * Must be set before play is called, since both play methods dereference it.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session = null;

    private class pHTTPRequest_Handler_User extends pAbstractHTTPRequestHandler
    {
        public pHTTPRequest_Handler_User()
        {
            addHandler(new pHTTPResponseHandler()
            {
                public void setEnabled(boolean p_set)
                {
                }

                public boolean isEnabled()
                {
                    return(true);
                }

                @Override
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response)
                {
                    // The purchase view replaces the response only when "folder.monitor" is set.
                    // Otherwise the response passes through unchanged.
                    if(pFramework.getDefaultInstance().getValue("folder.monitor") != null)
                    {
                        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                        Object i_text = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), "view.purchase.xml", null);

                        p_response = new pHTTPMessage_Response(200, "OK");
                        p_response.setContent(pByteUtil.getBytes(i_text, pUseEncoding.CHARSET_UTF_8));
                        p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "text/html; charset=\"UTF-8\"");
                    }
                    return(p_response);
                }
            });
            // Vary is set only on 200 responses.
            setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            // Without a session nothing is built and null is returned.
            if(i_session == null)
            {
                return(null);
            }

            List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);

            HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();

            String i_user = p_request.getQueryParameter("user");

            if(i_user != null)
            {
                pRegisteredUser user = m_data_server_handler_session.getUser(i_user);

                // An unknown user name yields null, with no page built.
                if(user == null)
                {
                    return(null);
                }

                // The admin role is required whenever a user is named, even if it is the caller's
                // own name.
                pHTTPMessage_Response i_reply = checkAdminRole(p_request);

                if(i_reply != null)
                {
                    return(i_reply);
                }

                // Another user's page gets the management flags and library keys. For the caller's
                // own name the session is used instead.
                if(pString.equals(user.getName(), i_session.getUsername()) == false)
                {
                    i_vars.put("user", user);
                    i_vars.put("action.manage", true);
                    i_vars.put("action.manage.user", true);
                    i_vars.put("libraries", m_server_libraries.keyList());
                }
                else
                {
                    i_vars.put("user", i_session);
                }
            }
            else
            {
                i_vars.put("user", m_data_server_handler_session.getUserSession(p_request));
            }

            // The map is appended after the variables from getVariables. That list must be an
            // ArrayList for the unchecked cast below.
            i_vars.put("user-page", true);

            ((ArrayList<HashMap<CharSequence, Object>>)i_varss).add(i_vars);

            Object i_view = getTheaterHTMLView().createXmlView(p_request, m_data_server_handler_session.getUserSession(p_request), getMediaLibrary(), (pSimpleList) null, "user", i_varss);

            // The text page goes through the no-cache handler, then through handle(request,
            // response) of the base class.
            return(handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0))));
        }
    }

    static class pHTTPRequest_Handler_UserSession extends pHTTPUserSessionHandler
    {
        private File m_file_backup;

        public pHTTPRequest_Handler_UserSession(pMediaLibraryHTTPViewer p_viewer)
        {
            super("0", "Media Library HTTP Viewer: User Sessions");

            // The session cap comes from PROP_USER_SESSIONS_MAXSIZE.
            setMaxSize(p_viewer.getConfigHandler().getInteger(PROP_USER_SESSIONS_MAXSIZE));

            setComponentProperties(p_viewer.getComponentProperties());
            setUserProperties(p_viewer.getUserProperties());

            // The backup copy sits outside the config folder, in ".backup/gmsdata.cfg" under its
            // parent, so it is kept apart from the live configuration.
            m_file_backup = new File(pConfigUtil.getConfFolder().getParentFile(), ".backup/gmsdata.cfg");

            pRegisteredUserManager i_mgr = this.getRegisteredUserManager();

            pFilePersistentProperties i_props = pFilePersistentProperties.open("tv.selridor.fwrk.media.library.pRegisteredUserManager", i_mgr);
            // The backup file is set before loading, so it is already in place when the options
            // are read.
            i_props.setBackupFile(m_file_backup);
            i_props.loadOptions();
            // Writes the options just loaded to the backup file, so the backup matches the state
            // at startup.
            pFilePersistentProperties.saveOptions(i_props, m_file_backup, null);

            pDirectoryService.getUser().setComponentProperties(p_viewer.getComponentProperties());
            pDirectoryService.getUser().setUserProperties(i_props);
            i_mgr.setUserProperties(i_props);

            // The admin password is replaced by a random value
            try
            {
                // This runs after loadOptions, so a stored admin password never outlives a
                // restart. Any exception is swallowed so construction still completes.
                i_mgr.getRegisteredObject("admin").putValue("password", pConfigPasswordProperty.mangle(pUUIDUtil.toString(UUID.randomUUID())));
            } catch(Exception e) {}

            try
            {
                pTraceImpl i_trace = new pTraceImpl();
                i_trace.setLevelTracing(false);

                // This is plain string concatenation, so the property must start with a separator,
                // as the default "/logs/..." does. If anything fails here, no access trace is set
                // and the handler still builds.
                i_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + getConfigHandler().getString(PROP_LOGFILE_USERS)));

                getRegisteredUserManager().setTrace_Access(i_trace);
            }
            catch(Exception e) {}
        }

        protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user)
        {
            // A missing "visible" value counts as true, so such a user is not locked.
            boolean i_locked = pBooleanUtil.convert(p_user.getValue("visible"), true) == false;

            return(i_locked);
        }

        protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean i_unauthorised, boolean i_expired, boolean p_locked)
        {
            ArrayList<HashMap<CharSequence, Object>> i_vars = new ArrayList<HashMap<CharSequence, Object>>();
            HashMap<CharSequence, Object> i_varss = new HashMap<CharSequence, Object>();

            String i_host = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST);

            // The port is stripped, e.g. "media.local:8080" becomes "media.local". The secure port
            // is then appended, giving "media.local:8443" for a secure port of 8443.
            if(i_host.indexOf(':') > 0)
            {
                i_host = i_host.substring(0, i_host.indexOf(':'));
            }

            i_varss.put("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
            i_varss.put("request.ssl.host", pStringUtil.concat(i_host, ":", pHTTPServerUtil.getSecurePort(p_request.getHTTPServerConnection().getHTTPServer())));

            i_varss.put("path", p_url);
            i_varss.put("path-urlencoded", pURLEncoder.encode(p_url, pUseEncoding.CHARSET_UTF_8));
            List<Object> i_users = getRegisteredUserManager().getRegisteredObjects().getObjectList(pHasFullNameUtil.COMPARATOR_ASCENDING);
            i_varss.put("users", i_users);
            i_varss.put("users.count", i_users.size());
            if(i_unauthorised)
            {
                i_varss.put("error.unauthorized", true);
            }
            if(i_expired)
            {
                i_varss.put("error.expired", true);
            }
            if(p_locked)
            {
                i_varss.put("error.locked", true);
            }
            // Preferred languages are passed as one comma-separated string.
            i_varss.put("preferred_langs", pString.format(pMediaLibraryHTTPViewer.getPreferredLangs(), ","));
            i_varss.put("VERSION", VERSION);
            i_varss.put("VERSION_TEXT", VERSION_TEXT);
            i_varss.put("server.name", DEFAULT_CONFIG.getString(PROP_SERVER_NAME));

            i_vars.add(i_varss);

            // Needs at least one registered main viewer. With an empty list, get(0) throws
            // IndexOutOfBoundsException.
            return(m_data_main_viewers.get(0).getTheaterHTMLView().createXmlView(p_request, (pHTTPUserSession) null, (pMediaLibrary) null, (Collection) null, "login", i_vars).toString());
        }

        protected void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
        {
            pMediaLibraryHTTPViewer.onDeleteUserSession(p_request, p_session);
        }

        protected void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session)
        {
            pMediaLibraryHTTPViewer.onCreateUserSession(p_request, p_session);
        }

        protected void deleteUserSession(pHTTPMessage_Request p_request, pRegisteredObject p_user)
        {
            // Removes every session held under this user's name, not only the current one.
            for(pHTTPUserSession i_session : this.getSessionsByName(p_user.getName()))
            {
                deleteSessionByID(p_request, i_session.getID());
            }
        }

        public void storeUserSession(pHTTPUserSession p_session)
        {
            storeSession(p_session);
        }

        public pRegisteredUser getUser(String p_username)
        {
            pRegisteredUser i_object_user = (pRegisteredUser) getRegisteredUserManager().getRegisteredObject(p_username);

            // The registered-user manager is searched first. The directory service user is used
            // only when the name is missing there and matches exactly.
            if(i_object_user == null && pDirectoryService.getUser().getName().equals(p_username))
            {
                i_object_user = pDirectoryService.getUser();
            }
            return(i_object_user);
        }
    }


    //WEB SERVER TYPES
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
        private String m_id;

        private String m_prefix;

        private String m_prefix_withid;

        private pHTTPMessage_Response handleMediaDocumentGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id)
            throws Throwable
        {
            switch (i_id)
            {
            case "name:": 
                break;
            default: 
                if ((pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) && (pHTTPMessage_RequestUtil.getString(p_request, "convert-to-mp4", null) == null)) {
                    return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
                }
                pMediaLibrary.pMediaDocumentGroup i_group = null;
                if (i_id.startsWith("name:"))
                {
                    String i_name = null;
                    // "name:x" takes the group name from the "name" query parameter
                    switch (i_id)
                    {
                    default: 
                        i_name = i_id.substring("name:".length());
                        break;
                    case "name:x": 
                        i_name = p_request.getQueryParameter("name");
                    }
                    pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, "");
                    i_group = getMediaLibrary().getMediaDocumentGroup(m_id, i_key);
                    if (i_group == null)
                    {
                        String i_username = p_request.getQueryParameter("user");
                        if (pString.isValid(i_username))
                        {
                            pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
                            if (i_key.getName().equals("Access"))
                            {
                                i_filter.createDocumentList();
                                i_group = i_filter.getDocumentList();
                            }
                            if (i_group == null)
                            {
                                pFilter_Deny i_dfilter = getMediaLibrary().getFilterDeny(i_username);
                                if (i_key.getName().equals("Deny"))
                                {
                                    i_dfilter.createDocumentList();
                                    i_group = i_dfilter.getDocumentList();
                                }
                            }
                            if (i_group == null) {
                                switch (i_name)
                                {
                                case "Recently Played": 
                                    pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                                    if ((i_olist instanceof pPlaylists_Default))
                                    {
                                        i_group = ((pPlaylists_Default)i_olist).getRecentlyPlayed(i_username);
                                        break;
                                    }
                                    break;
                                }
                            }
                            if (i_group == null) {
                                switch (i_name)
                                {
                                case "Continue Watching": 
                                    pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                                    if ((i_olist instanceof pPlaylists_Default))
                                    {
                                        i_group = ((pPlaylists_Default)i_olist).getContinueWatching(i_username);
                                        break;
                                    }
                                    break;
                                }
                            }
                            if (i_group == null) {
                                switch (i_name)
                                {
                                case "Recommended": 
                                    pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                                    if ((i_olist instanceof pPlaylists_Default))
                                    {
                                        i_group = ((pPlaylists_Default)i_olist).getRecommended(i_username);
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (i_group != null)
                    {
                        String i_start = p_request.getQueryParameter("start");
                        if (pString.isValid(i_start)) {
                            return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?start=", i_start)).handle(p_request);
                        }
                        return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?", p_request.getQuery())).handle(p_request);
                    }
                }
                else if (i_id.equals("search"))
                {
                    String i_artist = p_request.getQueryParameter("artist", "");
                    String i_name = p_request.getQueryParameter("name");
                    if (pString.isValid(i_name))
                    {
                        i_group = getMediaLibrary().getMediaDocumentGroup(m_id, new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, i_artist.equals("Season ") ? "" : i_artist));
                        if (i_group != null)
                        {
                            String i_start = p_request.getQueryParameter("start");
                            if (pString.isValid(i_start)) {
                                return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?start=", i_start)).handle(p_request);
                            }
                            return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/")).handle(p_request);
                        }
                    }
                }
                else
                {
                    i_group = getMediaLibrary().getMediaDocumentGroupByID(m_id, i_id);
                }
                if (i_group != null) {
                    return handle(p_request, i_session, i_group);
                }
                break;
            }
            return null;
        }

        private pHTTPMessage_Response handleNames(pHTTPMessage_Request p_request, pHTTPUserSession i_session)
            throws Throwable
        {
            Object i_cached = null;
            pHTTPCachedObject i_key = new pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));
            pObjectCache i_cache = getCache(p_request);
            i_cached = i_cache.get(i_key);
            if ((i_cached == null) || (i_cached == pObject.NULL))
            {
                StringBuilder i_result = new StringBuilder("while(1);");
                i_result.append("{\"library_id\":\"");
                i_result.append(getMediaLibrary().getID());
                i_result.append("\",\"reply\":[");
                int i = 0;
                Object[] i_objs = getMediaLibrary().getList(m_id).getObjectList();
                String i_f = p_request.getQueryParameter("f");
                Object[] i_array = i_objs;
                int i_length = i_objs.length;
                for (int i1 = 0; i1 < i_length; i1++)
                {
                    Object i_object = i_array[i1];
                    String i_name = null;
                    if (pString.isValid(i_f))
                    {
                        i_name = pStringProviders.getDefaultInstance(i_f, false).toString(i_object);
                    }
                    else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
                    {
                        i_name = ((pMediaLibrary.pMediaDocumentGroup)i_object).getName();
                    }
                    else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                    {
                        i_name = ((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getName();
                    }
                    if (i_name != null)
                    {
                        if (i > 0) {
                            i_result.append(',');
                        }
                        i_result.append('"');
                        pJSON.appendJSON(i_result, i_name);
                        i_result.append('"');
                        i++;
                    }
                }
                i_result.append(']');
                if (m_id.endsWith(".tags"))
                {
                    i_result.append(",\"genre\":[");
                    i = 0;
                    i_array = i_objs;
                    i_length = i_objs.length;
                    for (int i1 = 0; i1 < i_length; i1++)
                    {
                        Object i_object = i_array[i1];
                        String i_name = null;
                        if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
                        {
                            i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
                        }
                        else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                        {
                            i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
                        }
                        if (i > 0) {
                            i_result.append(',');
                        }
                        if (i_name != null)
                        {
                            i_result.append('"');
                            pJSON.appendJSON(i_result, i_name);
                            i_result.append('"');
                        }
                        else
                        {
                            i_result.append("null");
                        }
                        i++;
                    }
                    i_result.append(']');

                    i_result.append(",\"description\":[");
                    i = 0;
                    i_array = i_objs;
                    i_length = i_objs.length;
                    for (int i1 = 0; i1 < i_length; i1++)
                    {
                        Object i_object = i_array[i1];
                        String i_name = null;
                        if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
                        {
                            i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
                        }
                        else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                        {
                            i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
                        }
                        if (i > 0) {
                            i_result.append(',');
                        }
                        if (i_name != null)
                        {
                            i_result.append('"');
                            pJSON.appendJSON(i_result, i_name);
                            i_result.append('"');
                        }
                        else
                        {
                            i_result.append("null");
                        }
                        i++;
                    }
                    i_result.append(']');
                }
                i_result.append('}');
                i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_result.toString(), System.currentTimeMillis()), i_result.length());
            }
            return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private void handleListObjectGenres(StringBuilder i_result, Object[] i_objects)
        {
            int i = 0;
            Object[] i_array = i_objects;
            int i_length = i_objects.length;
            for (int i_index = 0; i_index < i_length; i_index++)
            {
                Object i_object = i_array[i_index];
                String i_name = null;
                if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
                {
                    i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
                }
                else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                {
                    i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
                }
                if (i > 0) {
                    i_result.append(',');
                }
                if (i_name != null)
                {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('"');
                }
                else
                {
                    i_result.append("null");
                }
                i++;
            }
        }

        private void handleListObjectDescriptions(StringBuilder i_result, Object[] i_objects)
        {
            int i = 0;
            Object[] i_array = i_objects;
            int i_length = i_objects.length;
            for (int i_index = 0; i_index < i_length; i_index++)
            {
                Object i_object = i_array[i_index];
                String i_name = null;
                if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
                {
                    i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
                }
                else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
                {
                    i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
                }
                if (i > 0) {
                    i_result.append(',');
                }
                if (i_name != null)
                {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_name);
                    i_result.append('"');
                }
                else
                {
                    i_result.append("null");
                }
                i++;
            }
        }

        private void handleListObjectNames(StringBuilder i_result, Object[] i_objects)
        {
            int i = 0;
            Object[] i_array = i_objects;
            int i_length = i_objects.length;
            for (int i_index = 0; i_index < i_length; i_index++)
            {
                Object i_object = i_array[i_index];
                if ((i_object instanceof pMediaLibrary.pMediaLibrary_Object))
                {
                    if (i > 0) {
                        i_result.append(',');
                    }
                    i_result.append('"');
                    pJSON.appendJSON(i_result, ((pMediaLibrary.pMediaLibrary_Object)i_object).getName());
                    i_result.append('"');
                    i++;
                }
            }
        }

        private Class<?> m_data_class;

        private pHTTPRequest_Handler_Play m_handler_play;

        public pHTTPRequest_Handler_View(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library, String p_id, pHTTPRequest_Handler_Play p_play, Class<?> p_class)
        {
            super(p_view, p_library);
            m_id = p_id;
            m_data_class = p_class;
            m_prefix = p_url_prefix;
            // Example: prefix "/lib/" and ID "movies" give "/lib/movies/". handleImpl tells the
            // library page (m_prefix), the list (m_prefix_withid) and single items (longer paths)
            // apart by these two strings.
            m_prefix_withid = m_prefix + p_id + "/";
            m_handler_play = p_play;

            // Preflight handler: it replies 204 only to OPTIONS or POST requests that carry both
            // Access-Control-Request-Method and Origin. It echoes the requested headers and method
            // back. Any other request gets null and goes on to the other handlers.
            addHandler(new pAbstractHTTPRequestHandler(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.this,"allow-origin")
            {
                @Override
                protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
                {
                    return p_request.isMethod("OPTIONS","POST") && p_request.getHeaderValue("Access-Control-Request-Method") != null && p_request.getHeaderValue("Origin") != null
                            ?
                            new pHTTPMessage_Response(204,"No Content")
                            .addHeaderEntry("access-control-allow-origin","*")
                            .addHeaderEntry("access-control-allow-headers",p_request.getHeaderValue("Access-Control-Request-Headers"))
                            .addHeaderEntry("access-control-allow-methods",p_request.getHeaderValue("Access-Control-Request-Method"))
                            .addHeaderEntry("access-control-max-age",14 * 24 * 60 * 60 * 1000)
                            :
                            null;
                }
            });
        }

        @Override
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
        {
            String i_path = p_request.getPath();

            // m_data_server_handler_session is used without a null check, so it must be assigned
            // before any request reaches this handler.
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            if (i_path.equals(m_prefix))
            {
                pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
                if (i_response != null) return i_response;

                Object i_cached = null;
                pHTTPCachedObject i_key = new pHTTPCachedObject_Library(p_request, getMediaLibrary());
                pObjectCache i_cache = getCache(p_request);

                // pObject.NULL in the cache counts as a miss, the same as no entry, so the page is
                // rebuilt.
                if ((i_cached = i_cache.get(i_key)) == null || i_cached == pObject.NULL)
                {
                    Object i_text = getTheaterHTMLView().createXmlView(p_request,
                                                                                   i_session,
                                                                                   getMediaLibrary(),
                                                                                   (pSimpleList)null,
                                                                                   (String)null,
                                                                                   getVariables(p_request));
                    // The page is cached as a ready text response, weighted by its length in
                    // characters. The timestamp is the time the page was built.
                    i_cache.put(i_key
                                        ,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis())
                                        ,i_text.toString().length());
                }

                // Each request is served through the cached handler, so the stored page is built
                // once and only the response is produced per request.
                return ((pHTTPRequestHandler)i_cached).handle(p_request);
            }
            if (i_path.equals(m_prefix_withid)) return handleList(p_request,i_session);

            if (i_path.startsWith(m_prefix_withid))
            {
                // Path split example: with m_prefix_withid "/lib/movies/" and path
                // "/lib/movies/42/file.m3u8", i_id is "42" and i_other is "file.m3u8". With no
                // further slash, i_id takes the rest of the path and i_other stays null. indexOf
                // starts at i_start, so a hit is always above zero and "> 0" means found.
                int i_start = m_prefix_withid.length();
                int i_pos = i_path.indexOf('/',i_start);
                String i_id = (i_pos > 0 ? i_path.substring(i_start,i_pos) : i_path.substring(i_start));
                String i_other = (i_pos > 0 ? pString.selectValid(i_path,i_pos+1, i_path.length()) : null);
                // The blocks guarded by this same condition run in this order: search,
                // group-group, group, then document or playback. Each returns only when it has a
                // reply, so the order sets which meaning of an ID wins.
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    if (i_id.equals("search"))
                    {
                        // Without non-empty text, "search" is not handled here and falls through
                        // as an ordinary ID.
                        String i_text = p_request.getQueryParameter("text");
                        if (pString.isValid(i_text))
                        {
                            pString.pTextMatch i_m = new pString.pTextMatch(i_text,true);
                            i_m.setSameCount(true);
                            i_m.setSameWords(true);
                            i_m.setPartial(true);
                            pSimpleList i_results = getMediaLibrary().search(i_m);

                            // Reply shape: {"library_id":"<id>","reply":[<items>]}.
                            StringBuilder i_result = new StringBuilder("{\"library_id\":\"");
                            i_result.append(getMediaLibrary().getID());
                            i_result.append("\",\"reply\":[");

                            int i = 0;
                            Object[] i_objects = i_results.getObjectList();
                            int i_max = -1;
                            // A missing or non-numeric "max" becomes -1, and any value of zero or
                            // less means no limit.
                            try { i_max = Integer.parseInt(p_request.getQueryParameter("max","-1"),10); } catch (NumberFormatException e) {};
                            List<? extends Map<CharSequence, Object>> i_variables = getVariables(p_request);
                            for (Object i_object : i_objects)
                            {
                                if (i_object instanceof pMediaLibrary.pMediaLibrary_Object)
                                {
                                    // Objects the session's filter rejects are skipped and do not
                                    // count toward max.
                                    if (pTheaterView.getFilter(i_session, getMediaLibrary()).accept(i_object))
                                    {
                                        // A comma is written only between emitted items.
                                        if (i > 0) i_result.append(',');

                                        i_result.append(toJSON(p_request,(pMediaLibrary.pMediaLibrary_Object) i_object,i_variables));
                                        i += 1;

                                        if (i_max > 0 && i == i_max) break;
                                    }
                                }
                            }

                            i_result.append("]}");
                            return returnJSON(p_request,i_result.toString());
                        }
                    }
                }
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // equals on the class means only views built for exactly this data class take
                    // this branch. Subclasses do not match.
                    if (m_data_class.equals(pMediaLibrary.pMediaDocumentGroupGroup.class))
                    {
                        pHTTPMessage_Response i_reply = handleMediaDocumentGroupGroup(p_request, i_session, i_id);
                        if (i_reply != null) return i_reply;
                    }
                }
                // process actions for grouping
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    if (m_data_class.equals(pMediaLibrary.pMediaDocumentGroup.class))
                    {
                        pHTTPMessage_Response i_reply = handleMediaDocumentGroup(p_request, i_session, i_id);
                        if (i_reply != null) return i_reply;
                    }
                }
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // A known playback session takes the whole request to the play handler before
                    // any lookup by ID. An unknown session ID falls through to the normal document
                    // lookup.
                    String i_playback_session_id = p_request.getHeaderValue("x-playback-session-id");
                    if (pString.isValid(i_playback_session_id))
                    {
                        pMediaLibrary.pMediaDocument i_doc = m_handler_play.getMediaDocument(p_request,i_playback_session_id);
                        if (i_doc != null)
                        {
                            return m_handler_play.handleImpl(p_request);
                        }
                    }
                    pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID(m_id,i_id);
                    if (i_doc != null)
                    {
                        return handle(p_request, i_session, i_doc);
                    }
                    // status=true is answered only when no document has this ID.
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                    {
                        return handleTaskStatus(p_request,getMediaLibrary());
                    }
                }
                // The redirect is built on m_prefix, not m_prefix_withid. Example: prefix "/lib/"
                // and play session "s1" give "/lib/play/s1/play.mp3".
                if (pString.equals(i_other,"play.mp3"))
                {
                    pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID(m_id, i_id);
                    if (i_doc != null)
                    {
                        pHTTPRequest_Handler_Play.pPlaySession i_psession = pHTTPRequest_Handler_Play.createPlaySession(p_request,null, i_doc,i_session);
                        if (i_id != null) return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix,"play/",i_psession.getID(),"/play.mp3")).handle(p_request);
                        return null;
                    }
                }
            }

        // An unmatched path that carries an action parameter gets a 404 here. Any other unmatched
        // path returns null, like the other handlers here that pass on a request.
        if (p_request.getQueryParameter("action") != null) return pHTTPMessage_Response.RESPONSE_404;

        return null;
        }

        private pHTTPMessage_Response handleMediaDocumentGroupGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id)
                throws Throwable
        {
            // "name:" with an empty name is not handled here.
            if (i_id.equals("name:")) return null;

            // status=true is answered before any group-group lookup.
            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
            {
                return handleTaskStatus(p_request,getMediaLibrary());
            }

            pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = null;
            if (i_id.startsWith("name:"))
            {
                String i_name = null;
                // "name:x" takes the name from the "name" query parameter instead of the path.
                if (i_id.equals("name:x")) i_name = p_request.getQueryParameter("name");
                else i_name = i_id.substring("name:".length());

                i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroup(m_id,i_name);

                // Fallback when no group-group has this name: if a "user" parameter is given, the
                // user's allow filter and then the deny filter are tried. A filter matches only
                // when its group key name equals the requested name. createGroupList must run
                // before getGroupList.
                if (i_groupgroup == null)
                {
                    String i_username = p_request.getQueryParameter("user");
                    if (pString.isValid(i_username))
                    {
                        pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
                        if (i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup = i_filter.getGroupList();
                        }
                    }
                }
                if (i_groupgroup == null)
                {
                    String i_username = p_request.getQueryParameter("user");
                    if (pString.isValid(i_username))
                    {
                        pFilter_Deny i_filter = getMediaLibrary().getFilterDeny(i_username);
                        if (i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup = i_filter.getGroupList();
                        }
                    }
                }

                // A lookup by name always ends in a redirect to the ID form, m_prefix_withid + ID
                // + "/". A lookup by ID is handled in place.
                if (i_groupgroup != null)
                    return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_groupgroup.getID(),"/")).handle(p_request);
            }
            else
            {
                i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroupByID(m_id, i_id);
            }

            if (i_groupgroup != null)
            {
                return handle(p_request, i_session, i_groupgroup);
            }

            return null;
        }

        /**
         * Built once at class load: 1000 entries each, for indices 0 to 999, from "a" or "id" and
         * the index, through one reused builder.
         */
        private static final String[] AS = new String[1000];

        private static final String[] IDS = new String[1000];

        /**
         * Handles a group of groups. Order matters: access checks run first, then HEAD, then named
         * actions, then the browse view or the play view.
         */
        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) throws Throwable
        {
            // A non-null reply from accept ends the request before any page is built.
            pHTTPMessage_Response i_response=accept(p_request,i_session,null,i_groupgroup);
            if (i_response!=null)
                return i_response;

            // HEAD gets a bare 200 only after the access check, so it never reveals a group the
            // session may not see.
            if (p_request.getMethod().equals("HEAD"))
                return pHTTPMessage_Response.RESPONSE_200;

            String i_paction=p_request.getQueryParameter("action");
            // "play" is not looked up as an action because it is handled by the play view below.
            // An unknown action name falls through to the normal page.
            if (pString.isValid(i_paction) && !i_paction.equals("play"))
            {
                pHTTPRequest_Handler_Action i_action=m_actions.get(i_paction);
                if (i_action!=null)
                    return i_action.handle(p_request,i_groupgroup,m_handler_play);
            }

            boolean i_play=false;
            // A plain artist URL with no query goes straight to the play view unless some real
            // album has more than one entry.
            if (i_groupgroup instanceof pMusic_Artist) //the whole artist needs to be played, if possible
            {
                if (p_request.getQuery()==null)
                {
                    boolean i_real_album=false;
                    for (Object i_obj : i_groupgroup.values())
                    {
                        if (pMusic_Album.FILTER_REAL_ALBUM.accept(i_obj))
                            if (((pMusic_Album)i_obj).size()>1)
                            {
                                i_real_album=true;
                                break;
                            }
                    }
                    if (!i_real_album)
                        i_play=true;
                }
            }
            if (!i_play)
            {
                // The browse page is served when there is no query or when play=0. It is cached
                // under the canonical URI and checked against lastModifiedKey.
                if (p_request.getQuery()==null || p_request.queryParameterEquals("play",null,"0"))
                {
                    String i_key=p_request.getCanonicalURI();
                    pObjectCache i_cache=getCache(p_request);
                    Object i_cached=i_cache.get(i_key,lastModifiedKey(getMediaLibrary(),p_request,i_session,i_groupgroup),null);
                    // A cache miss can show up as null, pObject.NULL or an entry whose toString is
                    // null.
                    if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
                    {
                        pHTMLUtil.pStringBuilder i_text=getTheaterHTMLView().createXmlView(p_request,i_session,i_groupgroup,getVariables(p_request));
                        if (i_text!=null)
                            i_cache.put(i_key,i_cached=new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",i_text.getBytes(pUseEncoding.CHARSET_UTF_8),System.currentTimeMillis()),i_text.length());
                    }
                    return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
                }
            }
            // Outside the artist case, the play view needs an empty "play" parameter or a
            // non-blank "start". Otherwise the request is left unhandled.
            if (!i_play)
                if (!p_request.queryParameterEquals("play",null,"") && !pString.isValid(p_request.getQueryParameter("start")))
                    return null;
            Object i_cached=null;
            // The play page key tracks the user, both of the user's allow and deny filters, and
            // every member group that has a last-modified time. A change to any of them makes the
            // cached page stale.
            pHTTPCachedObject i_key=new pHTTPCachedObject(p_request,i_groupgroup);
            i_key.addLastModified(i_session.getRegisteredUser());
            i_key.addLastModified(getMediaLibrary().getFilterDeny(i_session.getUsername()));
            i_key.addLastModified(getMediaLibrary().getFilterAllow(i_session.getUsername()));
            for (Object i_group : i_groupgroup.getObjectList())
                if (i_group instanceof pHasLastModified)
                    i_key.addLastModified((pHasLastModified)i_group);
            pObjectCache i_cache=getCache(p_request);
            i_cached=i_cache.get(i_key);
            if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
            {
                pHTMLUtil.pStringBuilder i_text=getTheaterHTMLView().createXmlPlayView(p_request,i_session,i_groupgroup,getVariables(p_request));
                if (i_text!=null)
                    i_cache.put(i_key,i_cached=new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",i_text.getBytes(pUseEncoding.CHARSET_UTF_8),System.currentTimeMillis()),i_text.length());
            }
            return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocumentGroup i_group) throws Throwable
        {
            pHTTPMessage_Response i_response=accept(p_request,i_session,null,i_group);
            if (i_response!=null)
                return i_response;

            if (p_request.getMethod().equals("HEAD"))
                return pHTTPMessage_Response.RESPONSE_200;

            String i_paction=p_request.getQueryParameter("action");
            // Batch request: body pairs AS[i]/IDS[i] are run in order as GET sub-requests with the
            // request values copied over. The loop stops at the first blank AS entry, so there are
            // at most AS.length results. Each result is the reply body decoded as UTF-8, or ""
            // when there is no reply or no content.
            if (pString.equals(i_paction,"multiple"))
            {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("results");
                int i_max = AS.length;
                for (int i=0;i<i_max;i++)
                {
                    String i_a=p_request.getBody_QueryParameter(AS[i]);
                    if (!pString.isValid(i_a))
                        break;
                    String i_id=p_request.getBody_QueryParameter(IDS[i]);
                    pDefaultHTTPMessage_Request i_rq=new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(),"GET",i_a);
                    p_request.copyValues(i_rq);
                    pHTTPMessage_Response i_rp=handleImpl(i_rq);
                    i_result.addArrayObject();
                    i_result.addMember("id",i_id);
                    i_result.addMember("result",i_rp!=null && i_rp.getContent()!=null?new String(i_rp.getContent(),pUseEncoding.CHARSET_UTF_8):"");
                    i_result.closeObject();
                }
                i_result.closeArray();
                return returnUnprotectedJSON(p_request,i_result.toCharSequence());
            }
            else if (pString.isValid(i_paction) && !i_paction.equals("play"))
            {
                pHTTPRequest_Handler_Action i_action=m_actions.get(i_paction);
                if (i_action!=null)
                    return i_action.handle(p_request,i_group,null,m_handler_play);
            }

            // Pictures and books never take this play path and fall through to the normal view.
            if (p_request.getQuery()!=null && p_request.getQueryParameter("play")!=null
                    && !(i_group instanceof pPictures_Group) && !(i_group instanceof pBooks_Group))
            {
                // Picks the first action key that is "play" or appears as an empty query
                // parameter. HashMap iteration order is unspecified, so when several match, which
                // one wins is not fixed. Returns null if none match.
                Iterator<String> i_iter=m_actions.keySet().iterator();
                String i_query_param;
                while (true) 
                {
                    if (!i_iter.hasNext())
                        return null;
                    i_query_param=i_iter.next();
                    if (i_query_param.equals("play") || p_request.queryParameterEquals(i_query_param,null,""))
                        break;
                }
                String i_episode=p_request.getQueryParameter("ep");
                pPlaylist i_list=null;
                HashMap<String,Object> i_options=new HashMap<String,Object>();
                if (pString.isValid(i_episode))
                    i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_PARAM_EPISODE.getName(),i_episode);
                i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(),true);
                i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_IOS.getName(),pDefaultHTTPMessage_Request.userAgentIsIOS(p_request));
                i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(),p_request.isRemoteHostLocalhost());
                i_list=i_group.toPlaylist(i_options);
                pMediaLibrary.pMediaDocument i_doc=(pMediaLibrary.pMediaDocument)i_list.getFirstDocument();
                // An empty playlist is not handled.
                if (i_doc==null)
                    return null;
                // All tracks play when the config flag is set or items=all. Otherwise a movie uses
                // its part playlist when it has one.
                boolean i_all=false;
                if (getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED))
                    i_all=true;
                else if (p_request.queryParameterEquals("items",null,"all"))
                    i_all=true;
                else
                {
                    if (i_group instanceof pMovies_Movie || i_group instanceof pHomeVideos_Movie)
                    {
                        pPlaylist i_list2=i_group.toPartPlaylist(i_options);
                        if (i_list2!=null)
                            return m_actions.get(i_query_param).handle(p_request,i_group,i_doc,i_list2);
                    }
                }
                // "items" is a comma list of indexes into the playlist. Entries that fail to parse
                // (-1) or fall out of range are skipped. Example: "0,2,9" on a 3-entry list keeps
                // entries 0 and 2. The list is replaced only if at least one index is kept, and
                // then all kept entries play.
                String i_items=p_request.getQueryParameter("items");
                if (pString.isValid(i_items))
                {
                    pPlaylistFileListDocument i_list2=new pPlaylistFileListDocument((Object[])null);
                    for (Iterator i_tokens=new pStringTrimTokenizer.pStringTrimToken(i_items,',').iterator();i_tokens.hasNext();)
                    {
                        CharSequence i_token=(CharSequence)i_tokens.next();
                        int i_index=pIntegerUtil.parseInt(i_token,0,i_token.length(),10,-1);
                        if (i_index>=0 && i_index<i_list.size())
                            i_list2.addFile((pFileDocument)i_list.elementAt(i_index));
                    }
                    if (i_list2.size()>0)
                    {
                        i_list=i_list2;
                        i_all=true;
                    }
                }
                // Without any of the above, only the first entry plays.
                if (!i_all)
                    i_list.setFirstOnly(true);
                return m_actions.get(i_query_param).handle(p_request,i_group,i_doc,i_list);
            }

            pObjectCache i_cache=getCache(p_request);
            String i_key=p_request.getCanonicalURI();
            Object i_cached=i_cache.get(i_key,lastModifiedKey(getMediaLibrary(),p_request,i_session,i_group),null);
            if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
            {
                // The format defaults to "html"; only "json" selects JSON.
                boolean i_json=p_request.queryParameterEquals("format","html","json");
                // Each document is swapped for its container group. Duplicates are dropped while
                // group order is kept, and documents without a container group are left out.
                if (i_json && pMediaLibraryHTTPViewer.showContainers(i_group))
                {
                    //replace all movies with their library objects, if applicable
                    ArrayList<Object> i_objs=new ArrayList<Object>(i_group.size());
                    for (Object i_doc : i_group.getObjectList(i_group.getListComparator()))
                    {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument)
                        {
                            Object i_container=((pMediaLibrary.pMediaDocument)i_doc).getValue("container");
                            if (i_container instanceof pMediaLibrary.pMediaDocumentGroup)
                                if (!i_objs.contains(i_container))
                                    i_objs.add(i_container);
                        }
                    }
                    String i_template=pTheaterView.getTextFileTemplate("json/object-movies.movies.json");
                    // The JSON list is returned here and is not put in the HTML cache.
                    return handleJSONList(p_request,i_session,i_objs,i_key,i_template);
                }
                Object i_text=getTheaterHTMLView().createXmlView(p_request,i_session,i_group,getVariables(p_request));
                if (i_text!=null)
                    i_cache.put(i_key,i_cached=new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text.toString(),System.currentTimeMillis()),i_text.toString().length());
            }
            return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private pHTTPMessage_Response handleList(pHTTPMessage_Request p_request,pHTTPUserSession i_session) throws Throwable {
            pHTTPMessage_Response i_response = this.accept(p_request,i_session,null,null);
            if (i_response != null) return i_response;

            if (pHTTPMessage_RequestUtil.getBoolean(p_request,"names",false)) {
                return this.handleNames(p_request,i_session);        
            }

            {
                String i_paction = p_request.getQueryParameter("action");
                if (pString.equals(i_paction,"multiple")) {
                    pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                    i_result.addArray("results");
                    int i_max = AS.length;
                    for(int i=0;i<i_max;i++) {
                        String i_a = p_request.getBody_QueryParameter(AS[i]); if (!pString.isValid(i_a)) break;
                        String i_id = p_request.getBody_QueryParameter(IDS[i]);

                        pDefaultHTTPMessage_Request i_rq = new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(),"GET",i_a);
                        p_request.copyValues(i_rq);
                        pHTTPMessage_Response i_rp = this.handleImpl(i_rq);

                        i_result.addArrayObject();
                            i_result.addMember("id",i_id);
                            i_result.addMember("result",(i_rp != null && i_rp.getContent() != null) ? new String(i_rp.getContent(),pUseEncoding.CHARSET_UTF_8) : "");
                        i_result.closeObject();
                    }
                    i_result.closeArray();

                    return returnUnprotectedJSON(p_request,i_result.toCharSequence());
                }
            }

            boolean i_json = p_request.queryParameterEquals("format","html","json");

            Object i_cached = null;

            pHTTPCachedObject i_key = new pHTTPCachedObject_Key(this.getMediaLibrary(),p_request,i_session,this.getMediaLibrary().getObjectList(m_id)); 
            if (m_id.equals("playlists.groups")) {
                i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList("playlists.medias")));
                i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList("playlists.default")));
            }

            if (m_id.endsWith(".tags")) {
                for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                    i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList(i_lid)));
                }
            }

            if (m_id.endsWith(".genres") && !m_id.equals("music.genres")) {
                for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES) {
                    if (!i_lid.equals("music.genres")) {
                        i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList(i_lid)));
                    }
                }
            }

            pObjectCache i_cache = this.getCache(p_request);

            i_cached = i_cache.get(i_key);
            if (i_cached == null || i_cached == pObject.NULL) {
                if (i_json) {
                    // "while(1);" prefix guards the JSON reply against script inclusion
                    StringBuilder i_result = new StringBuilder("while(1);");
                    i_result.append("{\"library_id\":\"");i_result.append(this.getMediaLibrary().getID());i_result.append('"');
                    i_result.append(",\"reply\":[");

                    String i_contents = p_request.getQueryParameter("contents");
                    if (pString.equals(i_contents,"names")) {
                        if (m_id.endsWith(".tags")) {
                            long i_total = 0;
                            for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                                if (i_total > 0 && i_objects.length > 0) i_result.append(',');
                                this.handleListObjectNames(i_result,i_objects);
                                i_total += i_objects.length;
                            }
                            i_result.append(']');

                            i_result.append(",\"genre\":[");
                            long i_genre_total = 0;
                            for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                                if (i_genre_total > 0 && i_objects.length > 0) i_result.append(',');
                                this.handleListObjectGenres(i_result,i_objects);
                                i_genre_total += i_objects.length;
                            }
                            i_result.append(']');

                            i_result.append(",\"description\":[");
                            long i_description_total = 0;
                            for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                                if (i_description_total > 0 && i_objects.length > 0) i_result.append(',');
                                this.handleListObjectDescriptions(i_result,i_objects);
                                i_description_total += i_objects.length;
                            }
                            i_result.append(']');

                            i_result.append(",\"count\":");i_result.append(i_total);              
                            i_result.append(",\"total\":");i_result.append(i_total);              
                        }
                        else if (m_id.endsWith(".genres") && !m_id.equals("music.genres")) {
                            long i_total = 0;
                            for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES) {
                                if (!i_lid.equals("music.genres")) {
                                    Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                                    if (i_total > 0 && i_objects.length > 0) i_result.append(',');
                                    this.handleListObjectNames(i_result,i_objects);
                                    i_total += i_objects.length;
                                }
                            }
                            i_result.append(']');

                            i_result.append(",\"count\":");i_result.append(i_total);              
                            i_result.append(",\"total\":");i_result.append(i_total);              
                        }
                        else {
                            Object[] i_objects = this.getMediaLibrary().getList(m_id).getObjectList();
                            this.handleListObjectNames(i_result,i_objects);
                            i_result.append(']');

                            i_result.append(",\"count\":");i_result.append(i_objects.length);              
                            i_result.append(",\"total\":");i_result.append(i_objects.length);              
                        }
                    }
                    else {  
                        List<Object> i_objects = this.getTheaterHTMLView().getList(i_session,this.getMediaLibrary(),m_id,p_request.getQueryParameters());          

                        int i_min     = pIntegerUtil.convert(p_request.getQueryParameter("min",      "1"),1);
                        int i_max     = pIntegerUtil.convert(p_request.getQueryParameter("max",     "-1"),-1);
                        List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);

                        String i_template = this.getTheaterHTMLView().getTextFileTemplate(pStringUtil.concat("json/object-",m_id,".json"));

                        int i_count = 0;
                        if (i_min <= i_objects.size()) {
                            for(int i=i_min-1;i<i_objects.size();i++) {
                                Object i_object = i_objects.get(i);

                                if (!(i_object instanceof pMediaLibrary.pMediaLibrary_Object)) continue;

                                if (i_count > 0) i_result.append(',');      
                                i_result.append(this.getTheaterHTMLView().createTextView2(p_request,i_session,this.getMediaLibrary(),(pMediaLibrary.pMediaLibrary_Object)i_object,i_template,i_variables));      
                                i_count++;
                                if (i_max > 0 && i + 1 == i_max) break;              
                            }
                        }
                        i_result.append("],\"count\":");i_result.append(i_count);
                        i_result.append(",\"total\":");i_result.append(i_objects.size());
                    }

                    i_result.append('}');

                    i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",i_result.toString(),System.currentTimeMillis()),i_result.length());
                }
                else {
                    String i_text = this.getTheaterHTMLView().createXmlView(p_request,i_session,this.getMediaLibrary(),this.getMediaLibrary().getList(m_id),m_id,this.getVariables(p_request));

                    i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text,System.currentTimeMillis()),i_text.length());
                }
            }

            return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private pHTTPMessage_Response handleJSONList(pHTTPMessage_Request p_request,pHTTPUserSession i_session,List<Object> i_objects,String i_key,String i_template) throws Throwable {
            Object i_cached = null;

            pObjectCache i_cache = this.getCache(p_request);
            i_cached = i_cache.get(i_key);
            if (i_cached == null || i_cached == pObject.NULL) {
                StringBuilder i_result = new StringBuilder("while(1);");
                i_result.append("{\"library_id\":\"");i_result.append(this.getMediaLibrary().getID());i_result.append('"');
                i_result.append(",\"reply\":[");

                int i_min = pIntegerUtil.convert(p_request.getQueryParameter("min", "1"), 1);
                int i_max = pIntegerUtil.convert(p_request.getQueryParameter("max","-1"),-1);

                List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);

                int i_count = 0;
                if (i_min <= i_objects.size()) {
                    for(int i=i_min-1;i<i_objects.size();i++) {
                        Object i_object = i_objects.get(i);

                        if (!(i_object instanceof pMediaLibrary.pMediaLibrary_Object)) continue;

                        if (i_count > 0) i_result.append(',');      
                        i_result.append(this.getTheaterHTMLView().createTextView2(p_request,i_session,this.getMediaLibrary(),(pMediaLibrary.pMediaLibrary_Object)i_object,i_template,i_variables));      
                        i_count++;
                        if (i_max > 0 && i + 1 == i_max) break;              
                    }
                }
                i_result.append("],\"count\":");i_result.append(i_count);
                i_result.append(",\"total\":");i_result.append(i_objects.size());

                i_result.append('}');

                i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",i_result.toString(),System.currentTimeMillis()),i_result.length());
            }

            return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocument i_doc) throws Throwable {
            pMediaLibrary.pMediaDocumentGroup i_group = null;

            String i_group_id = p_request.getQueryParameter("group");
            if (pString.isValid(i_group_id)) i_group = this.getMediaLibrary().getMediaDocumentGroupByID(m_id,i_group_id);

            pHTTPMessage_Response i_response = this.accept(p_request,i_session,i_group,i_doc);
            if (i_response != null) return i_response;

            if (p_request.getMethod().equals("HEAD")) {
                return pHTTPMessage_Response.RESPONSE_200;
            }

            {
                String i_paction = p_request.getQueryParameter("action");
                if (pString.isValid(i_paction)) {
                    pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
                    if (i_action != null) return i_action.handle(p_request,i_group,i_doc,m_handler_play);

                    pHTTPRequest_Handler_Action_Document i_action_doc = m_actions_docs.get(i_paction);
                    if (i_action_doc != null) return i_action_doc.handle(p_request, m_prefix, i_doc);
                }
            }

            {
                if (p_request.getQueryParameter("play") != null) {
                    pHTTPRequest_Handler_Action i_action = m_actions.get("play");
                    if (i_action != null) return i_action.handle(p_request,i_group,i_doc,m_handler_play);
                }
            }

            pObjectCache i_cache = this.getCache(p_request);

            String i_key = p_request.getCanonicalURI();

            Object i_cached = i_cache.get(i_key,pMediaLibraryHTTPViewer.lastModifiedKey(this.getMediaLibrary(),p_request,i_session,i_doc),null);
            if (i_cached == null || i_cached == pObject.NULL || i_cached.toString() == null) {
                List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);

                if (p_request.queryParameterEquals("view-item",null,"")) {
                    String i_play_url = p_request.getQueryParameter("play_url");
                    if (pString.isValid(i_play_url)) {
                        i_variables.get(i_variables.size() - 1).put("play_url",i_play_url);
                        i_variables.get(i_variables.size() - 1).put("template",pStringUtil.concat("view-item.",i_doc.getListID(),".xml"));
                    }
                }

                Object i_text = this.getTheaterHTMLView().createXmlView(p_request,i_session,i_doc,i_variables);
                if (i_text != null) i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text.toString(),System.currentTimeMillis()),i_text.toString().length());
            }

            return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
        }

        static
        {
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            for (int i = 0; i < AS.length; i++)
            {
                AS[i] = pBaseStringBuilder.append(i_sb,"a",i);
                IDS[i] = pBaseStringBuilder.append(i_sb,"id",i);
            }

        }

        private static class pHTTPCachedObject_Key extends pHTTPCachedObject
        {
            public pHTTPCachedObject_Key(pMediaLibrary p_library, pHTTPMessage_Request p_request, pHTTPUserSession p_session, Object p_object)
            {
                super(p_request, p_object);

                // The cache timestamp is the latest of the library, the object, the session's user
                // and that user's deny and allow filters, so a change to any of them makes the
                // cached entry stale. p_session must not be null.
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library));

                if(p_object instanceof pHasLastModified)
                {
                    setLasModified(pDefaultHasLastModified.maxLastModified(this, (pHasLastModified) p_object));
                }

                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_session.getRegisteredUser()));
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterDeny(p_session.getUsername())));
                setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterAllow(p_session.getUsername())));
            }

            public pMediaLibrary getMediaLibrary()
            {
                // Accepts either a library or a library object, whose owning library is returned.
                // Any other object yields null.
                Object i_obj = getObject();
                if(i_obj instanceof pMediaLibrary)
                {
                    return((pMediaLibrary) i_obj);
                }
                else if(i_obj instanceof pMediaLibrary.pMediaLibrary_Object)
                {
                    return(((pMediaLibrary.pMediaLibrary_Object) i_obj).getMediaLibrary());
                }
                return(null);
            }
        }

        private static class pHTTPCachedObject_Library extends pHTTPCachedObject
        {
            public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
            {
                // Only the library ID is stored. getObject looks the library up again in
                // pMediaLibrary.CACHE on every call instead of holding the instance.
                super(p_request, p_library.getID());
            }

            @Override
            public Object getObject()
            {
                // The key holds only the library ID. getObject resolves that ID through
                // pMediaLibrary.CACHE on every call, so it yields whatever library is registered
                // under the ID at that moment.
                return pMediaLibrary.CACHE.getLibraryByID(super.getObject().toString());
            }
        }

        private abstract static class pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action()
            {
            }

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_group, pHTTPRequest_Handler_Play p_play) throws Throwable;

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable;

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_playlist) throws Throwable;


            /**
             * Authentication comes first. A document takes precedence over its group, and the
             * group is checked only when the document is null. For access-controlled objects only
             * the owner passes and the admin role is not consulted. Anything else requires the
             * admin role.
             */
            protected pHTTPMessage_Response handleAdminOrOwner(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if(i_reply != null)
                {
                    return(i_reply);
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                if(p_document != null)
                {
                    if(p_document instanceof pHasSimpleAccessControl)
                    {
                        if(pRegisteredUser.isOwner(p_document, i_session.getRegisteredUser()) == false)
                        {
                            return(pHTTPMessage_Response.RESPONSE_403);
                        }
                        return(handleImpl(p_request, p_group, p_document, p_play));
                    }
                }
                else if(p_group != null)
                {
                    if(p_group instanceof pHasSimpleAccessControl)
                    {
                        if(pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser()) == false)
                        {
                            return(pHTTPMessage_Response.RESPONSE_403);
                        }
                        return(handleImpl(p_request, p_group, p_document, p_play));
                    }
                }

                i_reply = checkAdminRole(p_request);

                if(i_reply != null)
                {
                    return(i_reply);
                }

                return(handleImpl(p_request, p_group, p_document, p_play));
            }


            /**
             * Returns null unless a subclass overrides it.
             */
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return(null);
            }
        }

        /**
         * Actions that work on a single document, given the action name and the document.
         */
        private abstract static class pHTTPRequest_Handler_Action_Document
        {
            public pHTTPRequest_Handler_Action_Document()
            {
            }

            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
                    pMediaLibrary.pMediaDocument p_document) throws Throwable;
        }

        private static class pHTTPRequest_Handler_Action_MoveItem extends pHTTPRequest_Handler_Action_Document
        {
            public pHTTPRequest_Handler_Action_MoveItem()
            {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
                    pMediaLibrary.pMediaDocument p_document) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                i_reply = checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                if (p_document != null)
                {
                    pBaseStringBuilder i_sb = new pBaseStringBuilder();
                    List<String> i_play_urls = new ArrayList<String>();

                    // either a single play_url or a numbered series play_url0, play_url1, ...
                    String i_play_url = p_request.getBody_QueryParameter("play_url");
                    if (!pString.isValid(i_play_url))
                    {
                        for (int i = 0; i < 1000000; i++)
                        {
                            i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
                            if (!pString.isValid(i_play_url))
                                break;
                            i_play_urls.add(i_play_url);
                        }
                        if (i_play_urls.size() < 1)
                            return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
                    } else
                        i_play_urls.add(i_play_url);

                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                    pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
                    if (i_play_session == null)
                        return null;
                    else if (i_play_session.getFirstFile() == null)
                        return null;

                    File i_folder_to = null;
                    String i_to_url = p_request.getQueryParameter("to_url");
                    String i_to = p_request.getQueryParameter("to");
                    if (!pString.isValid(i_to_url) && !pString.isValid(i_to))
                    {
                        return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
                    } else if (pString.isValid(i_to_url))
                    {
                        String i_list_id = pHTTPRequest_Handler_View.getListIDFromURL(p_url_prefix, i_to_url);
                        if (!pString.isValid(i_list_id))
                            return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
                        String i_id = pHTTPRequest_Handler_View.getObjectIDFromURL(p_url_prefix, i_to_url);
                        if (!pString.isValid(i_id))
                            return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");

                        pMediaLibrary.pMediaDocument i_doc = p_document.getMediaLibrary().getMediaDocumentByID(i_list_id, i_id);
                        if (i_doc != null)
                        {
                            i_folder_to = i_doc.getResolvedFile();
                            if (i_folder_to == null)
                                return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
                        } else
                        {
                            pMediaLibrary.pMediaDocumentGroup i_group = p_document.getMediaLibrary().getMediaDocumentGroupByID(i_list_id, i_id);
                            if (i_group != null)
                            {
                                i_folder_to = i_group.getResolvedFile();
                                if (i_folder_to == null)
                                    return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
                            }
                        }
                    } else if (pString.isValid(i_to))
                        i_folder_to = new File(i_to);

                    if (i_folder_to != null)
                    {
                        if (!i_folder_to.exists())
                            return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
                        if (!i_folder_to.isDirectory())
                            return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");

                        boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
                        boolean i_rename = pHTTPMessage_RequestUtil.getBoolean(p_request, "rename", true);

                        for (String i_item_url : i_play_urls)
                        {
                            i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
                            File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_item_url, "UTF-8")));
                            if (!i_source.exists())
                                return new pHTTPMessage_Response(200, "Error: Source file does not exist");
                            if (!i_source.isFile())
                                return new pHTTPMessage_Response(200, "Error: Source file is not a file");

                            File i_new = new File(i_folder_to, i_source.getName());
                            if (i_new.equals(i_source))
                                continue;
                            if (i_new.exists() && !i_replace && i_rename)
                            {
                                for (int i = 2; i < 100; i++)
                                {
                                    String i_name = pFilenameUtil.removeExtension(i_source.getName());
                                    String i_ext = pFilenameUtil.getExtension(i_source.getName());
                                    i_new = new File(i_folder_to, i_name + " (" + i + ")" + i_ext);
                                    if (!i_new.exists())
                                        break;
                                }
                            }
                            if (i_new.exists() && !i_replace)
                                return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                            if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new))
                                return pHTTPRequest_Handler.RESPONSE_JSON_500;
                        }

                        return pHTTPRequest_Handler.RESPONSE_JSON_200;
                    } else
                        return new pHTTPMessage_Response(422, "Error: Target folder cannot be found");
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_Download extends pHTTPRequest_Handler_Action
        {
            public static final String TRACE_PREFIX = "Download";

            private static final pTraceImpl m_data_trace = new pTraceImpl();

            static
            {
                try
                {
                    m_data_trace.setLevelTracing(false);
                    m_data_trace.setOutputStream(
                            new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LOGFILE_DOWNLOADS)));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            public pHTTPRequest_Handler_Action_Download()
            {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request, false);
                if (i_reply != null)
                    return i_reply;

                if (p_document != null)
                {
                    File i_file = p_document.getResolvedFile();
                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    pRegisteredUser i_user = i_session.getRegisteredUser();

                    if (!pBooleanUtil.convert(i_user.getValue("canDownload"), false))
                    {
                        if (m_data_trace != null)
                            m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath(), " (not authorized)");
                        return pHTTPMessage_Response.RESPONSE_403;
                    }

                    if (i_file != null && i_file.isFile() && i_file.exists())
                    {

                        if (m_data_trace != null)
                            m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") downloading file ", i_file.getAbsolutePath());

                        final pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file);
                        i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
                        return i_handler.handle(p_request);
                    } else if (m_data_trace != null)
                        m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath(), " (not found)");

                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup i_group_group,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_DownloadURL()
            {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;

                if (p_document != null || i_group != null)
                {

                    String i_play_url = p_request.getQueryParameter("url");
                    if (!pString.isValid(i_play_url))
                        i_play_url = p_request.getBody_QueryParameter("url");
                    if (!pString.isValid(i_play_url))
                        return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");

                    File i_zip = null;
                    if (i_play_url.startsWith("data:"))
                    {
                        final String i_name = p_request.getQueryParameter("name");

                        i_zip = pFileUtil.createTempFile("download/download", pString.isValid(i_name) ? pFilenameUtil.getExtension(i_name) : ".data");
                        pUnix.writeFile(pDataURL.getInputStream(i_play_url), i_zip);
                    } else
                    {
                        final URL i_url = pURLUtil.create(i_play_url);
                        final pHttpClient i_client = new pHttpClient("default");
                        // without administration rights, only public addresses are fetched, redirects included
                        if (pMediaLibraryHTTPViewer.checkAdminRole(p_request) != null)
                        {
                            if (!isPublic(i_url))
                                return pHTTPMessage_Response.RESPONSE_403;
                            i_client.setURLFilter(pMediaLibraryHTTPViewer::isPublic);
                        }

                        String[] i_headers = null;

                        final String i_accept = p_request.getQueryParameter("accept");
                        final String i_accept_lang = p_request.getQueryParameter("accept-language");

                        if (i_accept != null && i_accept_lang != null)
                            i_headers = new String[]
                            { "Accept", i_accept, "Accept-Language", i_accept_lang };

                        final pHttpClient.pRequestAndReply i_rfile = i_client.download(i_url, null, i_headers, null, pHttpClient.RELOAD.AUTO);

                        i_zip = i_rfile.getBody();
                    }

                    final String i_transcode = p_request.getQueryParameter("transcode");
                    if (pString.equals(i_transcode, "jpg"))
                    {
                        final pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_zip, QUERY_PARAMS_TRANSCODE_IMAGE);
                        i_transcoder.start();
                        if (i_transcoder instanceof pHasOutputFile)
                        {
                            final File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();

                            if (i_result != null && i_result.exists() && i_result.isFile())
                                return (new pHTTPRequestHandler_FileResponse(i_zip, null)).handleImpl(p_request, i_result, null);
                        }
                    }

                    return (new pHTTPRequestHandler_FileResponse(i_zip)).handle(p_request);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup i_group_group,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_DeleteItem extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_DeleteItem()
            {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                if (!p_request.getMethod().equals("DELETE"))
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                i_reply = checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                if (p_document != null)
                {
                    pBaseStringBuilder i_sb = new pBaseStringBuilder();
                    List<String> i_play_urls = new ArrayList<String>();

                    // either a single play_url or a numbered series play_url0, play_url1, ...
                    String i_play_url = p_request.getBody_QueryParameter("play_url");
                    if (!pString.isValid(i_play_url))
                    {
                        for (int i = 0; i < 1000000; i++)
                        {
                            i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
                            if (!pString.isValid(i_play_url))
                                break;
                            i_play_urls.add(i_play_url);
                        }
                        if (i_play_urls.size() < 1)
                            return new pHTTPMessage_Response(403, "Error: Missing or invalid play_url parameter");
                    } else
                        i_play_urls.add(i_play_url);

                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                    pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
                    if (i_play_session == null)
                        return null;
                    else if (i_play_session.getFirstFile() == null)
                        return null;

                    for (String i_item_url : i_play_urls)
                    {
                        i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
                        File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_item_url, "UTF-8")));
                        if (!i_source.exists())
                            return new pHTTPMessage_Response(403, "Error: Source file does not exist");
                        if (!i_source.isFile())
                            return new pHTTPMessage_Response(403, "Error: Source file is not a file");
                        if (i_source.getParentFile() == null)
                            return new pHTTPMessage_Response(403, "Error: Missing or invalid path parameter");

                        if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_source, false, pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true)))
                            return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }

                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                    pMediaLibrary.pMediaDocumentGroupGroup i_group_group, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Admin-only action that re-imports a document's file, a group's file, or each document
         * file of a group.
         */
        static class pHTTPRequest_Handler_Action_ReImport extends
                pHTTPRequest_Handler_Action
        {
            public static pHTTPMessage_Response reimport (
                    final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocument p_document, final File i_file)
                    throws Throwable
            {
                // Same as the overload below, with the metadata taken from the request.
                return reimport (p_request, p_document, i_file,
                        pMediaLibraryHTTPViewer.getMetadata (p_request));
            }

            public static pHTTPMessage_Response reimport (
                    final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocument p_document, final File i_file,
                    final pMapUtil.pReadOnlyMap <CharSequence, Object> p_metadata)
                    throws Throwable
            {
                // The flags are built from the request, then re-import is forced on, so no request
                // parameter can turn it off.
                final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
                        .getImportFlags (p_request);

                i_flags.setReImportFiles (true);

                final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
                        .getMediaLibrary ().add (i_file, p_metadata, i_flags);

                i_task.setFiles (p_document, i_file, null);

                // Unlike the group branches, this reply carries the task ID.
                return returnJSON (p_request, i_task.getStatusJSON (),
                        i_task.getID (), null);
            }

            /**
             * Unlike the single-file overload, this one does not call setFiles on the task.
             */
            public static pHTTPMessage_Response reimport (
                    final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocument p_document,
                    final List <File> i_file,
                    final pMapUtil.pReadOnlyMap <CharSequence, Object> p_metadata)
                    throws Throwable
            {
                final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
                        .getImportFlags (p_request);

                i_flags.setReImportFiles (true);

                final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
                        .getMediaLibrary ().add (i_file, p_metadata, i_flags);

                return returnJSON (p_request, i_task.getStatusJSON (),
                        i_task.getID (), null);
            }

            //ReImport a document or group
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                // Authentication is checked before the admin role, so an anonymous caller gets the
                // auth reply, not the role reply.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
                        .checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                // With status=true only the task status of the library is returned and nothing is
                // imported, so polling never starts another import. The document's library is used
                // when there is one, otherwise the group's.
                if (pHTTPMessage_RequestUtil.getBoolean (p_request, "status", false))
                    return pHTTPRequest_Handler.handleTaskStatus (p_request,
                            ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
                                    : p_group)).getMediaLibrary ());

                // The document comes before the group. A document with no resolved file falls
                // through to the group branch.
                if (p_document != null)
                {
                    final File i_file = p_document.getResolvedFile ();

                    if (i_file != null)
                        return reimport (p_request, p_document, i_file);
                }

                if (p_group != null)
                {
                    final File i_file = p_group.getResolvedFile ();

                    if (i_file != null)
                    {
                        final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
                                .getImportFlags (p_request);

                        i_flags.setReImportFiles (true);

                        final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
                                .getMediaLibrary ().add (i_file,
                                        pMediaLibraryHTTPViewer.getMetadata (p_request),
                                        i_flags);

                        i_task.setFiles (null, i_file, null);

                        // The group's own resolved file takes priority over importing its members
                        // one by one.
                        return returnJSON (p_request, i_task.getStatusJSON ());
                    }

                    final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
                            .getImportFlags (p_request);

                    i_flags.setReImportFiles (true);

                    // The size is only a capacity hint. Only members that are documents with a
                    // resolved file end up in the list.
                    final ArrayList <File> i_files = new ArrayList <> (p_group.size ());

                    for (final Object i_obj : p_group.values ())
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                        {
                            final File i_file2 = ((pMediaLibrary.pMediaDocument) i_obj)
                                    .getResolvedFile ();

                            if (i_file2 != null)
                                i_files.add (i_file2);
                        }

                    final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
                            .getMediaLibrary ().add (i_files,
                                    pMediaLibraryHTTPViewer.getMetadata (p_request),
                                    i_flags);

                    return returnJSON (p_request, i_task.getStatusJSON ());
                }

                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_ReImport ()
            {
            }
        }

        private static class pHTTPRequest_Handler_Action_Rename extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                return handleAdminOrOwner (p_request, p_group, p_document, p_parent);
            }

            @Override
            protected pHTTPMessage_Response handleImpl (
                    final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                final String i_name = p_request.getQueryParameter ("name");

                if (!pString.isValid (i_name))
                    return new pHTTPMessage_Response (200,
                            "Error: Missing or invalid name parameter");

                // Only playlists can be renamed here. Any other group, or no group, gets the 404.
                if (p_group instanceof pPlaylists_Playlist)
                {
                    //Playlists can be renamed
                    if (!p_group.userCanRename ())
                        return pHTTPMessage_Response.RESPONSE_403;

                    try
                    {
                        p_group.getMediaLibrary ().renameGroup (p_group, i_name);
                    }
                    catch (final pDuplicateNameException ex)
                    {
                        if (pStaticTraceImpl.isErrorEnabled ())
                            pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);

                        // A name already in use gives a 409 conflict.
                        return pHTTPMessage_Response.RESPONSE_CONFLICT;
                    }
                    catch (final pUnauthorizedException ex)
                    {
                        if (pStaticTraceImpl.isErrorEnabled ())
                            pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);

                        return pHTTPMessage_Response.RESPONSE_403;
                    }

                    // The body is the group's name read after the rename, sent as UTF-8 plain
                    // text.
                    final pHTTPMessage_Response i_response = new pHTTPMessage_Response (
                            p_group.getName ());

                    i_response.setHeaderValue (pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString (),
                            "text/plain; charset=\"UTF-8\"");

                    return i_response;
                }

                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_Rename ()
            {
            }
        }

        /**
         * Admin-only action that re-imports the folder holding a document, or each distinct folder
         * holding a document of the group.
         */
        private static class pHTTPRequest_Handler_Action_ReImportParentFolder extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
                        .checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                if (pHTTPMessage_RequestUtil.getBoolean (p_request, "status", false))
                    return pHTTPRequest_Handler.handleTaskStatus (p_request,
                            ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
                                    : p_group)).getMediaLibrary ());

                if (p_document != null)
                {
                    final File i_file = p_document.getResolvedFile ();

                    if (i_file != null)
                    {
                        final File i_parent = i_file.getParentFile ();

                        if (i_parent != null)
                        {
                            // The one-argument add is used here, so no request flags or metadata
                            // reach this import, unlike the group branch below.
                            final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
                                    .getMediaLibrary ().add (i_parent);

                            return returnJSON (p_request, i_task.getStatusJSON ());
                        }
                    }
                }

                if (p_group != null)
                {
                    final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
                            .getImportFlags (p_request);

                    i_flags.setReImportFiles (true);

                    final ArrayList <File> i_files = new ArrayList <> (p_group.size ());

                    for (final Object i_obj : p_group.values ())
                        if (i_obj instanceof pMediaLibrary.pMediaDocument)
                        {
                            final File i_file = ((pMediaLibrary.pMediaDocument) i_obj)
                                    .getResolvedFile ();

                            if (i_file != null)
                            {
                                final File i_parent = i_file.getParentFile ();

                                // Each parent folder is queued once, so documents in /a, /a, /a
                                // and /b give [/a, /b]. contains() scans the list, so the cost
                                // grows with the square of the document count.
                                if ((i_parent != null) && !i_files.contains (i_parent))
                                    i_files.add (i_parent);
                            }
                        }

                    // A group with no resolved document files falls through to the 404.
                    if (i_files.size () > 0)
                    {
                        final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
                                .getMediaLibrary ().add (i_files, null, i_flags);

                        return returnJSON (p_request, i_task.getStatusJSON ());
                    }
                }

                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_ReImportParentFolder ()
            {
            }
        }

        private static class pHTTPRequest_Handler_Action_Play extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                return pHTTPRequest_Handler_Play.play (p_request, p_group, p_document,
                        p_parent);
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return pHTTPRequest_Handler_Play.play (p_request, p_group, p_document,
                        p_playlist);
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return null;
            }

            public pHTTPRequest_Handler_Action_Play ()
            {
            }
        }

        /**
         * Resets the plays of a document for the session user
         */
        private static class pHTTPRequest_Handler_Action_ResetPlay extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                // The POST check runs before authentication, so a wrong method is refused before
                // any session is looked up.
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
                        .checkPostMethod (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                // Reached only once checkAuth has returned null.
                final pHTTPUserSession i_session = m_data_server_handler_session
                        .getUserSession (p_request);

                // p_document is dereferenced without a check, so this handler needs a document.
                p_document.resetPlays (i_session.getUsername ());

                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return null;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return null;
            }

            public pHTTPRequest_Handler_Action_ResetPlay ()
            {
            }
        }

        /**
         * Counts a play of a document for the session user
         */
        private static class pHTTPRequest_Handler_Action_IncrPlay extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
                        .checkPostMethod (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                // Reached only once checkAuth has returned null.
                final pHTTPUserSession i_session = m_data_server_handler_session
                        .getUserSession (p_request);

                p_document.playing (i_session.getUsername (), false);

                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return null;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return null;
            }

            public pHTTPRequest_Handler_Action_IncrPlay ()
            {
            }
        }

        /**
         * Updates the play position of a document for the session user
         */
        private static class pHTTPRequest_Handler_Action_PlayUpdate extends
                pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_parent) throws Throwable
            {
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
                        .checkPostMethod (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                // Reached only once checkAuth has returned null.
                final pHTTPUserSession i_session = m_data_server_handler_session
                        .getUserSession (p_request);

                // A missing time parameter is read as "0".
                final String i_time = p_request.getQueryParameter ("time", "0");

                try
                {
                    //Only the whole part of the time is kept
                    final int i_dot = i_time.indexOf ('.');
                    // Only the digits before the first dot are parsed, so "12.75" gives 12. A
                    // leading dot (".5") is not cut, because i_dot is then 0 and the whole string
                    // is parsed.
                    final long i_ltime = pLongUtil.parsePositiveLong (i_time, 0,
                            i_dot > 0 ? i_dot : i_time.length (), 10);

                    if (pStaticTraceImpl.isDebugEnabled ())
                        pStaticTraceImpl.debug ("MediaLibraryHTTPViewer", "Playing update: ", pString.toString (
                                i_ltime));

                    p_document.playingUpdated (i_session.getUsername (), i_ltime, true);
                }
                catch (final NumberFormatException ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled ())
                        pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
                }

                // Answers 200 even when the time could not be parsed. A bad value is only logged
                // and no position is stored.
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroup p_group,
                    final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_playlist) throws Throwable
            {
                return null;
            }

            @Override
            public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
                    final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return null;
            }

            public pHTTPRequest_Handler_Action_PlayUpdate ()
            {
            }
        }

        /**
         * Copies a document, a group's visible documents, or a group of groups' visible documents
         * into the playlist named by "playlist-id".
         */
        private static class pHTTPRequest_Handler_Action_AddToPlaylist extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_AddToPlaylist() {
                super();
            }

            private pMediaLibrary.pMediaLibrary_FutureTask handle(pMediaLibrary i_library, pMediaLibrary.pMediaDocumentGroup i_playlist, List<pMediaLibrary.pMediaDocument> i_list) {
                // A single document uses the single-item copy; any other size uses the array
                // overload. Callers return early on an empty list, so size 0 never reaches here.
                switch (i_list.size()) {
                    case 1:
                        return i_library.copyToGroup(i_list.get(0), i_playlist);
                    default:
                        return i_library.copyToGroup(i_list.toArray(pMediaLibrary.pMediaDocument.OBJECTDOCUMENTS_EMPTY_ARRAY), i_playlist);
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                // The library comes from the document when there is one, otherwise from the group,
                // so a null document requires a non-null group.
                pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Playlists with simple access control need only ownership and skip the admin
                // check. All other playlists need the admin role.
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    // The session is used without a null check; checkAuth must already have passed
                    // above.
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                if (p_document != null) {
                    i_task = p_document.getMediaLibrary().copyToGroup(p_document, i_playlist);
                } else if (p_group != null) {
                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<>(p_group.size());
                    // Documents are gathered in the group's list order and filtered by the
                    // session's theater filter, so the playlist receives only what this user can
                    // see, in displayed order.
                    for (Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                        if (!(i_doc instanceof pMediaLibrary.pMediaDocument)) {
                            continue;
                        }
                        if (!pTheaterView.getFilter(i_session, ((pMediaLibrary.pMediaDocument) i_doc).getMediaLibrary()).accept(i_doc)) {
                            continue;
                        }
                        i_list.add((pMediaLibrary.pMediaDocument) i_doc);
                    }
                    // When the filter leaves nothing, a JSON null reply is returned and no copy
                    // task is started.
                    if (i_list.isEmpty()) {
                        return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                    }
                    i_task = handle(p_group.getMediaLibrary(), i_playlist, i_list);
                }
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                // Playlist-targeted requests are not supported by this action and always answer
                // 404.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // No capacity hint, since the total across all groups is unknown.
                ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<>();
                for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
                    if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup)) {
                        continue;
                    }
                    // One filter per group, taken from that group's library. It first decides
                    // whether the group is visible at all, then which of its documents are.
                    pFilter i_filter = pTheaterView.getFilter(i_session, ((pMediaLibrary.pMediaDocumentGroup) i_group).getMediaLibrary());
                    if (!i_filter.accept(i_group)) {
                        continue;
                    }
                    for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator())) {
                        if (!(i_doc instanceof pMediaLibrary.pMediaDocument)) {
                            continue;
                        }
                        if (!i_filter.accept(i_doc)) {
                            continue;
                        }
                        i_list.add((pMediaLibrary.pMediaDocument) i_doc);
                    }
                }
                if (i_list.isEmpty()) {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }
                return pHTTPRequest_Handler.handle(p_request, handle(p_groupgroup.getMediaLibrary(), i_playlist, i_list));
            }
        }

        /**
         * Removes a document, a group's objects or a group of groups from the playlist named by
         * "playlist-id"; only DELETE is accepted.
         */
        private static class pHTTPRequest_Handler_Action_RemoveFromPlaylist extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_RemoveFromPlaylist() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The method is checked before authentication, so a wrong method gets 405 even
                // without valid credentials.
                if (!p_request.getMethod().equals("DELETE")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                if (p_document != null) {
                    i_task = p_document.getMediaLibrary().removeFromGroup(p_document, i_playlist);
                } else if (p_group != null) {
                    // Unlike adding, removal takes the group's whole object list, with no session
                    // filter and no ordering.
                    i_task = p_group.getMediaLibrary().removeFromGroup(p_group.getObjectList(), i_playlist);
                }
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                if (!p_request.getMethod().equals("DELETE")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The documents of every group in the group of groups are removed from the
                // playlist, matching how they were added.
                ArrayList<Object> i_list = new ArrayList<>();
                for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
                    if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup)) {
                        continue;
                    }
                    for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator())) {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                            i_list.add(i_doc);
                        }
                    }
                }
                if (i_list.isEmpty()) {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().removeFromGroup(i_list.toArray(), i_playlist);
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }

        /**
         * Removes a document or group from its library after the admin-or-owner check.
         */
        private static class pHTTPRequest_Handler_Action_Remove extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_Remove() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }

            @Override
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // "recycle" defaults to true and applies to both document and group removal.
                boolean i_recycle = pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true);
                if (p_document != null) {
                    if (!p_document.userCanRemove()) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    boolean i_delete = pHTTPMessage_RequestUtil.getBoolean(p_request, "delete-file", false);
                    boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
                    // Forced removal goes ahead even when no file can be resolved for the
                    // document.
                    if (i_force) {
                        // forced: remove even when no file can be resolved
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
                        return pHTTPRequest_Handler.handle(p_request, i_task);
                    }
                    File i_file = p_document.getResolvedFile();
                    // Without "force", a document with no resolved file falls through to the 404
                    // below.
                    if (i_file != null) {
                        // there is a file - remove it from the library, deleting the file if requested
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
                        return pHTTPRequest_Handler.handle(p_request, i_task);
                    }
                } else if (p_group != null) {
                    // Removing a group never deletes files; the delete flag is always false here.
                    pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().remove(p_group, false, false, i_recycle);
                    return pHTTPRequest_Handler.handle(p_request, i_task);
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Starts an asynchronous conversion of a document's file, optionally re-importing the
         * result when it finishes.
         */
        static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action {
            private static final String[] OPTIONS = new String[]{"width", "width-percent", "height", "height-percent"};

            /**
             * Returns either a ready error response or the conversion id as a String; callers turn
             * the id into an async JSON reply. The inputs are merged into the single output i_out.
             */
            private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final File i_out, final Runnable p_runnable)  throws Throwable
            {

                // If no input exists at all, report that generically; only otherwise name the
                // first missing input. This check must stay first.
                if(pFileUtil.getFirstExistentFile(p_infiles)==null)
                    return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                File i_efile;
                if((i_efile=pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
                    return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_efile).toString());

                final boolean i_replace=pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);

                // An existing output is kept unless the request sets replace=true.
                if(i_out.exists()&&!i_replace) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;

                try {
                    // A null id means the conversion was not started and maps to 500. Argument and
                    // state errors from the manager map to 422 with their message.
                    final String i_id=pConversionManager.getDefaultInstance().convert(p_infiles, i_out, p_runnable, p_library.getErrorEventHandler());
                    if(i_id!=null) return i_id;
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                catch(final IllegalArgumentException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
                catch(final IllegalStateException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
            }


            /**
             * Same as the single-output overload, but each input gets its own output file. The
             * conflict check names the first output that already exists.
             */
            private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final List<File> p_outfiles, final Runnable p_runnable) throws Throwable
            {
                if(pFileUtil.getFirstExistentFile(p_infiles)==null)
                    return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                File i_efile;
                if((i_efile=pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
                    return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_efile).toString());

                final boolean i_replace=pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);

                if(!i_replace&&(i_efile=pFileUtil.getFirstExistentFile(p_outfiles))!=null)
                    return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), pFilenameUtil.getName("Output file already exists: ", i_efile).toString());

                try {
                    final String i_id=pConversionManager.getDefaultInstance().convert(p_infiles, p_outfiles, p_runnable, p_library.getErrorEventHandler());
                    if(i_id!=null) return i_id;
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                catch(final IllegalArgumentException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
                catch(final IllegalStateException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
            }

            private pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable
            {
                final File i_file;
                Object i_response;

                if(p_document!=null&&(i_file=p_document.getResolvedFile())!=null)
                    {
                    if((i_response=handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata(), getImportRunnable(p_request, p_document, i_file)))instanceof pHTTPMessage_Response)
                    return (pHTTPMessage_Response)i_response;
                    else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_response.toString(),"\"}"));
                    }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply!=null) return i_reply;

                final boolean i_status=pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);

                // Status poll: statusid is required. While the conversion runs, the same id is
                // echoed back as async.
                if(i_status)
                {
                    final String i_id=p_request.getQueryParameter("statusid");
                    if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
                    try {
                        if(!pConversionManager.getDefaultInstance().isCompleted(i_id))
                            return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\":true,\"statusid\":\"",i_id,"\"}"));
                        // In the import runnables below, output slot 1 is set only when the import
                        // did not return 200 or threw. A non-null value is handed on as the task
                        // status.
                        Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);	
                        if(i_runnable_import instanceof pSwingUtil.pRunnable)
                            {
                            Object i_status_id=((pSwingUtil.pRunnable)i_runnable_import).getOutputData(1);
                            if(i_status_id!=null)
                                return pHTTPRequest_Handler.handleTaskStatus(p_request, pString.valueOf(i_status_id, null), ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
                            }
                        }
                    catch(final pDesktop.pDesktopExecutionException ex) { return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex); }
                    catch(final pSwingUtil.pRunnable.pExecutionFailure ex) { return pHTTPRequest_Handler.RESPONSE_JSON_500; }
                    // Completed with no failure recorded in slot 1.
                    return pHTTPRequest_Handler.returnJSON(p_request, null);
                    }
                if(p_document!=null)
                    {
                    String i_play_url=p_request.getQueryParameter("play_url");
                    if(pString.isValid(i_play_url))
                        {
                        // m_data_server_handler_session must be set before any play_url request
                        // reaches this point.
                        pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
                        pHTTPRequest_Handler_Play.pPlaySession i_play_session=pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
                        if(i_play_session==null) return null;
                        if(i_play_session.getFirstFile()==null) return null;
                        // Only the last path segment of play_url is used, and it is checked after
                        // URL-decoding. An encoded separator or a "." or ".." segment would
                        // otherwise reach new File below and point outside the play session's
                        // first file.
                        final String i_source_name=pURLDecoder.decode(pFilenameUtil.basename(i_play_url),"UTF-8");
                        if(i_source_name==null||i_source_name.indexOf('/')>=0||i_source_name.indexOf('\\')>=0||".".equals(i_source_name)||"..".equals(i_source_name))
                            return new pHTTPMessage_Response(200,"Error: Invalid play_url parameter");
                        File i_source=new File(i_play_session.getFirstFile(),i_source_name);
                        if(!i_source.exists()) return new pHTTPMessage_Response(200,"Error: Source file does not exist");
                        if(!i_source.isFile()) return new pHTTPMessage_Response(200,"Error: Source file is not a file");
                        if(i_source.getParentFile()==null) return new pHTTPMessage_Response(200,"Error: Source file parent does not exist");
                        // The source is converted with options taken from the query. Any
                        // non-response result gives an empty JSON reply, not an async statusid.
                        pMetadata i_data=prepareConvertionMetadata(p_request,i_source);
                        Object i_response = handle(p_request, p_document.getMediaLibrary(), i_data, null);
                        if(i_response instanceof pHTTPMessage_Response)
                            return (pHTTPMessage_Response)i_response;
                        return pHTTPRequest_Handler.returnJSON(p_request, null);
                    }
                    return handle(p_request, p_document);
                }
                else if(p_group!=null)
                {
                    pMediaLibrary.pMediaDocument i_first_doc=null;
                    final Object[] i_objs=p_group.getObjectList();
                    // A group holding exactly one document is treated as that document.
                    if(i_objs.length==1&&i_objs[0] instanceof pMediaLibrary.pMediaDocument)
                    {
                        return handle(p_request, (pMediaLibrary.pMediaDocument) i_objs[0]);
                    }
                    else
                    {
                        // Entries that are not documents are skipped. If none remain, the request
                        // falls through to 404.
                        final ArrayList<pMetadata> i_files=new ArrayList<pMetadata>(i_objs.length);
                        for(final Object i_obj : i_objs)
                            if(i_obj instanceof pMediaLibrary.pMediaDocument)
                            {
                                // i_first_doc is the first document in group order, taken before
                                // sorting. The output name and import target come from it, not
                                // from the first file after sorting.
                                if(i_first_doc==null) i_first_doc=(pMediaLibrary.pMediaDocument) i_obj;
                                i_files.add(((pMediaLibrary.pMediaDocument) i_obj).getMetadata());
                            }

                        if(i_files.size()>0)
                        {
                            Collections.sort(i_files, pFilenameUtil.COMPARATOR_FILEOBJECT);
                            final File i_out=getOutputFile(p_request, i_first_doc.getResolvedFile());


                            // batch=true converts each input to its own file; otherwise all inputs
                            // are joined into i_out.
                            if(pHTTPMessage_RequestUtil.getBoolean(p_request, "batch", false))
                                return handleBatch(p_request, i_first_doc, i_files, i_out);

                            return handleConcat(p_request, i_first_doc, i_files, i_out);
                        }
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            private static pMetadata prepareConvertionMetadata(pHTTPMessage_Request p_request, File i_source)
            {
                pMetadata i_data=new pMetadataAndFile(i_source);
                // start and end are copied only when selecttime is set.
                if(pHTTPMessage_RequestUtil.getBoolean(p_request,"selecttime",false))
                {
                    i_data.put("start",p_request.getQueryParameter("start"));
                    i_data.put("end",p_request.getQueryParameter("end"));
                }
                // If several rotate flags are set, the later put wins: rotate-22 over rotate-2
                // over rotate-1.
                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-1", false)) i_data.put("rotate","1");
                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-2", false)) i_data.put("rotate","2");
                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-22", false)) i_data.put("rotate","22");
                if(pHTTPMessage_RequestUtil.getBoolean(p_request,"backup",false))i_data.put("backup","1");
                // Every option is put even when absent from the query, with whatever
                // getQueryParameter returns for it.
                for(String i_option : OPTIONS)

                    i_data.put(i_option, p_request.getQueryParameter(i_option));
                return i_data;
            }

            /**
             * Each output keeps its input's directory and base name but takes the extension of
             * i_out. For example, /a/clip.avi with i_out named x.mp4 gives /a/clip with the mp4
             * extension.
             */
            private pHTTPMessage_Response handleBatch(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> p_infiles, final File i_out) throws Throwable 
            {
                final int i_len=p_infiles.size();
                final String i_ext=pFilenameUtil.getExtension(i_out.getName());
                final ArrayList<File> i_outfiles=new ArrayList<File>(i_len);
                for(int i=0;i<i_len;++i)
                    {
                    // Every input metadata must be a pFileUtil.pFileContainer, or this cast
                    // throws.
                    File i_in = ((pFileUtil.pFileContainer) p_infiles.get(i)).getFile();
                    i_outfiles.add(new File(i_in.getParentFile(), pFilenameUtil.removeExtension(i_in.getName()) + i_ext));
                    }

                Runnable p_runnable=null;

                // import defaults to true. With import=false no runnable is passed, and converted
                // files are not added to the library.
                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true))
                    p_runnable=new pSwingUtil.pRunnable(new Object[]{p_request, i_first_doc, p_infiles, i_outfiles})
                        {
                        @Override
                        public void run()
                        {
                            // Input slots: 0 request, 1 first document, 2 inputs, 3 outputs.
                            // Inputs and outputs are paired by index.
                            Object[] i_data=(Object[])getInputData();
                            final pHTTPMessage_Request request = (pHTTPMessage_Request) i_data[0];
                            final pHTTPMessage_Response RESPONSE_JSON_ERROR = pHTTPRequest_Handler.returnJSON(500, "Internal error");
                            final pMediaLibrary.pMediaDocument p_document=(pMediaLibrary.pMediaDocument)i_data[1];
                            final List<pMetadata> p_infiles=(List<pMetadata>) i_data[2];
                            final List<File> i_outfiles=(List<File>) i_data[3];

                            final int i_len=p_infiles.size();
                            for(int i=0;i<i_len;++i)
                                try {
                                    final File i_out_fo=i_outfiles.get(i);

                                    final pMetadata i_data_in = p_infiles.get(i);
                                    final File i_file = ((pFileUtil.pFileContainer) i_data_in).getFile();

                                    if(i_out_fo.equals(i_file))
                                    {
                                        pMediaLibraryNotification.addFileCollision(p_document.getMediaLibrary(), request, i_data_in, "Media import collision", pFilenameUtil.getPath("File ", i_file, " cannot be imported from: ", p_document, "\nDestination file already exists: ", i_out_fo, "\ntask: ").toString());
                                        continue;
                                    }

                                    final pHTTPMessage_Response message=pHTTPRequest_Handler.importMedia(p_document.getMediaLibrary(), p_request, i_out_fo, p_document, true, p_document.getParent(), -1, true);
                                    // Only a non-200 reply is stored; a later failure overwrites
                                    // an earlier one in slot 1.
                                    if(message.getCode()!=200) setOutputData(1, message); 
                                    }
                                catch(pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException ex)
                                {
                                    pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, ex, 
                                        "Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
                                    // Slot 0 FALSE marks that an exception occurred; slot 1
                                    // carries the 500 response read by the status poll.
                                    setOutputData(0, Boolean.FALSE);
                                    setOutputData(1, RESPONSE_JSON_ERROR);
                                } catch(IOException ex) {
                                    pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, ex, 
                                        "Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
                                    setOutputData(0, Boolean.FALSE);
                                    setOutputData(1, RESPONSE_JSON_ERROR);
                                } 

                        }
                    };

                    final Object i_response=handle(p_request, i_first_doc.getMediaLibrary(), p_infiles, i_outfiles, p_runnable);

                    if(i_response instanceof pHTTPMessage_Response)
                        return (pHTTPMessage_Response)i_response;
                    else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",i_response.toString(),"\"}"));
            }

            private pHTTPMessage_Response handleConcat(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> i_files, final File i_out) throws Throwable
            {
                Runnable p_runnable=null;

                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true))
                    p_runnable=new pSwingUtil.pRunnable(new Object[]{p_request, i_first_doc, i_out})
                    {
                    @Override
                    public void run()
                    {
                        final Object[] data=(Object[])getInputData();
                        final pHTTPMessage_Request request = (pHTTPMessage_Request) data[0];
                        final pHTTPMessage_Response RESPONSE_JSON_INTERNAL_ERROR=pHTTPRequest_Handler.returnJSON(500, "Internal error");
                        final pMediaLibrary.pMediaDocument p_document=(pMediaLibrary.pMediaDocument) data[1];
                        final File i_out_fo = (File) data[2];
                        try { 
                            // The single joined output is imported next to the first document,
                            // under its parent.
                            final pHTTPMessage_Response message=pHTTPRequest_Handler.importMedia(p_document.getMediaLibrary(), request, i_out_fo, p_document, true, p_document.getParent(), -1, true);
                            if(message.getCode()!=200) setOutputData(1, message); 
                            } 
                        catch (pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException e) 
                        {
                            pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, e, 
                                "Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
                            setOutputData(0, Boolean.FALSE);
                            setOutputData(1, RESPONSE_JSON_INTERNAL_ERROR);
                        } catch (IOException e) {
                            pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, e, 
                                    "Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
                                setOutputData(0, Boolean.FALSE);
                                setOutputData(1, RESPONSE_JSON_INTERNAL_ERROR);
                        }
                    }
                    };

                    final Object i_response=handle(p_request, i_first_doc.getMediaLibrary(), i_files, i_out, p_runnable);

                    if(i_response instanceof pHTTPMessage_Response)
                        return (pHTTPMessage_Response)i_response;
                    else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",i_response.toString(),"\"}"));
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
            {
                // Playlists are not supported by this action.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Document group groups are not supported by this action.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_Convert() {
                super();
            }

            protected static File getOutputFile(pHTTPMessage_Request p_request, File p_input_file) throws Exception {
                File i_out = null;
                // check if the output file name is valid
                String i_name = p_request.getQueryParameter("name");
                if (pString.isValid(i_name)) {
                    // The name must match PATTERN_PATHNAME_WITH_EXTENSION before any File is built
                    // from it.
                    if (!pMediaLibraryHTTPViewer.PATTERN_PATHNAME_WITH_EXTENSION.matcher(i_name).matches()) {
                        throw new Exception("Invalid filename");
                    }
                    i_out = new File(i_name);
                    // A relative name is resolved against the input file's folder, not the process
                    // working directory.
                    if (!i_out.isAbsolute()) {
                        i_out = new File(p_input_file.getParentFile(), i_name);
                    }
                    // Absolute names are kept as given but must still lie under the input file's
                    // own folder; anything outside throws the same "Invalid filename".
                    if (!isInsideFolder(p_input_file.getAbsoluteFile().getParentFile(), i_out)) {
                        throw new Exception("Invalid filename");
                    }
                } else {
                    // Without a "name" parameter the output goes next to the input, named by
                    // getNameNoExtension with the ".m4v" suffix argument.
                    i_out = new File(p_input_file.getParentFile(), pFilenameUtil.getNameNoExtension("", p_input_file, ".m4v").toString());
                }
                return i_out;
            }

            private static boolean isInsideFolder(File p_folder, File p_file) throws IOException {
                // A file with no parent folder gives a null folder here, which makes the caller
                // reject any explicit name.
                if (p_folder == null) {
                    return false;
                }
                // Canonical paths resolve ".." segments and symbolic links before the prefix test,
                // so "../other/a.m4v" is judged by where it really lands.
                String i_base = p_folder.getCanonicalPath();
                // The trailing separator stops a sibling folder sharing the prefix from passing:
                // for folder /media/tv the base becomes "/media/tv/", so /media/tvshows/a.m4v is
                // rejected. The folder itself is also rejected, since its canonical path lacks the
                // separator.
                if (!i_base.endsWith(File.separator)) {
                    i_base = i_base.concat(File.separator);
                }
                return p_file.getCanonicalPath().startsWith(i_base);
            }

            protected static Runnable getImportRunnable(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document, File i_file) {
                Runnable p_runnable = null;
                boolean i_import = pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true);
                // "import" defaults to true. With "import=false" this returns null and the
                // conversion runs with no follow-up re-import.
                if (i_import) {
                    // create runnable
                    p_runnable = new pSwingUtil.pRunnable(new Object[]{p_request, p_document, i_file}) {
                        @Override
                        public void run() {
                            pHTTPMessage_Request p_request = (pHTTPMessage_Request) this.getData()[0];
                            pMediaLibrary.pMediaDocument p_document = (pMediaLibrary.pMediaDocument) this.getData()[1];
                            File p_file_input = (File) this.getData()[2];
                            try {
                                // The output file is computed again from the same request when the
                                // conversion finishes, so it must resolve to the same path as at
                                // submission. Any failure is only printed, and no output data is
                                // set.
                                pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, pHTTPRequest_Handler_Action_Convert.getOutputFile(p_request, p_file_input), pMediaLibraryHTTPViewer.getMetadata(p_document));
                                // Output data is the pair of the re-import response and its
                                // "x-status-id" header value.
                                this.setOutputData(new Object[]{i_response, i_response.getHeaderValue("x-status-id")});
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
                return p_runnable;
            }

            private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMetadata p_infile, Runnable p_runnable) throws Throwable {
                // Only metadata backed by a file container can be converted. A missing container,
                // a null file and a file absent on disk each yield a JSON 404.
                if (!(p_infile instanceof pFileUtil.pFileContainer)) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                }
                File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
                if (i_file == null) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                }
                if (!i_file.exists()) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
                }
                // check if the output file exists
                File i_out = getOutputFile(p_request, i_file);
                boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
                // An existing output is only overwritten when "replace=true" is passed; otherwise
                // the conversion is not started.
                if (i_out.exists() && !i_replace) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                }
                try {
                    pMetadata i_data = prepareConvertionMetadata(p_request, i_file);
                    // Duration and dimension come from the source metadata, not from the file, so
                    // the conversion sees the library's values.
                    i_data.setDuration(p_infile.getDuration());
                    i_data.setDimension(p_infile.getDimension());
                    String i_id = pConversionManager.getDefaultInstance().convert(i_data, i_out, p_runnable, null, p_library.getErrorEventHandler());
                    // A null id means the conversion manager did not queue the job.
                    if (i_id == null) {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    // The job runs asynchronously; the returned statusid is the handle a client
                    // uses to follow it.
                    return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_id, "\"}"));
                } catch (IllegalArgumentException ex) {
                    return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
                } catch (IllegalStateException ex) {
                    return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
                }
            }
        }

        private static class pHTTPRequest_Handler_Action_RenameParentFolder extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_RenameParentFolder()
            {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Renaming a folder requires both an authenticated session and the admin role.
                pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply!=null) return i_reply;
                i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if(i_reply!=null) return i_reply;

                final boolean i_status=pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);

                // The status poll needs a document or group; with neither, the cast dereferences
                // null.
                if(i_status) return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
                if(p_document!=null||p_group!=null)
                {
                    final String i_name=p_request.getQueryParameter("name");
                    if(!pString.isValid(i_name)) return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter"); 
                    // The name must be a single path segment and must already equal its own
                    // pFilenameUtil.toFilename form.
                    if(i_name.indexOf('/')>=0||i_name.indexOf('\\')>=0) return new pHTTPMessage_Response(200,"Error: Invalid name parameter: contains / or \\");
                    if(!i_name.equals(pFilenameUtil.toFilename(i_name))) return new pHTTPMessage_Response(200,"Error: Invalid name parameter: contains invalid characters");

                    File i_file=p_document!=null?p_document.getResolvedFile():p_group.getResolvedFile();
                    // The folder renamed is the parent of the resolved file. It must itself have a
                    // parent, so the new name can be resolved beside it.
                    if(i_file!=null&&(i_file=i_file.getParentFile())!=null&&i_file.getParentFile()!=null)
                    {
                        final File i_new=new File(i_file.getParentFile(),i_name);
                        // Only a rename to the folder's current name is refused here. An existing
                        // target with a different name is left to renameParentFolder and the
                        // rename-replace flag.
                        if(i_new.exists()&&i_file.getName().equals(i_name)) //Conflict when the folder already has the requested name
                            return pHTTPMessage_Response.RESPONSE_CONFLICT;
                        final pMediaLibrary.pMediaLibrary_FutureTask i_task=((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary().renameParentFolder(p_group, i_file, i_new, pHTTPMessage_RequestUtil.getBoolean(p_request, "rename-replace", false));
                        // Replies with the rename task's status JSON; progress is read later
                        // through status=true.
                        return pHTTPRequest_Handler.returnJSON(p_request,i_task.getStatusJSON());
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_FindMetadata extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_FindMetadata()
            {
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply!=null) return i_reply;

                pMediaLibrary.pMediaLibrary_FutureTask i_task=null;
                if(p_document!=null)
                {
                    i_task = p_document.getMediaLibrary().findMetadata(null, p_document, true);					
                }
                else if(p_group!=null)
                {
                    i_task = p_group.getMediaLibrary().findMetadata(null, p_group, true);
                }

                // Priority 10 is set only when a task was created. With neither document nor
                // group, a null task is passed on.
                if(i_task != null) i_task.setPriority(10);

                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
            {
                // Playlists are answered with 500 by this action.
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply!=null) return i_reply;

                final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().findMetadata(null, p_groupgroup, true);
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {
            /**
             * Each key is emitted with its dots replaced by underscores. The values are copied
             * untrimmed and are left out when pString.isValid rejects them.
             */
            private static final String[] MEDIA_OTHER_KEYS = new String[]{
                "metadata.library.owner",
                "metadata.library.private",
                "metadata.library.title.sort",
                "create.metadata.group"
            };

            private static final String JSON_SEE_METADATA_DESCRIPTION="{\"see\":\"metadata_description\"}";

            /**
             * Each key is listed in both dotted and underscored form, e.g.
             * metadata_orientation_exif alongside metadata.orientation.exif.
             */
            public static final String[] OTHER_KEYS = new String[]{
            "metadata.orientation.exif",
            "metadata.orientation.exif".replace('.','_'),
            "metadata.right.usage.terms",
            "metadata.right.usage.terms".replace('.', '_')
            };

            /**
             * Tries sources in a fixed order: artwork lists, then a single embedded artwork, then
             * a separate artwork file. The first source that yields something wins.
             */
            private void addArtwork(pJSONObjectBuilder i_result, File i_file) {
                Object i_artworks = pObjectProviders.getDefaultInstance("metadata.artworks").toObject(i_file);

                // An empty array or list is treated as absent, so the single-artwork lookups still
                // get a chance.
                if (i_artworks instanceof Object[] && ((Object[]) i_artworks).length < 1)
                    i_artworks = null;
                if (i_artworks instanceof pSimpleList && ((pSimpleList) i_artworks).size() < 1)
                    i_artworks = null;
                if (i_artworks instanceof Object[] || i_artworks instanceof pSimpleList) {
                    i_result.addArray("artworks");
                    // Only pImageDocument entries are written. If a non-empty list holds no
                    // images, an empty "artworks" array is still sent and no fallback runs.
                    for (Object i_obj : i_artworks instanceof Object[] ? (Object[]) i_artworks : ((pSimpleList) i_artworks).getObjectList())
                        if (i_obj instanceof pImageDocument) {
                            i_result.addArrayObject();
                            i_result.addMember("uri", ((pImageDocument) i_obj).toDataURL());
                            i_result.closeObject();
                        }
                    i_result.closeArray();
                    // Returning here keeps single-artwork entries from being appended after the
                    // list.
                    return;
                }
                Object i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file); 
                if (i_art != null)
                    try {
                        if (i_art instanceof byte[]) {
                            // The document is built on the media file itself, and its content is
                            // then replaced with the artwork bytes.
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent((byte[]) i_art);
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                        if (i_art instanceof InputStream) {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent(pInputStreamUtil.readBytes((InputStream) i_art));
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                        // A missing file, or a value of any other type, falls through to the
                        // separate artwork file below.
                        if (i_art instanceof File && pUnix.testFileExists((File) i_art)) {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent(pUnix.readFile((File) i_art));
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                    } catch (Exception ex) {
                        // A failed read ends the method, so the separate artwork file is not tried
                        // and no artwork is written.
                        ex.printStackTrace();
                        return;
                    }
                File i_artf = pMediaLibrary.getArtworkFile(i_file);
                if (i_artf != null)
                    try {
                        pImageDocument i_doc = new pImageDocument(i_file);
                        i_doc.setContent(pUnix.readFile(i_artf));
                        addSingleArwork(i_result, i_doc);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
            }

            /**
             * The document's own value takes precedence over the group's. A provider is consulted
             * only when p_all is set and the stored value is not valid. The result may be empty or
             * null, so callers test it with pString.isValid.
             */
            private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all) {
                String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
                if (p_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
                    if (pString.isValid(i_value))
                        i_value = i_value.trim();
                }
                return i_value;
            }

            private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all) {
                String i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
                if (p_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
                    if (pString.isValid(i_value))
                        i_value = i_value.trim();
                }
                return i_value;
            }

            /**
             * "values" is a flat array of alternating name and value entries. Order: name,
             * metadata types, async metadata, MEDIA_OTHER_KEYS, url, MNAME_PRES names, then ms.
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all) {
                i_result.addArray("values");
                if (p_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) p_group).getName());
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    switch (i_type) {
                        // This type always goes to the provider, whatever p_all is.
                        case PROVIDER:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
                            if (pString.isValid(i_value))
                                i_value = i_value.trim();
                            break;
                        // Only a document yields this value, taken from p_username's own rating. A
                        // group gets nothing.
                        case RATING:
                            if (p_document != null)
                                i_value = pUserRatings.canonicalize(p_document.getUserRating(p_username));
                            break;
                        // Only the stored value is used here, with no provider fallback even when
                        // p_all is set.
                        case TYPE:
                            i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
                            break;
                        default:
                            i_value = getValue(i_type, p_group, p_document, p_all);

                    }
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION_LONG:
                                // a value equal to the description is sent as a reference to it
                                if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }

                // Async values come only from the stored async key, with no provider fallback.
                // Each is emitted under its async underscore ID.
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getAsyncID()) : p_group.getValue(i_type.getAsyncID()), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION:
                                // The reference replaces a value only when the value is longer
                                // than the 30-character reference literal, so it never makes the
                                // output larger. For example, a 12-character match is still sent
                                // inline.
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            case DESCRIPTION_LONG:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                for (String i_key : MEDIA_OTHER_KEYS) {
                    // Unlike the other lookups, a missing value defaults to null and the value is
                    // not trimmed.
                    String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), null);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_key.replace('.', '_'));
                        i_result.addArrayValue(i_value);
                    }
                }
                if (p_document != null) {
                    File i_file = p_document.getResolvedFile();
                    // A url entry is added only for files accepted as URL file documents that
                    // resolve to a shortcut URL.
                    if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
                        URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
                        if (i_url != null) {
                            i_result.addArrayValue("url");
                            i_result.addArrayValue(i_url.toString());
                        }
                    }
                }
                // MNAME_PRES is read as pairs: the even index is the metadata key and the odd
                // index is the output name. Its length must be even, or MNAME_PRES[i+1] will
                // throw.
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i+=2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    String i_value = Objects.toString((p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key)),"").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                if (p_document != null) {
                    // Only documents report a duration, given in milliseconds.
                    pDuration i_duration = p_document.getMetadata().getDuration();
                    if (i_duration != null) {
                        i_result.addArrayValue("ms");
                        i_result.addArrayValue(i_duration.getMilliseconds());
                    }
                }
                i_result.closeArray();
            }

            /**
             * Same layout as the group/document variant, with these differences: rating is never
             * emitted, there is no url or ms, and only two of the MEDIA_OTHER_KEYS are checked
             * (owner and private are not).
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all) {
                i_result.addArray("values");
                if (p_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) p_group).getName());
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    switch (i_type) {
                        case PROVIDER:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
                            if (pString.isValid(i_value))
                                i_value = i_value.trim();
                            break;
                        case RATING:
                            break;
                        case TYPE:
                            i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
                            break;
                        default:
                            i_value = getValue(i_type, p_group, p_all);

                    }
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION_LONG:
                                if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(p_group.getValue(i_type.getAsyncID()), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION:
                                // The same 30-character rule applies as in the group/document
                                // variant.
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            case DESCRIPTION_LONG:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                // These two keys are trimmed, unlike the MEDIA_OTHER_KEYS loop in the document
                // variant.
                String i_value = pString.valueOf(p_group.getValue("metadata.library.title.sort"), "").trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("metadata.library.title.sort".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                i_value = pString.valueOf(p_group.getValue("create.metadata.group"), "").trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("create.metadata.group".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i+=2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    i_value = Objects.toString(p_group.getValue(i_key),"").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            /**
             * Reads directly from a file, with no stored values, no name and no async entries.
             * String-valued types go through the type's own provider.
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, File i_sfile, boolean p_all) {
                i_result.addArray("values");
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    if (i_type.getValueClass().equals(String.class)) {
                        i_value = i_type.getProvider().toString(i_sfile);
                        if (pString.isValid(i_value)) {
                            i_result.addArrayValue(i_type.getUnderscoreID());
                            i_result.addArrayValue(i_value);
                        }
                    } else {
                        switch (i_type) {
                            // The one non-string type handled here is split into separate "width"
                            // and "height" entries when the provider returns a Dimension. Other
                            // non-string types are skipped.
                            case DIMENSION:
                                Object i_v = pObjectProviders.getDefaultInstance(i_type.getID()).toObject(i_sfile);
                                if (i_v instanceof Dimension){
                                    i_result.addArrayValue("width");
                                    // Dimension reports doubles, and the cast to long drops any
                                    // fraction.
                                    i_result.addArrayValue((long)((Dimension)i_v).getWidth());
                                    i_result.addArrayValue("height");
                                    i_result.addArrayValue((long)((Dimension)i_v).getHeight());
                                }
                                    break;
                            default: break;
                        }
                    }
                }
                // Only the even indices are looked up. The following entry supplies the output
                // name.
                for (int i = 0, i_len = OTHER_KEYS.length; i < i_len; i += 2) {
                    String i_value = pStringProviders.getDefaultInstance(OTHER_KEYS[i], false).toString(i_sfile);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(OTHER_KEYS[i + 1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }

            public pHTTPRequest_Handler_Action_GetMetadata()
            {
            }

            /**
             * Writes "artworks": [ { "uri": data URL } ]. Each open call needs its close in
             * reverse order, or the builder output is unbalanced.
             */
            private void addSingleArwork(pJSONObjectBuilder i_result, pImageDocument p_doc)
            {
                i_result.addArray("artworks");
                i_result.addArrayObject();
                i_result.addMember("uri", p_doc.toDataURL());
                i_result.closeObject();
                i_result.closeArray();
            }

            private static boolean isWithin(final File p_base, final File p_file)
            {
                // A null base resolves against the working directory. Normalizing both paths
                // removes "." and ".." segments, so a request like "../../x" is compared by where
                // it really lands and not by how it is spelled.
                final Path i_base = (p_base != null ? p_base : new File("")).toPath().toAbsolutePath().normalize();
                final Path i_path = p_file.toPath().toAbsolutePath().normalize();
                // Path.startsWith compares whole name elements, so "/media/ab" is not inside
                // "/media/a".
                return i_path.startsWith(i_base);
            }

            @Override
            protected pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                    final pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                final boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
                final String i_file = p_request.getQueryParameter("file");
                pRelatedFile file = null;
                // The "file" parameter is only honored together with a document. For a group-only
                // request it is ignored.
                if (pString.isValid(i_file) && p_document != null)
                {
                    File i_dfile = p_document.getResolvedFile();
                    if (i_dfile == null)
                    {
                        i_dfile = p_document.getFile();
                    }
                    // Relative "file" parameters resolve against the document's folder, or against
                    // the document itself when it is a directory. The resolved file is preferred
                    // over the stored one.
                    final File i_base = i_dfile.isDirectory() ? i_dfile : i_dfile.getParentFile();
                    final File i_target = new File(i_base, i_file);
                    // Any target that normalizes outside that folder gets a JSON 404, the same
                    // reply as for something that does not exist.
                    if (!isWithin(i_base, i_target))
                    {
                        return pHTTPRequest_Handler.RESPONSE_JSON_404;
                    }
                    file = new pRelatedFile(i_target, i_dfile);
                }
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                if (!i_values)
                {
                    if (p_document instanceof pHasName)
                    {
                        i_result.addMember("name", ((pHasName)p_document).getName());
                    }
                    else if (p_group instanceof pHasName)
                    {
                        i_result.addMember("name", ((pHasName)p_group).getName());
                    }
                    // Both passes walk allvalues() in the same order, so each key in "async"
                    // mirrors a top-level key. Without a document, "async" is still written, but
                    // empty.
                    for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
                    {
                        if (p_document == null)
                        {
                            continue;
                        }
                        i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getID()), "").trim());
                    }
                    i_result.addObject("async");
                    for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
                    {
                        if (p_document == null)
                        {
                            continue;
                        }
                        i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getAsyncID()), "").trim());
                    }
                    i_result.closeObject();
                }
                else
                {
                    final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
                    if (file != null)
                    {
                        getJSONValues(i_session.getUsername(), i_result, file, false);
                    }
                    else
                    {
                        getJSONValues(i_session.getUsername(), i_result, p_group, p_document, false);
                    }
                }
                // Suggestions default to on, but need a resolved file because they are derived
                // from its path.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "suggestions", true) && p_document != null)
                {
                    final File i_dfile = p_document.getResolvedFile();
                    if (i_dfile != null)
                    {
                        i_result.addObject("suggestions");
                        i_result.addObject("book");
                        i_result.addMember("author", pBooks_Media.getDefaultAuthor(i_dfile));
                        i_result.addMember("title", pBooks_Media.getDefaultTitle(i_dfile));
                        i_result.closeObject();
                        i_result.addObject("music");
                        i_result.addMember("album", pMusic_Song.getDefaultAlbum(i_dfile));
                        final String i_aalbumartist = pMusic_Song.getDefaultAlbumArtist(i_dfile);
                        if (pString.isValid(i_aalbumartist))
                        {
                            final pStringTokenizer i_st = new pStringTokenizer(i_aalbumartist, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                            i_st.rewind();
                            // The artist name is only emitted as an array when the separators
                            // split it into two or more names. A single name stays in the plain
                            // suggestion fields.
                            if (i_st.countTokens() > 1)
                            {
                                i_result.addArray("albumArtist");
                                while (i_st.hasMoreTokens())
                                {
                                    final String i_artist = i_st.nextToken();
                                    if (!pString.isValid(i_artist))
                                    {
                                        continue;
                                    }
                                    i_result.addArrayValue(i_artist);
                                }
                                i_result.closeArray();
                            }
                            else
                            {
                                i_result.addMember("albumArtist", i_aalbumartist);
                            }
                        }
                        final String i_aartist = pMusic_Song.getDefaultArtist(i_dfile);
                        if (pString.isValid(i_aartist))
                        {
                            final pStringTokenizer i_st = new pStringTokenizer(i_aartist, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
                            i_st.rewind();
                            if (i_st.countTokens() > 1)
                            {
                                i_result.addArray("artist");
                                while (i_st.hasMoreTokens())
                                {
                                    final String i_artist = i_st.nextToken();
                                    if (!pString.isValid(i_artist))
                                    {
                                        continue;
                                    }
                                    i_result.addArrayValue(i_artist);
                                }
                                i_result.closeArray();
                            }
                            else
                            {
                                i_result.addMember("artist", i_aartist);
                            }
                        }
                        i_result.addMember("title", pMusic_Song.getDefaultTitle(i_dfile));
                        i_result.closeObject();
                        i_result.addObject("movie");
                        i_result.addMember("genre", pMovies_Media.getDefaultGenre(i_dfile));
                        i_result.addMember("title", pMovies_Media.getDefaultTitle(i_dfile));
                        i_result.addMember("year", pMovies_Media.getDefaultYear(i_dfile));
                        i_result.closeObject();
                        i_result.closeObject();
                    }
                }
                // Without a document, the group's rating is used instead.
                String i_content_rating = Objects.toString(p_document != null ? p_document.getValue("metadata.tv.content.rating") : p_group.getValue("metadata.tv.content.rating"), "").trim();
                if (pString.isValid(i_content_rating))
                {
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                    if (i_rating != null)
                    {
                        i_result.addObjectMember("content_rating", i_rating);
                    }
                }
                i_content_rating = Objects.toString(p_document != null ? p_document.getValue("async.metadata.tv.content.rating") : p_group.getValue("async.metadata.tv.content.rating"), "").trim();
                if (pString.isValid(i_content_rating))
                {
                    i_result.addArray("async_content_ratings");
                    // The list is only created on the first accepted rating, and exists just to
                    // filter duplicates through equals.
                    ArrayList<pContentRating> i_ratings = null;
                    // Each ';'-separated entry is parsed from the positions nextSubstring leaves
                    // in i_data. Unknown ratings are dropped, and repeats are written once in
                    // first-seen order, so "a;b;a" gives two entries when both are known.
                    final int[] i_data = pStringTrimTokenizer.nextSubstringData();
                    while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data))
                    {
                        final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                        if (i_rating != null && (i_ratings == null || !i_ratings.contains(i_rating)))
                        {
                            i_result.addArrayObject(i_rating);
                            if (i_ratings == null)
                            {
                                i_ratings = new ArrayList<pContentRating>();
                            }
                            i_ratings.add(i_rating);
                        }
                    }
                    i_result.closeArray();
                }
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "content_ratings", true))
                {
                    i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
                }
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "user_country", true))
                {
                    i_result.addMember("user_country", VALUE_USER_COUNTRY);
                }
                // An explicit file uses JSON_MEDIA_TYPES2, while a document uses JSON_MEDIA_TYPES.
                // Only the document and group branches add "added" and "lastModified".
                if (file != null)
                {
                    i_result.addObject("file");
                    pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(file, i_result, false, 0, false);
                    i_result.closeObject();
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
                    {
                        addArtwork(i_result, file);
                    }
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
                    {
                        i_result.addJSONMember("langs", JSON_LANGS);
                    }
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
                    {
                        i_result.addJSONMember("types", JSON_MEDIA_TYPES2);
                    }
                }
                else if (p_document != null)
                {
                    final File i_dfile = p_document.getResolvedFile();
                    if (i_dfile != null)
                    {
                        if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
                        {
                            addArtwork(i_result, i_dfile);
                        }
                    }
                    i_result.addObject("file");
                    // Falls back to the stored file when nothing is resolved. The artwork above
                    // needs the resolved file.
                    pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON((i_dfile != null ? i_dfile : p_document.getFile()), i_result, false, 0, false);
                    i_result.closeObject();
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
                    {
                        i_result.addJSONMember("langs", JSON_LANGS);
                    }
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
                    {
                        i_result.addJSONMember("types", JSON_MEDIA_TYPES);
                    }
                    i_result.addDateMember("added", p_document.getAdded());
                    i_result.addDateMember("lastModified", p_document.lastModified());
                }
                else if (p_group != null)
                {
                    final File i_gfile = p_group.getResolvedFile();
                    if (i_gfile != null)
                    {
                        i_result.addObject("file");
                        pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(i_gfile, i_result, false, 0, false);
                        i_result.closeObject();
                    }
                    // Listing the group's files is off unless asked for. Members that are not
                    // documents, or have no resolved file, are left out of the array.
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "files", false))
                    {
                        i_result.addArray("files");
                        for (final Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                        {
                            if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
                            {
                                continue;
                            }
                            final File i_dfile = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
                            if (i_dfile != null)
                            {
                                i_result.addArrayObject();
                                pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(i_dfile, i_result, false, 0, false);
                                i_result.closeObject();
                            }
                        }
                        i_result.closeArray();
                    }
                    i_result.addDateMember("added", p_group.getAdded());
                    i_result.addDateMember("lastModified", p_group.lastModified());
                }
                return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
                    final pPlaylist p_list) throws Throwable
            {
                // Playlists have no metadata view here, so this always answers 404.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                // In children mode this returns before the admin check. It answers with the first
                // document of the first child group that has one, going through the document-level
                // handler with no play handler. It answers 404 when no child group holds a
                // document.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false))
                {
                    // Shows the metadata of the first document found in the child groups
                    for (final Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
                    {
                        if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
                        {
                            continue;
                        }
                        final Iterator i_docs = ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()).iterator();
                        while (i_docs.hasNext())
                        {
                            final Object i_doc = i_docs.next();
                            if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
                            {
                                continue;
                            }
                            return this.handle(p_request, (pMediaLibrary.pMediaDocumentGroup)i_group, (pMediaLibrary.pMediaDocument)i_doc, (pHTTPRequest_Handler_Play)null);
                        }
                    }
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                // A non-null reply means the admin check refused the request, so it is returned
                // as-is.
                final pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }
                final boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
                final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                if (i_values)
                {
                    final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
                    getJSONValues(i_session.getUsername(), i_result, p_groupgroup, false);
                }
                else if (p_groupgroup instanceof pHasName)
                {
                    i_result.addMember("name", ((pHasName)p_groupgroup).getName());
                }
                String i_content_rating = Objects.toString(p_groupgroup.getValue("metadata.tv.content.rating"), "").trim();
                if (pString.isValid(i_content_rating))
                {
                    final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
                    if (i_rating != null)
                    {
                        i_result.addObjectMember("content_rating", i_rating);
                    }
                }
                i_content_rating = Objects.toString(p_groupgroup.getValue("async.metadata.tv.content.rating"), "").trim();
                if (pString.isValid(i_content_rating))
                {
                    i_result.addArray("async_content_ratings");
                    ArrayList<pContentRating> i_ratings = null;
                    final int[] i_data = pStringTrimTokenizer.nextSubstringData();
                    while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data))
                    {
                        final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
                        if (i_rating != null && (i_ratings == null || !i_ratings.contains(i_rating)))
                        {
                            i_result.addArrayObject(i_rating);
                            if (i_ratings == null)
                            {
                                i_ratings = new ArrayList<pContentRating>();
                            }
                            i_ratings.add(i_rating);
                        }
                    }
                    i_result.closeArray();
                }
                // Unlike the document handler, these members are always added here, whatever the
                // request flags say.
                i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
                i_result.addMember("user_country", VALUE_USER_COUNTRY);
                i_result.addDateMember("added", p_groupgroup.getAdded());
                i_result.addDateMember("lastModified", p_groupgroup.lastModified());
                return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_SetMetadata() {
            }

            private HashMap<String, Object> getValues(pHTTPMessage_Request p_request) {
                pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                boolean i_post =
                        p_request.getMethod().equals("POST") && i_content != null &&
                        pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
                HashMap<String, Object> i_values = new HashMap<>();

                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_key = i_type.getID();
                    String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID())
                            : p_request.getQueryParameter(i_type.getUnderscoreID());
                    if (i_value != null) {
                        i_values.put(i_key, i_value);
                    }
                }

                if (pBooleanUtil.convertXMLvalue(
                        i_post ? p_request.getBody_QueryParameter("rename_file")
                                : p_request.getQueryParameter("rename_file"),
                        false)) {
                    String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new")
                            : p_request.getQueryParameter("filename_new");
                    if (pString.isValid(i_filename_new)) {
                        i_values.put("filename_new", i_filename_new);
                    }
                }
                // artwork
                String i_id = "metadata.artwork".replace('.', '_');
                String i_artwork = i_post ? p_request.getBody_QueryParameter(i_id) : p_request.getQueryParameter(i_id);
                if (i_artwork != null) {
                    File i_file = null;
                    if (i_artwork.startsWith("http")) {
                        for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values()) {
                            if ((i_file = i_handler_play.getFile(p_request, i_artwork)) != null) {
                                break;
                            }
                        }
                    }
                    i_file = (i_file != null) ? pHandler_ObjectImages.imageURItoFile(tv.selridor.ptools.util.pURLUtil.toURL(i_file).toString(), 600) : getArtworkAsFile(p_request, null, i_artwork, 600);
                    if (i_file != null) {
                        i_values.put("metadata.artwork", i_file);
                    }
                } else if (pBooleanUtil.convertXMLvalue(
                        i_post ? p_request.getBody_QueryParameter("remove_artwork")
                                : p_request.getQueryParameter("remove_artwork"),
                        false)) {
                    i_values.put("metadata.artwork", pObject.NULL);
                }

                // save to file
                i_values.put(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName(),
                        pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("savetofile"), false));

                // boolean values, listed as key / parameter pairs
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    String i_value = i_post ? p_request.getBody_QueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1])
                            : p_request.getQueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]);

                    if (pString.isValid(i_value)) {
                        i_values.put(i_key, pBooleanUtil.convertXMLvalue(i_value, false));
                    }
                }
                return i_values;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }

                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) {
                    return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                HashMap<String, Object> i_values = null;
                if (p_document != null) {
                    i_values = getValues(p_request);
                    String i_filename = pString.valueOf(i_values.get("filename_new"), null);
                    File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
                    boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);
                    if (i_rename != null) {
                        if (!p_document.getMediaLibrary().canRenameFile(p_document, i_rename, i_replace)) {
                            return new pHTTPMessage_Response(409,
                                    "Error: File cannot be renamed into: " + i_filename);
                        }
                    }
                    // anything but a plain rating change needs the admin role
                    if (i_rename != null || i_values.size() != 2 || i_values.get("metadata.rating") == null) {
                        i_reply = checkAdminRole(p_request);
                        if (i_reply != null) {
                            return i_reply;
                        }
                    }

                    File i_file_old = p_document.getFile();
                    i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(), p_document, i_values, i_rename,
                            i_replace, pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false));
                    i_task.setFiles(p_document, i_file_old, i_rename);
                    i_task.putValue("target", p_document);
                } else if (p_group != null) {
                    if (p_group instanceof pHasSimpleAccessControl) {
                        if (!pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser())) {
                            return pHTTPMessage_Response.RESPONSE_403;
                        }
                    } else {
                        i_reply = checkAdminRole(p_request);
                        if (i_reply != null) {
                            return i_reply;
                        }
                    }

                    i_values = getValues(p_request);

                    boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);

                    boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);
                    if (i_children) {
                        if (pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true)) {
                            i_task = p_group.getMediaLibrary().changeMetadataRecursive(i_session.getUsername(), p_group, i_values, null, false, p_addvalues);
                        } else {
                            i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group.getObjectList(), i_values, null, false, p_addvalues);
                        }
                    } else {
                        String i_filename = pString.valueOf(i_values.get("filename_new"), null);
                        File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
                        boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);
                        if (i_rename != null) {
                            if (!p_group.getMediaLibrary().canRenameFile(p_group, i_rename, i_replace)) {
                                return new pHTTPMessage_Response(409,
                                        "Error: File cannot be renamed into: " + i_filename);
                            }
                        }

                        i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group, i_values, i_rename, i_replace, p_addvalues);
                    }

                    i_task.putValue("target", p_group);

                    if (i_values.containsKey("metadata.rating")) {
                        return pHTTPRequest_Handler.handle(p_request, i_task, p_group);
                    }
                }
                if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
                    i_task.addFileToDelete((File) i_values.get("metadata.artwork"));
                }
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "sync", false)) {
                    return pHTTPRequest_Handler.handle(p_request, i_task, null);
                }
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                HashMap<String, Object> i_values = null;
                if (p_groupgroup != null) {
                    i_reply = checkAdminRole(p_request);
                    if (i_reply != null) {
                        return i_reply;
                    }

                    i_values = getValues(p_request);

                    boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);

                    boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);
                    if (i_children) {
                        for (Object i_group : p_groupgroup.getObjectList()) {
                            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
                                i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(), i_values, null, false, p_addvalues);
                            }
                        }
                    } else {
                        i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), p_groupgroup, i_values, null, false, p_addvalues);
                    }
                }
                if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
                    i_task.addFileToDelete((File) i_values.get("metadata.artwork"));
                }
                return pHTTPRequest_Handler.handle(p_request, i_task, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetAccess extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetAccess() {
            }

            private void appendAllow(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
                if (p_group != null) {
                    pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_user.getName());
                    if (i_filter.contains(p_group)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                } else if (p_document != null) {
                    pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_user.getName());
                    if (i_filter.contains(p_document)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                }
            }

            private void appendDeny(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
                if (p_group != null) {
                    pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_user.getName());
                    if (i_filter.contains(p_group)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                } else if (p_document != null) {
                    pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_user.getName());
                    if (i_filter.contains(p_document)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }

            @Override
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("allow");
                for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
                    pRegisteredUser i_user = (pRegisteredUser) i_obj;
                    appendAllow(i_result, i_user, p_group, p_document);
                }
                appendAllow(i_result, pDirectoryService.getUser(), p_group, p_document);
                i_result.closeArray();

                i_result.addArray("deny");
                for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
                    pRegisteredUser i_user = (pRegisteredUser) i_obj;
                    appendDeny(i_result, i_user, p_group, p_document);
                }
                appendDeny(i_result, pDirectoryService.getUser(), p_group, p_document);
                i_result.closeArray();

                i_result.addJSONMember("users", pMediaLibraryHTTPViewer.getJSONUserArray().toString());

                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable {
                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }
        }

        /**
         * Sets per-user allow and deny filters on a group or a single document from the "allow"
         * and "deny" parameters.
         */
        private static class pHTTPRequest_Handler_Action_SetAccess
        extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetAccess()
            {
                super();
            }

            private String getQueryParameter(pHTTPMessage_Request p_request, String p_name)
            {
                pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                // Parameters come from the body only for form-urlencoded POSTs. Any other request,
                // including a POST with another content type, reads them from the URL query
                // string.
                boolean i_post = p_request.getMethod().equals("POST")
                    && i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");

                return i_post ? p_request.getBody_QueryParameter(p_name) : p_request.getQueryParameter(p_name);
            }


            /**
             * Does nothing when both the group and the document are null.
             */
            private void removeFromAllowFilter(pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, String i_username)
            {
                pFilter_Allow i_filter;
                if (p_group != null)
                {
                    i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
                    i_filter.remove(p_group);	    			
                }
                else if (p_document != null)
                {
                    i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
                    i_filter.remove(p_document);	    			
                }	    		
            }

            private void removeFromDenyFilter(pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, String i_username)
            {
                pFilter_Deny i_filter;
                if (p_group != null)
                {
                    i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
                    i_filter.remove(p_group);	    			
                }
                else if (p_document != null)
                {
                    i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
                    i_filter.remove(p_document);	    			
                }	    		
            }

            @Override
                    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                            pHTTPRequest_Handler_Play p_play) throws Throwable
                    {
                // Access changes are limited to an admin or the owner of the entry.
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
                    }

            private void allow(String i_username, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document)
            {
                pFilter_Allow i_filter;
                if (p_group != null)
                {
                    i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
                    i_filter.add(p_group);
                }
                else if (p_document != null)
                {
                    i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
                    i_filter.add(p_document);
                }
            }

            @Override
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Each parameter is a comma-separated list of user names. Registered users in the
                // list gain the entry, and every other registered user loses it. Names that match
                // no registered user are ignored.
                String i_allow = this.getQueryParameter(p_request, "allow");
            if (pString.isValid(i_allow))
            {
            List<String> i_users = pStringList.split(i_allow, ",");

            pRegisteredUser i_user; String i_username;
            for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
            {
            i_user = (pRegisteredUser)i_obj;
            i_username = i_user.getName(); 
            if (i_users.contains(i_username))
            {
            this.allow(i_username, p_group, p_document);
            }
            else
            {
            this.removeFromAllowFilter(p_group, p_document, i_username);
            }
            }	        		
            }
            else
            {
            pRegisteredUser i_user;
            for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
            {
            i_user = (pRegisteredUser)i_obj;
            this.removeFromAllowFilter(p_group, p_document, i_user.getName());
            }
            // With no allow list, the entry is removed from every registered user's allow
            // filter and also from the directory-service user's filter, which is not
            // reached through the registered-user loop.
            this.removeFromAllowFilter(p_group, p_document, pDirectoryService.getUser().getName());
            }

            String i_deny = this.getQueryParameter(p_request, "deny");
            // This becomes true only when at least one registered user was actually added to a
            // deny filter. An unknown name alone leaves it false.
            boolean i_denied_once = false;
            if (pString.isValid(i_deny))
            {
            List<String> i_users = pStringList.split(i_deny, ",");

            pRegisteredUser i_user; String i_username;
            for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
            {
            i_user = (pRegisteredUser)i_obj;
            i_username = i_user.getName();
            if (i_users.contains(i_username))
            {
            if (p_group != null)
            {
            pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
            i_filter.add(p_group);
            i_denied_once = true;
            }
            else if (p_document != null)
            {
            pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
            i_filter.add(p_document);
            i_denied_once = true;
            }
            }
            else
            {
            this.removeFromDenyFilter(p_group, p_document, i_username);
            }
            }
            }
            else
            {
            pRegisteredUser i_user;
            for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
            {
            i_user = (pRegisteredUser)i_obj;
            this.removeFromDenyFilter(p_group, p_document, i_user.getName());
            }
            // Same clearing as for allow: every registered user plus the directory-service
            // user.
            this.removeFromDenyFilter(p_group, p_document, pDirectoryService.getUser().getName());
            }

            // The "deny" property is always overwritten, so it is reset to "false" when the
            // deny list is empty. When both a group and a document are given, the group wins,
            // as in every branch above.
            if (p_group != null)
            {
            p_group.setProperty("deny", Boolean.toString(i_denied_once));
            p_group.updated();
            }
            else if (p_document != null)
            {
            p_document.setProperty("deny", Boolean.toString(i_denied_once));
            p_document.updated();
            }
            return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                    pPlaylist p_list) throws Throwable
            {
                // Playlists and group-groups have no access settings of their own, so these return
                // JSON with no payload.
                return returnJSON(p_request, null);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_SuggestFilename
        extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SuggestFilename()
            {
                super();
            }


            /**
             * Request parameters are read under each type's underscore ID but stored under
             * getID(). The lookups in handle() use those stored IDs, such as "metadata.title".
             * Parameters that are absent are not stored, so a lookup for them yields null.
             */
            private HashMap<String, String> getValues(pHTTPMessage_Request p_request)
                        {
                            pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                            boolean i_post = p_request.getMethod().equals("POST")
                    && i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");

                            HashMap<String, String> i_values = new HashMap<String, String>();

                            String i_value;
                            for (pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues())
                            {
                                i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
                                if (i_value != null)
                                {
                                    i_values.put(i_type.getID(), i_value);
                                }
                            }

                            i_value = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
                if (i_value != null)
                {
                    i_values.put("filename_new", i_value);
                }

                return i_values;
                        }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                // Authentication is checked before the admin role, so an unauthenticated request
                // gets the authentication reply rather than the role reply.
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }

                i_reply = checkAdminRole(p_request);
                if (i_reply != null)
                {
                    return i_reply;
                }

                HashMap<String, String> i_values = getValues(p_request);

                String
                    i_type = pString.valueOf(i_values.get("metadata.type"), null),
                    i_current = pString.valueOf(i_values.get("filename_new"), null);
                CharSequence i_new = null;

                // The type checks are independent ifs, not else-ifs. A later match would replace
                // the name built by an earlier one.
                if (pString.equals(i_type, pMediaLibraryConstants.getTypesForTVShowMedias()))
                {
                    i_new = pTVShows_Episode.getFilename(
                                        p_document,
                                        i_current,
                                        i_type,
                                        i_values.get("metadata.title"),
                                        i_values.get("metadata.show"),
                                        i_values.get("metadata.season"),
                                        i_values.get("metadata.tv.episode")
                                    );
                }
                if (pString.equals(i_type, "Movie"))
                {
                    i_new = pMovies_Media.getFilename(
                        p_document,
                        i_current,
                        i_values.get("metadata.title"),
                        i_values.get("metadata.year"),
                        i_values.get("metadata.lang")
                    );
                }
                if (pString.equals(i_type, "Music"))
                {
                    i_new = pMusic_Song.getFilename(
                        p_document,
                        i_current,
                        i_values.get("metadata.artist"),
                        i_values.get("metadata.title"),
                        i_values.get("metadata.album"),
                        i_values.get("metadata.albumArtist"),
                        i_values.get("metadata.track")
                    );					    				
                }

                // for other: if not set from input, return its plain name, or its group name
                if (!pString.isValid(i_new))
                {
                    // The document's own file name is the fallback when the metadata produced no
                    // name. For a group, the fallback is an absolute path.
                    if (p_document != null)
                                {
                        File i_file = p_document.getFile();
                        i_new = i_file.getName();
                                }
                                else if (p_group != null)
                                {
                                    File i_file = pFileUtil.resolveFile(new File("c:/".concat(p_group.getName())));
                                    i_new = i_file.getAbsolutePath();
                                }
                }

                if (pString.isValid(i_new))
                {
                    // The "while(1);" prefix is part of the response body, so clients must strip
                    // it before parsing the JSON.
                    return returnUnprotectedJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "filename", i_new).toJSONString());
                }
                // Reached only when no name at all could be derived.
                return returnJSON(p_request, null);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                    pPlaylist p_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Writes the documents a session may see as an M3U list, or as PLS with numbered FileN=
         * entries.
         */
        private static class pHTTPRequest_Handler_Action_SaveAsPlaylistFile
        extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SaveAsPlaylistFile()
            {
                super();
            }


            /**
             * Documents rejected by the session's filter, or without a resolved file, add no line.
             * URL shortcut files are written as their target URL. Other files are written as
             * absolute paths with forward slashes, e.g. C:\Music\a.mp3 becomes C:/Music/a.mp3.
             */
            private void append(pFilter i_filter, pAppendable i_result, pMediaLibrary.pMediaDocument i_doc)
            {
                if (i_filter.accept(i_doc))
                            {
                                File i_file = i_doc.getResolvedFile();
                                if (i_file != null)
                                {
                                    if (pURLFileDocumentType.getDefaultInstance().accept(i_file))
                                    {
                                        i_result.append(tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString());
                                        i_result.append('\r');	// entries end with CRLF
                                        i_result.append('\n');
                                    }
                                    else
                                    {
                                        i_result.append(i_file.getAbsolutePath().replace('\\', '/'));
                                        i_result.append('\r');
                                        i_result.append('\n');
                                    }
                                }
                            }
            }

            @Override
                    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                            pHTTPRequest_Handler_Play p_play) throws Throwable
                    {
                boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");

                if (p_document != null)
                {
                    pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_document.getMediaLibrary());
                    pBaseStringBuilder i_result = new pBaseStringBuilder();

                    if (i_pls) {i_result.append("File1=");}					
                            this.append(i_filter, i_result, p_document);
            // The PLS header goes in at position 0 after the body is built. For a single
            // document the count is always 1.
            if (i_pls) {i_result.insert(0, "[playlist]\r\nNumberOfEntries=1\r\n");}
                    return this.handle(p_request, i_result, (p_group != null) ? p_group.getName() : p_document.getName());
                }

                        if (p_group != null)
                        {
                            pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_group.getMediaLibrary());
                            pBaseStringBuilder i_result = new pBaseStringBuilder();					

                            int n = 0;
                            for (Object i_doc: p_group.getObjectList(p_group.getListComparator()))
                            {
                                if (i_doc instanceof pMediaLibrary.pMediaDocument)
                                {
                                    if (!i_filter.accept((pMediaLibrary.pMediaDocument)i_doc) || ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile() == null) {continue;}
                                    // PLS entries are numbered from 1
                                    if (i_pls) {i_result.append("File"); i_result.append(n + 1); i_result.append('=');}

                                    this.append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);
                                    n++;
                                }
                            }
                            // NumberOfEntries needs the final count, so the header is inserted only after
                            // the loop.
                            if (i_pls) {i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));}

                            return this.handle(p_request, i_result, p_group.getName());
                        }

                        return RESPONSE_JSON_404;
                    }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
                    pPlaylist p_list) throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                // A null group-group is answered with 404 before any session lookup.
                if (p_groupgroup == null) {return RESPONSE_JSON_404;}

                boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");

                pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_groupgroup.getMediaLibrary());
                pBaseStringBuilder i_result = new pBaseStringBuilder();					

                int n = 0;
                // Groups are walked in the group-group's comparator order, and documents in each
                // group's own order. PLS numbering continues across groups rather than restarting
                // per group.
                for (Object i_group: p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
                {
                    if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)										
                    {						
                        for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
                        {
                            if (i_doc instanceof pMediaLibrary.pMediaDocument)
                            {
                                if (!i_filter.accept((pMediaLibrary.pMediaDocument)i_doc) || ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile() == null) {continue;}
                                // PLS entries are numbered from 1
                                if (i_pls) {i_result.append("File"); i_result.append(n + 1); i_result.append('=');}

                                this.append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);
                                n++;
                            }
                        }						
                    }
                }
                if (i_pls) {i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));}

                return this.handle(p_request, i_result, p_groupgroup.getName());				
            }

            private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, CharSequence i_result, String p_name) throws Throwable
            {
                String i_sresult = i_result.toString();
                // Content with any non-ASCII character is sent as application/text with an .m3u8
                // file name. ASCII-only content is sent as text/x-mpegurl in CP1252 with an .m3u
                // file name.
                boolean i_utf8 = pString.hasNonASCIIChars(i_result);
                pHTTPRequestHandler_TextResponse i_response = null;
                if (i_utf8)
                {
                    pBaseStringBuilder i_sb = new pBaseStringBuilder("inline; filename=\"");
                    // This branch takes p_name from its basename index to the end and replaces
                    // unusable characters with a space.
                    pFilenameUtil.toFilename(i_sb, p_name, pFilenameUtil.indexOfBasename(p_name), p_name.length(), ' ');
                    i_sb.append(".m3u8\"");

            i_response = new pHTTPRequestHandler_TextResponse("application/text", i_sresult, System.currentTimeMillis());

            i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_sb.toString());
                }
            else
            {					 			
            try
                    {
            // getBytes() uses the platform charset, but the content is ASCII-only on
            // this branch, so decoding it as CP1252 gives back the same text.
            String i_cp = new String(i_sresult.getBytes(), "CP1252");
            i_response = new pHTTPRequestHandler_TextResponse("text/x-mpegurl; charset=\"CP1252\"", i_cp, System.currentTimeMillis());
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                        i_response = new pHTTPRequestHandler_TextResponse("application/text", i_result.toString(), System.currentTimeMillis());
                    }

            pBaseStringBuilder i_inline = new pBaseStringBuilder();
            i_inline.append("inline; filename=\"");
            // This branch also takes the basename of p_name, and replaces unusable characters
            // with '-'.
            pFilenameUtil.toFilename(i_inline, p_name, pFilenameUtil.indexOfBasename(p_name, 0, p_name.length()), p_name.length(), '-');
            i_inline.append(".m3u\"");

            i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_inline.toString());
            }

            return i_response.handle(p_request);
            }
        }

        private static class pHTTPRequest_Handler_Action_AddPictures
           extends pHTTPRequest_Handler_Action
           {
            public pHTTPRequest_Handler_Action_AddPictures()
            {
                super();
            }

            private static final String[] IMAGE_URI = new String[256];

            private static final String[] IMAGE_NAME = new String[256];

            private static final String[] IMAGE_LASTMODIFIED = new String[256];

            static
            {
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                for (int i = 0; i < IMAGE_URI.length; i++)
                {
                    IMAGE_URI[i] = pBaseStringBuilder.append(i_sb, "image-uri", i);
                }
                for (int i = 0; i < IMAGE_NAME.length; i++)
                {
                    IMAGE_NAME[i] = pBaseStringBuilder.append(i_sb, "image-name", i);
                }
                for (int i = 0; i < IMAGE_LASTMODIFIED.length; i++)
                {
                    IMAGE_LASTMODIFIED[i] = pBaseStringBuilder.append(i_sb, "image-lastModified", i);
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroup p_group,
                                                                                    pMediaLibrary.pMediaDocument p_document,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod (p_request);

                if (i_reply != null)
                    return i_reply;

                if (pHTTPMessageHeaderUtil.getHeader_ContentType (p_request) == null)
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                if (!pContentTypeString.valueEquals (p_request.getHeaderValue (pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE.toString ()),
                                                                                         "application/x-www-form-urlencoded"))
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                if (p_document == null)
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                File i_folder = p_document.getResolvedFile ();

                if ((i_folder == null) || !i_folder.isDirectory ())
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                i_reply = handleURLFormData (p_request, i_folder);

                if (i_reply != null)
                    return i_reply;

                return pHTTPRequest_Handler_View.returnJSON (p_request, null);
            }

            private pHTTPMessage_Response handleURLFormData(pHTTPMessage_Request p_request,
                                                                                                            File i_folder) throws URISyntaxException,
                                                                                                                                                        Throwable
            {
                int i_n = 0;
                Object i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, "image-uri", true);

                if (i_check instanceof pHTTPMessage_Response)
                    return (pHTTPMessage_Response) i_check;

                if (i_check instanceof String)
                    i_n++;

                pBaseStringBuilder i_sb = new pBaseStringBuilder ();

                for (int i = 0; i < 1000; i++)
                {
                    i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, (i < IMAGE_URI.length) ? IMAGE_URI [i] : pBaseStringBuilder.append (i_sb, "image-uri", i), true);

                    if (i_check == null)
                        break;

                    if (i_check instanceof pHTTPMessage_Response)
                        return (pHTTPMessage_Response) i_check;

                    if (i_check instanceof String)
                        i_n++;
                }

                HashMap <String, Object> i_options = new HashMap <String, Object> (5);

                i_options.put (pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName (), true);
                i_options.put (pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName (), true);
                i_options.put (pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName (), true);
                i_options.put (pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName (), true);

                File i_fresult;
                StringBuilder i_errors = null;
                int i_errorc = 0;
                int i_total = 0;

                i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, "image-uri", true);

                if (i_check instanceof String)
                {
                    File i_file = null;

                    for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values ())
                        if ((i_file = i_handler_play.getFile (p_request, (String) i_check)) != null)
                            break;

                    String i_name = p_request.getBody_QueryParameter ("image-name", "picture-001.jpg");

                    i_options.put (pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName (),
                                                 pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong (p_request.getBody_QueryParameter ("image-lastModified",
                                                                                                                                                                                                                 "0")));

                    File i_target = new File (i_folder,
                                                                        i_name);

                    if (isInsideFolder (i_folder, i_target) &&
                            (i_fresult = pDesktop.getDefaultInstance ().downloadImage (null,
                                                                                                                                                 new pImageURIDocument ((i_file != null) ? i_file.toURI () : new URI ((String) i_check)),
                                                                                                                                                 i_target,
                                                                                                                                                 i_options)) != null)
                    {
                        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance ().created (i_fresult);

                        i_total++;
                    }
                    else
                    {
                        i_errors = new StringBuilder ("{\"error_params\":[\"image-uri\"");
                        i_errorc++;
                    }
                }

                String i_param;

                for (int i = 0; i < 1000; i++)
                {
                    i_param = (i < IMAGE_URI.length) ? IMAGE_URI [i] : pBaseStringBuilder.append (i_sb, "image-uri", i);

                    i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, i_param, true);

                    if (i_check == null)
                        break;

                    if (i_check instanceof String)
                    {
                        File i_file = null;

                        for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values ())
                            if ((i_file = i_handler_play.getFile (p_request, (String) i_check)) != null)
                                break;

                        String i_name = p_request.getBody_QueryParameter ((i < IMAGE_NAME.length) ? IMAGE_NAME [i] : pBaseStringBuilder.append (i_sb, "image-name", i), "picture-001.jpg");

                        i_options.put (pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName (),
                                                     pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong (p_request.getBody_QueryParameter ((i < IMAGE_LASTMODIFIED.length) ? IMAGE_LASTMODIFIED [i] : pBaseStringBuilder.append (i_sb, "image-lastModified", i),
                                                                                                                                                                                                                     "0")));

                        File i_target = new File (i_folder,
                                                                            pString.isValid (i_name) ? i_name : "picture-001.jpg");

                        if (isInsideFolder (i_folder, i_target) &&
                                (i_fresult = pDesktop.getDefaultInstance ().downloadImage (null,
                                                                                                                                                     new pImageURIDocument ((i_file != null) ? i_file.toURI () : new URI ((String) i_check)),
                                                                                                                                                     i_target,
                                                                                                                                                     i_options)) != null)
                        {
                            if (new File (i_folder, "=Thumbs").exists ())
                                tv.selridor.fwrk.util.pFileUtil.getDefaultInstance ().created (i_fresult);

                            i_total++;
                        }
                        else
                        {
                            if (i_errors == null)
                                i_errors = new StringBuilder ("{\"error_params\":[");

                            if (i_errorc > 0)
                                i_errors.append (',');

                            i_errors.append ('\"').append (i_param).append ('\"');
                            i_errorc++;
                        }
                    }
                }

                if (i_total != i_n)
                {
                    i_errors.append ("]}");

                    pHTTPMessage_Response i_result = new pHTTPMessage_JSONResponse (i_errors.toString ());

                    i_result.setStatus ("Error: Some pictures could not be added");

                    return i_result;
                }

                return null;
            }

            private static boolean isInsideFolder(File p_folder,
                                                                                        File p_file) throws IOException
            {
                String i_base = p_folder.getCanonicalPath ();
                String i_path = p_file.getCanonicalPath ();

                return i_path.startsWith (i_base.endsWith (File.separator) ? i_base : i_base + File.separator);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroup p_group,
                                                                                    pMediaLibrary.pMediaDocument p_document,
                                                                                    pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        private static abstract class pHTTPRequest_Handler_Action_ManageItem extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_ManageItem ()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroup p_group,
                                                                                    pMediaLibrary.pMediaDocument p_document,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                if (p_document == null)
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                pBaseStringBuilder i_sb = new pBaseStringBuilder ();
                ArrayList <String> i_play_urls = new ArrayList <String> ();
                String i_play_url = p_request.getBody_QueryParameter ("play_url");

                if (!pString.isValid (i_play_url))
                {
                    // Without a single play_url, collect the numbered play_url parameters
                    for (int i = 0; i < 1000000; i++)
                    {
                        i_play_url = p_request.getBody_QueryParameter (pBaseStringBuilder.append (i_sb, "play_url", i));

                        if (!pString.isValid (i_play_url))
                            break;

                        i_play_urls.add (i_play_url);
                    }

                    if (i_play_urls.size () < 1)
                        return new pHTTPMessage_Response (200,
                                                                                            "Error: Missing or invalid play_url parameter");
                }
                else
                    i_play_urls.add (i_play_url);

                String i_to = p_request.getQueryParameter ("to");

                if (!pString.isValid (i_to))
                    return new pHTTPMessage_Response (200,
                                                                                        "Error: Missing or invalid to parameter");

                File i_folder_to = new File (i_to);

                if (!i_folder_to.exists ())
                    return new pHTTPMessage_Response (200,
                                                                                        "Error: Target folder does not exist");

                if (!i_folder_to.isDirectory ())
                    return new pHTTPMessage_Response (200,
                                                                                        "Error: Target folder is not a folder");

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession (p_request);
                pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession (null, p_document, i_session);

                if (i_play_session == null)
                    return null;

                if (i_play_session.getFirstFile () == null)
                    return null;

                for (String i_item_url: i_play_urls)
                {
                    i_item_url = new pURIAndQueryParameters (i_item_url).getPath ();

                    File i_source = new File (i_play_session.getFirstFile (),
                                                                        pURLDecoder.decode (pFilenameUtil.basename (i_item_url),
                                                                                                                "UTF-8"));

                    if (!i_source.exists ())
                        return new pHTTPMessage_Response (200,
                                                                                            "Error: Source file does not exist");

                    if (!i_source.isFile ())
                        return new pHTTPMessage_Response (200,
                                                                                            "Error: Source file is not a file");

                    if (!process (i_source, new File (i_folder_to, i_source.getName ())))
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroup p_group,
                                                                                    pMediaLibrary.pMediaDocument p_document,
                                                                                    pPlaylist p_list) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            protected abstract boolean process(File p_source,
                                                                                 File p_target) throws Throwable;
        }

        /**
         * The copy always reports true. A failure surfaces as the exception thrown by copyFile.
         */
        private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
        {
            public pHTTPRequest_Handler_Action_CopyItem()
            {
            }

            @Override
            protected boolean process (File p_source,
                                                                 File p_target) throws Throwable
            {
                pUnix.copyFile (p_source, p_target);

                return true;
            }
        }

        private static class pHTTPRequest_Handler_Action_Copy extends pHTTPRequest_Handler_Action_CopyItem
        {
            public pHTTPRequest_Handler_Action_Copy ()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroup p_group,
                                                                                    pMediaLibrary.pMediaDocument p_document,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                File i_folder_to;

                if (p_document != null)
                {
                    String i_to = p_request.getQueryParameter ("to");

                    if ((i_reply = checkTarget (i_to)) != null)
                        return i_reply;

                    i_folder_to = new File (i_to);

                    if ((i_reply = checkTarget (i_folder_to)) != null)
                        return i_reply;

                    File i_source = p_document.getResolvedFile ();

                    if ((i_reply = checkSource (i_source)) != null)
                        return i_reply;

                    if (!process (i_source, new File (i_folder_to, i_source.getName ())))
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;

                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                if (p_group != null)
                {
                    String i_to = p_request.getQueryParameter ("to");

                    if ((i_reply = checkTarget (i_to)) != null)
                        return i_reply;

                    i_folder_to = new File (i_to);

                    if ((i_reply = checkTarget (i_folder_to)) != null)
                        return i_reply;

                    for (Object i_doc: p_group.getObjectList ())
                    {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument)
                            if ((i_reply = checkSource ((pMediaLibrary.pMediaDocument) i_doc)) != null)
                                return i_reply;
                    }

                    for (Object i_doc: p_group.getObjectList ())
                    {
                        if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
                            continue;

                        File i_source = ((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile ();

                        if ((i_reply = checkSource (i_source)) != null)
                            return i_reply;

                        if (!process (i_source, new File (i_folder_to, i_source.getName ())))
                            return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }

                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            private pHTTPMessage_Response checkTarget(String i_to)
            {
                if (!pString.isValid (i_to))
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Missing or invalid to parameter");

                return null;
            }

            private pHTTPMessage_Response checkTarget(File i_folder_to)
            {
                if (!i_folder_to.exists ())
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Target folder does not exist");

                if (!i_folder_to.isDirectory ())
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Target folder is not a folder");

                return null;
            }

            private pHTTPMessage_Response checkSource (pMediaLibrary.pMediaDocument i_doc)
            {
                return checkSource (i_doc.getResolvedFile ());
            }

            private pHTTPMessage_Response checkSource (File i_source)
            {
                if (i_source == null)
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Source file does not exist");

                if (!i_source.exists ())
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Source file does not exist");

                if (!i_source.isFile ())
                    return new pHTTPMessage_Response (403,
                                                                                        "Error: Source file is not a file");

                return null;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                                                    pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                                                                    pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

                if (i_reply != null)
                    return i_reply;

                if (p_groupgroup != null)
                {
                    String i_to = p_request.getQueryParameter ("to");

                    if ((i_reply = checkTarget (i_to)) != null)
                        return i_reply;

                    File i_folder_to = new File (i_to);

                    if ((i_reply = checkTarget (i_folder_to)) != null)
                        return i_reply;

                    Object [] i_groups = p_groupgroup.getObjectList ();

                    for (Object i_group: i_groups)
                    {
                        if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
                            continue;

                        for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList ())
                        {
                            if (i_doc instanceof pMediaLibrary.pMediaDocument)
                                if ((i_reply = checkSource ((pMediaLibrary.pMediaDocument) i_doc)) != null)
                                    return i_reply;
                        }
                    }

                    for (Object i_group: i_groups)
                    {
                        if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
                            continue;

                        for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList ())
                        {
                            if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
                                continue;

                            File i_source = ((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile ();

                            if ((i_reply = checkSource (i_source)) != null)
                                return i_reply;

                            if (!process (i_source, new File (i_folder_to, i_source.getName ())))
                                return pHTTPRequest_Handler.RESPONSE_JSON_500;
                        }
                    }

                    return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }


        /**
         * Renames the file named by play_url, inside the play session's first file, to "name".
         * Only documents are handled; all other calls reply 404.
         */
        private static class pHTTPRequest_Handler_Action_RenameItem extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_RenameItem()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                // Authentication is checked first, then the admin role. Any non-null reply ends
                // the request with that reply.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                if (p_document != null)
                {
                    String i_play_url = p_request.getQueryParameter("play_url");
                    if (!pString.isValid(i_play_url)) return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");

                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
                    if (i_play_session == null) return null;
                    if (i_play_session.getFirstFile() == null) return null;

                    // play_url is URL-decoded, then only its last segment is used, resolved against
                    // the play session's first file.
                    File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_play_url, "UTF-8")));
                    if (!i_source.exists()) return new pHTTPMessage_Response(200, "Error: Source file does not exist");
                    if (!i_source.isFile()) return new pHTTPMessage_Response(200, "Error: Source file is not a file");
                    if (i_source.getParentFile() == null) return new pHTTPMessage_Response(200, "Error: Source file parent does not exist");

                    String i_name = p_request.getQueryParameter("name");
                    if (!pString.isValid(i_name)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    // The name must be a plain base name that toFilename leaves unchanged, so the
                    // file never leaves the source's folder.
                    if (i_name.indexOf('/') >= 0 || i_name.indexOf('\\') >= 0) return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\");
                    if (!i_name.equals(pFilenameUtil.toFilename(i_name))) return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters");

                    File i_new = new File(i_source.getParentFile(), i_name);
                    // Renaming to the same path succeeds without touching the disk. Both the File
                    // and its absolute path must match.
                    if (i_new.equals(i_source) && i_new.getAbsolutePath().equals(i_source.getAbsolutePath())) return pHTTPRequest_Handler.RESPONSE_JSON_200;

                    boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
                    // An existing target is a conflict unless replace=true or the new name differs
                    // from the source only by letter case. On a case-insensitive file system,
                    // exists() reports the source itself for such a name.
                    if (i_new.exists() && !i_name.equalsIgnoreCase(i_source.getName()) && !i_replace) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;

                    if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new, true, false)) return pHTTPRequest_Handler.RESPONSE_JSON_200;

                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }


        /**
         * Creates a folder of one or two levels named by "name" inside a pictures or books item,
         * then adds it to the media library.
         */
        private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_CreateFolder()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                File i_file = null;
                boolean i_book = false;
                if (p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media)
                {
                    i_file = p_document.getResolvedFile();
                    i_book = p_document instanceof pBooks_Media;
                }
                else if (p_group instanceof pPictures_Group || p_group instanceof pBooks_Group)
                {
                    i_file = p_group.getResolvedFile();
                    i_book = p_group instanceof pBooks_Group;
                }

                // The target is the document when it is a picture folder or book, otherwise the
                // group when it is a pictures or books group. It must be an existing directory.
                if (i_file == null || !i_file.isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_404;

                File i_child = null; 

                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                // Two segments are tried first, for example "Album/Trip". Only the outer folder is
                // checked for a name clash, and the middle folder may not exist yet.
                if (PATTERN_2FOLDERNAME.matcher(i_name).matches())
                {
                    if (i_name.startsWith("../")) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    i_child = new File(i_file, i_name);
                    if (i_child.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                    if (i_child.getParentFile() == null) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }
                else if (PATTERN_FOLDERNAME.matcher(i_name).matches())
                {
                    i_child = new File(i_file, i_name);
                    if (i_child.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                    if (i_child.getParentFile() == null) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    if (!i_child.getParentFile().exists()) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    if (!i_child.getParentFile().isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }
                else
                {
                    return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }

                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_child.getAbsolutePath(), "...");
                // A path inside i_child is passed so that i_child is the folder made. The
                // two-segment branch never checks the middle folder, so it relies on this call to
                // make that folder too.
                pUnix.createFileFolder(new File(i_child, "foo"));

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;

                if (p_document != null)
                {
                    // The book or picture-folder type follows the item that held the target.
                    // ADD_EMPTY_FOLDERS lets the new empty folder be registered.
                    i_task = p_document.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
                }
                else
                {
                    i_task = p_group.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
                }
                // The reply is derived from the add task.
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }


        /**
         * Writes editable metadata back for documents or whole groups, and starts thumbnail
         * optimization or video transcoding. With "status" it reports a running task instead.
         */
        private static class pHTTPRequest_Handler_Action_Optimize extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_Optimize()
            {
            }

            public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library)
                    throws Throwable
            {
                String i_id = p_request.getQueryParameter("statusid");
                if (!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

                pFutureTask<?> i_t = pFutureTask.getTask(i_id);
                if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
                pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;

                try
                {
                    // A one-microsecond timeout makes this a poll that does not block. A timeout
                    // means the task is still running, so the reply carries its progress JSON. A
                    // finished task replies 500 if it failed and an empty JSON reply if it
                    // succeeded.
                    i_task.get(1, TimeUnit.MICROSECONDS);
                }
                catch (TimeoutException ex)
                {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
                }

                if (!i_task.succeeded()) return pHTTPRequest_Handler.RESPONSE_JSON_500;

                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }

            private static pHTTPMessage_Response optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document) throws Throwable
            {
                File i_file = p_document.getResolvedFile();
                if (i_file != null)
                {
                    ArrayList<String> i_metadata_to_save = null;

                    for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
                    {
                        if (i_type.isReadOnly()) continue;
                        if (i_type.isTechnical()) continue;

                        /* Do not save type class of type other than String for now */
                        if (!i_type.getValueClass().equals(String.class)) continue;

                        if (pString.equals(i_type.getID(), p_names))
                        {
                            /* Do not save title and type if they were not found in the file/folder name/path */
                            String i_ovalue = pMetadataLiteConfig.getMetadata(i_file, "metadata.title", null);
                            if (!pString.isValid(i_ovalue)) continue;
                        }

                        String i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document);
                        // The list is created on first use and holds id and value pairs in turn,
                        // for example ["metadata.title", "Trip", "metadata.type", "Album"]. It
                        // stays null when nothing qualifies, and then changeMetadata is not
                        // called.
                        if (i_metadata_to_save == null) i_metadata_to_save = new ArrayList<>();
                        i_metadata_to_save.add(i_type.getID());
                        i_metadata_to_save.add(i_value);
                    }

                    if (i_metadata_to_save != null) p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));

                    // Picture folders and book folders get a "=Thumbs" subfolder before
                    // optimizing. A failure to create it is only logged, and optimizing goes
                    // ahead. These folders reply with the task's status JSON at once and never
                    // reach the video check.
                    if ((p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media) && i_file.isDirectory())
                    {
                        File i_tf = new File(i_file, "=Thumbs");
                        if (!i_tf.exists())
                        {
                            try
                            {
                                pUnix.createFileFolder(new File(i_tf, "foo"));
                            }
                            catch (Exception ex)
                            {
                                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to create folder: ", i_tf.getAbsolutePath(), ex);
                            }
                        }
                        // The "scale" parameter defaults to false when absent.
                        pMediaLibrary.pFutureTask_WithJSONStatus i_task = pPictures_PictureFolder.optimize(i_file, pHTTPMessage_RequestUtil.getBoolean(p_request, "scale", false), false);
                        return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
                    }

                    // Video files are handed to a transcoder that is started here, and the reply
                    // does not wait for it to finish.
                    if (p_document.getMetadata().hasVideo())
                    {
                        if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");

                        pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();
                        pMediaTranscoder i_transcoder = i_mgr.getVideoTranscoder(i_file, p_request.getQueryParameters());

                        i_transcoder.setDocument(p_document);
                        i_transcoder.start();

                        return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                    }
                }

                // Reached when there is no resolved file, or when it is neither a picture or book
                // folder nor a video.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }


            /**
             * Metadata ids that are saved only when a title was found in the file or folder name
             * or path.
             */
            private static final String[] p_names = new String[] { "metadata.title", "metadata.type" };

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                // "status=true" polls a task started earlier by its "statusid". It needs
                // p_document or p_group to be non-null.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                {
                    return handleTaskStatus(p_request, p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary());
                }

                if (p_document != null)
                {
                    return optimize(p_request, p_document);
                }
                if (p_group != null)
                {
                    // A group is optimized document by document, and each document's reply is
                    // discarded. "recurse" defaults to true.
                    optimize(p_request, p_group, pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true));
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Optimizes every document in the group, then, when p_recurse is set, every child
             * group depth-first. Recursion depth equals the depth of the group tree.
             */
            private static void optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, boolean p_recurse) throws Throwable
            {
                for (Object i_obj : p_group.getObjectList())
                {
                    if (i_obj instanceof pMediaLibrary.pMediaDocument) optimize(p_request, (pMediaLibrary.pMediaDocument) i_obj);
                }

                if (p_recurse)
                {
                    pBaseSimpleList i_children = p_group.getChildren();
                    if (i_children != null)
                    {
                        for (Object i_obj : i_children.getObjectList())
                        {
                            if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup) optimize(p_request, (pMediaLibrary.pMediaDocumentGroup) i_obj, p_recurse);
                        }
                    }
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Saves a document's editable String metadata, and reports the status of an async task by
         * statusid.
         */
        private static class pHTTPRequest_Handler_Action_SaveAsyncMetadata
        extends pHTTPRequest_Handler_Action
        {
            @SuppressWarnings("unused")
            public pHTTPRequest_Handler_Action_SaveAsyncMetadata()
            {
                super();
            }

            public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library)
            throws Throwable
            {
                // Retrieve the service return status...
                String i_id = p_request.getQueryParameter("statusid");
                // A missing or invalid statusid is rejected before any task lookup.
                if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

                pFutureTask<?> i_t = pFutureTask.getTask(i_id);
                // This also rejects an unknown id, where no task is found, with the same
                // invalid-statusid response.
                if(!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

                pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;

                // if the task is not completed yed, return the json status...
                try
                {
                    // A one-microsecond wait is effectively a poll. A timeout means the task is
                    // still running, so the client gets the current status JSON and is expected to
                    // ask again.
                    i_task.get(1L, TimeUnit.MICROSECONDS);
                }
                catch(TimeoutException ex) { return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON()); }

                // if the task was not successful, send an error back...
                if(!i_task.succeeded()) return pHTTPRequest_Handler.RESPONSE_JSON_500;

                // else, just confirm...
                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }

            private pHTTPMessage_Response save(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document) throws Throwable
            {
                File i_file = p_document.getResolvedFile();
                if(i_file!= null)
                {
                    ArrayList<String> i_metadata_to_save = null;
                    for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
                    {
                        if(!i_type.isReadOnly() && !i_type.isTechnical() && (i_type.getValueClass().equals(String.class)))
                        {
                            // Only writable, non-technical, String-valued metadata types are
                            // gathered. Each value is read through the provider registered under
                            // the type's async ID.
                            String i_value = pStringProviders.getDefaultInstance(i_type.getAsyncID(), false).toString(p_document);
                            if(i_metadata_to_save == null) i_metadata_to_save = new ArrayList<String>();

                            // The list alternates ID and value, for example [id0, value0, id1,
                            // value1], and is handed flat to changeMetadata.
                            i_metadata_to_save.add(i_type.getID());
                            i_metadata_to_save.add(i_value);
                        }
                    }

                    // The list is created lazily, so changeMetadata is not called when no type
                    // qualifies.
                    if(i_metadata_to_save!= null) p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                // Authentication is checked before the admin role. Either check returns a ready
                // response to stop the request.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply != null) return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if(i_reply != null) return i_reply;

                // With status=true the request polls an earlier save task by statusid instead of
                // starting a new save.
                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                {
                    // The library comes from the document when one is given, otherwise from the
                    // group.
                    return handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) ((p_document != null) ? p_document : p_group)).getMediaLibrary());
                }
                else
                {
                    if(p_document != null) return save(p_request, p_document);
                    else return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
            throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Starts an optimization of a video file through the conversion manager, and reports its
         * progress by statusid.
         */
        private static class pHTTPRequest_Handler_Action_OptimizeFile
        extends pHTTPRequest_Handler_Action
        {
            @SuppressWarnings("unused")
            public pHTTPRequest_Handler_Action_OptimizeFile()
            {
                super();
            }

            private pHTTPMessage_Response optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document)
            throws Throwable
            {
                File i_file = p_document.getResolvedFile();
                // Only video files with an .mp4 or .m4v extension are optimized. Anything else, or
                // a document with no resolved file, gets 404.
                if((i_file != null) &&
                   (p_document.getMetadata().hasVideo()) &&
                   (pFilenameUtil.extensionMatches(i_file, ".mp4") ||
                    pFilenameUtil.extensionMatches(i_file, ".m4v")))
                {
                    if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");

                    // The inner handle returns either a finished error response or a String
                    // conversion id.
                    Object i_response = handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata());
                    if(i_response instanceof pHTTPMessage_Response) return (pHTTPMessage_Response) i_response;
                    else return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_response.toString(), "\"}"));
                }
                else return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMetadata p_infile)
            throws Throwable
            {
                // The instanceof test also covers a null metadata object.
                if(!(p_infile instanceof pFileUtil.pFileContainer)) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");

                File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
                if(i_file == null) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                if(!i_file.exists()) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
                try
                {
                    // A null id from the conversion manager is reported as 500.
                    String i_id = pConversionManager.getDefaultInstance().optimize(p_infile, i_file, null, p_library.getErrorEventHandler());
                    if(i_id!= null) return i_id;
                    else return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                catch(IllegalArgumentException ex) { return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage())); }
                catch(IllegalStateException ex) { return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage())); }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if(i_reply != null) return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if(i_reply != null) return i_reply;

                if(pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                {
                    String i_id = p_request.getQueryParameter("statusid");
                    if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

                    try
                    {
                        // While the conversion is running, the same async payload is echoed so the
                        // client keeps polling.
                        if(!pConversionManager.getDefaultInstance().isCompleted(i_id)) return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\":true,\"statusid\":\"", i_id, "\"}"));

                        Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);
                        // When the conversion ends in a pRunnable, its output slot 0 is returned
                        // as the response. Otherwise the code falls through to the plain success
                        // reply.
                        if(i_runnable_import instanceof pSwingUtil.pRunnable) return (pHTTPMessage_Response) ((pSwingUtil.pRunnable) i_runnable_import).getOutputData(0);
                    }
                    catch(pDesktop.pDesktopExecutionException ex) { return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex); }
                    catch(pSwingUtil.pRunnable.pExecutionFailure ex) { return pHTTPRequest_Handler.RESPONSE_JSON_500; }

                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }
                else
                {
                    if(p_document != null) return optimize(p_request, p_document);
                    else return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
            throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Collects image JSON objects from the object providers named by the image ids into one
         * "images" array.
         */
        private static class pHTTPRequest_Handler_Action_GetImages
        extends pHTTPRequest_Handler_Action
        {
            private String[] m_image_ids;

            public pHTTPRequest_Handler_Action_GetImages(String p_id)
            {
                super();
                // A single id is wrapped so both constructors share the same loop.
                m_image_ids = new String[]{ p_id };
            }

            public pHTTPRequest_Handler_Action_GetImages(String[] p_ids)
            {
                super();
                // The caller's array is kept by reference.
                m_image_ids = p_ids;
            }

            public String[] getImageIDs() { return m_image_ids; }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                for(String i_id: m_image_ids)
                {
                    // The document is preferred over the group as the provider source.
                    Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject((p_document != null) ? p_document : p_group);
                    // Results that are not lists, including null, add nothing.
                    if(i_list instanceof pSimpleList)
                    {
                        for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
                    }
                }
                i_result.closeArray();
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
            throws Throwable { return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, p_list); }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");
                for(String i_id: m_image_ids)
                {
                    Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_groupgroup);
                    // For a group of groups, each provider must return a pSimpleList or null.
                    if(i_list!= null) for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
                }
                i_result.closeArray();
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }
        }

        /**
         * The image listings differ only in the metadata keys passed to the base class.
         */
        private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetArtworkImages()
            {
                super("metadata.images");
            }
        }

        private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetBackdropImages()
            {
                super("metadata.backdrops");
            }
        }

        /**
         * Uses the same provider ids as the poster handler, then adds file-based thumbnails,
         * screenshots and images of the group.
         */
        private static class pHTTPRequest_Handler_Action_GetAllArtworksImages
        extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetAllArtworksImages() { super(new String[] {"metadata.posters", "metadata.season.posters"}); }

            private void addFile(pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocument i_doc, File i_file)
            throws MalformedURLException
            {
                // Files that do not exist on disk are skipped.
                if(i_file.exists()) addFile(i_result, i_doc, pTheaterView.getResourceHTTPURL(i_doc, i_file));
            }

            private void addFile(pJSONObjectBuilder i_result, pMediaLibrary.pMediaLibrary_Object i_doc, CharSequence i_url)
            throws MalformedURLException
            {
                // Null or empty URLs add no entry.
                if(pString.isValid(i_url))
                {
                    i_result.addArrayObject();
                    // The uri member is made from "/rose/", the library ID, "/resources/" and the
                    // URL, in that order.
                    i_result.addMember("uri", "/rose/", i_doc.getMediaLibrary().getID(), "/resources/", i_url);
                    i_result.closeObject();
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");

                for(String i_id: getImageIDs())
                {
                    Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject((p_document != null) ? p_document : p_group);
                    if(i_list instanceof pSimpleList)
                    {
                        for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
                    }
                }

                // File entries follow the provider images, so the array order is: provider images,
                // then document files, then child group thumbnails.
                if(p_group != null) addFiles(i_result, p_group);

                i_result.closeArray();
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
            throws Throwable
            {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("images");

                // One thumbnail per group, in the group-of-groups' sort order. The elements must
                // be pMediaDocumentGroup.
                for(Object i_doc : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
                {
                    addFile(i_result, (pMediaLibrary.pMediaDocumentGroup) i_doc, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocumentGroup) i_doc).getMediaLibrary(), (pMediaLibrary.pMediaDocumentGroup) i_doc));
                }

                // For an actor, pictures from the "pictures.models" group with the actor's name
                // are added when that feature is enabled for the library.
                if(p_groupgroup instanceof pMovies_Actor)
                {
                    // Add associated pictures if needed...
                    pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                    if(pMediaLibraryUtil.listPicturesModelsEnabled(i_library))
                    {
                        pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor) p_groupgroup).getName());
                        if(i_group != null)
                        {
                            // The group's own thumbnail is added only if its default thumbnail
                            // file exists. Its documents and children are added either way.
                            if(i_group.getDefaultThumbnailFile().exists()) addFile(i_result, i_group, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_group.getMediaLibrary(), i_group));
                            addFiles(i_result, i_group);
                        }
                    }
                }

                i_result.closeArray();
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }

            private void addFiles(pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group)
            throws MalformedURLException
            {
                // Each document can add up to three entries: thumbnail, screenshot and image, each
                // only when present.
                for(Object i_doc : p_group.getObjectList(p_group.getListComparator()))
                {
                    addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocument) i_doc).getMediaLibrary(), (pMediaLibrary.pMediaDocument) i_doc));
                    addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, ((pMediaLibrary.pMediaDocument) i_doc).getDefaultScreenshotFile());
                    addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, ((pMediaLibrary.pMediaDocument) i_doc).getDefaultImageFile());
                }

                pBaseSimpleList i_children = p_group.getChildren();
                // Child groups add only their thumbnail. Their contents are not walked.
                if(i_children != null) for(Object i_ogroup : i_children.getObjectList()) addFile(i_result, (pMediaLibrary.pMediaDocumentGroup) i_ogroup, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocumentGroup) i_ogroup).getMediaLibrary(), (pMediaLibrary.pMediaDocumentGroup) i_ogroup));
            }
        }

        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetPosterImages()
            {
                // The poster listing covers both regular and season posters.
                super(new String[]{"metadata.posters","metadata.season.posters"});
            }
        }

        private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
            {
                super("metadata.season.banners");
            }
        }

        private static class pHTTPRequest_Handler_Action_SetPosition extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetPosition()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                 pMediaLibrary.pMediaDocumentGroup p_parent,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pHTTPRequest_Handler_Play p_handler)
                    throws Throwable
            {
                pHTTPMessage_Response i_reply = null;

                // A non-null reply from either check is the refusal and is returned unchanged.
                // Authentication is checked before the admin role.
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                // A missing or non-numeric "old" or "new" becomes -1 and is still passed on to
                // setPosition.
                int i_old = pIntegerUtil.convert(p_request.getQueryParameter("old"),-1);
                int i_new = pIntegerUtil.convert(p_request.getQueryParameter("new"),-1);

                // Only playlist parents can be reordered. Any other parent, or a false from
                // setPosition, gives 404.
                if (p_parent instanceof pPlaylists_Playlist)
                {
                    if (((pPlaylists_Playlist)p_parent).setPosition(i_old,i_new))
                        return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return RESPONSE_JSON_404;
            }

            /**
             * Reordering needs a playlist as parent, so the other targets always get 404.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                 pMediaLibrary.pMediaDocumentGroup p_parent,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pPlaylist p_playlist)
                                                        throws Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Action name to handler, shared by every view and filled only in the static block below.
         * m_actions_docs holds document-level actions, and only "move-item" is registered there.
         */
        private static HashMap<String,pHTTPRequest_Handler_Action> m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();

        private static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap<String,pHTTPRequest_Handler_Action_Document>();

        static
        {
            m_actions.put("contents",new pHTTPRequest_Handler_Action_GetContents());
                m_actions.put("create-folder",new pHTTPRequest_Handler_Action_CreateFolder());
                m_actions.put("copy",new pHTTPRequest_Handler_Action_Copy());
                m_actions.put("copy-item",new pHTTPRequest_Handler_Action_CopyItem());
                m_actions_docs.put("move-item",new pHTTPRequest_Handler_Action_MoveItem());
                m_actions.put("delete-item",new pHTTPRequest_Handler_Action_DeleteItem());
                m_actions.put("rename-item",new pHTTPRequest_Handler_Action_RenameItem());
                m_actions.put("reimport",new pHTTPRequest_Handler_Action_ReImport());
                m_actions.put("reimport-parent-folder",new pHTTPRequest_Handler_Action_ReImportParentFolder());
                m_actions.put("get-access",new pHTTPRequest_Handler_Action_GetAccess());
                m_actions.put("set-access",new pHTTPRequest_Handler_Action_SetAccess());
            m_actions.put("play",            new pHTTPRequest_Handler_Action_Play());
                m_actions.put("reset-play",new pHTTPRequest_Handler_Action_ResetPlay());
                m_actions.put("incr-play",new pHTTPRequest_Handler_Action_IncrPlay());
                m_actions.put("play-update",new pHTTPRequest_Handler_Action_PlayUpdate());
                m_actions.put("add-to-playlist",new pHTTPRequest_Handler_Action_AddToPlaylist());
                m_actions.put("remove-from-playlist",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("delete",          new pHTTPRequest_Handler_Action_Remove());
                // "remove" is an alias of "remove-from-playlist", while "delete" maps to a
                // different handler.
                m_actions.put("remove",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
                m_actions.put("rename",new pHTTPRequest_Handler_Action_Rename());
                m_actions.put("rename-parent-folder",new pHTTPRequest_Handler_Action_RenameParentFolder());
            m_actions.put("optimize",new pHTTPRequest_Handler_Action_Optimize());
                m_actions.put("optimize-file",new pHTTPRequest_Handler_Action_OptimizeFile());
            m_actions.put("add-picture",     new pHTTPRequest_Handler_Action_AddPictures());
            m_actions.put("artworks",             new pHTTPRequest_Handler_Action_GetArtworkImages());
                m_actions.put("set-artwork",new pHTTPRequest_Handler_Action_SetArtworkImage());
                m_actions.put("allartworks",new pHTTPRequest_Handler_Action_GetAllArtworksImages());
            m_actions.put("backdrops",             new pHTTPRequest_Handler_Action_GetBackdropImages());
                // All set-* image actions share one handler class and differ only in the image
                // type.
                m_actions.put("set-backdrop",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BACKDROP));
            m_actions.put("posters",             new pHTTPRequest_Handler_Action_GetPosterImages());
                m_actions.put("set-poster",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.POSTER));
            m_actions.put("season-banners",             new pHTTPRequest_Handler_Action_GetSeasonBannerImages());
                m_actions.put("set-season-banner",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BANNER));
                m_actions.put("set-image",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.IMAGE));
                m_actions.put("set-screenshot",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.SCREENSHOT));
                m_actions.put("set-position",new pHTTPRequest_Handler_Action_SetPosition());
            m_actions.put("find-metadata",   new pHTTPRequest_Handler_Action_FindMetadata());
            m_actions.put("get-metadata",        new pHTTPRequest_Handler_Action_GetMetadata());
            m_actions.put("set-metadata",        new pHTTPRequest_Handler_Action_SetMetadata());
            m_actions.put("get-file",new pHTTPRequest_Handler_Action_GetFile());
                m_actions.put("set-file",new pHTTPRequest_Handler_Action_SetFile());
                m_actions.put("get-url",new pHTTPRequest_Handler_Action_GetURL());
                m_actions.put("get-trailers",new pHTTPRequest_Handler_Action_GetTrailers());
                m_actions.put("suggest-filename",new pHTTPRequest_Handler_Action_SuggestFilename());
                m_actions.put("save-as-playlist-file",new pHTTPRequest_Handler_Action_SaveAsPlaylistFile());
                m_actions.put("download",new pHTTPRequest_Handler_Action_Download());
                m_actions.put("download-url",new pHTTPRequest_Handler_Action_DownloadURL());
                m_actions.put("convert-to-mp4",new pHTTPRequest_Handler_Action_Convert());

        }

        /**
         * Holds the image type to set. getURI validates the request before the URI is used.
         */
        private static class pHTTPRequest_Handler_Action_SetImage
            extends
                pHTTPRequest_Handler_Action
        {
            /**
             * Selects the image slot to write and gives the maximum height that fetched artwork is
             * scaled to.
             */
            private pMediaLibrary.IMAGE_TYPE m_data_type;

            public pHTTPRequest_Handler_Action_SetImage(
                    final pMediaLibrary.IMAGE_TYPE p_type_in
            )
            {
                super();
                m_data_type = p_type_in;
            }

            /** Checks the image URI parameter <CODE>p_param_name</CODE> of the request.
             * @param p_request the request.
             * @param p_param_name the name of the parameter.
             * @param p_ignore_missing whether a missing parameter is accepted.
             * @return the URI if it is valid, <CODE>null</CODE> if the parameter is missing and
             * <CODE>p_ignore_missing</CODE> is set, or an error response otherwise.
             */
            public static
                Object
            checkURI(
                    final pHTTPMessage_Request p_request
                    , final String p_param_name
                    , final boolean p_ignore_missing
            )
            {
                // The result is one of three things: null (missing parameter that may be ignored),
                // the URI string, or an error response. Callers must check which with instanceof.
                final Object ret;
                final String i_uri = p_request.getBody_QueryParameter(p_param_name);
                if(
                        (i_uri == null)
                        && p_ignore_missing
                )
                {
                    ret = null;
                } else if(i_uri == null) {
                    // Errors are returned with status 200 and a plain text body starting "Error:",
                    // not with an HTTP error status.
                    return new pHTTPMessage_Response(200, "Error: Missing parameter: ".concat(p_param_name));
                } else if( ! pString.isValid(i_uri) ) {
            return new pHTTPMessage_Response(200, "Error: Invalid parameter: ".concat(p_param_name));
                } else {
                    // the literal "null" clears the image
                    switch(i_uri) {
                            // "null" skips the image URI check, so the caller must test for it
                            // before using the value as a URI.
                            case "null":
                                ret = i_uri;
                                break;
                        default:
                            // Any other value must be accepted by pImageURIDocument, otherwise it
                            // is rejected as invalid.
                            if( pImageURIDocument.accept(i_uri) ) {
                                ret = i_uri;
                            } else {
                                return new pHTTPMessage_Response(200, "Error: Invalid parameter: ".concat(p_param_name));
                            }
                    }
                }
                return ret;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request p_request
                    , final pMediaDocumentGroup p_group
            , final pMediaDocument p_mediadocument
                    , final pHTTPRequest_Handler_Play p_play
            )
                throws
            Throwable
            {
                // Authentication is checked before the POST check, so an unauthenticated request
                // gets the auth response whatever its method.
                pHTTPMessage_Response ret = checkAuth(p_request);
                if( ret != null ) {
                    return ret;
                }
                ret = checkPost(p_request);
                if( ret != null ) {
                    return ret;
                }

                final String i_v;
                if( pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false) ) {
                    // A missing or non-numeric "ms" converts to -1, so only offsets of zero or
                    // more reach the screenshot.
                    final long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if( i_ms < 0 ) {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }
                    if( p_mediadocument != null ) {
            File i_file = p_mediadocument.getFile();
            i_file = pFileUtil.resolveFile(i_file);
            if( i_file != null ) {
            final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);
            if( i_thumb.exists() ) {
            try {
            String i_v2 = p_mediadocument.getMediaLibrary().setImage(m_data_type, null, p_mediadocument, new pImageURIDocument(i_thumb.toURI()), "capture");
            if( i_v2 != null ) {
            return new pHTTPMessage_Response(i_v2);
            }
            } finally {
            // The temporary screenshot is deleted even when setImage
            // throws. If the screenshot was not produced or setImage
            // returns null, the method falls through to the 404 response
            // below.
            if( i_thumb instanceof pTempFile ) {
            pFileUtil.asyncDelete(i_thumb);
            }
            }
            }
            }
                    }
                    // With capture requested, this is reached when there is no document or file,
                    // or when no image was stored.
                    ret = RESPONSE_JSON_404;
                } else {
                    final Object i_uri = getURI(p_request);
                    if( i_uri instanceof String ) {
                        final String i_copy_to_children_file = p_request.getQueryParameter("saveToChildren");
                        // A document takes precedence over the group when both are present. The
                        // group branch is the only one that honours "saveToChildren".
                        if( p_mediadocument != null ) {
                            if( i_uri.equals("null") ) {
            i_v = p_mediadocument.getMediaLibrary().setImage(m_data_type, (String) null, p_mediadocument, ((File) null), (String) null);
                                if( i_v != null ) {
                                    ret = new pHTTPMessage_Response(i_v);
                                } else {
                                    // A null result from setImage means the image was not stored.
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            } else {
                                final File i_artf = getArtworkAsFile(p_request, p_mediadocument.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                                if( i_artf != null ) {
                                    try {
                                        i_v = p_mediadocument.getMediaLibrary().setImage(m_data_type, null, p_mediadocument, i_artf, (String) i_uri);
                                        if( i_v != null ) {
                                            ret = new pHTTPMessage_Response(i_v);
                                        } else {
                                            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                        }
                                    } finally {
                                        // Only temporary files are deleted. A file returned by
                                        // getArtworkAsFile that is not a pTempFile is left in
                                        // place.
                                        if( i_artf instanceof pTempFile ) {
                                            pFileUtil.asyncDelete(i_artf);
                                        }
                                    }
                                } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            }
                        } else if( p_group != null ) {
                            if( i_uri.equals("null") ) {
            i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, p_group, ((File) null), (String) null);
                                if( i_v != null ) {
                                    ret = new pHTTPMessage_Response(i_v);
                                } else {
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            } else {
                                final File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                                if( i_artf != null ) {
                                    try {
            if( ! pString.isValid(i_copy_to_children_file) ) {
            i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
            if( i_v != null ) {
            ret = new pHTTPMessage_Response(i_v);
            } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
            } else {
            // Only a valid "saveToChildren" value selects this
            // overload. The value is read as an XML boolean, and
            // anything unrecognised counts as false.
            i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri, pBooleanUtil.convertXMLvalue(i_copy_to_children_file, false), true);
            if( i_v != null ) {
            ret = new pHTTPMessage_Response(i_v);
            } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
            }
                                    } finally {
                                        if( i_artf instanceof pTempFile ) {
                                            pFileUtil.asyncDelete(i_artf);
                                        }
                                    }
                                } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            }
                        } else {
                            // Neither a document nor a group was named.
                            ret = RESPONSE_JSON_404;
                        }
                    } else {
                        // Any non-String result of getURI is treated as the error response to send
                        // back as is.
                        ret = (pHTTPMessage_Response) i_uri;
                    }
                }
                return ret;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request p_request
                    , final pMediaDocumentGroup p_group
                    , final pMediaDocument p_mediadocument
                    , final pPlaylist p_list
            )
                throws
                    Throwable
            {
                // Playlists have no image to set. This overload always answers 404.
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request p_request
                    , final pMediaDocumentGroupGroup p_group
                    , final pHTTPRequest_Handler_Play p_play
            )
                throws
                    Throwable
            {
                pHTTPMessage_Response ret = checkAuth(p_request);
                if( ret != null ) {
                    return ret;
                }
                ret = checkPost(p_request);
                if( ret != null ) {
                    return ret;
                }

                final String i_v;

                final Object i_uri = getURI(p_request);
                if( i_uri instanceof String ) {
                    if( p_group != null ) {
                        if( i_uri.equals("null") ) {
            i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, p_group, ((File) null), (String) null);
            if( i_v != null ) {
            ret = new pHTTPMessage_Response(i_v);
            } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
                        } else {
                            final File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
                            if( i_artf != null ) {
                                try {
                                    i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
                                    if( i_v != null ) {
                                        // On success this overload answers through a text response
                                        // handler, while the document and group overloads wrap the
                                        // string directly.
                                        return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
                                    }
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                } finally {
                                    if( i_artf instanceof pTempFile ) {
                                        pFileUtil.asyncDelete(i_artf);
                                    }
                                }
                            } else {
            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                            }
                        }
                    } else {
                        // A missing group gives 500 here, whereas the document and group overload
                        // answers 404.
                        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                } else {
                    ret = (pHTTPMessage_Response) i_uri;
                }
                return ret;
            }

            public pMediaLibrary.IMAGE_TYPE getImageType() { return m_data_type; }

            /**
             * Returns an error response if the request is not a form-encoded POST,
             * otherwise the result of checking its "image-uri" parameter.
             * @param p_request The request to process.
             */
            protected Object getURI(pHTTPMessage_Request p_request)
            {
                // A non-POST request gets whatever response checkPostMethod builds.
                pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
                if(i_reply!= null) return i_reply;

                // The null check must come first, because the next line calls getMIMEType on the
                // header.
                if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;
                // Only form-encoded bodies are accepted. Any other content type gets 404.
                if(!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return pHTTPRequest_Handler.RESPONSE_JSON_404;

                return checkURI(p_request, "image-uri", false);
            }
        }

        /**
         * Sets artwork through a metadata change task instead of setImage, and answers with the
         * artwork version and thumbnail URL.
         */
        private static class pHTTPRequest_Handler_Action_SetArtworkImage
            extends
                pHTTPRequest_Handler_Action_SetImage
        {
            public pHTTPRequest_Handler_Action_SetArtworkImage() {
                // Fixed to the ARTWORK image type.
                super(pMediaLibrary.IMAGE_TYPE.ARTWORK);
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request p_request
                    , final pMediaDocumentGroup p_group
                    , final pMediaDocument p_document
                    , final pHTTPRequest_Handler_Play p_play
            )
                    throws Throwable
            {
                pHTTPMessage_Response ret = checkAuth(p_request);
                if( ret != null ) {
                    return ret;
                }
                ret = checkPost(p_request);
                if( ret != null ) {
                    return ret;
                }

                if( pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false) ) {
                    final long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if( i_ms < 0 ) {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }
                    if( p_document != null ) {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if( i_file != null ) {
                            final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);
                            // Unlike the base class, an empty screenshot also counts as a failure.
                            // A missing file gives 404 and a failed screenshot gives 500.
                            if( (i_thumb.exists())
                                    && (i_thumb.length() > 0)
                            ) {
                                final int i_height = p_document.getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
                                // Re-encodes the screenshot to JPEG in place, since the same file
                                // is both input and output. The height is the configured library
                                // artwork height, not the image type's maximum height.
                                pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
                                // From here on handleTask owns the temporary file: its task
                                // deletes it once it has run.
                                return handleTask(p_request, i_thumb, p_document);
                            }
                            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                        } else {
                            ret = RESPONSE_JSON_404;
                        }
                    } else {
                        ret = RESPONSE_JSON_404;
                    }
                } else {
                    final Object i_uri = getURI(p_request);
                    if( i_uri instanceof String ) {
                        if(
                                (p_document != null)
                        ) {
                            // The literal "null" is not special-cased here. It is passed to
                            // getArtworkAsFile like any other URI.
                            final pTempFile i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                            if( i_artf != null ) {
                                ret = handleTask(p_request, i_artf, p_document);
                            } else {
                                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                            }
                        } else {
                            if(
                                    (p_group != null)
                            ) {
                                final pTempFile i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                                if( i_artf != null ) {
                                    ret = handleTask(p_request, p_group, i_artf);
                                } else {
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            } else {
                                ret = RESPONSE_JSON_404;
                            }
                        }
                    } else {
                        ret = (pHTTPMessage_Response) i_uri;
                    }
                }
                return ret;
            }

            /**
             * Group variant. It waits for the artwork metadata change when asked (wait=true); the
             * task deletes the temporary file once it has run.
             */
            private
            pHTTPMessage_Response
            handleTask(
                    final pHTTPMessage_Request p_request,
                    final pMediaDocumentGroup p_group,
                    final pTempFile i_artf
            )
                    throws Throwable
            {
                pHTTPMessage_Response ret = null;
                pMediaLibrary_FutureTask i_task = null;
                try {
                    final Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", i_artf);
                    i_task = p_group.getMediaLibrary().changeMetadata(null, p_group, i_values, null, false, false);
                    // The response is built only after the waited task reports success. Any other
                    // outcome gives 500.
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if( i_task.succeeded() ) {
                        pHTTPRequest_Handler_View.toJSON(p_request, p_group, null);
                        // The response body is "<artwork version>|<thumbnail URL>", for example
                        // "3|<url>" when getArworkVersion returns 3.
                        ret = new pHTTPRequestHandler_TextResponse(new StringBuilder().append(p_group.getMediaLibrary().getArworkVersion(p_group)).append('|').append(pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_group.getMediaLibrary(), p_group)).toString()).handle(p_request);
                    } else {
                        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                } finally {
                    // The queued task deletes the artwork file once it has run (it may run after
                    // the answer); without a task the file is deleted here.
                    if( i_task != null ) {
                        i_task.addFileToDelete(i_artf);
                    } else if( i_artf instanceof pTempFile ) {
                        pFileUtil.asyncDelete(i_artf);
                    }
                }
                return ret;
            }

            /**
             * Document variant. It behaves the same as the group variant.
             */
            private
            pHTTPMessage_Response
            handleTask(
                    final pHTTPMessage_Request p_request
                    , final pTempFile i_thumb
                    , final pMediaDocument p_document
            )
                throws
                    Throwable
            {
                final pHTTPMessage_Response ret;
                pMediaLibrary_FutureTask i_task = null;
                try {
                    final Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", i_thumb);
                    i_task = p_document.getMediaLibrary().changeMetadata(null, p_document, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if( i_task.succeeded() ) {
                        pHTTPRequest_Handler_View.toJSON(p_request, p_document, null);
                        ret = new pHTTPRequestHandler_TextResponse(new StringBuilder().append(p_document.getMediaLibrary().getArworkVersion(p_document)).append('|').append(pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_document.getMediaLibrary(), p_document)).toString()).handle(p_request);
                    } else {
                        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                } finally {
                    if( i_task != null ) {
                        i_task.addFileToDelete(i_thumb);
                    } else if( i_thumb instanceof pTempFile ) {
                        pFileUtil.asyncDelete(i_thumb);
                    }
                }
                return ret;
            }
        }

        /**
         * Returns the resolved file path of a document or group as JSON.
         */
        private static class pHTTPRequest_Handler_Action_GetFile
            extends
                pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetFile() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request	p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				 p_mediadocument
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
            // When a document is given but has no resolved file, the result is 404 and the
            // group is not consulted.
            if( p_mediadocument != null ) {
            final File i_file = p_mediadocument.getResolvedFile();
            if( i_file != null ) {
            // Builds {"file":"<absolute path>"}, with the path escaped for JSON by
            // appendJSON.
            final StringBuilder i_result = new StringBuilder("{\"file\":\"");
            pJSON.appendJSON(i_result, i_file.getAbsolutePath());
            i_result.append("\"}");
            return returnJSON(p_request, i_result.toString());
            }
            } else if( p_group != null ) {
            final File i_file = p_group.getResolvedFile();
            if( i_file != null ) {
            final StringBuilder i_result = new StringBuilder("{\"file\":\"");
            pJSON.appendJSON(i_result, i_file.getAbsolutePath());
            i_result.append("\"}");
            return returnJSON(p_request, i_result.toString());
            }
            }
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request	p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				p_document
                    , final pPlaylist					p_list
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request			p_request
                    , final pMediaDocumentGroupGroup	p_groupgroup
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Returns the current trailer URIs of a group as JSON.
         */
        private static class pHTTPRequest_Handler_Action_GetTrailers
            extends
                pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetTrailers() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request		p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				 p_mediadocument
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
                // Only groups have trailers. A request naming just a document gets 404.
                if( p_group != null ) {
                    final boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
                    String i_trailers = null;
                    // The "force" flag is passed to canFindMetadata. When the lookup is not
                    // allowed, the answer is still a valid JSON object with an empty "uris"
                    // string.
                    if( p_group.getMediaLibrary().canFindMetadata(p_group, i_force) ) {
                        i_trailers = pStringProviders.getDefaultInstance("async.current.".concat("metadata.trailer.uris")).toString(p_group);
                    }
                    final StringBuilder i_result = new StringBuilder("{\"uris\":\"");
                    if( pString.isValid(i_trailers) ) {
                        pJSON.appendJSON(i_result, i_trailers);
                    }
                    i_result.append("\"}");
                    return returnJSON(p_request, i_result.toString());
                }
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request		p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				p_document
                    , final pPlaylist					p_list
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request		p_request
                    , final pMediaDocumentGroupGroup	p_groupgroup
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        /**
         * Returns the URL stored in a document's internet shortcut file as plain text.
         */
        private static class pHTTPRequest_Handler_Action_GetURL
            extends
                pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_GetURL() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request		p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				 p_mediadocument
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
            if( p_mediadocument != null ) {
            final File i_file = p_mediadocument.getResolvedFile();
            // Only files accepted as internet shortcut files are answered. Any other
            // file, or a missing one, gives 404.
            if(
            (i_file != null)
            && pURLFileDocumentType.getDefaultInstance().accept(i_file)
            ) {
            final String i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString();
            final pHTTPRequestHandler_TextResponse i_result = new pHTTPRequestHandler_TextResponse("text/plain; charset=\"UTF-8\"", i_url, System.currentTimeMillis());
            // The URL is sent with Cache-Control no-cache, so clients re-ask each
            // time.
            i_result.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
            return i_result.handle(p_request);
            }
            }
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request		p_request
                    , final pMediaDocumentGroup			p_group
                    , final pMediaDocument				p_document
                    , final pPlaylist					p_list
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request			p_request
                    , final pMediaDocumentGroupGroup	p_groupgroup
                    , final pHTTPRequest_Handler_Play	p_play
            )
                throws
                        Throwable
            {
                return RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetContents
            extends
                pHTTPRequest_Handler_Action
        {
            /**
             * Holds the per-request output options of the contents listing. init must be
             * called before the flags reflect the request.
             */
            private static class pFormat {
                /**
                 * Shared by every pFormat instance.
                 */
                private static final pWebImageFileDocumentType WEBIMAGE_FILETYPE = pWebImageFileDocumentType.getDefaultInstance();

                private pDateFormat m_data_format_imm;

                private pDateUtil.pDateTimeFormat_JSON	m_data_format_json;

                private boolean	m_flag_date = true;

                private boolean	m_flag_width = true;

                private boolean	m_flag_height = true;

                private boolean	m_flag_orientation = true;

                private boolean	m_flag_verbose = false;

                private boolean	m_flag_orientation_from_file = false;

                private boolean	m_flag_tags = false;

                public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON()
                {
                    if(m_data_format_json == null)
                    {
                        m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
                    }

                    return m_data_format_json;
                }

                public String getMimeType(String p_filename)
                {

                    int i_start = pFilenameUtil.indexOfExtension(p_filename);

                    if(i_start > 0)
                    {
                        return pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(p_filename,i_start,p_filename.length(),null);
                    }

                    return null;
                }

                private boolean loadProperties(pMediaLibrary p_library,Properties p_props,File p_file)
                {
                    try
                    {
                        pPropertiesUtil.load(p_props,p_file);

                        return true;
                    }
                    catch(Exception ex)
                    {
                        if(p_library != null)
                        {
                            p_library.getErrorEventHandler().addError(ex,"Failed to load property file: "+p_file.getAbsolutePath(),
                                new Object[]{p_file});
                        }

                        if(pStaticTraceImpl.isErrorEnabled())
                        {
                            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to load property file: ",
                                p_file.getAbsolutePath());
                        }
                    }

                    return false;
                }

                public boolean appendFileList(pJSONObjectBuilder p_json,pMediaLibrary p_library,String p_prefix,File i_first_parent,String[] i_files)
                {
                    if(i_files.length < 1)
                    {
                        return false;
                    }

                    boolean			i_result = false;

                    File			i_folder_thumb = new File(i_first_parent,"=Thumbs");
                    boolean			i_exists_thumb = i_folder_thumb.exists();

                    pProperties		i_props;
                    pProperties		i_props_thumbs = null;
                    pProperties[]	i_props_sizes_thumbs = null;
                    pProperties[]	i_props_sizes = null;

                    i_props = null;

                    File	i_metadata = new File(i_first_parent,"metadata.cfg");

                    if(i_metadata.exists()) 
                    {
                        i_props = new pProperties();
                        loadProperties(p_library,i_props,i_metadata);
                    }

                    if(i_exists_thumb)
                    {
                        i_metadata = new File(i_first_parent,pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);

                        if(i_metadata.exists())
                        {
                            i_props_thumbs = new pProperties();
                            loadProperties(p_library,i_props_thumbs,i_metadata);
                        }

                        i_props_sizes = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];
                        i_props_sizes_thumbs = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];

                        int	 i = 0;

                        for(pMediaLibraryConstants.pScalingSize	i_size : pMediaLibraryConstants.SCALING_SIZES)
                        {
                            pProperties i_props_1024 = null;

                            i_props_sizes[i] = null;
                            i_props_sizes_thumbs[i] = null;

                            i_metadata = new File(i_first_parent,i_size.getThumbFolderMetadataCfgName());

                            if(i_metadata.exists())
                            {
                                i_props_1024 = new pProperties();

                                if(loadProperties(p_library,i_props_1024,i_metadata))
                                {
                                    i_props_sizes[i] = i_props_1024;
                                }
                            }
                            else
                            {
                                i_metadata = new File(i_first_parent,i_size.getThumbFolderThumbMetadataCfgName());

                                if(i_metadata.exists())
                                {
                                    i_props_1024 = new pProperties();

                                    if(loadProperties(p_library,i_props_1024,i_metadata))
                                    {
                                        i_props_sizes_thumbs[i] = i_props_1024;
                                    }
                                }
                            }

                            i++;
                        }
                    }

                    i_result = true;

                    for(String i_name : i_files)
                    {
                        if(WEBIMAGE_FILETYPE.accept(i_first_parent,i_name))
                        {
                            File	i_file = new File(i_first_parent,i_name);

                            p_json.addArrayObject();
                            i_result &= appendFile(p_json,p_prefix,i_props,i_props_thumbs,i_file,i_name,i_first_parent,i_exists_thumb,true);

                            if(i_exists_thumb)
                            {
                                p_json.addArray("scaled");

                                int	j = 0;

                                for(pMediaLibraryConstants.pScalingSize	i_size : pMediaLibraryConstants.SCALING_SIZES)
                                {
                                    String	i_prefix = i_size.getThumbFolderName();
                                    String i_url_prefix = p_prefix != null ? p_prefix+"/"+i_prefix : i_prefix;

                                    i_file = pMediaPlugin.getScaledFile(new File(i_first_parent,i_prefix),i_name);

                                    if(i_file.exists())
                                    {
                                        p_json.addArrayObject();
                                        appendScaled(p_json,i_url_prefix,i_props_sizes[j],i_props_sizes_thumbs[j],i_file,i_name);
                                        p_json.closeObject();
                                    }

                                    j++;
                                }

                                p_json.closeArray();
                            }

                            p_json.closeObject();
                        }
                    }

                    return i_result;
                }

                private boolean appendFile(pJSONObjectBuilder p_json,String p_prefix,pProperties i_props,pProperties i_props_thumbs,
                        File	i_file,String i_name,File	i_parent,boolean p_thumb,boolean p_get_orientation)
                {
                    boolean		i_result = false;
                    String		i_value = null;

                    p_json.addMemberURLEncoded("uri",p_prefix,i_name);
                    p_json.addMember("name",i_name);

                    if(m_flag_verbose)
                    {
                        p_json.addMember("size",i_file.length());
                    }

                    if(!i_file.canWrite())
                    {
                        p_json.addMember("canWrite",false);
                    }

                    i_value = getMimeType(i_name);

                    if(i_value != null)
                    {
                        switch(i_value)
                        {
                            case "image/jpeg":
                            {
                                break;
                            }
                            default:
                            {
                                p_json.addMember("mime",i_value);
                                break;
                            }
                        }
                    }

                    if(p_thumb)
                    {
                        File	i_thumb = pMediaPlugin.getThumbnailFile(i_parent,i_name);
                        boolean i_exists = i_thumb.exists();

                        if(i_exists)
                        {
                            String	i_tname = i_thumb.getName();

                            p_json.addArray("thumbs");

                            p_json.addArrayObject();
                            p_json.addMemberURLEncoded("uri",p_prefix,"=Thumbs/",i_tname);

                            i_value = pHTTPRequestHandler_FileResponse.getMimeType(i_tname,null);

                            if(!i_value.equals("image/jpeg"))
                            {
                                p_json.addMember("thumb_mime",i_value);
                            }

                            Dimension	i_dim = null;

                            i_dim = appendWidth(p_json,i_props_thumbs,null,i_thumb,i_name,null);
                            appendHeight(p_json,i_props_thumbs,null,i_thumb,i_name,i_dim);

                            p_json.closeObject();

                            p_json.closeArray();
                        }
                    }

                    if(m_flag_verbose)
                    {
                        p_json.addMember("lastModified",i_file.lastModified());
                    }


                    if(m_flag_date)
                    {
                        String	i_date = getDateTaken(i_file,i_name,i_props,i_props_thumbs);

                        switch(i_date)
                        {
                            case "-1":
                            {
                                break;
                            }
                            default:
                            {
                                p_json.addMember("date",i_date);
                                i_result = true;
                                break;
                            }
                        }
                    }

                    Dimension	i_dim = null;

                    if(m_flag_width)
                    {
                        i_dim = appendWidth(p_json,i_props,i_props_thumbs,i_file,i_name,null);
                    }

                    if(m_flag_height)
                    {
                        appendHeight(p_json,i_props,i_props_thumbs,i_file,i_name,i_dim);
                    }

                    if(m_flag_orientation)
                    {
                        i_value = getOrientation(i_file,i_name,i_props,i_props_thumbs);

                        switch(i_value)
                        {
                            case "1":
                            {
                                break;
                            }
                            default:
                            {
                                p_json.addMember("o",i_value);
                            }
                        }
                    }

                    if(m_flag_tags)
                    {
                        p_json.addMember("tags","");
                    }

                    return i_result;
                }

                private Dimension appendWidth(pJSONObjectBuilder p_json,pProperties i_props,pProperties i_props_thumbs,
                        File i_file,String i_name,Dimension i_dim)
                {
                    String	i_value = null;

                    if(i_props != null)
                    {
                        i_value = i_props.getProperty("(",i_name,").metadata.width",null);
                    }

                    if(!pString.isValid(i_value) && i_props_thumbs != null)
                    {
                        i_value = i_props_thumbs.getProperty("(",i_name,").metadata.owidth",null);
                    }

                    if(!pString.isValid(i_value))
                    {
                        if(i_dim != null)
                        {
                            p_json.addMember("w",(int)i_dim.getWidth());
                            return i_dim;
                        }

                        if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                        {
                            p_json.addMember("w",(int)i_dim.getWidth());
                            return i_dim;
                        }
                    }

                    if(!pString.isValid(i_value))
                    {
                        p_json.addMember("w",-1);
                    }
                    else
                    {
                        long	i_val = pLongUtil.parseLong(i_value,10,-1L);

                        if(i_val >= 0L)
                        {
                            p_json.addMember("w",i_val);
                        }
                        else
                        {
                            p_json.addMember("w",i_value);
                        }
                    }

                    return null;
                }

                private Dimension appendHeight(pJSONObjectBuilder p_json,pProperties i_props,pProperties i_props_thumbs,
                        File i_file,String i_name,Dimension i_dim)
                {
                    String	i_value = null;

                    if(i_props != null)
                    {
                        i_value = i_props.getProperty("(",i_name,").metadata.height",null);
                    }

                    if(!pString.isValid(i_value) && i_props_thumbs != null)
                    {
                        i_value = i_props_thumbs.getProperty("(",i_name,").metadata.oheight",null);
                    }

                    if(!pString.isValid(i_value))
                    {
                        if(i_dim != null)
                        {
                            p_json.addMember("h",(int)i_dim.getHeight());
                            return i_dim;
                        }

                        if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
                        {
                            p_json.addMember("h",(int)i_dim.getHeight());
                            return i_dim;
                        }
                    }

                    if(!pString.isValid(i_value))
                    {
                        p_json.addMember("h",-1);
                    }
                    else
                    {
                        long	i_val = pLongUtil.parseLong(i_value,10,-1L);

                        if(i_val >= 0L)
                        {
                            p_json.addMember("h",i_val);
                        }
                        else
                        {
                            p_json.addMember("h",i_value);
                        }
                    }

                    return null;
                }

                private void appendScaled(pJSONObjectBuilder p_json,String p_prefix,pProperties i_props,pProperties i_props_thumbs,
                        File i_file,String i_name)
                {
                    String	i_value = null;

                    p_json.addMemberURLEncoded("uri",p_prefix,i_name);
                    p_json.addMember("name",i_name);

                    if(m_flag_verbose)
                    {
                        p_json.addMember("size",i_file.length());
                    }

                    i_value = getMimeType(i_name);

                    if(i_value != null)
                    {
                        switch(i_value)
                        {
                            case "image/jpeg":
                            {
                                break;
                            }
                            default:
                            {
                                p_json.addMember("mime",i_value);
                                break;
                            }
                        }
                    }

                    if(m_flag_verbose)
                    {
                        p_json.addMember("lastModified",i_file.lastModified());
                    }

                    Dimension	i_dim = null;

                    if(m_flag_width)
                    {
                        i_dim = appendWidth(p_json,i_props,i_props_thumbs,i_file,i_name,null);
                    }

                    if(m_flag_height)
                    {
                        appendHeight(p_json,i_props,i_props_thumbs,i_file,i_name,i_dim);
                    }
                }

                public String getOrientation(File i_file,String i_name,pProperties i_props,pProperties i_props_thumbs)
                {
                    String	i_path = i_file.getPath();
                    int		i_pos = pFilenameUtil.indexOfBasename(i_path);
                    String	i_value;

                    i_value = i_props != null ? i_props.getProperty("(",i_path,i_pos,i_path.length(),").metadata.orientation.exif",null) : null;

                    if(!pString.isValid(i_value))
                    {
                        i_value = i_props_thumbs != null ? i_props_thumbs.getProperty("(",i_path,i_pos,i_path.length(),").metadata.orientation.exif",null) : null;
                    }

                    if(!pString.isValid(i_value) && m_flag_orientation_from_file)
                    {
                        i_value = pStringProviders.getDefaultInstance("metadata.orientation.exif",false).toString(i_file);
                    }

                    if(!pString.isValid(i_value))
                    {
                        return "1";
                    }

                    return i_value;
                }

                public String getDateTaken(File i_file,String i_name,pProperties i_props,pProperties i_props_thumbs)
                {
                    String	i_path = i_file.getPath();
                    int		i_pos = pFilenameUtil.indexOfBasename(i_path);
                    String	i_value;

                    i_value = i_props != null ? i_props.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;

                    if(!pString.isValid(i_value))
                    {
                        i_value = i_props_thumbs != null ? i_props_thumbs.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;
                    }

                    if(pString.isValid(i_value)) 
                    {
                        Date	i_date;

                        i_date = getDateFormat_ImageMagik().parse(i_value);

                        if(i_date != null)
                        {
                            i_value = getDateFormat_JSON().format(i_date);
                        }
                    }

                    if(!pString.isValid(i_value))
                    {
                        i_value = pStringProviders.getDefaultInstance("metadata.release.date",false).toString(i_file);
                    }

                    if(!pString.isValid(i_value))
                    {
                        i_value = "-1";
                    }

                    return i_value;
                }

                public pFormat() {
                    super();
                }

                /**
                 * Each flag falls back to its field default when the parameter is missing. The
                 * only exception is "get_orientation", as noted below.
                 */
                public void init(final pHTTPMessage_Request p_request) {
                    m_flag_date = pHTTPMessage_RequestUtil.getBoolean(p_request, "date", true);
                    m_flag_width = pHTTPMessage_RequestUtil.getBoolean(p_request, "width", true);
                    m_flag_height = pHTTPMessage_RequestUtil.getBoolean(p_request, "height", true);
                    m_flag_orientation = pHTTPMessage_RequestUtil.getBoolean(p_request, "orientation", true);
                    m_flag_tags = pHTTPMessage_RequestUtil.getBoolean(p_request, "tags", false);
                    m_flag_verbose = pHTTPMessage_RequestUtil.getBoolean(p_request, "verbose", false);
                    // The orientation-from-file flag defaults to false on the field, but to
                    // true when read from the request via "get_orientation".
                    m_flag_orientation_from_file = pHTTPMessage_RequestUtil.getBoolean(p_request, "get_orientation", true);
                }

                /**
                 * The formatter is created on first use and then reused for the life of this
                 * pFormat. Its pattern separates date parts with colons rather than dashes.
                 */
                public pDateFormat getDateFormat_ImageMagik() {
                    if( m_data_format_imm == null ) {
                        m_data_format_imm = new pDateFormat("yyyy:MM:dd HH:mm:ss");
                    }
                    return m_data_format_imm;
                }
            }

            //---------------------------------------------------------------------------------------------------------------------
            private static final ThreadLocal<pFormat>	m_data_format = new ThreadLocal<pFormat>()
            {
                @Override
                protected pFormat initialValue()
                {
                    return new pFormat();
                }
            };

            //---------------------------------------------------------------------------------------------------------------------
            public pHTTPRequest_Handler_Action_GetContents()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument i_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPUserSession		i_session = m_data_server_handler_session.getUserSession(p_request);
                // the prefix keeps the JSON from being run as a script
                pJSONObjectBuilder	i_result = new pJSONObjectBuilder(65536,"while(1);");

                if(i_doc instanceof pPictures_PictureFolder || i_doc instanceof pBooks_Media)
                {
                    pHTTPRequest_Handler_Play.pPlaySession	i_play_session;
                    String[]		i_sfiles;

                    i_play_session = getPlaySession(null,i_doc,i_session);
                    i_sfiles = getPictureFolderContent(p_request,i_doc,i_play_session);

                    if(i_sfiles != null)
                    {
                        String				i_play_url = createPlaySession(null,i_doc,i_session);
                        pFormat				i_format = m_data_format.get();

                        i_format.init(p_request);

                        i_result.addMember("baseurl",i_play_url,"/");
                        i_result.addArray("images");

                        boolean	i_dates = i_format.appendFileList(i_result,i_doc.getMediaLibrary(),
                            null,i_play_session.getFirstFile(),i_sfiles);

                        i_result.closeArray();

                        if(i_dates)
                        {
                            i_result.addMember("dates",true);
                        }
                    }
                    else
                    {
                        i_result.addMember("exists",false);
                    }
                }
                else if(p_group != null)
                {
                    i_result.addArray("images");

                    pFormat			i_format = null;

                    for(Object i_doc2 : p_group.getObjectList(p_group.getListComparator()))
                    {
                        if(i_doc2 instanceof pPictures_PictureFolder || i_doc2 instanceof pBooks_Media)
                        {
                            pHTTPRequest_Handler_Play.pPlaySession	i_play_session = getPlaySession(null,(pMediaLibrary.pMediaDocument)i_doc2,i_session);
                            String[]		i_sfiles = getPictureFolderContent(p_request,
                                                (pMediaLibrary.pMediaDocument)i_doc2,i_play_session);

                            if(i_sfiles != null)
                            {
                                String				i_play_url = i_play_session.getURL();

                                if(i_format == null)
                                {
                                    i_format = m_data_format.get();
                                    i_format.init(p_request);
                                }

                                i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_play_url+"/",i_play_session.getFirstFile(),i_sfiles);
                            }
                        }
                    }

                    i_result.closeArray();
                }

                return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,i_result);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument i_doc,pPlaylist p_playlist) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                    pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        private static class pHTTPRequest_Handler_Action_SetFile extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetFile()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument i_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response	i_reply =  pMediaLibraryHTTPViewer.checkAuth(p_request);

                if(i_reply != null)
                {
                    return i_reply;
                }

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);

                if(i_reply != null)
                {
                    return i_reply;
                }

                pHTTPUserSession	i_session = m_data_server_handler_session.getUserSession(p_request);
                String				i_file = p_request.getQueryParameter("file");

                if(pString.isValid(i_file)) 
                {
                    pMediaLibrary.pMediaLibrary_FutureTask		i_task;

                    i_task = i_doc.getMediaLibrary().changeMetadata(i_session.getUsername(),
                                                                    new Object[]{i_doc},
                                                                    null,
                                                                    new File(i_file),
                                                                    pHTTPMessage_RequestUtil.getBoolean(p_request,"rename-replace",false),
                                                                    false);

                    return pHTTPRequest_Handler.handle(p_request,i_task);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_200;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument i_doc,pPlaylist p_playlist) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                    pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }
    }

    /**
     * Per-user device page. With user=, it shows either the caller's own page or, for an admin,
     * another user's management page.
     */
    private class pHTTPRequest_Handler_ViewDevice extends pAbstractHTTPRequestHandler
    {
        public pHTTPRequest_Handler_ViewDevice()
        {
            addHandler(new pHTTPResponseHandler()
            {
                public void setEnabled(boolean p_set)
                {
                }
                public boolean isEnabled()
                {
                    return true;
                }
                @Override
                public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPMessage_Response p_response)
                {
                    // The response passes through unchanged when the framework has no
                    // "folder.monitor" value. Otherwise it is replaced with the purchase view.
                    if (pFramework.getDefaultInstance().getValue("folder.monitor")==null)
                        return p_response;
                    pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
                    Object i_text=getTheaterHTMLView().createXmlView(p_request,i_session,getMediaLibrary(),"view.purchase.xml",null);
                    p_response=new pHTTPMessage_Response(200,"OK");
                    p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
                    p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"text/html; charset=\"UTF-8\"");
                    return p_response;
                }
            });
            // Vary is set on every 200 reply because the page depends on the session.
            setHeaderValue(200,"Vary",pHTTPRequest_Handler.HEADER_VALUE_VARY);
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
            if (i_session==null)
                return null;
            List<? extends Map<CharSequence,Object>> i_varss=pHTTPRequest_Handler_View.getVariables(p_request);
            HashMap<CharSequence,Object> i_vars=new HashMap<CharSequence,Object>();
            String i_user=p_request.getQueryParameter("user");
            // An unknown user name is rejected before the admin check runs, and any named user
            // requires the admin role.
            if (i_user!=null)
            {
                pRegisteredObject i_object_user=m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user);
                if (i_object_user==null)
                    return null;
                pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply!=null)
                    return i_reply;
                if (pString.equals(i_object_user.getName(),i_session.getUsername()))
                {
                    i_vars.put("user",i_session);
                    i_vars.put("device-page",true);
                }
                else
                {
                    i_vars.put("user",m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user));
                    i_vars.put("action.manage",true);
                    // Library names come from the shared static map, so the same list is offered
                    // to every manager page.
                    i_vars.put("libraries",m_server_libraries.keyList());
                }
            }
            else
            {
                i_vars.put("user",m_data_server_handler_session.getUserSession(p_request));
                i_vars.put("device-page",true);
            }
            ((ArrayList)i_varss).add(i_vars);
            Object i_view=getTheaterHTMLView().createXmlView(p_request,m_data_server_handler_session.getUserSession(p_request),getMediaLibrary(),(pSimpleList)null,"device",i_varss);
            // The device page is built fresh each time and sent with no-cache headers.
            return handle(p_request,pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request,pHTTPRequestHandler_TextResponse.handle(p_request,"text/html; charset=\"UTF-8\"",i_view.toString(),0L)));
        }
    }

    static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
    {
        private String m_prefix;

        private abstract static class pHTTPRequest_Handler_Action
        {
            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable;

            public pHTTPRequest_Handler_Action()
            {
            }
        }

        /**
         * One static table is shared by all viewers, and each action object must hold no per-request
         * state. "allartworks" and "artworks" get separate instances of the same class.
         */
        private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<String, pHTTPRequest_Handler_Action>();

        static
        {
            m_actions.put("add-file", new pHTTPRequest_Handler_Action_AddFile());
            m_actions.put("add-url", new pHTTPRequest_Handler_Action_AddURL());
            m_actions.put("close", new pHTTPRequest_Handler_Action_Close());
            m_actions.put("download-url", new pHTTPRequest_Handler_Action_DownloadURL());
            m_actions.put("rename", new pHTTPRequest_Handler_Action_Rename());

            m_actions.put("allartworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
            m_actions.put("artworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
            m_actions.put("set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage());
            m_actions.put("backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages());
            m_actions.put("set-backdrop", new pHTTPRequest_Handler_Action_SetBackdropImage());

            m_actions.put("get-errors", new pHTTPRequest_Handler_Action_GetErrors());
            m_actions.put("delete-error", new pHTTPRequest_Handler_Action_DeleteError());

            m_actions.put("get-owners", new pHTTPRequest_Handler_Action_GetOwners());
            m_actions.put("set-owners", new pHTTPRequest_Handler_Action_SetOwners());

            m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
            m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());

            m_actions.put("get-recents", new pHTTPRequest_Handler_Action_GetRecents());
            m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());

            m_actions.put("get-threads", new pHTTPRequest_Handler_Action_GetObject()
            {
                protected pString.pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                {
                    pJSONObjectBuilder i_result = new pJSONObjectBuilder();

                    // The list limit is applied only for a max of 0 or more; -1 or less keeps the builder's
                    // own limit.
                    int i_list_max_size = pIntegerUtil.parseInteger(p_request.getQueryParameter("max"), 10, -1);
                    if (i_list_max_size > -1)
                        i_result.getOptions().setListMaxSize(i_list_max_size);
                    // The task list is appended before the jobs array, so a max given here limits both.
                    p_library.getJSONTaskList().append(i_result);

                    String i_id;
                    pAutoAddFileJob i_job;

                    i_result.addArray("jobs");
                    pListUtil.pListIterator<String> i_it = p_library.getUserJobIds();
                    int i_len = i_it.size();
                    for (int i = 0; i < i_len; i++)
                    {
                        i_id = i_it.get(i);
                        i_job = p_library.getUserJob(i_id);
                        // Jobs that are hidden or cannot write JSON are left out, not reported.
                        if (i_job.isVisible() && (i_job instanceof pString.pHasJSONString))
                            i_result.addArrayObject((pString.pHasJSONString)i_job);
                    }
                    // This must close the array opened at "jobs" before the builder is returned.
                    i_result.closeArray();

                    return i_result;
                }
            });
            m_actions.put("pause-threads", new pHTTPRequest_Handler_Action_Admin()
            {
                public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
                {
                    p_library.pauseTaskList();
                    return null;
                }
            });
            m_actions.put("resume-threads", new pHTTPRequest_Handler_Action_Admin()
            {
                public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
                {
                    p_library.resumeTaskList();
                    return null;
                }
            });
            m_actions.put("purge-threads", new pHTTPRequest_Handler_Action_Admin()
            {
                public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
                {
                    p_library.purgeTaskList();
                    return null;
                }
            });
        }

        public pHTTPRequest_Handler_ViewLibrary(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library)
        {
            super(p_view, p_library);

            m_prefix = p_url_prefix;

            // This inner handler always returns null, so it never answers a request itself.
            this.addHandler(new pAbstractHTTPRequestHandler()
            {
                public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
                {
                    return null;
                }
            });
        }

        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
        {
            String i_path = p_request.getPath();
            // Only the exact prefix path is served here; any other path returns null.
            if (i_path.equals(m_prefix))
            {
                // m_data_server_handler_session must be assigned before the first request reaches this
                // path.
                pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
                // A non-null answer from accept ends the request before any action runs.
                pHTTPMessage_Response i_response = this.accept(p_request, i_session, null, null);
                if (i_response != null)
                    return i_response;

                pHTTPRequest_Handler_Action i_action;
                String i_paction = p_request.getQueryParameter("action");

                // Map actions are tried first, so a map key equal to one of the names tested below would
                // take that request. "play" is kept out of the map and, like any unknown or missing
                // action, ends in the HTML view.
                if ((pString.isValid(i_paction)) && (!i_paction.equals("play")) && ((i_action = m_actions.get(i_paction)) != null))
                    return i_action.handle(p_request, this.getMediaLibrary(), this.getViewer());

                if (pString.equals(i_paction, "get-autoadd-user-jobs"))
                    return handle_getAutoAddUserJobs(p_request);
                if (pString.equals(i_paction, "get-autoadd-user-job"))
                    return handle_getAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "create-autoadd-user-job"))
                    return handle_createAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "update-autoadd-user-job"))
                    return handle_updateAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "delete-autoadd-user-job"))
                    return handle_deleteAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "start-autoadd-user-job"))
                    return handle_startAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "stop-autoadd-user-job"))
                    return handle_stopAutoAddUserJob(p_request);
                if (pString.equals(i_paction, "create-playlist"))
                    return handle_createPlaylist(p_request);

                if (pString.equals(i_paction, "events"))
                {
                    pHTTPRequestHandler_ByteStream i_rep = new pHTTPRequestHandler_ByteStream("text/event-stream")
                    {
                    };
                    // The stream is registered as a listener on the library name, so a change to that
                    // property can reach this client.
                    this.getMediaLibrary().getConfigHandler().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_rep);

                    // The first event gives the client its stream id, which close-events needs later. The
                    // blank line after the data line ends one server-sent event.
                    i_rep.addContent(pStringUtil.concat("data: {\"streamid\":\"", i_rep.getID(), "\"}\n\n").getBytes(pUseEncoding.CHARSET_UTF_8));
                    return i_rep.handle(p_request);
                }
                if (pString.equals(i_paction, "close-events"))
                {
                    // The stream is found by the id sent in its first event, and the reply is the same empty
                    // JSON whatever that id is.
                    pHTTPRequestHandler_ByteStream.close(p_request.getQueryParameter("streamid"));
                    return returnJSON(p_request, null);
                }

                Object i_cached = null;

                i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (Collection)null, "library", this.getVariables(p_request));

                // The page is rebuilt for every request and stamped with the current time.
                return handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_cached.toString(), System.currentTimeMillis()).handle(p_request));
            }
            return null;
        }

        /**
         * This builds the same jobs list as get-threads, without the task list or a max limit.
         */
        private pHTTPMessage_Response handle_getAutoAddUserJobs(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            String i_id;
            pAutoAddFileJob i_job;
            final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            i_result.addArray("jobs");
            pListUtil.pListIterator<String> i_it = getMediaLibrary().getUserJobIds();
            int i_len = i_it.size();
            for (int i = 0; i < i_len; i++)
            {
                i_id = i_it.get(i);
                i_job = getMediaLibrary().getUserJob(i_id);
                if (i_job.isVisible() && (i_job instanceof pString.pHasJSONString))
                    i_result.addArrayObject((pString.pHasJSONString)i_job);
            }
            i_result.closeArray();
            return returnJSON(p_request, i_result.toString());
        }

        private pHTTPMessage_Response handle_getAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            // Unknown, hidden and non-JSON jobs all get the same 404.
            if ((i_job == null) || (!i_job.isVisible()) || (!(i_job instanceof pString.pHasJSONString)))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            return returnJSON(p_request, ((pString.pHasJSONString)i_job).toJSONString());
        }

        private pHTTPMessage_Response handle_startAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            // Hidden jobs cannot be started, just as they cannot be read.
            if ((i_job == null) || (!i_job.isVisible()))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            i_job.execute(true);
            return returnJSON(p_request, null);
        }

        private pHTTPMessage_Response handle_createAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            pAutoAddFileJob i_job = getMediaLibrary().createUserJob();
            if (i_job != null)
            {
                // Settings are read from this same request right after creation. The job exists even if no
                // fields are given.
                this.updateJob(p_request, i_job);

                // The reply is prefixed with while(1); so loading it as a script loops instead of exposing
                // the object, and a reader must drop those nine characters before parsing the JSON.
                return returnJSON(p_request, pStringUtil.concat("while(1);", "{\"job_id\":\"", i_job.getID(), "\"}"));
            }
            // A 500 is sent only when the library returns no new job.
            return pHTTPMessage_Response.RESPONSE_500;
        }

        private pHTTPMessage_Response handle_updateAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
        {
            // Update takes the same method and form checks as set-properties, in the same order before
            // auth.
            if (!p_request.getMethod().equals("POST"))
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

            if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            if ((i_job == null) || (!i_job.isVisible()))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            this.updateJob(p_request, i_job);

            return returnJSON(p_request, null);
        }

        private pHTTPMessage_Response handle_stopAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
        {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null)
                return i_reply;

            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null)
                return i_reply;

            String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id))
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            if ((i_job == null) || (!i_job.isVisible()))
                return pHTTPRequest_Handler.RESPONSE_JSON_404;

            // Stop is subject to the same visibility rule as start.
            i_job.stop();
            return returnJSON(p_request, null);
        }

        private static class pHTTPRequest_Handler_Action_GetErrors extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetErrors() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                // Auth is checked before the admin role. Each check returns a response only when
                // the request must be refused.
                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                pErrorEventHandler i_handler = p_library.getErrorEventHandler();
                // Conditional handling applies only when the error handler can report a
                // last-modified time. A non-null result is returned as is, and the JSON body is
                // not built.
                if (i_handler instanceof pHasLastModified) {
                    pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, (pHasLastModified) i_handler, "application/json; charset=\"UTF-8\"");
                    if (i_response != null) return i_response;
                }
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("errors");
                // Only errors that can render themselves as JSON are listed. Other entries are
                // skipped.
                for (Object i_error: i_handler.getObjectList()) {
                    if (i_error instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_error);
                }
                i_result.closeArray();
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_GetOwners extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetOwners() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                // Builds {"private":<bool>,"owners":"<owners>","users":[...]} by hand, with the
                // owners value placed inside quotes.
                StringBuilder i_result = new StringBuilder("{");
                i_result.append("\"private\":");
                i_result.append(p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_PRIVATE));
                i_result.append(",\"owners\":\"");
                i_result.append(p_library.getOwners());
                i_result.append('"');
                i_result.append(",\"users\":");
                i_result.append(getJSONUserArray().toString());
                i_result.append('}');
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_SetOwners extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_SetOwners() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                // Method and content type are checked before auth. A wrong method or body type
                // gets 405 or 404 even without credentials.
                if (!p_request.getMethod().equals("POST")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return RESPONSE_JSON_404;
                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return RESPONSE_JSON_404;
                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                String i_uri = p_request.getBody_QueryParameter("owners");
                // Runs the action registered under "set-properties" against the same request first
                // and ignores its response. The owners value is read before and applied after it,
                // so a missing "set-properties" entry stops the request before any change is made.
                m_actions.get("set-properties").handle(p_request, p_library, p_viewer);
                p_library.setOwners(i_uri);
                return returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetStatus() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addMember("id", p_library.getID());
                i_result.addMember("folder", p_library.getFolderAbsolutePath());
                i_result.addDateMember("opened", pMediaLibraryConstants.PROP_LIBRARY_OPENED_DATE.getTime(p_library.getUserProperties()));
                i_result.addDateMember("load_started", pMediaLibraryConstants.PROP_LIBRARY_LOAD_STARTED_DATE.getTime(p_library.getUserProperties()));
                i_result.addDateMember("load_completed", pMediaLibraryConstants.PROP_LIBRARY_LOAD_COMPLETED_DATE.getTime(p_library.getUserProperties()));
                i_result.addDateMember("saved", pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.getTime(p_library.getUserProperties()));
                pJSONObjectBuilder i_count = new pJSONObjectBuilder();
                // Each counter is parsed as a base-10 int. A provider value that is not an integer
                // throws NumberFormatException, which leaves the handler through its throws
                // clause.
                i_count.addMember("books",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.book.count", false).toString(p_library), 10));
                i_count.addMember("episodes",			Integer.parseInt(pStringProviders.getDefaultInstance("metadata.episode.count", false).toString(p_library), 10));
                i_count.addMember("images",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.image.count", false).toString(p_library), 10));
                i_count.addMember("movies",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.movie.count", false).toString(p_library), 10));
                i_count.addMember("movie_videos",		Integer.parseInt(pStringProviders.getDefaultInstance("metadata.movieVideo.count", false).toString(p_library), 10));
                i_count.addMember("music_videos",		Integer.parseInt(pStringProviders.getDefaultInstance("metadata.musicVideo.count", false).toString(p_library), 10));
                i_count.addMember("pictureFolders",		Integer.parseInt(pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).toString(p_library), 10));
                i_count.addMember("playlists",			Integer.parseInt(pStringProviders.getDefaultInstance("metadata.playlist.count", false).toString(p_library), 10));
                i_count.addMember("songs",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.songs.count", false).toString(p_library), 10));
                i_count.addMember("tracks",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.track.count", false).toString(p_library), 10));
                i_count.addMember("videos",				Integer.parseInt(pStringProviders.getDefaultInstance("metadata.video.count", false).toString(p_library), 10));
                i_result.addMember("count", i_count);
                i_result.addMember("summary", pStringProviders.getDefaultInstance("properties.content.summary", false).toString(p_library));
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_DeleteError extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_DeleteError() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                String i_name = p_request.getQueryParameter("id");
                // Validation failures here are sent with status 200 and a plain text message, so
                // clients must look at the body, not the status.
                if (!pString.isValid(i_name)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
                pErrorEventHandler i_handler = p_library.getErrorEventHandler();
                // A null from remove means no error had that id, which is answered with 404.
                if (i_handler.remove(i_name) == null) return RESPONSE_JSON_404;
                return returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_Rename extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_Rename() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name)) return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
                p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_name);
                return returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetArtworkImages() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                StringBuilder i_result = new StringBuilder();
                i_result.append("{\"images\":[");
                // n only tracks whether the library's own image was added, so the default entry is
                // preceded by a comma just in that case. With both files present the output is
                // {"images":[{...},{"uri":"default",...}]}; with neither it is {"images":[]}.
                int n = 0;
                File i_file = p_library.getDefaultThumbnailFile();
                if (i_file.exists()) {
                    i_result.append("{\"uri\":\"data:image/jpeg;base64,");
                    i_result.append(Base64.encode(pUnix.readFile(i_file)));
                    i_result.append("\"}");
                    ++n;
                }
                i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/music.png");
                if (i_file.exists()) {
                    if (n > 0) i_result.append(',');
                    i_result.append("{\"uri\":\"default\", \"thumbs\":[{\"uri\":\"data:image/jpeg;base64,");
                    i_result.append(Base64.encode(pUnix.readFile(i_file)));
                    i_result.append("\"}]}");
                }
                i_result.append("]}");
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetBackdropImages() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                pHTTPMessage_Response i_reply;

                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                StringBuilder i_result = new StringBuilder();
                i_result.append("{\"images\":[");
                // Same comma bookkeeping as the artwork list: n is 1 only when the library's
                // backdrop file exists.
                int n = 0;
                File i_file = p_library.getDefaultBackdropFile();
                if (i_file.exists()) {
                    i_result.append("{\"uri\":\"data:image/jpeg;base64,");
                    i_result.append(Base64.encode(pUnix.readFile(i_file)));
                    i_result.append("\"}");
                    ++n;
                }
                i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/wallpaper.jpg");
                if (i_file.exists()) {
                    if (n > 0) i_result.append(',');
                    i_result.append("{\"uri\":\"default\", \"thumbs\":[{\"uri\":\"data:image/jpeg;base64,");
                    i_result.append(Base64.encode(pUnix.readFile(i_file)));
                    i_result.append("\"}]}");
                }
                i_result.append("]}");
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_SetImage extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_SetImage() {

            }

            // Returns the validated image URI as a String, or the error response to send back.
            protected Object getURI(pHTTPMessage_Request p_request) {
                pHTTPMessage_Response i_reply;

                if (!p_request.getMethod().equals("POST")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return RESPONSE_JSON_404;
                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return RESPONSE_JSON_404;
                if ((i_reply = checkAuth(p_request)) != null) return i_reply;
                if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
                String i_uri = p_request.getBody_QueryParameter("image-uri");
                if (!pString.isValid(i_uri)) return new pHTTPMessage_Response(200, "Error: Missing image-uri parameter");
                try {
                    // "default" is a sentinel and is returned before any URI parsing. Subclasses
                    // treat it as resetting the image by passing null.
                    if (i_uri.equals("default")) return i_uri;
                    if (pImageURIDocument.accept(new URI(i_uri))) return i_uri;
                } catch (URISyntaxException e) {
                    return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
                }
                // Reached when the string parses as a URI but pImageURIDocument does not accept
                // it.
                return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {

                // The base action only supplies getURI for its subclasses. Used on its own, it
                // always answers 404.
                return RESPONSE_JSON_404;
            }
        }

        private static class pHTTPRequest_Handler_Action_SetArtworkImage extends pHTTPRequest_Handler_Action_SetImage {
            public pHTTPRequest_Handler_Action_SetArtworkImage() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                Object i_uri = getURI(p_request);
                // getURI returns either the accepted String or the response to send, so anything
                // that is not a String goes straight back to the client.
                if (!(i_uri instanceof String)) return (pHTTPMessage_Response) i_uri;
                String i_v = null;
                if (((String) i_uri).equals("default")) {
                    // A non-null string from setThumbnail becomes the response body. A null result
                    // is reported as 500.
                    if ((i_v = p_library.setThumbnail(null)) != null) return new pHTTPMessage_Response(i_v);
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                // Passes the ARTWORK type's maximum height to getArtworkAsFile. A null file skips
                // setThumbnail and ends in 500.
                File i_file = getArtworkAsFile(p_request, p_library, (String) i_uri, pMediaLibrary.IMAGE_TYPE.ARTWORK.getMaxHeight());
                if (i_file != null) {
                    try {
                        if ((i_v = p_library.setThumbnail(new pImageURIDocument(i_file.toURI()))) != null) return new pHTTPMessage_Response(i_v);
                    } finally {
                        // The finally block removes a temporary file even when setThumbnail
                        // throws. Files that are not pTempFile are left in place.
                        if (i_file instanceof pTempFile) pFileUtil.asyncDelete(i_file);
                    }
                }
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        private static class pHTTPRequest_Handler_Action_SetBackdropImage extends pHTTPRequest_Handler_Action_SetImage {
            public pHTTPRequest_Handler_Action_SetBackdropImage() {

            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
                    throws Throwable {
                Object i_uri = getURI(p_request);
                if (!(i_uri instanceof String)) return (pHTTPMessage_Response) i_uri;
                String i_v = null;
                if (((String) i_uri).equals("default")) {
                    if ((i_v = p_library.setBackdrop(null)) != null) return new pHTTPMessage_Response(i_v);
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }
                File i_file = null;
                // The first play handler that resolves the URI to a local file wins. HashMap
                // iteration order is unspecified, so if several handlers match, which file is used
                // is not fixed.
                for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values()) {
                    i_file = i_handler_play.getFile(p_request, (String) i_uri);
                    if (i_file != null) break;
                }
                // Without a local file, the URI string is parsed directly. getURI already parsed
                // the same string, so this new URI does not fail on syntax.
                if ((i_v = p_library.setBackdrop(new pImageURIDocument((i_file != null) ? pURIUtil.toURI(i_file) : new URI((String) i_uri)))) != null)
                    return new pHTTPMessage_Response(i_v);
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
        }

        private static class pHTTPRequest_Handler_Action_GetRecents extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetRecents() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
                i_result.addArray("recents");
                String i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_RECENT);
                int[] i_data = pStringTrimTokenizer.nextSubstringData();
                while (pStringTrimTokenizer.nextSubstring(i_recents, '|', i_data)) {
                    String i_recent = i_recents.substring(i_data[1], i_data[2]);
                    File i_folder = new File(i_recent);
                    if (!i_folder.exists())
                        continue;
                    i_result.addArrayObject();
                    i_result.addMember("path", i_recent);
                    i_result.addMember("type", i_folder.isDirectory() ? "folder" : "file");
                    i_result.addMember("ext", pFilenameUtil.getExtension(i_recent));
                    synchronized (pMediaLibraryHTTPViewer.m_libraries) {
                        pNode_MediaLibrary i_node = pMediaLibraryHTTPViewer.m_libraries.get(i_folder);
                        if (i_node != null) {
                            switch (i_node.getStatus()) {
                            case STARTING:
                            case RUNNING:
                                break;
                            default:
                                i_result.addMember("library", pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
                                break;
                            }
                        }
                    }
                    i_result.closeObject();
                }
                i_result.closeArray();
                return returnJSON(p_request, i_result.toString());
            }
        }

        private static class pHTTPRequest_Handler_Action_AddFile extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_AddFile() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply;
                // check authentication
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;
                // check status
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                    return handleTaskStatus(p_request, p_library);

                String i_path = p_request.getQueryParameter("path");
                if (!pString.isValid(i_path))
                    return new pHTTPMessage_Response(200, "Error: Missing path parameter");

                // special handling of iTunes library
                if (i_path.equals("--itunes")) {
                    i_path = String.valueOf(System.getProperty("user.home")) + "/My Music/iTunes/iTunes Music Library.xml";
                    File i_file = new File(i_path);
                    if (!i_file.exists())
                        i_path = String.valueOf(System.getProperty("user.home")) + "/My Music/iTunes/iTunes Library.xml";
                }
                File i_folder = new File(i_path);
                if (!i_folder.exists())
                    return RESPONSE_JSON_404;

                // perform the operation
                pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(p_library.getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_RECENT), '|');
                i_path = i_folder.getAbsolutePath();
                i_recents.remove(i_path);
                while (i_recents.size() > 31)
                    i_recents.remove(i_recents.size() - 1);
                pBaseStringBuilder i_sb = new pBaseStringBuilder();
                i_sb.append(i_path);
                for (int i = 0; i < i_recents.size(); i++) {
                    i_sb.append('|');
                    i_sb.append(i_recents.get(i));
                }
                p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_RECENT, i_sb.toString());
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(i_folder, pMediaLibraryHTTPViewer.getMetadata(p_request), getImportFlags(p_request));
                return returnJSON(p_request, i_task.getStatusJSON());
            }
        }

        private static class pHTTPRequest_Handler_Action_AddURL extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_AddURL() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply;
                // check authentication
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                String i_path = p_request.getQueryParameter("url");
                if (!pString.isValid(i_path))
                    return new pHTTPMessage_Response(200, "Error: Missing url parameter");
                String i_doc_lid = p_request.getQueryParameter("doc_lid");
                String i_doc_id = p_request.getQueryParameter("doc_id");
                pMediaLibrary.pMediaDocument i_doc = null;
                if (pString.isValid(i_doc_lid) && pString.isValid(i_doc_id)) {
                    i_doc = p_library.getMediaDocumentByID(i_doc_lid, i_doc_id);
                    if (i_doc == null)
                        return RESPONSE_JSON_404;
                }

                // perform the operation
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(pURLUtil.create(i_path), pMediaLibraryHTTPViewer.getMetadata(p_request), i_doc);
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }

        private static class pHTTPRequest_Handler_Action_Close extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_Close() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply;
                // check authentication
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                try {
                    p_viewer.close();
                } catch (IllegalStateException ex) {
                    return returnJSON(400, ex.getMessage());
                }
                pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
                String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
                i_libs = pStringList.removeFromList(i_libs, p_library.getFolderAbsolutePath(), "|");
                i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, (pString.isValid(i_libs) && !i_libs.trim().equals("|")) ? i_libs : null);
                return returnJSON(p_request, null);
            }
        }

        private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_DownloadURL() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply;
                // check authentication
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                String i_play_url = p_request.getQueryParameter("url");
                if (!pString.isValid(i_play_url))
                    return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");
                pHttpClient i_client = new pHttpClient("default");
                String[] i_headers = null;
                String i_accept = p_request.getQueryParameter("accept");
                String i_accept_lang = p_request.getQueryParameter("accept-language");
                if (i_accept != null && i_accept_lang != null)
                    i_headers = new String[] { "Accept", i_accept, "Accept-Language", i_accept_lang };
                pHttpClient.pRequestAndReply i_rfile = i_client.download(pURLUtil.create(i_play_url), null, i_headers, null, pHttpClient.RELOAD.AUTO);
                File i_zip = i_rfile.getBody();
                return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
            }
        }

        private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetProperties() {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
                pHTTPMessage_Response i_reply;
                // check authentication
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;
                // check authorization
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
                StringBuilder i_result = new StringBuilder("{");
                int n = 0;
                if (i_values) {
                    i_result.append("\"values\":[");
                    Field[] i_fields = pMediaLibraryConstants.class.getFields();
                    if (i_fields != null) {
                        for (Field i_field : i_fields) {
                            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                                continue;
                            Object i_value = i_field.get(null);
                            // properties with a ${1} placeholder are listed once per list id
                            if (((pProperty)i_value).getName().indexOf("${1}") >= 0) {
                                for (String i_id : pMediaLibraryConstants.LISTIDS) {
                                    if (n > 0)
                                        i_result.append(",\n");
                                    i_result.append('"');
                                    pJSON.appendJSON(i_result, ((pProperty)i_value).getName(i_id).replace('.', '_'));
                                    i_result.append("\",");
                                    if (i_value instanceof pConfigBooleanProperty)
                                        i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value, i_id)));
                                    else if (i_value instanceof pConfigIntegerProperty)
                                        i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value, i_id)));
                                    else if (i_value instanceof pConfigProperty) {
                                        String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value, i_id);
                                        if (i_pvalue == null)
                                            i_result.append("null");
                                        else {
                                            i_result.append('"');
                                            pJSON.appendJSON(i_result, i_pvalue);
                                            i_result.append('"');
                                        }
                                    }
                                    ++n;
                                }
                            } else {
                                if (n > 0)
                                    i_result.append(",\n");
                                i_result.append('"');
                                pJSON.appendJSON(i_result, ((pProperty)i_value).getName().replace('.', '_'));
                                i_result.append("\",");
                                if (i_value instanceof pConfigBooleanProperty)
                                    i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value)));
                                else if (i_value instanceof pConfigIntegerProperty)
                                    i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value)));
                                else if (i_value instanceof pConfigLongProperty)
                                    i_result.append(pString.toString(p_library.getConfigHandler().getLong((pConfigLongProperty)i_value)));
                                else if (i_value instanceof pConfigProperty) {
                                    String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value);
                                    if (i_pvalue == null)
                                        i_result.append("null");
                                    else {
                                        i_result.append('"');
                                        pJSON.appendJSON(i_result, i_pvalue);
                                        i_result.append('"');
                                    }
                                }
                                ++n;
                            }
                        }
                    }
                    if (n > 0)
                        i_result.append(',');
                    i_result.append("\"library_folder\",\"");
                    pJSON.appendJSON(i_result, p_library.getFolderAbsolutePath());
                    i_result.append('"');
                    i_result.append(',');
                    i_result.append("\"library_id\",\"");
                    pJSON.appendJSON(i_result, p_library.getID());
                    i_result.append('"');
                    ++n;
                    i_result.append(']');
                } else {
                    Field[] i_fields = pMediaLibraryConstants.class.getFields();
                    if (i_fields != null) {
                        for (Field i_field : i_fields) {
                            if (!pString.equals(i_field.getName(), "PROP_LIBRARY_THUMBNAIL_FILENAME"))
                                continue;
                            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                                continue;
                            Object i_value = i_field.get(null);
                            // properties with a ${1} placeholder are listed once per list id
                            if (((pProperty)i_value).getName().indexOf("${1}") >= 0) {
                                for (String i_id : pMediaLibraryConstants.LISTIDS) {
                                    if (n > 0)
                                        i_result.append(",\n");
                                    i_result.append('"');
                                    pJSON.appendJSON(i_result, ((pProperty)i_value).getName(i_id).replace('.', '_'));
                                    i_result.append("\":");
                                    if (i_value instanceof pConfigBooleanProperty)
                                        i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value, i_id)));
                                    else if (i_value instanceof pConfigIntegerProperty)
                                        i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value, i_id)));
                                    else if (i_value instanceof pConfigProperty) {
                                        String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value, i_id);
                                        if (i_pvalue == null)
                                            i_result.append("null");
                                        else {
                                            i_result.append('"');
                                            pJSON.appendJSON(i_result, i_pvalue);
                                            i_result.append('"');
                                        }
                                    }
                                    ++n;
                                }
                            } else {
                                if (n > 0)
                                    i_result.append(",\n");
                                i_result.append('\"');
                                pJSON.appendJSON(i_result, ((pProperty)i_value).getName().replace('.', '_'));
                                i_result.append("\":");
                                if (i_value instanceof pConfigBooleanProperty)
                                    i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value)));
                                else if (i_value instanceof pConfigIntegerProperty)
                                    i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value)));
                                else if (i_value instanceof pConfigProperty) {
                                    String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value);
                                    if (i_pvalue == null)
                                        i_result.append("null");
                                    else {
                                        i_result.append('"');
                                        pJSON.appendJSON(i_result, i_pvalue);
                                        i_result.append('"');
                                    }
                                }
                                ++n;
                            }
                        }
                    }
                }
                i_result.append('}');
                return returnJSON(p_request, i_result.toString());
            }
        }

        /**
         * Admin actions check authentication, then the admin role, and only then run handleImpl. A
         * null from handleImpl is answered with an empty JSON reply.
         */
        private static abstract class pHTTPRequest_Handler_Action_Admin extends pHTTPRequest_Handler_Action
        {
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply!=null)
                    return i_reply;
                i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply!=null)
                    return i_reply;
                i_reply=handleImpl(p_request,p_library,p_viewer);
                if (i_reply!=null)
                    return i_reply;
                return returnJSON(p_request,null);
            }

            public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
        }

        /**
         * Subclasses only supply the object; serialization and the 404 for null are handled here.
         */
        private abstract static class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
        {
            protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer);

            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                pString.pHasJSONString i_object = this.getObject(p_request, p_library, p_viewer);
                if (i_object != null)
                    return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request, i_object.toJSONString());
                // A null object from getObject is answered with the JSON 404.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            public pHTTPRequest_Handler_Action_GetObject()
            {
            }
        }

        private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetProperties()
            {
            }

            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
            {
                // Method and content type are checked before auth, so a wrong request is rejected with 405
                // or 404 whatever the caller's session.
                if (!p_request.getMethod().equals("POST"))
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

                if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;

                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null)
                    return i_reply;

                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null)
                    return i_reply;

                Field[] i_fields = pMediaLibraryConstants.class.getFields();
                if (i_fields != null)
                {
                    for (Field i_field : i_fields)
                    {
                        if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                        {
                            // The null target only works for static fields, and the value must be a pProperty
                            // for the casts below to succeed.
                            Object i_value = i_field.get(null);

                            // A name holding "${1}" is a template and becomes one property per id in LISTIDS.
                            // Each value is stored under that id, and plain names go through updateProperty.
                            if (((pProperty)i_value).getName().indexOf("${1}") >= 0)
                            {
                                for (String i_id : pMediaLibraryConstants.LISTIDS)
                                {
                                    String p_name = ((pProperty)i_value).getName(i_id);
                                    // Form fields use '_' where the property name has '.', so a property "a.b" is
                                    // read from field "a_b". A missing field leaves that property unchanged.
                                    String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
                                    if (i_pvalue != null)
                                    {
                                        // The typed branches come first so booleans and integers go through their
                                        // typed setters. A value that does not parse falls back to the property's
                                        // default, not to its current value.
                                        if (i_value instanceof pConfigBooleanProperty)
                                            p_library.getConfigHandler().setBoolean((pConfigBooleanProperty)i_value, new String[] {i_id}, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty)i_value).getDefaultBoolean()));
                                        else if (i_value instanceof pConfigIntegerProperty)
                                            p_library.getConfigHandler().setInteger((pConfigIntegerProperty)i_value, new String[] {i_id}, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty)i_value).getDefaultInteger()));
                                        else if (i_value instanceof pConfigProperty)
                                            p_library.getConfigHandler().setString((pConfigProperty)i_value, new String[] {i_id}, i_pvalue);
                                    }
                                }
                            }
                            else
                                this.updateProperty(p_request, p_library, i_value, ((pHasName)i_value).getName());
                        }
                    }
                }

                // The success reply carries no body data and is sent even when no field matched.
                return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request, null);
            }

            private void updateProperty(pHTTPMessage_Request p_request, pMediaLibrary p_library, Object i_value, String p_name)
            {
                String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
                if (i_pvalue == null)
                    return;

                // This has the same branch order and fallback rules as the templated case, with no id.
                if (i_value instanceof pConfigBooleanProperty)
                    p_library.getConfigHandler().setBoolean((pConfigBooleanProperty)i_value, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty)i_value).getDefaultBoolean()));
                else if (i_value instanceof pConfigIntegerProperty)
                    p_library.getConfigHandler().setInteger((pConfigIntegerProperty)i_value, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty)i_value).getDefaultInteger()));
                else if (i_value instanceof pConfigProperty)
                    p_library.getConfigHandler().setString((pConfigProperty)i_value, i_pvalue);
            }
        }

        /**
         * Update a job
         */
        private void updateJob(pHTTPMessage_Request p_request, pAutoAddFileJob i_job) {
            if (i_job != null) {
                String i_value;
                i_value = p_request.getBody_QueryParameter("enabled");
                // The enabled state changes only when pString.isValid accepts the parameter, so
                // leaving it out keeps the current state.
                if (pString.isValid(i_value)) {
                    i_job.setEnabled(pBooleanUtil.convert(i_value));
                }
                if (i_job instanceof pRegisteredObject) {
                    for (String i_vid : pMediaLibrary.TASK_VALUE_IDS) {
                        // Request parameters spell the ids with '_' where the id has '.', but the
                        // value is stored under the dotted id. For example, an id "a.b" is read
                        // from parameter "a_b". Absent parameters leave the stored value
                        // untouched.
                        i_value = p_request.getBody_QueryParameter(i_vid.replace('.', '_'));
                        if (i_value != null) {
                            ((pRegisteredObject) i_job).putValue(i_vid, i_value, "MediaLibraryHTTPViewer");
                        }
                    }

                    /*
                     * Options
                     */

                    String i_options =
                            pString.valueOf(((pRegisteredObject) i_job).getValue("ui-options"), (String) null);
                    if (pString.isValid(i_options)) {
                        // i_data is reused across iterations. On each pass it delimits the current
                        // comma-separated token of i_options, which is why every key below is
                        // built from i_data[1] and i_data[2] rather than from a separate string.
                        int[] i_data = pStringTrimTokenizer.nextSubstringData();
                        while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data)) {
                            String i_option = pStringUtil.concat("ui-option.", i_options, i_data[1], i_data[2]);
                            i_value = p_request.getBody_QueryParameter(i_option);
                            if (i_value != null) {
                                ((pRegisteredObject) i_job).putValue(i_option, i_value, "MediaLibraryHTTPViewer");
                            }
                            /*
                             * If this options is a radio button set we handle
                             * only the selected value of the radio button set
                             */
                            if (pBooleanUtil
                                    .convertXMLvalue(((pRegisteredObject) i_job).getValue(pStringUtil
                                                                                                  .concat("ui-option" +
                                                                                                                  ".",
                                                                                                          i_options,
                                                                                                          i_data[1],
                                                                                                          i_data[2],
                                                                                                          ".radio")),
                                                     false)) {
                                // The group parameter name comes from "ui-option.<token>.name" on
                                // the job. If it is not valid, the option keeps whatever direct
                                // value was written for it above.
                                i_value = pString.valueOf(((pRegisteredObject) i_job)
                                                                  .getValue(pStringUtil
                                                                                    .concat("ui-option." +
                                                                                                    "" + "" + "",
                                                                                            i_options,
                                                                                            i_data[1],
                                                                                            i_data[2],
                                                                                            ".name")),
                                                          (String) null);
                                if (pString.isValid(i_value)) {
                                    i_value = p_request.getBody_QueryParameter(i_value);
                                    // A radio option is stored as "true" only when the submitted
                                    // value of its group parameter equals this option's own token,
                                    // and "false" otherwise. This overrides any value written for
                                    // the same key just above. For example, with ui-options "a,b",
                                    // a group name "mode" and a body of mode=b, "ui-option.a"
                                    // becomes "false" and "ui-option.b" becomes "true".
                                    if (i_value != null && pCharSequenceUtil.equals(i_value, 0, i_value.length(), i_options,
                                                                 i_data[1], i_data[2])) {
                                        ((pRegisteredObject) i_job).putValue(i_option, "true", "MediaLibraryHTTPViewer");
                                    } else {
                                        ((pRegisteredObject) i_job).putValue(i_option, "false", "MediaLibraryHTTPViewer");
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs for every non-null job, even when no parameter changed anything.
                i_job.update();
            }
        }

        /**
         * Delete a specific auto-add media job
         *
         * @param p_request
         *         Request
         *
         * @return Response
         *
         * @throws Throwable
         */
        private pHTTPMessage_Response handle_deleteAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable {
            // The method is checked first, then authentication, then the admin role. A request
            // failing several checks gets the first matching response.
            if (!p_request.getMethod().equals("DELETE")) {
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
            }
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
                return i_reply;
            }
            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null) {
                return i_reply;
            }

            String i_id = p_request.getQueryParameter("job-id");
            // A missing id is answered with status 200 and an error text, not an error status.
            if (!pString.isValid(i_id)) {
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
            }

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            // Invisible jobs get the same 404 as missing ones, so they cannot be deleted through
            // this call.
            if ((i_job != null) && i_job.isVisible()) {
                i_job.delete();

                return returnJSON(p_request, null);
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_404; /* Not found */
        }

        /**
         * Create Playlist
         *
         * @param p_request
         *         Request
         *
         * @return Response
         */
        private pHTTPMessage_Response handle_createPlaylist(pHTTPMessage_Request p_request) throws Throwable {
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
                return i_reply;
            }

            String i_name = p_request.getQueryParameter("name");
            if (!pString.isValid(i_name)) {
                return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter");
            }

            /* Reserved names */
            switch (i_name) {
                case "Deny":
                case "Access":
                    return new pHTTPMessage_Response(200,
                            pCharSequenceUtil.concat("Error: Invalid name: ", i_name, " is now allowed").toString());
                default:
                    break;
            }

            try {
                // The session user becomes both the playlist user and its "metadata.library.owner"
                // value.
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaDocumentGroup i_playlist = getMediaLibrary().addNewPlaylist(i_name,
                                                                                  i_session.getUsername(),
                                                                                  Collections.singletonMap(
                                                                                          "metadata.library.owner",
                                                                                          i_session.getUsername()));
                // The full handle response with a single playlist action is returned only when
                // "wait" is true and "log" is true or absent. Otherwise the reply is plain JSON.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "wait", false) &&
                  pHTTPMessage_RequestUtil.getBoolean(p_request, "log", true)) {
                    ArrayList<pMediaLibrary.pMediaLibrary_FutureTask.pAction> i_actions = new ArrayList<>(1);
                    i_actions.add(new pMediaLibrary.pMediaLibrary_FutureTask.pAction((byte) 0, i_playlist));

                    return handle(p_request, null, null, i_actions);
                }

                return returnJSON(p_request, null);
            } catch (pDuplicateNameException e) {
                e.printStackTrace();

                return pHTTPMessage_Response.RESPONSE_CONFLICT; /* Conflict */
            }
        }

        /**
         * Return import flags based on request parameters.
         */
        public static pMediaLibrary.pFlags_AddFiles getImportFlags(pHTTPMessage_Request p_request) {
            // Every setter below defaults to the flag's current value, so body parameters that are
            // absent keep these defaults.
            pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(false);

            i_flags.setReImportFiles(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_files_imported", i_flags
                            .reImportFiles()));

            /*
             * Disabled content types
             */

            int i = 0;
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            // i indexes ULISTIDS_FOR_MEDIAS in step with LISTIDS_FOR_MEDIAS, so both arrays must
            // list the same lists in the same order.
            for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
                String i_ulid = pMediaLibraryConstants.ULISTIDS_FOR_MEDIAS[i];
                // The parameter is "disable_<ulid>", and it defaults to the list's current
                // disabled state. A list can only be disabled here, never re-enabled.
                if (pHTTPMessage_RequestUtil
                        .getBodyBoolean(p_request, pStringUtil.concat("disable_", i_ulid, i_sb),
                                        !i_flags.isListIDEnabled(i_lid))) {
                    i_flags.disableListID(i_lid);
                }

                i++;
            }

            i_flags.setImportPlaylistFiles(pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_files_playlist_files", i_flags.addPlaylistFiles()));
            i_flags.setImportVideosAsHomeVideos(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_videos_as_home_videos", i_flags
                            .importVideosAsHomeVideos()));
            i_flags.setOptimizePictureFolders(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "optimize_picture_folders", i_flags
                            .optimizePictureFolders()));
            i_flags.setOptimizeScalePictureFolders(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "scale", i_flags.optimizeScalePictureFolders
                            ()));

            return i_flags;
        }
    }

    static class pJmDNS extends pDefaultServer {
        /**
         * Jmdns instance
         */
        private static JmDNS m_data_jmdns;

        /**
         * Wifi address
         */
        String m_wifi_address;

        /**
         * Whether the refresh timer is scheduled
         */
        private boolean m_flag_timer_done = false;

        /**
         * Create an instance
         */
        public pJmDNS() {
            super("JmDNS (bonjour/zeroconf)");
        }

        @Override
        protected void startImpl() {
            /*
             * JmDNS
             */

            pConfigHandler i_config = DEFAULT_CONFIG;
            boolean i_enabled = i_config.getBoolean(PROP_JMDNS_ENABLED);
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", (i_enabled ? "enabled" : "disabled"));
            }
            // When disabled, neither the stack nor the refresh timer is started.
            if (!i_enabled) {
                return;
            }

            if (m_data_jmdns == null) {
                startStack();
            }

            // startStack leaves the instance null when no address is found or creation fails.
            // Registration is skipped in that case.
            if (m_data_jmdns != null) {
                startService(i_config);
            }

            /*
             * Re-check each 30 seconds if the network has changed
             */

            startRefreshTimer();
        }

        /**
         * Start the refresh timer
         */
        private void startRefreshTimer() {
            /*
             * Re-check each 30 seconds if the network has changed
             */

            if (!m_flag_timer_done) {
                m_flag_timer_done = true;

                pFramework.getDefaultInstance().getDefaultTimer().schedule(new Runnable() {
                    @Override
                    public void run() {
                        InetAddress i_wifi_address = pMediaLibraryHTTPViewer.getWifiAddress();
                        if (i_wifi_address == null) {
                            /*
                             * No Connection
                             */

                            if (m_data_jmdns != null) {
                                // Clearing the stored address is what lets the next tick that
                                // finds a connection restart the stack.
                                stopImpl();
                                m_wifi_address = null;
                            }
                        } else {
                            // A restart happens when the stored address is null, meaning no
                            // connection was seen or the stack was stopped on the previous tick,
                            // or when the current address differs from the stored one.
                            if (m_wifi_address == null || !m_wifi_address.equals(getWifiAddressAsString())) {
                                /*
                                 * New Connection Or Network changed
                                 */

                                if (pStaticTraceImpl.isInfoEnabled()) {
                                    pStaticTraceImpl.info("MediaLibraryHTTPViewer",
                                                          "Network changed, restarting JmDNS...");
                                }

                                stopImpl();
                                startImpl();
                            }
                        }

                        // The flag is cleared only here, after any restart. The startImpl call
                        // above therefore finds it set and does not schedule a second timer, and
                        // exactly one timer is rescheduled per tick.
                        m_flag_timer_done = false;
                        startRefreshTimer();
                    }
                }, 30l, TimeUnit.SECONDS);
            }
        }

        /**
         * Initialize jmdns stack
         */
        private void startStack() {
            try {
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack...");
                }

                InetAddress i_wifi_address = pMediaLibraryHTTPViewer.getWifiAddress();
                if (i_wifi_address == null) {
                    m_wifi_address = null;
                    if (pStaticTraceImpl.isInfoEnabled()) {
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(),
                                              " stack... No Wifi...");
                    }
                } else {
                    m_wifi_address = getWifiAddressAsString();
                    if (pStaticTraceImpl.isInfoEnabled()) {
                        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... On ",
                                              m_wifi_address, "...");
                    }

                    // The stack is bound to the found address and named after its string form.
                    m_data_jmdns = JmDNS.create(i_wifi_address, pInetAddressUtil.toString(i_wifi_address));
                }

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... Done.");
                }
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to initialize ", getName(), " stack", ex);
                }
            }
        }

        /**
         * Register the JmDNS services
         */
        private void startService(pConfigHandler i_config) {
            /*
             * Non-SSL
             */

            HashMap<String, String> options = new HashMap<String, String>(4);
            options.put("fn", "Selridor Media Server");
            options.put("path", "/");
            // One random server-id per start, shared by all four registrations. Each restart
            // advertises a new id.
            options.put("server-id", pUUIDUtil.toString(UUID.randomUUID()));
            // The arguments are type, name, port, weight 1, priority 1, persistent, and
            // properties. The port is whatever the static field holds when this runs.
            ServiceInfo info = ServiceInfo
                    .create("_http._tcp.local.", i_config.getString(PROP_SERVER_NAME), m_data_port_nossl, 1, 1, true,
                            options);
            // Each registration has its own try, so a failure on one service type does not skip
            // the others.
            try {
                m_data_jmdns.registerService(info);
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }

            /*
             * SSL
             */

            info = ServiceInfo
                    .create("_https._tcp.local.", i_config.getString(PROP_SERVER_NAME), m_data_port_ssl, 1, 1, true,
                            options);
            try {
                m_data_jmdns.registerService(info);
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }

            /*
             * Non-SSL
             */

            info = ServiceInfo
                    .create("_selridor-media-server._tcp.local.", i_config.getString(PROP_SERVER_NAME),
                            m_data_port_nossl, 1, 1, true, options);
            try {
                m_data_jmdns.registerService(info);
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }

            /*
             * SSL
             */

            info = ServiceInfo
                    .create("_selridor-media-server-ssl._tcp.local.", i_config.getString(PROP_SERVER_NAME),
                            m_data_port_ssl, 1, 1, true, options);
            try {
                m_data_jmdns.registerService(info);
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to register Media Server into JmDNS", ex);
                }
            }
        }

        @Override
        protected void stopImpl() {
            try {
                if (m_data_jmdns != null) {
                    // Services are unregistered before the stack is closed.
                    m_data_jmdns.unregisterAllServices();
                    m_data_jmdns.close();
                }
                m_data_jmdns = null;
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to stop JmDNS", ex);
                }
            }
        }
    }

    /**
     * Library Node
     */
    private static class pNode_MediaLibrary extends pDefaultHasLastModified {
        /**
         * State
         */
        private pStateHandler m_handler_state;

        /**
         * Library folder
         */
        private File m_folder;

        /**
         * Current library
         */
        private pMediaLibrary m_library;

        /**
         * Cache of name (on stop library must keep name)
         */
        private String m_name;

        /**
         * Create instance
         *
         * @param p_folder
         *         Library folder
         */
        public pNode_MediaLibrary(File p_folder) {
            // The creation time is the initial last-modified value.
            super("", System.currentTimeMillis());

            m_folder = p_folder;
            m_handler_state = new pStateHandler(this,
                    pStringUtil.concat("Media Library (", p_folder.getAbsolutePath(), ")"));
        }

        /**
         * Set media library
         *
         * @param p_library
         *         Media library
         */
        public void setMediaLibrary(pMediaLibrary p_library) {
            m_library = p_library;
            // Each library or state change calls updated().
            updated();
        }

        /**
         * Get folder
         */
        public File getFolder() {
            return m_folder;
        }

        /**
         * Get library
         */
        public pMediaLibrary getMediaLibrary() {
            return m_library;
        }

        /**
         * Get name
         */
        public String getName() {
            // The order is the library's name, then the name cached at RUNNING (kept once the
            // library is cleared on stop), then the folder path.
            return (m_library != null ? m_library.getName() :
                    (m_name != null ? m_name : m_folder.getAbsolutePath()));
        }

        /**
         * @return status
         */
        public pStateHandler.STATE getStatus() {
            return m_handler_state.getState();
        }

        /**
         * Set status
         */
        public void setStatus(pStateHandler.STATE p_state) {
            m_handler_state.setState(p_state);
            updated();

            // Setting RUNNING reads the library's name, so a library must be set before this
            // state.
            if (p_state == pStateHandler.STATE.RUNNING) {
                m_name = m_library.getName();
            }
        }
    }

    private static pHTTPRequest_Handler_Server m_data_server_handler_server;

    /**
     * Shared by every library. Backdrop requests search all registered play handlers, not just the
     * one for the requesting library.
     */
    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

    private static pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_files;

    private pAbstractHTTPRequestHandler m_data_handler_root
        = new pAbstractHTTPRequestHandler() {

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
            pRegisteredUser i_user = i_session.getRegisteredUser();


            String i_libraries = p_request.getQueryParameter("libraries");
            if (!pString.equals(i_libraries, "all")) {
                int i_len = m_server_libraries_ready.size();
                for (pMediaLibrary i_lib : m_server_libraries_ready) {
                    if (pRegisteredUser.isPrivate(i_lib, i_user)) {
                        i_len--;
                    }
                }

                // Only one visible library: redirect straight to it
                if (i_len == 1) {
                    for (pMediaLibrary i_lib : m_server_libraries_ready) {
                        if (!pRegisteredUser.isPrivate(i_lib, i_user)) {
                            pHTTPRequestHandler_TemporaryRedirect i_handler
                                = new pHTTPRequestHandler_TemporaryRedirect(
                                new StringBuilder("/rose/").append(i_lib.getID())
                                    .append("/").toString());
                            return pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE
                                .handle(p_request, i_handler.handle(p_request));
                        }
                    }
                }
            }


            Object i_view = getTheaterHTMLView().createXmlView(
                p_request,
                i_session,
                null,
                m_server_libraries_ready,
                "root",
                pHTTPRequest_Handler_View.getVariables(p_request));

            return handle(
                p_request,
                pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(
                    p_request,
                    pHTTPRequestHandler_TextResponse.handle(
                        p_request,
                        "text/html; charset=\"UTF-8\"",
                        i_view.toString(),
                        0L
                    )));
        }
    };

    //============================================

    //================================================
    private static TrayIcon m_data_tray_icon;

    //================================================

    //===========================
    private static String m_data_wifi;

    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;

    private pMediaLibrary m_data_library;

    //===========================

    //==========================================
    private final static pJmDNS m_data_jmdns =
    //==========================================
    new pJmDNS();

    private final static pDLNA m_data_dlna = new pDLNA();

    private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

    private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler() {

        public void setEnabled(boolean p_set) { }

        public boolean isEnabled() {
            return true;
        }

        @Override
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pHTTPMessage_Response p_response) {
            // Only missing responses and error codes (except 416) get an error page
            if (p_response != null
                && (p_response.getCode() < 400
                || p_response.getCode() == 416)) {
                return p_response;
            }

            pHTTPUserSession i_session
                = m_data_server_handler_session.getUserSession(p_request);

            Object i_cached = null;
            if (p_response != null
                && pString.equals(pHTTPMessageHeaderUtil.getHeader_MIMEType(p_request), "application/json")) {
                return p_response;
            } else if (p_response == null) {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Page Not Found: \n", p_request.toString());
                }

                try { throw new Exception(); }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                p_response = new pHTTPMessage_Response(404, "Page not found");

                i_cached = getTheaterHTMLView().createXmlView(
                    p_request,
                    i_session,
                    getMediaLibrary(),
                    "generic-404.xml",
                    pHTTPRequest_Handler.getVariables(p_request));

            } else {
                if (p_response.getCode() == 404) {
                    if (pStaticTraceImpl.isWarningEnabled()) {
                        pStaticTraceImpl.warn(TRACE_PREFIX, "Page Not Found: \n", p_request.toString());
                    }

                    try { throw new Exception(); }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                p_response = new pHTTPMessage_Response(p_response.getCode(), p_response.getStatus());
                i_cached = getTheaterHTMLView().createXmlView(
                    p_request,
                    i_session,
                    getMediaLibrary(),
                    pStringUtil.concat("generic-", p_response.getCode(), ".xml"),
                    pHTTPRequest_Handler.getVariables(p_request));
            }

            if (i_cached != null) {
                p_response.setContent(pByteUtil.getBytes(i_cached, pUseEncoding.CHARSET_UTF_8));
            }

            p_response.setHeaderValue(
                pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),
                "text/html; charset=\"UTF-8\"");

            return p_response;
        }

        @Override
        public String toString() {
            return "Error Pages";
        }

    };

    private pHTTPRequestHandler m_handler_dlna_play_get;

    private pHTTPRequestHandler m_handler_dlna_play_head;

    private pHTTPRequestHandler m_handler_dlna_resources_head;

    private pHTTPRequestHandler m_handler_dlna_resources_get;

    private String[] m_data_page_headers;

    private boolean m_flag_page_headers = false;

    public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_user_session)

    {
        pTheaterView.createFilters(p_user_session);
        pHTTPRequest_Handler.onCreateUserSession(p_request, p_user_session);
        pHTTPRequest_Handler_Play.onCreateUserSession(p_user_session);
    }

    public static void onDeleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_user_session)

    {
        // Teardown runs in the reverse order of onCreateUserSession.
        pHTTPRequest_Handler_Play.onDeleteUserSession(p_user_session);
        pHTTPRequest_Handler.deleteUserSession(p_request, p_user_session);
        pTheaterView.removeFilters(p_user_session);
    }

    /**
     * This returns the newest timestamp among everything a page depends on: the library, the
     * object, the registered user, the user's deny and allow filters, and linked groups. A change
     * to any of them yields a new key. For example, a library at 1000, an object at 1500 and a
     * filter at 1200 give 1500.
     */
    public static long lastModifiedKey(pMediaLibrary p_library, pHTTPMessage_Request p_request, pHTTPUserSession p_session, Object p_object)

    {
        long i_r = p_library.lastModified();
        if ((p_object instanceof pHasLastModified)) {
            i_r = pDefaultHasLastModified.maxLastModified(i_r, (pHasLastModified) p_object);
        }
        i_r = pDefaultHasLastModified.maxLastModified(i_r, p_session.getRegisteredUser());
        i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterDeny(p_session.getUsername()));
        i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterAllow(p_session.getUsername()));
        if ((p_object instanceof pMediaLibrary.pMediaDocumentGroup)) {
            // A picture model and a movie actor of the same name are cross-linked, as are book and
            // picture authors. Each link counts only while the linked list is enabled and the
            // group exists.
            if (((p_object instanceof pPictures_Model)) && (pMediaLibraryUtil.listMoviesActorsEnabled(p_library))) {
                Object i_artist_name = ((pMediaLibrary.pMediaDocumentGroup) p_object).getValue("metadata.model");
                pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = p_library.getMediaDocumentGroupGroup("movies.actors", pString.valueOf(i_artist_name, null));
                if (i_groupgroup != null) {
                    i_r = pDefaultHasLastModified.maxLastModified(i_r, i_groupgroup);
                }
            }
            if (((p_object instanceof pBooks_Author)) && (pMediaLibraryUtil.listPicturesAuthorsEnabled(p_library))) {
                pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("pictures.authors", ((pBooks_Author) p_object).getGroupKey());
                if (i_sgroup != null) {
                    i_r = pDefaultHasLastModified.maxLastModified(i_r, i_sgroup);
                }
            }
            if (((p_object instanceof pPictures_Author)) && (pMediaLibraryUtil.listBooksAuthorsEnabled(p_library))) {
                pMediaLibrary.pMediaDocumentGroup i_sgroup = p_library.getMediaDocumentGroup("books.authors", ((pPictures_Author) p_object).getGroupKey());
                if (i_sgroup != null) {
                    i_r = pDefaultHasLastModified.maxLastModified(i_r, i_sgroup);
                }
            }
        } else if (((p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup)) && ((p_object instanceof pMovies_Actor)) && (pMediaLibraryUtil.listPicturesModelsEnabled(p_library))) {
            pMediaLibrary.pMediaDocumentGroup i_group = p_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor) p_object).getName());
            if (i_group != null) {
                i_r = pDefaultHasLastModified.maxLastModified(i_r, i_group);
            }
        }
        return i_r;
    }

    public static boolean showContainers(pMediaLibrary.pMediaDocumentGroup p_group)

    {
        // This is true only for the continue-watching, recently-played and top-rated playlists.
        // Any other group, and null, gives false.
        if ((!(p_group instanceof pPlaylists_Playlist_ContinueWatching)) && (!(p_group instanceof pPlaylists_Playlist_RecentlyPlayed)) && (!(p_group instanceof pPlaylists_Playlist_TopRated)))
            return false;
        return true;
    }

    /**
     * Registers every route for the library on the shared server and then starts it. Any Throwable
     * is only traced, so a failure part way leaves the routes added so far in place and skips
     * m_server.start().
     */
    private void openImpl(pMediaLibrary p_library) {
        m_data_library = p_library;
        try {

            pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter = null;
            // Every per-library route hangs below this prefix; a library with ID "lib1" gets
            // "/rose/lib1/".
            final String i_url_prefix_library = pStringUtil.concat("/rose/", getMediaLibrary().getID(), "/");

            createServer();

            createLibraryHandler();

            {
                // count open libs
                Integer i_count = m_server_libraries.get(getMediaLibrary());
                // A missing count and a count of 0 both mean the first open, which starts the
                // count at 1. close() decrements it and tears down shared state only when it
                // reaches 0.
                if (i_count == null || i_count == 0) {
                    m_server_libraries.put(getMediaLibrary(), 1);
                } else {
                    m_server_libraries.put(getMediaLibrary(), i_count + 1);
                }

                // Kept free of duplicates, so a library opened by several viewers appears once.
                if (!m_server_libraries_ready.contains(p_library)) {
                    m_server_libraries_ready.add(p_library);
                }

            }
            m_data_viewers.put(p_library, this);

            // File resources
            m_data_server_http_handlers.removeHandler(getHandler_Files());
            // Clearing this viewer's handler set first keeps a repeated open from registering
            // every route twice.
            m_data_server_http_handlers.removeAllHandlers(true);

            // server operations
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/server");
            m_data_server_http_handlers.addHandler("GET", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("POST", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("DELETE", i_filter, m_data_server_handler_server);

            m_data_server_http_handlers.addHandler(getHandler_Files());

            // Any deeper GET path below the library prefix is redirected back to the library root.
            m_data_server_http_handlers.addHandler("GET",
                    Pattern.compile( i_url_prefix_library + ".+"),
                    new pHTTPRequestHandler_TemporaryRedirect(i_url_prefix_library));

            // play handler and list views
            pHTTPRequest_Handler_Play i_play;
            {
                i_play =
                        new pHTTPRequest_Handler_Play( this, i_url_prefix_library, getMediaLibrary());
                // This map keeps the first play handler under the "/rose/" prefix; the later DLNA
                // one is not stored here.
                m_data_server_handlers_play.put(getMediaLibrary(),i_play);

                pHTTPRequest_Handler_View i_handler;
                String i_id;
                String i_prefix;
                // LISTIDS_AND_CLASSES holds pairs: an even index is the list ID and the next index
                // is its view class. The array length must therefore be even.
                for (int i_len = pMediaLibraryConstants.LISTIDS_AND_CLASSES.length, i = 0; i < i_len; i += 2) {
                    i_id = (String) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i];

                    i_handler = new pHTTPRequest_Handler_View( this, i_url_prefix_library, getMediaLibrary(), i_id, i_play,
                            (Class) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1]);

                    i_prefix = i_url_prefix_library + i_id;
                    // Routes are keyed by the hash code of the exact path. For that reason the
                    // bare path and the path with a trailing slash are registered separately.
                    m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);

                    // add to 'global' handler1
                    m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

                    // same list path with a trailing slash
                    i_prefix = i_url_prefix_library + i_id + '/';
                    m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);

                    // add to 'global' handler1
                    m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

                    // file names below the list path
                    i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + i_id, null);
                    m_data_server_http_handlers.addHandler("HEAD", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("GET", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("POST", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler);
                }
            }

            // create handler to view the library root
            pHTTPRequest_Handler_View i_handler_home = new pHTTPRequest_Handler_View( this, i_url_prefix_library, getMediaLibrary(), null, null, null);
            i_handler_home.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", i_url_prefix_library, i_handler_home);

            {
                i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter(i_url_prefix_library + "library/");
                pHTTPRequest_Handler_ViewLibrary i_handler_library = new pHTTPRequest_Handler_ViewLibrary( this,
                        ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter) i_filter).getURI(), getMediaLibrary());
                i_handler_library.addHandler(m_handler_errors);
                m_data_server_http_handlers.addHandler("GET", i_filter, i_handler_library);
                m_data_server_http_handlers.addHandler("POST", i_filter, i_handler_library);
                m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler_library);
            }

            // add file handler.
            m_data_handler_file_resources = new pHTTPRequest_Handler_Images(getMediaLibrary(), i_url_prefix_library + "resources/");
            m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
            m_data_handler_file_resources.setTraceFileNotFound(false);
            m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
            m_data_handler_file_resources.ensureAccessRightCapacity(32_000);
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(i_url_prefix_library + "resources/", null);
            // add to current server
            m_data_server_http_handlers.addHandler("HEAD", i_filter, m_data_handler_file_resources);
            m_data_server_http_handlers.addHandler("GET", i_filter, m_data_handler_file_resources);

            // add to the HTML view.
            getTheaterHTMLView().setResourceFileHandler(m_data_handler_file_resources);
            m_server_libraries_file_resources.put(p_library, m_data_handler_file_resources);

            // HTML templates
            {
                pHTTPRequestHandler_FileResponse i_handler_file = new pHTTPRequestHandler_FileResponse(

                        getTheaterHTMLView().getTemplateFolder(), i_url_prefix_library + "resources/html/");
                i_handler_file.setDefaultMIMEType("image/jpeg");
                m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename( i_url_prefix_library
                        + "resources/html/", null), i_handler_file);
            }

            // add handler to serve files from the library folder.
            {
                // Serves the library folder at "/resources/" with no library prefix. Whether file
                // contents are cached in memory follows the http-file-cache argument.
                pHTTPRequestHandler_FileResponse i_handler_file =
                        new pHTTPRequestHandler_FileResponse(getMediaLibrary().getFolder(), "/resources/");

                i_handler_file.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());

                m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/", null),
                        i_handler_file);
            }

            // add shortcut stuff for handler2.
            m_data_server_http_handlers2.addHandler("GET", i_play.getPath(), i_play);
            m_data_server_http_handlers2.addHandler("HEAD", i_play.getPath(), i_play);
            m_data_server_http_handlers2.addHandler("POST", i_play.getPath(), i_play);


            {
                // add DLNA stuff
                // + image resources
                i_play = new pHTTPRequest_Handler_Play( this,

                         "/" + pDirectoryService.m_data_session
                                .getID() + '/' + getMediaLibrary().getID() + '/', getMediaLibrary());


                // Both registrations are kept because the global handler set 2 is shared; close()
                // removes exactly these two entries.
                m_handler_dlna_play_get =
                m_data_server_http_global_handlers2.addHandler("GET", i_play.getPath(), i_play);
                m_handler_dlna_play_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_play.getPath(), i_play);


                i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/" + pDirectoryService.m_data_session
                .getID() + '/'
                        + getMediaLibrary().getID() + "/resources/", null);

                // From here on, m_data_handler_file_resources refers to the DLNA resource handler,
                // not the one stored in m_server_libraries_file_resources.
                m_data_handler_file_resources =
                        new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(getMediaLibrary().getFolder(),
                                ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename) i_filter).getPrefix());
                m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
                m_data_handler_file_resources.setTraceFileNotFound(false);
                m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
                m_data_handler_file_resources.ensureAccessRightCapacity(32_000);

                m_handler_dlna_resources_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_filter, m_data_handler_file_resources);
                m_handler_dlna_resources_get = m_data_server_http_global_handlers2.addHandler("GET", i_filter, m_data_handler_file_resources);

            }


            // add root media handlers
            pAbstractHTTPRequestHandler i_handler = null;

            m_data_server_http_handlers.addHandler("GET", "/", m_data_handler_root);

            // add user stuff
            i_handler = new pHTTPRequest_Handler_User();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/user", i_handler);

            // device view
            i_handler = new pHTTPRequest_Handler_ViewDevice();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/device", i_handler);

            i_handler = new pHTTPRequest_Handler_UpdateUser();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("POST", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"), i_handler);

            // Started only after every route is registered.
            m_server.start();

            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
            }

        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Updated HTTP Server Failed", ex);
            }
        }
    }

    /**
     * Unregisters the library's routes and per-user data, then closes the library. The node moves
     * STOPPING, then STOPPED. Repeated calls return at once because m_data_library is cleared
     * last.
     */
    public synchronized void close() {

        if (m_data_library == null) {
            return;
        }

        {
            // put library into status 'stopping'
            synchronized (m_libraries) {

                final int i_size = m_libraries.size();

                // close does not remove nodes, so this size also counts libraries that have
                // already stopped. The check throws before any state has changed.
                if (i_size < 2) {
                    // do not allow close of the last lib
                    throw new IllegalStateException("Cannot close the only open library...");
                }

                // This assumes the library's folder has a node in m_libraries; a missing node
                // fails here with a NullPointerException.
                final pNode_MediaLibrary i_node = m_libraries.get(m_data_library.getFolder());
                i_node.setStatus(pStateHandler.STATE.STOPPING);
                // the node stays in the list, only its library is cleared
                i_node.setMediaLibrary(null);
                m_libraries.updated();
            }
        }

        try {

            if (m_server != null) {

                try {
                    m_server.removeHandler(m_data_handler_root);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                m_data_server_http_handlers.removeHandler(getHandler_Files());

                m_data_server_http_handlers.removeAllHandlers(true);
                m_data_server_http_handlers2.removeAllHandlers(true);

                // reduce number of open libs
                {
                    final Integer i_count = m_server_libraries.get(getMediaLibrary());
                    if (i_count != null) {
                        // The last viewer of this library also drops it from the ready list and
                        // disposes its play handler; earlier closes only decrement the count.
                        if (i_count - 1 <= 0) {
                            m_server_libraries.remove(getMediaLibrary());
                            m_server_libraries_ready.remove(getMediaLibrary());
                            pHTTPRequest_Handler_Play i_handler = m_data_server_handlers_play.remove(getMediaLibrary());
                            if (i_handler != null) {
                                i_handler.dispose();
                            }
                        } else {
                            m_server_libraries.put(getMediaLibrary(), i_count - 1);
                        }
                    }
                }

                // Nulling the fields means a later close does not try to remove the same
                // registrations again.
                if (m_handler_dlna_play_get != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_get);
                    m_handler_dlna_play_get = null;
                }
                if (m_handler_dlna_play_head != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_play_head);
                    m_handler_dlna_play_head = null;
                }
                if (m_handler_dlna_resources_head != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_resources_head);
                    m_handler_dlna_resources_head = null;
                }
                if (m_handler_dlna_resources_get != null) {
                    m_data_server_http_global_handlers2.removeHandler(m_handler_dlna_resources_get);
                    m_handler_dlna_resources_get = null;
                }
            }

            {
                // remove library space for file resources
                m_server_libraries_file_resources.remove(m_data_library);
            }

            {
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Updated HTTP Server");
                }

                // drop this library's data from all user sessions
                ArrayList<pHTTPRequest_Handler_View.pHTTPCachedObject_Key> i_keys = null;
                pObjectCache i_user_cache;
                pHTTPRequest_Handler_Play.pPlaySessionList i_play_sessions;
                for (Object i_obj : m_data_server_handler_session.getSessions().getObjectList()) {
                    if (i_obj instanceof pHTTPUserSession) {
                        // remove resources
                        pTheaterView.removeFilter((pHTTPUserSession) i_obj, m_data_library);

                        // close opened media files.
                        i_play_sessions = pHTTPRequest_Handler_Play.getSessionList((pHTTPUserSession) i_obj);
                        if (i_play_sessions != null) {
                            i_play_sessions.removeByLibraryID(m_data_library.getID());
                        }

                        // remove entries in user object cache
                        i_user_cache = pHTTPRequest_Handler.getCache((pHTTPUserSession) i_obj);

                        // Keys are collected first and removed afterwards so the key set is not
                        // changed while it is iterated. The cache's own lock is held throughout.
                        synchronized (i_user_cache) {
                            if (i_keys != null) {
                                i_keys.clear();
                            }
                            pMediaLibrary i_lib;
                            for (Object i_key : i_user_cache.keySet()) {
                                if (i_key instanceof pHTTPRequest_Handler_View.pHTTPCachedObject_Key) {
                                    i_lib = ((pHTTPRequest_Handler_View.pHTTPCachedObject_Key) i_key).getMediaLibrary();
                                    // Cached entries with no library are dropped together with the
                                    // closing library's entries.
                                    if (i_lib == null || i_lib.equals(m_data_library)) {
                                        if (i_keys == null) {
                                            i_keys = new ArrayList<>();
                                        }
                                        i_keys.add((pHTTPRequest_Handler_View.pHTTPCachedObject_Key) i_key);
                                    }
                                }
                            }
                            // now remove
                            if (i_keys != null) {
                                final int i_len = i_keys.size();
                                for (int i = 0; i < i_len; i++) {
                                    i_user_cache.remove(i_keys.get(i));
                                }
                            }
                        }
                    }
                }
            }

            // remove the library viewer
            m_data_viewers.remove(m_data_library);
            m_data_main_viewers.remove(this);

            m_data_handler_root = null;
            m_handler_errors = null;

            dispose();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // close the library after the server
        pMediaLibrary.closeLibrary(m_data_library, this);

        // put library into status 'stopped'
        synchronized (m_libraries) {
            final pNode_MediaLibrary i_node = m_libraries.get(m_data_library.getFolder());
            i_node.setStatus(pStateHandler.STATE.STOPPED);
            m_libraries.updated();
        }

        m_data_library = null;
        dispose();
    }

    /**
     * Stops the shared static server, which affects every viewer, not just this one.
     */
    public synchronized void stop() {

        if (m_server != null) {
            try {
                m_server.stop();
            } catch (Throwable ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Stop failed", ex);
                }
            }
        }
    }

    public void readConfigHandler() {
        m_flag_page_headers = getConfigHandler().getBoolean(PROP_PAGE_HEADERS_ENABLED);
        // Page headers are configured as one string separated by '|'.
        m_data_page_headers = pStringTrimTokenizer.splitToArray(getConfigHandler().getString(PROP_PAGE_HEADERS), '|');
    }

    /**
     * Runs UpdateRunnable right away and then every 2000 ms on the framework's default timer. A
     * failure to schedule is only traced.
     */
    protected static void createShutdownFile() {
        try {
            pFramework.getDefaultInstance().getDefaultTimer().scheduleAtFixedRate(new UpdateRunnable(), 0, 2000, TimeUnit.MILLISECONDS);
        } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to start file service", ex);
            }
        }


    }

    /**
     * Returns the first non-IPv6 address of the first interface whose display name contains
     * "wireless" or "wifi". If none matches, it tries an interface whose name contains "ethernet"
     * but not "virtual". Matching ignores case through toLowerCase(). It returns null when nothing
     * matches or when an exception occurs.
     */
    public static InetAddress getWifiAddress() {
        try {
            final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            final List<NetworkInterface> ints = Collections.list(nets);
            // try wireless interfaces first, then non-virtual ethernet ones
            final int i_len = ints.size();
            NetworkInterface netint;
            String i_display;
            for (int i = 0; i < i_len; i++) {
                netint = ints.get(i);
                i_display = netint.getDisplayName().toLowerCase();
                if (i_display.indexOf("wireless") >= 0 || i_display.indexOf("wifi") >= 0) {
                    final Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                        if (inetAddress instanceof Inet6Address) {
                            continue;
                        }
                        return inetAddress;
                    }

                }
            }
            // Reached only when no wireless interface has a non-IPv6 address.
            for (int i = 0; i < i_len; i++) {
                netint = ints.get(i);
                i_display = netint.getDisplayName().toLowerCase();
                if (i_display.indexOf("ethernet") >= 0 && i_display.indexOf("virtual") < 0) {
                    final Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
                    for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                        if (inetAddress instanceof Inet6Address) {
                            continue;
                        }
                        return inetAddress;
                    }


                }

            }
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to get Wifi/Ehternet address", ex);
            }

        }
        return null;
    }

    /**
     * Returns null when getWifiAddress() finds no address.
     */
    public static String getWifiAddressAsString() {
        final InetAddress i_a = getWifiAddress();
        if (i_a != null) {
            return i_a.getHostAddress();
        }
        return null;
    }

    private static final StringBuilder JSON_CONTENT_RATINGS = new StringBuilder("[");

    private static final StringBuilder JSON_MEDIA_TYPES;

    private static final StringBuilder JSON_LANGS;

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG
        = new pJSONArrayBuilder();

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO
        = new pJSONArrayBuilder();

    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT
        = new pJSONArrayBuilder();

    private static final StringBuilder JSON_MEDIA_TYPES2;

    private static final pJSONArrayBuilder JSON_ARRAY_MONTHS_NAT
        = new pJSONArrayBuilder();

    private static final String[] STATIC_EXTS;

    static {
        STATIC_EXTS = new String[] { ".js", ".js.map", ".css", ".eot", ".svg", ".ttf", ".woff", ".woff2" };
    }

    private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;

    static
    {
        final String i_version = pMediaPlugin.getDefaultInstance().getVersion();
        final StringBuilder i_result = new StringBuilder();
        // The version must contain "(": without it indexOf gives -1, substring throws, and class
        // initialisation fails. Everything before "(" is trimmed and kept as VERSION_TEXT.
        final int i_pos = i_version.indexOf("(");
        final StringTokenizer i_st = new StringTokenizer(VERSION_TEXT = i_version.substring(0, i_pos).trim(), ".");
        while (i_st.hasMoreTokens())
        {
            final int i = Integer.parseInt(i_st.nextToken());

            // Each dot-separated part is padded to two digits, so "1.2.10 (x)" gives VERSION
            // "010210". Parts of 100 or more take three digits, and a non-numeric part throws
            // NumberFormatException.
            if (i < 10)
                i_result.append('0');

            i_result.append(i);
        }
        VERSION = i_result.toString();

        // The same "langs.preferred" provider is registered for five types, and each returns
        // getPreferredLangs() whatever object it is given.
        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocument.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocument>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocument p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroup.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroup>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocumentGroup p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroupGroup.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroupGroup>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocumentGroupGroup p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pTranscoderManager.class,
                                                                                 new pObjectProviders.pObjectProvider<pTranscoderManager>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pTranscoderManager p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        // n is not reset per country or per tv/movie list, so commas fall between all entries of
        // one flat array. With no ratings the result is "[]".
        int n = 0;
        for (final String i_country : pContentRating.getCountryISOCodes())
        {
            for (final pContentRating i_crating : pContentRatingUtil.getContentRatings("tv", i_country))
            {
                if (n > 0)
                    JSON_CONTENT_RATINGS.append(',');

                JSON_CONTENT_RATINGS.append(i_crating.toJSONString());

                ++n;
            }

            for (final pContentRating i_crating : pContentRatingUtil.getContentRatings("movie", i_country))
            {
                if (n > 0)
                    JSON_CONTENT_RATINGS.append(',');

                JSON_CONTENT_RATINGS.append(i_crating.toJSONString());

                ++n;
            }
        }

        JSON_CONTENT_RATINGS.append(']');

        JSON_MEDIA_TYPES = new StringBuilder("[");
        n = 0;
        for (final String i_type : pMediaLibraryConstants.MEDIA_TYPES)
        {
            if (n > 0)
                JSON_MEDIA_TYPES.append(',');

            // Type names go in between quotes as they stand, so a name holding a quote or
            // backslash would not give valid JSON.
            JSON_MEDIA_TYPES.append('\"');
            JSON_MEDIA_TYPES.append(i_type);
            JSON_MEDIA_TYPES.append('\"');

            ++n;
        }
        JSON_MEDIA_TYPES.append(']');

        JSON_MEDIA_TYPES2 = new StringBuilder("[");
        n = 0;
        for (final String i_type : pMediaLibraryConstants.MEDIA_TYPES2)
        {
            if (n > 0)
                JSON_MEDIA_TYPES2.append(',');

            JSON_MEDIA_TYPES2.append('\"');
            JSON_MEDIA_TYPES2.append(i_type);
            JSON_MEDIA_TYPES2.append('\"');

            ++n;
        }
        JSON_MEDIA_TYPES2.append(']');

        // Unlike the three arrays below, this list includes the root language, so its length and
        // indices can differ from theirs.
        JSON_LANGS = new StringBuilder("[");
        n = 0;
        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot())
        {
            if (n > 0)
                JSON_LANGS.append(',');

            JSON_LANGS.append('\"');
            JSON_LANGS.append(i_lang.getDisplayName());
            JSON_LANGS.append('\"');

            ++n;
        }
        JSON_LANGS.append(']');

        // The three arrays each come from their own call to getAvailableLanguages(). They line up
        // by index only while that call returns the same order.
        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_LANG.addValue(i_lang.getDisplayName());
        }

        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_ISO.addValue(i_lang.getISOName());
        }

        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_NAT.addValue(i_lang.getNativeName());
        }

        // Accepts only GET paths that start with '/' and are longer than one character. "/" itself
        // is rejected, so a request redirected to "/" is not redirected again. An empty path would
        // make charAt(0) throw.
        HTTP_HANDLER_SLASH = new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET",
                                                                                   null,
                                                                                   new pHTTPRequestHandler_TemporaryRedirect("/"))
        {
            @Override
            protected boolean accept(final pHTTPMessage_Request p_request)
            {
                final String i_path = p_request.getPath();
                if ((i_path.charAt(0) == '/') && (i_path.length() > 1))
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * These initialisers run after the static block above, in textual order, so that block must
     * not use them.
     */
    private static pProperties m_props_version = new pProperties();

    //===================================

    //================================
    private static String VERSION_NEW;

    //================================




    //=====================================
    public static String getWifiHostAddress()
    //=====================================
    {
        // Returns the first non-IPv6 address of the first interface whose display name contains
        // "wireless" or "wifi", ignoring case. Returns null when nothing matches or when
        // enumeration throws.
        try
        {
            java.util.Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();

            while (nets.hasMoreElements())
            {
                java.net.NetworkInterface netint = nets.nextElement();

                String i_display = netint.getDisplayName().toLowerCase();

                if (i_display.indexOf("wireless")  >= 0 ||
                    i_display.indexOf("wifi")      >= 0
                )
                {
                    java.util.Enumeration<java.net.InetAddress> inetAddresses = netint.getInetAddresses();

                    while (inetAddresses.hasMoreElements())
                    {
                        java.net.InetAddress inetAddress = inetAddresses.nextElement();

                        // IPv6 addresses are skipped, so an interface with only IPv6 addresses
                        // yields nothing and the search moves on to the next interface.
                        if ( ! (inetAddress instanceof java.net.Inet6Address))
                        {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch(Exception e) {}

        return null;
    }

    //=========================================
    protected static void createSystemTrayMenu()
    //=========================================
    {
        if ((System.getProperty("os.name").toLowerCase()).contains("windows") == false)
        {
            return;
        }

        // Nothing happens until createSystemTrayIcon has set the icon.
        if (m_data_tray_icon != null)
        {
            String i_new = getWifiAddressAsString();

            // The menu is kept only when the Wifi address is unchanged, not null, and a popup
            // already exists. A null address rebuilds the menu on every call.
            if (
                pString.equals(m_data_wifi, i_new) &&
                i_new != null &&
                m_data_tray_icon.getPopupMenu() != null
            )
            {
                return;
            }

            java.awt.PopupMenu popup            = new java.awt.PopupMenu();
            pConfigHandler i_config		      = new pConfigHandler(pMediaLibraryHTTPViewer.class);

            java.awt.MenuItem	open		      = new java.awt.MenuItem(
                                                        i_config.getString(PROP_TRAY_OPEN_TEXT)
                                                      );

            java.awt.MenuItem	open_https	= new java.awt.MenuItem(
                                                        i_config.getString(PROP_TRAY_OPEN_HTTPS_TEXT)
                                                      );

            java.awt.MenuItem	exitItem		= new java.awt.MenuItem(
                                                        i_config.getString(PROP_TRAY_EXIT_TEXT)
                                                      );

            m_data_wifi = i_new;

            popup.add(open);
            popup.add(open_https);

            // The address line and its separator appear only when an address was found.
            if (m_data_wifi != null)
            {
                popup.addSeparator();
                popup.add(new java.awt.MenuItem("Wifi Address: ".concat(m_data_wifi)));
            }

            popup.addSeparator();
            popup.add(exitItem);

            m_data_tray_icon.setPopupMenu(popup);

            // Both open items build a localhost URL from the server's port at click time: the
            // normal port for HTTP, the secure port for HTTPS. Any failure, including m_server
            // still being null, is logged rather than thrown.
            open.addActionListener
            (
                new java.awt.event.ActionListener()
                {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e)
                    {
                        try
                        {
                            pDesktop.getDefaultInstance().browse
                            (
                                pURLUtil.create
                                (
                                    "http://localhost:".concat
                                    (
                                        String.valueOf(pHTTPServerUtil.getNormalPort(m_server.getServer()))
                                    )
                                )
                            );
                        }
                        catch(Throwable ex)
                        {
                            if (pStaticTraceImpl.isErrorEnabled())
                            {
                                pStaticTraceImpl.error
                                (
                                    "MediaLibraryHTTPViewer",
                                    "Failed to execute system tray \"open\" menu",
                                    ex
                                );
                            }
                        }
                    }
                }
            );


            open_https.addActionListener
            (
                new java.awt.event.ActionListener()
                {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e)
                    {
                        try
                        {
                            pDesktop.getDefaultInstance().browse
                            (
                                pURLUtil.create
                                (
                                    "https://localhost:".concat
                                    (
                                        String.valueOf(pHTTPServerUtil.getSecurePort(m_server.getServer()))
                                    )
                                )
                            );
                        }
                        catch(Throwable ex)
                        {
                            if (pStaticTraceImpl.isErrorEnabled())
                            {
                                pStaticTraceImpl.error
                                (
                                    "MediaLibraryHTTPViewer",
                                    "Failed to execute system tray \"open-https\" menu",
                                    ex
                                );
                            }
                        }
                    }
                }
            );

            exitItem.addActionListener
            (
                new java.awt.event.ActionListener()
                {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e)
                    {
                        shutdown("menu");
                    }
                }
            );
        }
    }

    //==========================================
    protected static void createSystemTrayIcon()
    //==========================================
    {
        // Tray support is limited to Windows. Elsewhere both tray methods return without effect.
        if ((System.getProperty("os.name").toLowerCase()).contains("windows") == false)
        {
            return;
        }

        // Built once. Later calls do nothing while the icon field is set.
        if (m_data_tray_icon == null)
        {
            if ( ! SystemTray.isSupported())
            {
                if (pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn("MediaLibraryHTTPViewer", "SystemTray is not supported");
                }

                return;
            }

            Class<?> i_class = pMediaUtil.class;

            // The resource path is resolved relative to pMediaUtil's package, not this class's.
            ImageIcon i_icon = new ImageIcon(i_class.getResource("resources/images/favicon-small.png"));

                m_data_tray_icon = new java.awt.TrayIcon(i_icon.getImage());

                java.awt.SystemTray tray = java.awt.SystemTray.getSystemTray();

                pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

                try
                {
                    tray.add(m_data_tray_icon);

                    m_data_tray_icon.displayMessage
                    (
                        null,
                        i_config.getString(PROP_TRAY_START_TEXT),
                        java.awt.TrayIcon.MessageType.INFO
                    );

                    // The menu is refreshed on each mouse release, so the Wifi address shown
                    // follows the current network whenever the menu is opened.
                    m_data_tray_icon.addMouseListener
                    (
                        new java.awt.event.MouseListener()
                        {
                            @Override
                            public void mouseClicked(java.awt.event.MouseEvent event) {}

                            @Override
                            public void mouseEntered(java.awt.event.MouseEvent event) {}

                            @Override
                            public void mouseExited(java.awt.event.MouseEvent event) {}

                            @Override
                            public void mousePressed(java.awt.event.MouseEvent event) {}

                            @Override
                            public void mouseReleased(java.awt.event.MouseEvent event)
                            {
                                createSystemTrayMenu();
                            }
                        }
                    );
                }
                catch(java.awt.AWTException ex)
               {
                   if (pStaticTraceImpl.isErrorEnabled())
                   {
                       pStaticTraceImpl.error("MediaLibraryHTTPViewer", "TrayIcon could not be added", ex);
                   }

                   return;
               }
        }
    }


    //================================================
    public static void main(String p_args[])
    //================================================
    {
        // Sets the property to "true" only when it is unset or not valid, so a value given with -D
        // is kept.
        if ( ! pString.isValid(System.getProperty("device.ui.show.conversion.settings")))
        {
            System.setProperty("device.ui.show.conversion.settings", "true");
        }

        try
        {
            // The trace goes to the log file that get-logfile serves as well
            pStaticTraceImpl.getTracer().setCopyOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath()
                + "/logs/pMediaLibraryHTTPViewer.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard"));
            //-------------------------------------------------------------------------------------------
            //
            // Info
            // ----
            if (pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main...");
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "OS: ", System.getProperty("os.name"));
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "User Home: ", System.getProperty("user.home"));
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Config Folder: ", pConfigUtil.getConfFolder().getAbsolutePath());
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Local Folder: ", pConfigUtil.getLocalFolder().getAbsolutePath());
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Temp Folder: ", pConfigUtil.getTempFolder().getAbsolutePath());
            }
            //-------------------------------------------------------------------------------------------
            //
            // Check if the requested Java system properties are valid
            // --------------------------------------------------------
            for (String i_name: new String[]
            {
                "java.io.tmpdir",
                "user.dir",
                "user.name",
                "user.home",
                "user.language",
                "user.timezone"
            })
            {
                String i_value = System.getProperty(i_name);

                // A missing or invalid property ends the process with exit code -6, as do the
                // folder checks that follow.
                if (! pString.isValid(i_value))
                {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value);

                    System.exit(-6);
                }
            }
            //-------------------------------------------------------------------------------------------
            //
            // Check if the requested Java system properties are folders
            // ----------------------------------------------------------
            for (String i_name: new String[]
            {
                "java.io.tmpdir",
                "user.dir",
                "user.home"
            })
            {
                String i_value = System.getProperty(i_name);

                java.io.File i_dir = new java.io.File(i_value);

                if (i_dir.exists() == false || i_dir.isDirectory() == false)
                {
                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Java property ", i_name, " is invalid: ", i_value, " incorrect folder path");

                    System.exit(-6);
                }
            }
            //-------------------------------------------------------------------------------------------
            //
            // Check if the requested system environment variables are valid
            // --------------------------------------------------------------
            if (pRuntime.isWindows())
            {
                for (String i_name: new String[]
                {
                    "SystemRoot"
                })
                {
                    // On Windows, SystemRoot must be set and must name an existing folder, checked
                    // the same way as the Java properties.
                    String i_value = System.getenv(i_name);

                    if (! pString.isValid(i_value))
                    {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value);

                        System.exit(-6);
                    }
                }
            }
            //-------------------------------------------------------------------------------------------
            //
            // Check if the requested system environment variables are folders
            // ----------------------------------------------------------------
            if (pRuntime.isWindows())
            {
                for (String i_name: new String[]
                {
                    "SystemRoot"
                })
                {
                    String i_value = System.getenv(i_name);

                    java.io.File i_dir = new java.io.File(i_value);

                    if (i_dir.exists() == false || i_dir.isDirectory() == false)
                    {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Environment variable ", i_name, " is invalid: ", i_value, " incorrect folder path");

                        System.exit(-6);
                    }
                }
            }
            //-------------------------------------------------------------------------------------------
            //
            // Run
            // ---
            pFramework.getDefaultInstance().putValue("folder.monitor", "true");

            // Records the start time in milliseconds under "<class name>.start".
            pFramework.getDefaultInstance().getConfigHandler().setString
            (
                pMediaLibraryHTTPViewer.class.getName().concat(".start"),
                pString.toString(System.currentTimeMillis())
            );

            pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
            //-------------------------------------------------------------------------------------------
            //
            // Parse user defined CmdLine arguments
            // -------------------------------------
            String i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_USER_ARGS);

            // Arguments stored under the user key are parsed before those under the plain key, and
            // the process arguments are parsed last. Each stored string is split on single spaces.
            if (pString.isValid(i_args))
            {
                pFramework.getDefaultInstance().getEngine().parseArgs
                (
                    pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY),
                    false,
                    false
                );
            }
            //-------------------------------------------------------------------------------------------
            //
            // Parse CmdLine arguments
            // ------------------------
            i_args = i_handler.getString(pFrameworkObject.PROP_CMDLINE_ARGS);

            if (pString.isValid(i_args))
            {
                pFramework.getDefaultInstance().getEngine().parseArgs
                (
                    pStringList.split(i_args, " ").toArray(pString.STRINGS_EMPTY_ARRAY),
                    false,
                    false
                );
            }
            //-------------------------------------------------------------------------------------------
            //
            // Parse & use user arguments
            // ---------------------------
            pUsage p_usageArgs = new pUsage();

            p_usageArgs.add
            (
                "Media Library HTTP Viewer",
                new pUsageArg[]
                {
                    UARG_HTTP_FILE_CACHE,
                    UARG_HTTP_RESOURCE_HOME
                }
            );

            pStaticCmdLineTool i_engine = pFramework.getDefaultInstance().getEngine();

            i_engine.getComponentProperties().setProperty(pStaticCmdLineTool.PNAME_USAGE_COMPACT_CMDLINE, true);

            i_engine.setUsageArgs(p_usageArgs);

            // Unrecognized arguments are kept in UARG_OTHERS and opened as library folders below.
            i_engine.getUsageArgs().setAcceptOtherArgs(true);

            i_engine.parseArgs(p_args, false, false);

            pUsage i_usage = pFramework.getDefaultInstance().getEngine().getUsageArgs();

            if (i_usage != null)
            {
                if (i_usage.UARG_OTHERS.getSize() > 0)
                {
                    for (String lib: i_usage.UARG_OTHERS.getValues())
                    {
                        openLibrary(lib);
                    }
                }
            }

            // When no command-line path has led to m_server being set, the configured
            // "|"-separated library list is tried. The default folder is used in its place when
            // that setting is empty.
            if (m_server == null)
            {
                String i_libs = i_handler.getString(PROP_LIBRARIES_OPEN);

                if ( ! pString.isValid(i_libs))
                {
                    i_libs = PROP_LIBRARIES_OPEN.getDefaultValue();
                }

                if (pString.isValid(i_libs))
                {
                    StringTokenizer i_st = new StringTokenizer(i_libs, "|");

                    while (i_st.hasMoreTokens())
                    {
                        openLibrary(i_st.nextToken().trim());
                    }
                }
            }

            // Last resort is the default folder. openLibrary accepts it when its parent exists,
            // even if the folder itself does not.
            if (m_server == null)
            {
                openLibrary(PROP_LIBRARIES_OPEN.getDefaultValue());
            }

            createSystemTrayMenu();
            createShutdownFile();
            //-------------------------------------------------------------------------------------------
            pFramework.getDefaultInstance().getDefaultTimer().schedule
            (
                new TimerTask()
                {
                    /* (non-Javadoc)
                     * @see java.util.TimerTask#run()
                     */
                    @Override
                    //=========================
                    public void run()
                    //=========================
                    {
                        downloadVersion();
                    }
                },
                100,
                java.util.concurrent.TimeUnit.MILLISECONDS
            );

            // The first check runs on the timer 100 ms after start, off the main thread. This call
            // then repeats it daily.
            updateVersion();
            //-------------------------------------------------------------------------------------------

            if (pStaticTraceImpl.isInfoEnabled())
            {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Main... Done.");
            }
        }
        //-------------------------------------------------------------------------------------------
        //
        // Handle possible errors
        // -----------------------
        catch(Throwable ex)
        {
            // Any startup failure is printed and main returns normally. The process is not exited
            // here.
            ex.printStackTrace();
        }
    }

    //=====================================================
    private static void openLibrary(String i_lib)
    //=====================================================
    {
        // Null or empty paths are ignored.
        if (pString.isValid(i_lib))
        {
            java.io.File i_folder = new java.io.File(i_lib);

            // Accepts an existing folder, or a path whose parent exists even if the path itself
            // does not. Anything else is skipped silently.
            if
            (
                (i_folder.exists() && i_folder.isDirectory()) ||
                (i_folder.getParentFile() != null && i_folder.getParentFile().exists())
            )
            {
                // The tray icon is created before the first viewer. Later calls do nothing once
                // the icon exists.
                createSystemTrayIcon();

                new pMediaLibraryHTTPViewer(i_folder);
            }
        }
    }

    //=====================================================
    private static void downloadVersion()
    //=====================================================
    {
        try
        {
            pHttpClient i_client = new pHttpClient("default");

            pHttpClient.pRequestAndReply i_file = i_client.download
            (
                pURLUtil.create("https://updates.example/releases/version.properties"),
                null,
                null,
                null,
                pHttpClient.RELOAD.ALWAYS
            );

            pPropertiesUtil.load(m_props_version, i_file.getBody());

            StringBuilder i_result = new StringBuilder();

            // If the file has no "new" entry, the tokenizer throws on null. That is caught by the
            // last handler and VERSION_NEW keeps its old value.
            String i_version = m_props_version.getProperty("new");

            // Each dot-separated part must be an integer from 0 to 100. Parts below 10 get a
            // leading zero, so "1.2.10" becomes "010210". A non-numeric part throws and is caught
            // below, which leaves VERSION_NEW unchanged.
            StringTokenizer i_st = new StringTokenizer(i_version, ".");

            while (i_st.hasMoreTokens())
            {
                String i_token = i_st.nextToken();

                int i = Integer.parseInt(i_token);

                if (i < 0 || i > 100)
                {
                    throw new Exception("Incorrect version digit: ".concat(i_token));
                }

                if (i < 10)
                {
                    i_result.append('0');
                }

                i_result.append(i);
            }

            VERSION_NEW = i_result.toString();
        }
        catch(java.rmi.UnknownHostException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
            }
        }
        catch(java.net.ConnectException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
            }
        }
        catch(java.net.NoRouteToHostException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
            }
        }
        catch(java.net.SocketException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
            }
        }
        catch(java.net.SocketTimeoutException ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to retrieve version.properties file: ", ex.getMessage());
            }
        }
        catch(Throwable ex)
        {
            if (pStaticTraceImpl.isErrorEnabled())
            {
                pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to parse version.properties file", ex);
            }
        }
    }

    //=====================================================
    private static void updateVersion()
    //=====================================================
    {
        // Schedules one download a day from now, and that task schedules the next one. Together
        // with the 100 ms run from main, the version is fetched shortly after start and then once
        // a day.
        pFramework.getDefaultInstance().getDefaultTimer().schedule
        (
            new TimerTask()
            {
                /* (non-Javadoc)
                 * @see java.util.TimerTask#run()
                 */
                @Override
                //=========================
                public void run()
                //=========================
                {
                    downloadVersion();

                    updateVersion();
                }
            },
            1,
            TimeUnit.DAYS
        );
    }

    //==============================================
    public static void start(String p_args[])
    //==============================================
    {
        pMediaLibraryHTTPViewer.main(p_args);
    }

    //==============================================
    public static void stop(String p_args[])
    //==============================================
    {
        // Closes and disposes every viewer, empties the list, then stops the shared server. Any
        // error is printed and swallowed.
        try
        {
            // close
            // ------
            if (m_data_main_viewers != null)
            {
                // Close every viewer
                for (pMediaLibraryHTTPViewer i_viewer: new ArrayList<pMediaLibraryHTTPViewer>(m_data_main_viewers))
                {
                    i_viewer.close();

                    i_viewer.dispose();
                }

                m_data_main_viewers.clear();

                if (m_server != null)
                {
                    m_server.stop();
                }
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    //==========================================
    public static void shutdown(String p_user)
    //==========================================
    {
        if (pStaticTraceImpl.isInfoEnabled())
        {
            pStaticTraceImpl.info
            (
                "MediaLibraryHTTPViewer",
                "Server (",
                p_user,
                "): Shutting down..."
            );
        }

        // The message and the pause happen only when a tray icon exists.
        if (m_data_tray_icon != null)
        {
            pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);

            m_data_tray_icon.displayMessage
            (
                null,
                i_config.getString(PROP_TRAY_STOP_TEXT),
                java.awt.TrayIcon.MessageType.INFO
            );

            try
            {
                // Blocks the caller so the tray message can show before the process exits. The
                // delay comes from config: 2000 ms by default, with a declared range of 0 to 30000
                // ms.
                Thread.sleep(i_config.getLong(PROP_TRAY_STOP_SLEEP_MS));
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        // Shutdown runs on its own daemon thread, so the caller (such as the tray menu's event
        // thread) returns at once, and the thread cannot keep the JVM alive. Viewers and the
        // server are stopped first, then the framework exit is called twice, with mDNS stopped
        // between the two calls.
        final Thread i_thread_shutdown =
        new Thread()
        {
            /* (non-Javadoc)
             * @see java.lang.Thread#run()
             */
            @Override
            //=========================
            public void run()
            //=========================
            {
                pMediaLibraryHTTPViewer.stop(new String[0]);

                pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, true);

                m_data_jmdns.stop();

                pFramework.getDefaultInstance().exit(pRuntime.EXIT_CODE_SUCCESS, false);
            }
        };

        i_thread_shutdown.setDaemon(true);

        i_thread_shutdown.start();
    }

    //===========================================================================
    public static String createPlaySession
    (
        pMediaLibrary.pMediaDocumentGroup i_group,
        pMediaLibrary.pMediaDocument p_doc,
        pHTTPUserSession p_data_session_user
    )
    //===========================================================================
    {
        // Each call creates a session with a fresh ID. Returns its URL, or null when no session
        // was created.
        pHTTPRequest_Handler_Play.pPlaySession i_session =
        pHTTPRequest_Handler_Play.createPlaySession
        (
            null,
            i_group,
            p_doc,
            p_data_session_user,
            pHTTPRequest_Handler_Play.newID()
        );

        return i_session != null ? i_session.getURL() : null;
    }

    //===========================================================================
    public static String toJSONString(String p_id, pHTTPUserSession p_data_session_user)
    //===========================================================================
    {
        // Returns "{}" both for an unknown ID and after an encoding failure, so callers always get
        // JSON object text.
        try
        {
            pHTTPRequest_Handler_Play.pPlaySession i_session_play =
            pHTTPRequest_Handler_Play.getSession(p_data_session_user, p_id);

            if (i_session_play == null)
            {
                return "{}";
            }

            return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session_play);
        }
        catch(pUnsupportedEncodingException ex)
        {
            pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);
        }

        return "{}";
    }

    private static List<String> m_preferred_langs;

    private static Object m_preferred_langs_lock = new Object();

    /**
     * Returns null when the request may proceed, otherwise a 403 response. The loopback test runs
     * before any session lookup. It reads the config of the first main viewer, so at least one
     * main viewer must be registered.
     */
    public static pHTTPMessage_Response checkAdminRole(pHTTPMessage_Request p_request)
    {
        if (m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY))
        {
            if (!pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()))
            {
                return pHTTPMessage_Response.RESPONSE_403;
            }
        }

        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

        if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
        if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;
        if (!pRegisteredUser.hasAdminRole(i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;

        return null;
    }

    public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request)
    {
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

        if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
        if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;

        // The "x-csrf-token" header must equal the session's "COOKIE_ID" value.
        if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) return pHTTPMessage_Response.RESPONSE_403;

        return null;
    }

    /**
     * Same as checkAuth(p_request), but the CSRF header is compared only when p_check_csrf is
     * true.
     */
    public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request, boolean p_check_csrf)
    {
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

        if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
        if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;

        if (p_check_csrf && !pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) return pHTTPMessage_Response.RESPONSE_403;

        return null;
    }

    /**
     * Returns null only for a POST whose content type is application/x-www-form-urlencoded. A
     * missing or different content type yields the JSON 404 response.
     */
    public static pHTTPMessage_Response checkPost(pHTTPMessage_Request p_request)
    {
        pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
        if (i_reply != null)
        {
            return i_reply;
        }

        pHTTPMessageHeaderUtil.pContentType i_content_type = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);

        if (i_content_type == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;

        final String i_mime = i_content_type.getMIMEType();

        if (i_mime == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;

        switch (i_mime)
        {
            case "application/x-www-form-urlencoded":
            break;

            default:
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        return null;
    }

    /**
     * Copies form values into i_handler for every public config-property field of p_class, read as
     * a static through get(null). A field whose name has no matching body parameter keeps its
     * stored value. Numbers and booleans that do not parse fall back to the property's default,
     * not the stored value.
     */
    private static void updateValues(pHTTPMessage_Request p_request, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
    {		
        Object i_prop;

        Field[] i_fields = p_class.getFields();

        if (i_fields == null) return;

        String i_pname;
        String i_pvalue;

        for (Field i_field : i_fields)
        {
            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) continue;

            try
            {
                i_prop = i_field.get(null);
            }
            catch (IllegalArgumentException ex)
            {
                continue;
            }
            catch (IllegalAccessException ex)
            {
                continue;
            }

            // The form name is derived from the property ID: dots become underscores, p_remove is
            // stripped from the front, then p_prefix is added. For example, ID "a.b.c" with
            // p_remove "a_" and p_prefix "x_" gives "x_b_c". This must stay identical to the
            // naming in appendValues.
            i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');

            if ((p_remove != null) && i_pname.startsWith(p_remove))
            {
                i_pname = i_pname.substring(p_remove.length());
            }
            if (p_prefix != null)
            {
                i_pname = p_prefix + i_pname;
            }

            i_pvalue = p_request.getBody_QueryParameter(i_pname);

            if (i_pvalue == null) continue;

            // The order matters: more specific property types must be tested before the generic
            // pConfigProperty branch.
            if (i_prop instanceof pConfigBooleanProperty)
            {
                i_handler.setBoolean((pConfigBooleanProperty) i_prop, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_prop).getDefaultBoolean()));
            }
            else if (i_prop instanceof pConfigIntegerProperty)
            {
                i_handler.setInteger((pConfigIntegerProperty) i_prop, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_prop).getDefaultInteger()));
            }
            else if (i_prop instanceof pConfigLongProperty)
            {
                i_handler.setLong((pConfigLongProperty) i_prop, pLongUtil.convert(i_pvalue, ((pConfigLongProperty) i_prop).getDefaultLong()));
            }
            else if (i_prop instanceof pConfigObfuscatedProperty)
            {
                i_handler.setString((pConfigObfuscatedProperty) i_prop, pConfigObfuscatedProperty.obfuscate(i_pvalue));
            }
            else if (i_prop instanceof pConfigProperty)
            {
                i_handler.setString((pConfigProperty) i_prop, i_pvalue);
            }
        }
    }

    /**
     * Writes each config property of p_class as a flat "name",value pair into i_result and returns
     * how many were written. p is the number of pairs already in i_result, so a caller chaining
     * several classes passes the running total and gets correct comma separation.
     */
    private static int appendValues(StringBuilder i_result, int p, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
    {
        int n = 0;

        Object i_prop;

        String i_pname;
        String i_pvalue;

        Field[] i_fields = p_class.getFields();

        if (i_fields == null) return n;		

        for (Field i_field : i_fields)
        {
            if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) continue;

            try
            {
                i_prop = i_field.get(null);
            }
            catch (IllegalArgumentException ex)
            {
                continue;
            }
            catch (IllegalAccessException ex)
            {
                continue;
            }


            // The ",\n" separator goes before every pair except the very first overall.
            if ((p > 0) || (n > 0))
            {
                i_result.append(',');
                i_result.append('\n');
            }

            // The same name derivation as in updateValues, so a form posted back maps onto the
            // same properties.
            i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');

            if ((p_remove != null) && i_pname.startsWith(p_remove))
            {
                i_pname = i_pname.substring(p_remove.length());
            }
            if (p_prefix != null)
            {
                i_pname = p_prefix + i_pname;
            }

            i_result.append('\"');
            i_result.append(i_pname);
            i_result.append('\"');
            i_result.append(',');		

            if (i_prop instanceof pConfigBooleanProperty)
            {
                i_result.append(i_handler.getBoolean((pConfigBooleanProperty) i_prop));
            }
            else if (i_prop instanceof pConfigIntegerProperty)
            {
                i_result.append(i_handler.getInteger((pConfigIntegerProperty) i_prop));
            }
            else if (i_prop instanceof pConfigLongProperty)
            {
                i_result.append(i_handler.getLong((pConfigLongProperty) i_prop));
            }
            else if (i_prop instanceof pConfigPasswordProperty)
            {
                i_pvalue = i_handler.getString((pConfigProperty) i_prop);

                if (i_pvalue == null)
                {
                    i_result.append("null");
                }
                else if (i_pvalue.equals(((pConfigPasswordProperty) i_prop).getDefaultValue()))
                {
                    i_result.append('\"');
                    i_result.append('\"');
                }
                else
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('\"');
                }
            }
            else if (i_prop instanceof pConfigObfuscatedProperty)
            {
                i_pvalue = i_handler.getString((pConfigObfuscatedProperty) i_prop);

                if (i_pvalue == null)
                {
                    i_result.append("null");
                }
                else if (i_pvalue.equals(((pConfigObfuscatedProperty) i_prop).getDefaultValue()))
                {
                    i_result.append('\"');
                    i_result.append('\"');
                }
                else
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('\"');
                }
            }
            else if (i_prop instanceof pConfigProperty)
            {
                i_pvalue = i_handler.getString((pConfigProperty) i_prop);

                if (i_pvalue == null)
                {
                    i_result.append("null");
                }
                else
                {
                    i_result.append('\"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('\"');
                }
            }

            ++n;
        }

        return n;
    }

    /**
     * Whether p_url may be fetched for a user without administration rights: http or https to
     * addresses outside this machine and its local networks.
     */
    private static boolean isPublic(URL p_url)
    {
        if (!pString.equals(p_url.getProtocol(), "http") && !pString.equals(p_url.getProtocol(), "https"))
            return false;
        try
        {
            for (InetAddress i_address : InetAddress.getAllByName(p_url.getHost()))
                if (i_address.isAnyLocalAddress() || i_address.isLoopbackAddress() || i_address.isSiteLocalAddress() || i_address.isLinkLocalAddress()
                        || i_address.isMulticastAddress() || (i_address instanceof Inet6Address && (i_address.getAddress()[0] & 0xfe) == 0xfc))
                    return false;
        }
        catch (UnknownHostException ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Resolves p_uri to a local file, trying each play handler first. After that, and only when
     * the library ID in the URL equals p_library's, it tries the theater view's resource handler.
     * The file found is converted at p_max_size, and if no file is found the URI itself is
     * converted.
     */
    private static pTempFile getArtworkAsFile(pHTTPMessage_Request p_request, pMediaLibrary p_library, String p_uri, int p_max_size)
    {
        final String i_path = new pURIAndQueryParameters(p_uri).getPath();

        File i_file = null;

        // The handlers come from a HashMap, so if several handlers resolve the same path, which
        // one wins is not defined.
        for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
        {
            if ((i_file = i_handler_play.getFile(p_request, i_path)) != null) break;
        }

        if ((i_file == null) && (p_library != null))
        {			
            int i_pos = i_path.indexOf("/resources/");

            // The value must be greater than 0, so a path that starts with "/resources/" is not
            // looked up here.
            if (i_pos > 0)
            {
                pURIAndQueryParameters i_uri = new pURIAndQueryParameters(p_uri);

                String i_library_id = pHTTPRequest_Handler.getLibraryIDFromURL(i_uri);

                if (pString.equals(i_library_id, p_library.getID()))
                {
                    pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(p_library);

                    if (i_viewer != null)
                    {
                        pTheaterView i_theater = i_viewer.m_handler_theater_view_html;

                        if (i_theater.getResourceFileHandler() != null)
                        {
                            try
                            {
                                i_file = i_theater.getResourceFileHandler().getReturnedFile(i_uri);
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        if (i_file != null)
        {
            return pHandler_ObjectImages.imageFiletoFile(i_file, p_max_size);
        }

        // without administration rights, only data: images and public addresses are read, redirects included
        if (checkAdminRole(p_request) != null && !p_uri.startsWith("data:"))
        {
            try
            {
                final URL i_url = pURLUtil.create(p_uri);
                final pHttpClient i_client = new pHttpClient("default");
                i_client.setURLFilter(pMediaLibraryHTTPViewer::isPublic);
                return pHandler_ObjectImages.imageFiletoFile(i_client.download(i_url, null, null, null, pHttpClient.RELOAD.AUTO).getBody(), p_max_size);
            }
            catch (IOException ex)
            {
                return null;
            }
        }

        return pHandler_ObjectImages.imageURItoFile(p_uri, p_max_size);
    }

    public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_doc)
    {
        return getPictureFolderContent(p_request, m_data_server_handler_session.getUserSession(p_request), p_doc);
    }

    public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocument p_doc)
    {
        return getPictureFolderContent(p_request, p_doc, getPlaySession(null, p_doc, i_session));
    }

    /**
     * Returns the file names of the picture folder, sorted; just one entry when a name filter
     * ("filter_name" or "filter_iname") of p_request matches.
     */
    public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play.pPlaySession i_play_session)
    {
        // Returns null when there is no usable play session, but an empty array when the folder
        // listing is null or empty.
        if (i_play_session == null) return null;
        if (i_play_session.getFirstFile() == null) return null;
        if (!i_play_session.isValid()) return null;

        String[] i_names = p_doc.listFileNames(i_play_session.getFirstFile());

        if (i_names != null)
        {
            if (i_names.length < 1)
            {
                return pString.STRINGS_EMPTY_ARRAY;
            }

            String i_name = (p_request != null) ? p_request.getQueryParameter("filter_name") : null;

            // The exact "filter_name" match takes precedence over the case-insensitive
            // "filter_iname". When a filter is present and nothing matches, the result is empty,
            // never the full list.
            if (pString.isValid(i_name))
            {
                for (String f : i_names)
                {
                    if (f.equals(i_name))
                    {
                        return new String[] { f };
                    }
                }

                return pString.STRINGS_EMPTY_ARRAY;
            }

            i_name = (p_request != null) ? p_request.getQueryParameter("filter_iname") : null;

            if (pString.isValid(i_name))
            {
                for (String f : i_names)
                {
                    if (f.equalsIgnoreCase(i_name))
                    {
                        return new String[] { f };
                    }
                }

                return pString.STRINGS_EMPTY_ARRAY;
            }

            switch (i_names.length)
            {
                case 0:
                case 1:
                break;

                default:
                {
                    // Sorts the array returned by listFileNames in place; one or zero names need
                    // no sort.
                    Arrays.sort(i_names, pFilenameUtil.COMPARATOR_FILENAME);
                }
            }
        }
        else
        {
            i_names = pString.STRINGS_EMPTY_ARRAY;
        }

        return i_names;
    }

    private static void appendUser(pJSONObjectBuilder i_juser, pRegisteredUser i_user)
    {
        i_juser.addMember("name", i_user.getName());
        i_juser.addMember("fullname", i_user.getFullName());

        if (pRegisteredUser.hasAdminRole(i_user)) i_juser.addMember("admin", true);

        i_juser.addMember("description", i_user.getValue("description"));
        i_juser.addMember("icon", i_user.getValue("icon"));
    }

    /**
     * Lists every registered user, then the directory service user last.
     */
    private static pJSONArrayBuilder getJSONUserArray()
    {
        pJSONArrayBuilder i_result = new pJSONArrayBuilder();
        pJSONObjectBuilder i_juser = new pJSONObjectBuilder();

        for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
        {
            pRegisteredUser i_user = (pRegisteredUser) i_obj;

            i_juser.clear();

            appendUser(i_juser, i_user);

            i_result.addValue(i_juser);
        }

        i_juser.clear();

        appendUser(i_juser, pDirectoryService.getUser());

        i_result.addValue(i_juser);

        return i_result;
    }

    public static List<String> getPreferredLangs()
    {
        synchronized (m_preferred_langs_lock)
        {
            return m_preferred_langs;
        }
    }

    /**
     * Rebuilds the preferred language list from PROP_PREFERRED_LANGS of the first main viewer. The
     * value is canonicalized and then split into a list.
     */
    private static void resetPreferredLangs()
    {
        synchronized (m_preferred_langs_lock)
        {
            m_preferred_langs = null;

            pMediaLibraryHTTPViewer i_viewer = m_data_main_viewers.get(0);

            if (i_viewer != null)
            {
                m_preferred_langs = pStringList.split(pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_viewer.getConfigHandler().getString(PROP_PREFERRED_LANGS)));
            }
        }
    }

    public static String toMRL(File p_file) throws pUnsupportedEncodingException
    {
        if (p_file.isDirectory())
        {
            return "file:///" + pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20");
        }
        else
        {
            return "file:///" + pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20");
        }
    }

    public static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pMediaLibrary.pMediaDocument p_doc)
    {
        HashMap<CharSequence, Object> i_values = null;

        // Only non-technical metadata with a non-null value is collected. When nothing is found,
        // the map passed on is null.
        for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
        {
            if (i_type.isTechnical()) continue;

            String i_key = i_type.getID();
            String i_value = i_type.getProvider().toString(p_doc);

            if (i_value == null) continue;

            if (i_values == null) i_values = new HashMap<CharSequence, Object>();

            i_values.put(i_key, i_value);
        }

        return new pMapUtil.pReadOnlyMap_Map(i_values);
    }

    private static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pHTTPMessage_Request p_request)
    {
        pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);

        // Values are read from the form body only for a form-urlencoded POST; for any other
        // request they are read from the query string.
        final boolean i_post = p_request.getMethod().equals("POST") && (i_content != null) && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");

        HashMap<CharSequence, Object> i_values = null;

        for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
        {
            // technical values are skipped, except the time
            if (i_type.isTechnical() && !i_type.equals(pMediaUtil.METADATA_TYPE.TIME)) continue;

            String i_key = i_type.getID();
            // The parameter name uses the underscore ID, while the map key is the plain ID.
            String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());

            if (i_value == null) continue;

            if (i_values == null) i_values = new HashMap<CharSequence, Object>();

            i_values.put(i_key, i_value);
        }

        return new pMapUtil.pReadOnlyMap_Map(i_values);
    }

    /**
     * Returns "{}" when no session can be created or encoding fails.
     */
    public static String createTempJSONPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
    {
        try
        {
            pHTTPRequest_Handler_Play.pPlaySession i_session = pHTTPRequest_Handler_Play.createTempPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());

            if (i_session == null) return "{}";

            return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session);
        }
        catch (pUnsupportedEncodingException ex)
        {
            pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);

            return "{}";
        }
    }

    public static pHTTPRequest_Handler_Play.pPlaySession getPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
    {
        return pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
    }

    public static String getVersion()
    {
        return VERSION_TEXT;
    }

    public static pHTTPRequest_Handler_Play getPlayHandler(pMediaLibrary p_library)
    {
        return m_data_server_handlers_play.get(p_library);
    }

    public static int getPort()
    {
        return m_data_port_nossl;
    }

    /**
     * Returns the shared list itself, so callers see later changes to it.
     */
    public static List<pMediaLibrary> getMediaLibraries()
    {
        return m_server_libraries_ready;
    }

    public static pMediaLibrary getMediaLibraryByID(String p_id)
    {
        for (pMediaLibrary i_lib : getMediaLibraries())
        {
            // Returns the first library whose ID matches, or null if none matches.
            if (i_lib.getID().equals(p_id)) return i_lib;
        }
        return null;
    }

    /**
     * Only the first viewer, under the lock, creates, configures and starts the shared server.
     * Later viewers just register.
     */
    public pMediaLibraryHTTPViewer(final File p_folder)
    {
        super("*");

        synchronized (m_data_main_viewers)
        {
            if (m_server == null)
            {
                try
                {
                    createServer();
                    createLibraryHandler();

                    m_server.start();
                }
                catch (final Throwable e)
                {
                    // A failure while creating or starting the server is only printed. The viewer
                    // is still registered and preferred langs are still reset.
                    e.printStackTrace();
                }

                m_data_main_viewers.add(this);

                // Preferred langs are reset only when the server is first set up, after this
                // viewer is in the list.
                resetPreferredLangs();
            }
            else
                m_data_main_viewers.add(this);
        }

        // Config reading and opening the folder run outside the lock, so other viewers may be
        // constructed meanwhile.
        readConfigHandler();

        open(p_folder);

        // The Vary header is set on 200 responses of the root handler only after the folder has
        // been opened.
        m_data_handler_root.setHeaderValue(200,
                                           pHTTPMessage.LHEADER_NAME_VARY.toString(),
                                           pHTTPRequest_Handler.HEADER_VALUE_VARY);
    }

    @Override
    public void dispose()
    {
        // The shared server is left running and m_server is kept. Only this viewer's two handlers
        // are detached from it.
        if (m_server != null)
        {
            try
            {
                m_server.removeHandler(m_data_server_http_handlers);
                m_server.removeHandler(m_data_server_http_handlers2);
            }
            catch (final Throwable e)
            {
                e.printStackTrace();
            }
        }

        m_data_server_http_handlers = null;

        m_data_server_http_handlers2 = null;

        if (m_data_handler_file_resources != null)
            m_data_handler_file_resources.dispose();

        m_data_handler_file_resources = null;

        if (m_handler_theater_view_html != null)
            m_handler_theater_view_html.dispose();

        // After dispose, getTheaterHTMLView() returns null.
        m_handler_theater_view_html = null;

        super.dispose();
    }

    public pMediaLibrary getMediaLibrary()
    {
        return m_data_library;
    }

    private pTheaterView getTheaterHTMLView()
    {
        return m_handler_theater_view_html;
    }
}
