/*
 * Nested HTTP action handlers for a media library viewer, each working on a document group, a
 * single document, a playlist or a group of groups picked out by the request. One rewrites the
 * per-user allow and deny filters of an item from comma-separated user lists. One builds a
 * suggested filename from metadata fields. One writes the documents the requesting session may see
 * as M3U or PLS playlist text. One prepares numbered image field names. They share the static
 * session handler to reach the registered users and the requesting user's session, and read form
 * values from the body only for form-urlencoded POST requests, otherwise from the URL query.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{	
    /*
     * This one handles the user session
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
    
    /**
     * Container for the action handlers below; each is a private static class, so none keeps
     * per-request state beyond its locals.
     */
    static class pHTTPRequest_Handler_View
    extends pHTTPRequest_Handler
    {	
    	/**
    	 * Replaces the allow and deny settings of one group or document for every registered user
    	 * in a single request; groups take precedence when both a group and a document are given.
    	 */
    	private static class pHTTPRequest_Handler_Action_SetAccess
    	extends pHTTPRequest_Handler_Action
    	{  
	    	public pHTTPRequest_Handler_Action_SetAccess()
	    	{
	    		super();
	    	}
	    	
	    	/**
	    	 * Reads the body parameter only when the method is POST and the Content-Type MIME type
	    	 * is application/x-www-form-urlencoded; a POST with no Content-Type header or another
	    	 * type falls back to the URL query.
	    	 */
	    	private String getQueryParameter(pHTTPMessage_Request p_request, String p_name)
	    	{
	    		pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
	    		boolean i_post = p_request.getMethod().equals("POST")
	    			&& i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
	    		
	    		return i_post ? p_request.getBody_QueryParameter(p_name) : p_request.getQueryParameter(p_name);
	    	}
	    	
	    	/**
	    	 * Removes the item from one user's allow filter; the group is used if present,
	    	 * otherwise the document, and with both null nothing happens.
	    	 */
	    	private void removeFromAllowFilter(pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, String i_username)
	    	{
	    		pFilter_Allow i_filter;
	    		if (p_group != null)
	    		{
	    			i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
	    			i_filter.remove(p_group);	    			
	    		}
	    		else if (p_document != null)
	    		{
	    			i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
	    			i_filter.remove(p_document);	    			
	    		}	    		
	    	}
	    	/**
	    	 * Counterpart of removeFromAllowFilter for the deny filter, with the same
	    	 * group-before-document order and the same no-op when both are null.
	    	 */
	    	private void removeFromDenyFilter(pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, String i_username)
	    	{
	    		pFilter_Deny i_filter;
	    		if (p_group != null)
	    		{
	    			i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
	    			i_filter.remove(p_group);	    			
	    		}
	    		else if (p_document != null)
	    		{
	    			i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
	    			i_filter.remove(p_document);	    			
	    		}	    		
	    	}
	    		    	
	    	@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable
			{
	    		return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}
	    	
	    	/**
	    	 * Adds the group, or else the document, to the named user's allow filter in the item's
	    	 * own media library.
	    	 */
	    	private void allow(String i_username, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document)
	    	{
	    		pFilter_Allow i_filter;
	    		if (p_group != null)
	    		{
	    			i_filter = p_group.getMediaLibrary().getFilterAllow(i_username);
	    			i_filter.add(p_group);
	    		}
	    		else if (p_document != null)
	    		{
	    			i_filter = p_document.getMediaLibrary().getFilterAllow(i_username);
	    			i_filter.add(p_document);
	    		}
	    	}
	    		    	
			@Override
			protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				// The allow list replaces earlier settings rather than merging: every registered
				// user named in it gets an allow entry and every other registered user loses
				// theirs. Names that match no registered user are ignored; for example "u1,u9"
				// with only u1 and u2 registered allows u1 and clears u2.
				String i_allow = this.getQueryParameter(p_request, "allow");
        		if (pString.isValid(i_allow))
        		{
        			List<String> i_users = pStringList.split(i_allow, ",");
        			
        			pRegisteredUser i_user; String i_username;
        			for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
        			{
        				i_user = (pRegisteredUser)i_obj;
        				i_username = i_user.getName(); 
        				if (i_users.contains(i_username))
        				{
        					this.allow(i_username, p_group, p_document);
	        			}
	        			else
	        			{
	        				this.removeFromAllowFilter(p_group, p_document, i_username);
	        			}
        			}	        		
        		}
        		else
        		{
        			// With no valid allow list, every registered user's entry is cleared, and then
        			// the directory service user's entry too, since that user is cleared here even
        			// if not among the registered users.
        			pRegisteredUser i_user;
        			for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
        			{
        				i_user = (pRegisteredUser)i_obj;
        				this.removeFromAllowFilter(p_group, p_document, i_user.getName());
        			}
        			this.removeFromAllowFilter(p_group, p_document, pDirectoryService.getUser().getName());
        		}
        		
        		String i_deny = this.getQueryParameter(p_request, "deny");
        		// Becomes true once at least one registered user gets a deny entry for this item;
        		// it is later stored as the item's "deny" property.
        		boolean i_denied_once = false;
        		if (pString.isValid(i_deny))
        		{
        			// Same replace-not-merge rule as the allow list: listed registered users are
        			// denied, the rest are cleared, unknown names are skipped.
        			List<String> i_users = pStringList.split(i_deny, ",");
        			
        			pRegisteredUser i_user; String i_username;
        			for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
        			{
        				i_user = (pRegisteredUser)i_obj;
        				i_username = i_user.getName();
        				if (i_users.contains(i_username))
        				{
        					if (p_group != null)
        					{
        						pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_username);
        						i_filter.add(p_group);
        						i_denied_once = true;
        					}
        					else if (p_document != null)
        					{
        						pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_username);
        						i_filter.add(p_document);
        						i_denied_once = true;
        					}
	        			}
	        			else
	        			{
	        				this.removeFromDenyFilter(p_group, p_document, i_username);
	        			}
        			}
        		}
        		else
        		{
        			// With no valid deny list, all registered users and the directory service user
        			// lose their deny entries, and i_denied_once stays false.
        			pRegisteredUser i_user;
        			for (Object i_obj: m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList())
        			{
        				i_user = (pRegisteredUser)i_obj;
        				this.removeFromDenyFilter(p_group, p_document, i_user.getName());
        			}
        			this.removeFromDenyFilter(p_group, p_document, pDirectoryService.getUser().getName());
        		}
        		
        		// Runs only after both filters are rewritten, so the stored flag matches the final
        		// deny state; for example deny="u1" with u1 registered stores "true", while an
        		// empty deny stores "false". updated() is called after the property is set.
        		if (p_group != null)
        		{
        			p_group.setProperty("deny", Boolean.toString(i_denied_once));
	        		p_group.updated();
        		}
        		else if (p_document != null)
        		{
        			p_document.setProperty("deny", Boolean.toString(i_denied_once));
	        		p_document.updated();
        		}
        		return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pPlaylist p_list) throws Throwable
			{
				// Playlists are not given access settings; the request is answered with returnJSON
				// and no payload, and nothing is changed.
				return returnJSON(p_request, null);
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				// Groups of groups get the same empty JSON answer with no filter changes.
				return returnJSON(p_request, null);
			}    		
    	}
    	/**
    	 * Builds a suggested filename from metadata values sent by the client, using the media
    	 * type to pick the naming scheme, and returns it as JSON.
    	 */
    	private static class pHTTPRequest_Handler_Action_SuggestFilename
    	extends pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action_SuggestFilename()
    		{
    			super();
    		}
    		
    		/**
    		 * The map is keyed by each metadata type's ID, while the request parameter is looked
    		 * up by its underscore ID; only parameters that are present are stored, plus the
    		 * current name under "filename_new".
    		 */
    		private HashMap<String, String> getValues(pHTTPMessage_Request p_request)
	    	{
	    		pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
	    		boolean i_post = p_request.getMethod().equals("POST")
    				&& i_content != null && pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
	    		
	    		HashMap<String, String> i_values = new HashMap<String, String>();
	    		
	    		String i_value;
	    		for (pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues())
	    		{
	    			i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID()) : p_request.getQueryParameter(i_type.getUnderscoreID());
	    			if (i_value != null)
	    			{
	    				i_values.put(i_type.getID(), i_value);
	    			}
	    		}
	    		
	    		i_value = i_post ? p_request.getBody_QueryParameter("filename_new") : p_request.getQueryParameter("filename_new");
    			if (i_value != null)
    			{
    				i_values.put("filename_new", i_value);
    			}
    			
    			return i_values;
	    	}
    		
        	@Override
    		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
    				pHTTPRequest_Handler_Play p_play) throws Throwable
    		{
    			// Authentication is checked before the admin role; the first check that returns a
    			// response ends the request with it.
    			pHTTPMessage_Response i_reply = checkAuth(p_request);
    			if (i_reply != null)
    			{
    				return i_reply;
    			}
    			
    			i_reply = checkAdminRole(p_request);
    			if (i_reply != null)
    			{
    				return i_reply;
    			}
    			
    			HashMap<String, String> i_values = getValues(p_request);
    			
    			// Both values default to null when the parameter is absent, so the comparisons
    			// below simply fail for a request without a type.
    			String
    				i_type = pString.valueOf(i_values.get("metadata.type"), null),
    				i_current = pString.valueOf(i_values.get("filename_new"), null);
    			CharSequence i_new = null;

    			// The three type checks are separate ifs, not else-ifs, so a later match would
    			// overwrite an earlier result; each passes only the metadata fields its naming
    			// scheme uses.
    			if (pString.equals(i_type, pMediaLibraryConstants.getTypesForTVShowMedias()))
    			{
    				i_new = pTVShows_Episode.getFilename(
	    					p_document,
	    					i_current,
	    					i_type,
	    					i_values.get("metadata.title"),
	    					i_values.get("metadata.show"),
	    					i_values.get("metadata.season"),
	    					i_values.get("metadata.tv.episode")
	    				);
    			}
    			if (pString.equals(i_type, "Movie"))
    			{
    				i_new = pMovies_Media.getFilename(
    					p_document,
    					i_current,
    					i_values.get("metadata.title"),
    					i_values.get("metadata.year"),
    					i_values.get("metadata.lang")
    				);
    			}
    			if (pString.equals(i_type, "Music"))
    			{
    				i_new = pMusic_Song.getFilename(
    					p_document,
    					i_current,
    					i_values.get("metadata.artist"),
    					i_values.get("metadata.title"),
    					i_values.get("metadata.album"),
    					i_values.get("metadata.albumArtist"),
    					i_values.get("metadata.track")
    				);					    				
    			}
    			
    			// for other: if not set from input, return its plain name, or its group name
    			if (!pString.isValid(i_new))
    			{
    				// Fallback when no scheme gave a name: a document keeps its current file name,
    				// while a group's name is resolved as a path under "c:/" and returned as an
    				// absolute path.
    				if (p_document != null)
		    		{
    					File i_file = p_document.getFile();
    					i_new = i_file.getName();
		    		}
		    		else if (p_group != null)
		    		{
		    			File i_file = pFileUtil.resolveFile(new File("c:/".concat(p_group.getName())));
		    			i_new = i_file.getAbsolutePath();
		    		}
    			}
    			
    			if (pString.isValid(i_new))
    			{
    				// The reply is a JSON object with the single member "filename", built with the
    				// "while(1);" string passed to the builder, and sent through
    				// returnUnprotectedJSON.
    				return returnUnprotectedJSON(p_request, new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);", "filename", i_new).toJSONString());
    			}
    			// No name could be derived, for example a group-less request with no document, so
    			// an empty JSON reply is sent.
    			return returnJSON(p_request, null);
    		}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pPlaylist p_list) throws Throwable
			{
				// Filename suggestions do not apply to playlists.
				return RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				// Filename suggestions do not apply to groups of groups.
				return RESPONSE_JSON_404;
			}
		}    	    	
    	/**
    	 * Turns a document, a group or a group of groups into playlist text containing only the
    	 * documents the requesting session's filter accepts, and serves it as a download.
    	 */
    	private static class pHTTPRequest_Handler_Action_SaveAsPlaylistFile
    	extends pHTTPRequest_Handler_Action
    	{
    		public pHTTPRequest_Handler_Action_SaveAsPlaylistFile()
    		{
    			super();
    		}
    		
    		/**
    		 * Writes one entry for a document only if the filter accepts it and its resolved file
    		 * exists. Internet shortcut files are written as the URL they point to; others as
    		 * absolute paths with backslashes turned into forward slashes, so C:\Media\a.mp3
    		 * becomes C:/Media/a.mp3.
    		 */
    		private void append(pFilter i_filter, pAppendable i_result, pMediaLibrary.pMediaDocument i_doc)
    		{
    			if (i_filter.accept(i_doc))
				{
					File i_file = i_doc.getResolvedFile();
					if (i_file != null)
					{
						if (pURLFileDocumentType.getDefaultInstance().accept(i_file))
						{
							i_result.append(tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString());
							i_result.append('\r');	// entries end with CRLF
							i_result.append('\n');
						}
						else
						{
							i_result.append(i_file.getAbsolutePath().replace('\\', '/'));
							i_result.append('\r');
							i_result.append('\n');
						}
					}
				}
    		}
    		
	    	@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pHTTPRequest_Handler_Play p_play) throws Throwable
			{
	    		// i_pls selects PLS layout, with FileN= prefixes and a [playlist] header, over
	    		// plain one-path-per-line output; it is decided from the "format" query parameter.
	    		boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");
	    		
	    		if (p_document != null)
	    		{
	    			// The filter comes from the requesting user's session and the document's
	    			// library, so each user sees only their permitted documents.
	    			pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_document.getMediaLibrary());
	    			pBaseStringBuilder i_result = new pBaseStringBuilder();
					
	    			// A single document is always numbered File1, and the header with
	    			// NumberOfEntries=1 is inserted at the front after the body is written.
	    			if (i_pls) {i_result.append("File1=");}					
					this.append(i_filter, i_result, p_document);
    				if (i_pls) {i_result.insert(0, "[playlist]\r\nNumberOfEntries=1\r\n");}
	    			// The download is named after the group when one is given, otherwise after the
	    			// document's file name.
	    			return this.handle(p_request, i_result, p_group != null ? p_group.getName() : p_document.getFile().getName());
	    		}
	    		
				if (p_group != null)
				{
					pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_group.getMediaLibrary());
					pBaseStringBuilder i_result = new pBaseStringBuilder();					
					
					// n counts only written entries. Rejected or unresolved documents are skipped
					// before the FileN= prefix is written, so numbering stays contiguous: with
					// three documents and the second rejected, the output has File1 and File2 and
					// NumberOfEntries=2.
					int n = 0;
					for (Object i_doc: p_group.getObjectList(p_group.getListComparator()))
					{
						if (i_doc instanceof pMediaLibrary.pMediaDocument)
						{
							if (!i_filter.accept((pMediaLibrary.pMediaDocument)i_doc) || ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile() == null) {continue;}
							// PLS entries are numbered from 1
							if (i_pls) {i_result.append("File"); i_result.append(n + 1); i_result.append('=');}
							
							this.append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);
							n++;
						}
					}
					// The header is prepended after the loop because the entry count is only known
					// once every document has been checked.
					if (i_pls) {i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));}
					
					return this.handle(p_request, i_result, p_group.getName());
				}
				
				return RESPONSE_JSON_404;
			}
			
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document,
					pPlaylist p_list) throws Throwable
			{
				return RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				// A missing group of groups is answered with 404 before any session lookup.
				if (p_groupgroup == null) {return RESPONSE_JSON_404;}
				
				boolean i_pls = p_request.queryParameterEquals("format", "m3u", "pls");

				pFilter i_filter = pTheaterView.getFilter(m_data_server_handler_session.getUserSession(p_request), p_groupgroup.getMediaLibrary());
				pBaseStringBuilder i_result = new pBaseStringBuilder();					
				
				int n = 0;
				// Walks groups in their list order and then each group's documents in order; items
				// of other kinds are skipped, and numbering continues across groups rather than
				// restarting.
				for (Object i_group: p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
				{
					if (i_group instanceof pMediaLibrary.pMediaDocumentGroup)										
					{						
						for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()))
						{
							if (i_doc instanceof pMediaLibrary.pMediaDocument)
							{
								if (!i_filter.accept((pMediaLibrary.pMediaDocument)i_doc) || ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile() == null) {continue;}
								// PLS entries are numbered from 1
								if (i_pls) {i_result.append("File"); i_result.append(n + 1); i_result.append('=');}
								
								this.append(i_filter, i_result, (pMediaLibrary.pMediaDocument)i_doc);
								n++;
							}
						}						
					}
				}
				if (i_pls) {i_result.insert(0, pStringUtil.concat("[playlist]\r\nNumberOfEntries=", pString.toString(n), "\r\n"));}
				
				return this.handle(p_request, i_result, p_groupgroup.getName());				
			}
			
			/**
			 * Picks the encoding from the content. Text with any non-ASCII character is sent as
			 * application/text with a ".m3u8" filename. Pure ASCII text is sent as text/x-mpegurl
			 * labelled CP1252 with a ".m3u" filename. The filename is built from p_name with
			 * pFilenameUtil, using ' ' as the replacement character in the first case and '-' in
			 * the second.
			 */
			private pHTTPMessage_Response handle(pHTTPMessage_Request p_request, CharSequence i_result, String p_name) throws Throwable
			{
				String i_sresult = i_result.toString();
				boolean i_utf8 = pString.hasNonASCIIChars(i_result);
				pHTTPRequestHandler_TextResponse i_response = null;
				if (i_utf8)
				{
					pBaseStringBuilder i_sb = new pBaseStringBuilder("inline; filename=\"");
					pFilenameUtil.toFilename(i_sb, p_name, pFilenameUtil.indexOfBasename(p_name), p_name.length(), ' ');
					i_sb.append(".m3u8\"");
					
		 			i_response = new pHTTPRequestHandler_TextResponse("application/text", i_sresult, System.currentTimeMillis());
		 			
		 			i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_sb.toString());
				}
		 		else
		 		{					 			
		 			try
					{
		 				// The text is ASCII-only in this branch, so re-decoding its bytes as
		 				// CP1252 gives back the same characters.
		 				String i_cp = new String(i_sresult.getBytes(), "CP1252");
		 				i_response = new pHTTPRequestHandler_TextResponse("text/x-mpegurl; charset=\"CP1252\"", i_cp, System.currentTimeMillis());
					}
					catch (UnsupportedEncodingException ex)
					{
						// If the JVM lacks CP1252, the text is sent unchanged as application/text,
						// but the ".m3u" disposition below is still set.
						ex.printStackTrace();
						i_response = new pHTTPRequestHandler_TextResponse("application/text", i_result.toString(), System.currentTimeMillis());
					}
		 			
		 			pBaseStringBuilder i_inline = new pBaseStringBuilder();
		 			i_inline.append("inline; filename=\"");
		 			pFilenameUtil.toFilename(i_inline, p_name, 0, pFilenameUtil.indexOfBasename(p_name, 0, p_name.length()), '-');
		 			i_inline.append(".m3u\"");

		 			i_response.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), i_inline.toString());
		 		}
		 			 			
		 		// The prepared text response writes the reply for this request.
		 		return i_response.handle(p_request);
			}	    	
    	}    	    	
    	/**
    	 * Holds precomputed image form field names; only the name tables and the constructor are
    	 * defined in it.
    	 */
    	private static class pHTTPRequest_Handler_Action_AddPictures
   		extends pHTTPRequest_Handler_Action
   		{
   			/**
   			 * Three tables of 256 names each, built once from the base names "image-uri",
   			 * "image-name" and "image-lastModified" combined with the index 0 to 255, so the names
   			 * can be looked up by index without building strings per request.
   			 */
   			private static final String[]
   				IMAGE_URI = new String[256],
   				IMAGE_NAME = new String[256],
   				IMAGE_LASTMODIFIED = new String[256];
   			
   			static
   			{
   				// One builder is reused for all 768 names; each call to pBaseStringBuilder.append
   				// returns the finished name for one index.
   				pBaseStringBuilder i_sb = new pBaseStringBuilder();
   				for (int i = 0; i < IMAGE_URI.length; i++)
   				{
   					IMAGE_URI[i] = pBaseStringBuilder.append(i_sb, "image-uri", i);
   				}
   				for (int i = 0; i < IMAGE_NAME.length; i++)
   				{
   					IMAGE_NAME[i] = pBaseStringBuilder.append(i_sb, "image-name", i);
   				}
   				for (int i = 0; i < IMAGE_LASTMODIFIED.length; i++)
   				{
   					IMAGE_LASTMODIFIED[i] = pBaseStringBuilder.append(i_sb, "image-lastModified", i);
   				}
   			}
   			
	    	public pHTTPRequest_Handler_Action_AddPictures()
	    	{
	    		super();
	    	}	    	
   		}	   	   	   	
   }
}
