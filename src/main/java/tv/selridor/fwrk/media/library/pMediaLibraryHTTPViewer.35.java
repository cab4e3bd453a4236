/*
 * Serves a media library over HTTP through a view handler that maps request paths under a URL
 * prefix to one of several results: a cached HTML page, JSON search results, groups, single
 * documents, playback hand-offs or redirects. handleImpl decides by the shape of the path. The
 * bare prefix gets the page, the prefix plus the view id gets the list, and a deeper path carries
 * an item id and an optional trailing part. Action names map to handler objects in static maps
 * that every view instance shares. User sessions come from a static session handler, and the
 * constructor also registers a CORS preflight handler.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    // handlers for data server
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;



    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
        /**
         * Cache key for the rendered library page: it is built from the request and the library ID
         * only, and getObject resolves that ID back to the library through pMediaLibrary.CACHE
         * each time it is asked.
         */
        private static class pHTTPCachedObject_Library extends pHTTPCachedObject
        {
            public pHTTPCachedObject_Library(pHTTPMessage_Request p_request, pMediaLibrary p_library)
            {
                super(p_request,p_library.getID());
            }
            @Override
            public Object getObject()
            {
                // super.getObject() returns the ID given to the constructor, so the key holds the
                // ID rather than the library object.
                return pMediaLibrary.CACHE.getLibraryByID(super.getObject().toString());
            }
        };

        /**
         * Contract for actions that act on a single document and also receive the action name;
         * instances are kept in m_actions_docs.
         */
        private abstract static class pHTTPRequest_Handler_Action_Document
        {
            public pHTTPRequest_Handler_Action_Document()
            {
            }
            public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                          String i_action,
                                                          pMediaLibrary.pMediaDocument i_doc)
                    throws Throwable;
        }
        /**
         * Copy variant of the manage-item action: process copies source to target with
         * pUnix.copyFile and returns true once that call returns, while any Throwable it raises
         * propagates to the caller.
         */
        private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
        {
            public pHTTPRequest_Handler_Action_CopyItem()
            {
            }
            @Override
            protected boolean process(File p_source, File p_target) throws Throwable
            {
                pUnix.copyFile(p_source, p_target); return true;
            }
        }

        /**
         * Artwork listing backed by the metadata key "metadata.images".
         */
        private static class pHTTPRequest_Handler_Action_GetArtworkImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetArtworkImages()
            {
                super("metadata.images");
            }
        }
        private static class pHTTPRequest_Handler_Action_GetBackdropImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetBackdropImages()
            {
                super("metadata.backdrops");
            }
        }
        private static class pHTTPRequest_Handler_Action_GetPosterImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetPosterImages()
            {
                // Posters are gathered from two metadata keys, general posters and season posters,
                // passed together as an array to the shared image-listing base.
                super(new String[]{"metadata.posters","metadata.season.posters"});
            }
        }
        private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages extends pHTTPRequest_Handler_Action_GetImages
        {
            public pHTTPRequest_Handler_Action_GetSeasonBannerImages()
            {
                super("metadata.season.banners");
            }
        }
        /**
         * Reorders an item inside a playlist; only the overload that receives a parent group and
         * the play handler does any work, and the other two always answer with JSON 404.
         */
        private static class pHTTPRequest_Handler_Action_SetPosition extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_SetPosition()
            {
            }
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                 pMediaLibrary.pMediaDocumentGroup p_parent,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pHTTPRequest_Handler_Play p_handler)
                    throws Throwable
            {
                pHTTPMessage_Response i_reply = null;

                // Authentication is checked before the admin role; either check returns a non-null
                // response to reject the request, and that response is returned as is.
                i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                // A missing or unparseable old/new parameter becomes -1 through the default given
                // to pIntegerUtil.convert; whether such a value is accepted is up to setPosition.
                int i_old = pIntegerUtil.convert(p_request.getQueryParameter("old"),-1);
                int i_new = pIntegerUtil.convert(p_request.getQueryParameter("new"),-1);

                // Only playlist parents support reordering; any other parent, or a false result
                // from setPosition, falls through to JSON 404. Example: old=3&new=0 on a playlist
                // gives 200 when setPosition(3,0) returns true.
                if (p_parent instanceof pPlaylists_Playlist)
                {
                    if (((pPlaylists_Playlist)p_parent).setPosition(i_old,i_new))
                        return pHTTPRequest_Handler.RESPONSE_JSON_200;
                }

                return RESPONSE_JSON_404;
            }
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                                 pMediaLibrary.pMediaDocumentGroup p_parent,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pPlaylist p_playlist)
                                                        throws Throwable
            {
                return RESPONSE_JSON_404;
            }
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                return RESPONSE_JSON_404;
            }
        };

        /**
         * Action name to handler, filled once by the static block below and shared by all view
         * instances; several names share a class, for example "remove" and "remove-from-playlist"
         * both get a RemoveFromPlaylist handler.
         */
        private static HashMap<String,pHTTPRequest_Handler_Action> m_actions = new HashMap<>();
        /**
         * Document-level actions; "move-item" is the only entry registered here.
         */
        private static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap<>();
        static
        {
            m_actions.put("contents",new pHTTPRequest_Handler_Action_GetContents());
                m_actions.put("create-folder",new pHTTPRequest_Handler_Action_CreateFolder());
                m_actions.put("copy",new pHTTPRequest_Handler_Action_Copy());
                m_actions.put("copy-item",new pHTTPRequest_Handler_Action_CopyItem());
                m_actions_docs.put("move-item",new pHTTPRequest_Handler_Action_MoveItem());
                m_actions.put("delete-item",new pHTTPRequest_Handler_Action_DeleteItem());
                m_actions.put("rename-item",new pHTTPRequest_Handler_Action_RenameItem());
                m_actions.put("reimport",new pHTTPRequest_Handler_Action_ReImport());
                m_actions.put("reimport-parent-folder",new pHTTPRequest_Handler_Action_ReImportParentFolder());
                m_actions.put("get-access",new pHTTPRequest_Handler_Action_GetAccess());
                m_actions.put("set-access",new pHTTPRequest_Handler_Action_SetAccess());
            m_actions.put("play",            new pHTTPRequest_Handler_Action_Play());
                m_actions.put("reset-play",new pHTTPRequest_Handler_Action_ResetPlay());
                m_actions.put("incr-play",new pHTTPRequest_Handler_Action_IncrPlay());
                m_actions.put("play-update",new pHTTPRequest_Handler_Action_PlayUpdate());
                m_actions.put("add-to-playlist",new pHTTPRequest_Handler_Action_AddToPlaylist());
                m_actions.put("remove-from-playlist",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
            m_actions.put("delete",          new pHTTPRequest_Handler_Action_Remove());
                m_actions.put("remove",new pHTTPRequest_Handler_Action_RemoveFromPlaylist());
                m_actions.put("rename",new pHTTPRequest_Handler_Action_Rename());
                m_actions.put("rename-parent-folder",new pHTTPRequest_Handler_Action_RenameParentFolder());
            m_actions.put("optimize",new pHTTPRequest_Handler_Action_Optimize());
                m_actions.put("optimize-file",new pHTTPRequest_Handler_Action_OptimizeFile());
            m_actions.put("add-picture",     new pHTTPRequest_Handler_Action_AddPictures());
            m_actions.put("artworks",             new pHTTPRequest_Handler_Action_GetArtworkImages());
                m_actions.put("set-artwork",new pHTTPRequest_Handler_Action_SetArtworkImage());
                m_actions.put("allartworks",new pHTTPRequest_Handler_Action_GetAllArtworksImages());
            m_actions.put("backdrops",             new pHTTPRequest_Handler_Action_GetBackdropImages());
                // Several set-* image actions share the SetImage class and differ only by the
                // IMAGE_TYPE passed in, while set-artwork has its own class.
                m_actions.put("set-backdrop",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BACKDROP));
            m_actions.put("posters",             new pHTTPRequest_Handler_Action_GetPosterImages());
                m_actions.put("set-poster",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.POSTER));
            m_actions.put("season-banners",             new pHTTPRequest_Handler_Action_GetSeasonBannerImages());
                m_actions.put("set-season-banner",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.BANNER));
                m_actions.put("set-image",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.IMAGE));
                m_actions.put("set-screenshot",new pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE.SCREENSHOT));
                m_actions.put("set-position",new pHTTPRequest_Handler_Action_SetPosition());
            m_actions.put("find-metadata",   new pHTTPRequest_Handler_Action_FindMetadata());
            m_actions.put("get-metadata",        new pHTTPRequest_Handler_Action_GetMetadata());
            m_actions.put("set-metadata",        new pHTTPRequest_Handler_Action_SetMetadata());
            m_actions.put("get-file",new pHTTPRequest_Handler_Action_GetFile());
                m_actions.put("set-file",new pHTTPRequest_Handler_Action_SetFile());
                m_actions.put("get-url",new pHTTPRequest_Handler_Action_GetURL());
                m_actions.put("get-trailers",new pHTTPRequest_Handler_Action_GetTrailers());
                m_actions.put("suggest-filename",new pHTTPRequest_Handler_Action_SuggestFilename());
                m_actions.put("save-as-playlist-file",new pHTTPRequest_Handler_Action_SaveAsPlaylistFile());
                m_actions.put("download",new pHTTPRequest_Handler_Action_Download());
                m_actions.put("download-url",new pHTTPRequest_Handler_Action_DownloadURL());
                m_actions.put("convert-to-mp4",new pHTTPRequest_Handler_Action_Convert());

        };
        /**
         * Identifier of this view within the library; it is appended to the URL prefix and passed
         * to getMediaDocumentByID and the group lookups.
         */
        private String m_id;
        private String m_prefix;
        private String m_prefix_withid;
        /**
         * Chooses how an id segment is resolved in handleImpl: as a group of groups or as a group;
         * with any other class both lookups are skipped.
         */
        private Class<?> m_data_class;
        /**
         * Playback handler that takes over requests carrying a playback session header it
         * recognises.
         */
        private pHTTPRequest_Handler_Play m_handler_play;
        public pHTTPRequest_Handler_View(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library, String p_id, pHTTPRequest_Handler_Play p_play, Class<?> p_class)
        {
            super(p_view, p_library);
            m_id = p_id;
            m_data_class = p_class;
            m_prefix = p_url_prefix;
            // Example: prefix "/lib/" with id "movies" gives "/lib/movies/"; the prefix is
            // concatenated as is, so any separator must already be part of it.
            m_prefix_withid = m_prefix + p_id + "/";
            m_handler_play = p_play;

            addHandler(new pAbstractHTTPRequestHandler(pMediaLibraryHTTPViewer.pHTTPRequest_Handler_View.this,"allow-origin")
            {
                @Override
                protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
                {
                    // Answers only OPTIONS or POST requests that carry both an
                    // Access-Control-Request-Method and an Origin header, echoing the requested
                    // headers and method back and allowing any origin. The max-age value works out
                    // to 14*24*60*60*1000 = 1209600000. Any other request gets null from this
                    // handler.
                    return p_request.isMethod("OPTIONS","POST") && p_request.getHeaderValue("Access-Control-Request-Method") != null && p_request.getHeaderValue("Origin") != null
                            ?
                            new pHTTPMessage_Response(204,"No Content")
                            .addHeaderEntry("access-control-allow-origin","*")
                            .addHeaderEntry("access-control-allow-headers",p_request.getHeaderValue("Access-Control-Request-Headers"))
                            .addHeaderEntry("access-control-allow-methods",p_request.getHeaderValue("Access-Control-Request-Method"))
                            .addHeaderEntry("access-control-max-age",14 * 24 * 60 * 60 * 1000)
                            :
                            null;
                }
            });
        }

        @Override
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
        {
            String i_path = p_request.getPath();

            // The session is resolved before any branch, so every route, including the cached
            // page, works with the same user.
            pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

            if (i_path.equals(m_prefix))
            {
                // accept may answer the request itself with a non-null response, in which case the
                // page is neither rendered nor cached.
                pHTTPMessage_Response i_response = accept(p_request, i_session, null, null);
                if (i_response != null) return i_response;

                Object i_cached = null;
                pHTTPCachedObject i_key = new pHTTPCachedObject_Library(p_request, getMediaLibrary());
                pObjectCache i_cache = getCache(p_request);

                // A miss and the pObject.NULL marker both trigger a rebuild. The rendered page is
                // wrapped in a text-response handler stamped with the current time and stored with
                // its text length as its size, so later requests with the same key reuse it.
                if ((i_cached = i_cache.get(i_key)) == null || i_cached == pObject.NULL)
                {
                    // Whole-library view: no item list and no selection string are passed.
                    Object i_text = getTheaterHTMLView().createXmlView(p_request,
                                                                                   i_session,
                                                                                   getMediaLibrary(),
                                                                                   (pSimpleList)null,
                                                                                   (String)null,
                                                                                   getVariables(p_request));
                    i_cache.put(i_key
                                        ,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_text.toString(), System.currentTimeMillis())
                                        ,i_text.toString().length());
                }

                // Fresh and cached entries alike are served by calling handle on the stored
                // handler with the current request.
                return ((pHTTPRequestHandler)i_cached).handle(p_request);
            }
            if (i_path.equals(m_prefix_withid)) return handleList(p_request,i_session);

            if (i_path.startsWith(m_prefix_withid))
            {
                // Example with m_prefix_withid "/lib/movies/" (length 12) and path
                // "/lib/movies/42/file.m3u8": the next slash is at index 14, so i_id is "42" and
                // i_other is the remainder after that slash taken through pString.selectValid. A
                // path with no further slash leaves i_other null.
                int i_start = m_prefix_withid.length();
                int i_pos = i_path.indexOf('/',i_start);
                String i_id = (i_pos > 0 ? i_path.substring(i_start,i_pos) : i_path.substring(i_start));
                String i_other = (i_pos > 0 ? pString.selectValid(i_path,i_pos+1, i_path.length()) : null);
                // Each branch below runs only when there is no trailing part or it starts with
                // "file.m3u". Because each branch returns only when it produced a response, the
                // later lookups still get their turn.
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // "search" is a reserved id; without a valid text parameter the request falls
                    // through to the normal lookups below.
                    if (i_id.equals("search"))
                    {
                        String i_text = p_request.getQueryParameter("text");
                        if (pString.isValid(i_text))
                        {
                            // The matcher gets the same-count, same-words and partial flags
                            // enabled before the library search runs.
                            pString.pTextMatch i_m = new pString.pTextMatch(i_text,true);
                            i_m.setSameCount(true);
                            i_m.setSameWords(true);
                            i_m.setPartial(true);
                            pSimpleList i_results = getMediaLibrary().search(i_m);

                            // Reply shape is {"library_id":"<id>","reply":[...]} with items
                            // separated by commas.
                            StringBuilder i_result = new StringBuilder("{\"library_id\":\"");
                            i_result.append(getMediaLibrary().getID());
                            i_result.append("\",\"reply\":[");

                            int i = 0;
                            Object[] i_objects = i_results.getObjectList();
                            int i_max = -1;
                            // A missing max defaults to "-1" and a non-numeric one is ignored,
                            // leaving -1; either way no limit applies.
                            try { i_max = Integer.parseInt(p_request.getQueryParameter("max","-1"),10); } catch (NumberFormatException e) {};
                            List<? extends Map<CharSequence, Object>> i_variables = getVariables(p_request);
                            for (Object i_object : i_objects)
                            {
                                if (i_object instanceof pMediaLibrary.pMediaLibrary_Object)
                                {
                                    // Only library objects accepted by the session's filter are
                                    // emitted; i counts emitted items, not scanned ones, and
                                    // guards the leading comma.
                                    if (pTheaterView.getFilter(i_session, getMediaLibrary()).accept(i_object))
                                    {
                                        if (i > 0) i_result.append(',');

                                        i_result.append(toJSON(p_request,(pMediaLibrary.pMediaLibrary_Object) i_object,i_variables));
                                        i += 1;

                                        // Example: max=2 stops the loop after the second accepted
                                        // object; a max of 0 or less never triggers the break.
                                        if (i_max > 0 && i == i_max) break;
                                    }
                                }
                            }

                            i_result.append("]}");
                            return returnJSON(p_request,i_result.toString());
                        }
                    }
                }
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // Group-of-groups views try i_id as such a group before the document lookups.
                    if (m_data_class.equals(pMediaLibrary.pMediaDocumentGroupGroup.class))
                    {
                        pHTTPMessage_Response i_reply = handleMediaDocumentGroupGroup(p_request, i_session, i_id);
                        if (i_reply != null) return i_reply;
                    }
                }
                // process actions for grouping
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // Group views try i_id as a group, and a null reply lets the document lookup
                    // run next.
                    if (m_data_class.equals(pMediaLibrary.pMediaDocumentGroup.class))
                    {
                        pHTTPMessage_Response i_reply = handleMediaDocumentGroup(p_request, i_session, i_id);
                        if (i_reply != null) return i_reply;
                    }
                }
                if (i_other == null || i_other.startsWith("file.m3u"))
                {
                    // A valid x-playback-session-id header that resolves to a document hands the
                    // whole request to the playback handler. Otherwise i_id is looked up as a
                    // document of this view.
                    String i_playback_session_id = p_request.getHeaderValue("x-playback-session-id");
                    if (pString.isValid(i_playback_session_id))
                    {
                        pMediaLibrary.pMediaDocument i_doc = m_handler_play.getMediaDocument(p_request,i_playback_session_id);
                        if (i_doc != null)
                        {
                            return m_handler_play.handleImpl(p_request);
                        }
                    }
                    pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID(m_id,i_id);
                    if (i_doc != null)
                    {
                        return handle(p_request, i_session, i_doc);
                    }
                    // When no document matches, a true "status" parameter returns the library's
                    // task status instead.
                    if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                    {
                        return handleTaskStatus(p_request,getMediaLibrary());
                    }
                }
                // play.mp3 requests create a play session for the document and redirect to
                // m_prefix + "play/" + session id + "/play.mp3", for example
                // "/lib/play/abc/play.mp3" for session "abc".
                if (pString.equals(i_other,"play.mp3"))
                {
                    pMediaLibrary.pMediaDocument i_doc = getMediaLibrary().getMediaDocumentByID(m_id, i_id);
                    if (i_doc != null)
                    {
                        pHTTPRequest_Handler_Play.pPlaySession i_psession = pHTTPRequest_Handler_Play.createPlaySession(p_request,null, i_doc,i_session);
                        if (i_id != null) return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix,"play/",i_psession.getID(),"/play.mp3")).handle(p_request);
                        return null;
                    }
                }
            }

        // Unmatched requests that name an action get 404, and all others return null with no
        // response.
        if (p_request.getQueryParameter("action") != null) return pHTTPMessage_Response.RESPONSE_404;

        return null;
        }

        /**
         * Resolves i_id as a group of groups, either by name or by ID, then redirects to it or
         * handles it.
         */
        private pHTTPMessage_Response handleMediaDocumentGroupGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id)
                throws Throwable
        {
            // The bare prefix "name:" with no name after it is answered with null.
            if (i_id.equals("name:")) return null;

            if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
            {
                return handleTaskStatus(p_request,getMediaLibrary());
            }

            pMediaLibrary.pMediaDocumentGroupGroup i_groupgroup = null;
            if (i_id.startsWith("name:"))
            {
                String i_name = null;
                // "name:x" takes the name from the query parameter; any other form uses the text
                // after "name:", so "name:Drama" gives "Drama".
                if (i_id.equals("name:x")) i_name = p_request.getQueryParameter("name");
                else i_name = i_id.substring("name:".length());

                i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroup(m_id,i_name);

                // When the view has no group by that name and a user is given, the user's allow
                // filter is tried and then the deny filter. A filter matches when its group key
                // name equals the name, and its group list is created before it is read.
                if (i_groupgroup == null)
                {
                    String i_username = p_request.getQueryParameter("user");
                    if (pString.isValid(i_username))
                    {
                        pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
                        if (i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup = i_filter.getGroupList();
                        }
                    }
                }
                if (i_groupgroup == null)
                {
                    String i_username = p_request.getQueryParameter("user");
                    if (pString.isValid(i_username))
                    {
                        pFilter_Deny i_filter = getMediaLibrary().getFilterDeny(i_username);
                        if (i_name.equals(i_filter.getGroupKey().getName()))
                        {
                            i_filter.createGroupList();
                            i_groupgroup = i_filter.getGroupList();
                        }
                    }
                }

                // A group found by name is answered with a redirect to its ID-based URL,
                // m_prefix_withid + ID + "/", so the follow-up request takes the ID branch. A name
                // found nowhere ends with null.
                if (i_groupgroup != null)
                    return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid,i_groupgroup.getID(),"/")).handle(p_request);
            }
            else
            {
                // ID lookup within this view; a hit is handled directly, without a redirect.
                i_groupgroup = getMediaLibrary().getMediaDocumentGroupGroupByID(m_id, i_id);
            }

            if (i_groupgroup != null)
            {
                return handle(p_request, i_session, i_groupgroup);
            }

            return null;
        }

        /**
         * Strings precomputed for indices 0 to 999, built once at class load from the prefixes "a"
         * and "id" and the index, reusing one shared builder; the arrays hold no entries beyond
         * index 999.
         */
        private static final String[] AS = new String[1000];
        private static final String[] IDS = new String[1000];
        static
        {
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            for (int i = 0; i < AS.length; i++)
            {
                AS[i] = pBaseStringBuilder.append(i_sb,"a",i);
                IDS[i] = pBaseStringBuilder.append(i_sb,"id",i);
            }

        }
    }
}
