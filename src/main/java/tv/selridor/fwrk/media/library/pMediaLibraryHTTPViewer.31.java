/*
 * Admin-only HTTP actions on media library items: renaming a file reached through a play session,
 * creating a picture or book folder and adding it to the library, and optimizing documents or
 * whole groups by saving metadata, preparing thumbnails or starting video transcoding. Each action
 * class overrides three handle overloads, and only the overload taking a group, document and play
 * handler does any work; the playlist and group-of-groups overloads answer 404. Every working
 * handler runs checkAuth and then checkAdminRole, and returns their reply if either is non-null.
 * Optimize also has a status mode that polls a future task by its statusid.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Holds the folder-name patterns and the session handler shared by the nested request handlers
 * below.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /**
     * Regex used to check a base name (no / or \)
     */
    public static final Pattern PATTERN_FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");
    /**
     * Same character rules as PATTERN_FOLDERNAME, but accepts exactly two segments joined by one
     * slash, such as Trips/Rome. Each segment is 1 to 256 characters with no slash, backslash,
     * <>:"|?*, control characters, non-breaking space or zero-width space.
     */
    public static final Pattern PATTERN_2FOLDERNAME = Pattern.compile("^[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}/[^/\\\\<>:\"|?*\t\r\n\0-\u001F\u00A0\u200B]{1,256}$");

    /**
     * Used by the rename action to find the caller's user session. It is read without a null
     * check, so it must be assigned before a rename request is handled.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    /**
     * Handler for media item related requests: rename, create folder, optimize,...
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
    {
        
        /**
         * Renames a file inside the folder of a document's play session, using the name query
         * parameter and an optional replace flag.
         */
        private static class pHTTPRequest_Handler_Action_RenameItem extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_RenameItem()
            {
            }

            /**
             * Needs a document; without one it answers 404. The steps are: authorisation, then
             * resolving the source from play_url, then validating the new name, then the rename
             * itself.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;

                if (p_document != null)
                {
                    String i_play_url = p_request.getQueryParameter("play_url");
                    if (!pString.isValid(i_play_url)) return new pHTTPMessage_Response(200, "Error: Missing or invalid play_url parameter");

                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    // A missing play session, or one without a first file, returns null rather
                    // than an error response.
                    pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
                    if (i_play_session == null) return null;
                    if (i_play_session.getFirstFile() == null) return null;

                    // play_url is URL-decoded, then only its last segment is used, resolved against
                    // the play session's first file.
                    File i_source = new File(i_play_session.getFirstFile(), pFilenameUtil.basename(pURLDecoder.decode(i_play_url, "UTF-8")));
                    // For example, a play_url of a%2Fb%2Fclip.mp4 decodes to a/b/clip.mp4 and
                    // resolves to clip.mp4 inside the first file. The checks below then require
                    // that path to be an existing regular file that has a parent.
                    if (!i_source.exists()) return new pHTTPMessage_Response(200, "Error: Source file does not exist");
                    if (!i_source.isFile()) return new pHTTPMessage_Response(200, "Error: Source file is not a file");
                    if (i_source.getParentFile() == null) return new pHTTPMessage_Response(200, "Error: Source file parent does not exist");

                    String i_name = p_request.getQueryParameter("name");
                    if (!pString.isValid(i_name)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    // Path separators are rejected outright, so the target always stays in the
                    // source's own folder.
                    if (i_name.indexOf('/') >= 0 || i_name.indexOf('\\') >= 0) return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains / or \\");
                    // toFilename must leave the name unchanged; any character it would alter or
                    // strip makes the name invalid.
                    if (!i_name.equals(pFilenameUtil.toFilename(i_name))) return new pHTTPMessage_Response(200, "Error: Invalid name parameter: contains invalid characters");

                    File i_new = new File(i_source.getParentFile(), i_name);
                    // Renaming to the identical path is a no-op that still reports success.
                    if (i_new.equals(i_source) && i_new.getAbsolutePath().equals(i_source.getAbsolutePath())) return pHTTPRequest_Handler.RESPONSE_JSON_200;

                    boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
                    // An existing target counts as a conflict only when it differs by more than
                    // letter case and replace is false. A case-only rename such as clip.mp4 to
                    // Clip.mp4 goes ahead even where exists() finds the old file under the new
                    // name.
                    if (i_new.exists() && !i_name.equalsIgnoreCase(i_source.getName()) && !i_replace) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;

                    // Any rename that does not report success, including one that returns false,
                    // answers 500.
                    if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_source, i_new, true, false)) return pHTTPRequest_Handler.RESPONSE_JSON_200;
                    
                    return pHTTPRequest_Handler.RESPONSE_JSON_500;
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Renaming is not offered for playlist requests.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
        }
        
        /**
         * Creates a subfolder under a picture folder, a book, or a picture or book group, and then
         * registers it in the media library as a book or picture folder.
         */
        private static class pHTTPRequest_Handler_Action_CreateFolder extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_CreateFolder()
            {
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;
                
                // The document takes precedence over the group. i_book chooses the metadata type
                // the new folder is added with.
                File i_file = null;
                boolean i_book = false;
                if (p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media)
                {
                    i_file = p_document.getResolvedFile();
                    i_book = p_document instanceof pBooks_Media;
                }
                else if (p_group instanceof pPictures_Group || p_group instanceof pBooks_Group)
                {
                    i_file = p_group.getResolvedFile();
                    i_book = p_group instanceof pBooks_Group;
                }

                // The resolved container must be an existing directory. Any other document or
                // group type leaves i_file null and answers 404.
                if (i_file == null || !i_file.isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_404;
                
                File i_child = null; 

                String i_name = p_request.getQueryParameter("name");
                if (!pString.isValid(i_name)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                // The two-segment form is tried first, because a two-segment name never matches
                // the single-segment pattern.
                if (PATTERN_2FOLDERNAME.matcher(i_name).matches())
                {
                    // ".." contains no forbidden character, so the pattern alone would let ../x
                    // step out of the container.
                    if (i_name.startsWith("../")) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    i_child = new File(i_file, i_name);
                    if (i_child.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                    if (i_child.getParentFile() == null) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }
                else if (PATTERN_FOLDERNAME.matcher(i_name).matches())
                {
                    // For a single-segment name the parent is i_file, which the earlier check
                    // already requires to be a directory. These parent checks guard the same
                    // condition again on the built path.
                    i_child = new File(i_file, i_name);
                    if (i_child.exists()) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                    if (i_child.getParentFile() == null) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    if (!i_child.getParentFile().exists()) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                    if (!i_child.getParentFile().isDirectory()) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }
                else
                {
                    return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_NAME_PARAM;
                }
                
                if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Creating folder: ", i_child.getAbsolutePath(), "...");
                // The path passed here names a child of i_child, so i_child is the folder this
                // folder-creation call targets.
                pUnix.createFileFolder(new File(i_child, "foo"));

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                
                // Both branches register the new folder with ADD_EMPTY_FOLDERS, so it can be added
                // while it is still empty. Only the library owner differs: the document's, or else
                // the group's.
                if (p_document != null)
                {
                    i_task = p_document.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
                }
                else
                {
                    i_task = p_group.getMediaLibrary().add(i_child, i_book ? pBooks_Media.METADATA_TYPE_BOOK : pPictures_PictureFolder.METADATA_TYPE_PICTUREFOLDER, pMediaLibrary.pFlags_AddFiles.ADD_EMPTY_FOLDERS);
                }
                // The add returns a future task; turning it into a response is left to the shared
                // handler.
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                // Folder creation is not offered for playlist requests.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
        }
        
        /**
         * Optimizes one document or a group tree, or reports on a running optimize task when
         * status=true.
         */
        private static class pHTTPRequest_Handler_Action_Optimize extends pHTTPRequest_Handler_Action
        {
            public pHTTPRequest_Handler_Action_Optimize()
            {
            }

            /**
             * Looks up the task registered under statusid. The id must belong to a task that
             * exposes a JSON status, otherwise the parameter counts as invalid.
             */
            public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library)
                    throws Throwable
            {
                String i_id = p_request.getQueryParameter("statusid");
                if (!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

                pFutureTask<?> i_t = pFutureTask.getTask(i_id);
                if (!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
                pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;
                
                try
                {
                    // The one-microsecond wait is a poll that does not block. A timeout means the
                    // task is still running, so its current status JSON is returned.
                    i_task.get(1, TimeUnit.MICROSECONDS);
                }
                catch (TimeoutException ex)
                {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
                }
                
                // A finished task that did not succeed answers 500; a successful one answers with
                // null JSON.
                if (!i_task.succeeded()) return pHTTPRequest_Handler.RESPONSE_JSON_500;

                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }
            
            /**
             * Saves editable metadata, then picks the work by document kind. A picture folder or
             * book that is a directory gets thumbnail optimization, and a video gets transcoding.
             * Anything else still has its metadata saved but answers 404.
             */
            private static pHTTPMessage_Response optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document) throws Throwable
            {
                File i_file = p_document.getResolvedFile();
                if (i_file != null)
                {
                    ArrayList<String> i_metadata_to_save = null;
                    
                    // Only writable, non-technical, String-valued metadata types are collected.
                    for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
                    {
                        if (i_type.isReadOnly()) continue;
                        if (i_type.isTechnical()) continue;
                        
                        /* Do not save type class of type other than String for now */
                        if (!i_type.getValueClass().equals(String.class)) continue;
                        
                        // Title and type are saved only when a metadata.title value comes from the
                        // file's lite metadata config. Both ids test that same key.
                        if (pString.equals(i_type.getID(), p_names))
                        {
                            /* Do not save title and type if they were not found in the file/folder name/path */
                            String i_ovalue = pMetadataLiteConfig.getMetadata(i_file, "metadata.title", null);
                            if (!pString.isValid(i_ovalue)) continue;
                        }
                        
                        // The pairs are appended as id followed by value, giving a flat array such
                        // as [id1, value1, id2, value2] that changeMetadata receives in one call.
                        String i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document);
                        if (i_metadata_to_save == null) i_metadata_to_save = new ArrayList<>();
                        i_metadata_to_save.add(i_type.getID());
                        i_metadata_to_save.add(i_value);
                    }

                    if (i_metadata_to_save != null) p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
                
                    // The =Thumbs subfolder is created before optimizing if it is missing. A
                    // failure to create it is only logged and does not stop the optimize.
                    if ((p_document instanceof pPictures_PictureFolder || p_document instanceof pBooks_Media) && i_file.isDirectory())
                    {
                        File i_tf = new File(i_file, "=Thumbs");
                        if (!i_tf.exists())
                        {
                            try
                            {
                                pUnix.createFileFolder(new File(i_tf, "foo"));
                            }
                            catch (Exception ex)
                            {
                                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Failed to create folder: ", i_tf.getAbsolutePath(), ex);
                            }
                        }
                        // scale defaults to false. The response carries the task's status at the
                        // moment it was started, so clients poll with status=true for progress.
                        pMediaLibrary.pFutureTask_WithJSONStatus i_task = pPictures_PictureFolder.optimize(i_file, pHTTPMessage_RequestUtil.getBoolean(p_request, "scale", false), false);
                        return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
                    }
                    
                    if (p_document.getMetadata().hasVideo())
                    {
                        if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");

                        pTranscoderManager i_mgr = pTranscoderManager.getStaticDefaultTranscoder();
                        // All query parameters go to the transcoder selection. The request returns
                        // right after start without waiting for the transcode.
                        pMediaTranscoder i_transcoder = i_mgr.getVideoTranscoder(i_file, p_request.getQueryParameters());

                        i_transcoder.setDocument(p_document);
                        i_transcoder.start();

                        return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                    }
                }
                
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
            /**
             * Metadata ids that are saved only when a title value is found, as checked in
             * optimize.
             */
            private static final String[] p_names = new String[] { "metadata.title", "metadata.type" };
            
            /**
             * The status check comes before the document and group branches, so status=true never
             * starts new work. The library is taken from the document if present, else from the
             * group.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
            {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) return i_reply;
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) return i_reply;
                
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
                {
                    return handleTaskStatus(p_request, p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary());
                }
                
                if (p_document != null)
                {
                    return optimize(p_request, p_document);
                }
                if (p_group != null)
                {
                    // recurse defaults to true. The per-document responses are discarded, and the
                    // group request always answers with null JSON.
                    optimize(p_request, p_group, pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true));
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }

                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Depth-first pass: each document directly in the group is optimized first, then, when
             * recursing, each child group with the same flag.
             */
            private static void optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, boolean p_recurse) throws Throwable
            {
                for (Object i_obj : p_group.getObjectList())
                {
                    if (i_obj instanceof pMediaLibrary.pMediaDocument) optimize(p_request, (pMediaLibrary.pMediaDocument) i_obj);
                }
                
                if (p_recurse)
                {
                    pBaseSimpleList i_children = p_group.getChildren();
                    if (i_children != null)
                    {
                        for (Object i_obj : i_children.getObjectList())
                        {
                            if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup) optimize(p_request, (pMediaLibrary.pMediaDocumentGroup) i_obj, p_recurse);
                        }
                    }
                }
            }
            
            /**
             * Optimize is not offered for playlist requests.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Optimize is not offered for group-of-groups requests either; this overload, like the
             * others, answers 404.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
                    throws Throwable
            {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
            
        }
        
    }
    
}
