/*
 * Serves a media library over HTTP, either as a list view identified by m_id or as a page for one
 * media document. handleList answers list requests with batched sub-requests, a bare name listing
 * or a templated JSON or HTML rendering. handleJSONList renders a caller-supplied object list the
 * same way. handle(…, doc) dispatches document actions and otherwise renders the document page.
 * Every rendered reply is stored in the request's object cache as a text response handler, so
 * later requests reuse it until its key no longer matches.
 */
package tv.selridor.fwrk.media.library;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.util.pHTTPCachedObject;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDefaultHasLastModified;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Provides views of media library.
 * <ul>
 *  <li>
 *   Lists:<br/>
 *   Parameters:
 *   <ul>
 *    <li><span class="item">action</span>:<span class="value">"multiple"</span></li>
 *    <li><span class="item">format</span>:<span class="value">"json" for a JSON reply</span></li>
 *    <li><span class="item">names</span>:<span class="value">_boolean_</span></li>
 *    <li><span class="item">contents</span>:<span class="value">"names"</span></li>
 *    <li><span class="item">min</span>:<span class="value">_number_ (default: 1)</span></li>
 *    <li><span class="item">max</span>:<span class="value">_number_ (default: -1)</span></li>
 *   </ul>
 *  </li>
 *  <li>
 *   View of a document:<br/>
 *   Parameters:
 *   <ul>
 *    <li><span class="item">group</span>:<span class="value">_text_</span></li>
 *    <li><span class="item">action</span>:<span class="value">_text_</span></li>
 *    <li><span class="item">play</span></li>
 *    <li><span class="item">view-item</span></li>
 *    <li><span class="item">play_url</span>:<span class="value">_text_</span></li>
 *   </ul>
 *  </li>
 * </ul>
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /**
   * Request handler for one library list; m_id picks the list, the lists whose changes invalidate
   * its cache, and the JSON template name.
   */
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
  
    private String m_id;
    /**
     * Passed unchanged to document actions as their prefix.
     */
    private String m_prefix;
    /**
     * Passed to every list action, including the implicit "play" action.
     */
    private pHTTPRequest_Handler_Play m_handler_play;
  
    /**
     * Document actions receive only the request, the prefix and the document, unlike list actions,
     * which also get the group and the play handler.
     */
    private abstract static class pHTTPRequest_Handler_Action_Document {
    
      public pHTTPRequest_Handler_Action_Document() {
      }
      
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request,String p_prefix,pMediaLibrary.pMediaDocument p_doc) throws Throwable;
    
    }
    
    /**
     * Static, so shared by all view handlers; handle() checks this map before m_actions_docs, so a
     * name present in both always resolves here.
     */
    private static HashMap<String,pHTTPRequest_Handler_Action> m_actions = new HashMap<String,pHTTPRequest_Handler_Action>();
    private static HashMap<String,pHTTPRequest_Handler_Action_Document> m_actions_docs = new HashMap<String,pHTTPRequest_Handler_Action_Document>();
    
    // Body parameter names of the sub-requests (URL and id) of the "multiple" action
    private final static String[] AS;

    /**
     * Parallel to AS: entry i holds the id echoed back beside the result of the sub-request whose
     * URL is AS[i].
     */
    private final static String[] IDS;

    private pHTTPMessage_Response handleList(pHTTPMessage_Request p_request,pHTTPUserSession i_session) throws Throwable {
      // accept() may answer on its own, for instance to refuse the request, and then nothing else
      // runs.
      pHTTPMessage_Response i_response = this.accept(p_request,i_session,null,null);
      if (i_response != null) return i_response;

      if (pHTTPMessage_RequestUtil.getBoolean(p_request,"names",false)) {
        return this.handleNames(p_request,i_session);        
      }
      
      {
        String i_paction = p_request.getQueryParameter("action");
        // Batch mode: each URL in the body is run as its own GET, and the replies come back as one
        // JSON array of {id, result}.
        if (pString.equals(i_paction,"multiple")) {
          pJSONObjectBuilder i_result = new pJSONObjectBuilder();
          i_result.addArray("results");
          int i_max = AS.length;
          for(int i=0;i<i_max;i++) {
            // The loop stops at the first missing URL, so pairs after a gap are ignored and at
            // most AS.length sub-requests run.
            String i_a = p_request.getBody_QueryParameter(AS[i]); if (!pString.isValid(i_a)) break;
            String i_id = p_request.getBody_QueryParameter(IDS[i]);
    
            pDefaultHTTPMessage_Request i_rq = new pDefaultHTTPMessage_Request(p_request.getHTTPServerConnection(),"GET",i_a);
            // The sub-request takes over the caller's values before handleImpl runs it in-process,
            // so it is answered with the same context as the outer request.
            p_request.copyValues(i_rq);
            pHTTPMessage_Response i_rp = this.handleImpl(i_rq);
            
            i_result.addArrayObject();
              i_result.addMember("id",i_id);
              // A sub-request with no response or no content yields an empty string, so every id
              // still appears in the array.
              i_result.addMember("result",(i_rp != null && i_rp.getContent() != null) ? new String(i_rp.getContent(),pUseEncoding.CHARSET_UTF_8) : "");
            i_result.closeObject();
          }
          i_result.closeArray();
          
          return returnUnprotectedJSON(p_request,i_result.toCharSequence());
        }
      }
            
      // JSON output is chosen when the format parameter reads "json"; otherwise the HTML view is
      // built.
      boolean i_json = p_request.queryParameterEquals("format","html","json");
      
      Object i_cached = null;

      // The cache key carries the last-modified state of m_id's list; the steps below raise it to
      // the newest of each related list, so a change there also misses the cache.
      pHTTPCachedObject i_key = new pHTTPCachedObject_Key(this.getMediaLibrary(),p_request,i_session,this.getMediaLibrary().getObjectList(m_id)); 
      // Group views also depend on playlist medias and the default playlist.
      if (m_id.equals("playlists.groups")) {
        i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList("playlists.medias")));
        i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList("playlists.default")));
      }

      // Tag views merge every list in LISTIDS_FOR_TAGS, so any of them can invalidate the cached
      // reply.
      if (m_id.endsWith(".tags")) {
        for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
          i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList(i_lid)));
        }
      }

      // Genre views other than "music.genres" merge every genre list except "music.genres" itself.
      if (m_id.endsWith(".genres") && !m_id.equals("music.genres")) {
        for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES) {
          if (!i_lid.equals("music.genres")) {
            i_key.setLasModified(pDefaultHasLastModified.maxLastModified(i_key,this.getMediaLibrary().getObjectList(i_lid)));
          }
        }
      }
      
      pObjectCache i_cache = this.getCache(p_request);

      i_cached = i_cache.get(i_key);
      // Both a real miss and the cache's NULL marker cause a rebuild.
      if (i_cached == null || i_cached == pObject.NULL) {
        if (i_json) {
          // "while(1);" prefix guards the JSON reply against script inclusion
          StringBuilder i_result = new StringBuilder("while(1);");
          i_result.append("{\"library_id\":\"");i_result.append(this.getMediaLibrary().getID());i_result.append('"');
          i_result.append(",\"reply\":[");

          String i_contents = p_request.getQueryParameter("contents");
          // Names-only mode lists every object of the list or lists involved, without paging or
          // templates.
          if (pString.equals(i_contents,"names")) {
            if (m_id.endsWith(".tags")) {
              long i_total = 0;
              for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                // A comma is written only when something was already written and this list is
                // non-empty; for list sizes 0, 2, 0, 3 this gives one comma, between the second
                // and fourth lists.
                if (i_total > 0 && i_objects.length > 0) i_result.append(',');
                this.handleListObjectNames(i_result,i_objects);
                i_total += i_objects.length;
              }
              i_result.append(']');
              
              i_result.append(",\"genre\":[");
              long i_genre_total = 0;
              for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                if (i_genre_total > 0 && i_objects.length > 0) i_result.append(',');
                this.handleListObjectGenres(i_result,i_objects);
                i_genre_total += i_objects.length;
              }
              i_result.append(']');

              i_result.append(",\"description\":[");
              long i_description_total = 0;
              for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_TAGS) {
                Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                if (i_description_total > 0 && i_objects.length > 0) i_result.append(',');
                this.handleListObjectDescriptions(i_result,i_objects);
                i_description_total += i_objects.length;
              }
              i_result.append(']');

              // count and total are both the number of objects across all tag lists; the genre and
              // description arrays repeat those same objects.
              i_result.append(",\"count\":");i_result.append(i_total);              
              i_result.append(",\"total\":");i_result.append(i_total);              
            }
            else if (m_id.endsWith(".genres") && !m_id.equals("music.genres")) {
              long i_total = 0;
              for(String i_lid : pMediaLibraryConstants.LISTIDS_FOR_GENRES) {
                if (!i_lid.equals("music.genres")) {
                  Object[] i_objects = this.getMediaLibrary().getList(i_lid).getObjectList();
                  if (i_total > 0 && i_objects.length > 0) i_result.append(',');
                  this.handleListObjectNames(i_result,i_objects);
                  i_total += i_objects.length;
                }
              }
              i_result.append(']');
      
              i_result.append(",\"count\":");i_result.append(i_total);              
              i_result.append(",\"total\":");i_result.append(i_total);              
            }
            else {
              // An ordinary list yields its own names, and count and total are its size.
              Object[] i_objects = this.getMediaLibrary().getList(m_id).getObjectList();
              this.handleListObjectNames(i_result,i_objects);
              i_result.append(']');

              i_result.append(",\"count\":");i_result.append(i_objects.length);              
              i_result.append(",\"total\":");i_result.append(i_objects.length);              
            }
          }
          else {  
            // The theater view picks the objects, given all query parameters, so filtering happens
            // before min and max are applied.
            List<Object> i_objects = this.getTheaterHTMLView().getList(i_session,this.getMediaLibrary(),m_id,p_request.getQueryParameters());          
            
            // min is a 1-based start position; max, if positive, is the 1-based position to stop
            // at; unparsable values fall back to 1 and -1.
            int i_min     = pIntegerUtil.convert(p_request.getQueryParameter("min",      "1"),1);
            int i_max     = pIntegerUtil.convert(p_request.getQueryParameter("max",     "-1"),-1);
            List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);
    
            String i_template = this.getTheaterHTMLView().getTextFileTemplate(pStringUtil.concat("json/object-",m_id,".json"));
            
            int i_count = 0;
            if (i_min <= i_objects.size()) {
              // With min=3 and max=5 the loop visits indices 2, 3 and 4, so at most three objects
              // are written; objects that are not library objects are skipped but still use up
              // positions.
              for(int i=i_min-1;i<i_objects.size();i++) {
                Object i_object = i_objects.get(i);
                
                if (!(i_object instanceof pMediaLibrary.pMediaLibrary_Object)) continue;

                if (i_count > 0) i_result.append(',');      
                i_result.append(this.getTheaterHTMLView().createTextView2(p_request,i_session,this.getMediaLibrary(),(pMediaLibrary.pMediaLibrary_Object)i_object,i_template,i_variables));      
                i_count++;
                if (i_max > 0 && i + 1 == i_max) break;              
              }
            }
            // count is the number of objects written, while total is the size of the whole list
            // before paging.
            i_result.append("],\"count\":");i_result.append(i_count);
            i_result.append(",\"total\":");i_result.append(i_objects.size());
          }
        
          i_result.append('}');
        
          // The reply length is passed to the cache along with the entry.
          i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",i_result.toString(),System.currentTimeMillis()),i_result.length());
        }
        else {
          // The HTML view renders the whole list at once; min and max play no part here.
          String i_text = this.getTheaterHTMLView().createXmlView(p_request,i_session,this.getMediaLibrary(),this.getMediaLibrary().getList(m_id),m_id,this.getVariables(p_request));
          
          i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text,System.currentTimeMillis()),i_text.length());
        }
      }
      
      // The cached text handler builds the actual response, which this.handle then finishes for
      // this request.
      return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
    }

    /**
     * Renders a caller-supplied list with the given template, paging by min and max as in
     * handleList; the cache entry is looked up by i_key alone, with no last-modified check.
     */
    private pHTTPMessage_Response handleJSONList(pHTTPMessage_Request p_request,pHTTPUserSession i_session,List<Object> i_objects,String i_key,String i_template) throws Throwable {
      Object i_cached = null;

      pObjectCache i_cache = this.getCache(p_request);
      i_cached = i_cache.get(i_key);
      if (i_cached == null || i_cached == pObject.NULL) {
        StringBuilder i_result = new StringBuilder("while(1);");
        i_result.append("{\"library_id\":\"");i_result.append(this.getMediaLibrary().getID());i_result.append('"');
        i_result.append(",\"reply\":[");

        int i_min = pIntegerUtil.convert(p_request.getQueryParameter("min", "1"), 1);
        int i_max = pIntegerUtil.convert(p_request.getQueryParameter("max","-1"),-1);
        
        List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);
        
        int i_count = 0;
        if (i_min <= i_objects.size()) {
          for(int i=i_min-1;i<i_objects.size();i++) {
            Object i_object = i_objects.get(i);
            
            if (!(i_object instanceof pMediaLibrary.pMediaLibrary_Object)) continue;
            
            if (i_count > 0) i_result.append(',');      
            i_result.append(this.getTheaterHTMLView().createTextView2(p_request,i_session,this.getMediaLibrary(),(pMediaLibrary.pMediaLibrary_Object)i_object,i_template,i_variables));      
            i_count++;
            if (i_max > 0 && i + 1 == i_max) break;              
          }
        }
        i_result.append("],\"count\":");i_result.append(i_count);
        i_result.append(",\"total\":");i_result.append(i_objects.size());
      
        i_result.append('}');
      
        i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("application/json; charset=\"UTF-8\"",i_result.toString(),System.currentTimeMillis()),i_result.length());
      }
      
      return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
    }
    
    /**
     * Handles a request for one document: it resolves the optional group, dispatches actions, then
     * serves a cached or newly rendered page.
     */
    private pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pHTTPUserSession i_session,pMediaLibrary.pMediaDocument i_doc) throws Throwable {
      pMediaLibrary.pMediaDocumentGroup i_group = null;
      
      String i_group_id = p_request.getQueryParameter("group");
      // The group is looked up inside this handler's list; a missing or empty group parameter
      // leaves it null for accept() and the actions.
      if (pString.isValid(i_group_id)) i_group = this.getMediaLibrary().getMediaDocumentGroupByID(m_id,i_group_id);

      pHTTPMessage_Response i_response = this.accept(p_request,i_session,i_group,i_doc);
      if (i_response != null) return i_response;

      // HEAD requests get a plain 200 and no rendering, after accept() has had its say.
      if (p_request.getMethod().equals("HEAD")) {
        return pHTTPMessage_Response.RESPONSE_200;
      }
    
      {
        String i_paction = p_request.getQueryParameter("action");
        if (pString.isValid(i_paction)) {
          // An action name that is unknown to both maps falls through to the normal page view.
          pHTTPRequest_Handler_Action i_action = m_actions.get(i_paction);
          if (i_action != null) return i_action.handle(p_request,i_group,i_doc,m_handler_play);
          
          pHTTPRequest_Handler_Action_Document i_action_doc = m_actions_docs.get(i_paction);
          if (i_action_doc != null) return i_action_doc.handle(p_request, m_prefix, i_doc);
        }
      }

      {
        // The mere presence of a "play" parameter, with any value, runs the "play" action.
        if (p_request.getQueryParameter("play") != null) {
          pHTTPRequest_Handler_Action i_action = m_actions.get("play");
          if (i_action != null) return i_action.handle(p_request,i_group,i_doc,m_handler_play);
        }
      }
    
      pObjectCache i_cache = this.getCache(p_request);
      
      String i_key = p_request.getCanonicalURI();
      
      // The page is cached under its canonical URI, checked against a last-modified key built from
      // the library, the request, the session and the document.
      Object i_cached = i_cache.get(i_key,pMediaLibraryHTTPViewer.lastModifiedKey(this.getMediaLibrary(),p_request,i_session,i_doc),null);
      if (i_cached == null || i_cached == pObject.NULL || i_cached.toString() == null) {
        List<? extends Map<CharSequence,Object>> i_variables = this.getVariables(p_request);
        
        // When view-item holds the empty value and a play_url is given, the last variable map gets
        // that URL and a template named after the document's list, e.g. "view-item.music.xml" for
        // list "music".
        if (p_request.queryParameterEquals("view-item",null,"")) {
          String i_play_url = p_request.getQueryParameter("play_url");
          if (pString.isValid(i_play_url)) {
            i_variables.get(i_variables.size() - 1).put("play_url",i_play_url);
            i_variables.get(i_variables.size() - 1).put("template",pStringUtil.concat("view-item.",i_doc.getListID(),".xml"));
          }
        }
    
        Object i_text = this.getTheaterHTMLView().createXmlView(p_request,i_session,i_doc,i_variables);
        // Only a non-null view is stored, keyed by the URI with its text length as the size.
        if (i_text != null) i_cache.put(i_key,i_cached = new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"",i_text.toString(),System.currentTimeMillis()),i_text.toString().length());
      }
      
      // As in handleList, the cached handler produces the response, which this.handle then
      // finishes.
      return this.handle(p_request,((pHTTPRequestHandler)i_cached).handle(p_request));
    }    
  }
  
}
