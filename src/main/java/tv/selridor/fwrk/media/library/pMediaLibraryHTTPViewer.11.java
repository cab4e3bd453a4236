/*
 * Serves a media library's play sessions over HTTP: a play handler turns a session (files paired
 * by index with media documents) into an HTML player page built from the "vlc-local.xml" view, a
 * one-line m3u playlist, or a redirect to a file URL. Sessions are created or reused per user and
 * stored in that user's session list. Later requests find a session again either by the "sid"
 * query parameter or by the id captured from the path by m_pattern_path. Players report progress
 * through POST requests that mark documents as playing or store their positions, including the
 * alternate sessions at the same index. The static m_data_server_handler_session is dereferenced
 * without checks, so it has to be set before any method that resolves a user session runs.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUUIDUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /**
   * Shared lookup of the pHTTPUserSession for a request, used by play_local, the playlist
   * createPlaySession, playIncr and playUpdate.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {
    /**
     * A play session exposes its files through the list iterator and its media documents through
     * getDocument, and the handlers read both with one index (size(), get(i), getDocument(i),
     * getAltSessions(i)), so the two must stay aligned. Its id appears in request paths and in the
     * "sid" parameter, and playIncr and playUpdate call updated() after changing progress.
     */
    public interface pPlaySession extends pHasID, pListUtil.pListIterator<File>, pHasLastModified {
      public String getMediaLibraryID();

      public void check();

      public boolean isValid();

      public void setID(String p_id);

      public String getURL();

      public String getEndedURL();

      public String getUpdateURL();

      public File getFirstFile();

      public pMediaLibrary.pMediaDocument getDocument(int p_index);

      public pPlaySession getSubSession(int p_index);

      public pMediaLibrary.pMediaDocument getFirstMediaDocument();

      public pMediaLibrary.pMediaDocumentGroup getGroup();

      public void onremove(pPlaySessionList p_list);

      public boolean firstOnly();

      public pMediaTranscoder getMediaTranscoder(String p_name);

      public void setMediaTranscoder(String p_name, String p_value, pMediaTranscoder p_transcoder);

      public void setHandler(pHTTPRequestHandler p_handler);

      public pHTTPRequestHandler getHandler();

      public pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int p_index);
    }

    public pHTTPMessage_Response play_local(pHTTPMessage_Request p_request, pPlaySession p_session) throws Throwable {
      // VLC clients get the m3u playlist from play_playlist instead of the HTML page, so none of
      // the script patching below applies to them.
      if (p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT).indexOf("VLC") >= 0) {
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page - User Agent is VLC...");
        return play_playlist(p_request, p_session);
      }

      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
      // The page text comes from the theater XML view, and the steps below patch its script by
      // regex replacement of placeholder assignments, so each pattern must keep matching the exact
      // text the template emits.
      String i_page = getTheaterHTMLView().createXmlView(p_request, i_session,
                                                         getMediaLibrary(),
                                                         "vlc-local.xml",
                                                         getVariables(p_request)).toString();
      pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
      // Builds a script array of MRLs in session order; for two files the result is [
      // "mrl-of-first", "mrl-of-second" ], with each entry produced by toMRL.
      StringBuilder i_files = new StringBuilder("[ ");
      for (int i = 0, i_len = p_session.size(); i < i_len; ++i) {
        File i_file = p_session.get(i);
        if (i > 0) {
          i_files.append(", ");
        }
        i_files.append('"');
        i_files.append(toMRL(i_file));
        i_files.append('"');
      }
      // ".*" does not cross line breaks, so only a single-line m_mrl assignment is replaced, and
      // the closing " ];" finishes the array opened above.
      i_page = i_page.replaceAll("m_mrl = \".*\";", "m_mrl = " + i_files + " ];");

      // The width and height placeholders stay at -1 unless the "metadata.dimension" provider
      // returns a Dimension for the first document.
      Object i_dim = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_doc);
      if (i_dim instanceof Dimension) {
        i_page = i_page.replaceAll("m_width = -1;", "m_width = " + ((Dimension)i_dim).width + ";");
        i_page = i_page.replaceAll("m_height = -1;", "m_height = " + ((Dimension)i_dim).height + ";");
      }

      // The purchase account is written as a quoted string only when the provider returns a
      // non-empty value; otherwise m_pac stays null in the page.
      String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(i_doc);
      if (pString.isValid(i_pac)) {
        i_page = i_page.replaceAll("m_pac = null;", "m_pac = \"" + i_pac + "\";");
      }

      // The options array always starts with the French audio language and is closed by the
      // replacement below.
      String i_options = "[ \":audio-language=fr\"";
      if (i_doc != null) {
        Object i_fragment = i_doc.getFragment();
        if (i_fragment instanceof pFragmentPosition) {
          final pFragmentPosition i_position = (pFragmentPosition)i_fragment;
          // Fragment positions are in milliseconds and are converted to whole seconds by integer
          // division, so a fragment from 90500 to 185999 gives start-time=90 and stop-time=185.
          i_options += ", \"start-time=" + (i_position.getStartPosition() / 1000L) + "\"";
          i_options += ", \"stop-time=" + (i_position.getEndPosition() / 1000L) + "\"";
        }
      }
      // ".*;" is greedy, so everything up to the last semicolon on that line is replaced.
      i_page = i_page.replaceAll("m_mrl_options = .*;", "m_mrl_options = " + i_options + " ];");

      pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("text/html", i_page);

      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local HTML playlist page");

      // The text response is passed through this handler's handle method before it is returned.
      return handle(p_request, i_handler.handle(p_request));
    }

    /**
     * Only the first file of the session goes into the m3u body, followed by a newline, even when
     * the session holds several files.
     */
    public pHTTPMessage_Response play_playlist(pHTTPMessage_Request p_request, pPlaySession p_session) throws Throwable {
      pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", p_session.getFirstFile().getAbsolutePath() + "\n");

      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", p_session.getFirstFile().getAbsolutePath(), " as local playlist: \n", i_handler.getText());

      return handle(p_request, i_handler.handle(p_request));
    }

    public pHTTPMessage_Response play_file(pHTTPMessage_Request p_request, File i_file) throws Throwable {
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as local file");

      // The client is redirected to a file URL made from the absolute local path, so playback
      // works only where that path can be reached from the client.
      return new pHTTPRequestHandler_TemporaryRedirect("file:///" + i_file.getAbsolutePath()).handle(p_request);
    }

    @Override
    public String toString() {
      return "Request Handler: Media Library: " + getMediaLibrary().getName() + " (play)";
    }

    /**
     * getFile reads group 1 of this pattern as the play session id and group 2 as the path inside
     * the document.
     */
    private Pattern m_pattern_path;

    public Pattern getPath() {
      return m_pattern_path;
    }

    // The "vlcurl" query parameter wins, then the "device" cookie; when neither sets it, defaults to true
    public static boolean getVLCURL(pHTTPMessage_Request p_request) {
      String i_param_vlcurl = p_request.getQueryParameter("vlcurl");
      if (i_param_vlcurl == null) {
        String i_cookie_device = p_request.getHeader_Cookie("device", null);
        if (i_cookie_device != null) {
          pURIAndQueryParameters i_device = new pURIAndQueryParameters(i_cookie_device);
          i_param_vlcurl = i_device.getQueryParameter("vlcurl");
        }
      }
      // Only "1" or "true" count as true, and any other non-empty value such as "0" or "no" gives
      // false. The cookie value is parsed as a URI with query parameters, so a "device" cookie can
      // carry vlcurl as a parameter.
      if (pString.equals(i_param_vlcurl, "1"))
        return true;
      if (pString.equals(i_param_vlcurl, "true"))
        return true;
      if (pString.isValid(i_param_vlcurl))
        return false;
      return true;
    }

    /**
     * When the user has no session list, nothing is removed and no error is raised.
     */
    protected static void removeSession(pPlaySession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
      pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
      if (i_play_sessions != null)
        i_play_sessions.remove(p_session, p_doc);
    }

    /**
     * When the user has no session list, the session is not stored and can't be found by id later,
     * though the caller still receives it.
     */
    protected static void storeSession(pPlaySession p_session, pHTTPUserSession p_data_session_user, pMediaLibrary.pMediaDocument p_doc) {
      pPlaySessionList i_play_sessions = getSessionList(p_data_session_user);
      if (i_play_sessions != null)
        i_play_sessions.put(p_session, p_doc);
    }

    public static String newID() {
      // Every call returns the string form of a fresh random UUID from pUUIDUtil.
      return pUUIDUtil.toStringNoSpace(UUID.randomUUID());
    }

    public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pHTTPUserSession p_data_session_user) {
      return createPlaySession(p_request, i_group, p_doc, p_data_session_user, null);
    }

    public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pHTTPUserSession p_data_session_user, String p_id) {
      // A session already stored for this document is returned as is, so repeated plays of one
      // document share one id; only on a miss is a single-document session with a new id created
      // and stored under the document.
      pPlaySession i_session = getSession(p_data_session_user, p_doc);
      if (i_session != null) {
        return i_session;
      }
      i_session = new pPlaySession_SingleDocument(newID(), p_doc.getMediaLibrary().getID(), i_group, p_doc);
      storeSession(i_session, p_data_session_user, p_doc);
      return i_session;
    }

    public static pPlaySession createTempPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                 pMediaLibrary.pMediaDocument p_doc,
                                                 pHTTPUserSession p_data_session_user, String p_id) {
      // Builds a single-document session with the caller's id and never puts it into the session
      // list.
      return new pPlaySession_SingleDocument(p_id, p_doc.getMediaLibrary().getID(), i_group, p_doc);
    }

    public static pPlaySession createPlaySession(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group,
                                                 pPlaylist i_list,
                                                 pHTTPUserSession p_data_session_user) {
      pPlaySession i_session = null;
      // A session named by "sid" is reused only if check() leaves it valid; an invalid one is
      // removed before a replacement is built.
      String i_sid = p_request.getQueryParameter("sid");
      if (pString.isValid(i_sid)) {
        i_session = getSession(p_request, i_sid);
        if (i_session != null) {
          i_session.check();
          if (i_session.isValid()) {
            return i_session;
          }
          removeSession(i_session, p_data_session_user, null);
        }
      }

      // The new session holds the user session resolved from the request, while it is stored in
      // the list of p_data_session_user under a null document key.
      pHTTPUserSession i_session_user = m_data_server_handler_session.getUserSession(p_request);
      String i_id = newID();
      i_session = new pPlaySession_Default(i_id, i_group.getMediaLibrary().getID(), i_session_user, i_group, i_list);
      storeSession(i_session, p_data_session_user, null);
      return i_session;
    }

    private static String xgetMetadata(String p_id, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_doc, File i_file, boolean p_async) {
      // Tries each source in order and keeps the first non-empty value: the document, then the
      // group, then the file, then, only when p_async is set, the stored async properties of the
      // document and its group.
      String i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_doc);
      if (!pString.isValid(i_result)) {
        i_result = pStringProviders.getDefaultInstance(p_id, false).toString(p_group);
      }
      if (!pString.isValid(i_result)) {
        i_result = pStringProviders.getDefaultInstance(p_id, false).toString(i_file);
      }
      if (!pString.isValid(i_result) && p_async) {
        i_result = p_doc.getParent().getProperty(p_doc.getID(), "async." + p_id);
        if (!pString.isValid(i_result)) {
          if (p_group != null) {
            i_result = p_group.getParentList().getProperty(p_group.getID(), "async.metadata.countries");
          }
        }
      }
      return i_result;
    }

    private static pHTTPMessage_Response playIncr(pHTTPMessage_Request p_request, pPlaySession p_session) {
      // Only POST requests with valid authorization get past these checks; otherwise their error
      // response is returned unchanged.
      pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

      // "pos" defaults to 0. An index outside the session is ignored, but the reply is still the
      // JSON 200 response.
      int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);
      if (i_pos >= 0 && i_pos < p_session.size()) {
        String i_username = i_session.getUsername();
        pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i_pos);
        // Marks the document at pos, and each alternate session's first document at the same
        // index, as playing for the user.
        i_doc.playing(i_username, false);
        pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i_pos);
        if (i_alt_docs != null) {
          for (int j = 0; j < i_alt_docs.size(); j++) {
            i_alt_docs.get(j).getFirstMediaDocument().playing(i_username, false);
          }
        }
        p_session.updated();
      }

      return RESPONSE_JSON_200;
    }

    private static pHTTPMessage_Response playUpdate(pHTTPMessage_Request p_request, pPlaySession p_session) {
      // Takes the same POST and authorization checks as playIncr.
      pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
      if (i_reply != null)
        return i_reply;

      i_reply = checkAuth(p_request);
      if (i_reply != null)
        return i_reply;

      pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

      String i_time = p_request.getQueryParameter("time", "0");
      try {
        int i_dot = i_time.indexOf('.');
        // Only the digits before a dot are parsed, so "123.75" gives 123; a dot at index 0 makes
        // the whole string be parsed.
        long i_ltime = pLongUtil.parsePositiveLong(i_time, 0, (i_dot > 0 ? i_dot : i_time.length()), 10);
        if (pStaticTraceImpl.isDebugEnabled()) {
          pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing update: ", pString.toString(i_ltime));
        }

        int i_pos = pIntegerUtil.parseInteger(p_request.getQueryParameter("pos"), 10, 0);

        // The reported time is applied to the document at pos, and the documents before it are
        // marked as played through. With three documents and pos=1, document 0 is set one
        // millisecond short of its duration, document 1 gets the parsed time and document 2 is
        // reset to 0.
        int i_size = p_session.size();
        if (i_pos >= 0 && i_pos < i_size) {
          String i_username = i_session.getUsername();

          for (int i = 0; i < i_size; i++) {
            pMediaLibrary.pMediaDocument i_doc = p_session.getDocument(i);
            if (i < i_pos) {
              pDuration i_duration = i_doc.getMetadata().getDuration();
              if (i_duration != null) {
                // Earlier documents whose duration is unknown keep their stored position.
                i_doc.playingUpdated(i_username, i_duration.getMilliseconds() - 1, true);
              }

              pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
              if (i_alt_docs != null) {
                for (int j = 0; j < i_alt_docs.size(); j++) {
                  i_duration = i_alt_docs.get(j).getFirstMediaDocument().getMetadata().getDuration();
                  if (i_duration != null) {
                    // Alternates of earlier documents get their full duration, not duration minus
                    // one.
                    i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_duration.getMilliseconds(), true);
                  }
                }
              }
            }
            else if (i == i_pos) {
              i_doc.playingUpdated(i_username, i_ltime, true);

              pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
              if (i_alt_docs != null) {
                for (int j = 0; j < i_alt_docs.size(); j++) {
                  i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, i_ltime, true);
                }
              }
            }
            else {
              // Documents after pos, and their alternates, are reset to position 0.
              i_doc.playingUpdated(i_username, 0, true);

              pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_docs = p_session.getAltSessions(i);
              if (i_alt_docs != null) {
                for (int j = 0; j < i_alt_docs.size(); j++) {
                  i_alt_docs.get(j).getFirstMediaDocument().playingUpdated(i_username, 0, true);
                }
              }
            }
          }
          p_session.updated();
        }
      }
      catch (NumberFormatException ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
          pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
        }
      }
      return RESPONSE_JSON_200;
    }

    public File getFile(pHTTPMessage_Request p_request, String p_url) {
      // Data URLs can't name a session file, so they map to null.
      if (p_url.startsWith("data:")) {
        return null;
      }
      String i_id = null;
      String i_other = "";
      String i_path = null;
      try {
        // A value starting with '/' is already a path; anything else is parsed as a full URL and
        // only its path part is kept, with a parse failure giving null.
        if (p_url.charAt(0) == '/') {
          i_path = p_url;
        }
        else {
          i_path = pURLUtil.create(p_url).getPath();
        }
      }
      catch (MalformedURLException e1) {
        e1.printStackTrace();
        return null;
      }

      Matcher i_matcher = m_pattern_path.matcher(i_path);
      // The whole path must match m_pattern_path, and the id in group 1 has to name a known
      // session, or null is returned.
      if (i_matcher.matches()) {
        i_id = i_matcher.group(1);
        i_other = i_matcher.group(2);

        pPlaySession p_session = getSession(p_request, i_id);
        if (p_session == null) {
          return null;
        }

        File i_file = p_session.getFirstFile();
        pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
        // Only book media and picture folders can resolve the remaining path to a file inside the
        // first document, through createFile; every other document type yields null.
        if (i_doc instanceof pBooks_Media || i_doc instanceof pPictures_PictureFolder) {
          if (i_other != null) {
            return i_doc.createFile(i_file, i_other);
          }
        }
      }
      return null;
    }
  }
}
