/*
 * Serves a media library over HTTP. Static helpers in the base handler pull library, list and
 * object IDs out of URL paths and build JSON and error responses. The image handler swaps a
 * requested file for a pre-scaled or "c" variant before handing it to the file server. The play
 * handler maps play URLs onto a per-user play-session handler. Play-session lists are stored as
 * values in each user session, so onCreateUserSession must run before the getSession lookups can
 * find them, and onDeleteUserSession disposes them.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	private static pHTTPServerObject m_server;

	/**
	 * Shared by the play handler and the static session lookups to map a request to its user
	 * session and to find the play-session user handler.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	//////////////////////////////////////////////////////////////////////////////////////////

	abstract static class pHTTPRequest_Handler extends pAbstractHTTPRequestHandler implements pObject.pCanDispose {
		private static final String SESSION_NAME_CACHE;

		/**
		 * Holds the session's user write lock for the whole teardown. Without it, a concurrent
		 * request could read the cache while it is cleared, or re-register it while it is
		 * unregistered.
		 */
		public static void deleteUserSession(pHTTPMessage_Request p_request, pHTTPUserSession p_session) {
			ReentrantReadWriteLock i_lock = p_session.getUserLock();
			try {
				i_lock.writeLock().lock();

				// A session without a cache is left untouched, so calling this twice does nothing
				// the second time.
				pObjectCache i_cache = (pObjectCache)p_session.getValue(SESSION_NAME_CACHE);
				if (i_cache != null) {
					i_cache.clear();
					p_session.putValue(SESSION_NAME_CACHE, null);
					// The runtime list name is the fixed prefix plus the cache ID. It must match
					// the name the cache was registered under, or the entry stays behind in the
					// manager view.
					pDefaultManagerView.removeRuntimeList(m_server.getManagerView(), "user.session.page.cache.".concat(i_cache.getID()), i_cache);
				}
			}
			finally {
				i_lock.writeLock().unlock();
			}
		}

		/**
		 * p_url_prefix is used only for the startsWith check; tokens are counted from the start of
		 * the whole URL. Any URL ending in '/' yields null.
		 */
		public static String getListIDFromURL(String p_url_prefix, String p_url) {
			// returns the third path segment; a fourth one must follow and the URL must not end with '/'
			if (!p_url.startsWith(p_url_prefix)) return null;
			if (p_url.charAt(p_url.length() - 1) == '/') return null;

			// One-element cursor that nextToken advances, so each call continues where the
			// previous one stopped.
			int i_data[] = new int[1];

			//p_url_prefix
			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

			// This token and the one before it are skipped. The next token is the candidate
			// result.
			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
			String i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
			if (i_result == null) return null;

			// A further token must exist after the result, otherwise null is returned even though
			// an ID was found.
			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
			return i_result;
		}

		/**
		 * Same walk as getListIDFromURL, but one token further. Nothing is required after the
		 * returned token.
		 */
		public static String getObjectIDFromURL(String p_url_prefix, String p_url) {
			// returns the fourth path segment; the URL must not end with '/'
			if (!p_url.startsWith(p_url_prefix)) return null;
			if (p_url.charAt(p_url.length() - 1) == '/') return null;

			int i_data[] = new int[1];

			//p_url_prefix
			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

			// Three tokens are skipped here and on the neighbouring calls before the one that is
			// returned.
			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;

			if (pStringTokenizer.nextToken(p_url, '/', i_data) == null) return null;
			String i_result = pStringTokenizer.nextToken(p_url, '/', i_data);
			if (i_result == null) return null;

			return i_result;
		}

		/**
		 * Returns the token after the prefix token, and only if at least one more token follows. A
		 * path that is just the prefix plus an ID gives null.
		 */
		public static String getLibraryIDFromURL(pURIAndQueryParameters p_uri) {
			// URL: /rose/<sid>/...
			String i_path = p_uri.getPath();
			// Only paths under "/rose/" are considered; anything else yields null before
			// tokenizing.
			if (!i_path.startsWith("/rose/")) return null;

			int i_data[] = new int[1];

			//prefix
			if (pStringTokenizer.nextToken(i_path, '/', i_data) == null) return null;

			//SID
			String i_result = pStringTokenizer.nextToken(i_path, '/', i_data);
			if (i_result == null) return null;

			// This check enforces that something follows the ID.
			if (pStringTokenizer.nextToken(i_path, '/', i_data) == null) return null;
			return i_result;
		}

		/**
		 * Example: "/artwork/L7/x/abc.jpg" gives "L7". The doubled-slash form is checked first, so
		 * "//artwork/L7/..." also gives "L7". With no '/' after the list ID the result is null.
		 */
		public static String getListIDFromArtworkURL(String p_url) {
			// URL: /artwork/<list-id>/...
			if (p_url.startsWith("//artwork/")) {
				int i_pos = p_url.indexOf('/', "//artwork/".length());
				if (i_pos > 0) {
					return p_url.substring("//artwork/".length(), i_pos);
				}
			}

			// Reached when the doubled-slash form did not match or had no closing '/'.
			if (p_url.startsWith("/artwork/")) {
				int i_pos = p_url.indexOf('/', "/artwork/".length());
				if (i_pos > 0) {
					return p_url.substring("/artwork/".length(), i_pos);
				}
			}

			return null;
		}

		/**
		 * Same as the one-argument version, but matches the prefixes at p_start instead of at 0.
		 * The search for the closing '/' starts just past the prefix; p_end is not consulted.
		 */
		public static String getListIDFromArtworkURL(String p_url, int p_start, int p_end) {
			// URL: /artwork/<list-id>/...
			int i_len1 = "//artwork/".length();
			// regionMatches returns false when fewer than i_len1 characters remain after p_start,
			// so short paths fall through without an exception.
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

		/**
		 * Takes the text between the last '/' and the last '.' of the whole URL. Example:
		 * "/artwork/L7/abc.jpg" gives "abc". A URL with no '.' yields null.
		 */
		public static String getObjectIDFromArtworkURL(String p_url) {
			// URL: /artwork/{.*}/<object-id>.<ext>
			if (!p_url.startsWith("//artwork/") && !p_url.startsWith("/artwork/")) return null;

			int i_pos = p_url.lastIndexOf('/');
			if (i_pos > 0) {
				int i_ext = p_url.lastIndexOf('.');
				if (i_ext > 0) {
					return p_url.substring(i_pos + 1, i_ext);
				}
			}

			return null;
		}

		/**
		 * Only the prefix test uses p_start. The '/' and '.' searches run over the whole string,
		 * as in the one-argument version.
		 */
		public static String getObjectIDFromArtworkURL(String p_url, int p_start) {
			// URL: /artwork/{.*}/<object-id>.<ext>
			if (!(p_url.regionMatches(p_start, "//artwork/", 0, "//artwork/".length())
					|| p_url.regionMatches(p_start, "/artwork/", 0, "/artwork/".length())))
			{
				return null;
			}

			int i_pos = p_url.lastIndexOf('/');
			if (i_pos > 0) {
				int i_ext = p_url.lastIndexOf('.');
				if (i_ext > 0) {
					return p_url.substring(i_pos + 1, i_ext);
				}
			}

			return null;
		}

		/**
		 * Builds a bare 500 with the message as status text and no-cache set.
		 */
		protected static pHTTPMessage_Response return500(pHTTPMessage_Request p_request, String p_message) throws Throwable {
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(500, p_message);
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
			return i_response;
		}

		/**
		 * The body is the empty guarded object "while(1);{}". Only the status code and text vary.
		 */
		public static pHTTPMessage_Response returnJSON(int p_code, String p_status) {
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_code, p_status, "while(1);{}");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "application/json; charset=\"UTF-8\"");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
			return i_response;
		}

		/**
		 * Falls back to the standard 500 status text when the exception has no valid safe text.
		 * Exception detail goes out only through getSafeText.
		 */
		public static pHTTPMessage_Response returnJSON(int p_code, pException ex) {
			String i_text = ex.getSafeText();
			if (!pString.isValid(i_text)) i_text = pHTTPMessage_Response.RESPONSE_500.getStatus();
			pHTTPMessage_Response i_response = new pHTTPMessage_Response(p_code, i_text, "while(1);{}");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(), "application/json; charset=\"UTF-8\"");
			i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
			return i_response;
		}

		/**
		 * Shortcut with no status ID and no last-modified source, so the current time is used.
		 */
		public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request, CharSequence p_json) throws Throwable {
			return returnJSON(p_request, p_json, null, null);
		}

		/**
		 * Text bodies get the "while(1);" prefix, a well-known guard that stops a JSON response
		 * from being run as a script. Null or empty input becomes "while(1);{}". The last-modified
		 * value comes from p_target when given, otherwise from the current time.
		 */
		public static pHTTPMessage_Response returnJSON(pHTTPMessage_Request p_request, CharSequence p_json, String p_statusID, pHasLastModified p_target) throws Throwable {
			pHTTPMessage_Response i_response = null;
			if ((p_json != null) && (p_json.length() >= 1)) {
				if (((Object)p_json) instanceof StringBuilder) {
					// A StringBuilder is prefixed in place, so the caller's builder is changed
					// too. The prefix is added only when it is not already at index 0, which keeps
					// repeated calls from stacking it.
					if (((StringBuilder)p_json).indexOf("while(1);") != 0) {
						((StringBuilder)p_json).insert(0, "while(1);");
					}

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
			// Headers are added only on a 200. Any other code the text handler returns is passed
			// through unchanged.
			if (i_response.getCode() == 200) {
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
			}
			// x-status-id is sent only with a valid ID and a 200, so clients see it only with an
			// actual body.
			if (pString.isValid(p_statusID) && (i_response.getCode() == 200)) {
				i_response.setHeaderValue("x-status-id", p_statusID);
			}
			return i_response;
		}

		/**
		 * Same prefixing and no-cache rule as returnJSON, but always stamped with the current time
		 * and never sending a status ID.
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

		/**
		 * The bytes are sent exactly as the object supplies them in UTF-8, with no "while(1);"
		 * prefix added.
		 */
		public static pHTTPMessage_Response returnUnprotectedJSON(pHTTPMessage_Request p_request, pHasBytes p_json) throws Throwable {
			pHTTPMessage_Response i_response = pHTTPRequestHandler_ByteResponse.handle(p_request, "application/json; charset=\"UTF-8\"", p_json.getBytes(pUseEncoding.CHARSET_UTF_8), System.currentTimeMillis());
			if (i_response.getCode() == 200) {
				i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
			}
			return i_response;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////

	private static class pHTTPRequest_Handler_Images extends pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases {
		/**
		 * Kept so missing-file resolution can look up documents and groups. Cleared in dispose
		 * before the superclass releases its own state.
		 */
		private pMediaLibrary m_data_library;

		/**
		 * Files are served from the library folder under the given URI prefix.
		 */
		public pHTTPRequest_Handler_Images(pMediaLibrary p_library, String p_prefix) {
			super(p_library.getFolder(), p_prefix);
			m_data_library = p_library;
		}

		@Override
		public void dispose() {
			m_data_library = null;
			super.dispose();
		}

		public pMediaLibrary getMediaLibrary() {
			return m_data_library;
		}

		/**
		 * Picks a substitute for the requested file. With positive sw and sh query values it looks
		 * for a pre-scaled thumbnail. If none is found, a sibling "<base>c.jpg" is tried, and
		 * otherwise the original file is served.
		 */
		@Override
		protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File i_file, String i_type) {
			File i_scaled = null;

			String i_sw = p_request.getQueryParameter("sw");
			if (pString.isValid(i_sw)) {
				int i_w = pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1);
				// Scaling is attempted only when both sw and sh parse as positive integers. A
				// missing or non-numeric value parses to -1 and skips the search.
				if (i_w > 0) {
					i_sw = p_request.getQueryParameter("sh");
					int i_h = pString.isValid(i_sw) ? pIntegerUtil.parseInt(i_sw, 0, i_sw.length(), 10, -1) : -1;
					if (i_h > 0) {
						// With srt set, the height becomes max(w, h). Example: sw=300, sh=200
						// searches for sizes that can hold a height of 300.
						boolean i_srt = pHTTPMessage_RequestUtil.getBoolean(p_request, "srt", false);
						if (i_srt) {
							i_h = Math.max(i_w, i_h);
						}

						String i_name = i_file.getName();
						StringBuilder i_basename = new StringBuilder();
						int i_len = 0;

						// every size that fits the requested height is tried; the last existing thumbnail wins
						for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES) {
							// Sizes smaller than the requested height are skipped. Each remaining
							// size overwrites i_scaled when a file exists, so the order of
							// SCALING_SIZES decides the winner.
							if (i_h > i_size.getHeight()) continue;

							i_basename.setLength(0);
							i_basename.append(i_size.getThumbFolderName());

							// The builder now holds the size's thumb folder name followed by the
							// file name without its extension.
							pFilenameUtil.removeExtension(i_basename, i_name);

							i_len = i_basename.length();

							// A base that already ends in 'c' loses it, so both candidate names
							// below start from the same stem. Example: "posterc.png" is tried as
							// "posterc.jpg" and then "poster.jpg".
							if (i_basename.charAt(i_len - 1) == 'c') {
								i_len--;
								i_basename.setLength(i_len);
							}

							i_basename.append("c.jpg");

							// Candidates are resolved against the requested file's own folder, not
							// the library root.
							File i_img = new File(i_file.getParentFile(), i_basename.toString());
							if (i_img.exists()) {
								i_scaled = i_img;
							}
							else {
								// Restores the stem without the 'c' before trying the plain ".jpg"
								// name.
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

			// Fallback when no scaled file was requested or found. "cover.png" becomes
			// "coverc.jpg" in the same folder.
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

			// The superclass serves whichever file was picked, using the type determined for the
			// original request.
			return super.handleImpl_File(p_request, i_scaled != null ? i_scaled : i_file, i_type);
		}

		/**
		 * Called for a file that does not exist. Tries the sibling "<base>c.jpg" first. Otherwise
		 * it parses the artwork path after the URI prefix and asks the library to resolve a
		 * thumbnail for the document, then for the group. If every attempt fails, the original
		 * file is returned.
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

			// Prefix length is where the artwork path begins inside the request path.
			int p_start = this.getURIPrefix().length();
			String i_path = p_request.getPath();
			String i_listid = pHTTPRequest_Handler.getListIDFromArtworkURL(i_path, p_start, i_path.length());
			if (pString.isValid(i_listid)) {
				String i_objid = pHTTPRequest_Handler.getObjectIDFromArtworkURL(i_path, p_start);
				if (pString.isValid(i_objid)) {
					// Documents are tried before groups with the same list and object IDs. A group
					// is consulted only when the document is absent or yields no thumbnail.
					pMediaLibrary.pMediaDocument i_doc = this.getMediaLibrary().getMediaDocumentByID(i_listid, i_objid);
					if (i_doc != null) {
						File i_resolved = getMediaLibrary().resolveMissingThumbnail(i_doc);
						if (i_resolved != null) return i_resolved;
					}

					pMediaLibrary.pMediaDocumentGroup i_group = this.getMediaLibrary().getMediaDocumentGroupByID(i_listid, i_objid);
					if (i_group != null) {
						File i_resolved = this.getMediaLibrary().resolveMissingThumbnail(i_group);
						if (i_resolved != null) return i_resolved;
					}
				}
			}

			// The unchanged file is returned so the caller handles it as it would any missing
			// file.
			return i_file;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {
		////////////////////////////////////////////////////////////////////////////////////

		public static interface pPlaySession extends pHasID, pListUtil.pListIterator<File>, pHasLastModified {
			/**
			 * One playback session: an ID, a list of files to iterate, per-type transcoders, an
			 * attached request handler and alternate sub-sessions per index. check and isValid let
			 * callers test it before use.
			 */
			String getMediaLibraryID();
			void check();
			boolean isValid();

			void setID(String p_id);
			String getURL();
			String getEndedURL();
			String getUpdateURL();

			File getFirstFile();

			pMediaLibrary.pMediaDocument getDocument(int p_index);
			pPlaySession getSubSession(int p_index);
			pMediaLibrary.pMediaDocument getFirstMediaDocument();
			pMediaLibrary.pMediaDocumentGroup getGroup();

			/**
			 * Called with the owning list when the session is taken out of it.
			 */
			void onremove(pPlaySessionList p_list);

			boolean firstOnly();

			/**
			 * Transcoders are stored per type string together with an ID.
			 */
			pMediaTranscoder getMediaTranscoder(String p_type);
			void setMediaTranscoder(String p_type, String p_id, pMediaTranscoder p_transcoder);

			void setHandler(pHTTPRequestHandler p_handler);
			pHTTPRequestHandler getHandler();

			pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int p_index);
		}

		////////////////////////////////////////////////////////////////////////////////////

		public static final int MODE_DEFAULT = 0;
		/**
		 * Playback mode values, numbered consecutively from 0.
		 */
		public static final int MODE_LOCAL = 1;
		public static final int MODE_FILE = 2;
		public static final int MODE_IOS = 3;
		public static final int MODE_WEB = 4;

		/**
		 * A playback session ID can arrive in this header; getPlayID also accepts the "playid"
		 * query parameter.
		 */
		public static final String X_PLAYBACK_SESSION_ID = "x-playback-session-id";
		/**
		 * Play-specific query parameter names kept together in one list.
		 */
		public static final String PLAY_QUERY_PARAMETERS[] = new String[] {"vlcurl", "mode", "transcode", "autoscale"};

		////////////////////////////////////////////////////////////////////////////////////
		// sdp meta data

		private static final pMediaUtil.METADATA_TYPE m_technical_types[];
		static {
			// Builds the metadata types that count as technical. Three case groups always add
			// their type, one case is always excluded, and every other type is included only when
			// isTechnical reports true.
			ArrayList<pMediaUtil.METADATA_TYPE> i_types = new ArrayList<pMediaUtil.METADATA_TYPE>();
			for (pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues()) {
				// a few types are always taken, one is always left out, the rest only if technical
				switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
					case 19:
					case 20: i_types.add(i_type); break;
					case 21: i_types.add(i_type); break;
					case 32: break;
					case 36: i_types.add(i_type); break;
					case 51:
					case 52: i_types.add(i_type); break;

					// Types not named in the case list fall here and are filtered only by
					// isTechnical.
					default:
						if (i_type.isTechnical()) i_types.add(i_type);
				}
			}
			// An empty shared array seeds toArray, which allocates a correctly sized result.
			m_technical_types = i_types.toArray(pMediaUtil.METADATA_TYPE.OBJECT_EMPTY_ARRAY);
		}

		////////////////////////////////////////////////////////////////////////////////////

		private Pattern m_pattern_path;

		/**
		 * Registers one handler for "<prefix>play/<id>" paths. The ID is the path segment right
		 * after "play/", and any trailing path is allowed.
		 */
		public pHTTPRequest_Handler_Play(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library) {
			super(p_view, p_library);

			// Example: prefix "/lib/" and path "/lib/play/abc/seg1.ts" give group 1 = "abc".
			// "/lib/play/" gives an empty group, which is rejected below.
			m_pattern_path = Pattern.compile(new StringBuilder().append(p_url_prefix).append("play/([^/]*)(/.*){0,1}").toString());

			addHandler(new pHTTPRequestHandler() {
				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
					String i_path = p_request.getPath();
					// Requests outside this handler's prefix return null so other handlers can
					// take them.
					if (!i_path.startsWith(pHTTPRequest_Handler_Play.this.getPrefixURI())) return null;
					// ... the uri should be filtered, not checked here!

					String i_id = null;

					Matcher i_matcher = m_pattern_path.matcher(i_path);
					if (i_matcher.matches()) {
						if (i_matcher.groupCount() >= 1) {
							i_id = i_matcher.group(1);
						}
					}
					// Paths that do not match, or match with an empty ID, are declined with null
					// instead of an error.
					if (!pString.isValid(i_id)) return null;

					// Per-request handler carrying the ID as an argument. It needs a user session
					// (401 otherwise) and the registered play-session user handler (500
					// otherwise). It then delegates to the handler that one returns for the
					// request.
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

								// The ID is read through the play-session user handler, not
								// through this handler's own argument. A missing value declines
								// the request with null.
								String i_id = i_user_session.getArgument(p_request, "id");
								if (!pString.isValid(i_id)) return null;
								// ... the id should be filtered, not checked here!

								pHTTPRequestHandler i_handler = i_user_session.getHandler(p_request);
								// A 500 here means no play-session handler matched the request's
								// ID.
								if (i_handler == null) {
									return return500(p_request, "no handler for play session with id '" + i_id + "'");
								}

								return i_handler.handle(p_request);
							}
							catch (Throwable ex2) {
								// Any exception during lookup or delegation is logged and turned
								// into the generic 500 below, so it is not propagated to the
								// server.
								logServerException("pHTTPRequest_Handler_Play", ex2);
							}

							return return500(p_request, "while handling play session");
						}
					};
					// Set before handle, since handle reads the "id" argument.
					i_handler.setArgument("id", i_id);

					return i_handler.handle(p_request);
				}
			});
		}

		////////////////////////////////////////////////////////////////////////////////
		// user session

		private static final String PNAME_USER_SESSION_SESSIONS = "sessions.play";

		/**
		 * Returns null when the user session has no play list stored, or when the stored value is
		 * some other type.
		 */
		public static pPlaySessionList getSessionList(pHTTPUserSession p_user_session) {
			Object i_play_sessions = p_user_session.getValue(PNAME_USER_SESSION_SESSIONS);
			return i_play_sessions instanceof pPlaySessionList ? (pPlaySessionList)i_play_sessions : null;
		}

		/**
		 * Must run when a user session is created. Without it, every getSession lookup returns
		 * null.
		 */
		public static void onCreateUserSession(pHTTPUserSession p_user_session) {
			p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, new pPlaySessionList());
		}

		/**
		 * Removes the list by storing null, then disposes the value handed back when it supports
		 * disposal.
		 */
		public static void onDeleteUserSession(pHTTPUserSession p_user_session) {
			Object i_play_sessions = p_user_session.putValue(PNAME_USER_SESSION_SESSIONS, null);
			if (i_play_sessions instanceof pObject.pCanDispose) {
				((pObject.pCanDispose)i_play_sessions).dispose();
			}
		}

		/**
		 * Finds the play session for a media document in the user's list. Returns null when the
		 * user has no list.
		 */
		public static pPlaySession getSession(pHTTPUserSession p_session_user, pMediaLibrary.pMediaDocument p_doc) {
			pPlaySessionList i_play_sessions = getSessionList(p_session_user);
			return i_play_sessions != null ? i_play_sessions.get(p_doc) : null;
		}

		/**
		 * Takes the session ID from the playback header or the "playid" query parameter, chosen by
		 * pString.selectValid.
		 */
		private static String getPlayID(pHTTPMessage_Request p_request) {
			return pString.selectValid(p_request.getHeaderValue(X_PLAYBACK_SESSION_ID), p_request.getQueryParameter("playid"));
		}

		/**
		 * Resolves the user session from the request through the shared session handler, then
		 * looks the play session up by ID.
		 */
		public static pPlaySession getSession(pHTTPMessage_Request p_request, String p_id) {
			pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
			pPlaySessionList i_play_sessions = getSessionList(i_session_user);
			return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
		}

		/**
		 * Same lookup by ID when the caller already holds the user session.
		 */
		public static pPlaySession getSession(pHTTPUserSession p_session_user, String p_id) {
			pPlaySessionList i_play_sessions = getSessionList(p_session_user);
			return i_play_sessions != null ? i_play_sessions.get(p_id, null) : null;
		}
	}
}
