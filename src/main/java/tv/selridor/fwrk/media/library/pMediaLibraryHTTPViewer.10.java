/*
 * Answers HTTP requests for media play sessions, looking the session up by an ID taken from the
 * request path or from the x-playback-session-id header. Control subpaths (/play-incr,
 * /play-update, /ended) are handled first; any other request goes to the general handle overload.
 * That overload serves the session's file in one of several ways: directly, as a slideshow, as a
 * generated playlist, as a VLC redirect, or through a transcoder. The transcode step starts a
 * transcoder and stores it in the session under a play ID. Later requests carrying that play ID
 * reach the HLS or generic transcoder overloads, which wait for output files before serving them,
 * and /ended releases the transcoder again.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.transcode.pDefaultMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.media.transcode.pVideoTranscoder_HLS;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.filter.pTrimmedContentFile;
import tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pDefaultHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_Slideshow;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pUseEncoding;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Images with one of these MIME types are always served unchanged; files of other types may be
     * converted to JPEG by the File overload of handle.
     */
    public static final String[] NO_TRANSCODING_MIME_IMAGE_TYPES = {"image/bmp", "image/gif", "image/jpeg", "image/png"};
    /**
     * Parameters handed to the transcoder manager when a file must be served as a JPEG image.
     */
    public static final pQueryParameters QUERY_PARAMS_TRANSCODE_IMAGE = new pDefaultQueryParameters("type=img&format=jpg");

    public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

        /**
         * Matched against the whole request path: group 1 is the session ID and group 2 the
         * remaining subpath that selects the action or file.
         */
        private Pattern m_pattern_path;

        /**
         * Contract for a play session as this handler uses it: it supplies the first file and
         * media document, keeps one transcoder per play ID, and may carry its own request handler
         * that takes over all requests.
         */
        public interface pPlaySession extends pHasID, pListUtil.pListIterator<File>, pHasLastModified {
            String getMediaLibraryID();
            void check();
            boolean isValid();
            void setID(String p_id);
            String getURL();
            String getEndedURL();
            String getUpdateURL();
            File getFirstFile();
            pMediaLibrary.pMediaDocument getDocument(int p_limit);
            pPlaySession getSubSession(int p_limit);
            pMediaLibrary.pMediaDocument getFirstMediaDocument();
            pMediaLibrary.pMediaDocumentGroup getGroup();
            void onremove(pPlaySessionList p_sessions);
            boolean firstOnly();
            pMediaTranscoder getMediaTranscoder(String p_playid);
            void setMediaTranscoder(String p_playid, String p_session_id, pMediaTranscoder p_transcoder);
            void setHandler(pHTTPRequestHandler p_handler);
            pHTTPRequestHandler getHandler();
            pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int p_limit);
        }

        /**
         * Builds the same key that handleImpl builds for header-based requests, so other code can
         * reach a header-identified session; for example the ID "abc" is looked up as
         * "x-playback-session-id:abc". Returns null when no session matches.
         */
        public pMediaLibrary.pMediaDocument getMediaDocument (pHTTPMessage_Request p_request, String p_playback_session_id) {
            String i_id = pStringUtil.concat("x-playback-session-id", ":", p_playback_session_id);
            pPlaySession i_session = getSession(p_request, i_id);
            if(i_session == null) {
                return null;
            }
            return i_session.getFirstMediaDocument();
        }

        @Override
        public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) throws Throwable {
            String i_id = null;
            String i_other = "";
            String i_path = p_request.getPath();
            // matches() requires the whole path to fit the pattern, not just a prefix of it.
            Matcher i_matcher = m_pattern_path.matcher(i_path);
            if(i_matcher.matches()) {
                i_id = i_matcher.group(1);
                i_other = i_matcher.group(2);
            } else {
                // When the path does not match, the header supplies the ID, and i_other stays "",
                // which selects none of the control cases below.
                i_id = p_request.getHeaderValue("x-playback-session-id");
                if(!pString.isValid(i_id)) {
                    return null;
                }
                // The prefix keeps header-derived keys distinct from IDs taken from the path, and
                // it matches the key format used by getMediaDocument.
                i_id = pStringUtil.concat("x-playback-session-id", ":", i_id);
            }
            // An unknown session yields null, so this method produces no response for the request.
            pPlaySession i_session = getSession(p_request, i_id);
            if(i_session == null) {
                return null;
            }
            if(i_other!=null) {
                switch(i_other) {
                    case "/play-incr":
                        return playIncr(p_request, i_session);
                    case "/play-update":
                        return playUpdate(p_request, i_session);
                    // Tells the transcoder's manager that playback ended for this play ID and
                    // clears the session slot, so the next play starts a fresh transcoder; the
                    // reply is 200 even when no transcoder was registered.
                    case "/ended": {
                        String i_play_id = getPlayID(p_request);
                        pMediaTranscoder i_transcoder = i_session.getMediaTranscoder(i_play_id);
                        if(i_transcoder!=null) {
                            i_transcoder.getManager().playEnded(i_transcoder, i_play_id);
                            i_session.setMediaTranscoder(i_play_id, null, null);
                        }
                        return handle(p_request, pHTTPMessage_Response.RESPONSE_200);
                    }
                }
            }
            return handle(p_request, i_id, i_session, i_other);
        }

        /**
         * Serves one file from a folder-based document. A file whose MIME type is not in
         * NO_TRANSCODING_MIME_IMAGE_TYPES is converted to JPEG only when the request asks for
         * transcode=jpg or the client's Accept header gives that type weight zero. If the
         * converted output is not an existing regular file right after start(), the original file
         * is sent instead.
         */
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, File p_file) throws Throwable {
            String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_file);
            if(!pString.equals(i_mime, NO_TRANSCODING_MIME_IMAGE_TYPES)) {
                if(pString.equals(p_request.getQueryParameter("transcode"), "jpg") || p_request.getAcceptSet(pHTTPMessage.LHEADER_NAME_ACCEPT).weight(i_mime) == 0.f) {
                    pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(p_file, QUERY_PARAMS_TRANSCODE_IMAGE);
                    i_transcoder.start();
                    if(i_transcoder instanceof pHasOutputFile) {
                        File i_result = ((pHasOutputFile) i_transcoder).getOutputFile();
                        if(i_result != null && i_result.exists() && i_result.isFile()) {
                            return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_result, null, null);
                        }
                    }
                }
            }
            return pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, p_file, null, null);
        }

        /**
         * Generic transcoder path: waits until the transcoder has completed or failed, then serves
         * its output. The output is the transcoder's own output file when it exposes one;
         * otherwise it is a file named like the source inside the output folder.
         */
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pMediaTranscoder i_transcoder) throws Throwable {
            File i_file = p_session.getFirstFile();
            String i_name = null;
            File i_output = null;
            if(i_transcoder instanceof pHasOutputFile) {
                i_output = ((pHasOutputFile) i_transcoder).getOutputFile();
            } else {
                if(i_name == null) {
                    i_name = i_file.getName();
                }
                i_output = new File(i_transcoder.getOutputFolder(), i_name);
            }
            long i_max_attempts = 30000L;
            long i_delay_ms = 10L;
            // Polls every 10 ms and stops once the counter passes 30000, i.e. after about 30001
            // sleeps, roughly five minutes; after a timeout or failure the output path is still
            // served as it stands.
            for (int i = 0; !i_transcoder.failed() && !i_transcoder.completed(); i++) {
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HTTP stream: ", i_other, "... Waiting ", pString.toString(10L), " ms...");
                }
                Thread.sleep(10L);
                if (i > 30000L) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HTTP stream: ", i_other, "... Failed.");
                    }
                    break;
                }
                if (!i_transcoder.failed() && !i_transcoder.completed()) {
                    continue;
                }
                break;
            }
            pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
            // Echoes the client's playback-session header so later requests from the client can be
            // matched to the same session.
            i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_output.getAbsolutePath(), " as HTTP stream");
            }
            return handle(p_request, i_response);
        }

        /**
         * HLS path: i_other names the playlist or segment file inside the transcoder's output
         * folder. While transcoding is still running and a duration is known, it waits until both
         * the requested file and the file named by getNextFilename exist. The wait uses the same
         * 10 ms poll and limit of about five minutes, and also ends as soon as the transcoder
         * completes or fails.
         */
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, pVideoTranscoder_HLS i_transcoder) throws Throwable {
            String i_name = null;
            File i_file = p_session.getFirstFile();
            File i_output = new File(i_transcoder.getOutputFolder(), i_other);
            if(pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name!=null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "...");
            }
            // A completed transcoder has written all its files, so the requested one is served
            // without waiting.
            if(!i_transcoder.completed()) {
                if (i_transcoder.getDuration() != null) {
                    String i_next = i_transcoder.getNextFilename(i_other);
                    if(i_next != null) {
                        File i_tfile = new File(i_transcoder.getOutputFolder(), i_next);
                        long i_max_attempts = 30000L;
                        long i_delay_ms = 10L;
                        for (int i = 0; !i_output.exists() || !i_tfile.exists(); i++) {
                            if (pStaticTraceImpl.isDebugEnabled()) {
                                pStaticTraceImpl.debug("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... Waiting ", pString.toString(10L), " ms...");
                            }
                            Thread.sleep(10L);
                            if (i > 30000L) {
                                if (pStaticTraceImpl.isErrorEnabled()) {
                                    pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Playing .../", ((i_name != null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... Failed.");
                                }
                                break;
                            }
                            if (!i_transcoder.failed() && !i_transcoder.completed()) {
                                continue;
                            }
                            break;
                        }
                    }
                } else  if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing .../", ((i_name!=null) ? i_name : (i_name = i_file.getName())), " as HLS stream: ", i_other, "... no duration ...");
                }
            }
            // Clearing the session slot on failure means the next request for this play ID goes
            // through transcode again instead of reusing the failed transcoder.
            if(i_transcoder.failed()) {
                p_session.setMediaTranscoder(getPlayID(p_request), null, null);
                return handle(p_request, pHTTPMessage_Response.RESPONSE_500);
            }
            pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_output, null, null);
            i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
            return i_response;
        }

        /**
         * Main dispatcher, tried in this order: a session-wide handler, then a live transcoder for
         * the request's play ID, then accept, then book and picture documents, and finally media
         * files. For media files the order is a scaled variant, local play, a VLC redirect,
         * transcoding, an mp3 playlist, and the plain file.
         */
        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other) throws Throwable {
            if(p_session.getHandler()!=null) {
                return handle(p_request, p_session.getHandler().handle(p_request));
            }
            String i_play_id =  getPlayID(p_request);
            pMediaTranscoder i_transcoder = p_session.getMediaTranscoder(i_play_id);
            if(i_transcoder != null) {
                // A deleted transcoder is dropped and the request falls through, so the later
                // steps can start a new one.
                if(i_transcoder.deleted()) {
                    p_session.setMediaTranscoder(i_play_id, null, null);
                } else if(i_transcoder instanceof pVideoTranscoder_HLS) {
                    return handle(p_request, p_id, p_session, i_other, (pVideoTranscoder_HLS) i_transcoder);
                } else if(i_transcoder instanceof pMediaTranscoder) {
                    return handle(p_request, p_id, p_session, i_other, i_transcoder);
                }
            }
            // A non-null result from accept ends handling here.
            pHTTPMessage_Response i_response = accept(p_request, null, null, null);
            if(i_response != null) {
                return i_response;
            }
            File i_file = p_session.getFirstFile();
            pMediaLibrary.pMediaDocument i_doc = p_session.getFirstMediaDocument();
            boolean i_check_mode = true;
            // Folder-backed books and picture folders: a subpath maps to a file inside the folder,
            // and /list.ais is answered by the slideshow handler. Without a subpath the client is
            // redirected to the slideshow list.
            if(((i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder)) && i_doc.isFileFolder(i_file)) {
                if(i_other != null) {
                    File i_ofile = i_doc.createFile(i_file, i_other);
                    if(i_other.equals("/list.ais")) {
                        return pHTTPRequestHandler_Slideshow.getDefaultInstance().handle(null, i_ofile, p_request);
                    }
                    return handle(p_request, p_id, p_session, i_ofile);
                } else {
                    String i_title = pString.valueOf(i_doc.getValue("metadata.title"), null);
                    // For example, the path /play/abc with title "My Book" redirects to
                    // /play/abc/list.ais?title= followed by the UTF-8 URL-encoded title; when the
                    // title is missing or invalid, no query is added.
                    return new pHTTPRequestHandler_TemporaryRedirect(new StringBuilder().append(p_request.getPath()).append("/list.ais").append((pString.isValid(i_title) ? (new StringBuilder().append("?title=").append(pURLEncoder.encode(i_title, pUseEncoding.CHARSET_UTF_8))).toString() : "")).toString()).handle(p_request);
                }
            }
            // A single book or picture file is sent as-is, with an inline Content-Disposition that
            // carries its file name.
            if(( (i_doc instanceof pBooks_Media) || (i_doc instanceof pPictures_PictureFolder) )) {
                i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, i_file, null, null);
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_DISPOSITION.toString(), pFilenameUtil.getName("inline; filename=\"", i_file, "\"").toString());
                return i_response;
            } else {
                // The scaled parameter names a sibling file. It is used only if its canonical path
                // lies under the original file's folder and it exists. Using it also turns off
                // local play.
                String i_scaled = p_request.getQueryParameter("scaled");
                if(pString.isValid(i_scaled)) {
                    File i_sfile = new File(i_file.getParentFile(), i_scaled);
                    if(isInsideFolder(i_file.getParentFile(), i_sfile) && i_sfile.exists()) {
                        i_file = i_sfile;
                        i_check_mode = false;
                    }
                }

                // Transcoding is chosen for mp3 files requested by an iOS user agent, or whenever
                // the request sets transcode=true.
                boolean i_transcode = (pFilenameUtil.extensionMatches(i_file, ".mp3") && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) || pHTTPMessage_RequestUtil.getBoolean(p_request, "transcode", false);

                // Local play applies only when no transcoding or scaled file is involved, a device
                // cookie or mode parameter is present, the subpath is not /play.mp3, and the
                // request comes from localhost.
                if(!i_transcode && i_check_mode && (pString.isValid(p_request.getHeader_Cookie("device", null)) || pString.isValid(p_request.getQueryParameter("mode"))) && ! pString.equals(i_other, "/play.mp3") && p_request.isRemoteHostLocalhost()) {
                    return play_local(p_request, p_session);
                }

                if(!i_transcode && getVLCURL(p_request) && i_file.exists() && pDefaultHTTPMessage_Request.userAgentIsIOS(p_request)) {
                    String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
                    if(i_mime!=null && i_mime.startsWith("video/") && !pString.equals(i_mime, new String[] {"video/quicktime", "video/mp4", "video/x-m4v", "video/3gpp"})) {
                        String i_host = p_request.getHeaderValue("Host");
                        if (pStaticTraceImpl.isInfoEnabled()) {
                            pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream (VLC URL)");
                        }
                        return new pHTTPRequestHandler_TemporaryRedirect(new StringBuilder().append("vlc://").append(i_host).append(p_request.getPath()).toString()).handle(p_request);
                    }
                }

                if(i_transcode) {
                    // A null reply from transcode falls through to playlist or plain file serving.
                    pHTTPMessage_Response i_reply = transcode(p_request, p_id, p_session, i_other, i_file, i_doc);
                    if(i_reply != null) {
                        return i_reply;
                    }
                }

                if(pFilenameUtil.extensionMatches(i_file, ".mp3") && (p_request.getPath().endsWith("/file.m3u") || pString.equals(i_other, "/file.m3u"))) {
                    StringBuilder i_text = new StringBuilder();
                    i_text.append("#EXTM3U\n");
                    i_text.append("#EXT-X-TARGETDURATION:");
                    i_text.append(i_doc.getMetadata().getDuration().getSeconds());
                    i_text.append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
                    i_text.append("http://");
                    i_text.append(p_request.getHeaderValue("host"));
                    i_text.append(p_request.getPath());
                    i_text.append(".mp3\n");
                    i_text.append("#EXT-X-ENDLIST\n");
                    pHTTPRequestHandler_TextResponse i_handler = new pHTTPRequestHandler_TextResponse("audio/x-mpegurl", i_text.toString());
                    return handle(p_request, i_handler.handle(p_request));
                }

                // Plain file response that advertises byte-range support and keeps the
                // playback-session header.
                pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(i_file, null);
                i_handler.setHeaderValue(0, pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES.toString(), "bytes");
                i_handler.setHeaderValue(0, "x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));

                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_file.getAbsolutePath(), " as HTTP stream");
                }
                return handle(p_request, i_handler.handle(p_request));
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the prefix test. Appending a
         * separator to the base stops /media/a from accepting /media/ab/x. A null folder means the
         * current directory, and the folder itself does not count as inside.
         */
        private static boolean isInsideFolder(File p_folder, File p_file) throws IOException {
            String i_base = ((p_folder != null) ? p_folder : new File("")).getCanonicalPath();
            String i_path = p_file.getCanonicalPath();
            String i_prefix = i_base.endsWith(File.separator) ? i_base : i_base.concat(File.separator);
            return i_path.startsWith(i_prefix);
        }

        /**
         * mp3 files are served through a trimmed-content view with random access, taken from the
         * audiotrim provider when it returns one. Other media get a transcoder, tried in turn from
         * the local manager, the static default manager and the default instance. The transcoder
         * is started and registered in the session under a play ID, then an HLS playlist is served
         * or redirected to, or a generic transcoder is waited on. Any other transcoder type gives
         * null.
         */
        private pHTTPMessage_Response transcode(pHTTPMessage_Request p_request, String p_id, pPlaySession p_session, String i_other, File i_file, pMediaLibrary.pMediaDocument i_doc) throws Throwable, Exception {
            pMediaTranscoder i_transcoder = null;
            String i_path = i_file.getAbsolutePath();
            if(pFilenameUtil.extensionMatches(i_file, ".mp3")) {
                File i_sfile = null;
                Object i_ofile = pObjectProviders.getDefaultInstance("media.transcoder.audiotrim").toObject(i_file);
                pTrimmedContentFile file;
                if(i_ofile instanceof pTrimmedContentFile) {
                    file = (pTrimmedContentFile) i_ofile;
                } else {
                    // When the provider returns no trimmed file, one is built directly around the
                    // original file.
                    file = new pTrimmedContentFile(i_file, 0L);
                }
                pHTTPMessage_Response i_response = pHTTPRequestHandler_FileResponse.pSimpleFileResponse.handleImpl(p_request, file, null, pTrimmedRandomAccessFile.FACTORY);
                i_response.setHeaderValue("x-playback-session-id", p_request.getHeaderValue("x-playback-session-id"));
                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HTTP stream (audiotrim)");
                }
                return handle(p_request, i_response);
            }
            Object i_tdoc = i_doc;
            Object i_tfile = i_doc.getResolvedFile();
            if(pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "...");
            }
            boolean i_static = pHTTPMessage_RequestUtil.getBoolean(p_request, "static", false);
            boolean i_flag_local = pHTTPMessage_RequestUtil.getBoolean(p_request, "local", false);
            // The static and local flags are read first and then cleared in the parameter set
            // passed to the transcoder managers.
            pQueryParameters i_params = p_request.getQueryParameters();
            i_params.putValue("static", null);
            i_params.putValue("local", null);
            File i_ttfile = (i_tfile instanceof File) ? (File) i_tfile : i_file;
            File i_local = pBasePlaySession.getLocalTranscoder(i_ttfile);
            // The local manager is used when both static and local flags are set, or when a local
            // transcoder folder already exists for the resolved file.
            if((i_static && i_flag_local) || i_local.exists()) {
                pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(i_local, false, true);
                i_mgr.setPurgeEnabled(false);
                i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, (i_static && i_flag_local));
            }
            if(i_transcoder == null) {
                pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();
                i_transcoder = i_mgr.getVideoTranscoder(i_ttfile, i_params, i_static);
            }
            if(i_transcoder == null) {
                i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_ttfile, i_params);
            }
            i_transcoder.setDocument((i_tdoc instanceof pDocument) ? (pDocument) i_tdoc : i_doc);
            i_transcoder.start();
            String i_play_id2 = getPlayID(p_request);
            String i_play_id1 = p_request.getQueryParameter("playid");
            // The playid query parameter wins when it is present and differs from getPlayID; for
            // example, getPlayID "p1" with playid=p2 stores the transcoder under "p2".
            p_session.setMediaTranscoder((i_play_id1 != null && ! i_play_id1.equals(i_play_id2)) ? i_play_id1 : i_play_id2, p_request.getHeaderValue("x-playback-session-id"), i_transcoder);
            if(pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Searching HLS Stream for ", i_path, "... Done.");
            }
            if(i_transcoder instanceof pVideoTranscoder_HLS) {
                if(pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Playing ", i_path, " as HLS stream");
                }
                // Only /index.m3u8 returns the playlist. Any other subpath is redirected to the
                // request path plus "/index.m3u8", e.g. /play/abc becomes /play/abc/index.m3u8. A
                // later request whose play ID finds this transcoder is served by the HLS overload.
                if(pString.equals(i_other, "/index.m3u8")) {
                    pHTTPRequestHandler_FileResponse i_handler = new pHTTPRequestHandler_FileResponse(((pVideoTranscoder_HLS)i_transcoder).getOutputFilePlaylist(), null);
                    return handle(p_request, i_handler.handle(p_request));
                } else {
                    String i_redirect = p_request.getPath().concat("/index.m3u8");
                    return new pHTTPRequestHandler_TemporaryRedirect(i_redirect).handle(p_request);
                }
            } else if(i_transcoder instanceof pDefaultMediaTranscoder) {
                return handle(p_request, p_id, p_session, i_other, i_transcoder);
            }
            return null;
        }

    } // # pHTTPRequest_Handler_Play

}
