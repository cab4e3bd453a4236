/*
 * Serves the web side of a media library server: a server-page handler takes API calls, either
 * from the action query parameter or from a bare parameter named after an action, and runs them
 * through a static table of stateless action objects after admin-role and auth checks; requests
 * that match no action get the server HTML page. A second handler applies POSTed properties to a
 * registered user. All handlers share the static session manager m_data_server_handler_session,
 * which must be assigned before any request arrives. They also share the version fields and the
 * library map used to build the page.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ResourceResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
	/**
	 * Running version, put into the page as VERSION and compared with VERSION_NEW to derive
	 * VERSION_UPG.
	 */
	private static String VERSION;
	
	/**
	 * Properties a user may set on an account, grouped as rows of a nested array; "fullname" is
	 * stored under "display.name", and "password" is skipped when the user's changepwd.enabled
	 * value converts to false (missing counts as true).
	 */
	final private static String[][] MUTABLE_PROPERTIES_USER = new String[][] { { "preferredLanguages", "preferOriginalVersions", "fullname", "password", "showRecommendations" } };
	
	/**
	 * Only its key list is used here, passed to the server page view as the list of libraries.
	 */
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries = new pSmallHashMap_IntValues();
	
	/**
	 * Shared session and user manager used by every handler and action for sessions, registered
	 * users and session deletion.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	
	/**
	 * Its "new" property is published to the page as VERSION_NEW.
	 */
	private static pProperties m_props_version;
	
	/**
	 * Version offered for upgrade; while null, VERSION_UPG is always false.
	 */
	private static String VERSION_NEW;

	/**
	 * File resources whose string variables are resolved from the resource properties.
	 */
	private static class pHTTPRequest_Handler_TextFileResources extends pHTTPRequestHandler_FileResponse_Resource_Files {
		private pStringResolver_Properties m_data_resolver;
		
		/**
		 * Each instance loads the en_us resources.properties itself, and escaping is turned off so
		 * resolved values are inserted without escaping.
		 */
		public pHTTPRequest_Handler_TextFileResources (File p_file, String p_uri_prefix) {
			super(p_file, p_uri_prefix);
			
			pProperties i_resources = pTheaterView.getProperties("en_us", "include/resources.properties");
			m_data_resolver = new pStringResolver_Properties(i_resources);
			m_data_resolver.setEscape(false);
		}
	} // pHTTPRequest_Handler_TextFileResources

	private static class pHTTPRequest_Handler_TextResources extends pHTTPRequestHandler_ResourceResponse {
		private pStringResolver_Properties m_data_resolver;
		
		/**
		 * Same resolver setup as the file-based variant, but resources are served relative to
		 * p_class instead of from a folder.
		 */
		public pHTTPRequest_Handler_TextResources (String p_uri_prefix, Class<?> p_class) {
			super(p_uri_prefix, p_class);
			
			pProperties i_resources = pTheaterView.getProperties("en_us", "include/resources.properties");
			m_data_resolver = new pStringResolver_Properties(i_resources);
			m_data_resolver.setEscape(false);
		}
	} // pHTTPRequest_Handler_TextResources

	/**
	 * Handler for the server administration page and its API; handleImpl picks one action from
	 * m_actions or renders the page.
	 */
	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		/**
		 * One instance per command is stored in the static m_actions map and reused by every
		 * request, so subclasses must keep no per-request state in fields.
		 */
		private static abstract class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action () {
			}
			
			/**
			 * @param p_viewer This HTTP viewer.
			 */
			public abstract pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		} // pHTTPRequest_Handler_Action
		
		private static class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetSession () {
			}
			
			@Override
			public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// get-session is the one action handleImpl runs without checkAuth, so this is how
				// a client obtains its session id, returned together with the request's cache
				// value.
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request, null);
				
				// The builder is seeded with a fixed prefix string, so clients must remove it
				// before parsing the returned text as JSON.
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				i_result.addMember("id", i_session.getID());
				
				i_result.addMember("cache", pHTTPRequest_Handler.getCache(p_request));
				
				return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());
			}
		} // pHTTPRequest_Handler_Action_GetSession
		
		private static class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_DeleteSession () {
			}
			
			@Override
			public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Only DELETE is accepted; any other method gets the 405 response.
				if (!p_request.getMethod().equals("DELETE"))
					return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
				
				String i_id = p_request.getQueryParameter("id");
				// A missing id still answers with status 200 and the error only in the body, so
				// clients must read the text to detect failure.
				if (!pString.isValid(i_id))
					return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				m_data_server_handler_session.deleteSessionByID(p_request, i_id);
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		} // pHTTPRequest_Handler_Action_DeleteSession
		
		private static class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_ClearCache () {
			}
			
			@Override
			public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// Both checks return null on success and otherwise the response to send, so auth
				// is checked before the admin role.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply != null)
					return i_reply;
				
				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
				
				// Clears the cache of the HTTP server that owns this request's connection.
				p_request.getHTTPServerConnection().getHTTPServer().clearCache();
				
				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}
		} // pHTTPRequest_Handler_Action_ClearCache
		
		private static class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_Shutdown () {
			}
			
			@Override
			public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				// No own checks here; shutdown relies on handleImpl's admin and auth checks and
				// passes the session's username along.
				pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());
				
				return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
			}
		} // pHTTPRequest_Handler_Action_Shutdown
		
		/**
		 * Template for read-only actions: a subclass supplies the object, its JSON string is
		 * returned, and a null object yields the JSON 404 response.
		 */
		private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action_GetObject () {
			}
			
			/**
			 * @return Specific object whose state is to be returned to the client.
			 */
			abstract protected pString.pHasJSONString getObject ();
			
			@Override
			public pHTTPMessage_Response handle (pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
				pString.pHasJSONString i_object = getObject();
				if (i_object != null)
					return pHTTPRequest_Handler_Server.returnJSON(p_request, i_object.toJSONString());					

				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		} // pHTTPRequest_Handler_Action_GetObject
		

		/**
		 * Registers a catch-all file resource handler whose responses are always marked cacheable.
		 */
		public pHTTPRequest_Handler_Server (pMediaLibraryHTTPViewer p_viewer) {
			super(p_viewer, null);
			
			addHandler(new pFileResources(".*") {
				@Override
				protected boolean isCacheable (pHTTPMessage_Request p_request) {
					return true;
				}
			});
		}
		
		/**
		 * Maps HTTP API commands to specific actions.
		 */
		private static HashMap<String, pHTTPRequest_Handler_Action> m_actions;
		
		/**
		 * Folder under the configuration folder that selects the URL file cache instance reported
		 * by get-archive-cache.
		 */
		private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");
		
		static {
			// Each key works both as a value of the action parameter and as a bare query parameter
			// name, as handleImpl checks both forms.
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
			// The anonymous subclasses below only choose which object's JSON to return; the static
			// and non-static transcoder managers are distinct instances with separate commands.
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
			// Reuses the remove logic but points it at the static transcoder manager instead of
			// the default one.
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
		
		/**
		 * Order of checks: the create-user shortcut, then the admin role, then dispatch by the
		 * action value, then by bare parameter name, and only if none matched is the server page
		 * rendered.
		 */
		@Override
		public pHTTPMessage_Response handleImpl (pHTTPMessage_Request p_request) throws Throwable {
			pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
			// With at most two registered users, for example a fresh install with one admin,
			// create-user goes straight to its action before any admin or auth check.
			if ((i_users.size() <= 2) && p_request.queryParameterEquals("action", null, "create-user")) // create-user is allowed without further checks while hardly any users are registered.
				return m_actions.get("create-user").handle(p_request, m_data_view);
			
			// The admin role check is skipped only when the get-user parameter matches
			// queryParameterEquals with a null default and an empty value; every other request
			// needs the admin role.
			if (!p_request.queryParameterEquals("get-user", null, "")) {
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
					return i_reply;
			}
			
			String i_paction = p_request.getQueryParameter("action");
			// "play" is never looked up as an action here, so it falls through to the
			// bare-parameter scan and the page.
			if (pString.isValid(i_paction) && !i_paction.equals("play")) {
				pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction); 
				if (i_action != null) {
					// Every action except get-session must also pass checkAuth before it runs.
					if (!i_paction.equals("get-session")) { // no authentication necessary for this action.
						pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
						if (i_reply != null)
							return i_reply;
					}
					
					return i_action.handle(p_request, m_data_view);
				}
			}
			
			// Handles the form "?clear-cache" with no action parameter; if several action names
			// are present, the first key in HashMap iteration order wins, and that order is
			// unspecified.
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

			// No action matched, so the server page is built for the current session.
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			
			// The variables list is appended to in place through an ArrayList cast, so
			// getVariables must return an ArrayList or the cast throws.
			List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);
			
			Map i_vars = new HashMap(5);
	        i_vars.put("server-page", true);
			i_vars.put("VERSION", VERSION);
			// True only when a new version is known and differs; for example VERSION "1.0" with
			// VERSION_NEW "1.1" gives true, and a null VERSION_NEW gives false.
			i_vars.put("VERSION_UPG", VERSION_NEW != null && !VERSION_NEW.equals(VERSION));
			i_vars.put("VERSION_NEW", m_props_version.getProperty("new"));
			i_vars.put("OS_WINDOWS", pRuntime.isWindows());
		
	        ((ArrayList)i_varss).add(i_vars);
			
			// Renders the "server" view with the library names and the variable maps, the last of
			// which holds the server-page values set above.
			Object i_view = m_data_view.getTheaterHTMLView().createXmlView(p_request, i_session, null, m_server_libraries.keyList(), "server", i_varss);

			// The HTML text goes through the no-cache internal handler first and then through this
			// handler's own response handlers.
			return handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0L)));
		}
	} // pHTTPRequest_Handler_Server

	/**
	 * Inner, not static, because its response handler uses the enclosing viewer's
	 * getTheaterHTMLView and getMediaLibrary.
	 */
	private class pHTTPRequest_Handler_UpdateUser extends pAbstractHTTPRequestHandler {
		public pHTTPRequest_Handler_UpdateUser () {
			// Whenever the framework has a folder.monitor value, any response passing through is
			// replaced by a 200 response carrying the view.purchase.xml page in UTF-8.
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
			
			// Sets the shared Vary header value on every 200 response from this handler.
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);				
		}
		
		@Override
		public pHTTPMessage_Response handle (pHTTPMessage_Request p_request) throws Throwable {
			// Only POST is accepted; checkPostMethod returns the rejection response otherwise.
			pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
			if (i_reply != null)
				return i_reply;
			
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			// A request without a session, without a registered user, or without a user parameter
			// gets null rather than an error response.
			if (i_session == null)
				return null;
			
			if (i_session.getRegisteredUser() == null) // not a registered user
				return null;
			
			String i_user = p_request.getQueryParameter("user");
			if (i_user == null)
				return null;
			
			// The literal strings "null" and "undefined" select the caller's own account; any
			// other value is looked up by user name.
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
			// Prefix passed with every putValue call, shaped like ": User <full name> (<name>) ".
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
								// Changing a property that pString.equals finds among
								// pParentalControls.PROP_NAMES means the user's sessions are
								// deleted after the loop, so the user must connect again.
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
				
				// Only messages about an invalid fullname are passed to the client verbatim; every
				// other failure gets the generic text.
				if (ex.getMessage().toLowerCase().indexOf("invalid fullname") >= 0)
					return new pHTTPMessage_Response(422, "Error: " + ex.getMessage());
				
				return new pHTTPMessage_Response(422, "Error: Missing or invalid parameter");
			}
			
			// A success response is built from a null JSON value and then goes through the
			// response handlers, so the purchase page can still replace it.
			return handle(p_request, pHTTPRequest_Handler.returnJSON(p_request, null));
		} // handle
	} // pHTTPRequest_Handler_UpdateUser

}
