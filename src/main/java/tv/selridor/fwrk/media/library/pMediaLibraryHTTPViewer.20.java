/*
 * Serves a media library's web pages through nested HTTP handlers that all read one static session
 * handler, so that handler must be assigned before any request is served. The user-page handler
 * resolves the caller's session, optionally a named user, gathers template variables and renders
 * the "user" XML view as a no-cache HTML response. The session handler loads persistent user
 * properties, sets up access logging and renders the login page through the first entry of the
 * viewer list, which must therefore hold at least one viewer. The view handler holds cache keys
 * whose last-modified time merges several sources, and action bases that gate work on ownership or
 * the admin role.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pHasFullNameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Handed to the login template under the keys VERSION and VERSION_TEXT.
	 */
	private static String VERSION;
	private static String VERSION_TEXT;

	
	/**
	 * The default is the JVM's user.name system property followed by "'s Media Server"; the login
	 * page reads it through DEFAULT_CONFIG.
	 */
	public static final pConfigProperty PROP_SERVER_NAME= new pConfigProperty("server.(${ID}).name", System.getProperty("user.name").concat("'s Media Server"), true, false, true, false);
	
	/**
	 * Default of 20 sessions, allowed range 1 to Integer.MAX_VALUE; the session handler
	 * constructor passes it to setMaxSize.
	 */
	private final static pConfigIntegerProperty PROP_USER_SESSIONS_MAXSIZE = new pConfigIntegerProperty("server.(${ID}).sessions.maxsize", 20, 1, Integer.MAX_VALUE, true, true, true, false, false);
	
	/**
	 * The value is appended to the absolute conf folder path to open the access log; the maxsize
	 * option is 4 * 1024 * 1024 = 4194304 bytes, with up to 10 files kept.
	 */
	private final static pConfigProperty PROP_LOGFILE_USERS = new pConfigProperty("server.(${ID}).logfile.users", "/logs/pMediaLibraryHTTPViewer-users.log:append=true:roll=true:folder=true:maxsize=" + (4 * 1024 * 1024) + ":maxfiles=10:rollnaming=standard", true, true, true, false, false);
			
	/**
	 * getLoginPage always renders through index 0, so the login page fails with an exception while
	 * this list is empty.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers= new ArrayList<pMediaLibraryHTTPViewer>(1);
	/**
	 * Only its key list is used here, exposed as "libraries" when an admin manages another user's
	 * page.
	 */
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries=new pSmallHashMap_IntValues<pMediaLibrary>();

	private static pConfigHandler DEFAULT_CONFIG=new pConfigHandler(pMediaLibraryHTTPViewer.class);

	/**
	 * Package-visible and static so the nested static handlers and the action classes can look up
	 * sessions and users without a viewer reference.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	private class pHTTPRequest_Handler_User extends pAbstractHTTPRequestHandler
	{
		public pHTTPRequest_Handler_User()
		{
			// The registered response handler replaces the response with a 200 UTF-8 page built
			// from "view.purchase.xml" only when the framework value "folder.monitor" is non-null;
			// otherwise it returns the response it was given unchanged.
			addHandler(new pHTTPResponseHandler()
			{
				// Enabling requests are ignored and isEnabled always answers true, so this handler
				// cannot be switched off.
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
			setHeaderValue(200, pHTTPMessage.LHEADER_NAME_VARY.toString(), pHTTPRequest_Handler.HEADER_VALUE_VARY);
		}
		
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			// With no session the handler returns null rather than a response.
			pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
			
			if(i_session == null)
			{
				return(null);
			}
			
			// The template variable list is later cast to ArrayList so the page variables can be
			// appended, which relies on getVariables returning that concrete type.
			List<? extends Map<CharSequence, Object>> i_varss = pHTTPRequest_Handler_View.getVariables(p_request);

			HashMap<CharSequence, Object> i_vars = new HashMap<CharSequence, Object>();

			// With a "user" parameter, an unknown name yields null, and the admin check runs even
			// when the name is the caller's own; only a different user adds the management flags
			// and library keys.
			String i_user = p_request.getQueryParameter("user");
			
			if(i_user != null)
			{
				pRegisteredUser user = m_data_server_handler_session.getUser(i_user);
				
				if(user == null)
				{
					return(null);
				}
	
				pHTTPMessage_Response i_reply = checkAdminRole(p_request);
				
				if(i_reply != null)
				{
					return(i_reply);
				}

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
				// Without a "user" parameter the page always shows the caller's own session.
				i_vars.put("user", m_data_server_handler_session.getUserSession(p_request));
			}
			
			i_vars.put("user-page", true);

			((ArrayList<HashMap<CharSequence, Object>>)i_varss).add(i_vars);
			
			Object i_view = getTheaterHTMLView().createXmlView(p_request, (pHTTPUserSession) m_data_server_handler_session.getUserSession(p_request), getMediaLibrary(), (pSimpleList) null, "user", i_varss);
			
			// The rendered view becomes a UTF-8 HTML text response, is passed through the shared
			// no-cache handler, and then goes through the inherited two-argument handle.
			return(handle(p_request, pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request, pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_view.toString(), 0))));
		}
	}
	
	static class pHTTPRequest_Handler_UserSession extends pHTTPUserSessionHandler
	{
		private File m_file_backup;
		
		public pHTTPRequest_Handler_UserSession(pMediaLibraryHTTPViewer p_viewer)
		{
			super("0", "Media Library HTTP Viewer: User Sessions");
			
			setMaxSize(p_viewer.getConfigHandler().getInteger(PROP_USER_SESSIONS_MAXSIZE));
			
			setComponentProperties(p_viewer.getComponentProperties());
			setUserProperties(p_viewer.getUserProperties());

			// The backup file sits in a ".backup" folder beside the conf folder, not inside it.
			m_file_backup = new File(pConfigUtil.getConfFolder().getParentFile(), ".backup/gmsdata.cfg");
			
			pRegisteredUserManager i_mgr = this.getRegisteredUserManager();
			
			// The backup file is set before loading, and the loaded options are saved straight
			// back to it, so each construction refreshes the backup.
			pFilePersistentProperties i_props = pFilePersistentProperties.open("tv.selridor.fwrk.media.library.pRegisteredUserManager", i_mgr);
			i_props.setBackupFile(m_file_backup);
			i_props.loadOptions();
			pFilePersistentProperties.saveOptions(i_props, m_file_backup, null);
			
			// The directory-service user and the registered user manager share the same loaded
			// property store as this handler.
			pDirectoryService.getUser().setComponentProperties(p_viewer.getComponentProperties());
			pDirectoryService.getUser().setUserProperties(i_props);
			i_mgr.setUserProperties(i_props);
			
			// The admin password is replaced by a random value
			try
			{
				// The random UUID string is mangled before storing; any exception, including a
				// missing "admin" object, is swallowed so construction continues.
				i_mgr.getRegisteredObject("admin").putValue("password", pConfigPasswordProperty.mangle(pUUIDUtil.toString(UUID.randomUUID())));
			} catch(Exception e) {}
			
			try
			{
				// Level tracing is turned off; if opening the log stream fails, the exception is
				// swallowed and no access trace is installed.
				pTraceImpl i_trace = new pTraceImpl();
				i_trace.setLevelTracing(false);
				
				i_trace.setOutputStream(new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + getConfigHandler().getString(PROP_LOGFILE_USERS)));
				
				getRegisteredUserManager().setTrace_Access(i_trace);
			}
			catch(Exception e) {}
		}
		
		protected boolean userIsLocked(pRegisteredUserManager p_mgr, pRegisteredUser p_user)
		{
			// Missing "visible" values convert to true, so a user counts as locked only when the
			// value converts to false.
			boolean i_locked = pBooleanUtil.convert(p_user.getValue("visible"), true) == false;

			return(i_locked);
		}
		
		protected String getLoginPage(pHTTPMessage_Request p_request, String p_url, boolean i_unauthorised, boolean i_expired, boolean p_locked)
		{
			ArrayList<HashMap<CharSequence, Object>> i_vars = new ArrayList<HashMap<CharSequence, Object>>();
			HashMap<CharSequence, Object> i_varss = new HashMap<CharSequence, Object>();

			String i_host = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_HOST);
			
			// Strips a port, e.g. "media.local:8080" becomes "media.local", which then pairs with
			// the server's secure port as "media.local:8443" when that port is 8443; a host
			// starting with ':' is left as is.
			if(i_host.indexOf(':') > 0)
			{
				i_host = i_host.substring(0, i_host.indexOf(':'));
			}

			i_varss.put("request.user-agent", p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT));
			i_varss.put("request.ssl.host", pStringUtil.concat(i_host, ":", pHTTPServerUtil.getSecurePort(p_request.getHTTPServerConnection().getHTTPServer())));

			i_varss.put("path", p_url);
			i_varss.put("path-urlencoded", pURLEncoder.encode(p_url, pUseEncoding.CHARSET_UTF_8));
			// Every registered user is listed for the login form, sorted ascending by full name.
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
			// Preferred languages are joined into one comma-separated string.
			i_varss.put("preferred_langs", pString.format(pMediaLibraryHTTPViewer.getPreferredLangs(), ","));
			i_varss.put("VERSION", VERSION);
			i_varss.put("VERSION_TEXT", VERSION_TEXT);
			i_varss.put("server.name", DEFAULT_CONFIG.getString(PROP_SERVER_NAME));
			
			i_vars.add(i_varss);

			// Rendered with no session and no library, since the visitor is not yet logged in.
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
			// Removes every session whose name matches the user, not just the current one.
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

			// Falls back to the directory-service user when the manager has no entry under that
			// name.
			if(i_object_user == null && pDirectoryService.getUser().getName().equals(p_username))
			{
				i_object_user = pDirectoryService.getUser();
			}
			return(i_object_user);
		}
	}
	
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		private String m_id;
		private String m_prefix;
		private String m_prefix_withid;
		private pHTTPRequest_Handler_Play m_handler_play;
		
		/**
		 * The last-modified time is the maximum over the key itself, the library, the object if it
		 * tracks modification, the session's user and that user's deny and allow filters, e.g.
		 * library 100, object 250 and allow filter 300 give 300, so a change to any of them
		 * invalidates the cached page.
		 */
		private static class pHTTPCachedObject_Key extends pHTTPCachedObject
		{
			public pHTTPCachedObject_Key(pMediaLibrary p_library, pHTTPMessage_Request p_request, pHTTPUserSession p_session, Object p_object)
			{
				super(p_request, p_object);

				setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library));
	
				if(p_object instanceof pHasLastModified)
				{
					setLasModified(pDefaultHasLastModified.maxLastModified(this, (pHasLastModified) p_object));
				}
				
				setLasModified(pDefaultHasLastModified.maxLastModified(this, p_session.getRegisteredUser()));
				setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterDeny(p_session.getUsername())));
				setLasModified(pDefaultHasLastModified.maxLastModified(this, p_library.getFilterAllow(p_session.getUsername())));
			}
			
			/**
			 * Returns the library itself, the owning library of a library object, or null for
			 * anything else.
			 */
			public pMediaLibrary getMediaLibrary()
			{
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
			/**
			 * Only the library ID is stored; getObject looks it up again in pMediaLibrary.CACHE on
			 * every call, so the key follows whichever instance the cache currently holds.
			 */
			public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
			{
				super(p_request, p_library.getID());
			}

			public Object getObject()
			{
				return(pMediaLibrary.CACHE.getLibraryByID(super.getObject().toString()));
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
			 * After authentication, a document takes precedence over its group: an
			 * access-controlled document or group requires ownership, giving 403 otherwise; a
			 * document without access control, a plain group, or neither falls through to the
			 * admin-role check.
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
			 * The default does nothing and returns null; subclasses override it to perform the
			 * guarded action.
			 */
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return(null);
			}
		}
		
		/**
		 * Base for actions addressed by a document ID, with the resolved document passed alongside
		 * the raw ID.
		 */
		private abstract static class pHTTPRequest_Handler_Action_Document
		{
			public pHTTPRequest_Handler_Action_Document()
			{
			}
			
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pMediaLibrary.pMediaDocument p_document) throws Throwable;
		}
	}
}
