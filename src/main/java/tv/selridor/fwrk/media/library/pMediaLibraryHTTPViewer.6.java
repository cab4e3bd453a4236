/*
 * Serves a media library's HTTP viewer through static helpers that share registries of viewers,
 * play handlers, ready libraries and one user-session handler, so those must be filled before most
 * calls. Requests are gated by checkAdminRole, checkAuth and checkPost, each of which returns null
 * to let the caller go on or a ready error response to send back. Config properties are found by
 * reflection over a class's public fields, then written from form bodies by updateValues or
 * rendered as JSON text by appendValues. Artwork resolution, picture-folder listing, metadata maps
 * and play sessions are built on those shared registries.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigObfuscatedProperty;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * This class provides an HTML server for a media library.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	private static String VERSION_TEXT;

	public final static pConfigProperty PROP_PREFERRED_LANGS = new pConfigProperty("server.(${ID}).langs.preferred", "en", true, true, true, true, true);

	/**
	 * When set to true admin requests are only accepted from the loopback-address (e.g. 127.0.0.1).
	 */
	public final static pConfigBooleanProperty PROP_ADMIN_LOOPBACK_ONLY = new pConfigBooleanProperty("server.(${ID}).admin.loopback.only", false, true, true, true, false, true);
	
	/**
	 * Entry 0 is the viewer whose config handler supplies the admin-loopback and
	 * preferred-language settings; calling get(0) while the list is empty throws
	 * IndexOutOfBoundsException.
	 */
	private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<pMediaLibraryHTTPViewer>(1);
	/**
	 * Looked up by getArtworkAsFile to reach a library's theater view when resolving resource
	 * URLs.
	 */
	private static HashMap<pMediaLibrary, pMediaLibraryHTTPViewer> m_data_viewers = new HashMap<pMediaLibrary, pMediaLibraryHTTPViewer>();
	/**
	 * Only read here, by getPort.
	 */
	private static int m_data_port_nossl;
	
	/**
	 * Returned as the live list by getMediaLibraries and scanned by getMediaLibraryByID.
	 */
	private static ArrayList<pMediaLibrary> m_server_libraries_ready = new ArrayList<pMediaLibrary>(1);
	
	/**
	 * Shared by every auth check and by the user listing; it must be set before any of them runs.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	/**
	 * getArtworkAsFile asks every play handler, in map iteration order, to map a path to a local
	 * file.
	 */
	private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play>();
		
	private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

	/**
	 * Stays null until resetPreferredLangs fills it; replaced as a whole, so readers keep a stable
	 * reference.
	 */
	private static List<String> m_preferred_langs;
	private static final Object m_preferred_langs_lock = new Object();

	public static pHTTPMessage_Response checkAdminRole(pHTTPMessage_Request p_request)
	{
		// With loopback-only admin on, a remote address is refused before the session is even
		// looked up.
		if (m_data_main_viewers.get(0).getConfigHandler().getBoolean(PROP_ADMIN_LOOPBACK_ONLY))
		{
			if (!pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()))
			{
				return pHTTPMessage_Response.RESPONSE_403;
			}
		}
	
		// Needs a session, a registered user and the admin role; the first missing one yields 403.
		pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

		if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
		if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;
		if (!pRegisteredUser.hasAdminRole(i_session.getRegisteredUser())) return pHTTPMessage_Response.RESPONSE_403;

		return null;
	}

	/**
	 * Returns null when the caller is logged in and the x-csrf-token header equals the session's
	 * COOKIE_ID value as a string, or 403 otherwise.
	 */
	public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request)
	{
		pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

		if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
		if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;

		if (!pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) return pHTTPMessage_Response.RESPONSE_403;

		return null;
	}

	/**
	 * Same as the one-argument check, but the CSRF header is compared only when p_check_csrf is
	 * true.
	 */
	public static pHTTPMessage_Response checkAuth(pHTTPMessage_Request p_request, boolean p_check_csrf)
	{
		pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

		if (i_session == null) return pHTTPMessage_Response.RESPONSE_403;
		if (i_session.getRegisteredUser() == null) return pHTTPMessage_Response.RESPONSE_403;

		if (p_check_csrf && !pString.equals(p_request.getHeaderValue("x-csrf-token"), pString.valueOf(i_session.getValue("COOKIE_ID"), null))) return pHTTPMessage_Response.RESPONSE_403;

		return null;
	}

	/**
	 * Returns null only for a POST whose MIME type is application/x-www-form-urlencoded; for
	 * example, multipart/form-data or a missing Content-Type yields the JSON 404.
	 */
	public static pHTTPMessage_Response checkPost(pHTTPMessage_Request p_request)
	{
		pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
		if (i_reply != null)
		{
			return i_reply;
		}

		pHTTPMessageHeaderUtil.pContentType i_content_type = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);

		if (i_content_type == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;

		final String i_mime = i_content_type.getMIMEType();

		if (i_mime == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;

		switch (i_mime)
		{
			case "application/x-www-form-urlencoded":
			break;

			default:
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
		}

		return null;
	}

	/**
	 * Writes each config property declared as a public static field of p_class from the same-named
	 * form-body parameter; properties with no parameter are left as they are.
	 */
	private static void updateValues(pHTTPMessage_Request p_request, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
	{		
		Object i_prop;
		
		Field[] i_fields = p_class.getFields();
		
		if (i_fields == null) return;

		String i_pname;
		String i_pvalue;
		
		for (Field i_field : i_fields)
		{
			// Only fields whose declared type is a config handler property count; get(null) reads
			// them as static fields.
			if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) continue;
			
			try
			{
				i_prop = i_field.get(null);
			}
			catch (IllegalArgumentException ex)
			{
				continue;
			}
			catch (IllegalAccessException ex)
			{
				continue;
			}

			// Parameter name example: an ID resolving to server.x.port becomes server_x_port, with
			// p_remove server_x_ it becomes port, and with p_prefix cfg_ it becomes cfg_port.
			i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');

			if ((p_remove != null) && i_pname.startsWith(p_remove))
			{
				i_pname = i_pname.substring(p_remove.length());
			}
			if (p_prefix != null)
			{
				i_pname = p_prefix + i_pname;
			}

			i_pvalue = p_request.getBody_QueryParameter(i_pname);

			if (i_pvalue == null) continue;

			// The first matching branch wins, so the more specific property types are tested
			// before plain pConfigProperty; text that does not parse falls back to the property's
			// default.
			if (i_prop instanceof pConfigBooleanProperty)
			{
				i_handler.setBoolean((pConfigBooleanProperty) i_prop, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty) i_prop).getDefaultBoolean()));
			}
			else if (i_prop instanceof pConfigIntegerProperty)
			{
				i_handler.setInteger((pConfigIntegerProperty) i_prop, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty) i_prop).getDefaultInteger()));
			}
			else if (i_prop instanceof pConfigLongProperty)
			{
				i_handler.setLong((pConfigLongProperty) i_prop, pLongUtil.convert(i_pvalue, ((pConfigLongProperty) i_prop).getDefaultLong()));
			}
			else if (i_prop instanceof pConfigObfuscatedProperty)
			{
				i_handler.setString((pConfigObfuscatedProperty) i_prop, pConfigObfuscatedProperty.obfuscate(i_pvalue));
			}
			else if (i_prop instanceof pConfigProperty)
			{
				i_handler.setString((pConfigProperty) i_prop, i_pvalue);
			}
		}
	}

	/**
	 * Appends the same properties as updateValues as name,value pairs separated by a comma and
	 * newline, and returns how many pairs it wrote.
	 */
	private static int appendValues(StringBuilder i_result, int p, String p_prefix, String p_remove, Class<?> p_class, pConfigHandler i_handler)
	{
		int n = 0;
		
		Object i_prop;
		
		String i_pname;
		String i_pvalue;

		Field[] i_fields = p_class.getFields();
		
		if (i_fields == null) return n;		
		
		for (Field i_field : i_fields)
		{
			if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType())) continue;
			
			try
			{
				i_prop = i_field.get(null);
			}
			catch (IllegalArgumentException ex)
			{
				continue;
			}
			catch (IllegalAccessException ex)
			{
				continue;
			}
			

			// p counts pairs already in i_result from earlier calls, so a comma is written before
			// every pair but the very first; with p 0 and two properties the output is "a",true
			// then a newline and "b",5.
			if ((p > 0) || (n > 0))
			{
				i_result.append(',');
				i_result.append('\n');
			}
			
			i_pname = ((pProperty) i_prop).resolveID(pDefaultHasID.DEFAULT_STAR).replace('.', '_');
			
			if ((p_remove != null) && i_pname.startsWith(p_remove))
			{
				i_pname = i_pname.substring(p_remove.length());
			}
			if (p_prefix != null)
			{
				i_pname = p_prefix + i_pname;
			}
			
			i_result.append('\"');
			i_result.append(i_pname);
			i_result.append('\"');
			// Name and value are joined by a comma, not a colon, so the caller sees a flat list of
			// alternating items.
			i_result.append(',');		
		
			if (i_prop instanceof pConfigBooleanProperty)
			{
				i_result.append(i_handler.getBoolean((pConfigBooleanProperty) i_prop));
			}
			else if (i_prop instanceof pConfigIntegerProperty)
			{
				i_result.append(i_handler.getInteger((pConfigIntegerProperty) i_prop));
			}
			else if (i_prop instanceof pConfigLongProperty)
			{
				i_result.append(i_handler.getLong((pConfigLongProperty) i_prop));
			}
			else if (i_prop instanceof pConfigPasswordProperty)
			{
				i_pvalue = i_handler.getString((pConfigProperty) i_prop);

				if (i_pvalue == null)
				{
					i_result.append("null");
				}
				else if (i_pvalue.equals(((pConfigPasswordProperty) i_prop).getDefaultValue()))
				{
					i_result.append('\"');
					i_result.append('\"');
				}
				else
				{
					i_result.append('\"');
					pJSON.appendJSON(i_result, i_pvalue);
					i_result.append('\"');
				}
			}
			else if (i_prop instanceof pConfigObfuscatedProperty)
			{
				i_pvalue = i_handler.getString((pConfigObfuscatedProperty) i_prop);

				if (i_pvalue == null)
				{
					i_result.append("null");
				}
				else if (i_pvalue.equals(((pConfigObfuscatedProperty) i_prop).getDefaultValue()))
				{
					i_result.append('\"');
					i_result.append('\"');
				}
				else
				{
					i_result.append('\"');
					pJSON.appendJSON(i_result, i_pvalue);
					i_result.append('\"');
				}
			}
			else if (i_prop instanceof pConfigProperty)
			{
				i_pvalue = i_handler.getString((pConfigProperty) i_prop);

				if (i_pvalue == null)
				{
					i_result.append("null");
				}
				else
				{
					i_result.append('\"');
					pJSON.appendJSON(i_result, i_pvalue);
					i_result.append('\"');
				}
			}
			
			++n;
		}

		return n;
	}

	/**
	 * Whether p_url may be fetched for a user without administration rights: http or https to
	 * addresses outside this machine and its local networks.
	 */
	private static boolean isPublic(URL p_url)
	{
		if (!pString.equals(p_url.getProtocol(), "http") && !pString.equals(p_url.getProtocol(), "https"))
			return false;
		try
		{
			// Every address the host resolves to must pass, so one private address is enough to
			// refuse the URL.
			for (InetAddress i_address : InetAddress.getAllByName(p_url.getHost()))
				if (i_address.isAnyLocalAddress() || i_address.isLoopbackAddress() || i_address.isSiteLocalAddress() || i_address.isLinkLocalAddress()
						|| i_address.isMulticastAddress() || (i_address instanceof Inet6Address && (i_address.getAddress()[0] & 0xfe) == 0xfc))
					return false;
		}
		catch (UnknownHostException ex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Resolves an artwork URI to a temp image no larger than p_max_size by trying, in order, files
	 * known to the play handlers, the library's theater resource files, and finally the URI
	 * itself.
	 */
	private static pTempFile getArtworkAsFile(pHTTPMessage_Request p_request, pMediaLibrary p_library, String p_uri, int p_max_size)
	{
		final String i_path = new pURIAndQueryParameters(p_uri).getPath();

		File i_file = null;

		for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values())
		{
			if ((i_file = i_handler_play.getFile(p_request, i_path)) != null) break;
		}

		if ((i_file == null) && (p_library != null))
		{			
			int i_pos = i_path.indexOf("/resources/");
			
			// A match at position 0 is skipped, so a path like /lib1/resources/x.png qualifies but
			// /resources/x.png does not.
			if (i_pos > 0)
			{
				pURIAndQueryParameters i_uri = new pURIAndQueryParameters(p_uri);
				
				String i_library_id = pHTTPRequest_Handler.getLibraryIDFromURL(i_uri);
				
				// Resource files are served only when the library ID in the URL names p_library
				// itself.
				if (pString.equals(i_library_id, p_library.getID()))
				{
					pMediaLibraryHTTPViewer i_viewer = m_data_viewers.get(p_library);
					
					if (i_viewer != null)
					{
						pTheaterView i_theater = i_viewer.m_handler_theater_view_html;

						if (i_theater.getResourceFileHandler() != null)
						{
							try
							{
								i_file = i_theater.getResourceFileHandler().getReturnedFile(i_uri);
							}
							catch (Throwable e)
							{
								// A failing resource lookup is only printed; i_file stays null and
								// the remote fallbacks below still run.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		if (i_file != null)
		{
			return pHandler_ObjectImages.imageFiletoFile(i_file, p_max_size);
		}
		
		// without administration rights, only data: images and public addresses are read, redirects included
		if (checkAdminRole(p_request) != null && !p_uri.startsWith("data:"))
		{
			try
			{
				final URL i_url = pURLUtil.create(p_uri);
				final pHttpClient i_client = new pHttpClient("default");
				// isPublic is installed as the client's URL filter, so the host check applies to
				// the download.
				i_client.setURLFilter(pMediaLibraryHTTPViewer::isPublic);
				return pHandler_ObjectImages.imageFiletoFile(i_client.download(i_url, null, null, null, pHttpClient.RELOAD.AUTO).getBody(), p_max_size);
			}
			catch (IOException ex)
			{
				// Any IO failure, including a refused address, yields null rather than an error.
				return null;
			}
		}
		
		// Reached by admins for any URI and by everyone for data: URIs.
		return pHandler_ObjectImages.imageURItoFile(p_uri, p_max_size);
	}

	public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_doc)
	{
		// Looks up the caller's session and hands it on; a fresh play session is then built for
		// p_doc with no group.
		return getPictureFolderContent(p_request, m_data_server_handler_session.getUserSession(p_request), p_doc);
	}

	public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pHTTPUserSession i_session, pMediaLibrary.pMediaDocument p_doc)
	{
		return getPictureFolderContent(p_request, p_doc, getPlaySession(null, p_doc, i_session));
	}

	/**
	 * Returns the file names of the picture folder, sorted; just one entry when a name filter
	 * ("filter_name" or "filter_iname") of p_request matches.
	 */
	public static String[] getPictureFolderContent(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_doc, pHTTPRequest_Handler_Play.pPlaySession i_play_session)
	{
		if (i_play_session == null) return null;
		if (i_play_session.getFirstFile() == null) return null;
		if (!i_play_session.isValid()) return null;

		// The listing comes from the play session's first file.
		String[] i_names = p_doc.listFileNames(i_play_session.getFirstFile());
		
		if (i_names != null)
		{
			if (i_names.length < 1)
			{
				// An empty listing is returned as the shared empty array, before any filter is
				// applied.
				return pString.STRINGS_EMPTY_ARRAY;
			}
			
			// filter_name is checked first and, when valid, decides the result on its own;
			// filter_iname is consulted only without it.
			String i_name = (p_request != null) ? p_request.getQueryParameter("filter_name") : null;
			
			if (pString.isValid(i_name))
			{
				for (String f : i_names)
				{
					if (f.equals(i_name))
					{
						return new String[] { f };
					}
				}

				return pString.STRINGS_EMPTY_ARRAY;
			}

			i_name = (p_request != null) ? p_request.getQueryParameter("filter_iname") : null;
			
			if (pString.isValid(i_name))
			{
				for (String f : i_names)
				{
					if (f.equalsIgnoreCase(i_name))
					{
						return new String[] { f };
					}
				}

				return pString.STRINGS_EMPTY_ARRAY;
			}
			
			switch (i_names.length)
			{
				case 0:
				case 1:
				break;
				
				default:
				{
					// Sorted in place with the file-name comparator; arrays of zero or one name
					// are returned as listed.
					Arrays.sort(i_names, pFilenameUtil.COMPARATOR_FILENAME);
				}
			}
		}
		else
		{
			i_names = pString.STRINGS_EMPTY_ARRAY;
		}
		
		return i_names;
	}

	/**
	 * The admin member is added only for admins, so its absence means false to the client.
	 */
	private static void appendUser(pJSONObjectBuilder i_juser, pRegisteredUser i_user)
	{
		i_juser.addMember("name", i_user.getName());
		i_juser.addMember("fullname", i_user.getFullName());
		
		if (pRegisteredUser.hasAdminRole(i_user)) i_juser.addMember("admin", true);

		i_juser.addMember("description", i_user.getValue("description"));
		i_juser.addMember("icon", i_user.getValue("icon"));
	}

	private static pJSONArrayBuilder getJSONUserArray()
	{
		pJSONArrayBuilder i_result = new pJSONArrayBuilder();
		// One object builder is cleared and refilled for each user instead of creating a new one
		// per entry.
		pJSONObjectBuilder i_juser = new pJSONObjectBuilder();
		
		for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
		{
			pRegisteredUser i_user = (pRegisteredUser) i_obj;

			i_juser.clear();

			appendUser(i_juser, i_user);
			
			i_result.addValue(i_juser);
		}

		i_juser.clear();

		// The directory service's user always closes the array, after all registered users.
		appendUser(i_juser, pDirectoryService.getUser());

		i_result.addValue(i_juser);

		return i_result;
	}

	/**
	 * Returns the shared list reference, which is null until resetPreferredLangs has run.
	 */
	public static List<String> getPreferredLangs()
	{
		synchronized (m_preferred_langs_lock)
		{
			return m_preferred_langs;
		}
	}

	private static void resetPreferredLangs()
	{
		synchronized (m_preferred_langs_lock)
		{
			m_preferred_langs = null;

			// The language list is read from the config of the first main viewer, canonicalized,
			// then split.
			pMediaLibraryHTTPViewer i_viewer = m_data_main_viewers.get(0);

			if (i_viewer != null)
			{
				m_preferred_langs = pStringList.split(pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_viewer.getConfigHandler().getString(PROP_PREFERRED_LANGS)));
			}
		}
	}

	public static String toMRL(File p_file) throws pUnsupportedEncodingException
	{
		if (p_file.isDirectory())
		{
			return "file:///" + pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20");
		}
		else
		{
			return "file:///" + pPattern.replacePlus(pURLEncoder.encode(p_file.toString().replace('\\', '/'), pUseEncoding.CHARSET_UTF_8), "%20");
		}
	}

	/**
	 * Collects the non-technical metadata values the providers produce for p_doc, keyed by type ID
	 * and skipping null values.
	 */
	public static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pMediaLibrary.pMediaDocument p_doc)
	{
		HashMap<CharSequence, Object> i_values = null;

		for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
		{
			if (i_type.isTechnical()) continue;

			String i_key = i_type.getID();
			String i_value = i_type.getProvider().toString(p_doc);

			if (i_value == null) continue;

			if (i_values == null) i_values = new HashMap<CharSequence, Object>();

			i_values.put(i_key, i_value);
		}

		// When no value was found the map handed to the wrapper is null rather than empty.
		return new pMapUtil.pReadOnlyMap_Map(i_values);
	}

	/**
	 * Reads metadata values from the request, using each type's underscore ID as the parameter
	 * name but storing the value under the plain ID.
	 */
	private static pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata(pHTTPMessage_Request p_request)
	{
		pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);

		// Values come from a form-encoded POST body; any other request, including a POST of
		// another type, uses the query string.
		final boolean i_post = p_request.getMethod().equals("POST") && (i_content != null) && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");

		HashMap<CharSequence, Object> i_values = null;

		for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
		{
			// technical values are skipped, except the time
			if (i_type.isTechnical() && !i_type.equals(pMediaUtil.METADATA_TYPE.TIME)) continue;

			String i_key = i_type.getID();
			String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());

			if (i_value == null) continue;

			if (i_values == null) i_values = new HashMap<CharSequence, Object>();

			i_values.put(i_key, i_value);
		}

		return new pMapUtil.pReadOnlyMap_Map(i_values);
	}

	/**
	 * Returns the temp play session as JSON text, or {} when no session could be made or the text
	 * could not be encoded.
	 */
	public static String createTempJSONPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
	{
		try
		{
			pHTTPRequest_Handler_Play.pPlaySession i_session = pHTTPRequest_Handler_Play.createTempPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
			
			if (i_session == null) return "{}";
			
			return pHTTPRequest_Handler_Play.json(null, p_data_session_user, i_session);
		}
		catch (pUnsupportedEncodingException ex)
		{
			pUnsupportedEncodingException.trace("MediaLibraryHTTPViewer", ex);
			
			return "{}";
		}
	}

	/**
	 * Each call creates a new play session with a freshly generated ID, with no request passed in.
	 */
	public static pHTTPRequest_Handler_Play.pPlaySession getPlaySession(pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument p_doc, pHTTPUserSession p_data_session_user)
	{
		return pHTTPRequest_Handler_Play.createPlaySession(null, i_group, p_doc, p_data_session_user, pHTTPRequest_Handler_Play.newID());
	}

	public static String getVersion()
	{
		return VERSION_TEXT;
	}

	public static pHTTPRequest_Handler_Play getPlayHandler(pMediaLibrary p_library)
	{
		return m_data_server_handlers_play.get(p_library);
	}

	public static int getPort()
	{
		return m_data_port_nossl;
	}

	public static List<pMediaLibrary> getMediaLibraries()
	{
		return m_server_libraries_ready;
	}

	/**
	 * Linear scan of the ready libraries; returns the first library with a matching ID, or null.
	 */
	public static pMediaLibrary getMediaLibraryByID(String p_id)
	{
		for (pMediaLibrary i_lib : getMediaLibraries())
		{
			if (i_lib.getID().equals(p_id)) return i_lib;
		}
		return null;
	}
}
