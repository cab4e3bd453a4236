/*
 * Serves playback of media library documents over HTTP. The static play methods create a play
 * session for one document or a playlist and answer conditional requests from the session's
 * last-modified time. They then either return a JSON description of each playable file or redirect
 * to the session's URL. playJSON writes that description into a shared pJSONObjectBuilder: file
 * state, play statistics for the requesting user, follow-up URLs, scaled renditions stored next to
 * the file, technical metadata, tracks and chapters. m_data_server_handler_session is dereferenced
 * without a null check, so it must be assigned before any play call.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /**
   * Holds the file-resource handler for each library. playJSON looks it up to build the thumbnail
   * URL; a library with no entry passes null to getThumbnailHTTPURL.
   */
  private static HashMap<pMediaLibrary,pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases> m_server_libraries_file_resources=new HashMap<>(1);

  /**
   * Resolves the user session for each incoming request; the play statistics in playJSON are read
   * for that user's name.
   */
  static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

  public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

    /**
     * Metadata types that playJSON writes one by one; the switch over each type decides whether
     * and how its value is sent.
     */
    private static final pMediaUtil.METADATA_TYPE[] m_technical_types;

    /**
     * Indexed by METADATA_TYPE ordinal to pick the switch case used in playJSON.
     */
    private static int[] $SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE;

    /**
     * The files of a session are reached through size() and get(i); getDocument(i) and
     * getSubSession(i) use the same index in play.
     */
    public interface pPlaySession extends pHasID,pListUtil.pListIterator<File>,pHasLastModified {
      public abstract String getMediaLibraryID();
      public abstract void check();
      public abstract boolean isValid();
      public abstract void setID(String p_id);
      public abstract String getURL();
      public abstract String getEndedURL();
      public abstract String getUpdateURL();
      public abstract File getFirstFile();
      public abstract pMediaLibrary.pMediaDocument getDocument(int p_pos);
      public abstract pPlaySession getSubSession(int i);
      public abstract pMediaLibrary.pMediaDocument getFirstMediaDocument();
      public abstract pMediaLibrary.pMediaDocumentGroup getGroup();
      public abstract void onremove(pPlaySessionList p_list);
      /**
       * When true, the playlist JSON holds only the first file, and the remaining sub-sessions
       * become its alternatives.
       */
      public abstract boolean firstOnly();
      public abstract pMediaTranscoder getMediaTranscoder(String i_type);
      public abstract void setMediaTranscoder(String i_type,String i_id,pMediaTranscoder i_transcoder);
      public abstract void setHandler(pHTTPRequestHandler i_handler);
      public abstract pHTTPRequestHandler getHandler();
      /**
       * May return null or an empty list; play treats both as having no alternatives for that
       * index.
       */
      public abstract pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int index);

    }

    /**
     * Appends members for i_file into an object the caller has already opened and will close.
     * p_request may be null, which disables local paths and keeps the default height of 1020.
     * i_session_user must not be null, because its username keys the play statistics.
     */
    private static void playJSON(pJSONObjectBuilder i_result,pHTTPMessage_Request p_request,pHTTPUserSession i_session_user,pPlaySession p_play_session,pMediaLibrary.pMediaDocumentGroup p_group,pMediaLibrary.pMediaDocument p_doc, File i_file) throws pUnsupportedEncodingException {
      // Only localhost requests get mrl_local paths in the scaled entries below.
      boolean i_local=p_request!=null?p_request.isRemoteHostLocalhost():false;
      // The optimised check runs only for files that exist.
      if(!i_file.exists()){
        i_result.addMember("unavailable",true);
      } else if(pBasePlaySession.isOptimised(i_file)){
        i_result.addMember("optimised",true);
      }
      // Builds doc_url from the library, parent and document IDs, e.g. /rose/L/G/D.
      i_result.addMember("doc_url","/rose/",p_doc.getMediaLibrary().getID(),"/",p_doc.getParent().getID(),"/",p_doc.getID());
      i_result.addMember("lang",p_doc.getValue("metadata.lang"));        
      // The parent directory locates the .ass sidecar, the =Thumbs folder and the scaled copies.
      // If it is null, new File(null, name) resolves those names against the working directory.
      final File i_parent=i_file.getParentFile();
      if(i_parent!=null){
        i_result.addObject("file");
        i_result.addObject("parent");
        final String i_path=i_parent.getPath();
        // "name" runs from the index returned by indexOfBasename to the end of the path; a
        // negative index falls back to 0, so the whole path is sent.
        int i=pFilenameUtil.indexOfBasename(i_path);
        i_result.addMember("name",i_path,i>=0?i:0,i_path.length());
        i_result.closeObject();
        i_result.closeObject();
      }
      pDuration i_duration=p_doc.getMetadata().getDuration();
      if (i_duration!=null) {
        i_result.addMember("ms",i_duration.getMilliseconds());
      }
      // A missing, non-numeric, zero or negative total length parses to a value of 0 or less, so
      // totalms is omitted.
      Object i_fragment=pString.valueOf(p_doc.getProperty("metadata.length.total"),"");
      long i_duration_total_ms=pLongUtil.parseLong(i_fragment.toString(),10,-1L);
      if (i_duration_total_ms>0) {
        i_result.addMember("totalms",i_duration_total_ms);
      }
      // i_fragment is reused here; only a pFragmentPosition fragment yields start and stop times.
      i_fragment=p_doc.getFragment();
      if (i_fragment instanceof pFragmentPosition) {
        i_result.addMember("start_time",((pFragmentPosition)i_fragment).getStartPosition());
        i_result.addMember("stop_time",((pFragmentPosition)i_fragment).getEndPosition());
      }
      // For an internet-shortcut file, the url comes from the shortcut, transcoding is disabled
      // and i_local is cleared. If the shortcut has no URL, no url member is written at all.
      boolean i_url_file=pURLFileDocumentType.getDefaultInstance().accept(i_file);
      if (i_url_file) {
        URL i_url=tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
        if (i_url!=null) {
          i_result.addMember("url",i_url.toString());
          i_result.addMember("canTranscode",false);
          i_result.addMember("provided",true);
          i_local=false;
        }
      } else {
        i_result.addMember("url",p_play_session.getURL());
      }
      i_result.addMember("mime",pHTTPRequestHandler_FileResponse.getMimeType(i_file,null));
      String i_ass_name=pFilenameUtil.getNameNoExtension(null, i_file, ".ass").toString();
      File i_ass=new File(i_parent,i_ass_name);
      // The sidecar must exist, be a regular file and be readable. Its track description is a
      // fixed English ASS entry.
      if(i_ass.exists()&&i_ass.isFile()&&i_ass.canRead()){
        i_result.addArray("subtitle_files");
        i_result.addArrayObject();
        i_result.addMember("file",i_ass_name);
        i_result.addJSONMember("tracks","[{\"type\":\"s\",\"metadata_format\":\"S_TEXT/ASS\",\"metadata_lang\":\"en\",\"name\":\".ass file\"}]");
        i_result.closeObject();
        i_result.closeArray();
      }
      
      // Each per-user statistic is sent only when it is positive.
      String i_username=i_session_user.getUsername();
      long i_lv=p_doc.getPlayCount(i_username);
      if( i_lv>0) {
        i_result.addMember("play_count",i_lv);
      }
      // The resume position is read per file, so each playlist entry keeps its own value.
      i_lv=p_doc.getPlayedUntil(i_username,i_file);
      if(i_lv>0){
        i_result.addMember("play_time",i_lv);
      }
      i_lv=p_doc.getPlayLastTime(i_username);
      if(i_lv>0){
        i_result.addMember("play_date",i_lv);
      }

      i_result.addObject("urls");
      i_result.addMember("incr", p_play_session.getURL(), "/play-incr");
      // Relative thumbnail path from the library's resource handler; it is sent under the
      // library's /resources/ prefix only when valid.
      CharSequence i_thumbnail_url = pTheaterView.getThumbnailHTTPURL(m_server_libraries_file_resources.get(p_doc.getMediaLibrary()),p_doc.getMediaLibrary(),p_doc);
      if (pString.isValid(i_thumbnail_url)) {
        i_result.addMember("thumb","/rose/",p_doc.getMediaLibrary().getID(),"/resources/",i_thumbnail_url);
      }
      i_result.addMember("update", p_play_session.getUpdateURL());
      i_result.addMember("ended", p_play_session.getEndedURL());
      // Transcode URLs are offered only for regular files that are not shortcuts. A 2500 ms clip
      // gets a single output.mp4, while an unknown or longer duration gets an HLS index.m3u8.
      if (!i_url_file&&i_file.isFile()) {
        if (i_duration!=null&&i_duration.getMilliseconds()<=3000) {
          i_result.addMember("transcode", p_play_session.getURL(), "/output.mp4?type=mp4&transcode=1");
        } else {
          i_result.addMember("transcode", p_play_session.getURL(), "/index.m3u8?type=hls&transcode=1");
        }
      }
      i_result.closeObject();

      // The height comes from the h query parameter, defaulting to 1020. An unparseable value
      // gives -1 and skips the =Thumbs scan; only its sign matters here.
      int i_h=1020;
      File i_lfile=i_file;
      if (p_request!=null) {
        String i_sh=p_request.getQueryParameter("h","1020");
        i_h=pIntegerUtil.parseInt(i_sh, 0, i_sh.length(), 10, -1);
      }
      if (i_h>0) {
        int i_max=0;
        // Scans =Thumbs for renditions of this file and keeps the largest height found.
        final File i_thumbs=new File(i_parent,"=Thumbs");

        if (i_thumbs.exists()) {
          final String[] i_fthumbs=i_thumbs.list();

          final String i_filename_noex=pFilenameUtil.getNameNoExtension(null, i_file, null).toString();
          if (i_fthumbs!=null) {
            for (final String i_tfile : i_fthumbs) {
              // Example: for movie.mkv, the entries movie-480.mkv and movie-720.m4v leave suffixes
              // -480 and -720, so i_max becomes 720. The entry's extension must match the file's
              // or be .m4v.
              if (pString.startsWithIgnoreCase(i_tfile, i_filename_noex)) {
                if (pFilenameUtil.extensionMatches(i_tfile,i_file)||pFilenameUtil.extensionMatches(i_tfile,".m4v")) {
                  String i_tname=i_tfile;
                  String i_size=pFilenameUtil.removeExtension(i_tname.substring(i_filename_noex.length()));
                  // thumbnail renditions are named <name>-<height>
                  if (!i_size.isEmpty()&&i_size.charAt(0)=='-') {
                    try {
                      // Parses from index 1 to skip the dash; a suffix that fails to parse is
                      // ignored.
                      int i_hh=pIntegerUtil.parseInt(i_size,1,i_size.length(),10);
                      i_max=Math.max(i_max,i_hh);
                    } catch (NumberFormatException e) {
                    }
                  }
                }
              }
            }
          }
          // Prefers the rendition with the file's own extension and falls back to .m4v.
          if (i_max>0) {
            String i_ex=pFilenameUtil.getExtension(i_file.getPath());
            i_lfile=new File(i_thumbs,i_filename_noex+"-"+i_max+i_ex);
            if (!i_lfile.exists()) {
              i_lfile=new File(i_thumbs,i_filename_noex+"-"+i_max+".m4v");
            }
          }

        }
      }
      // Builds the scaled array by hand. For each scaling size, candidate names inside that size's
      // thumb folder are tried in order: first the full file name, then the name with .m4v. The
      // first one that exists adds one entry and ends the inner loop, so each size contributes at
      // most one entry.
      StringBuilder i_rscaled=new StringBuilder();
      for (pMediaLibraryConstants.pScalingSize i_size :  pMediaLibraryConstants.SCALING_SIZES) {
        StringBuilder i_scaled=new StringBuilder();
        for(int i=0;i<3;i++) {
          i_scaled.setLength(0);
          i_scaled.append(i_size.getThumbFolderName());
          if (i==0) {
            pFilenameUtil.appendName(i_scaled,null,i_file,null);
          } else if(i==1) {
            pFilenameUtil.appendNameNoExtension(i_scaled,null,i_file, ".m4v");
          } else {
            pFilenameUtil.appendNameNoExtension(i_scaled,null,i_file, ".m4v");
          }
          String i_sscaled = i_scaled.toString();
          final File i_sfile=new File(i_parent,i_sscaled);
          if (!i_sfile.exists()) {
            continue;
          }
          // Separates entries with commas; the list is wrapped in brackets only if at least one
          // entry exists.
          if (i_rscaled.length()>0) {
            i_rscaled.append(',');
          }
          i_rscaled.append('{');
          i_rscaled.append("\"screen_width\":");
          i_rscaled.append(i_size.getWidthString());
          i_rscaled.append(",\"screen_height\":");
          i_rscaled.append(i_size.getHeightString());
          // Each entry's url is the session URL with the scaled name added as a query parameter.
          pURIAndQueryParameters i_suri=new pURIAndQueryParameters(p_play_session.getURL());
          i_suri.putValue("scaled",i_sscaled);
          i_rscaled.append(",\"url\":\"");
          i_rscaled.append(i_suri.toString());
          i_rscaled.append('"');
          // Local play paths are exposed only to localhost requests.
          if(i_local){
            i_rscaled.append(",\"mrl_local\":\"");
            pJSON.appendJSON(i_rscaled,pMediaLibraryHTTPViewer.toMRL(i_sfile));
            i_rscaled.append('"');
          }
          i_rscaled.append(",\"mime\":\"");

          i_rscaled.append(pHTTPRequestHandler_FileResponse.getMimeType(i_sfile));
          i_rscaled.append('"');


          i_rscaled.append('}');
          break;
        }
      }
      if (i_rscaled.length()>0) {
        i_result.addJSONMember("scaled","["+i_rscaled+"]");
      }

      Dimension i_dim=p_doc.getMetadata().getDimension();

      if (i_dim!=null) {
        i_result.addMember("width",i_dim.width);
        i_result.addMember("height",i_dim.height);
      }

      if (p_doc.hasAudio()) {
        i_result.addMember("hasAudio",1);
      }
      if (p_doc.hasMusic()) {
        i_result.addMember("hasMusic",1);
      }
      if (p_doc.getMetadata().hasVideo()) {
        i_result.addMember("hasVideo",1);
      }
      // i_v is reused below as a scratch value for several metadata reads.
      String i_v=null;
      i_v=p_doc.getProperty("metadata.orientation.exif");
      if (pString.isValid(i_v)) {
        i_result.addMember("metadata_orientation", i_v);
      }
      // The JSON key comes from pMediaTrack.JSON_NAMES by type ID, falling back to the underscore
      // ID. The default case sends any valid string value as is.
      for (pMediaUtil.METADATA_TYPE i_type : m_technical_types) {
        switch($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
          // rates are sent in kbps
          case 19:
          case 20:
            i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()), pMediaUtil.METADATA_TYPE.toKbps(i_type.getProvider().toString(p_doc)));
            break;
          // flags are sent as 1 when set
          case 21:
          case 36:
          case 44:
          case 60:
            i_v=i_type.getProvider().toString(p_doc);
            if (pBooleanUtil.convertXMLvalue(i_v, false)) {
              i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()),1);
            }
            break;
          // not sent
          case 32:
          case 39:
          case 45:
          case 48:
          case 51:
          case 61:
            break;
          default:
            i_v=i_type.getProvider().toString(p_doc);
            if (pString.isValid(i_v)) {
              i_result.addMember(pMediaTrack.JSON_NAMES.getOrDefault(i_type.getID(),i_type.getUnderscoreID()), i_v);              
            }
            break;

        }

      }
      pContentRating i_value=pContentRating.getContentRating(p_doc);
      if (i_value!=null) {
        i_result.addMember("metadata_tv_content_rating_icon_url",i_value.getBigIconName());
      }
      // The provider is added without a validity check, unlike most other members.
      i_result.addMember("metadata_provider",pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc));

      // The tracks array is always written; it stays empty when metadata.tracks is not valid or
      // lists no tracks.
      i_result.addArray("tracks");

      String i_tracks=pStringProviders.getDefaultInstance("metadata.tracks",false).toString(p_doc);
      if(pString.isValid(i_tracks)) {
        final pMediaTrackList i_trackss=new pMediaTrackList(i_tracks);
        if (i_trackss.size()>0) {
          final int i_len=i_trackss.size();
          for (int i=0; i<i_len; i++) {
            final pMediaTrack i_track=i_trackss.get(i);
            i_result.addArrayObject();
            i_track.append(i_result);
            i_result.closeObject();
          }
        }
      }
      i_result.closeArray();
      // Chapters are read through xgetMetadata with the group and document; an empty JSON array is
      // not sent.
      i_v=xgetMetadata("metadata.chapters.json",p_group,p_doc,null,false);
      if (pString.isValid(i_v)&&!i_v.equals("[]")) {
        i_result.addJSONMember("chapters",i_v);
      }
      // Only the first country of the list is sent.
      i_v=xgetMetadata("metadata.countries",p_group,p_doc,null,true);
      if (pString.isValid(i_v)) {
        i_v=pStringList.first(i_v);
        if (pString.isValid(i_v)) {
          i_result.addMember("country",i_v);
        }
      }
    }

    /**
     * Plays a single document. If an x-playback-session-id header is present and p_play is given,
     * a session keyed by that header value is created and the request is passed to
     * p_play.handleImpl. In that case the result of createPlaySession is not used. Otherwise a
     * null session gives a null response.
     */
    public static pHTTPMessage_Response play(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_doc, pHTTPRequest_Handler_Play p_play) throws Throwable {

      String i_id=p_request.getHeaderValue("x-playback-session-id");

      if (pString.isValid(i_id)&&p_play!=null) {
        pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
        createPlaySession(p_request,i_group,i_doc,i_session_user,"x-playback-session-id:"+i_id);
        pHTTPMessage_Response i_return=p_play.handleImpl(p_request);
        return i_return;
      }

      pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
      pPlaySession i_session=createPlaySession(p_request,i_group,i_doc,i_session_user);

      if (i_session!=null) {
        // A non-null response means the request could be answered from the session's last-modified
        // time, so it is returned without building a body.
        pHTTPMessage_Response i_response=pHTTPMessageHeaderUtil.handleLastModified(p_request,i_session,"application/json; charset=\"UTF-8\"");
        if (i_response!=null) {
          return i_response;
        }
        // The JSON branch is chosen by queryParameterEquals on the format parameter; every other
        // request is redirected.
        if (p_request.queryParameterEquals("format","html","json")) {

          pJSONObjectBuilder i_result=new pJSONObjectBuilder();
          i_result.addMember("sid",i_session.getID());
          playJSON(i_result,p_request,i_session_user, i_session, i_group,i_doc,i_session.getFirstFile());
          // Wraps the single file object so the response has the same files shape as a playlist.
          String i_s="{\"files\":["+i_result+"]}";
          return returnJSON(p_request, i_s,null, i_session);
        } else {
          String i_redirect=i_session.getURL();
          // A directory redirects to list.ais, with the URL-encoded title when there is one; a
          // file redirects to the session URL plus the file's name.
          if (i_session.getFirstFile().isDirectory()) {
            i_redirect+="/list.ais";
            String i_title=pString.valueOf(i_doc.getValue("metadata.title"),null);
            if (pString.isValid(i_title)) {
              i_redirect+="?title="+pURLEncoder.encode(i_title,pUseEncoding.CHARSET_UTF_8);
            }
          } else {
            i_redirect=i_session.getURL()+"/"+i_session.getFirstFile().getName();
          }
          return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
            }
      }
      return null;
    }


    /**
     * Plays a playlist. Each file gets its own sub-session and JSON entry. When no session can be
     * created, JSON requests get a 404 and all others get null.
     */
    public static pHTTPMessage_Response play(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_doc, pPlaylist i_list) throws Throwable {
      pHTTPUserSession i_session_user=m_data_server_handler_session.getUserSession(p_request);
      pPlaySession i_session=createPlaySession(p_request,i_group,i_list,i_session_user);
      if (i_session!=null) {
        pHTTPMessage_Response i_response=pHTTPMessageHeaderUtil.handleLastModified(p_request,i_session,"application/json; charset=\"UTF-8\"");
        if (i_response!=null) {
          return i_response;
        }
        // Built before the branch, but only the redirect branch uses it.
        pURIAndQueryParameters i_uri=new pURIAndQueryParameters(i_session.getURL());

        if (p_request.queryParameterEquals("format","html","json")) {

          pJSONObjectBuilder i_result=new pJSONObjectBuilder();
          i_result.addArray("files");
          int i_len=i_session.size();
          for (int i=0;i<i_len;i++) {
            File i_file=i_session.get(i);
            pPlaySession i_ssession=i_session.getSubSession(i);
            i_result.addArrayObject();
            i_result.addMember("sid",i_ssession.getID());
            playJSON(i_result,p_request,i_session_user,i_ssession,i_group,i_session.getDocument(i),i_file);
            // Example: with three files and firstOnly set, the output is one entry whose alt array
            // holds sub-sessions 1 and 2. The entry is closed here and the loop ends.
            if (i_session.firstOnly()) {
              i_result.addArray("alt");
              for(int j=1;j<i_len;j++) {
                i_ssession=i_session.getSubSession(j);
                i_result.addArrayObject();
                i_result.addMember("sid",i_ssession.getID());
                playJSON(i_result,p_request,i_session_user,i_ssession,i_group,i_ssession.getDocument(0),i_ssession.get(0));
                i_result.closeObject();
              }
              i_result.closeArray();
              i_result.closeObject();
              break;
            }
            // Otherwise each index may carry its own alternative sessions, each described from its
            // first document and file.
            pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_files=i_session.getAltSessions(i);
            if (i_alt_files!=null&&i_alt_files.size()>0) {
              i_result.addArray("alt");
              int i_alen=i_alt_files.size();
              for (int j=0;j<i_alen;j++) {
                i_result.addArrayObject();
                pPlaySession i_alt_session=i_alt_files.get(j);
                i_result.addMember("sid",i_alt_session.getID());
                playJSON(i_result,p_request,i_session_user,i_alt_session,i_group,i_alt_session.getDocument(0),i_alt_session.getFirstFile());
                i_result.closeObject();
              }
              i_result.closeArray();
            }
            i_result.closeObject();
          }
          i_result.closeArray();
          String i_s=i_result.toString();
          return returnJSON(p_request,i_s, null, i_session);
        } else {
          // Unlike the single-document redirect, a playlist that is not a directory redirects to
          // the session URL unchanged.
          String i_redirect=i_uri.toString();
          if (i_session.getFirstFile().isDirectory()) {
            i_redirect+="/list.ais";
            String i_title=pString.valueOf(i_doc.getValue("metadata.title"),null);
            if (pString.isValid(i_title)) {
              i_redirect+="?title="+pURLEncoder.encode(i_title,pUseEncoding.CHARSET_UTF_8);
            }
          }
          return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
            }

      } else {
        // JSON clients get an explicit 404 for a playlist that produced no session.
        if (p_request.queryParameterEquals("format","html","json")) {
          return pHTTPMessage_Response.RESPONSE_404_JSON;
        }
      }
      return null;
    }
  }
}
