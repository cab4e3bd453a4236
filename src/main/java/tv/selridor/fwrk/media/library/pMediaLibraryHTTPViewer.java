package tv.selridor.fwrk.media.library;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Media Server UI
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    public static final String TRACE_PREFIX = "MediaLibraryHTTPViewer";

    public final static Pattern PATTERN_FOLDERNAME = Pattern.compile("");

    public final static Pattern PATTERN_2FOLDERNAME = Pattern.compile("");

    public final static Pattern PATTERN_FILENAME_WITH_EXTENSION
        = Pattern.compile("");

    public final static Pattern PATTERN_PATHNAME_WITH_EXTENSION = Pattern
        .compile("");

    private static String VERSION;

    private static String VERSION_TEXT;

    public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg(
        "http-file-cache", null, "Caches static files in memory for faster HTTP streaming"
            + " (default is on/true).", true);

    private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg(
        "http-resource-home", null, "Folder for resource .js and .css files"
            + " (default is null, which means resources are found from JAR file).");

    public final static pConfigProperty PROP_PREFERRED_LANGS
        = new pConfigProperty("server.(${ID}).langs.preferred", "", true, true, true, true, true);

    public final static pConfigBooleanProperty PROP_JMDNS_ENABLED
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.enabled",
            true, true, true, true, false, true));

    public final static pConfigBooleanProperty PROP_JMDNS_AUTOSTART
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.autostart.enabled",
            true, true, true, true, false, true));

    public final static pConfigBooleanProperty PROP_DLNA_ENABLED
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled",
            false, true, true, true, false, true));

    public final static pConfigProperty PROP_DLNA_HOSTNAME
        = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname",
            "", true, true, true, false, true));

    public final static pConfigBooleanProperty PROP_DLNA_AUTOSTART
        = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.autostart.enabled",
            false, true, true, true, false, true));

    public final static pConfigProperty PROP_SERVER_NAME = new pConfigProperty(
        "server.(${ID}).name", System.getProperty("user.name")
            .concat("'s Media Server"), true, false, true, false);

    /**
     * Convenience listing of all libraries folders, defaults to
     * {user.home}/Music/GMS-Library.
     */
    public final static pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty(
        "server.(${ID}).libraries.open", System.getProperty("user.home").concat("/Music/GMS-Library"), true, false, true, false);

    /**
     * Convenience change log of recently used libraries folders.
     */
    public final static pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty(
        "server.(${ID}).libraries.recent", "", true, false, true, false);

    private final static pConfigProperty PROP_TRAY_START_TEXT = new pConfigProperty(
        "tray.(*).start.text", "Selridor Media Server starting...", true, false, false, false, false);

    private final static pConfigProperty PROP_TRAY_STOP_TEXT = new pConfigProperty(
        "tray.(*).stop.text", "Selridor Media Server "
            + "shutting down...", true, false, false, false, false);

    private final static pConfigLongProperty PROP_TRAY_STOP_SLEEP_MS = new pConfigLongProperty(
        "tray.(*).stop.sleep.ms", 2000L, 0L, 30000L, true, true, true, false);

    private final static pConfigProperty PROP_TRAY_OPEN_TEXT = new pConfigProperty(
        "tray.(open).text", "Open Selridor Media Server...", true, false, false, false, false);

    private final static pConfigProperty PROP_TRAY_OPEN_HTTPS_TEXT = new pConfigProperty(
        "tray.(open.https).text", "Open Selridor Media Server (on HTTPS)...",
            true, false, false, false, false);

    private final static pConfigProperty PROP_TRAY_EXIT_TEXT = new pConfigProperty(
        "tray.(exit).text", "Shutdown", true, false, false, false, false);

    public final static pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty(
        "server.(${ID}).admin.loopback.only", false, true, true, true, false, true);

    public final static String ID_PLAY_SESSION_CACHE = "pMediaLibraryHTTPViewer.cache.play_sessions";

    public final static String PNAME_GROUP_ID = "group";

    public static final String DEFAULT_PAGE_SIZE = "10000";

    public final static String OBJECT_PROVIDER_ID_SERVER_GETPROPERTIES
        = "pMediaLibraryHTTPViewer.object.provider.server.getproperties";

    public final static String OBJECT_PROVIDER_ID_SERVER_SETPROPERTIES
        = "pMediaLibraryHTTPViewer.object.provider.server.setproperties";

    private final static String[][] MUTABLE_PROPERTIES_USER = {
        {"preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations"}};

    private final static String[][] READONLY_PROPERTIES_USER
        = {{"changepwd.enabled", "canDownload"}};

    private final static String[][] MUTABLE_PROPERTIES_ADMINUSER = {
        pParentalControls.PROP_NAMES,
        {"pHTTPUserSessionHandler.session.age.max",
            "pHTTPUserSessionHandler.session.age.max.default", "visible", "visible_login",
            "role.admin", "role.readonly", "changepwd.enabled", "comments",
            "canDownload"}};

    private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE
        = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize",
            20971520L, 1048576L, 2147483647L, true, true, true, false, false);

    private static final pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE
        = new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE, true,
            true, true, false, false);

    private static final pConfigProperty PROP_LOGFILE_ACCESS
        = new pConfigProperty("server.(${ID}).logfile.access",
            "/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true"
                + ":folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false,
            false);

    private static final pConfigProperty PROP_LOGFILE_USERS
        = new pConfigProperty("server.(${ID}).logfile.users",
            "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true"
                + ":folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard", true, true, true, false,
            false);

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

    private final static String VALUE_USER_COUNTRY = System.getProperty("user.country", "").toLowerCase();

    public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = new String[] {
        "image/bmp", "image/gif", "image/jpeg", "image/png"};

    public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE
        = new pDefaultQueryParameters("type=img&format=jpg");

    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers
        = new ArrayList<pMediaLibraryHTTPViewer>(1);

    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers
        = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();

    private static final Object m_lock = new Object();

    private static pHTTPServerObject m_server;

    private static int m_data_port_nossl;

    private static int m_data_port_ssl;

    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries
        = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);

    private static boolean m_init = false;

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

    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    private static pHTTPRequest_Handler_Server m_data_server_handler_server;

    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play
        = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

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

    private static TrayIcon m_data_tray_icon;

    private static String m_data_wifi;

    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;

    private pMediaLibrary m_data_library;

    private final static pJmDNS m_data_jmdns = new pJmDNS();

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

    private String[] m_data_page_headers;

    private boolean m_flag_page_headers = false;

    private static final StringBuilder JSON_CONTENT_RATINGS;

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

    private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;

    private static pProperties m_props_version;

    private static String VERSION_NEW;

    private static List<String> m_preferred_langs;

    private static Object m_preferred_langs_lock;

}
