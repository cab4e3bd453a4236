/*
 * Serves media libraries over HTTP by turning library objects and background library tasks into
 * JSON or template-rendered responses. getVariables builds the per-request variable maps that
 * templates read (device, session, admin rights, paging, languages, server identity). toJSON
 * renders one library object through the owning viewer's pTheaterView with a template name kept
 * inside the json folder. The handle overloads wait on a pMediaLibrary_FutureTask, check that it
 * succeeded, and serialize its actions and any requested "others" objects; handleTaskStatus polls
 * a task by id instead of blocking. Static state such as the viewer registries, ports, session
 * handler and language arrays is shared by all handlers.
 */
package tv.selridor.fwrk.media.library;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

/**
 * Holds static registries that link each pMediaLibrary to its viewer and list the main viewers;
 * the nested handler reads these instead of holding its own references.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    private static String VERSION;
    private static String VERSION_TEXT;
    /**
     * The default server name is the JVM's user.name followed by "'s Media Server"; getVariables
     * reads it through DEFAULT_CONFIG and exposes it as "server.name".
     */
    public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name", System.getProperty("user.name").concat("'s Media Server"), true, false, true, false);
    /**
     * When true, getVariables reports "admin" as false for an admin whose connection does not come
     * from a loopback address; the value is read from the first main viewer's config.
     */
    public static final pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);
    /**
     * Byte limit for each session's page cache; the long arguments are 20 MiB, 1 MiB and
     * Integer.MAX_VALUE, and onCreateUserSession applies the value to every new cache.
     */
    private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 20971520L, 1048576L, 2147483647L, true, true, true, false, false);
    /**
     * Index 0 of this list supplies the config handler that getVariables and onCreateUserSession
     * read.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<>(1);
    /**
     * toJSON looks up an object's library here to find the viewer's theater view, and falls back
     * to pTheaterView.DEFAULT when the library has no viewer.
     */
    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<>();
    private static pHTTPServerObject m_server;
    /**
     * Exposed to templates as "server.nossl.port"; the SSL port below becomes "server.ssl.port".
     */
    private static int m_data_port_nossl;
    private static int m_data_port_ssl;
    private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler(pMediaLibraryHTTPViewer.class);
    /**
     * Resolves the user session for a request; getVariables, toJSON and accept all go through it.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    /**
     * Per-viewer theater view named "html"; toJSON renders JSON templates through it as well.
     */
    private pTheaterView m_handler_theater_view_html = new pTheaterView("html");
    /**
     * The three language arrays are serialized into the LANGS_LANG, LANGS_ISO and LANGS_NAT
     * variables on every request.
     */
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();

    /**
     * Subclasses supply handleImpl; the final handle wraps it, and any Throwable is printed and
     * answered with a 500 response, so handleImpl may throw freely.
     */
    abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose {
        private pTheaterView m_handler_theater_view_html;
        /**
         * Only actions whose target has one of these list ids are written to the "actions" array;
         * actions on other lists are skipped.
         */
        private static String[] ACTION_LIDS = {"books.medias", "movies.movies", "music.albums", "pictures.medias", "tvshows.seasons", "homevideos.medias", "books.tags", "movies.tags", "homevideos.tags", "pictures.tags"};
        /**
         * getVariables adds the iPhone or the iPad map (at most one), then the content-rating map,
         * then a fresh per-request map, in that order.
         */
        private static HashMap<CharSequence, Object> m_variables_iphone = new HashMap<>();
        private static HashMap<CharSequence, Object> m_variables_ipad = new HashMap<>();
        private static HashMap<CharSequence, Object> m_variables_cratings = new HashMap<>();
        /**
         * Built once from the generic 500 code and status so failed tasks all get the same JSON
         * body.
         */
        private static pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());
        /**
         * Returned with code 422 both when statusid is absent and when it names no library task.
         */
        private static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter");
        private static final String SESSION_NAME_CACHE;

        /**
         * Returns a new list on each call; the shared device and rating maps are added by
         * reference, and only the last map is specific to this request.
         */
        public static List<? extends Map<CharSequence, Object>> getVariables(pHTTPMessage_Request p_request) {
            ArrayList<HashMap<CharSequence, Object>> i_variables = new ArrayList<>();
            if (pDefaultHTTPMessage_Request.userAgentIsIPhone(p_request)) {
                i_variables.add(m_variables_iphone);
            } else if (pDefaultHTTPMessage_Request.userAgentIsIPAD(p_request)) {
                i_variables.add(m_variables_ipad);
            }
            i_variables.add(m_variables_cratings);
            HashMap<CharSequence, Object> i_vars = new HashMap<>(32);
            // With no session, every session-dependent key (session, SID, admin, canDownload,
            // devicetype, cratings) is left out of the map.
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
                // Admin rights from the registered user's role are revoked for this request when
                // loopback-only is set and the remote socket address is not loopback.
                if (i_admin && ((pMediaLibraryHTTPViewer)m_data_main_viewers.get(0)).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY) && !pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress())) {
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
            // Parse failure yields -1, so "page_min=abc" or "page_min=0" both end with i_min 1 and
            // "show-min-position" reset to "1".
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0) {
                i_min = 1;
                i_vars.put("show-min-position", pString.toString(1));
            }
            i_vars.put("show-max-position", i_value = p_request.getQueryParameter("page_max", "10000"));
            int i_v = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            // A page_max below the lower bound is reset: page_min=5 with page_max=3 gives "10000";
            // an unparsable page_max gives -1, which is always below i_min, so it also becomes
            // "10000".
            if (i_v < i_min) {
                i_vars.put("show-max-position", "10000");
            }
            i_vars.put("show-page-size", i_value = p_request.getQueryParameter("page_size", "10000"));
            // i_min is reused here only as scratch for page_size; a size of zero, a negative size
            // or an unparsable size publishes "10000".
            i_min = pIntegerUtil.parseInt(i_value, 0, i_value.length(), 10, -1);
            if (i_min <= 0) {
                i_vars.put("show-page-size", "10000");
            }
            // Preferred languages are joined with commas into one string for templates.
            i_vars.put("preferred_langs", pString.format(pMediaLibraryHTTPViewer.getPreferredLangs(), ","));
            i_vars.put("VERSION", VERSION);
            i_vars.put("VERSION_TEXT", VERSION_TEXT);
            i_vars.put("LANGS_LANG", JSON_ARRAY_LANGS_LANG.toCharSequence());
            i_vars.put("LANGS_ISO", JSON_ARRAY_LANGS_ISO.toCharSequence());
            i_vars.put("LANGS_NAT", JSON_ARRAY_LANGS_NAT.toCharSequence());
            // Current time in epoch milliseconds, as a string.
            i_vars.put("now", pString.toString(System.currentTimeMillis()));
            i_variables.add(i_vars);
            return i_variables;
        }

        /**
         * Uses the request's "template" parameter, defaulting to object.json, and passes the
         * caller's variables straight to the theater view.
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
         * Resolves the name under "json" and normalizes it; only names that stay inside that
         * folder and are not the folder itself pass. "movie.json" gives "json/movie.json", while
         * "../x" normalizes to "x" and "." normalizes to "json", and both fall back to
         * "json/object.json".
         */
        private static String getJSONTemplatePath(String p_template) {
            try {
                Path i_base = Paths.get("json");
                Path i_path = i_base.resolve(p_template).normalize();
                if (i_path.startsWith(i_base) && !i_path.equals(i_base)) {
                    return "json/".concat(p_template);
                }
            }
            catch (InvalidPathException ex) {}
            return "json/object.json";
        }

        /**
         * With p_template false the "template" query parameter is ignored and object.json is
         * forced; handle uses this form with true for each action's object.
         */
        public static String toJSON(pHTTPMessage_Request p_request, final pMediaLibrary.pMediaLibrary_Object i_object, List<? extends Map<CharSequence, Object>> p_variables, boolean p_template) {
            final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            String i_template = p_template ? p_request.getQueryParameter("template", "object.json") : "object.json";
            pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(i_object.getMediaLibrary());
            pTheaterView i_theater = (i_viewer != null) ? i_viewer.m_handler_theater_view_html : null;
            if (i_theater == null) {
                i_theater = pTheaterView.DEFAULT;
            }
            return i_theater.createTextView(p_request, i_session, i_object.getMediaLibrary(), i_object, getJSONTemplatePath(i_template), p_variables);
        }

        /**
         * Returns the placeholder body "while(1);{}" when there are no actions or when log=false;
         * otherwise it builds an "others" array (if requested), then "actions", then "mid_new".
         */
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
                            // Each comma-separated token is looked up first as a document group,
                            // then as a group of groups, then as a document; the first hit is
                            // serialized and unresolved tokens are silently dropped.
                            StringTokenizer i_st = new StringTokenizer(i_others, ",");
                            i_json.addArray("others");
                            while (i_st.hasMoreTokens()) {
                                String i_token = i_st.nextToken().trim();
                                if (!pString.isValid(i_token)) {
                                    continue;
                                }
                                // each token has the form "lid/id"
                                int i_pos = i_token.indexOf(47);
                                // Rejects tokens with no slash (-1) or a leading slash (0);
                                // "movies.movies/42" splits into lid "movies.movies" and id "42".
                                if (i_pos < 1) {
                                    continue;
                                }
                                String i_lid = i_token.substring(0, i_pos);
                                String i_id = i_token.substring(i_pos + 1);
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
                            // Returns early with only "others" when log_actions=false and at least
                            // one token resolved; otherwise the actions are appended to the same
                            // JSON object.
                            if (!i_log_actions && n > 0) {
                                return returnJSON(p_request, i_json.toString());
                            }
                        }
                    }
                    i_json.addArray("actions");
                    for (pMediaLibrary.pMediaLibrary_FutureTask.pAction i_action : i_actions) {
                        pMediaLibrary.pMediaLibrary_Object i_obj = (pMediaLibrary.pMediaLibrary_Object)i_action.getTarget();
                        String i_lid = i_obj.getListID();
                        if (!pString.equals(i_lid, ACTION_LIDS)) {
                            continue;
                        }
                        i_json.addArrayObject();
                        i_json.addMember("action", i_action.getAction());
                        Object i_target = p_task.getValue("target");
                        // Only the task's recorded target, or every action object when no target
                        // is recorded, is rendered in full; other affected objects get a stub
                        // holding just lid and id.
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
                    if (p_task != null) {
                        String i_mid = p_task.getNewDocumentMID();
                        // Adds "mid_new" only when the task reports a valid MID for a newly
                        // created document.
                        if (pString.isValid(i_mid)) {
                            i_json.addMember("mid_new", i_mid);
                        }
                    }
                    return returnJSON(p_request, i_json.toString());
                }
            }
            return returnJSON(p_request, "while(1);{}");
        }

        /**
         * Blocks only when wait=true; a positive timeout bounds the wait and a timeout is
         * swallowed so the caller goes on to check succeeded(), while 0 or an unparsable value
         * (converted to 0) waits without limit.
         */
        public static void wait(pHTTPMessage_Request p_request, pMediaLibrary.pMediaLibrary_FutureTask i_task) throws Throwable {
            if (i_task == null) {
                return;
            }
            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "wait", false)) {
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
         * A null task or one that did not succeed yields the JSON 500; the optional group is
         * marked updated before the actions are serialized, so its new state is in place for
         * rendering.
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

        @Override
        public final pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
            // Whatever handleImpl returns, including null, is passed on to the inherited
            // two-argument handle.
            try {
                return handle(p_request, handleImpl(p_request));
            }
            catch (Throwable ex) {
                ex.printStackTrace();
                return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
            }
        }

        public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable;

        /**
         * Reads the task id from the "statusid" query parameter and rejects a missing or invalid
         * one with 422.
         */
        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library) throws Throwable {
            final String i_id = p_request.getQueryParameter("statusid");
            if (!pString.isValid(i_id)) {
                return RESPONSE_JSON_INVALID_STATUSID_PARAM;
            }
            return handleTaskStatus(p_request, i_id, p_library);
        }

        public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, final String i_id, pMediaLibrary p_library) throws Throwable {
            // Unknown ids and tasks that are not library tasks are both answered with the 422
            // response.
            pFutureTask<?> i_t = pFutureTask.getTask(i_id);
            if (!(i_t instanceof pMediaLibrary.pMediaLibrary_FutureTask)) {
                return RESPONSE_JSON_INVALID_STATUSID_PARAM;
            }
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer","Checking task status...");
            }
            pMediaLibrary.pMediaLibrary_FutureTask i_task = (pMediaLibrary.pMediaLibrary_FutureTask)i_t;
            try {
                // A one-microsecond get acts as a poll: a timeout means the task is still running
                // and its status JSON is returned, while completion falls through to the success
                // check and full serialization; any other exception from get propagates to the
                // caller.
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
         * Returns null to allow access and a new 403 response to deny it; a null i_doc means a
         * check on the whole library rather than on one item.
         */
        public pHTTPMessage_Response accept(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocumentGroup p_group, Object i_doc) {
            if (i_session == null) {
                i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
            }
            if (i_doc == null) {
                String i_adr = Objects.toString(i_session.getValue("address"), null);
                // For a library-level check, a session with no stored address or one matching the
                // remote host is allowed unless the user is private for this library; an address
                // mismatch falls through to the filter check with a null item.
                if (i_adr == null || pInetAddressUtil.hostnameEquals(p_request.getRemoteHost(), i_adr)) {
                    if (pRegisteredUser.isPrivate(this.getMediaLibrary(), i_session.getRegisteredUser())) {
                        return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_FORBIDDEN);
                    }
                    return null;
                }
            }
            // On acceptance the trace and history entry are written only when debug is enabled,
            // but a denial below is always recorded in the library history.
            if (pTheaterView.getFilter(i_session, this.getMediaLibrary()).accept(i_doc)) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    StringBuilder i_message = new StringBuilder("access: ");
                    if (i_doc == null) {
                        i_message.append("Library - Accepted");
                    }
                    else {
                        String p_message = i_doc.toString();
                        // Media documents are identified by their file's absolute path; other
                        // items by toString.
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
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

        /**
         * Appends the request, remote host and session, each indented by eight spaces under its
         * own heading, to the message.
         */
        private void addDebugTrace(StringBuilder i_message, pHTTPMessage_Request p_request, pHTTPUserSession i_session) {
            i_message.append("\n    HTTP Request:\n");
            pString.addPrefix(i_message, Objects.toString(p_request), "        ");
            i_message.append("\n    Remote Host: \n");
            pString.addPrefix(i_message, Objects.toString(p_request.getRemoteHost()), "        ");
            i_message.append("\n    User Session: \n");
            pString.addPrefix(i_message, Objects.toString(i_session), "        ");
        }

        /**
         * Gives each new session its own page cache keyed by the session id, sized from the first
         * main viewer's config or the property default when no main viewer is registered. The
         * cache is stored in the session under SESSION_NAME_CACHE and registered as a runtime list
         * in the server's manager view.
         */
        public static void onCreateUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session_user) {
            pObjectCache i_cache = new pObjectCache(p_session_user.getID(), "Page Cache for Session ".concat(p_session_user.getID()));
            i_cache.setMaxSizeBytes((m_data_main_viewers.size() > 0) ? m_data_main_viewers.get(0).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE) : PROP_USER_SESSION_CACHE_MAXSIZE.getDefaultLong().longValue());
            p_session_user.putValue(SESSION_NAME_CACHE, i_cache);
            pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
        }
    }
}
