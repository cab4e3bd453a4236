/*
 * Serves an HTTP view of a media library, where each request action is a small subclass that gets
 * the request, the target pMediaLibrary and the viewer, and returns a response. Most actions first
 * run the authentication check and then the admin-role check, returning early if either yields a
 * response. Library folders are kept in pipe-separated config strings: the open and recent lists
 * here, and a per-library recent list that AddFile maintains. A static table maps folders to
 * library nodes and is locked when it is read. GetProperties reflects over pMediaLibraryConstants
 * to turn config properties into JSON.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.lang.reflect.Field;
import tv.selridor.fwrk.net.pHttpClient;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDefaultHashtableSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pProperty;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {
  /**
   * Pipe-separated list of open library folders, defaulting to Music/GMS-Library under the user's
   * home; Close removes the closed library's absolute path from it.
   */
  public static final pConfigProperty PROP_LIBRARIES_OPEN = new pConfigProperty("server.(${ID}).libraries.open", System.getProperty("user.home").concat("/Music/GMS-Library"), true, false, true, false);
  /**
   * Pipe-separated list of recent paths, empty by default; GetRecents reads it through a config
   * handler bound to this class.
   */
  public static final pConfigProperty PROP_LIBRARIES_RECENT = new pConfigProperty("server.(${ID}).libraries.recent", "", true, false, true, false);

  /**
   * Holds the per-action subclasses; each one reads only what it needs from the request and works
   * on the library passed to it.
   */
  static class pHTTPRequest_Handler_ViewLibrary extends pHTTPRequest_Handler {

    private static abstract class pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action() {
      }

      /**
       * Returns the full response for the action, including early error replies; anything thrown
       * propagates to the caller.
       */
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable;
    }

    private static class pHTTPRequest_Handler_Action_GetRecents extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetRecents() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Builds the reply incrementally: an array "recents" with one object per existing path,
        // closed before being returned.
        pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);");
        i_result.addArray("recents");
        String i_recents = new pConfigHandler(pMediaLibraryHTTPViewer.class).getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_RECENT);
        // The int array is reused across calls; after each successful nextSubstring, slots 1 and 2
        // hold the start and end of the current token.
        int[] i_data = pStringTrimTokenizer.nextSubstringData();
        // Walks each '|'-separated token; an empty config string yields no entries and an empty
        // array.
        while (pStringTrimTokenizer.nextSubstring(i_recents, '|', i_data)) {
          String i_recent = i_recents.substring(i_data[1], i_data[2]);
          File i_folder = new File(i_recent);
          // Paths that no longer exist on disk are dropped from the reply but stay in the stored
          // list.
          if (!i_folder.exists())
            continue;
          i_result.addArrayObject();
          i_result.addMember("path", i_recent);
          i_result.addMember("type", i_folder.isDirectory() ? "folder" : "file");
          i_result.addMember("ext", pFilenameUtil.getExtension(i_recent));
          // The shared folder table is locked for the lookup and the status read, so the node
          // cannot change under this entry.
          synchronized (pMediaLibraryHTTPViewer.m_libraries) {
            pNode_MediaLibrary i_node = pMediaLibraryHTTPViewer.m_libraries.get(i_folder);
            if (i_node != null) {
              // A "library" member is added only when a node is registered for the folder and it
              // is neither STARTING nor RUNNING; otherwise the object carries just path, type and
              // ext.
              switch (i_node.getStatus()) {
              case STARTING:
              case RUNNING:
                break;
              default:
                // The value is whether the folder passes the library-folder filter, a boolean.
                i_result.addMember("library", pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(i_folder));
                break;
              }
            }
          }
          i_result.closeObject();
        }
        i_result.closeArray();
        // Every existing recent path gets an object, even without a node, so the array length
        // matches the surviving paths.
        return returnJSON(p_request, i_result.toString());
      }
    }

    private static class pHTTPRequest_Handler_Action_AddFile extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_AddFile() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPMessage_Response i_reply;
        // check authentication
        i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        // check authorization
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;
        // check status
        if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
          return handleTaskStatus(p_request, p_library);

        // The path may be a file or folder; it is resolved and checked for existence before
        // anything is stored.
        String i_path = p_request.getQueryParameter("path");
        // A missing or invalid path gets status 200 with a plain-text error, not a JSON error.
        if (!pString.isValid(i_path))
          return new pHTTPMessage_Response(200, "Error: Missing path parameter");

        // special handling of iTunes library
        if (i_path.equals("--itunes")) {
          // "--itunes" is replaced by the first iTunes XML name under the user's home; if that
          // file is absent the second name is used without checking it, and the existence test
          // below decides.
          i_path = String.valueOf(System.getProperty("user.home")) + "/My Music/iTunes/iTunes Music Library.xml";
          File i_file = new File(i_path);
          if (!i_file.exists())
            i_path = String.valueOf(System.getProperty("user.home")) + "/My Music/iTunes/iTunes Library.xml";
        }
        File i_folder = new File(i_path);
        // Returned before the recent list is touched, so a bad path never enters it.
        if (!i_folder.exists())
          return RESPONSE_JSON_404;

        // perform the operation
        pArrayListUtil.pArrayList<String> i_recents = pStringTrimTokenizer.splitToArrayList(p_library.getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_RECENT), '|');
        // Normalising to the absolute path first makes the remove below match entries stored by
        // earlier calls, which are always stored absolute.
        i_path = i_folder.getAbsolutePath();
        // Removes a duplicate so the path appears once, at the front; e.g. stored "a|b|c" plus "b"
        // becomes "b|a|c".
        i_recents.remove(i_path);
        // Keeps at most 31 older entries, so with the new path prepended the stored list holds at
        // most 32; the oldest are dropped from the end.
        while (i_recents.size() > 31)
          i_recents.remove(i_recents.size() - 1);
        // The new path is appended first and each older entry follows a '|', so no leading or
        // trailing separator is written.
        pBaseStringBuilder i_sb = new pBaseStringBuilder();
        i_sb.append(i_path);
        for (int i = 0; i < i_recents.size(); i++) {
          i_sb.append('|');
          i_sb.append((String) i_recents.get(i));
        }
        // The recent list is saved before the import starts, so it is updated even if the add task
        // later fails.
        p_library.getConfigHandler().setString(pMediaLibraryConstants.PROP_LIBRARY_RECENT, i_sb.toString());
        // Starts the import with metadata and import flags from the request; the task's status
        // JSON is returned at once, not its final result.
        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(i_folder, pMediaLibraryHTTPViewer.getMetadata(p_request), getImportFlags(p_request));
        return returnJSON(p_request, i_task.getStatusJSON());
      }
    }

    private static class pHTTPRequest_Handler_Action_AddURL extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_AddURL() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPMessage_Response i_reply;
        // check authentication
        i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        // check authorization
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        String i_path = p_request.getQueryParameter("url");
        if (!pString.isValid(i_path))
          return new pHTTPMessage_Response(200, "Error: Missing url parameter");
        // The target document is resolved only when both doc_lid and doc_id are valid; if either
        // is missing, i_doc stays null and the URL is added without one.
        String i_doc_lid = p_request.getQueryParameter("doc_lid");
        String i_doc_id = p_request.getQueryParameter("doc_id");
        pMediaLibrary.pMediaDocument i_doc = null;
        if (pString.isValid(i_doc_lid) && pString.isValid(i_doc_id)) {
          i_doc = p_library.getMediaDocumentByID(i_doc_lid, i_doc_id);
          // Both IDs were given but matched no document, so nothing is added.
          if (i_doc == null)
            return RESPONSE_JSON_404;
        }

        // perform the operation
        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(pURLUtil.create(i_path), pMediaLibraryHTTPViewer.getMetadata(p_request), i_doc);
        // The response is left to the shared task handler rather than built here.
        return pHTTPRequest_Handler.handle(p_request, i_task);
      }
    }

    private static class pHTTPRequest_Handler_Action_Close extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_Close() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPMessage_Response i_reply;
        // check authentication
        i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        // check authorization
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        try {
          // The viewer is closed before the config changes, so a failed close leaves the open list
          // untouched.
          p_viewer.close();
        } catch (IllegalStateException ex) {
          // An IllegalStateException from close becomes a 400 carrying its message; other
          // exceptions propagate.
          return returnJSON(400, ex.getMessage());
        }
        pConfigHandler i_handler = new pConfigHandler(pMediaLibraryHTTPViewer.class);
        String i_libs = i_handler.getString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN);
        // Removes this library's absolute folder path from the pipe-separated open list.
        i_libs = pStringList.removeFromList(i_libs, p_library.getFolderAbsolutePath(), "|");
        // A list left empty or holding only a lone "|" is stored as null instead of as a stray
        // separator.
        i_handler.setString(pMediaLibraryHTTPViewer.PROP_LIBRARIES_OPEN, (pString.isValid(i_libs) && !i_libs.trim().equals("|")) ? i_libs : null);
        return returnJSON(p_request, null);
      }
    }

    private static class pHTTPRequest_Handler_Action_DownloadURL extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_DownloadURL() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPMessage_Response i_reply;
        // check authentication
        i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        // check authorization
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        // The URL is fetched by the server, and the downloaded body is returned to the client as a
        // file.
        String i_play_url = p_request.getQueryParameter("url");
        if (!pString.isValid(i_play_url))
          return new pHTTPMessage_Response(200, "Error: Missing or invalid url parameter");
        pHttpClient i_client = new pHttpClient("default");
        String[] i_headers = null;
        String i_accept = p_request.getQueryParameter("accept");
        String i_accept_lang = p_request.getQueryParameter("accept-language");
        // Accept headers are forwarded only when both are given; with one or neither, the download
        // runs with no extra headers.
        if (i_accept != null && i_accept_lang != null)
          i_headers = new String[] { "Accept", i_accept, "Accept-Language", i_accept_lang };
        pHttpClient.pRequestAndReply i_rfile = i_client.download(pURLUtil.create(i_play_url), null, i_headers, null, pHttpClient.RELOAD.AUTO);
        // The body comes back as a local File, which the file-response handler then serves.
        File i_zip = i_rfile.getBody();
        return new pHTTPRequestHandler_FileResponse(i_zip).handle(p_request);
      }
    }

    private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {
      public pHTTPRequest_Handler_Action_GetProperties() {
      }

      @Override
      public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        pHTTPMessage_Response i_reply;
        // check authentication
        i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
        if (i_reply != null)
          return i_reply;
        // check authorization
        i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
        if (i_reply != null)
          return i_reply;

        // Chooses between the flat "values" array and the object form built in the else branch.
        boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
        StringBuilder i_result = new StringBuilder("{");
        // Counts emitted entries so that separators are written only between entries.
        int n = 0;
        if (i_values) {
          i_result.append("\"values\":[");
          // Collects every public field of the constants class; only config-handler properties are
          // kept below.
          Field[] i_fields = pMediaLibraryConstants.class.getFields();
          if (i_fields != null) {
            for (Field i_field : i_fields) {
              // Skips public fields whose declared type is not a config-handler property.
              if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                continue;
              // Fields are read with a null target, so they must be static.
              Object i_value = i_field.get(null);
              // properties with a ${1} placeholder are listed once per list id
              if (((pProperty)i_value).getName().indexOf("${1}") >= 0) {
                // A name containing "${1}" is emitted once per list id, with getName(i_id) filling
                // the placeholder.
                for (String i_id : pMediaLibraryConstants.LISTIDS) {
                  if (n > 0)
                    i_result.append(",\n");
                  i_result.append('"');
                  // Dots in the expanded name become underscores, e.g. "a.b" becomes "a_b".
                  pJSON.appendJSON(i_result, ((pProperty)i_value).getName(i_id).replace('.', '_'));
                  // The name ends in "\"," rather than a colon, so in this branch the array holds
                  // alternating name and value elements.
                  i_result.append("\",");
                  if (i_value instanceof pConfigBooleanProperty)
                    i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value, i_id)));
                  else if (i_value instanceof pConfigIntegerProperty)
                    i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value, i_id)));
                  else if (i_value instanceof pConfigProperty) {
                    String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value, i_id);
                    // A missing string value is written as a JSON null, not an empty string.
                    if (i_pvalue == null)
                      i_result.append("null");
                    else {
                      i_result.append('"');
                      pJSON.appendJSON(i_result, i_pvalue);
                      i_result.append('"');
                    }
                  }
                  ++n;
                }
              } else {
                if (n > 0)
                  i_result.append(",\n");
                i_result.append('"');
                pJSON.appendJSON(i_result, ((pProperty)i_value).getName().replace('.', '_'));
                i_result.append("\",");
                if (i_value instanceof pConfigBooleanProperty)
                  i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value)));
                else if (i_value instanceof pConfigIntegerProperty)
                  i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value)));
                else if (i_value instanceof pConfigLongProperty)
                  i_result.append(pString.toString(p_library.getConfigHandler().getLong((pConfigLongProperty)i_value)));
                else if (i_value instanceof pConfigProperty) {
                  String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value);
                  if (i_pvalue == null)
                    i_result.append("null");
                  else {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('"');
                  }
                }
                ++n;
              }
            }
          }
          // A comma is written before the fixed entries only when some property came first.
          if (n > 0)
            i_result.append(',');
          // The library folder and ID are always appended as two more name/value pairs, even when
          // no property was listed.
          i_result.append("\"library_folder\",\"");
          pJSON.appendJSON(i_result, p_library.getFolderAbsolutePath());
          i_result.append('"');
          i_result.append(',');
          i_result.append("\"library_id\",\"");
          pJSON.appendJSON(i_result, p_library.getID());
          i_result.append('"');
          ++n;
          // Closes the array; the whole reply is {"values":[...]}.
          i_result.append(']');
        } else {
          // Object form: only the PROP_LIBRARY_THUMBNAIL_FILENAME field passes the name check, so
          // the object holds that one key, or one key per list id if its name has "${1}".
          Field[] i_fields = pMediaLibraryConstants.class.getFields();
          if (i_fields != null) {
            for (Field i_field : i_fields) {
              if (!pString.equals(i_field.getName(), "PROP_LIBRARY_THUMBNAIL_FILENAME"))
                continue;
              if (!pConfigHandler.pConfigHandlerProperty.class.isAssignableFrom(i_field.getType()))
                continue;
              Object i_value = i_field.get(null);
              // properties with a ${1} placeholder are listed once per list id
              if (((pProperty)i_value).getName().indexOf("${1}") >= 0) {
                for (String i_id : pMediaLibraryConstants.LISTIDS) {
                  if (n > 0)
                    i_result.append(",\n");
                  i_result.append('"');
                  pJSON.appendJSON(i_result, ((pProperty)i_value).getName(i_id).replace('.', '_'));
                  // Here the name ends in "\":", producing normal object members.
                  i_result.append("\":");
                  if (i_value instanceof pConfigBooleanProperty)
                    i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value, i_id)));
                  else if (i_value instanceof pConfigIntegerProperty)
                    i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value, i_id)));
                  else if (i_value instanceof pConfigProperty) {
                    String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value, i_id);
                    if (i_pvalue == null)
                      i_result.append("null");
                    else {
                      i_result.append('"');
                      pJSON.appendJSON(i_result, i_pvalue);
                      i_result.append('"');
                    }
                  }
                  ++n;
                }
              } else {
                if (n > 0)
                  i_result.append(",\n");
                i_result.append('\"');
                pJSON.appendJSON(i_result, ((pProperty)i_value).getName().replace('.', '_'));
                i_result.append("\":");
                if (i_value instanceof pConfigBooleanProperty)
                  i_result.append(Boolean.toString(p_library.getConfigHandler().getBoolean((pConfigBooleanProperty)i_value)));
                else if (i_value instanceof pConfigIntegerProperty)
                  i_result.append(pString.toString(p_library.getConfigHandler().getInteger((pConfigIntegerProperty)i_value)));
                else if (i_value instanceof pConfigProperty) {
                  String i_pvalue = p_library.getConfigHandler().getString((pConfigProperty)i_value);
                  if (i_pvalue == null)
                    i_result.append("null");
                  else {
                    i_result.append('"');
                    pJSON.appendJSON(i_result, i_pvalue);
                    i_result.append('"');
                  }
                }
                ++n;
              }
            }
          }
        }
        // Closes the outer object for both branches before returning.
        i_result.append('}');
        return returnJSON(p_request, i_result.toString());
      }
    }
  }

  /**
   * Shared across all handlers and keyed by library folder File; the constructor argument is 1,
   * and GetRecents reads it only inside a synchronized block on the table itself.
   */
  private static pDefaultHashtableSimpleList<File, pNode_MediaLibrary> m_libraries = new pDefaultHashtableSimpleList<File, pNode_MediaLibrary>(1);

}
