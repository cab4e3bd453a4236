/*
 * Serves media-library file actions over HTTP: moving items into another folder, downloading a
 * document's file, fetching a remote or data: URL (optionally transcoded to JPEG) and deleting
 * items. Each action first checks authentication and, where needed, the admin role, then reads its
 * request parameters. It then resolves files, either from the document directly or from the folder
 * given by the play session's first file, and answers with a file body, a JSON status constant or
 * a plain-text error. All actions share the static session handler to find the caller's session
 * and user, and downloads are logged to a dedicated trace file.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.net.pDataURL;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * This is the HTTP Request Viewer server side
 * 
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Path of the download log, read at class-init time of the download action. Its value is
   * appended directly to the absolute configuration folder path, so it starts with a slash.
   */
  private static final pConfigProperty PROP_LOGFILE_DOWNLOADS = new pConfigProperty("server.(${ID}).logfile.downloads",
      "/logs/pMediaLibraryHTTPViewer-downloads.log:append=true:roll=true:folder=true:maxsize=4194304:maxfiles=10:rollnaming=standard",
      true, true, true, false, false);
  /**
   * Passed to the transcoder when a request carries transcode=jpg, so that it produces an image
   * instead of a video.
   */
  public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pDefaultQueryParameters("type=img&format=jpg");
  /**
   * Shared by every action to map a request to its pHTTPUserSession. It is dereferenced without a
   * null check, so it must be assigned before any action handles a request.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  /**
   * Container for the view's action handlers, which are private and stateless apart from the
   * download trace.
   */
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  {
    /**
     * Base for actions that need the URL prefix in order to parse target URLs, which the
     * pHTTPRequest_Handler_Action signatures do not supply.
     */
    private abstract static class pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_Document()
      {

      }

      /**
       * Returns the response to send. An implementation may return null, as MoveItem does when no
       * play session or source folder can be found.
       */
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
          pMediaLibrary.pMediaDocument p_document) throws Throwable;

    }

    /**
     * Moves one or more files from the document's play-session folder into a target folder named
     * either by a library URL (to_url) or by a plain path (to).
     */
    private static class pHTTPRequest_Handler_Action_MoveItem extends pHTTPRequest_Handler_Action_Document
    {
      public pHTTPRequest_Handler_Action_MoveItem()
      {

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_url_prefix,
          pMediaLibrary.pMediaDocument p_document) throws Throwable
      {
        // Authentication is checked before the admin role, so an anonymous caller gets the auth
        // reply rather than a role refusal.
        pHTTPMessage_Response i_reply = checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        i_reply = checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        if (p_document != null)
        {
          pBaseStringBuilder i_sb = new pBaseStringBuilder();
          List<String> i_play_urls = new ArrayList<String>();

          // either a single play_url or a numbered series play_url0, play_url1, ...
          String i_play_url = p_request.getBody_QueryParameter("play_url");
          // Collection stops at the first missing index, so play_url0, play_url1, play_url3 yields
          // only the first two.
          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
              if (!pString.isValid(i_play_url))
                break;
              i_play_urls.add(i_play_url);
            }
            // Parameter errors here are reported as status 200 with error text, so clients must
            // inspect the body.
            if (i_play_urls.size() < 1)
              return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");
          } else
            i_play_urls.add(i_play_url);

          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

          // The play session's first file is used as the source folder, and every item name is
          // resolved inside it.
          pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
          if (i_play_session == null)
            return null;
          else if (i_play_session.getFirstFile() == null)
            return null;

          File i_folder_to = null;
          String i_to_url = p_request.getQueryParameter("to_url");
          String i_to = p_request.getQueryParameter("to");
          // When both are given, to_url wins and to is ignored.
          if (!pString.isValid(i_to_url) && !pString.isValid(i_to))
          {
            return new pHTTPMessage_Response(200, "Error: Missing or invalid to parameter");
          } else if (pString.isValid(i_to_url))
          {
            // to_url is split against the prefix into a list id and an object id, and both must be
            // present.
            String i_list_id = pHTTPRequest_Handler_View.getListIDFromURL(p_url_prefix, i_to_url);
            if (!pString.isValid(i_list_id))
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");
            String i_id = pHTTPRequest_Handler_View.getObjectIDFromURL(p_url_prefix, i_to_url);
            if (!pString.isValid(i_id))
              return new pHTTPMessage_Response(200, "Error: Missing or invalid to_url parameter");

            // A document is tried first, then a group. If neither matches, i_folder_to stays null
            // and the request ends with 422.
            pMediaLibrary.pMediaDocument i_doc = p_document.getMediaLibrary().getMediaDocumentByID(i_list_id, i_id);
            if (i_doc != null)
            {
              i_folder_to = i_doc.getResolvedFile();
              if (i_folder_to == null)
                return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
            } else
            {
              pMediaLibrary.pMediaDocumentGroup i_group = p_document.getMediaLibrary().getMediaDocumentGroupByID(i_list_id, i_id);
              if (i_group != null)
              {
                i_folder_to = i_group.getResolvedFile();
                if (i_folder_to == null)
                  return new pHTTPMessage_Response(200, "Error: Target folder cannot be found");
              }
            }
          } else if (pString.isValid(i_to))
            i_folder_to = new File(i_to);

          if (i_folder_to != null)
          {
            if (!i_folder_to.exists())
              return new pHTTPMessage_Response(200, "Error: Target folder does not exist");
            if (!i_folder_to.isDirectory())
              return new pHTTPMessage_Response(200, "Error: Target folder is not a folder");

            // Defaults: an existing target is not overwritten, and a free numbered name is looked
            // for instead.
            boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
            boolean i_rename = pHTTPMessage_RequestUtil.getBoolean(p_request, "rename", true);

            for (String i_item_url : i_play_urls)
            {
              // The query string is dropped and the path is URL-decoded, then only its last name
              // is kept. For example, /a/My%20Clip.mp4?t=1 becomes "My Clip.mp4" inside the source
              // folder.
              i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
              File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_item_url, "UTF-8")));
              // Items are handled one by one, so an error on a later item returns after earlier
              // items have already been moved.
              if (!i_source.exists())
                return new pHTTPMessage_Response(200, "Error: Source file does not exist");
              if (!i_source.isFile())
                return new pHTTPMessage_Response(200, "Error: Source file is not a file");

              File i_new = new File(i_folder_to, i_source.getName());
              // Moving a file onto itself is skipped rather than reported as a conflict.
              if (i_new.equals(i_source))
                continue;
              // Tries "clip (2).mp4" up to "clip (99).mp4" for clip.mp4, keeping the extension. If
              // all are taken, i_new still exists and the check below reports a conflict.
              if (i_new.exists() && !i_replace && i_rename)
              {
                for (int i = 2; i < 100; i++)
                {
                  String i_name = pFilenameUtil.removeExtension(i_source.getName());
                  String i_ext = pFilenameUtil.getExtension(i_source.getName());
                  i_new = new File(i_folder_to, i_name + " (" + i + ")" + i_ext);
                  if (!i_new.exists())
                    break;
                }
              }
              // Reached with an existing target when rename is off or no free numbered name was
              // found.
              if (i_new.exists() && !i_replace)
                return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
              // The move goes through the framework file utility, and a false result maps to JSON
              // 500.
              if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new))
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }

            return pHTTPRequest_Handler.RESPONSE_JSON_200;
          } else
            return new pHTTPMessage_Response(422, "Error: Target folder cannot be found");
        }

        // Reached only when no document was given.
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    /**
     * Streams a document's resolved file to a logged-in user whose account allows downloads, and
     * records each attempt in the download log.
     */
    private static class pHTTPRequest_Handler_Action_Download extends pHTTPRequest_Handler_Action
    {
      public static final String TRACE_PREFIX = "Download";
      /**
       * Separate trace whose output goes to the file named by PROP_LOGFILE_DOWNLOADS instead of
       * the general trace.
       */
      private static final pTraceImpl m_data_trace = new pTraceImpl();
      static
      {
        // Any failure opening the log is only printed, so class loading still succeeds.
        try
        {
          // Level tracing is switched off for this trace.
          m_data_trace.setLevelTracing(false);
          m_data_trace.setOutputStream(
              new pExtendedFileOutputStream(pConfigUtil.getConfFolder().getAbsolutePath() + new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(PROP_LOGFILE_DOWNLOADS)));
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      public pHTTPRequest_Handler_Action_Download()
      {

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // No admin check: permission comes from the user's canDownload value instead.
        pHTTPMessage_Response i_reply = checkAuth(p_request, false);
        if (i_reply != null)
          return i_reply;

        if (p_document != null)
        {
          File i_file = p_document.getResolvedFile();
          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
          pRegisteredUser i_user = i_session.getRegisteredUser();

          // A missing or unconvertible canDownload value counts as false, so such users get 403
          // and the refusal is logged.
          if (!pBooleanUtil.convert(i_user.getValue("canDownload"), false))
          {
            // When the resolved file is null, the document's unresolved file path is logged
            // instead.
            if (m_data_trace != null)
              m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath(), " (not authorized)");
            return pHTTPMessage_Response.RESPONSE_403;
          }

          // Only an existing regular file is served; anything else is logged as not found and
          // falls through to 404.
          if (i_file != null && i_file.isFile() && i_file.exists())
          {

            if (m_data_trace != null)
              m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") downloading file ", i_file.getAbsolutePath());

            final pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file);
            // Adds an inline Content-Disposition naming the file, so browsers display it rather
            // than forcing a save.
            i_handler.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
            return i_handler.handle(p_request);
          } else if (m_data_trace != null)
            m_data_trace.info(TRACE_PREFIX, ": User ", i_user.getFullName(), " (", i_user.getName(), ") cannot download file ", i_file != null ? i_file.getAbsolutePath() : p_document.getFile().getAbsolutePath(), " (not found)");

        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * Playlist and group-of-groups targets are not downloadable and always give 404.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup i_group_group,
          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    /**
     * Fetches content given by a url parameter, either a data: URL or a network address, and
     * returns it as a file, optionally converted to a JPEG image.
     */
    private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action
    {

      public pHTTPRequest_Handler_Action_DownloadURL()
      {

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply = checkAuth(p_request);
        if (i_reply != null)
          return i_reply;

        // A document or a group only has to be present. Neither is used to locate the content,
        // which comes from the url parameter alone.
        if (p_document != null || i_group != null)
        {

          // The query string takes precedence, and the body is consulted only when it has no valid
          // url.
          String i_play_url = p_request.getQueryParameter("url");
          if (!pString.isValid(i_play_url))
            i_play_url = p_request.getBody_QueryParameter("url");
          if (!pString.isValid(i_play_url))
            return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");

          File i_zip = null;
          // A data: URL is decoded into a temp file whose extension comes from the name parameter,
          // or ".data" when name is absent.
          if (i_play_url.startsWith("data:"))
          {
            final String i_name = p_request.getQueryParameter("name");

            i_zip = pFileUtil.createTempFile("download/download", pString.isValid(i_name) ? pFilenameUtil.getExtension(i_name) : ".data");
            pUnix.writeFile(pDataURL.getInputStream(i_play_url), i_zip);
          } else
          {
            final URL i_url = pURLUtil.create(i_play_url);
            final pHttpClient i_client = new pHttpClient("default");
            // without administration rights, only public addresses are fetched, redirects included
            if (checkAdminRole(p_request) != null)
            {
              if (!isPublic(i_url))
                return pHTTPMessage_Response.RESPONSE_403;
              // The filter is applied to every URL the client fetches, so a redirect to a
              // non-public address is refused too.
              i_client.setURLFilter(pMediaLibraryHTTPViewer::isPublic);
            }

            String[] i_headers = null;

            final String i_accept = p_request.getQueryParameter("accept");
            final String i_accept_lang = p_request.getQueryParameter("accept-language");

            // Custom headers are sent only when both accept and accept-language are given;
            // otherwise the client's defaults apply.
            if (i_accept != null && i_accept_lang != null)
              i_headers = new String[]
              { "Accept", i_accept, "Accept-Language", i_accept_lang };

            // The download returns its body as a local file, which is then served or transcoded.
            final pHttpClient.pRequestAndReply i_rfile = i_client.download(i_url, null, i_headers, null, pHttpClient.RELOAD.AUTO);

            i_zip = i_rfile.getBody();
          }

          final String i_transcode = p_request.getQueryParameter("transcode");
          if (pString.equals(i_transcode, "jpg"))
          {
            // Only transcode=jpg triggers conversion. Any other value serves the fetched content
            // unchanged.
            final pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_zip, QUERY_PARAMS_TRANSCODE_IMAGE);
            i_transcoder.start();
            // The result is served only when the transcoder exposes an output file that exists;
            // otherwise the original content is returned below.
            if (i_transcoder instanceof pHasOutputFile)
            {
              final File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();

              if (i_result != null && i_result.exists() && i_result.isFile())
                return (new pHTTPRequestHandler_FileResponse(i_zip, null)).handleImpl(p_request, i_result, null);
            }
          }

          return (new pHTTPRequestHandler_FileResponse(i_zip)).handle(p_request);
        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * No playlist or group-of-groups variant exists for URL downloads.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup i_group_group,
          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    /**
     * Deletes one or more files from the document's play-session folder, optionally to the recycle
     * bin.
     */
    private static class pHTTPRequest_Handler_Action_DeleteItem extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_DeleteItem()
      {

      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // The method is checked before authentication, so a wrong verb gets 405 even from an
        // anonymous caller.
        if (!p_request.getMethod().equals("DELETE"))
          return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;

        pHTTPMessage_Response i_reply = checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        i_reply = checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        if (p_document != null)
        {
          pBaseStringBuilder i_sb = new pBaseStringBuilder();
          List<String> i_play_urls = new ArrayList<String>();

          // either a single play_url or a numbered series play_url0, play_url1, ...
          String i_play_url = p_request.getBody_QueryParameter("play_url");
          if (!pString.isValid(i_play_url))
          {
            for (int i = 0; i < 1000000; i++)
            {
              i_play_url = p_request.getBody_QueryParameter(pBaseStringBuilder.append(i_sb, "play_url", i));
              if (!pString.isValid(i_play_url))
                break;
              i_play_urls.add(i_play_url);
            }
            // Unlike MoveItem, parameter and source errors here use status 403.
            if (i_play_urls.size() < 1)
              return new pHTTPMessage_Response(403, "Error: Missing or invalid play_url parameter");
          } else
            i_play_urls.add(i_play_url);

          pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

          pHTTPRequest_Handler_Play.pPlaySession i_play_session = getPlaySession(null, p_document, i_session);
          // As in MoveItem, a missing play session or source folder yields a null response.
          if (i_play_session == null)
            return null;
          else if (i_play_session.getFirstFile() == null)
            return null;

          for (String i_item_url : i_play_urls)
          {
            i_item_url = new pURIAndQueryParameters(i_item_url).getPath();
            // The same decoding and base-name step as in MoveItem keeps every item inside the
            // session folder.
            File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_item_url, "UTF-8")));
            if (!i_source.exists())
              return new pHTTPMessage_Response(403, "Error: Source file does not exist");
            if (!i_source.isFile())
              return new pHTTPMessage_Response(403, "Error: Source file is not a file");
            // A file without a parent folder is refused before deletion.
            if (i_source.getParentFile() == null)
              return new pHTTPMessage_Response(403, "Error: Missing or invalid path parameter");

            // recycle defaults to true. A false result from the file utility stops the loop with
            // JSON 500, leaving earlier items already deleted.
            if (!tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_source, false, pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true)))
              return pHTTPRequest_Handler.RESPONSE_JSON_500;
          }

          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }

        // Reached only when no document was given.
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * Playlist and group-of-groups deletions are not handled and always give 404.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
          pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
          pMediaLibrary.pMediaDocumentGroupGroup i_group_group, pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }
  }
}
