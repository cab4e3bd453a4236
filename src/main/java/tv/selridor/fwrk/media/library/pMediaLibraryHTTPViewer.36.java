/*
 * Serves HTTP views of a media library. A nested handler resolves a document group from a request
 * id in one of three ways: by name (with per-user fallback lists), by search parameters, or by raw
 * group ID. A group found by name or search is answered with a redirect to its ID-based URL; a
 * group found by ID is rendered through handle. The handler can also build a JSON listing of the
 * object names in the list m_id, cached per key in the request's object cache. For ".tags" lists
 * that listing adds parallel genre and description arrays. Helper methods append unbracketed JSON
 * array bodies to a caller's builder.
 */
package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.media.library.data.pPlaylists_Default;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;

/**
 * Holds the nested view handler; it adds no members of its own.
 */
public class pMediaLibraryHTTPViewer
  extends pFrameworkObject
{
  /**
   * Handles view requests against the object list named by m_id. It builds redirect URLs from
   * m_prefix_withid.
   */
  static class pHTTPRequest_Handler_View
    extends pMediaLibraryHTTPViewer.pHTTPRequest_Handler
  {
    /**
     * Id of the object list that every group lookup, names listing and cache key is scoped to.
     */
    private String m_id;
    /**
     * URL prefix that a group ID and "/" are appended to when redirecting, as in prefix + "42" +
     * "/?start=10".
     */
    private String m_prefix_withid;
    
    /**
     * Returns null whenever no group resolves, so the caller can fall back to other handling; a
     * resolved group yields either a redirect or the rendered group.
     */
    private pHTTPMessage_Response handleMediaDocumentGroup(pHTTPMessage_Request p_request, pHTTPUserSession i_session, String i_id)
      throws Throwable
    {
      switch (i_id)
      {
      // A bare "name:" carries no name at all, so it resolves nothing and returns null.
      case "name:": 
        break;
      default: 
        // A status poll is answered with task status before any group lookup, unless
        // convert-to-mp4 is present, in which case the lookup continues.
        if ((pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) && (pHTTPMessage_RequestUtil.getString(p_request, "convert-to-mp4", null) == null)) {
          return pHTTPRequest_Handler.handleTaskStatus(p_request, getMediaLibrary());
        }
        pMediaLibrary.pMediaDocumentGroup i_group = null;
        // A name lookup uses an empty second key field. When it misses and a user parameter is
        // given, per-user lists are tried in a fixed order: Access, Deny, Recently Played,
        // Continue Watching, Recommended. Each stage runs only while i_group is still null.
        if (i_id.startsWith("name:"))
        {
          String i_name = null;
          // "name:x" takes the group name from the "name" query parameter
          switch (i_id)
          {
          default: 
            // For example "name:Jazz" gives the name "Jazz".
            i_name = i_id.substring("name:".length());
            break;
          case "name:x": 
            i_name = p_request.getQueryParameter("name");
          }
          pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, "");
          i_group = getMediaLibrary().getMediaDocumentGroup(m_id, i_key);
          if (i_group == null)
          {
            String i_username = p_request.getQueryParameter("user");
            if (pString.isValid(i_username))
            {
              pFilter_Allow i_filter = getMediaLibrary().getFilterAllow(i_username);
              // createDocumentList runs before getDocumentList so the user's allow list exists
              // before it is read.
              if (i_key.getName().equals("Access"))
              {
                i_filter.createDocumentList();
                i_group = i_filter.getDocumentList();
              }
              if (i_group == null)
              {
                pFilter_Deny i_dfilter = getMediaLibrary().getFilterDeny(i_username);
                if (i_key.getName().equals("Deny"))
                {
                  i_dfilter.createDocumentList();
                  i_group = i_dfilter.getDocumentList();
                }
              }
              // Each of these switches has a single case, so any other name leaves i_group null.
              // The playlists object is used only when it is a pPlaylists_Default; otherwise the
              // group stays null.
              if (i_group == null) {
                switch (i_name)
                {
                case "Recently Played": 
                  pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                  if ((i_olist instanceof pPlaylists_Default))
                  {
                    i_group = ((pPlaylists_Default)i_olist).getRecentlyPlayed(i_username);
                    break;
                  }
                  break;
                }
              }
              if (i_group == null) {
                switch (i_name)
                {
                case "Continue Watching": 
                  pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                  if ((i_olist instanceof pPlaylists_Default))
                  {
                    i_group = ((pPlaylists_Default)i_olist).getContinueWatching(i_username);
                    break;
                  }
                  break;
                }
              }
              if (i_group == null) {
                switch (i_name)
                {
                case "Recommended": 
                  pMediaLibrary.pMediaLibrary_ObjectList i_olist = getMediaLibrary().getObjectList("playlists.default");
                  if ((i_olist instanceof pPlaylists_Default))
                  {
                    i_group = ((pPlaylists_Default)i_olist).getRecommended(i_username);
                    break;
                  }
                  break;
                }
              }
            }
          }
          // A group found by name is not rendered here but redirected to its ID-based URL. A start
          // value is forwarded alone, as in start=20 giving prefix + id + "/?start=20"; otherwise
          // the whole original query is copied after "/?".
          if (i_group != null)
          {
            String i_start = p_request.getQueryParameter("start");
            if (pString.isValid(i_start)) {
              return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?start=", i_start)).handle(p_request);
            }
            return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?", p_request.getQuery())).handle(p_request);
          }
        }
        else if (i_id.equals("search"))
        {
          // The artist defaults to empty, and the exact value "Season " is also treated as empty
          // when building the search key.
          String i_artist = p_request.getQueryParameter("artist", "");
          String i_name = p_request.getQueryParameter("name");
          if (pString.isValid(i_name))
          {
            i_group = getMediaLibrary().getMediaDocumentGroup(m_id, new pMediaLibrary.pGroupKey(getMediaLibrary(), i_name, i_artist.equals("Season ") ? "" : i_artist));
            if (i_group != null)
            {
              String i_start = p_request.getQueryParameter("start");
              if (pString.isValid(i_start)) {
                return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/?start=", i_start)).handle(p_request);
              }
              // Unlike the name path, a search redirect without start drops the rest of the query.
              return new pHTTPRequestHandler_TemporaryRedirect(pStringUtil.concat(m_prefix_withid, i_group.getID(), "/")).handle(p_request);
            }
          }
        }
        else
        {
          // Any other id is taken as a group ID within m_id and rendered directly, with no
          // redirect.
          i_group = getMediaLibrary().getMediaDocumentGroupByID(m_id, i_id);
        }
        // Name and search lookups that found nothing reach this point with a null group, so the
        // method returns null.
        if (i_group != null) {
          return handle(p_request, i_session, i_group);
        }
        break;
      }
      return null;
    }
    
    /**
     * Builds or reuses a JSON listing of the object list m_id; the text response is cached and
     * replayed through handle on every call.
     */
    private pHTTPMessage_Response handleNames(pHTTPMessage_Request p_request, pHTTPUserSession i_session)
      throws Throwable
    {
      Object i_cached = null;
      // The cache key is built from the library, the request, the session and the object list.
      pHTTPCachedObject i_key = new pMediaLibraryHTTPViewer.pHTTPCachedObject_Key(getMediaLibrary(), p_request, i_session, getMediaLibrary().getObjectList(m_id));
      pObjectCache i_cache = getCache(p_request);
      i_cached = i_cache.get(i_key);
      // A pObject.NULL entry counts as a miss, just like an absent one, so the listing is rebuilt.
      if ((i_cached == null) || (i_cached == pObject.NULL))
      {
        // The JSON is prefixed with "while(1);", so clients must strip that prefix before parsing.
        StringBuilder i_result = new StringBuilder("while(1);");
        i_result.append("{\"library_id\":\"");
        i_result.append(getMediaLibrary().getID());
        i_result.append("\",\"reply\":[");
        int i = 0;
        Object[] i_objs = getMediaLibrary().getList(m_id).getObjectList();
        // When f is given, the named string provider formats every object. Without f, only groups
        // and group-groups get names and other objects are left out of the reply.
        String i_f = p_request.getQueryParameter("f");
        Object[] i_array = i_objs;
        int i_length = i_objs.length;
        for (int i1 = 0; i1 < i_length; i1++)
        {
          Object i_object = i_array[i1];
          String i_name = null;
          if (pString.isValid(i_f))
          {
            i_name = pStringProviders.getDefaultInstance(i_f, false).toString(i_object);
          }
          else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
          {
            i_name = ((pMediaLibrary.pMediaDocumentGroup)i_object).getName();
          }
          else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
          {
            i_name = ((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getName();
          }
          // Unnamed objects are skipped here, but the genre and description arrays keep one entry
          // per object, using null. They therefore line up with reply only if every object got a
          // name: with 3 objects and one unnamed, reply has 2 entries and genre has 3.
          if (i_name != null)
          {
            if (i > 0) {
              i_result.append(',');
            }
            i_result.append('"');
            pJSON.appendJSON(i_result, i_name);
            i_result.append('"');
            i++;
          }
        }
        i_result.append(']');
        // Only lists whose id ends in ".tags" get the extra genre and description arrays.
        if (m_id.endsWith(".tags"))
        {
          i_result.append(",\"genre\":[");
          i = 0;
          i_array = i_objs;
          i_length = i_objs.length;
          for (int i1 = 0; i1 < i_length; i1++)
          {
            Object i_object = i_array[i1];
            String i_name = null;
            if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
            {
              i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
            }
            else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
            {
              i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
            }
            if (i > 0) {
              i_result.append(',');
            }
            if (i_name != null)
            {
              i_result.append('"');
              pJSON.appendJSON(i_result, i_name);
              i_result.append('"');
            }
            else
            {
              i_result.append("null");
            }
            i++;
          }
          i_result.append(']');
          
          i_result.append(",\"description\":[");
          i = 0;
          i_array = i_objs;
          i_length = i_objs.length;
          for (int i1 = 0; i1 < i_length; i1++)
          {
            Object i_object = i_array[i1];
            String i_name = null;
            if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
            {
              i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
            }
            else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
            {
              i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
            }
            if (i > 0) {
              i_result.append(',');
            }
            if (i_name != null)
            {
              i_result.append('"');
              pJSON.appendJSON(i_result, i_name);
              i_result.append('"');
            }
            else
            {
              i_result.append("null");
            }
            i++;
          }
          i_result.append(']');
        }
        i_result.append('}');
        // The cached response carries the current time. Its cache size is the JSON length in
        // characters.
        i_cache.put(i_key, i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"", i_result.toString(), System.currentTimeMillis()), i_result.length());
      }
      // The cached handler produces the text response, and handle(request, response) then finishes
      // it for this request.
      return handle(p_request, ((pHTTPRequestHandler)i_cached).handle(p_request));
    }
    
    /**
     * Appends the body of a genre array with no brackets, so the caller must write "[" and "]"
     * itself. There is one entry per object, with null where the genre is missing or the object is
     * neither kind of group.
     */
    private void handleListObjectGenres(StringBuilder i_result, Object[] i_objects)
    {
      int i = 0;
      Object[] i_array = i_objects;
      int i_length = i_objects.length;
      for (int i_index = 0; i_index < i_length; i_index++)
      {
        Object i_object = i_array[i_index];
        String i_name = null;
        if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
        {
          i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.genre"), null);
        }
        else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
        {
          i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.genre"), null);
        }
        if (i > 0) {
          i_result.append(',');
        }
        if (i_name != null)
        {
          i_result.append('"');
          pJSON.appendJSON(i_result, i_name);
          i_result.append('"');
        }
        else
        {
          i_result.append("null");
        }
        i++;
      }
    }
    
    /**
     * Works like the genre helper but reads metadata.description, again with one entry per object
     * and null where it is missing.
     */
    private void handleListObjectDescriptions(StringBuilder i_result, Object[] i_objects)
    {
      int i = 0;
      Object[] i_array = i_objects;
      int i_length = i_objects.length;
      for (int i_index = 0; i_index < i_length; i_index++)
      {
        Object i_object = i_array[i_index];
        String i_name = null;
        if ((i_object instanceof pMediaLibrary.pMediaDocumentGroup))
        {
          i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroup)i_object).getValue("metadata.description"), null);
        }
        else if ((i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup))
        {
          i_name = pString.valueOf(((pMediaLibrary.pMediaDocumentGroupGroup)i_object).getValue("metadata.description"), null);
        }
        if (i > 0) {
          i_result.append(',');
        }
        if (i_name != null)
        {
          i_result.append('"');
          pJSON.appendJSON(i_result, i_name);
          i_result.append('"');
        }
        else
        {
          i_result.append("null");
        }
        i++;
      }
    }
    
    /**
     * Appends the quoted names of pMediaLibrary_Object entries with no brackets. Other objects are
     * skipped without a placeholder, so the array can be shorter than i_objects.
     */
    private void handleListObjectNames(StringBuilder i_result, Object[] i_objects)
    {
      int i = 0;
      Object[] i_array = i_objects;
      int i_length = i_objects.length;
      for (int i_index = 0; i_index < i_length; i_index++)
      {
        Object i_object = i_array[i_index];
        if ((i_object instanceof pMediaLibrary.pMediaLibrary_Object))
        {
          if (i > 0) {
            i_result.append(',');
          }
          i_result.append('"');
          pJSON.appendJSON(i_result, ((pMediaLibrary.pMediaLibrary_Object)i_object).getName());
          i_result.append('"');
          i++;
        }
      }
    }
  }
}
