/*
 * Builds and runs one shared HTTP server for media-library viewers and tracks the libraries they
 * open. createServer builds the static server once, under m_lock, and registers routes for
 * templates, versioned resources, licenses, icons, login and logout. createLibraryHandler builds
 * the per-instance handler chains and the shared session handler; it reads m_server's manager
 * view, so the server must exist by then, while createServer adds the user routes only if this
 * instance's library handler already exists. The open methods move each folder's node in
 * m_libraries through STARTING to RUNNING or FAILED, then call initForReboot, which reopens
 * folders listed in the reboot properties once per JVM.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pRFC1123DateFormat;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pUUIDUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	/**
	 * Each extension gets its own filename filter under the versioned resource prefix in
	 * createServer; paths under that prefix with other extensions match none of these filters.
	 */
	private static final String[] STATIC_EXTS;

	/**
	 * Shared by every viewer instance; assigned once inside createServer while holding m_lock.
	 */
	private static pHTTPServerObject m_server;

	/**
	 * Read from the underlying server right after it is created, together with the secure port.
	 */
	private static int m_data_port_nossl;

	private static int m_data_port_ssl;

	/**
	 * Used as the first path segment of versioned resource URIs, giving "/" + VERSION +
	 * "/resources/html/".
	 */
	private static String VERSION;

	/**
	 * Only applied to the template-folder handler; the versioned classpath resource handler always
	 * turns on its memory cache.
	 */
	public static pBooleanUsageArg UARG_HTTP_FILE_CACHE = new pBooleanUsageArg(
			"http-file-cache", null,
			"Caches static files in memory for faster HTTP streaming (default is on/true).",
			true);

	/**
	 * When this holds a valid string, versioned resources are served from that folder instead of
	 * through the class's resources.
	 */
	private static pStringUsageArg UARG_HTTP_RESOURCE_HOME = new pStringUsageArg(
			"http-resource-home", null,
			"Folder for resource .js and .css files (default is null, which means resources are found from JAR file).");

	/**
	 * Keyed by library folder and guarded by synchronizing on the table itself; updated() follows
	 * status changes in open(File).
	 */
	private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<>(
			1);

	/**
	 * Guarded by m_libraries, so the reboot properties are processed once per JVM.
	 */
	private static boolean m_init = false;

	/**
	 * Per instance and created lazily by createLibraryHandler; createServer adds the user routes
	 * to it only when it is already non-null.
	 */
	private pHTTPMessageHandler m_data_server_http_handlers;

	private pHTTPMessageHandler m_data_server_http_handlers2;

	/**
	 * Wildcard chain that holds both per-instance handlers from createLibraryHandler; it is added
	 * to the server before the second chain.
	 */
	private static pHTTPMessageHandler m_data_server_http_global_handlers1 = new pHTTPMessageHandler(
			"*", "Library Handler");

	/**
	 * Wildcard chain that receives the login and logout routes in createServer.
	 */
	private static pHTTPMessageHandler m_data_server_http_global_handlers2 = new pHTTPMessageHandler(
			"*", "DLNA Handler");

	/**
	 * Created once by the first instance that runs createLibraryHandler and shared afterwards.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	private static pHTTPRequest_Handler_Server m_data_server_handler_server;

	private static pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_files;

	/**
	 * Started in createServer only when PROP_JMDNS_AUTOSTART is true.
	 */
	private static final pJmDNS m_data_jmdns = new pJmDNS();

	/**
	 * Started in createServer only when the system property and PROP_DLNA_AUTOSTART are both true.
	 */
	private static final pDLNA m_data_dlna = new pDLNA();

	public static final pConfigBooleanProperty PROP_JMDNS_AUTOSTART = pConfigBooleanProperty
			.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.autostart.enabled",
					true, true, true, true, false, true));

	public static final pConfigBooleanProperty PROP_DLNA_AUTOSTART = pConfigBooleanProperty
			.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.autostart.enabled",
					false, true, true, true, false, true));

	/**
	 * Pipe-separated list of absolute folder paths, updated and capped by open(File).
	 */
	public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty(
			"server.(${ID}).libraries.recent", "", true, false, true, false);

	/**
	 * The whole value, options included, is appended to the conf folder's absolute path and handed
	 * to pExtendedFileOutputStream.
	 */
	private static final pConfigProperty PROP_LOGFILE_ACCESS = new pConfigProperty(
			"server.(${ID}).logfile.access",
			"/logs/pMediaLibraryHTTPViewer-access.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
			true, true, true, false, false);

	/**
	 * Serializes creation of the shared server and of the shared session handler.
	 */
	private static final Object m_lock = new Object();

	/**
	 * Builds the shared server only when m_server is null, so later instances reuse it and skip
	 * every registration below; the jmDNS and DLNA starts happen only on that first build.
	 */
	private void createServer() throws Throwable {

		synchronized (m_lock) {

			if (m_server == null) {

				m_server = new pHTTPServerObject();
				m_server.setComponentProperties(getComponentProperties());
				m_server.setUserProperties(getUserProperties());

				// Access trace for the server, with level tracing turned off.
				pTraceImpl i_trace = new pTraceImpl();
				i_trace.setLevelTracing(false);
				i_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil
						.getConfFolder().getAbsolutePath()
						+ getConfigHandler().getString(PROP_LOGFILE_ACCESS)));
				m_server.setTrace_Access(i_trace);

				// Registered before every other handler on the server.
				m_server.addHandler(HTTP_HANDLER_SLASH);

				// Skipped unless createLibraryHandler already ran on this instance.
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

				// Serves the template folder under /resources/html/, with memory caching
				// controlled by UARG_HTTP_FILE_CACHE.
				pHTTPRequestHandler_FileResponse i_handler_files = new pHTTPRequestHandler_FileResponse(
						getTheaterHTMLView().getTemplateFolder(), "/resources/html/");
				i_handler_files.setMemoryCache(UARG_HTTP_FILE_CACHE.getValue());
				m_server.addHandler("GET",
						new pDefaultHTTPMessage_Request.pDefaultHTTPMessage_RequestFilter_Filename(
								"/resources/html/", null),
						i_handler_files);

				pRFC1123DateFormat i_format_date = new pRFC1123DateFormat();

				// 365*24*60*60 = 31,536,000 still fits in an int, and the final 1000L makes the
				// product the long 31,536,000,000 ms, one year, matching max-age=31536000 seconds.
				long i_year_ms = 365 * 24 * 60 * 60 * 1000L;
				// Last-Modified is fixed at two years before server creation for both cached
				// handlers below.
				long i_now = System.currentTimeMillis() - 2 * i_year_ms;

				i_handler_files = new pHTTPRequestHandler_FileResponse(
						new File(getTheaterHTMLView().getTemplateFolder(), "images"),
						"/resources/html/images/");
				// Header values are formatted once here, so Expires is one year after server
				// creation rather than after each request.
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

				// Reads versioned resources through this class with the prefix
				// resources/rose/en_us/, as text only, with the same one-year cache headers as the
				// images.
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

				// An external folder replaces the classpath handler for every STATIC_EXTS
				// extension; only one of the two handlers is ever registered.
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

				// Licenses come from the folder holding the framework JAR, limited to .txt and
				// .html names; nothing is registered when no JAR file is found.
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

				// One filter object serves both the POST and GET login routes, and all three
				// routes go to the shared session handler.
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

				// Icons are registered for both GET and HEAD directly on the underlying server,
				// each backed by a class resource of the same name under resources.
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

				// The same handler variable is reused for the manifest and robots.txt, each
				// registered for GET and HEAD.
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

				// DLNA needs both the system property converting to true and the config flag; the
				// jmDNS start above needs only its own flag.
				if (pBooleanUtil
						.convert(System.getProperty("server.ui.show.dlna.settings"))) {
					if (getConfigHandler().getBoolean(PROP_DLNA_AUTOSTART)) {
						m_data_dlna.start();
					}
				}
			}
		}
	}

	/**
	 * Builds this instance's two handler chains once each and hangs both under the "Library
	 * Handler" chain.
	 */
	private void createLibraryHandler() throws Throwable {
		// The per-instance check runs outside any lock; only the shared session handler is created
		// under m_lock.
		if (m_data_server_http_handlers == null) {
			m_data_server_http_handlers = new pHTTPMessageHandler();
			m_data_server_http_handlers.setName("HTTP Viewer");

			synchronized (m_lock) {
				if (m_data_server_handler_session == null) {
					m_data_server_handler_session = new pHTTPRequest_Handler_UserSession(
							this);
					// Seeds the new session handler with pDirectoryService.m_data_session.
					m_data_server_handler_session.storeUserSession(
							pDirectoryService.m_data_session);

					// Registered in the server's manager view under a random UUID string, which
					// needs m_server to be non-null here.
					pDefaultManagerView.addRuntimeList(m_server.getManagerView(),
							pUUIDUtil.toString(UUID.randomUUID()),
							m_data_server_handler_session);
				}
			}

			// Every instance adds the same shared session handler to its own chain.
			m_data_server_http_handlers.addInternalHandler(m_data_server_handler_session);

			m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers);
		}
		if (m_data_server_http_handlers2 == null) {
			m_data_server_http_handlers2 = new pHTTPMessageHandler();
			m_data_server_http_handlers2.setName("HTTP Player");
			// The static field is reassigned each time a new instance builds its second chain.
			m_data_server_handler_server = new pHTTPRequest_Handler_Server(this);
			m_data_server_handler_server.addHandler(m_handler_errors);

			m_data_server_http_global_handlers1.addHandler(m_data_server_http_handlers2);
		}

	}

	/**
	 * Opens a library by folder. A node that is FAILED or RUNNING is opened again; any other
	 * status returns at once, and a missing node is created and then opened.
	 */
	private synchronized void open(File p_folder) {

		pNode_MediaLibrary i_node;

		synchronized (m_libraries) {

			i_node = m_libraries.get(p_folder);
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
			}
		}

		// The table lock is held only around status changes, so the table stays readable while the
		// library opens.
		try {
			synchronized (m_libraries) {
				i_node.setStatus(pStateHandler.STATE.STARTING);
				m_libraries.updated();
			}

			// Recents example: with 17 stored paths and a new folder, the loop drops the two
			// oldest down to 15 and the add makes 16; a folder already listed leaves the list and
			// its order unchanged.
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
				// The node is looked up again by folder rather than through i_node.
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

	/**
	 * Reads media-library0, media-library1 and so on, building a viewer for each folder until the
	 * first missing or invalid key; with keys 0 and 1 present and 2 absent, two viewers are built,
	 * and a gap ends the loop.
	 */
	private void initForReboot() {
		synchronized (m_libraries) {
			if (!m_init) {
				// Set before the loop, so any nested call made while the loop runs skips it.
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

	/**
	 * Same status rules as open(File), but a new node takes the given library, the recent list is
	 * left alone, updated() is never called and errors go to standard error.
	 */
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

	/**
	 * Builds the /files/ handler once, synchronized on the class, rooted at the default filesystem
	 * view's root, or at "/" when finding that root throws.
	 */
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
			// The pattern matches every path, so every file gets DEFAULT_FOLDER rights.
			m_data_handler_files.addAccessRights(Pattern.compile(".*"),
					pHTTPRequestHandler_FileResponse.pDefaultAccessRights.DEFAULT_FOLDER);
			m_data_handler_files
					.setFileBrowser(pFileBrowserImpl.DEFAULT_FILESYSTEMVIEW);
			// Requests are answered without honouring If-Modified-Since.
			m_data_handler_files.setIgnoreIfModifiedSince(true);
		}
		return m_data_handler_files;
	}

	/**
	 * Used when UARG_HTTP_RESOURCE_HOME names a folder; builds an unescaped property resolver from
	 * the en_us include/resources.properties.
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

	/**
	 * Serves versioned resources through the given class and builds the same unescaped en_us
	 * property resolver as the folder variant.
	 */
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
	 * Added to the server first in createServer, ahead of every other handler.
	 */
	private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;

}
