/*
 * Handles HTTP requests for viewing and editing the media library, and advertises the media server
 * on the local network over multicast DNS. The nested request handler checks authentication, and
 * the admin role where needed, through the outer class before it acts. It then edits auto-add file
 * jobs, deletes user jobs, creates playlists and builds import flags from request parameters. The
 * nested JmDNS server starts a stack on the wifi address, registers four service types on the two
 * static ports, and restarts itself every 30 seconds when the address changes or disappears. The
 * node class tracks one library folder with its library and state, and keeps the library's name
 * once it runs.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pUUIDUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /*
     * Public Defaults
     */

    public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(
                    new pConfigBooleanProperty
                            ("server.(${ID}).jmdns.enabled",
                             true, true, true, true, false, true));

    /**
     * Defaults to the JVM user name followed by "'s Media Server", so user "sam" gives "sam's
     * Media Server". startService reads it as the instance name of all four advertised services.
     */
    public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name",
                                                                               System.getProperty("user.name")
                                                                                     .concat("'s Media Server"), true,
                                                                               false, true, false);

    /**
     * Port advertised for the "_http._tcp" and "_selridor-media-server._tcp" registrations in
     * startService.
     */
    private static int m_data_port_nossl;
    /**
     * Port advertised for the "_https._tcp" and "_selridor-media-server-ssl._tcp" registrations in
     * startService.
     */
    private static int m_data_port_ssl;
    /**
     * Shared configuration that pJmDNS.startImpl reads for the enable flag and passes to
     * startService for the server name.
     */
    private static pConfigHandler DEFAULT_CONFIG = new pConfigHandler(pMediaLibraryHTTPViewer.class);
    /**
     * Session lookup used by handle_createPlaylist to find the requesting user, whose name becomes
     * the playlist owner.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler {
        /**
         * Update a job
         */
        private void updateJob(pHTTPMessage_Request p_request, pAutoAddFileJob i_job) {
            // A null job is ignored entirely, and update() is not called for it.
            if (i_job != null) {
                String i_value;
                // The "enabled" body parameter is applied only when pString.isValid accepts it, so
                // an absent value leaves the job's enabled state as it was.
                i_value = p_request.getBody_QueryParameter("enabled");
                if (pString.isValid(i_value)) {
                    i_job.setEnabled(pBooleanUtil.convert(i_value));
                }
                if (i_job instanceof pRegisteredObject) {
                    // Each task value id is looked up in the body with dots replaced by
                    // underscores, for example "a.b" is read from "a_b". It is stored back under
                    // the original dotted id and tagged with the viewer as its source.
                    for (String i_vid : pMediaLibrary.TASK_VALUE_IDS) {
                        i_value = p_request.getBody_QueryParameter(i_vid.replace('.', '_'));
                        // Only a null (absent) parameter is skipped; any value that is present,
                        // including an empty one, overwrites the stored value.
                        if (i_value != null) {
                            ((pRegisteredObject) i_job).putValue(i_vid, i_value, "MediaLibraryHTTPViewer");
                        }
                    }

                    /*
                     * Options
                     */

                    String i_options =
                            pString.valueOf(((pRegisteredObject) i_job).getValue("ui-options"), (String) null);
                    // "ui-options" holds a comma-separated list of option names, and each name
                    // becomes a key "ui-option.<name>". For example, "hd,sd" yields "ui-option.hd"
                    // and "ui-option.sd".
                    if (pString.isValid(i_options)) {
                        // The tokenizer fills i_data on each call; i_data[1] and i_data[2] give
                        // the bounds of the current option name inside i_options and are passed to
                        // every concat below.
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
                                // For a radio option, "ui-option.<name>.name" gives the body
                                // parameter that carries the group's selected value. This replaces
                                // whatever the plain parameter above stored for the option.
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
                                    // The option becomes "true" only when the group parameter
                                    // equals this option's own name, and "false" otherwise,
                                    // including when the parameter is absent. With "hd,sd" both
                                    // radio in group "quality" and body quality=sd, hd is set to
                                    // "false" and sd to "true". If the group name itself is not
                                    // valid, the option is left untouched.
                                    i_value = p_request.getBody_QueryParameter(i_value);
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

                // Runs after all edits, whether or not any parameter was present. Jobs that are
                // not registered objects reach it with only the enabled flag applied.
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
            // Non-DELETE methods get 405 before any authentication is attempted.
            if (!p_request.getMethod().equals("DELETE")) {
                return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
            }
            // Each check returns a ready response to send back, or null when it passes;
            // authentication comes first, then the admin role.
            pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
            if (i_reply != null) {
                return i_reply;
            }
            i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
            if (i_reply != null) {
                return i_reply;
            }

            // The job id is read from the query string, not the body. A missing id is answered
            // with status 200 and an error text, not an error status.
            String i_id = p_request.getQueryParameter("job-id");
            if (!pString.isValid(i_id)) {
                return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");
            }

            pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
            // A job that exists but is not visible gets the same JSON 404 as a missing one, so
            // hidden jobs cannot be deleted here.
            if ((i_job != null) && i_job.isVisible()) {
                i_job.delete();

                // Success returns JSON with a null payload.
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
            // Only authentication is required here, with no admin role check, so any logged-in
            // user may create a playlist.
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
                // Rejects the names "Deny" and "Access". A String switch matches with equals, so
                // the check is case-sensitive: "deny" is accepted.
                case "Deny":
                case "Access":
                    return new pHTTPMessage_Response(200,
                            pCharSequenceUtil.concat("Error: Invalid name: ", i_name, " is now allowed").toString());
                default:
                    break;
            }

            try {
                // The session's username is used both as the owner argument and as the
                // "metadata.library.owner" value of the new playlist.
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaDocumentGroup i_playlist = getMediaLibrary().addNewPlaylist(i_name,
                                                                                  i_session.getUsername(),
                                                                                  Collections.singletonMap(
                                                                                          "metadata.library.owner",
                                                                                          i_session.getUsername()));
                // Only when "wait" is true (default false) and "log" is true (default true) is the
                // new playlist passed on to handle, as a single action with code 0. Otherwise the
                // reply is plain JSON.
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
            // Flags start from the constructor defaults. Each setter below passes the current
            // value as the default, so a body parameter that is missing keeps that default.
            pMediaLibrary.pFlags_AddFiles i_flags = new pMediaLibrary.pFlags_AddFiles(false);

            i_flags.setReImportFiles(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "import_files_imported", i_flags
                            .reImportFiles()));

            /*
             * Disabled content types
             */

            int i = 0;
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            // Both media list arrays are walked in step by index i, so the U-prefixed array must
            // be at least as long. Each list is checked through the body parameter
            // "disable_<ulid>", and i_sb is reused as the concat buffer.
            for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
                String i_ulid = pMediaLibraryConstants.ULISTIDS_FOR_MEDIAS[i];
                if (pHTTPMessage_RequestUtil
                        .getBodyBoolean(p_request, pStringUtil.concat("disable_", i_ulid, i_sb),
                                        !i_flags.isListIDEnabled(i_lid))) {
                    // The default is true when the list is already disabled. A true result
                    // disables the list, while a false one never re-enables it.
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
            // Reads the scaling choice from the body parameter named just "scale".
            i_flags.setOptimizeScalePictureFolders(
                    pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "scale", i_flags.optimizeScalePictureFolders
                            ()));

            return i_flags;
        }
    }

    /**
     * Multicast DNS advertiser. startImpl builds the stack if needed, registers the services and
     * arms a repeating 30-second check, and stopImpl tears the stack down.
     */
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
            // When disabled, the method returns before creating the stack, registering services or
            // starting the timer, so no network check runs either.
            boolean i_enabled = i_config.getBoolean(PROP_JMDNS_ENABLED);
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", (i_enabled ? "enabled" : "disabled"));
            }
            if (!i_enabled) {
                return;
            }

            // If startStack finds no wifi, or creation fails, the field stays null. Services are
            // then skipped, but the timer below still starts and retries later.
            if (m_data_jmdns == null) {
                startStack();
            }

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
                        // No address means the connection is gone. A running stack is stopped and
                        // the stored address cleared, so the next address found counts as a new
                        // connection.
                        InetAddress i_wifi_address = pMediaLibraryHTTPViewer.getWifiAddress();
                        if (i_wifi_address == null) {
                            /*
                             * No Connection
                             */

                            if (m_data_jmdns != null) {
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

                                // stopImpl sets m_data_jmdns to null, so startImpl builds a fresh
                                // stack on the new address and registers the services again. Its
                                // own call to startRefreshTimer does nothing here, because the
                                // flag is still true until the line below.
                                stopImpl();
                                startImpl();
                            }
                        }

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

                    // Binds the stack to the wifi interface and names it after the address's
                    // string form.
                    m_data_jmdns = JmDNS.create(i_wifi_address, pInetAddressUtil.toString(i_wifi_address));
                }

                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Starting ", getName(), " stack... Done.");
                }
            } catch (IOException ex) {
                // On failure the field stays null, so startImpl skips service registration and the
                // timer tries again on a later tick.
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
            // One TXT property map is shared by all four registrations. The server-id is a new
            // random UUID on each call, so it changes whenever the stack restarts.
            options.put("fn", "Selridor Media Server");
            options.put("path", "/");
            options.put("server-id", pUUIDUtil.toString(UUID.randomUUID()));
            // JmDNS ServiceInfo.create takes type, instance name, port, weight, priority,
            // persistence and properties; here weight and priority are 1 and persistent is true.
            ServiceInfo info = ServiceInfo
                    .create("_http._tcp.local.", i_config.getString(PROP_SERVER_NAME), m_data_port_nossl, 1, 1, true,
                            options);
            try {
                // Each registration has its own try block, so one failure is logged and the
                // remaining service types are still registered.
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
                // Services are unregistered before the stack is closed. The field is then set to
                // null so the next startImpl creates a new stack.
                if (m_data_jmdns != null) {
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
            // Starts with an empty name and the current time, handed to the last-modified base.
            super("", System.currentTimeMillis());

            m_folder = p_folder;
            // The state handler is labelled with the folder's absolute path, for example "Media
            // Library (/data/lib)".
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
            // Calls updated() after the library is replaced; setStatus does the same after a state
            // change.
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
            // Resolution order: the cached name, then the library's own name, then the folder's
            // absolute path. A node with no library yet and no cache reports its path.
            return (m_name != null ? m_name :
                    (m_library != null ? m_library.getName() : m_folder.getAbsolutePath()));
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

            // Entering RUNNING copies the library's name into the cache, so m_library must already
            // be set by then. The cached name stays after the library stops, so getName keeps
            // returning it.
            if (p_state == pStateHandler.STATE.RUNNING) {
                m_name = m_library.getName();
            }
        }
    }
}
