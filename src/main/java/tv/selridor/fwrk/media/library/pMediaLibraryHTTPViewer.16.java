/*
 * Serves the media library web viewer's server-side actions, each as a small handler object that
 * takes an HTTP request and returns a ready response. Every action reads its query parameters,
 * checks them in a fixed order and returns an error response at the first failing check. Only then
 * does it touch sessions, users, plugins, files or configuration. All actions share the static
 * session handler for session and user lookups. Success is reported as JSON or as an empty
 * no-cache 200, and failures map to 404, 409-style conflict, 422 or 500 responses.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pPlugin;
import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_ResponseUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Accepts one folder name of 1 to 256 characters. It rejects '/', '<', '>', ':', '"', '|', '?',
   * '*', the control characters U+0000 to U+001F, U+00A0 and U+200B.
   */
  public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\<>:\"|?*\t\r\n\0-\u001f\u00a0\u200b]{1,256}$");
  
  /**
   * The stored value is a '|'-separated list of folders, as the recent-library delete action reads
   * and writes it; it defaults to an empty string.
   */
  public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent","",true,false,true,false);
  
  /**
   * Shared by every action for session and registered-user lookups, so it must be assigned before
   * any action handles a request.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
  
  static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler
  {
    /**
     * Each subclass implements one request action and returns the response to send; it may throw,
     * leaving error handling to the caller.
     */
    static private abstract class pHTTPRequest_Handler_Action
    { 
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
    }
    
    static private class pHTTPRequest_Handler_Action_GetSession extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Get session
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request,null);

        // Add session to the json object
        pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        // The session id lets the client refer to this session later, for example in the
        // delete-session action's id parameter.
        i_result.addMember("id",i_session.getID());
        i_result.addMember("cache",pHTTPRequest_Handler.getCache(p_request));

        // Send response
        return returnJSON(p_request,i_result.toString());
      }
    }
    
    static private class pHTTPRequest_Handler_Action_DeleteSession extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Check method
        if (!p_request.getMethod().equals("DELETE"))
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        // Evaluate param
        String i_id = p_request.getQueryParameter("id");
        // Validation and delete errors here still use status 200 with a plain-text body, so the
        // client must inspect the body rather than the status.
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

        // Delete session
        m_data_server_handler_session.deleteSessionByID(p_request,i_id);

        // Send reply
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }

    static private class pHTTPRequest_Handler_Action_DeleteLibraryRecent extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Check method
        if (!p_request.getMethod().equals("DELETE"))
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        // Evaluate param
        String i_id = p_request.getQueryParameter("folder");
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid folder parameter");

        // Splits the stored list on '|'; for example "a|b|c" gives [a, b, c], and removing "b"
        // writes back "a|c".
        pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LIBRARIES_RECENT),'|');
        // The configuration is written only when an entry was actually removed; an unknown folder
        // leaves it untouched and still gets a 200.
        if (i_recents.remove(i_id))
          new pConfigHandler(pMediaLibraryHTTPViewer.class).setString(PROP_LIBRARIES_RECENT,pStringList.toString(i_recents,"|",false));

        // Send reply
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_ClearCache extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        // The || short-circuits, so the admin check runs only after authentication passed, and
        // i_reply holds whichever check produced a response; a null from both lets the action
        // proceed.
        if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
            ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
          return i_reply;
        
        // Clears the cache of the HTTP server that owns this connection.
        p_request.getHTTPServerConnection().getHTTPServer().clearCache();
        
        return pHTTPRequest_Handler.RESPONSE_JSON_200;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
            ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
          return i_reply;
        
        String i_path = p_request.getQueryParameter("path");
        // The checks run from cheapest to most specific: a non-empty path, then no existing file
        // at that path, then an existing parent directory, then a valid final name.
        if (!pString.isValid(i_path))
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        
        File i_file = new File(i_path);
        if (i_file.exists())
          return pHTTPMessage_Response.RESPONSE_CONFLICT;
        
        File i_parent = i_file.getParentFile();
        // A path with no parent component, such as a bare "music", has no parent file and is
        // rejected rather than resolved against the working directory.
        if (i_parent == null)
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        if (!i_parent.exists())
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        if (!i_parent.isDirectory())
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        
        // Only the last path component is checked against the pattern; the parent part was already
        // proven to be an existing directory.
        Matcher i_matcher = PATTERN_FOLDERNAME.matcher(i_file.getName());
        if (!i_matcher.matches())
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Creating folder: ",i_file.getAbsolutePath(),"...");
        
        try
        {
          // A false result from createFolder falls through to the generic JSON 500 below, while a
          // thrown error returns a 500 carrying its message.
          if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().createFolder(i_file))
            return returnJSON(p_request,null);
        }
        catch (Throwable ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to create folder: ",i_file.getAbsolutePath(),ex);
          return return500(p_request,ex.getMessage());
        }
        
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_RenameFile extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
            ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
          return i_reply;
        
        String i_path = p_request.getQueryParameter("path");
        // An empty or absent path is reported with the same name-parameter message as an invalid
        // name.
        if (!pString.isValid(i_path))
          return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
        
        File i_file = new File(i_path);
        if (!i_file.exists())
          return RESPONSE_JSON_404;
        
        String i_name = p_request.getQueryParameter("name");
        if (!pString.isValid(i_name))
          return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
        // Rejecting both separators keeps the new name a single component, so the rename cannot
        // move the file into another folder.
        if ((i_name.indexOf('/') >= 0) || (i_name.indexOf('\\') >= 0))
          return new pHTTPMessage_Response(422,"Error: Invalid name parameter: contains / or \\");
        // The name passes only if filename sanitising leaves it unchanged; any character that
        // toFilename would alter makes the request fail.
        if (!i_name.equals(pFilenameUtil.toFilename(i_name)))
          return new pHTTPMessage_Response(422,"Error: Invalid name parameter: contains invalid characters");
        
        // The new name stays in the same folder
        File i_target = new File(i_file.getParentFile(),i_name);
        // An existing target is refused with a conflict, so the rename never replaces another file
        // through this action.
        if (i_target.exists())
          return pHTTPMessage_Response.RESPONSE_CONFLICT;
        
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Renaming file: ",i_file.getAbsolutePath()," into ",i_name,"...");
        
        try
        {
          // A false result means the rename did not happen and leads to the generic JSON 500
          // below; exceptions become a 500 with the exception message.
          if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file,i_target,true,true))
            return returnJSON(p_request,null);
        }
        catch (Throwable ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to rename file: ",i_file.getAbsolutePath()," into ",i_name,ex);
          return return500(p_request,ex.getMessage());
        }
        
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_DeleteFile extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pHTTPMessage_Response i_reply;

        if (((i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request)) != null) ||
            ((i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request)) != null))
          return i_reply;
        
        String i_path = p_request.getQueryParameter("path");
        if (!pString.isValid(i_path))
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        
        File i_file = new File(i_path);
        // A missing file yields 404 before the parent check, so a nonexistent path never reaches
        // the parent test.
        if (!i_file.exists())
          return RESPONSE_JSON_404;
        File i_parent = i_file.getParentFile();
        if (i_parent == null)
          return new pHTTPMessage_Response(422,"Error: Missing or invalid path parameter");
        
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Deleting file: ",i_file.getAbsolutePath(),"...");
        
        try
        {
          // A false return from pUnix.delete falls through to the generic JSON 500.
          if (pUnix.delete(i_file))
            return returnJSON(p_request,null);
        }
        catch (Throwable ex)
        {
          if (pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to delete file: ",i_file.getAbsolutePath(),ex);
          return return500(p_request,ex.getMessage());
        }
        
        return pHTTPRequest_Handler.RESPONSE_JSON_500;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_CreateUser extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Get parameters
        String i_username = p_request.getQueryParameter("name");
        if (!pString.isValid(i_username))
          return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
        // The username must be non-empty and match the registered-user pattern; both failures give
        // the same 422 message.
        if (!pRegisteredUser.PATTERN_USERNAME.matcher(i_username).matches())
          return new pHTTPMessage_Response(422,"Error: Missing or invalid name parameter");
        String i_fullname = p_request.getQueryParameter("fullname");
        // The fullname is optional; when absent it is neither validated nor set, but an empty
        // value is still checked against the fullname pattern.
        if (i_fullname != null)
          if (!pRegisteredUser.PATTERN_FULLNAME.matcher(i_fullname).matches())
            return new pHTTPMessage_Response(422,"Error: Missing or invalid fullname parameter");
        
        // Get user manager
        pRegisteredUserManager i_manager = m_data_server_handler_session.getRegisteredUserManager();
        
        // Create user
        try
        {
          pRegisteredUser i_user;
          // A null user from createUser is treated as an internal failure, while invalid arguments
          // and duplicate names arrive as the exceptions handled below.
          if ((i_user = i_manager.createUser(i_username,true)) == null)
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
          
          // Set icon and visible
          i_user.putValue("icon","user.png");
          i_user.putValue("visible","true");
          
          // The first users become admins and are visible on login
          pSimpleList i_users = m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects();
          // The count is read after the user was created, so the newest user gets the admin role
          // and login visibility only while the registered list holds at most three entries.
          if (i_users.size() <= 3)
          {
            i_user.putValue("role.admin","true");
            i_user.putValue("visible_login","true");
          }

          // Update fullname
          if (i_fullname != null)
            i_user.setFullname(i_fullname);
          
          // Send confirmation
          return returnJSON(p_request,null);
        }
        catch (IllegalArgumentException ex )
        {
          // Any IllegalArgumentException from creating or updating the user becomes one generic
          // 422 without naming the parameter.
          return new pHTTPMessage_Response(422,"Error: Missing or invalid parameter");
        }
        catch (pDuplicateNameException ex )
        {
          // A name already taken gives a conflict response instead of an error.
          return pHTTPMessage_Response.RESPONSE_CONFLICT;
        }
      }
    }
    
    static private class pHTTPRequest_Handler_Action_LockUser extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Evaluate parameters
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
        String i_set = p_request.getQueryParameter("set");
        // The set value is converted to a boolean by pBooleanUtil, so its accepted spellings are
        // those of that converter.
        if (!pString.isValid(i_set))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid set parameter");

        // Check user
        pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
        // An unknown id gives a JSON 404 while the parameter errors above still use status 200.
        if (i_user == null)
          return RESPONSE_JSON_404;
        
        // Locks or unlocks the user according to the set parameter.
        m_data_server_handler_session.getRegisteredUserManager().lockUser(i_user,pBooleanUtil.convert(i_set));
        
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_EnableUser extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Evaluate parameters
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
        String i_set = p_request.getQueryParameter("set");
        if (!pString.isValid(i_set))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid set parameter");

        // Check user
        pRegisteredUser i_user = m_data_server_handler_session.getRegisteredUserManager().getUser(i_id);
        if (i_user == null)
          return RESPONSE_JSON_404;
        
        // Enables or disables the user according to the set parameter.
        m_data_server_handler_session.getRegisteredUserManager().enableUser(i_user,pBooleanUtil.convert(i_set));
      
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static class pHTTPRequest_Handler_Action_Reboot extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // The session supplies the username that goes into the info log line.
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Rebooting...");
        
        // Shut down in a separate thread
        Thread i_thread_shutdown = new Thread()
        {
          @Override
          public void run()
          {
            pMediaLibraryHTTPViewer.shutdown("Shutdown Thread");
          }
        };
        // Running shutdown on a separate thread lets this request return its 200 first. The thread
        // is non-daemon so the JVM keeps running until the shutdown code has finished.
        i_thread_shutdown.setDaemon(false);
        i_thread_shutdown.start();
        
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_Shutdown extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        
        // Unlike the reboot action, shutdown runs on the request thread with the session's
        // username, so the 200 is returned only if shutdown() comes back.
        pMediaLibraryHTTPViewer.shutdown(i_session.getUsername());
        
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_StartPlugin extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Evaluate param
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

        pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
        pPlugin i_plugin = i_mgr.getPluginByID(i_id);
        // An unknown plugin and one that cannot start both give a 404, so the client cannot tell
        // these cases apart.
        if ((i_plugin == null) || (!i_plugin.canStart()))
          return RESPONSE_JSON_404;
        
        i_mgr.startPlugin(i_plugin);
        
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_StopPlugin extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        // Evaluate param
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id))
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");

        pPluginManager i_mgr = pFramework.getDefaultInstance().getPluginManager();
        pPlugin i_plugin = i_mgr.getPluginByID(i_id);
        // As with start, an unknown plugin and one that cannot be stopped both give a 404.
        if ((i_plugin == null) || (!i_plugin.canStop()))
          return RESPONSE_JSON_404;
        
        i_mgr.stopPlugin(i_plugin);
        
        return pHTTPMessage_ResponseUtil.RESPONSE_200_NOCACHE;
      }
    }
    
    static private class pHTTPRequest_Handler_Action_Langs extends pHTTPRequest_Handler_Action
    {
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_viewer) throws Throwable
      {
        StringBuilder i_result = new StringBuilder();
        
        // Builds a comma-separated list of quoted ISO names, covering the available languages plus
        // the root. With two languages named X and Y the text is "X","Y"; no brackets are added
        // here.
        for (pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot())
        {
          if (i_result.length() > 0)
            i_result.append(',');
          
          i_result.append('"');
          i_result.append(i_lang.getISOName());
          i_result.append('"');
        }
        
        return pHTTPRequest_Handler_Server.returnJSON(p_request,i_result.toString());
      }
    }
  }
}
