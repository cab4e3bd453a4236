/*
 * Serves a media library over HTTP by turning requests into HTML views, play pages, JSON batches
 * and action calls. For a group of groups or a single group, the view handler runs access checks
 * first and answers HEAD early. It then routes to a named action, a play page or a cached page.
 * The device handler builds a per-user device or management page from the shared session handler.
 * Base action classes wrap admin checks or single-object JSON replies. The static library map and
 * session handler are shared by every instance.
 */
package tv.selridor.fwrk.media.library;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.lang.util.pByteUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPResponseHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Shared by all instances; its key list becomes the "libraries" variable on another user's
	 * management page.
	 */
	private static pSmallHashMap_IntValues<pMediaLibrary> m_server_libraries=new pSmallHashMap_IntValues<pMediaLibrary>();

	/**
	 * Static session handler; the device handler uses it to resolve each request's session and to
	 * look up registered users by name.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		/**
		 * Passed on to every dispatched action so that actions can start playback through the same
		 * play handler.
		 */
		private pHTTPRequest_Handler_Play m_handler_play;

		/**
		 * Action handlers keyed by name; the "action" query parameter looks them up, and in the
		 * play branch the keys also act as query parameter names.
		 */
		private static HashMap<String,pHTTPRequest_Handler_Action> m_actions=new HashMap<String,pHTTPRequest_Handler_Action>();
		/**
		 * Parallel with IDS: for index i, AS[i] names the body parameter that holds a sub-request
		 * URI and IDS[i] names the one that holds its caller id; the array length caps a batch.
		 */
		private static final String[] AS;
		private static final String[] IDS;

		/**
		 * Steps run in a fixed order: access check, HEAD, named action, artist auto-play, cached
		 * view page, then cached play page.
		 */
		private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup) throws Throwable
		{
			// A non-null result from accept ends handling and is returned unchanged, so every
			// later branch runs only after this check passes.
			pHTTPMessage_Response i_response=accept(p_request,i_session,null,i_groupgroup);
			if (i_response!=null)
				return i_response;

			// HEAD gets a bare 200 without building any page, yet only after accept, so access
			// rules still apply.
			if (p_request.getMethod().equals("HEAD"))
				return pHTTPMessage_Response.RESPONSE_200;

			String i_paction=p_request.getQueryParameter("action");
			// "play" is skipped here so it reaches the play logic below, and an unknown action
			// name also falls through rather than failing.
			if (pString.isValid(i_paction) && !i_paction.equals("play"))
			{
				pHTTPRequest_Handler_Action i_action=m_actions.get(i_paction);
				if (i_action!=null)
					return i_action.handle(p_request,i_groupgroup,m_handler_play);
			}

			boolean i_play=false;
			// With no query, an artist whose albums pass the real-album filter but none holds more
			// than one entry is played directly; for example, two single-track albums give play,
			// while one five-track album shows the view.
			if (i_groupgroup instanceof pMusic_Artist) //the whole artist needs to be played, if possible
			{
				if (p_request.getQuery()==null)
				{
					boolean i_real_album=false;
					for (Object i_obj : i_groupgroup.values())
					{
						if (pMusic_Album.FILTER_REAL_ALBUM.accept(i_obj))
							if (((pMusic_Album)i_obj).size()>1)
							{
								i_real_album=true;
								break;
							}
					}
					if (!i_real_album)
						i_play=true;
				}
			}
			if (!i_play)
			{
				// No query, or play equal to "0", selects the browse view rather than the play
				// page.
				if (p_request.getQuery()==null || p_request.queryParameterEquals("play",null,"0"))
				{
					String i_key=p_request.getCanonicalURI();
					pObjectCache i_cache=getCache(p_request);
					// Looks up the page by canonical URI together with a last-modified key built
					// from the library, request, session and group.
					Object i_cached=i_cache.get(i_key,lastModifiedKey(getMediaLibrary(),p_request,i_session,i_groupgroup),null);
					// A null entry, the pObject.NULL sentinel or an entry whose toString is null
					// all count as a miss and trigger a rebuild.
					if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
					{
						pHTMLUtil.pStringBuilder i_text=getTheaterHTMLView().createXmlView(p_request,i_session,i_groupgroup,getVariables(p_request));
						// Stores UTF-8 bytes with the build time, and the text length serves as
						// the cache size of the entry.
						if (i_text!=null)
							i_cache.put(i_key,i_cached=new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",i_text.getBytes(pUseEncoding.CHARSET_UTF_8),System.currentTimeMillis()),i_text.length());
					}
					// The cached handler yields the response, which then passes through this
					// handler's own response processing.
					return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
				}
			}
			// Unless auto-play was chosen, the play page needs play set to an empty value or a
			// non-empty start parameter; otherwise there is no response.
			if (!i_play)
				if (!p_request.queryParameterEquals("play",null,"") && !pString.isValid(p_request.getQueryParameter("start")))
					return null;
			Object i_cached=null;
			// Unlike the view key, this key gathers last-modified sources: the registered user,
			// the user's deny and allow filters and each child group that has a last-modified
			// time.
			pHTTPCachedObject i_key=new pHTTPCachedObject(p_request,i_groupgroup);
			i_key.addLastModified(i_session.getRegisteredUser());
			i_key.addLastModified(getMediaLibrary().getFilterDeny(i_session.getUsername()));
			i_key.addLastModified(getMediaLibrary().getFilterAllow(i_session.getUsername()));
			for (Object i_group : i_groupgroup.getObjectList())
				if (i_group instanceof pHasLastModified)
					i_key.addLastModified((pHasLastModified)i_group);
			pObjectCache i_cache=getCache(p_request);
			i_cached=i_cache.get(i_key);
			if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
			{
				pHTMLUtil.pStringBuilder i_text=getTheaterHTMLView().createXmlPlayView(p_request,i_session,i_groupgroup,getVariables(p_request));
				if (i_text!=null)
					i_cache.put(i_key,i_cached=new pHTTPRequestHandler_ByteResponse("text/html; charset=\"UTF-8\"",i_text.getBytes(pUseEncoding.CHARSET_UTF_8),System.currentTimeMillis()),i_text.length());
			}
			return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
		}

		/**
		 * Same order as the group-of-groups overload, plus a JSON batch action and a play branch
		 * that picks an action handler and builds a playlist.
		 */
		private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocumentGroup i_group) throws Throwable
		{
			pHTTPMessage_Response i_response=accept(p_request,i_session,null,i_group);
			if (i_response!=null)
				return i_response;

			if (p_request.getMethod().equals("HEAD"))
				return pHTTPMessage_Response.RESPONSE_200;

			String i_paction=p_request.getQueryParameter("action");
			// Runs one GET sub-request per AS index and stops at the first missing URI, so
			// parameters for indexes 0 and 1 with none for 2 give two results; a missing response
			// or content gives an empty result string.
			if (pString.equals(i_paction,"multiple"))
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("results");
				int i_max = AS.length;
				for (int i=0;i<i_max;i++)
				{
					String i_a=p_request.getBody_QueryParameter(AS[i]);
					if (!pString.isValid(i_a))
						break;
					String i_id=p_request.getBody_QueryParameter(IDS[i]);
					pDefaultHTTPMessage_Request i_rq=new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(),"GET",i_a);
					// Copies the original request's values onto the sub-request so that it is not
					// handled as a bare GET.
					p_request.copyValues(i_rq);
					pHTTPMessage_Response i_rp=handleImpl(i_rq);
					i_result.addArrayObject();
					i_result.addMember("id",i_id);
					i_result.addMember("result",i_rp!=null && i_rp.getContent()!=null?new String(i_rp.getContent(),pUseEncoding.CHARSET_UTF_8):"");
					i_result.closeObject();
				}
				i_result.closeArray();
				return returnUnprotectedJSON(p_request,i_result.toCharSequence());
			}
			else if (pString.isValid(i_paction) && !i_paction.equals("play"))
			{
				pHTTPRequest_Handler_Action i_action=m_actions.get(i_paction);
				if (i_action!=null)
					return i_action.handle(p_request,i_group,null,m_handler_play);
			}

			// Pictures and book groups never take this play branch and fall through to the normal
			// view.
			if (p_request.getQuery()!=null && p_request.getQueryParameter("play")!=null
					&& !(i_group instanceof pPictures_Group) && !(i_group instanceof pBooks_Group))
			{
				// Picks the first action key, in HashMap order, that is "play" or is present with
				// an empty value; no match gives no response, and when several keys match, the
				// winner depends on iteration order.
				Iterator<String> i_iter=m_actions.keySet().iterator();
				String i_query_param;
				while (true) 
				{
					if (!i_iter.hasNext())
						return null;
					i_query_param=i_iter.next();
					if (i_query_param.equals("play") || p_request.queryParameterEquals(i_query_param,null,""))
						break;
				}
				String i_episode=p_request.getQueryParameter("ep");
				pPlaylist i_list=null;
				// These options steer playlist building: the optional episode, a web flag, whether
				// the client is iOS and whether it connects from localhost.
				HashMap<String,Object> i_options=new HashMap<String,Object>();
				if (pString.isValid(i_episode))
					i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_PARAM_EPISODE.getName(),i_episode);
				i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(),true);
				i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_IOS.getName(),pDefaultHTTPMessage_Request.userAgentIsIOS(p_request));
				i_options.put(pMediaLibrary.pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(),p_request.isRemoteHostLocalhost());
				i_list=i_group.toPlaylist(i_options);
				// A playlist with no first document has nothing to play, so no response is given.
				pMediaLibrary.pMediaDocument i_doc=(pMediaLibrary.pMediaDocument)i_list.getFirstDocument();
				if (i_doc==null)
					return null;
				boolean i_all=false;
				// Decides whether the whole playlist plays: the library setting or items=all force
				// it; otherwise a movie or home video with a part playlist goes straight to the
				// action.
				if (getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_PLAY_MOVIE_ALL_TRACKS_ENABLED))
					i_all=true;
				else if (p_request.queryParameterEquals("items",null,"all"))
					i_all=true;
				else
				{
					if (i_group instanceof pMovies_Movie || i_group instanceof pHomeVideos_Movie)
					{
						pPlaylist i_list2=i_group.toPartPlaylist(i_options);
						if (i_list2!=null)
							return m_actions.get(i_query_param).handle(p_request,i_group,i_doc,i_list2);
					}
				}
				// Items is a comma list of playlist indexes, and invalid or out-of-range tokens
				// parse to -1 or fail the bounds test and are dropped; "0, 2,9" on three entries
				// keeps entries 0 and 2.
				String i_items=p_request.getQueryParameter("items");
				if (pString.isValid(i_items))
				{
					pPlaylistFileListDocument i_list2=new pPlaylistFileListDocument((Object[])null);
					for (Iterator i_tokens=new pStringTrimTokenizer.pStringTrimToken(i_items,',').iterator();i_tokens.hasNext();)
					{
						CharSequence i_token=(CharSequence)i_tokens.next();
						int i_index=pIntegerUtil.parseInt(i_token,0,i_token.length(),10,-1);
						if (i_index>=0 && i_index<i_list.size())
							i_list2.addFile((pFileDocument)i_list.elementAt(i_index));
					}
					// The selection replaces the playlist only when at least one index was valid;
					// otherwise the full list and the earlier choice stay in force.
					if (i_list2.size()>0)
					{
						i_list=i_list2;
						i_all=true;
					}
				}
				// Without an all-tracks reason, only the first entry of the playlist is played.
				if (!i_all)
					i_list.setFirstOnly(true);
				return m_actions.get(i_query_param).handle(p_request,i_group,i_doc,i_list);
			}

			pObjectCache i_cache=getCache(p_request);
			String i_key=p_request.getCanonicalURI();
			Object i_cached=i_cache.get(i_key,lastModifiedKey(getMediaLibrary(),p_request,i_session,i_group),null);
			if (i_cached==null || i_cached==pObject.NULL || i_cached.toString()==null)
			{
				// Format defaults to html; json for a group that shows containers lists the
				// distinct container groups of its documents instead of the documents.
				boolean i_json=p_request.queryParameterEquals("format","html","json");
				if (i_json && pMediaLibraryHTTPViewer.showContainers(i_group))
				{
					//replace all movies with their library objects, if applicable
					ArrayList<Object> i_objs=new ArrayList<Object>(i_group.size());
					// Walks the documents in list-comparator order and adds each container only
					// once, so the JSON keeps first-seen order.
					for (Object i_doc : i_group.getObjectList(i_group.getListComparator()))
					{
						if (i_doc instanceof pMediaLibrary.pMediaDocument)
						{
							Object i_container=((pMediaLibrary.pMediaDocument)i_doc).getValue("container");
							if (i_container instanceof pMediaLibrary.pMediaDocumentGroup)
								if (!i_objs.contains(i_container))
									i_objs.add(i_container);
						}
					}
					String i_template=pTheaterView.getTextFileTemplate("json/object-movies.movies.json");
					// The JSON path returns here and hands the cache key to handleJSONList; it
					// does not use the HTML cache entry below.
					return handleJSONList(p_request,i_session,i_objs,i_key,i_template);
				}
				Object i_text=getTheaterHTMLView().createXmlView(p_request,i_session,i_group,getVariables(p_request));
				if (i_text!=null)
					i_cache.put(i_key,i_cached=new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text.toString(),System.currentTimeMillis()),i_text.toString().length());
			}
			return handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
		}
	}

	/**
	 * Serves the device page for the session user, or an admin's management page for another
	 * registered user.
	 */
	private class pHTTPRequest_Handler_ViewDevice extends pAbstractHTTPRequestHandler
	{
		public pHTTPRequest_Handler_ViewDevice()
		{
			// After-response hook: when the framework has no "folder.monitor" value the response
			// passes through unchanged; otherwise it is replaced by a 200 purchase view page.
			addHandler(new pHTTPResponseHandler()
			{
				public void setEnabled(boolean p_set)
				{
				}
				public boolean isEnabled()
				{
					return true;
				}
				@Override
				public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPMessage_Response p_response)
				{
					if (pFramework.getDefaultInstance().getValue("folder.monitor")==null)
						return p_response;
					pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
					Object i_text=getTheaterHTMLView().createXmlView(p_request,i_session,getMediaLibrary(),"view.purchase.xml",null);
					p_response=new pHTTPMessage_Response(200,"OK");
					p_response.setContent(pByteUtil.getBytes(i_text,pUseEncoding.CHARSET_UTF_8));
					p_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString(),"text/html; charset=\"UTF-8\"");
					return p_response;
				}
			});
			// Adds the shared Vary header value to each 200 response.
			setHeaderValue(200,"Vary",pHTTPRequest_Handler.HEADER_VALUE_VARY);
		}
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable
		{
			pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
			if (i_session==null)
				return null;
			List<? extends Map<CharSequence,Object>> i_varss=pHTTPRequest_Handler_View.getVariables(p_request);
			HashMap<CharSequence,Object> i_vars=new HashMap<CharSequence,Object>();
			// A user parameter naming an unknown user gives no response, and a non-admin gets the
			// admin-role reply even when naming themselves.
			String i_user=p_request.getQueryParameter("user");
			if (i_user!=null)
			{
				pRegisteredObject i_object_user=m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user);
				if (i_object_user==null)
					return null;
				pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply!=null)
					return i_reply;
				// Naming yourself shows your own device page; naming someone else shows a
				// management page with that user and the library keys.
				if (pString.equals(i_object_user.getName(),i_session.getUsername()))
				{
					i_vars.put("user",i_session);
					i_vars.put("device-page",true);
				}
				else
				{
					i_vars.put("user",m_data_server_handler_session.getRegisteredUserManager().getRegisteredObject(i_user));
					i_vars.put("action.manage",true);
					i_vars.put("libraries",m_server_libraries.keyList());
				}
			}
			else
			{
				i_vars.put("user",m_data_server_handler_session.getUserSession(p_request));
				i_vars.put("device-page",true);
			}
			((ArrayList)i_varss).add(i_vars);
			Object i_view=getTheaterHTMLView().createXmlView(p_request,m_data_server_handler_session.getUserSession(p_request),getMediaLibrary(),(pSimpleList)null,"device",i_varss);
			// Served through the no-cache internal handler with last-modified 0, then through this
			// handler's own response processing.
			return handle(p_request,pHTTPServerUtil.HANDLER_INTERNAL_RESPONSE_NO_CACHE.handle(p_request,pHTTPRequestHandler_TextResponse.handle(p_request,"text/html; charset=\"UTF-8\"",i_view.toString(),0L)));
		}
	}

	static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
	{
		private String m_prefix;

		/**
		 * Each action receives the request, the target library and the viewer that dispatched it.
		 */
		private static abstract class pHTTPRequest_Handler_Action
		{
			public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;

			public pHTTPRequest_Handler_Action()
			{
			}
		}

		/**
		 * Runs the auth check, then the admin-role check, then handleImpl; the first non-null
		 * reply wins, and a null from handleImpl gives an empty JSON reply.
		 */
		private static abstract class pHTTPRequest_Handler_Action_Admin extends pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
				if (i_reply!=null)
					return i_reply;
				i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply!=null)
					return i_reply;
				i_reply=handleImpl(p_request,p_library,p_viewer);
				if (i_reply!=null)
					return i_reply;
				return returnJSON(p_request,null);
			}
			public abstract pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
		}

		private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
		{
			/**
			 * Returns the object to serialize, or null when the request names nothing that can be
			 * found.
			 */
			protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer);

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary p_library,pMediaLibraryHTTPViewer p_viewer) throws Throwable
			{
				pString.pHasJSONString i_object=getObject(p_request,p_library,p_viewer);
				if (i_object!=null)
					return returnJSON(p_request,i_object.toJSONString());
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			public pHTTPRequest_Handler_Action_GetObject()
			{
			}
		}
	}
}
