/*
 * Holds the shared HTTP-side parts of the media library viewer. These are a folder watcher that
 * calls shutdown when a trigger file appears, a DLNA server that starts only if configured, a
 * static-file handler that falls back from minified names, and an abstract base request handler
 * with prebuilt JSON error responses and template variables. Static state (the main viewer list,
 * the HTTP server object and the session handler) is shared by all instances, and per-session page
 * caches are made lazily and sized from the first main viewer's configuration. Session creation
 * and deletion fan out to the theater view, the base handler and the play handler, and
 * lastModifiedKey folds several modification times into one value.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.dlna.pServer;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_ContinueWatching;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_RecentlyPlayed;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_TopRated;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultServer;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibraryHTTPViewer extends pFrameworkObject

{
	/**
	 * Shuts the server down once a readable "shutdown" file older than 500 ms shows up in one of the watched folders.
	 */
	private static final class UpdateRunnable implements Runnable

	{
		/**
		 * The second folder is built from the windir environment variable; where that is unset,
		 * Java treats the null parent as absent and the path becomes relative to the working
		 * directory.
		 */
		private File[] m_folders = new File[] {
			new File(pConfigUtil.getTempFolder(), "shutdown/" + pMediaLibraryHTTPViewer.class.getName()),
			new File(System.getenv("windir"), "Temp/pFramework/shutdown/" + pMediaLibraryHTTPViewer.class.getName()) };

		@Override
		public void run()

		{
			try {
				// list() returns null when the folder is not a directory or cannot be read, so
				// such folders are skipped rather than failing.
				String[] i_files = null;
				for (File i_open : m_folders) {
					if (i_open.exists()) {
						i_files = i_open.list();
						if (i_files != null) {
							for (String i_name : i_files) {
								File i_file = new File(i_open, i_name);
								// The name match ignores case and the file must be more than 500
								// ms old: modified at 10,000 ms and checked at 10,400 it is
								// skipped, while at 10,600 it is acted on.
								if (i_file.isFile() && (i_file.canRead()) && (i_name.equalsIgnoreCase("shutdown"))
										&& (i_file.lastModified() + 500L < System.currentTimeMillis())) {
									// The trigger file is deleted before shutdown is requested, so
									// a later run does not fire again on the same file.
									pFileUtil.delete(i_file, false, false);
									if (pStaticTraceImpl.isInfoEnabled()) {
										pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Auto opening: ", i_file.getAbsolutePath());
									}
									pMediaLibraryHTTPViewer.shutdown("file");
									// Only the first matching file in the first folder that has
									// one is handled; the method returns straight away.
									return;
								}
							}
						}
					}
				}
				return;
			} catch (Throwable ex) {
				// Any failure is printed and swallowed, so the runnable always returns normally to
				// whatever schedules it.
				ex.printStackTrace();
			}
		}
	}

	private static class pDLNA extends pDefaultServer

	{
		/**
		 * Null until startImpl builds a server and null again after stopImpl, which lets a later
		 * start build a fresh one.
		 */
		private pServer m_data_server_dlna;

		public pDLNA()

		{
			super("DLNA Server");
		}

		@Override
		public void start()

		{
			pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			// When disabled, start returns without calling super.start(), so the DLNA server is
			// never created.
			boolean i_enabled = i_config.getBoolean(PROP_DLNA_ENABLED);
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug("MediaLibraryHTTPViewer", getName(), ": ", i_enabled ? "enabled" : "disabled");
			}
			if (!i_enabled) { return; }
			super.start();
		}

		protected void startImpl() throws Exception

		{
			pConfigHandler i_config = new pConfigHandler(pMediaLibraryHTTPViewer.class);
			// The null check keeps a second start from building another server while one is
			// already held.
			if (m_data_server_dlna == null) {
				String i_hostname = i_config.getString(PROP_DLNA_HOSTNAME);
				if (!pString.isValid(i_hostname)) {
					// A configured hostname wins; only an empty or invalid setting falls back to
					// the Wi-Fi host address.
					i_hostname = getWifiHostAddress();
				}
				if (pString.isValid(i_hostname)) {
					// The address property is set before the pServer is built and started, so it
					// is already in place when they run; with no valid hostname it is left
					// untouched.
					System.setProperty("org.fourthline.cling.network.useAddresses", i_hostname);
				}
				if (pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Using hostname for DLNA: ", i_hostname);
				}
				m_data_server_dlna = new pServer();
				m_data_server_dlna.start();
				// The device is created after the server has started, named from the server-name
				// setting.
				m_data_server_dlna.createDevice(i_config.getString(PROP_SERVER_NAME));
			}
		}

		protected void stopImpl()

		{
			if (m_data_server_dlna != null) {
				m_data_server_dlna.stop();
			}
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
			// The suffix match ignores case and the cut removes exactly the suffix length, so
			// "App-MIN.css" becomes "App.css"; names without either suffix come back unchanged.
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

	abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose

	{
		/**
		 * Sent as the Vary header on 200 responses, listing the request headers whose values may
		 * change the page.
		 */
		public static String HEADER_VALUE_VARY = "Cookie,Accept-Encoding,Accept-Language,User-Agent";

		private pMediaLibrary m_data_library;
		private pTheaterView m_handler_theater_view_html;
		protected pMediaLibraryHTTPViewer m_data_view;

		private static String[] ACTION_LIDS = { "books.medias", "movies.movies", "music.albums", "pictures.medias", "tvshows.seasons", "homevideos.medias", "books.tags",
				"movies.tags", "homevideos.tags", "pictures.tags" };

		/**
		 * Fixed variable sets for iPhone and iPad pages, each giving a device name and a matching
		 * flag.
		 */
		private static HashMap<CharSequence, Object> m_variables_iphone = new HashMap<CharSequence, Object>();
		private static HashMap<CharSequence, Object> m_variables_ipad = new HashMap<CharSequence, Object>();
		/**
		 * One map holds the content-rating lists for both TV and movies, keyed by ISO country code
		 * and by country name, e.g. "cratings.<code>-tv" and "cratings.<name>-movie"; a name equal
		 * to a code would overwrite the earlier entry.
		 */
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
			for (String i_country : pContentRating.getCountryNames()) {
				m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-tv"), pContentRatingUtil.getContentRatings("tv", i_country));
				m_variables_cratings.put(pStringUtil.concat("cratings.", i_country, "-movie"), pContentRatingUtil.getContentRatings("movie", i_country));
			}
		}

		/**
		 * Each JSON response is built once when the class loads and reused for every request.
		 */
		private static pHTTPMessage_Response RESPONSE_JSON_200 = returnJSON(pHTTPMessage_Response.RESPONSE_200.getCode(), pHTTPMessage_Response.RESPONSE_200.getStatus());
		public static pHTTPMessage_Response RESPONSE_JSON_404 = returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pHTTPMessage_Response.RESPONSE_404.getStatus());
		private static pHTTPMessage_Response RESPONSE_JSON_500 = returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), pHTTPMessage_Response.RESPONSE_500.getStatus());
		private static pHTTPMessage_Response RESPONSE_JSON_CONFLICT = returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), pHTTPMessage_Response.RESPONSE_CONFLICT.getStatus());
		/**
		 * Parameter errors use status 422 with their own message instead of a standard status
		 * text.
		 */
		private static pHTTPMessage_Response RESPONSE_JSON_INVALID_NAME_PARAM = returnJSON(422, "Error: Missing or invalid name parameter");
		private static pHTTPMessage_Response RESPONSE_JSON_INVALID_STATUSID_PARAM = returnJSON(422, "Error: Missing or invalid statusid parameter");

		/**
		 * Passes every response through unchanged.
		 */
		private pHTTPResponseHandler m_handler_errors = new pHTTPResponseHandler()

		{
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_uri, pHTTPMessage_Response p_response)

			{
				return p_response;
			}
		};

		public pHTTPRequest_Handler(pMediaLibraryHTTPViewer p_view, pMediaLibrary p_library)

		{
			m_data_view = p_view;
			m_data_library = p_library;
			// With no viewer the theater view stays null, so subclasses must handle a null from
			// getTheaterHTMLView.
			m_handler_theater_view_html = p_view != null ? m_data_view.getTheaterHTMLView() : null;
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), HEADER_VALUE_VARY);

			addHandler(m_handler_errors);
			if ((m_data_view != null) && (m_data_view.m_flag_page_headers)) {
				// The page header array holds alternating names and values, read two at a time, so
				// its length is expected to be even; each pair is added to 200 responses.
				for (int i = 0; i < m_data_view.m_data_page_headers.length; i += 2) {
					setHeaderValue(200, m_data_view.m_data_page_headers[i], m_data_view.m_data_page_headers[i + 1]);
				}
			}
		}

		@Override
		public void dispose()

		{
			// Drops the references to the viewer, library and theater view, after which the
			// getters return null.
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
			// Returns null when the request has no user session, so callers must check before
			// using the cache.
			if (i_session == null) { return null; }
			return getCache(i_session);
		}

		public static pObjectCache getCache(final pHTTPUserSession i_session)

		{
			// The first read takes no lock; only creating the cache takes the session's write
			// lock.
			pObjectCache i_cache = (pObjectCache) i_session.getValue(SESSION_NAME_CACHE);
			if (i_cache != null) { return i_cache; }
			ReentrantReadWriteLock i_lock = i_session.getUserLock();
			try {
				i_lock.writeLock().lock();
				i_session.putValue(SESSION_NAME_CACHE, i_cache = new pObjectCache(i_session.getID(), "Page Cache for Session ".concat(i_session.getID())) {
					// Overridden to report true without removing anything.
					public boolean removeObsoleteObjects()

					{
						return true;
					}
				});
				// The size limit comes from the first registered main viewer, so at least one must
				// exist before any session cache is made.
				i_cache.setMaxSizeBytes((m_data_main_viewers.get(0)).getConfigHandler().getLong(PROP_USER_SESSION_CACHE_MAXSIZE));
				// The cache is listed in the server's manager view under
				// "user.session.page.cache." plus its ID.
				pDefaultManagerView.addRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
			} finally {
				i_lock.writeLock().unlock();
			}
			return i_cache;
		}

		private static final String SESSION_NAME_CACHE = "session.cache.".concat(pMediaLibraryHTTPViewer.class.getName());
		public static final String URL_ARTWORK_PREFIX1 = "//artwork/";
		public static final String URL_ARTWORK_PREFIX2 = "/artwork/";

	}

	public static final pConfigBooleanProperty PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled", false, true, true, true, false, true));
	public static final pConfigProperty PROP_DLNA_HOSTNAME = pConfigProperty.inSystem(new pConfigProperty("server.(${ID}).dlna.hostname", "", true, true, true, false, true));
	/**
	 * The default name is the login name followed by "'s Media Server".
	 */
	public static final pConfigProperty PROP_SERVER_NAME = new pConfigProperty("server.(${ID}).name", System.getProperty("user.name").concat("'s Media Server"), true, false, true, false);

	/**
	 * Default 20 MiB (20,971,520 bytes), lower bound 1 MiB (1,048,576), upper bound
	 * Integer.MAX_VALUE (2,147,483,647).
	 */
	private static final pConfigLongProperty PROP_USER_SESSION_CACHE_MAXSIZE = new pConfigLongProperty("object.(${ID}).value.session.cache.maxsize", 20L * 1024L * 1024L,
			1L * 1024L * 1024L, (long) Integer.MAX_VALUE, true, true, true, false, false);

	/**
	 * Capacity 1; getCache reads only the entry at index 0.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
	private static pHTTPServerObject m_server;
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	private pMediaLibrary m_data_library;
	private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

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
		// Runs the three steps of onCreateUserSession in reverse order: play handler first,
		// theater filters last.
		pHTTPRequest_Handler_Play.onDeleteUserSession(p_user_session);
		pHTTPRequest_Handler.deleteUserSession(p_request, p_user_session);
		pTheaterView.removeFilters(p_user_session);
	}

	public static long lastModifiedKey(pMediaLibrary p_library, pHTTPMessage_Request p_request, pHTTPUserSession p_session, Object p_object)

	{
		// The result is the latest of all the times gathered here. For example, library 1,000,
		// object 1,500 and user 1,200 give 1,500.
		long i_r = p_library.lastModified();
		if ((p_object instanceof pHasLastModified)) {
			i_r = pDefaultHasLastModified.maxLastModified(i_r, (pHasLastModified) p_object);
		}
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_session.getRegisteredUser());
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterDeny(p_session.getUsername()));
		i_r = pDefaultHasLastModified.maxLastModified(i_r, p_library.getFilterAllow(p_session.getUsername()));
		if ((p_object instanceof pMediaLibrary.pMediaDocumentGroup)) {
			// The cross-links are paired as follows. A pictures model is checked against the
			// movies actor group of the same name when movie actors are listed. A books author is
			// checked against pictures authors, and a pictures author against books authors. A
			// movies actor is checked against pictures models. Each pairing applies only when the
			// other section's listing is enabled.
			if (((p_object instanceof pPictures_Model)) && (pMediaLibraryUtil.listMoviesActorsEnabled(p_library))) {
				Object i_artist_name = ((pMediaLibrary.pMediaDocumentGroup) p_object).getValue("metadata.model");
				// The model name is turned into a string with null as the fallback and used as the
				// key of the actor group.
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
		// Returns true only for the continue-watching, recently-played and top-rated playlists;
		// every other group gives false.
		if ((!(p_group instanceof pPlaylists_Playlist_ContinueWatching)) && (!(p_group instanceof pPlaylists_Playlist_RecentlyPlayed)) && (!(p_group instanceof pPlaylists_Playlist_TopRated)))
			return false;
		return true;
	}

}
