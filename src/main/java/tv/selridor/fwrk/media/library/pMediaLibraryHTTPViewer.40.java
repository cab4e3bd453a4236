/*
 * Serves an HTTP admin view of a media library as a set of named actions, each answering with JSON
 * or a plain error response. Each action class implements one handle method that receives the
 * request, the target library and the viewer. Nearly every action first runs the inherited
 * authentication and admin-role checks and returns their response unchanged when one is produced.
 * The image-setting actions share a validation step that yields either an accepted image URI or
 * the error to send back. Two static maps are shared by all instances: one holds the actions by
 * name, the other holds play handlers per library, which the backdrop action searches to turn a
 * URI into a local file.
 */
package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pURIUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	/**
	 * Static and keyed by library, so it is shared by every viewer instance; the backdrop action
	 * searches all its values, not just those of the current library.
	 */
	private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();

	/**
	 * Dispatches library-administration requests to action objects held in its static action map.
	 */
	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler {
		/**
		 * One stateless action; any state it needs comes through the request, the library and the
		 * viewer passed to handle.
		 */
		private static abstract class pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action() {

			}

			/**
			 * Returns the full response for the request; exceptions propagate to the caller, since
			 * Throwable is declared.
			 */
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
					throws Throwable;
		}

		/**
		 * Actions by name; SetOwners looks up the entry named "set-properties" here and runs it
		 * before changing owners.
		 */
		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<String, pHTTPRequest_Handler_Action>();

		private static class pHTTPRequest_Handler_Action_GetErrors extends pHTTPRequest_Handler_Action {

			public pHTTPRequest_Handler_Action_GetErrors() {

			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
					throws Throwable {
				pHTTPMessage_Response i_reply;

				// Each check returns null to let the request through; a non-null result is the
				// rejection response, returned as-is so later steps never run.
				if ((i_reply = checkAuth(p_request)) != null) return i_reply;
				if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
				pErrorEventHandler i_handler = p_library.getErrorEventHandler();
				// Only an error handler that reports a modification time can use the
				// conditional-request path; otherwise the error list is always rebuilt.
				if (i_handler instanceof pHasLastModified) {
					pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, (pHasLastModified) i_handler, "application/json; charset=\"UTF-8\"");
					// A non-null result from the last-modified helper answers the request by
					// itself, so the JSON body is not built at all.
					if (i_response != null) return i_response;
				}
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("errors");
				// Errors that do not implement pHasJSONString are skipped, so the array may list
				// fewer entries than the handler holds, or none.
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
				// The JSON is assembled by hand, giving {"private":<boolean>,"owners":"<owners
				// text>","users":<array>}.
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

				// Only a POST with a form-encoded body is accepted, because "owners" is read from
				// the body parameters rather than from the query string.
				if (!p_request.getMethod().equals("POST")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return RESPONSE_JSON_404;
				if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return RESPONSE_JSON_404;
				if ((i_reply = checkAuth(p_request)) != null) return i_reply;
				if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
				String i_uri = p_request.getBody_QueryParameter("owners");
				// The properties action runs on the same request before the owners value is
				// stored, and its response is discarded.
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
				// Each count comes from a named string provider rendered against this library and
				// parsed in base 10; a non-numeric string throws NumberFormatException out of
				// handle.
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
				// The counts are nested under a single "count" member, for example
				// "count":{"books":3,"episodes":0,...}.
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
				// A missing id gets a 200 response with a plain-text error, while an id that
				// matches no error gets the JSON 404 below.
				if (!pString.isValid(i_name)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				pErrorEventHandler i_handler = p_library.getErrorEventHandler();
				// remove returns null when no error has this id, which is how an unknown id is
				// detected.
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
				// Rejected names leave the stored library name unchanged.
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
				// n records whether the library's own thumbnail was written, so the comma before
				// the default entry appears only when both exist.
				int n = 0;
				File i_file = p_library.getDefaultThumbnailFile();
				if (i_file.exists()) {
					i_result.append("{\"uri\":\"data:image/jpeg;base64,");
					// The whole file is read into memory and base64-encoded into an inline data
					// URI.
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}");
					++n;
				}
				// The fallback image is taken from the theater view's template folder; it is
				// reported with the URI "default", which the set-artwork action treats as a
				// request to clear the custom thumbnail.
				i_file = new File(p_viewer.getTheaterHTMLView().getTemplateFolder(), "images/music.png");
				if (i_file.exists()) {
					if (n > 0) i_result.append(',');
					i_result.append("{\"uri\":\"default\", \"thumbs\":[{\"uri\":\"data:image/jpeg;base64,");
					i_result.append(Base64.encode(pUnix.readFile(i_file)));
					i_result.append("\"}]}");
				}
				// With neither file present, the response is {"images":[]}.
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
				// Same layout as the artwork list: the library's own backdrop first, then the
				// template wallpaper under the URI "default".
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

				// The checks run in a fixed order: method, content type, authentication, admin
				// role, then the image-uri parameter.
				if (!p_request.getMethod().equals("POST")) return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return RESPONSE_JSON_404;
				if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return RESPONSE_JSON_404;
				if ((i_reply = checkAuth(p_request)) != null) return i_reply;
				if ((i_reply = checkAdminRole(p_request)) != null) return i_reply;
				String i_uri = p_request.getBody_QueryParameter("image-uri");
				if (!pString.isValid(i_uri)) return new pHTTPMessage_Response(200, "Error: Missing image-uri parameter");
				try {
					// "default" is accepted before parsing, so it never has to be a valid URI or
					// pass pImageURIDocument.accept.
					if (i_uri.equals("default")) return i_uri;
					// A URI that parses but is not accepted falls through to the same
					// invalid-parameter error as a parse failure.
					if (pImageURIDocument.accept(new URI(i_uri))) return i_uri;
				} catch (URISyntaxException e) {
					return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
				}
				return new pHTTPMessage_Response(200, "Error: Invalid image-uri parameter");
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
					throws Throwable {

				// Only the subclasses do any work; this base handle answers every request with the
				// JSON 404.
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
				// Anything other than a String is the error response produced by getURI.
				if (!(i_uri instanceof String)) return (pHTTPMessage_Response) i_uri;
				String i_v = null;
				if (((String) i_uri).equals("default")) {
					// Passing null resets the thumbnail; a non-null string from setThumbnail
					// becomes the response body, and null means failure, answered with the JSON
					// 500.
					if ((i_v = p_library.setThumbnail(null)) != null) return new pHTTPMessage_Response(i_v);
					return pHTTPRequest_Handler.RESPONSE_JSON_500;
				}
				// The artwork is fetched into a local file limited to the artwork image type's
				// maximum height; a null file ends in the JSON 500 below.
				File i_file = getArtworkAsFile(p_request, p_library, (String) i_uri, pMediaLibrary.IMAGE_TYPE.ARTWORK.getMaxHeight());
				if (i_file != null) {
					try {
						if ((i_v = p_library.setThumbnail(new pImageURIDocument(i_file.toURI()))) != null) return new pHTTPMessage_Response(i_v);
					} finally {
						// In the finally block a temporary copy is deleted in the background
						// whether or not setThumbnail succeeded; files that are not pTempFile are
						// kept.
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
				// Every registered play handler is tried, in the map's unspecified order, and the
				// first one that resolves the URI to a file wins.
				for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values()) {
					i_file = i_handler_play.getFile(p_request, (String) i_uri);
					if (i_file != null) break;
				}
				// With no local file the string is parsed as a URI directly; getURI already parsed
				// every non-default value, so this new URI cannot throw a syntax error.
				if ((i_v = p_library.setBackdrop(new pImageURIDocument((i_file != null) ? pURIUtil.toURI(i_file) : new URI((String) i_uri)))) != null)
					return new pHTTPMessage_Response(i_v);
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}

		}

	}

}
