/*
 * Serves the server-wide JSON endpoints of the media library web viewer: opening a library folder,
 * listing open and recently used libraries, and reporting users and sessions. Each action subclass
 * answers one request in its handle method and reads shared static state: the m_libraries table of
 * folder nodes, the session handler m_data_server_handler_session that finds the caller and other
 * users, and configuration properties holding folder lists. List actions first pass their data
 * source to pHTTPMessageHeaderUtil.handleLastModified and return its response whenever it gives
 * one. Otherwise they build a JSON reply prefixed with "while(1);", opening and closing arrays and
 * objects in matching order, and send it through returnJSON.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.http.pHTTPUserSessionHandler;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Holds the '|'-separated absolute paths of opened library folders, keyed per server ID. Each
	 * successful open appends to it. The default is a folder under the user's home directory.
	 */
	public static final pConfigProperty	PROP_LIBRARIES_OPEN			= new pConfigProperty("server.(${ID}).libraries.open",new String(new StringBuilder(System.getProperty("user.home")).append("/Music/GMS-Library")),true,false,true,false);
	
	/**
	 * A '|'-separated list of recently used library folders, empty by default. GetLibraries splits
	 * it on '|' to build its "recents" array.
	 */
	public static final pConfigProperty	PROP_LIBRARIES_RECENT		= new pConfigProperty("server.(${ID}).libraries.recent","",true,false,true,false);

	/**
	 * Properties a user may edit, grouped as arrays of arrays so the loops can walk several
	 * groups. GetUser reports each one that has a valid value and shows "password" only as
	 * asterisks.
	 */
	private static final String[][]		MUTABLE_PROPERTIES_USER		= {{"preferredLanguages",
																	    "preferOriginalVersions",
																	    "fullname",
																	    "password",
																	    "showRecommendations"}};
	
	/**
	 * Reported to every user who is shown, but not listed as editable.
	 */
	private static final String[][]		READONLY_PROPERTIES_USER	= {{"changepwd.enabled",
																		"canDownload"}};

	/**
	 * Parental-control names plus session, visibility and role keys, reported only when
	 * checkAdminRole returns null. When unset, the two session-age keys are reported with the
	 * defaults "0" and "true" rather than left out.
	 */
	private static final String[][]		MUTABLE_PROPERTIES_ADMINUSER = {pParentalControls.PROP_NAMES,
																	   {"pHTTPUserSessionHandler.session.age.max",
																		"pHTTPUserSessionHandler.session.age.max.default",
																		"visible",
																		"visible_login",
																		"role.admin",
																		"role.readonly",
																		"changepwd.enabled",
																		"comments",
																		"canDownload"
																		}};

	/**
	 * The JVM's country code, lowercased, or "us" when the property is unset. It is sent as
	 * "country" in every GetUser reply.
	 */
	private static final String VALUE_USER_COUNTRY					= System.getProperty("user.country", "us").toLowerCase();
	
	/**
	 * Maps each library folder to its node. Created with initial capacity 1. OpenLibrary and
	 * GetLibraries read node status inside synchronized blocks on this table. GetLibraries also
	 * uses it as the last-modified source for its reply.
	 */
	private static pDefaultHashtableSimpleList<File,pNode_MediaLibrary>		m_libraries		= new pDefaultHashtableSimpleList<File,pNode_MediaLibrary>(1);
	
	/**
	 * Shared by every action to resolve the calling session, look up users and list sessions, so
	 * it must be assigned before any action runs.
	 */
	static pHTTPRequest_Handler_UserSession					m_data_server_handler_session;

	/**
	 * Used by GetLibraries, through the viewer passed to handle, to build thumbnail URLs, so that
	 * action needs a non-null viewer.
	 */
	private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases	m_data_handler_file_resources;
	
	/**
	 * Prebuilt JSON fragment added as "content_ratings" to a GetUser reply when the request asks
	 * for it.
	 */
	private static final StringBuilder	JSON_CONTENT_RATINGS;
	
	/**
	 * Groups the server actions. The returnJSON helper and RESPONSE_JSON_404 come from
	 * pHTTPRequest_Handler.
	 */
	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
	{
		/**
		 * Stateless base for one server request type. handle receives the request and the viewer
		 * and may throw anything, which is left to its caller.
		 */
		private abstract static class pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action()
			{
			}

			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}

		private static class pHTTPRequest_Handler_Action_OpenLibrary extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_OpenLibrary()
			{
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				// A missing or invalid path gets a 200 reply with a plain-text error, not a JSON
				// error status.
				final String i_path = p_request.getQueryParameter("path");
				if (!pString.isValid(i_path)) return new pHTTPMessage_Response(200, "Error: Missing path parameter");
				
				// The absolute form is what gets logged and stored. A relative path resolves
				// against the process working directory.
				final File i_folder  = new File(i_path);
				final String i_fpath = i_folder.getAbsolutePath();
				
				final pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Opening library: ",i_fpath,"...");

				// A path that does not exist, or is a file, gets the JSON 404 reply before
				// anything is created.
				if (!i_folder.exists() || !i_folder.isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				
				// Check to know whether the viewer already exists or not
				synchronized (m_libraries)
				{
					// If a node for this folder is already starting or running, success is
					// returned without creating a second viewer. A stopped node, or any other
					// status, falls through so that a new viewer is built.
					pNode_MediaLibrary i_node = m_libraries.get(i_folder);
					if (i_node != null)
					{
						switch (((pNode_MediaLibrary)i_node).getStatus())
						{
							case STARTING :
							case RUNNING :
								return pHTTPRequest_Handler_Server.returnJSON(p_request, null);
						}
					}
				}

				// Create library handler and add it to the loaded libraries configuration property.
				new pMediaLibraryHTTPViewer(i_folder);
				
				// Appends the absolute path to the stored open list with '|' as separator. For
				// example, "/a|/b" plus "/c" is expected to give "/a|/b|/c".
				pConfigHandler  i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
				final String    i_libs    = i_handler.getString(PROP_LIBRARIES_OPEN);
				i_handler.setString(PROP_LIBRARIES_OPEN, pStringList.addToList(i_libs, i_fpath, "|"));
				
				if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Opening library: ",i_fpath,"... Done.");

				// Return successful reply.
				return pHTTPRequest_Handler_Server.returnJSON(p_request, null);
			}
		}

		private static class pHTTPRequest_Handler_Action_GetLibraries extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetLibraries()
			{
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				// m_libraries is the freshness source, so the reply only needs rebuilding when the
				// library table has changed.
				pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, m_libraries, "application/json; charset=\"UTF-8\"");
				if (i_response != null) return i_response;
				
				// Build the reply
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				             
				// "libraries": [
				i_result.addArray("libraries");
				
				Object i_obj;
				pNode_MediaLibrary i_node;
				pMediaLibrary i_library;
				// A node with no media library object yet reports only name and state. A loaded
				// one also gets its id and resource URIs rooted at "/rose/<id>/resources/", given
				// to the builder as parts.
				for (Object p_obj : m_libraries.getObjectList())
				{
					i_obj = p_obj;
					i_node = (pNode_MediaLibrary)i_obj;
					i_library = i_node.getMediaLibrary();
					
					i_result.addArrayObject();
					
					if (i_library == null)
					{
						i_result.addMember("name",i_node.getName());
						i_result.addMember("state",i_node.getStatus());
					}
					else
					{
						i_result.addMember("id"         ,i_library.getID());
						i_result.addMember("name"       ,i_node.getName());
						i_result.addMember("thumbnail_uri",new Object[]{"/rose/",i_library.getID(),"/resources/",pTheaterView.getThumbnailHTTPURL(p_viewer.m_data_handler_file_resources, i_library, i_library)});
						i_result.addMember("backdrop_uri" ,new Object[]{"/rose/",i_library.getID(),"/resources/",pTheaterView.getBackdropHTTPURL(i_library, i_library)});
						i_result.addMember("state"      ,i_node.getStatus());
					}
					
					i_result.closeObject();
				}
				
				i_result.closeArray();
				
				// "recents": [ recently opened library folders
				i_result.addArray("recents");
				
				// i_data holds the tokenizer's position state. Entries 1 and 2 are the start and
				// end of the current trimmed entry, as used by substring.
				String   i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT);
				int[]    i_data    = pStringTrimTokenizer.nextSubstringData();
				File     i_folder;
				String   i_recent;
				
				while (pStringTrimTokenizer.nextSubstring(i_recents,'|',i_data))
				{
					i_recent = i_recents.substring(i_data[1], i_data[2]);
					i_folder = new File(i_recent);
					// Entries whose folder has vanished or is no longer a directory are skipped
					// silently but stay in the stored list.
					if (!i_folder.exists() || !i_folder.isDirectory()) continue;
					
					// Skip folders whose library is loaded and not stopped
					if (m_libraries.containsKey(i_folder))
					{
						switch (m_libraries.get(i_folder).getStatus())
						{
							case STOPPED :
								break;
							default :
								continue;
						}
					}
					
					i_result.addArrayObject();
					i_result.addMember("path", i_folder.getAbsolutePath());
					i_result.addMember("type", "folder");

					// The raw stored entry, not the absolute path, is URL-encoded so that the
					// delete request names exactly the string kept in the list.
					i_result.addMember("delete_url", new Object[]{"/server?",
						  						                  "delete-openlibrary-recent",
						  						                  "=&folder=",
						  						                  pURLEncoder.encode(i_recent, pUseEncoding.CHARSET_UTF_8)});
					
					// "library" is added only when a node exists and is not starting or running.
					// It tells whether the folder passes FILE_FILTER_LIBRARY_FOLDER. Folders that
					// were never loaded carry no such member.
					synchronized (m_libraries)
					{
						i_node = m_libraries.get(i_folder);
						if (i_node != null)
						{
							switch (((pNode_MediaLibrary)i_node).getStatus())
							{
								case STARTING :
								case RUNNING :
									break;
								default :
									i_result.addMember("library", pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
									break;
							}
						}
					}
					
					i_result.closeObject();
				}
				
				i_result.closeArray();
				
				return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());
			}
		}
		
		private static class pHTTPRequest_Handler_Action_GetUser extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetUser()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				// "null" or "undefined" select the caller's own user. Any other id is looked up
				// through the session handler.
				final String i_id = p_request.getQueryParameter("id");
				if (!pString.isValid(i_id)) return new pHTTPMessage_Response(200, "Error: Missing or invalid id parameter");
				
				final pHTTPUserSession   i_session = m_data_server_handler_session.getUserSession(p_request);
				final pRegisteredUser    i_user    = (i_id.equals("null") || i_id.equals("undefined") ? i_session.getRegisteredUser() : m_data_server_handler_session.getUser(i_id));
				if (i_user != null)
				{
					// Build the reply
					pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
					String i_prop;
					String i_value;
					
					i_result.addArray("values");
					
					i_result.addArrayValue("name");
					i_result.addArrayValue(i_user.getName());
					
					i_result.addArrayValue("fullname");
					i_result.addArrayValue(i_user.getFullName());
					
					// Properties the user may change, the password masked
					for (String[] p_props : MUTABLE_PROPERTIES_USER)
					{
						for (String p_prop : p_props)
						{
							// Using null as the fallback means absent values fail isValid and the
							// property is omitted rather than sent empty.
							i_value = pString.valueOf(i_user.getValue(p_prop),null);
							if (pString.isValid(i_value))
							{
								i_result.addArrayValue(p_prop);
								i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
							}
						}
					}

					// Keep only notifications profiles beginning with "help-"
					for (int i=0,i_len=p_request.getQueryParameterCount(); i<i_len; i++)
					{
						i_prop = p_request.getQueryParameterName(i);
						if (i_prop.startsWith("help-"))
						{
							i_value = pString.valueOf(i_user.getValue(i_prop),null);
							if (pString.isValid(i_value))
							{
								i_result.addArrayValue(i_prop);
								i_result.addArrayValue(i_value);
							}
						}
					}
					
					
					// Read-only properties
					for (String[] p_props : READONLY_PROPERTIES_USER)
					{
						for (String p_prop : p_props)
						{
							i_value = pString.valueOf(i_user.getValue(p_prop),null);
							if (pString.isValid(i_value))
							{
								i_result.addArrayValue(p_prop);
								i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
							}
						}
					}

					
					// A null result from checkAdminRole is what unlocks the admin flag and the
					// admin-only properties.
					if (pMediaLibraryHTTPViewer.checkAdminRole(p_request) == null)
					{
						i_result.addArrayValue("admin");
						i_result.addArrayValue("true");

						for (String[] p_props : MUTABLE_PROPERTIES_ADMINUSER)
						{
							for (String p_prop : p_props)
							{
								i_value = pString.valueOf(i_user.getValue(p_prop),null);
								if (pString.isValid(i_value))
								{
									i_result.addArrayValue(p_prop);
									i_result.addArrayValue(p_prop.equals("password") ? "******" : i_value);
								}
								else if (p_prop.equals("pHTTPUserSessionHandler.session.age.max"))
								{
									i_result.addArrayValue(p_prop);
									i_result.addArrayValue("0");
								}
								else if (p_prop.equals("pHTTPUserSessionHandler.session.age.max.default"))
								{
									i_result.addArrayValue(p_prop);
									i_result.addArrayValue("true");
								}
							}
						}
					}
					
					i_result.closeArray();
					
					// The "content-ratings" parameter is false unless given, which keeps the
					// ratings fragment out of ordinary replies.
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "content-ratings", false)) i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
					
					i_result.addMember("country",VALUE_USER_COUNTRY);
					
					return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString());

				}
				
				// An id that matches no user gets the JSON 404 reply.
				return RESPONSE_JSON_404;
			}
		}

		private static class pHTTPRequest_Handler_Action_GetUsers extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetUsers()
			{
			}
			
			/**
			 * Writes one user object. "visible" and "role_admin" are written only when true, so a
			 * missing member means false to the client.
			 */
			private void add(pJSONObjectBuilder i_result, pRegisteredUser i_object)
			{
				i_result.addArrayObject();
				i_result.addMember("name",i_object.getName());
				i_result.addMember("fullname",i_object.getFullName());
				if (pBooleanUtil.convert(i_object.getValue("visible"))) i_result.addMember("visible",true);
				if (pBooleanUtil.convert(i_object.getValue("role_admin"))) i_result.addMember("role_admin",true);
				i_result.addMember("icon",i_object.getValue("icon"));
				i_result.addDateMember("last_connection",i_object.getValue(pHTTPUserSessionHandler.USER_PROP_CONNECTION_DATETIME));
				i_result.closeObject();
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
				// The registered user manager is the freshness source, so any change to users
				// forces a fresh list.
				pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, i_manager, "application/json; charset=\"UTF-8\"");
				if (i_response != null) return i_response;
				
				// Build the reply
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				
				i_result.addArray("users");
				
				Object i_object;
				for (Object p_object : i_manager.getRegisteredObjects().getObjectList())
				{
					i_object = p_object;
					// Objects that are not users, and users whose "readonly" value converts to
					// true, are left out of the list.
					if (i_object instanceof pRegisteredUser && !pBooleanUtil.convert(((pRegisteredUser)i_object).getValue("readonly"),false)) add(i_result,(pRegisteredUser)i_object);
				}
				
				// The DLNA directory user is appended only when the "server.ui.show.dlna.settings"
				// system property is true. It skips the readonly filter.
				if (pBooleanUtil.convert(System.getProperty("server.ui.show.dlna.settings"))) add(i_result,pDirectoryService.getUser());
				
				i_result.closeArray();
				
				return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toCharSequence());
			}
		}
		
		private static class pHTTPRequest_Handler_Action_GetSessions extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetSessions()
			{
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pSimpleList i_list = m_data_server_handler_session.getSessions();
				// The session list must also implement pHasLastModified, or this cast throws a
				// ClassCastException.
				pHTTPMessage_Response i_response = pHTTPMessageHeaderUtil.handleLastModified(p_request, (pHasLastModified)i_list, "application/json; charset=\"UTF-8\"");
				if (i_response != null) return i_response;
				
				// Build the reply
				pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
				pHTTPUserSession   i_session;
				Object             i_object;
				Date               i_date;
				
				i_result.addArray("sessions");
				
				for (Object p_object : i_list.getObjectList())
				{
					i_object = p_object;
					if (!(i_object instanceof pHTTPUserSession)) continue;
					
					i_session  = (pHTTPUserSession)i_object;
					// "connection.date" must hold a Date. Sessions without one are left out of the
					// reply.
					i_date     = (Date)i_session.getValue("connection.date");
					if (i_date == null) continue;
					
					i_result.addArrayObject();
					i_result.addMember("id"		 , i_session.getID());
					i_result.addMember("name"	 , i_session.getUsername());
					i_result.addMember("fullname", i_session.getFullName());
					i_result.addDateMember("expires"	 , i_session.getExpirationDate());
					i_result.addDateMember("connected"	 , i_date);
					i_result.addMember("address"		 , i_session.getValue("address"));
					i_result.addMember("user_agent"		 , i_session.getValue("request.user-agent"));
					i_result.addMember("devicetype"		 , i_session.getValue("devicetype"));
					i_result.closeObject();
				}
				
				i_result.closeArray();
				
				return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toCharSequence());
			}
		}
	}
}
