/*
 * Serves HTTP actions for a media library viewer that let an authenticated admin add pictures to a
 * library folder and copy media files into a server-side folder. Each action handler checks the
 * request, then the user session and admin role, then the request parameters, and only then
 * touches the file system. Picture downloads first look for a local copy through the registered
 * play handlers and otherwise fetch the URI itself. Copy actions check every source before copying
 * any file and stop at the first failure, so files copied before that failure stay in place.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessageHeader;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_JSONResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pContentTypeString;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Holds the state shared by the nested request handlers: the session handler used to find a
 * request's user session, and the play handlers registered per library.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
  /**
   * Looked up by the manage-item action to get the caller's user session, which then selects the
   * play session whose first file is the source folder.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  /**
   * One play handler per library; the add-pictures action asks each of them in turn to map an
   * image URI to a local file before it falls back to fetching the URI.
   */
  private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play =
                                                       new HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> ();

  /**
   * Groups the admin action handlers for the viewer; every action here returns a 404 JSON response
   * for call shapes it does not support.
   */
  static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
  {
    /**
     * Downloads one or more images, given by URI in a form-urlencoded POST body, into the folder
     * of the addressed document.
     */
    private static class pHTTPRequest_Handler_Action_AddPictures extends pHTTPRequest_Handler_Action
    {
      /**
       * Parameter names for indexes 0 to 255 are built once so that the common case does not build
       * a string on every request; higher indexes are built on demand.
       */
      private static final String[] IMAGE_URI = new String[256];
      private static final String[] IMAGE_NAME = new String[256];
      private static final String[] IMAGE_LASTMODIFIED = new String[256];

      /**
       * A single builder is shared across all three names of every index, so each append call must
       * return its own String for the arrays to hold distinct values.
       */
      static
      {
        pBaseStringBuilder i_sb = new pBaseStringBuilder ();

        for (int i = 0; i < IMAGE_URI.length; i++)
        {
          IMAGE_URI [i] = pBaseStringBuilder.append (i_sb, "image-uri", i);
          IMAGE_NAME [i] = pBaseStringBuilder.append (i_sb, "image-name", i);
          IMAGE_LASTMODIFIED [i] = pBaseStringBuilder.append (i_sb, "image-lastModified", i);
        }
      }

      /**
       * Guards run from cheapest to most privileged: POST method, a Content-Type header that is
       * form-urlencoded, authentication, admin role, and finally a document that resolves to an
       * existing directory.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroup p_group,
                                          pMediaLibrary.pMediaDocument p_document,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        // A non-null reply from a check is an error response and ends the request; null means the
        // check passed.
        pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod (p_request);

        if (i_reply != null)
          return i_reply;

        // Without a Content-Type header the form body cannot be read, so the request is answered
        // with 404 just like an unsupported type.
        if (pHTTPMessageHeaderUtil.getHeader_ContentType (p_request) == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        if (!pContentTypeString.valueEquals (p_request.getHeaderValue (pHTTPMessageHeader.LHEADER_NAME_CONTENT_TYPE.toString ()),
                                             "application/x-www-form-urlencoded"))
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

        if (i_reply != null)
          return i_reply;

        i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

        if (i_reply != null)
          return i_reply;

        // Pictures are added to the folder of a single document, so the calls without a document,
        // and the playlist and group-group shapes further below, are all refused.
        if (p_document == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        File i_folder = p_document.getResolvedFile ();

        if ((i_folder == null) || !i_folder.isDirectory ())
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        // A non-null reply here reports bad parameters or failed downloads; null means every
        // requested picture was stored.
        i_reply = handleURLFormData (p_request, i_folder);

        if (i_reply != null)
          return i_reply;

        // On success the reply carries no payload object, only the standard JSON response.
        return pHTTPRequest_Handler_View.returnJSON (p_request, null);
      }

      /**
       * Works in two passes over the same parameters: the first validates every URI and counts
       * them, so a malformed one returns its error before any file is written; the second
       * downloads each image and collects the names of the ones that failed.
       */
      private pHTTPMessage_Response handleURLFormData(pHTTPMessage_Request p_request,
                                                      File i_folder) throws URISyntaxException,
                                                                            Throwable
      {
        // Counts the valid URIs; it is later compared with the number of downloads that succeeded
        // to decide whether to report an error.
        int i_n = 0;
        // A response object from checkURI means the parameter is present but invalid, a String is
        // a URI to fetch, and null means the parameter is absent.
        Object i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, "image-uri", true);

        if (i_check instanceof pHTTPMessage_Response)
          return (pHTTPMessage_Response) i_check;

        if (i_check instanceof String)
          i_n++;

        pBaseStringBuilder i_sb = new pBaseStringBuilder ();

        // Numbered parameters must be contiguous: the first missing index ends the scan, so with
        // image-uri at indexes 0, 1 and 3 the URI at index 3 is never seen. At most 1000 are read.
        for (int i = 0; i < 1000; i++)
        {
          // Index 300, for example, is past the 256 precomputed names, so its name is built from
          // the prefix and the index.
          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, (i < IMAGE_URI.length) ? IMAGE_URI [i] : pBaseStringBuilder.append (i_sb, "image-uri", i), true);

          if (i_check == null)
            break;

          if (i_check instanceof pHTTPMessage_Response)
            return (pHTTPMessage_Response) i_check;

          if (i_check instanceof String)
            i_n++;
        }

        // The same option map is reused for every picture; only the target date entry is replaced
        // per picture, so the other four flags apply to all downloads.
        HashMap <String, Object> i_options = new HashMap <String, Object> (5);

        i_options.put (pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName (), true);
        i_options.put (pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName (), true);
        i_options.put (pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName (), true);
        i_options.put (pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName (), true);

        File i_fresult;
        // The error list is created lazily on the first failed download, so it stays null when
        // every picture succeeds.
        StringBuilder i_errors = null;
        int i_errorc = 0;
        int i_total = 0;

        // The unnumbered image-uri parameter is handled before the numbered ones; it is fetched
        // again here because the first pass kept only its count.
        i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, "image-uri", true);

        if (i_check instanceof String)
        {
          File i_file = null;

          // HashMap iteration order is unspecified, so if several play handlers can map the URI,
          // which file is used is not fixed; the first non-null result wins.
          for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values ())
            if ((i_file = i_handler_play.getFile (p_request, (String) i_check)) != null)
              break;

          // The name is taken as sent and falls back to picture-001.jpg only when the parameter is
          // absent.
          String i_name = p_request.getBody_QueryParameter ("image-name", "picture-001.jpg");

          // The lastModified value defaults to "0" when absent and is converted by the option's
          // own getLong.
          i_options.put (pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName (),
                         pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong (p_request.getBody_QueryParameter ("image-lastModified",
                                                                                                         "0")));

          File i_target = new File (i_folder,
                                    i_name);

          // The containment check runs before the download, so a name such as ../x.jpg that
          // resolves outside the folder is counted as a failure and nothing is fetched.
          if (isInsideFolder (i_folder, i_target) &&
              (i_fresult = pDesktop.getDefaultInstance ().downloadImage (null,
                                                                         new pImageURIDocument ((i_file != null) ? i_file.toURI () : new URI ((String) i_check)),
                                                                         i_target,
                                                                         i_options)) != null)
          {
            // The download result is registered as a created file, which here happens without the
            // =Thumbs check applied to numbered pictures.
            tv.selridor.fwrk.util.pFileUtil.getDefaultInstance ().created (i_fresult);

            i_total++;
          }
          else
          {
            // A failure of the unnumbered picture starts the error list with its parameter name
            // and bumps the count so later entries are prefixed by a comma.
            i_errors = new StringBuilder ("{\"error_params\":[\"image-uri\"");
            i_errorc++;
          }
        }

        String i_param;

        // Walks the same contiguous numbered parameters as the first pass, again stopping at the
        // first absent index.
        for (int i = 0; i < 1000; i++)
        {
          i_param = (i < IMAGE_URI.length) ? IMAGE_URI [i] : pBaseStringBuilder.append (i_sb, "image-uri", i);

          i_check = pHTTPRequest_Handler_Action_SetImage.checkURI (p_request, i_param, true);

          if (i_check == null)
            break;

          if (i_check instanceof String)
          {
            File i_file = null;

            for (pHTTPRequest_Handler_Play i_handler_play: m_data_server_handlers_play.values ())
              if ((i_file = i_handler_play.getFile (p_request, (String) i_check)) != null)
                break;

            // The per-index name and date parameters share the index of the URI; a missing name
            // falls back to picture-001.jpg.
            String i_name = p_request.getBody_QueryParameter ((i < IMAGE_NAME.length) ? IMAGE_NAME [i] : pBaseStringBuilder.append (i_sb, "image-name", i), "picture-001.jpg");

            i_options.put (pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getName (),
                           pDesktop.DOWNLOAD_OPTION_DATE_TARGET.getLong (p_request.getBody_QueryParameter ((i < IMAGE_LASTMODIFIED.length) ? IMAGE_LASTMODIFIED [i] : pBaseStringBuilder.append (i_sb, "image-lastModified", i),
                                                                                                           "0")));

            // An empty or otherwise invalid name is also replaced by the default, so every picture
            // gets a file name inside the folder.
            File i_target = new File (i_folder,
                                      pString.isValid (i_name) ? i_name : "picture-001.jpg");

            // Same containment rule as the unnumbered picture: the canonical target must lie
            // strictly below the canonical folder.
            if (isInsideFolder (i_folder, i_target) &&
                (i_fresult = pDesktop.getDefaultInstance ().downloadImage (null,
                                                                           new pImageURIDocument ((i_file != null) ? i_file.toURI () : new URI ((String) i_check)),
                                                                           i_target,
                                                                           i_options)) != null)
            {
              // The created-file notification is sent for numbered pictures only when the folder
              // already has a =Thumbs entry.
              if (new File (i_folder, "=Thumbs").exists ())
                tv.selridor.fwrk.util.pFileUtil.getDefaultInstance ().created (i_fresult);

              i_total++;
            }
            else
            {
              // Every failed numbered picture adds its own parameter name to the list, giving the
              // caller the indexes to retry.
              if (i_errors == null)
                i_errors = new StringBuilder ("{\"error_params\":[\"image-uri\"");

              if (i_errorc > 0)
                i_errors.append (',');

              i_errors.append ('\"').append (i_param).append ('\"');
              i_errorc++;
            }
          }
        }

        // A mismatch between valid URIs and stored pictures means at least one download or
        // containment check failed; the reply then carries the collected parameter names.
        if (i_total != i_n)
        {
          i_errors.append ("]}");

          pHTTPMessage_Response i_result = new pHTTPMessage_JSONResponse (i_errors.toString ());

          i_result.setStatus ("Error: Some pictures could not be added");

          return i_result;
        }

        // Null tells the caller that every requested picture was stored.
        return null;
      }

      /**
       * Compares canonical paths, so symbolic links and .. segments are resolved before the test.
       */
      private static boolean isInsideFolder(File p_folder,
                                            File p_file) throws IOException
      {
        String i_base = p_folder.getCanonicalPath ();
        String i_path = p_file.getCanonicalPath ();

        // The separator is appended before the prefix test, so for folder /lib/pics the path
        // /lib/pics/a.jpg passes while /lib/pics2/a.jpg and /lib/pics itself do not.
        return i_path.startsWith (i_base.endsWith (File.separator) ? i_base : i_base + File.separator);
      }

      /**
       * Adding pictures to a playlist is not supported.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroup p_group,
                                          pMediaLibrary.pMediaDocument p_document,
                                          pPlaylist p_list) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * Adding pictures to a group of groups is not supported.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }

    /**
     * Applies a subclass-defined file operation to items of a play session, named by their play
     * URLs, writing into the folder given by the to parameter.
     */
    private static abstract class pHTTPRequest_Handler_Action_ManageItem extends pHTTPRequest_Handler_Action
    {
      public pHTTPRequest_Handler_Action_ManageItem ()
      {
      }

      /**
       * Checks authentication and admin role, gathers the play URLs, validates the target folder,
       * then resolves each URL against the first file of the caller's play session and processes
       * it.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroup p_group,
                                          pMediaLibrary.pMediaDocument p_document,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

        if (i_reply != null)
          return i_reply;

        i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

        if (i_reply != null)
          return i_reply;

        if (p_document == null)
          return pHTTPRequest_Handler.RESPONSE_JSON_404;

        pBaseStringBuilder i_sb = new pBaseStringBuilder ();
        ArrayList <String> i_play_urls = new ArrayList <String> ();
        // A single play_url body parameter takes precedence; numbered play_url parameters are read
        // only when it is absent or invalid.
        String i_play_url = p_request.getBody_QueryParameter ("play_url");

        if (!pString.isValid (i_play_url))
        {
          // Without a single play_url, collect the numbered play_url parameters
          for (int i = 0; i < 1000000; i++)
          {
            // The numbered parameters must be contiguous from index 0; the first missing or
            // invalid one ends the list.
            i_play_url = p_request.getBody_QueryParameter (pBaseStringBuilder.append (i_sb, "play_url", i));

            if (!pString.isValid (i_play_url))
              break;

            i_play_urls.add (i_play_url);
          }

          // Parameter errors here are reported with HTTP status 200 and the error text as the
          // status message.
          if (i_play_urls.size () < 1)
            return new pHTTPMessage_Response (200,
                                              "Error: Missing or invalid play_url parameter");
        }
        else
          i_play_urls.add (i_play_url);

        // The target folder comes from the URL query string, not from the form body that carries
        // the play URLs.
        String i_to = p_request.getQueryParameter ("to");

        if (!pString.isValid (i_to))
          return new pHTTPMessage_Response (200,
                                            "Error: Missing or invalid to parameter");

        // A relative path in to is resolved against the server process's working directory.
        File i_folder_to = new File (i_to);

        if (!i_folder_to.exists ())
          return new pHTTPMessage_Response (200,
                                            "Error: Target folder does not exist");

        if (!i_folder_to.isDirectory ())
          return new pHTTPMessage_Response (200,
                                            "Error: Target folder is not a folder");

        // The play session is chosen by the document and the caller's user session, so each user
        // works on the items of their own session.
        pHTTPUserSession i_session = m_data_server_handler_session.getUserSession (p_request);
        pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession (null, p_document, i_session);

        // With no play session, or one without a first file, the method returns null instead of an
        // error response.
        if (i_play_session == null)
          return null;

        if (i_play_session.getFirstFile () == null)
          return null;

        // Items are processed one at a time and the loop returns at the first bad source, so items
        // processed earlier are not undone.
        for (String i_item_url: i_play_urls)
        {
          // Only the path of the play URL is kept, which drops any query string.
          i_item_url = new pURIAndQueryParameters (i_item_url).getPath ();

          // Only the URL-decoded last segment of the path is used, so the source always lies
          // directly in the play session's first file; for example a path ending in My%20Song.mp3
          // names the file My Song.mp3.
          File i_source = new File (i_play_session.getFirstFile (),
                                    pURLDecoder.decode (pFilenameUtil.basename (i_item_url),
                                                        "UTF-8"));

          if (!i_source.exists ())
            return new pHTTPMessage_Response (200,
                                              "Error: Source file does not exist");

          if (!i_source.isFile ())
            return new pHTTPMessage_Response (200,
                                              "Error: Source file is not a file");

          // The target keeps the source file name; a false result from the operation is answered
          // with a 500 JSON response.
          if (!process (i_source, new File (i_folder_to, i_source.getName ())))
            return pHTTPRequest_Handler.RESPONSE_JSON_500;
        }

        // Success is reported only after every item was processed.
        return pHTTPRequest_Handler.RESPONSE_JSON_200;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroup p_group,
                                          pMediaLibrary.pMediaDocument p_document,
                                          pPlaylist p_list) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * Performs the operation on one file; returning false makes the caller answer with a 500
       * JSON response.
       */
      protected abstract boolean process(File p_source,
                                         File p_target) throws Throwable;
    }

    /**
     * Copies the item file into the target folder.
     */
    private static class pHTTPRequest_Handler_Action_CopyItem extends pHTTPRequest_Handler_Action_ManageItem
    {
      public pHTTPRequest_Handler_Action_CopyItem ()
      {
      }

      @Override
      protected boolean process (File p_source,
                                 File p_target) throws Throwable
      {
        // Failures surface only as exceptions from the copy; the method never returns false.
        pUnix.copyFile (p_source, p_target);

        return true;
      }
    }

    /**
     * Copies a document's file, every file of a group, or every file of a group of groups into the
     * to folder, answering parameter and file errors with status 403.
     */
    private static class pHTTPRequest_Handler_Action_Copy extends pHTTPRequest_Handler_Action_CopyItem
    {
      public pHTTPRequest_Handler_Action_Copy ()
      {
      }

      /**
       * Replaces the inherited play-URL handling: sources come from the resolved files of the
       * addressed document or group instead of a play session.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroup p_group,
                                          pMediaLibrary.pMediaDocument p_document,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

        if (i_reply != null)
          return i_reply;

        i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

        if (i_reply != null)
          return i_reply;

        File i_folder_to;

        // A document takes precedence over a group when both are supplied.
        if (p_document != null)
        {
          String i_to = p_request.getQueryParameter ("to");

          if ((i_reply = checkTarget (i_to)) != null)
            return i_reply;

          i_folder_to = new File (i_to);

          if ((i_reply = checkTarget (i_folder_to)) != null)
            return i_reply;

          File i_source = p_document.getResolvedFile ();

          if ((i_reply = checkSource (i_source)) != null)
            return i_reply;

          if (!process (i_source, new File (i_folder_to, i_source.getName ())))
            return pHTTPRequest_Handler.RESPONSE_JSON_500;

          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }

        // Only members that are media documents are copied; other objects in the group are
        // skipped.
        if (p_group != null)
        {
          String i_to = p_request.getQueryParameter ("to");

          if ((i_reply = checkTarget (i_to)) != null)
            return i_reply;

          i_folder_to = new File (i_to);

          if ((i_reply = checkTarget (i_folder_to)) != null)
            return i_reply;

          // Every source is checked before the first copy, so a missing file in the group stops
          // the request with nothing copied.
          for (Object i_doc: p_group.getObjectList ())
          {
            if (i_doc instanceof pMediaLibrary.pMediaDocument)
              if ((i_reply = checkSource ((pMediaLibrary.pMediaDocument) i_doc)) != null)
                return i_reply;
          }

          // Each source is resolved and checked again right before its copy, since it is fetched
          // anew from the document.
          for (Object i_doc: p_group.getObjectList ())
          {
            if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
              continue;

            File i_source = ((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile ();

            if ((i_reply = checkSource (i_source)) != null)
              return i_reply;

            if (!process (i_source, new File (i_folder_to, i_source.getName ())))
              return pHTTPRequest_Handler.RESPONSE_JSON_500;
          }

          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }

      /**
       * Rejects a missing or invalid to parameter before it is turned into a File.
       */
      private pHTTPMessage_Response checkTarget(String i_to)
      {
        if (!pString.isValid (i_to))
          return new pHTTPMessage_Response (403,
                                            "Error: Missing or invalid to parameter");

        return null;
      }

      /**
       * The folder must exist and be a directory; the copy does not create it.
       */
      private pHTTPMessage_Response checkTarget(File i_folder_to)
      {
        if (!i_folder_to.exists ())
          return new pHTTPMessage_Response (403,
                                            "Error: Target folder does not exist");

        if (!i_folder_to.isDirectory ())
          return new pHTTPMessage_Response (403,
                                            "Error: Target folder is not a folder");

        return null;
      }

      /**
       * Resolves the document's file and applies the file checks to it.
       */
      private pHTTPMessage_Response checkSource (pMediaLibrary.pMediaDocument i_doc)
      {
        return checkSource (i_doc.getResolvedFile ());
      }

      /**
       * A null file, a missing path and a path that is not a regular file each give a 403 with its
       * own message, so directories are never copied.
       */
      private pHTTPMessage_Response checkSource (File i_source)
      {
        if (i_source == null)
          return new pHTTPMessage_Response (403,
                                            "Error: Source file does not exist");

        if (!i_source.exists ())
          return new pHTTPMessage_Response (403,
                                            "Error: Source file does not exist");

        if (!i_source.isFile ())
          return new pHTTPMessage_Response (403,
                                            "Error: Source file is not a file");

        return null;
      }

      /**
       * Copies the documents of every group inside the group of groups into one target folder;
       * members that are not groups, and group members that are not documents, are skipped.
       */
      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
                                          pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                                          pHTTPRequest_Handler_Play p_play) throws Throwable
      {
        pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

        if (i_reply != null)
          return i_reply;

        i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

        if (i_reply != null)
          return i_reply;

        if (p_groupgroup != null)
        {
          String i_to = p_request.getQueryParameter ("to");

          if ((i_reply = checkTarget (i_to)) != null)
            return i_reply;

          File i_folder_to = new File (i_to);

          if ((i_reply = checkTarget (i_folder_to)) != null)
            return i_reply;

          // The member list is fetched once and reused by both passes so that the validation and
          // copy passes see the same groups.
          Object [] i_groups = p_groupgroup.getObjectList ();

          for (Object i_group: i_groups)
          {
            if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
              continue;

            for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList ())
            {
              if (i_doc instanceof pMediaLibrary.pMediaDocument)
                if ((i_reply = checkSource ((pMediaLibrary.pMediaDocument) i_doc)) != null)
                  return i_reply;
            }
          }

          // Files with equal names from different groups land in the same folder, so the file
          // copied last takes the name.
          for (Object i_group: i_groups)
          {
            if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
              continue;

            for (Object i_doc: ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList ())
            {
              if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
                continue;

              File i_source = ((pMediaLibrary.pMediaDocument) i_doc).getResolvedFile ();

              if ((i_reply = checkSource (i_source)) != null)
                return i_reply;

              if (!process (i_source, new File (i_folder_to, i_source.getName ())))
                return pHTTPRequest_Handler.RESPONSE_JSON_500;
            }
          }

          return pHTTPRequest_Handler.RESPONSE_JSON_200;
        }

        return pHTTPRequest_Handler.RESPONSE_JSON_404;
      }
    }
  }

}
