/*
 * Serves a media library over HTTP. One handler answers only requests whose path equals its
 * configured prefix, and picks the work from the "action" query parameter. That work is one of: a
 * registered action object, one of the auto-add job operations, an event stream, or, when nothing
 * matches, a rendered HTML library view. Registered actions live in a static map filled once when
 * the class loads, and the user session comes from a static session handler. Operations that
 * change state call checkAuth and then checkAdminRole before touching the library; the form-based
 * ones first also require a POST with a url-encoded body.
 */
package tv.selridor.fwrk.media.library;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_ByteStream;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Shared session lookup used by handleImpl before any action runs; it is dereferenced without a
   * null check, so it must be assigned before a request reaches the prefix path.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler
  {
    /**
     * Stateless action object stored in m_actions; one instance serves every request for its name,
     * so subclasses must not keep per-request state in fields.
     */
    private abstract static class pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action()
      {
      }

      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
    }

    /**
     * Template for read-only actions: subclasses only build the object, and handle turns it into a
     * JSON reply, or the shared JSON 404 when getObject returns null.
     */
    private abstract static class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_GetObject()
      {
      }

      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pString.pHasJSONString i_object = this.getObject(p_request, p_library, p_viewer);
        if (i_object != null)
          return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request, i_object.toJSONString());
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      protected abstract pString.pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer);
    }

    /**
     * Writes library configuration from a posted form, finding the settable properties by
     * reflection over the public fields of pMediaLibraryConstants.
     */
    private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_SetProperties()
      {
      }

      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Gate order matters: method and content type are checked before authentication, so a GET
        // gets 405 even from an unauthenticated caller, and a wrong body type gets the JSON 404
        // rather than an auth error.
        if (!p_request.getMethod().equals("POST"))
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;

        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        // getFields returns only public fields; field.get(null) below relies on the matching ones
        // being static, because an instance field would need an object to read from.
        Field[] i_fields = pMediaLibraryConstants.class.getFields();
        if (i_fields != null)
        {
          for (Field i_field : i_fields)
          {
            if (pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
            {
              Object i_value = i_field.get(null);

              // A name containing the placeholder ${1} is a template, so one property is written
              // once per id in LISTIDS, each with that id passed as the setter argument.
              if (((pProperty)i_value).getName().indexOf("${1}") >= 0)
              {
                for (String i_id : pMediaLibraryConstants.LISTIDS)
                {
                  String p_name = ((pProperty)i_value).getName(i_id);
                  // Form parameter names use underscores where property names use dots, so a
                  // property named library.name is read from the body parameter library_name.
                  String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
                  // An absent parameter leaves the property untouched, so a partial form updates
                  // only the fields it sends; boolean and integer text that fails to convert falls
                  // back to the property's own default.
                  if (i_pvalue != null)
                  {
                    // Boolean and integer types are tested before the generic pConfigProperty
                    // branch; a value matching none of the three is skipped silently.
                    if (i_value instanceof pConfigBooleanProperty)
                      p_library.getConfigHandler().setBoolean((pConfigBooleanProperty)i_value, new String[] {i_id}, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty)i_value).getDefaultBoolean()));
                    else if (i_value instanceof pConfigIntegerProperty)
                      p_library.getConfigHandler().setInteger((pConfigIntegerProperty)i_value, new String[] {i_id}, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty)i_value).getDefaultInteger()));
                    else if (i_value instanceof pConfigProperty)
                      p_library.getConfigHandler().setString((pConfigProperty)i_value, new String[] {i_id}, i_pvalue);
                  }
                }
              }
              else
                this.updateProperty(p_request, p_library, i_value, ((pHasName)i_value).getName());
            }
          }
        }

        // Success reply with no payload, sent even when no parameter matched any property.
        return pHTTPRequest_Handler_ViewLibrary.returnJSON(p_request, null);
      }

      /**
       * Non-template counterpart of the loop above: same lookup and conversion, but using the
       * setters that take no id argument.
       */
      private void updateProperty(pHTTPMessage_Request p_request, pMediaLibrary p_library, Object i_value, String p_name)
      {
        String i_pvalue = p_request.getBody_QueryParameter(p_name.replace('.', '_'));
        if (i_pvalue == null)
          return;

        if (i_value instanceof pConfigBooleanProperty)
          p_library.getConfigHandler().setBoolean((pConfigBooleanProperty)i_value, pBooleanUtil.convertXMLvalue(i_pvalue, ((pConfigBooleanProperty)i_value).getDefaultBoolean()));
        else if (i_value instanceof pConfigIntegerProperty)
          p_library.getConfigHandler().setInteger((pConfigIntegerProperty)i_value, pIntegerUtil.convert(i_pvalue, ((pConfigIntegerProperty)i_value).getDefaultInteger()));
        else if (i_value instanceof pConfigProperty)
          p_library.getConfigHandler().setString((pConfigProperty)i_value, i_pvalue);
      }
    }

    /**
     * Action name to handler, shared by every instance and filled only in the static block below;
     * handleImpl consults it before its own chain of name checks, so a name registered here
     * shadows any later check.
     */
    private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<String, pHTTPRequest_Handler_Action>();
    static
    {
      m_actions.put("add-file", new pHTTPRequest_Handler_Action_AddFile());
      m_actions.put("add-url", new pHTTPRequest_Handler_Action_AddURL());
      m_actions.put("close", new pHTTPRequest_Handler_Action_Close());
      m_actions.put("download-url", new pHTTPRequest_Handler_Action_DownloadURL());
      m_actions.put("rename", new pHTTPRequest_Handler_Action_Rename());

      m_actions.put("allartworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
      // allartworks and artworks are separate instances of the same class, so both names behave
      // alike.
      m_actions.put("artworks", new pHTTPRequest_Handler_Action_GetArtworkImages());
      m_actions.put("set-artwork", new pHTTPRequest_Handler_Action_SetArtworkImage());
      m_actions.put("backdrops", new pHTTPRequest_Handler_Action_GetBackdropImages());
      m_actions.put("set-backdrop", new pHTTPRequest_Handler_Action_SetBackdropImage());

      m_actions.put("get-errors", new pHTTPRequest_Handler_Action_GetErrors());
      m_actions.put("delete-error", new pHTTPRequest_Handler_Action_DeleteError());

      m_actions.put("get-owners", new pHTTPRequest_Handler_Action_GetOwners());
      m_actions.put("set-owners", new pHTTPRequest_Handler_Action_SetOwners());

      m_actions.put("get-properties", new pHTTPRequest_Handler_Action_GetProperties());
      m_actions.put("set-properties", new pHTTPRequest_Handler_Action_SetProperties());

      m_actions.put("get-recents", new pHTTPRequest_Handler_Action_GetRecents());
      m_actions.put("get-status", new pHTTPRequest_Handler_Action_GetStatus());

      // Combines the library's task list with the visible user jobs into one JSON object.
      m_actions.put("get-threads", new pHTTPRequest_Handler_Action_GetObject()
      {
        protected pString.pHasJSONString getObject(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer)
        {
          pJSONObjectBuilder i_result = new pJSONObjectBuilder();

          // Only a result above -1 sets the list limit; with -1 the builder keeps its own limit.
          int i_list_max_size = pIntegerUtil.parseInteger(p_request.getQueryParameter("max"), 10, -1);
          if (i_list_max_size > -1)
            i_result.getOptions().setListMaxSize(i_list_max_size);
          p_library.getJSONTaskList().append(i_result);

          String i_id;
          pAutoAddFileJob i_job;

          // Only jobs that are visible and implement pHasJSONString are added; for example, three
          // job ids with one hidden job give a two-entry jobs array.
          i_result.addArray("jobs");
          pListUtil.pListIterator<String> i_it = p_library.getUserJobIds();
          int i_len = i_it.size();
          for (int i = 0; i < i_len; i++)
          {
            i_id = i_it.get(i);
            i_job = p_library.getUserJob(i_id);
            if (i_job.isVisible() && (i_job instanceof pString.pHasJSONString))
              i_result.addArrayObject((pString.pHasJSONString)i_job);
          }
          i_result.closeArray();

          return i_result;
        }
      });
      // Pause, resume and purge each call one task-list method on the library; their bodies return
      // null rather than building a response.
      m_actions.put("pause-threads", new pHTTPRequest_Handler_Action_Admin()
      {
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
        {
          p_library.pauseTaskList();
          return null;
        }
      });
      m_actions.put("resume-threads", new pHTTPRequest_Handler_Action_Admin()
      {
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
        {
          p_library.resumeTaskList();
          return null;
        }
      });
      m_actions.put("purge-threads", new pHTTPRequest_Handler_Action_Admin()
      {
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable
        {
          p_library.purgeTaskList();
          return null;
        }
      });
    }

    /**
     * Matched with equals against the request path, so a trailing slash or any sub-path does not
     * match.
     */
    private String m_prefix;

    public pHTTPRequest_Handler_ViewLibrary(pMediaLibraryHTTPViewer p_view, String p_url_prefix, pMediaLibrary p_library)
    {
      super(p_view, p_library);

      m_prefix = p_url_prefix;

      this.addHandler(new pAbstractHTTPRequestHandler()
      {
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
        {
          return null;
        }
      });
    }

    /**
     * Returns null for every path other than the prefix, letting other handlers take the request.
     */
    public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable
    {
      String i_path = p_request.getPath();
      if (i_path.equals(m_prefix))
      {
        pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
        // A non-null result from accept ends the request here, before any action is looked up.
        pHTTPMessage_Response i_response = this.accept(p_request, i_session, null, null);
        if (i_response != null)
          return i_response;

        pHTTPRequest_Handler_Action i_action;
        String i_paction = p_request.getQueryParameter("action");

        // play is excluded from the map lookup, so it always falls through to the later checks
        // and, since none matches it, to the HTML view.
        if ((pString.isValid(i_paction)) && (!i_paction.equals("play")) && ((i_action = m_actions.get(i_paction)) != null))
          return i_action.handle(p_request, this.getMediaLibrary(), this.getViewer());

        // Auto-add job operations are matched one by one in this order; the first equal name wins.
        if (pString.equals(i_paction, "get-autoadd-user-jobs"))
          return handle_getAutoAddUserJobs(p_request);
        if (pString.equals(i_paction, "get-autoadd-user-job"))
          return handle_getAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "create-autoadd-user-job"))
          return handle_createAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "update-autoadd-user-job"))
          return handle_updateAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "delete-autoadd-user-job"))
          return handle_deleteAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "start-autoadd-user-job"))
          return handle_startAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "stop-autoadd-user-job"))
          return handle_stopAutoAddUserJob(p_request);
        if (pString.equals(i_paction, "create-playlist"))
          return handle_createPlaylist(p_request);

        // Opens a server-sent event stream and registers it for changes to the library name
        // property.
        if (pString.equals(i_paction, "events"))
        {
          pHTTPRequestHandler_ByteStream i_rep = new pHTTPRequestHandler_ByteStream("text/event-stream")
          {
          };
          this.getMediaLibrary().getConfigHandler().addPropertyChangeListener(pMediaLibraryConstants.PROP_LIBRARY_NAME, i_rep);

          // The first event carries the stream id so the client can later close it; an id abc
          // gives the text data: {"streamid":"abc"} followed by a blank line.
          i_rep.addContent(pStringUtil.concat("data: {\"streamid\":\"", i_rep.getID(), "\"}\n\n").getBytes(pUseEncoding.CHARSET_UTF_8));
          return i_rep.handle(p_request);
        }
        if (pString.equals(i_paction, "close-events"))
        {
          // Closes the stream named by the streamid query parameter and replies with empty JSON.
          pHTTPRequestHandler_ByteStream.close(p_request.getQueryParameter("streamid"));
          return returnJSON(p_request, null);
        }

        Object i_cached = null;

        // Any other action value, including none, renders the HTML library view for the current
        // session.
        i_cached = getTheaterHTMLView().createXmlView(p_request, i_session, getMediaLibrary(), (Collection)null, "library", this.getVariables(p_request));

        // The rendered text is wrapped with the current time and then passed through handle with
        // the request.
        return handle(p_request, new pHTTPRequestHandler_TextResponse("text/html; charset=\"UTF-8\"", i_cached.toString(), System.currentTimeMillis()).handle(p_request));
      }
      return null;
    }

    /**
     * Admin-only list of visible user jobs; same filter as get-threads, but with no task list and
     * no max parameter.
     */
    private pHTTPMessage_Response handle_getAutoAddUserJobs(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      String i_id;
      pAutoAddFileJob i_job;
      final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
      i_result.addArray("jobs");
      pListUtil.pListIterator<String> i_it = getMediaLibrary().getUserJobIds();
      int i_len = i_it.size();
      for (int i = 0; i < i_len; i++)
      {
        i_id = i_it.get(i);
        i_job = getMediaLibrary().getUserJob(i_id);
        if (i_job.isVisible() && (i_job instanceof pString.pHasJSONString))
          i_result.addArrayObject((pString.pHasJSONString)i_job);
      }
      i_result.closeArray();
      return returnJSON(p_request, i_result.toString());
    }

    private pHTTPMessage_Response handle_getAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      // A missing job-id gets status 200 with plain error text rather than an error status, so
      // clients must inspect the body.
      String i_id = p_request.getQueryParameter("job-id");
      if (!pString.isValid(i_id))
        return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

      pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
      // A hidden job is treated like a missing one, so invisible jobs cannot be read through this
      // action.
      if ((i_job == null) || (!i_job.isVisible()) || (!(i_job instanceof pString.pHasJSONString)))
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      return returnJSON(p_request, ((pString.pHasJSONString)i_job).toJSONString());
    }

    /**
     * Starts a visible job by id with execute(true) and then replies with empty JSON.
     */
    private pHTTPMessage_Response handle_startAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      String i_id = p_request.getQueryParameter("job-id");
      if (!pString.isValid(i_id))
        return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

      pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
      if ((i_job == null) || (!i_job.isVisible()))
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      i_job.execute(true);
      return returnJSON(p_request, null);
    }

    /**
     * Creates a job, fills it from the request through updateJob, and answers with its id; if
     * createUserJob returns null, the reply is 500.
     */
    private pHTTPMessage_Response handle_createAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      pAutoAddFileJob i_job = getMediaLibrary().createUserJob();
      if (i_job != null)
      {
        this.updateJob(p_request, i_job);

        // The reply text starts with while(1); before the object, so job id 7 yields
        // while(1);{"job_id":"7"}.
        return returnJSON(p_request, pStringUtil.concat("while(1);", "{\"job_id\":\"", i_job.getID(), "\"}"));
      }
      return pHTTPMessage_Response.RESPONSE_500;
    }

    /**
     * Uses the same gate order as set-properties: method, then content type, then authentication
     * and admin role, then job lookup.
     */
    private pHTTPMessage_Response handle_updateAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
    {
      if (!p_request.getMethod().equals("POST"))
        return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

      if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null)
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded"))
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      String i_id = p_request.getQueryParameter("job-id");
      if (!pString.isValid(i_id))
        return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

      pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
      // Hidden jobs cannot be updated, so they return the JSON 404 just as unknown ids do.
      if ((i_job == null) || (!i_job.isVisible()))
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      this.updateJob(p_request, i_job);

      return returnJSON(p_request, null);
    }

    /**
     * Stops a visible job by id under the same auth and id checks as start, then replies with
     * empty JSON.
     */
    private pHTTPMessage_Response handle_stopAutoAddUserJob(pHTTPMessage_Request p_request) throws Throwable
    {
      pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
      if (i_reply != null)
        return i_reply;

      String i_id = p_request.getQueryParameter("job-id");
      if (!pString.isValid(i_id))
        return new pHTTPMessage_Response(200, "Error: Missing or invalid job-id parameter");

      pAutoAddFileJob i_job = getMediaLibrary().getUserJob(i_id);
      if ((i_job == null) || (!i_job.isVisible()))
        return pHTTPRequest_Handler.RESPONSE_JSON_404;

      i_job.stop();
      return returnJSON(p_request, null);
    }
  }
}
