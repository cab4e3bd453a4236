/*
 * Builds and tears down the HTTP routes of one media library viewer; static maps shared by all
 * viewers hold per-library open counts, resource file handlers, play handlers and viewers.
 * openImpl fills the instance handler chains with routes under "/rose/<library id>/", points the
 * shared library handler at those chains for each list path, adds DLNA play and resource routes to
 * the shared DLNA handler, and finally starts the shared server. close undoes this in order: it
 * marks the library node stopping, removes the routes and DLNA entries, lowers the open count,
 * purges the library from every user session, closes the library and marks the node stopped.
 * openImpl must run before close, because close returns at once while m_data_library is null.
 * Static helpers stop the server, schedule a repeating task and pick an IPv4 address from wireless
 * or ethernet interfaces.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

/**
 * A viewer is bound to one library between openImpl and close, while most routing state is static
 * and shared by every viewer.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Defaults to true and is read in openImpl to switch memory caching on or off for the handler
     * that serves the library folder under "/resources/".
     */
    public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg("http-file-cache", null, "Caches static files in memory for faster HTTP streaming (default is on/true).", true);

    /**
     * Read by readConfigHandler into m_flag_page_headers; the key carries a "${ID}" placeholder
     * inside the server prefix.
     */
    private static final pConfigBooleanProperty PROP_PAGE_HEADERS_ENABLED = new pConfigBooleanProperty("server.(${ID}).page.headers.enabled", true, true, true, true, false, false);

    /**
     * close removes this viewer from the list; nothing shown here adds to it.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<>(1);
    /**
     * openImpl puts this viewer under its library, so a later open of the same library replaces
     * the entry; close removes it.
     */
    private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<>();

    /**
     * Shared by all viewers: openImpl starts it, stop() stops it, and close only touches it when
     * it is non-null.
     */
    private static pHTTPServerObject m_server;
    /**
     * Keyed by library folder; close refuses to run with fewer than two entries and updates the
     * node status twice under this lock.
     */
    private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<>(1);
    /**
     * Holds the "/rose/<id>/resources/" handler of each library, stored before openImpl reassigns
     * m_data_handler_file_resources to the DLNA resource handler.
     */
    private static HashMap<pMediaLibrary, pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases> m_server_libraries_file_resources = new HashMap<>(1);
    /**
     * Number of open viewers per library: openImpl adds one and close subtracts one, dropping the
     * entry when it reaches zero.
     */
    private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues<>();
    /**
     * Libraries with at least one open viewer, each listed once because of the contains check in
     * openImpl.
     */
    private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<>(1);
    /**
     * Per-viewer chain for the library routes; both openImpl and close empty it with
     * removeAllHandlers(true).
     */
    private pHTTPMessageHandler m_data_server_http_handlers;
    /**
     * Per-viewer chain that holds only the play path shortcuts; close empties it.
     */
    private pHTTPMessageHandler m_data_server_http_handlers2;
    /**
     * Shared across viewers: each list path hash is mapped to the owning viewer's whole chain, not
     * to the view handler itself.
     */
    private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler("*", "Library Handler");
    /**
     * Shared across viewers for the DLNA play and resource routes; entries are removed one by one
     * through the handles kept in each viewer.
     */
    private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler("*", "DLNA Handler");
    /**
     * Package-visible; close walks its sessions to drop the closed library's data.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    private static pHTTPRequest_Handler_Server m_data_server_handler_server;
    /**
     * One play handler per library, replaced on each open and disposed in close only when the open
     * count falls to zero.
     */
    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();

    /**
     * Assigned twice in openImpl, first the library resource handler and then the DLNA resource
     * handler, so after openImpl it holds the DLNA one.
     */
    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;
    private pMediaLibrary m_data_library;
    /**
     * The four handles returned by addHandler on the shared DLNA handler, kept so close can remove
     * exactly these entries and null them.
     */
    private pHTTPRequestHandler m_handler_dlna_play_get;
    private pHTTPRequestHandler m_handler_dlna_play_head;
    private pHTTPRequestHandler m_handler_dlna_resources_head;
    private pHTTPRequestHandler m_handler_dlna_resources_get;

    private String[] m_data_page_headers;
    /**
     * Stays false until readConfigHandler reads the configured value.
     */
    private boolean m_flag_page_headers = false;

    /**
     * Any Throwable is traced and swallowed, so a failure part-way leaves the routes added so far
     * in place and the server not started by this call.
     */
    private void openImpl(pMediaLibrary p_library) {
        m_data_library = p_library;
        try {

            pDefaultHTTPMessage_Request.pHTTPMessage_RequestFilter i_filter = null;
            // For a library id "abc" this yields "/rose/abc/", the prefix of every per-library
            // route below.
            final String i_url_prefix_library = pStringUtil.concat("/rose/", getMediaLibrary().getID(), "/");

            createServer();

            createLibraryHandler();

            {
                // count open libs
                Integer i_count = m_server_libraries.get(getMediaLibrary());
                // A missing count and a count of zero both restart at 1; a second open of the same
                // library stores 2.
                if (i_count == null || i_count == 0) {
                    m_server_libraries.put(getMediaLibrary(), 1);
                } else {
                    m_server_libraries.put(getMediaLibrary(), i_count + 1);
                }

                if (!m_server_libraries_ready.contains(p_library)) {
                    m_server_libraries_ready.add(p_library);
                }

            }
            // The last viewer opened for a library is the one the map returns.
            m_data_viewers.put(p_library, this);

            // File resources
            m_data_server_http_handlers.removeHandler(getHandler_Files());
            // Emptying the chain first means a repeated openImpl starts from no routes instead of
            // stacking copies; the files handler is re-added after the "/server" routes.
            m_data_server_http_handlers.removeAllHandlers(true);

            // server operations
            i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/server");
            // The shared server handler answers GET, POST and DELETE on "/server" for every
            // viewer.
            m_data_server_http_handlers.addHandler("GET", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("POST", i_filter, m_data_server_handler_server);
            m_data_server_http_handlers.addHandler("DELETE", i_filter, m_data_server_handler_server);

            m_data_server_http_handlers.addHandler(getHandler_Files());

            // A GET for any path with at least one character after the prefix, e.g. "/rose/abc/x",
            // matches this pattern and is redirected to "/rose/abc/".
            m_data_server_http_handlers.addHandler("GET",
                    Pattern.compile( i_url_prefix_library + ".+"),
                    new pHTTPRequestHandler_TemporaryRedirect(i_url_prefix_library));

            // play handler and list views
            pHTTPRequest_Handler_Play i_play;
            {
                // A fresh play handler per open; storing it per library replaces the handler left
                // by an earlier open.
                i_play =
                        new pHTTPRequest_Handler_Play( this, i_url_prefix_library, getMediaLibrary());
                m_data_server_handlers_play.put(getMediaLibrary(),i_play);

                pHTTPRequest_Handler_View i_handler;
                String i_id;
                String i_prefix;
                // The constants array is a flat list of pairs, an id String at each even index and
                // its Class at the next odd index, hence the step of 2.
                for (int i_len = pMediaLibraryConstants.LISTIDS_AND_CLASSES.length, i = 0; i < i_len; i += 2) {
                    i_id = (String) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i];

                    i_handler = new pHTTPRequest_Handler_View( this, i_url_prefix_library, getMediaLibrary(), i_id, i_play,
                            (Class) pMediaLibraryConstants.LISTIDS_AND_CLASSES[i + 1]);

                    // Exact routes are keyed by the String hash of the full path, e.g.
                    // "/rose/abc/" plus the list id.
                    i_prefix = i_url_prefix_library + i_id;
                    m_data_server_http_handlers.addHandler("HEAD", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("GET", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("POST", i_prefix.hashCode(), i_handler);
                    m_data_server_http_handlers.addHandler("DELETE", i_prefix.hashCode(), i_handler);

                    // add to 'global' handler1
                    m_data_server_http_global_handlers1.addHandler("HEAD", i_prefix.hashCode(), m_data_server_http_handlers);
                    // Because the prefix holds the library id, each library gets its own hash keys
                    // in the shared handler, which forward to that library's chain.
                    m_data_server_http_global_handlers1.addHandler("GET", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("POST", i_prefix.hashCode(), m_data_server_http_handlers);
                    m_data_server_http_global_handlers1.addHandler("DELETE", i_prefix.hashCode(), m_data_server_http_handlers);

                    // same list path with a trailing slash
                    i_prefix = i_url_prefix_library + i_id + '/';
                    // The trailing-slash form hashes differently, so it needs its own set of
                    // entries in both chains.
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
                    // A filename filter on the list path lets requests for names below that list
                    // reach the same view handler.
                    m_data_server_http_handlers.addHandler("HEAD", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("GET", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("POST", i_filter, i_handler);
                    m_data_server_http_handlers.addHandler("DELETE", i_filter, i_handler);
                }
            }

            // create handler to view the library root
            pHTTPRequest_Handler_View i_handler_home = new pHTTPRequest_Handler_View( this, i_url_prefix_library, getMediaLibrary(), null, null, null);
            // The root view has no list id, play handler or class, and gets the shared error
            // handler attached.
            i_handler_home.addHandler(m_handler_errors);
            // Registered as an exact GET on the library prefix such as "/rose/abc/".
            m_data_server_http_handlers.addHandler("GET", i_url_prefix_library, i_handler_home);

            {
                // Everything below "/rose/<id>/library/" goes to the library view, which is given
                // the same URI as its base.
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
            // Files whose type is not otherwise resolved are sent as "image/jpeg", and missing
            // files are not traced.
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
            // Stored now because the field is reassigned to the DLNA handler below; the map keeps
            // this library-prefixed handler.
            m_server_libraries_file_resources.put(p_library, m_data_handler_file_resources);

            // HTML templates
            {
                // Serves the HTML view's template folder under "/rose/<id>/resources/html/".
                pHTTPRequestHandler_FileResponse i_handler_file = new pHTTPRequestHandler_FileResponse(

                        getTheaterHTMLView().getTemplateFolder(), i_url_prefix_library + "resources/html/");
                i_handler_file.setDefaultMIMEType("image/jpeg");
                m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename( i_url_prefix_library
                        + "resources/html/", null), i_handler_file);
            }

            // add handler to serve files from the library folder.
            {
                // Serves the library folder under the bare "/resources/" prefix, which is the same
                // for every viewer.
                pHTTPRequestHandler_FileResponse i_handler_file =
                        new pHTTPRequestHandler_FileResponse(getMediaLibrary().getFolder(), "/resources/");

                // With the default usage argument this is true, so files are cached in memory.
                i_handler_file.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());

                m_data_server_http_handlers.addHandler("GET", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/resources/", null),
                        i_handler_file);
            }

            // add shortcut stuff for handler2.
            m_data_server_http_handlers2.addHandler("GET", i_play.getPath(), i_play);
            // The second chain exposes the library play handler at its own path for GET, HEAD and
            // POST.
            m_data_server_http_handlers2.addHandler("HEAD", i_play.getPath(), i_play);
            m_data_server_http_handlers2.addHandler("POST", i_play.getPath(), i_play);


            {
                // add DLNA stuff
                // + image resources
                i_play = new pHTTPRequest_Handler_Play( this,

						 "/" + pDirectoryService.m_data_session
								.getID() + '/' + getMediaLibrary().getID() + '/', getMediaLibrary());


                // The DLNA play path is "/<directory session id>/<library id>/"; the returned
                // handle is what close uses to remove the entry.
                m_handler_dlna_play_get =
                m_data_server_http_global_handlers2.addHandler("GET", i_play.getPath(), i_play);
                m_handler_dlna_play_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_play.getPath(), i_play);


                // DLNA resources live at "/<directory session id>/<library id>/resources/" and are
                // served from the library folder.
                i_filter = new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename("/" + pDirectoryService.m_data_session
				.getID() + '/'
                        + getMediaLibrary().getID() + "/resources/", null);

                // Replaces the field; the earlier handler stays registered in the chain and stored
                // in the map.
                m_data_handler_file_resources =
                        new pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases(getMediaLibrary().getFolder(),
                                ((pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename) i_filter).getPrefix());
                m_data_handler_file_resources.setDefaultMIMEType("image/jpeg");
                m_data_handler_file_resources.setTraceFileNotFound(false);
                m_data_handler_file_resources.addAccessRights(new File("foo"), pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_HIDE);
                m_data_handler_file_resources.ensureAccessRightCapacity(32_000);

                // Only HEAD and GET are routed to the DLNA resource handler.
                m_handler_dlna_resources_head = m_data_server_http_global_handlers2.addHandler("HEAD", i_filter, m_data_handler_file_resources);
                m_handler_dlna_resources_get = m_data_server_http_global_handlers2.addHandler("GET", i_filter, m_data_handler_file_resources);

            }


            // add root media handlers
            pAbstractHTTPRequestHandler i_handler = null;

            // GET "/" goes to the root handler of this viewer.
            m_data_server_http_handlers.addHandler("GET", "/", m_data_handler_root);

            // add user stuff
            i_handler = new pHTTPRequest_Handler_User();
            // The user, device and user-update handlers each get the shared error handler.
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/user", i_handler);

            // device view
            i_handler = new pHTTPRequest_Handler_ViewDevice();
            i_handler.addHandler(m_handler_errors);
            m_data_server_http_handlers.addHandler("GET", "/device", i_handler);

            i_handler = new pHTTPRequest_Handler_UpdateUser();
            i_handler.addHandler(m_handler_errors);
            // Unlike the GET routes above, the update route uses a request filter rather than an
            // exact path string.
            m_data_server_http_handlers.addHandler("POST", new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter("/user-update"), i_handler);

            // Started only after every route is in place; if an earlier step throws, this line is
            // skipped.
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
     * Synchronized on the viewer, but it also changes the static maps; it returns at once when the
     * viewer was never opened or is already closed.
     */
    public synchronized void close() {

        if (m_data_library == null) {
            return;
        }

        {
            // put library into status 'stopping'
            synchronized (m_libraries) {

                final int i_size = m_libraries.size();

                // With a single library node this throws before anything changes, so
                // m_data_library stays set and the viewer stays open.
                if (i_size < 2) {
                    // do not allow close of the last lib
                    throw new IllegalStateException("Cannot close the only open library...");
                }

                // The node is found by the library folder; it stays in the list with status
                // STOPPING and no library, and updated() publishes the change.
                final pNode_MediaLibrary i_node = (pNode_MediaLibrary) m_libraries.get(m_data_library.getFolder());
                i_node.setStatus(pStateHandler.STATE.STOPPING);
                // the node stays in the list, only its library is cleared
                i_node.setMediaLibrary(null);
                m_libraries.updated();
            }
        }

        // Exceptions from here on are printed and swallowed, so closeLibrary and the STOPPED
        // status still follow.
        try {

            if (m_server != null) {

                try {
                    // Wrapped on its own so a failure removing the root handler does not stop the
                    // rest of the cleanup.
                    m_server.removeHandler(m_data_handler_root);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                m_data_server_http_handlers.removeHandler(getHandler_Files());

                m_data_server_http_handlers.removeAllHandlers(true);
                // Both per-viewer chains are emptied, removing every library route and the play
                // shortcuts.
                m_data_server_http_handlers2.removeAllHandlers(true);

                // reduce number of open libs
                {
                    // A count of 2 is stored back as 1; a count of 1 removes the library from the
                    // counts and the ready list and disposes its play handler.
                    final Integer i_count = m_server_libraries.get(getMediaLibrary());
                    if (i_count != null) {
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

                // Each handle is null if openImpl stopped before registering it; it is removed
                // only when set and then cleared.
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
                // Only pHTTPUserSession objects are processed; any other object in the session
                // list is skipped.
                for (Object i_obj : m_data_server_handler_session.getSessions().getObjectList()) {
                    if (i_obj instanceof pHTTPUserSession) {
                        // remove resources
                        pTheaterView.removeFilter((pHTTPUserSession) i_obj, m_data_library);

                        // close opened media files.
                        i_play_sessions = pHTTPRequest_Handler_Play.getSessionList((pHTTPUserSession) i_obj);
                        if (i_play_sessions != null) {
                            // Play sessions of the closed library are dropped by its id.
                            i_play_sessions.removeByLibraryID(m_data_library.getID());
                        }

                        // remove entries in user object cache
                        i_user_cache = pHTTPRequest_Handler.getCache((pHTTPUserSession) i_obj);

                        // Keys are collected first and removed afterwards so the key set is not
                        // changed while it is being iterated.
                        synchronized (i_user_cache) {
                            if (i_keys != null) {
                                i_keys.clear();
                            }
                            pMediaLibrary i_lib;
                            for (Object i_key : i_user_cache.keySet()) {
                                if (i_key instanceof pHTTPRequest_Handler_View.pHTTPCachedObject_Key) {
                                    i_lib = ((pHTTPRequest_Handler_View.pHTTPCachedObject_Key) i_key).getMediaLibrary();
                                    // Keys with no library are removed along with those of the
                                    // closed library.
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
            // The viewer is dropped from both static registries before it is disposed.
            m_data_main_viewers.remove(this);

            // The root and error handlers are cleared along with the rest of the viewer's routing
            // state.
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
            // STOPPED is set only after closeLibrary has returned, so watchers of the node see
            // STOPPING, then STOPPED.
            final pNode_MediaLibrary i_node = (pNode_MediaLibrary) m_libraries.get(m_data_library.getFolder());
            i_node.setStatus(pStateHandler.STATE.STOPPED);
            m_libraries.updated();
        }

        // Clearing the library makes any later call to close return at once.
        m_data_library = null;
        dispose();
    }

    /**
     * Stops the shared server, which serves every viewer's routes; failures are traced, not
     * thrown.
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
        // The header setting is split at each '|' into the array of page headers.
        m_data_page_headers = pStringTrimTokenizer.splitToArray(getConfigHandler().getString(PROP_PAGE_HEADERS), '|');
    }

    /**
     * Schedules the task on the framework default timer with no delay and then every 2000 ms; a
     * scheduling failure is only traced.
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
     * Makes two passes over the interfaces: first any whose lower-cased display name contains
     * "wireless" or "wifi", then any with "ethernet" but not "virtual". In each matching interface
     * IPv6 addresses are skipped and the first other address is returned, so a "Wireless Adapter"
     * with an IPv4 address wins over any ethernet card. It returns null when nothing matches or an
     * exception occurs.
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

    public static String getWifiAddressAsString() {
        // Returns the textual host address of the chosen interface, or null when getWifiAddress
        // found none.
        final InetAddress i_a = getWifiAddress();
        if (i_a != null) {
            return i_a.getHostAddress();
        }
        return null;
    }

}
