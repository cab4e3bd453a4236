/*
 * Serves the administrative HTTP actions of a media library viewer, each as a small action object
 * that takes a request plus the viewer and returns a response, mostly JSON. A nested handler keeps
 * static maps of authenticators and actions keyed by string, and the actions share static state:
 * the HTTP server, the session handler and one JmDNS and one DLNA instance. The actions report
 * network interfaces, return objects as JSON, run a two-step external authentication, remove
 * transcodings, request garbage collection and serve the log file. Posted settings are applied in
 * a fixed order across several config handlers, after which the discovery services are started or
 * stopped when their flags flip.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pHasConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetAddressUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Both flags are system-wide properties whose key holds a server ID placeholder; JmDNS defaults
   * to enabled and DLNA to disabled.
   */
  public static final pConfigBooleanProperty PROP_JMDNS_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).jmdns.enabled",true,true,true,true,false,true));
  public static final pConfigBooleanProperty PROP_DLNA_ENABLED = pConfigBooleanProperty.inSystem(new pConfigBooleanProperty("server.(${ID}).dlna.enabled",false,true,true,true,false,true));
  
  /**
   * Shared by every action and viewer; GetNetworks and SetProperties dereference it, so it must be
   * set before they run.
   */
  private static pHTTPServerObject m_server;
  /**
   * Used to find the user session behind a request, whose username appears in info trace lines.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
  /**
   * Created once at class load; SetProperties starts and stops these instances only when the
   * matching enabled flag changes.
   */
  private static final pJmDNS m_data_jmdns = new pJmDNS();
  private static final pDLNA m_data_dlna = new pDLNA();
  
  static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
    
    /**
     * StartAuth looks authenticators up by the request's id parameter; an unknown id ends in the
     * JSON 404.
     */
    private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<>();
    private static HashMap<String, pHTTPRequest_Handler_Action> m_actions = new HashMap<>();
  
    private static abstract class pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action() {
      }
      
      /**
       * Implementations may throw anything; handling the failure is left to the caller.
       */
      public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable;
    }
    
    private static class pHTTPRequest_Handler_Action_GetNetworks extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetNetworks() {
      }
      
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // For one interface named lo with one address, the result holds the two server addresses,
        // the loopback flag and networks holding one object with display, name lo and a one-string
        // addresses array.
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        i_result.addMember("nonssl_address",pInetAddressUtil.toString(pHTTPServerUtil.getNormalAddress(m_server.getServer())));
        i_result.addMember("ssl_address",pInetAddressUtil.toString(pHTTPServerUtil.getSecureAddress(m_server.getServer())));
        // True when the calling connection's remote address is a loopback address.
        i_result.addMember("loopback",pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()));
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        i_result.addArray("networks");
        // Each interface opens an object and an inner addresses array, which are closed in reverse
        // order so the builder's nesting stays balanced before the outer networks array is closed.
        for (NetworkInterface netint: Collections.list(nets)) {
          i_result.addArrayObject();
          i_result.addMember("display",netint.getDisplayName());
          i_result.addMember("name",netint.getName());
          i_result.addArray("addresses");
          Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
          for (InetAddress inetAddress: Collections.list(inetAddresses)) {
            i_result.addArrayValue(pInetAddressUtil.toString(inetAddress));
          }
          i_result.closeArray();
          i_result.closeObject();
        }
        i_result.closeArray();
        return pHTTPRequest_Handler_Server.returnJSON(p_request,i_result.toString());
      }
    }
    
    private static abstract class pHTTPRequest_Handler_Action_GetObject extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetObject() {
      }
      
      /**
       * Subclasses supply the object; a null result maps to the JSON 404.
       */
      protected abstract pString.pHasJSONString getObject();
      
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pString.pHasJSONString i_object = getObject();
        if (i_object != null) {
          return pHTTPRequest_Handler_Server.returnJSON(p_request,i_object.toJSONString());
        }
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    private static class pHTTPRequest_Handler_Action_StartAuth extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_StartAuth() {
      }
    
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Works in two phases: without auth-response it starts authentication and returns the URL
        // it gets; with auth-response true it hands the request to the authenticator and answers
        // with returnJSON on null.
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id)) {
          // A missing id is reported as plain text with status 200, so clients must check the body
          // rather than the status.
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
        }
        if (m_authenticators != null) {
          pAPIAuthenticator i_auth = m_authenticators.get(i_id);
          if (i_auth != null) {
            if (pHTTPMessage_RequestUtil.getBoolean(p_request,"auth-response",false)) {
              i_auth.handleAuthenticationResponse(p_request);
              return returnJSON(p_request,null);
            }
            else {
              // The callback URL passed in carries the id and auth-response=1.
              String i_url = i_auth.startAuthentication("http://localhost:14080/server?auth-id=" + i_id + "&auth-response=1");
              return
              pHTTPRequest_Handler_Server
                .returnJSON
                  (p_request,
                   new pJSONObjectBuilder.pSingleMemberJSONObjectBuilder("while(1);","url",i_url).toJSONString()
                  );
            }
          }
        }
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    private static class pHTTPRequest_Handler_Action_RemoveTranscoding extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_RemoveTranscoding() {
      }
      
      /**
       * Overridable hook for supplying a different transcoder manager.
       */
      protected pTranscoderManager getTranscoderManager() {
        return pTranscoderManager.getDefaultInstance();
      }
    
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Only DELETE is accepted; every other method gets the method-not-allowed response.
        if (!p_request.getMethod().equals("DELETE")) {
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
        }
        
        String i_id = p_request.getQueryParameter("id");
        if (!pString.isValid(i_id)) {
          return new pHTTPMessage_Response(200,"Error: Missing or invalid id parameter");
        }
        
        pTranscoderManager i_mgr = getTranscoderManager();
        // The id "*" calls removeAll and any other id calls removeByID; in both cases a false
        // result becomes the JSON 404.
        switch (i_id) {
          case "*":
            if (i_mgr.removeAll()) {
              return returnJSON(p_request,null);
            }
            else {
              return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }
        
        if (i_mgr.removeByID(i_id)) {
          return returnJSON(p_request,null);
        }
        
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    private static class pHTTPRequest_Handler_Action_ReclaimMemory extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_ReclaimMemory() {
      }
    
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // The session serves only to name the user in the info traces around the collection
        // request.
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        if (pStaticTraceImpl.isInfoEnabled()) {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Reclaiming memory...");
        }
        // System.gc only requests a collection, which the JVM may ignore; the reply is the 200
        // JSON either way.
        System.gc();
        if (pStaticTraceImpl.isInfoEnabled()) {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Reclaiming memory... Done.");
        }
        return RESPONSE_JSON_200;
      }
    }

    private static class pHTTPRequest_Handler_Action_GetLogFile extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetLogFile() {
      }
      
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Resolved under the config folder, so a folder /x gives
        // /x/logs/pMediaLibraryHTTPViewer.log; a missing file or a directory yields the JSON 404.
        File i_file_log = new File(pConfigUtil.getConfFolder(),"logs/pMediaLibraryHTTPViewer.log");
        if (i_file_log.exists() && !i_file_log.isDirectory()) {
          pHTTPRequestHandler_FileResponse i_response =
          new pHTTPRequestHandler_FileResponse(
            "text/plain",
            i_file_log,
            "/");
          // no-cache is set on the 200 response so each fetch gets the log's current contents.
          i_response.setHeaderValue(200,pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(),"no-cache");
          return i_response.handle(p_request);
        }
        return RESPONSE_JSON_404;
      }
    }

    private static class pHTTPRequest_Handler_Action_SetProperties extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_SetProperties() {
      }
      
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Requires POST with a form-urlencoded body; a missing content type is checked first,
        // since getMIMEType is called on the header, and it or any other type gives the JSON 404.
        if (!p_request.getMethod().equals("POST")) {
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
        }
        if (pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) {
          return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }
        if (!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(),"application/x-www-form-urlencoded")) {
          return pHTTPRequest_Handler.RESPONSE_JSON_404;
        }

        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
        if (pStaticTraceImpl.isInfoEnabled()) {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Updating properties...");
        }
        
        // Flags are read before any update so they can be compared with the values read after all
        // updates.
        boolean i_jmdns = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
        boolean i_dlna = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);

        // Proxy settings are written into the default proxy's own handler and applied at once,
        // before the viewer's settings.
        updateValues(p_request,null,"",pHTTPProxy.class,pHTTPProxy.getDefaultInstance().getConfigHandler());
        pHTTPProxy.getDefaultInstance().apply();

        // Both the viewer's properties and the server constants go into the viewer's config
        // handler with the "server_(*)_" argument.
        updateValues(p_request,null,"server_(*)_",pMediaLibraryHTTPViewer.class,p_viewer.getConfigHandler());
        updateValues(p_request,null,"server_(*)_",pHTTPServerConstants.class,p_viewer.getConfigHandler());
        // The server reads its configuration again only after the viewer's handler is updated, so
        // it picks up the new values in this same request; the ports that pages and DLNA give
        // are read again after it.
        m_server.readConfigHandler();
        // The cached secure and normal ports are refreshed from the server after it has reread its
        // configuration.
        m_data_port_ssl = pHTTPServerUtil.getSecurePort(m_server.getServer());
        m_data_port_nossl = pHTTPServerUtil.getNormalPort(m_server.getServer());
        // Preferred languages are reset only when the form contains a langs_preferred field.
        if (p_request.getBody_QueryParameter("langs_preferred") != null) {
          resetPreferredLangs();
        }

        // Transcoder settings go into a freshly created config handler for the transcoder manager
        // class, with "transcoder_" in the other argument slot.
        updateValues(p_request,"transcoder_",null,pTranscoderManager.class,new pConfigHandler(pTranscoderManager.class));

        // Objects from the named provider that have a config handler are updated with their simple
        // class name plus an underscore, so an object of class Foo gets "Foo_"; other objects are
        // skipped.
        for (Object i_obj:pObjectProviders.getDefaultInstance("pMediaLibraryHTTPViewer.object.provider.server.setproperties").toObjects(this)) {
          if (i_obj instanceof pHasConfigHandler) {
            updateValues(
             p_request,
             i_obj.getClass().getSimpleName() + "_",
             null,
             i_obj.getClass(),
             ((pHasConfigHandler)i_obj).getConfigHandler());
          }
        }
        
        // Each trace level takes the form's boolean and falls back to the level's current state,
        // so an omitted field leaves that level unchanged.
        pStaticTraceImpl.getTracer().setLevel(
          "DEBUG",
          pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_debug",pStaticTraceImpl.isDebugEnabled()));
        pStaticTraceImpl.getTracer().setLevel(
          "ERROR",
          pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_error",pStaticTraceImpl.isErrorEnabled()));
        pStaticTraceImpl.getTracer().setLevel(
          "INFO",
          pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_info",pStaticTraceImpl.isInfoEnabled()));
        pStaticTraceImpl.getTracer().setLevel(
          "WARN",
          pHTTPMessage_RequestUtil.getBodyBoolean(p_request,"trace_warn",pStaticTraceImpl.isWarningEnabled()));

        // Read again after all updates so that any change to the flags made through the form is
        // seen.
        boolean i_jmdns_new = p_viewer.getConfigHandler().getBoolean(PROP_JMDNS_ENABLED);
        boolean i_dlna_new = p_viewer.getConfigHandler().getBoolean(PROP_DLNA_ENABLED);
        
        // Start or stop the discovery services when their enabled flag changed
        if (!i_jmdns && i_jmdns_new) {
          m_data_jmdns.start();
        }
        else
        if (i_jmdns && !i_jmdns_new) {
          m_data_jmdns.stop();
        }

        // DLNA follows the same rule as JmDNS; an unchanged flag leaves the service as it is.
        if (!i_dlna && i_dlna_new) {
          m_data_dlna.start();
        }
        else
        if (i_dlna && !i_dlna_new) {
          m_data_dlna.stop();
        }

        if (pStaticTraceImpl.isInfoEnabled()) {
          pStaticTraceImpl.info("MediaLibraryHTTPViewer","Server (",i_session.getUsername(),"): Updating properties... Done.");
        }

        // Success is answered by returnJSON with no body object.
        return returnJSON(p_request,null);
      }
    }
  }
}
