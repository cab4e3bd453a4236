/*
 * Serves HTTP actions on a media library: adding documents to a playlist, removing them from a
 * playlist, removing a document or group from the library, and converting a document's file. Each
 * action is a nested handler class; the playlist handlers check the method where needed, then
 * authentication, then the playlist-id lookup, then ownership or admin role, and only then call a
 * private handleImpl. That handleImpl collects the documents and starts a library task, and
 * pHTTPRequest_Handler.handle turns the task into the reply. User sessions come from the shared
 * static session handler. Conversion confines the output file, passes the job to the default
 * conversion manager and can attach a runnable that reimports the result.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Holds the nested action handlers and the session handler they share; the actions themselves live
 * in the inner view handler.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {
    /**
     * Static and shared by every action below, which asks it for the request's user session; it
     * must be assigned before any handler runs, since each access dereferences it without a null
     * check.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Copies one document, every visible document of a group, or every visible document of a
         * group of groups into a playlist.
         */
        private static class pHTTPRequest_Handler_Action_AddToPlaylist extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_AddToPlaylist() {
                super();
            }

            /**
             * Chooses the single-document or array overload of copyToGroup by list size: one
             * element uses the single overload, any other size uses the array. Callers return
             * early on an empty list, so in practice the array path sees two or more documents.
             */
            private pMediaLibrary.pMediaLibrary_FutureTask handle(pMediaLibrary i_library, pMediaLibrary.pMediaDocumentGroup i_playlist, List<pMediaLibrary.pMediaDocument> i_list) {
                switch (i_list.size()) {
                    case 1:
                        return i_library.copyToGroup(i_list.get(0), i_playlist);
                    default:
                        return i_library.copyToGroup(i_list.toArray(pMediaLibrary.pMediaDocument.OBJECTDOCUMENTS_EMPTY_ARRAY), i_playlist);
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Authentication is checked first, so an anonymous request never learns whether a
                // playlist id exists.
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                // A missing or invalid id is answered with status 200 and a plain error text
                // rather than an error code, so clients must read the body to detect it.
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                // The library comes from the document when one is given, otherwise from the group,
                // and the playlist id is looked up only in that library under the
                // "playlists.medias" key.
                pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                // A single document is copied as is, without the session filter; only the group
                // path below filters.
                if (p_document != null) {
                    i_task = p_document.getMediaLibrary().copyToGroup(p_document, i_playlist);
                } else if (p_group != null) {
                    pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                    // The list is sized to the group's size as an upper bound, because
                    // non-documents and filtered-out documents are skipped.
                    ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<>(p_group.size());
                    // Iterating with the group's list comparator keeps the playlist additions in
                    // the group's sorted order.
                    for (Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                        if (!(i_doc instanceof pMediaLibrary.pMediaDocument)) {
                            continue;
                        }
                        // A document is kept only if the theater-view filter for this session and
                        // the document's own library accepts it, so the user adds only what they
                        // can see.
                        if (!pTheaterView.getFilter(i_session, ((pMediaLibrary.pMediaDocument) i_doc).getMediaLibrary()).accept(i_doc)) {
                            continue;
                        }
                        i_list.add((pMediaLibrary.pMediaDocument) i_doc);
                    }
                    // When the filter leaves nothing, a JSON reply with no payload is sent and no
                    // task is started.
                    if (i_list.isEmpty()) {
                        return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                    }
                    i_task = handle(p_group.getMediaLibrary(), i_playlist, i_list);
                }
                // If neither a document nor a group was given, the task stays null and that null
                // is passed on to the generic task reply.
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Same order of checks as the document/group variant, but the library always comes
             * from the group of groups.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
            }

            /**
             * Flattens a group of groups into one ordered list of documents, visiting groups and
             * then their documents in each one's comparator order.
             */
            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                ArrayList<pMediaLibrary.pMediaDocument> i_list = new ArrayList<>();
                for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
                    if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup)) {
                        continue;
                    }
                    // One filter is fetched per group, from that group's library, and used twice:
                    // first to accept the group itself, then each of its documents. A rejected
                    // group hides all its documents.
                    pFilter i_filter = pTheaterView.getFilter(i_session, ((pMediaLibrary.pMediaDocumentGroup) i_group).getMediaLibrary());
                    if (!i_filter.accept(i_group)) {
                        continue;
                    }
                    for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator())) {
                        if (!(i_doc instanceof pMediaLibrary.pMediaDocument)) {
                            continue;
                        }
                        if (!i_filter.accept(i_doc)) {
                            continue;
                        }
                        i_list.add((pMediaLibrary.pMediaDocument) i_doc);
                    }
                }
                // An empty list ends with a no-payload JSON reply; otherwise the size-based helper
                // above picks the copy overload.
                if (i_list.isEmpty()) {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }
                return pHTTPRequest_Handler.handle(p_request, handle(p_groupgroup.getMediaLibrary(), i_playlist, i_list));
            }
        }

        /**
         * Removes one document, a group's members, or the documents of a group of groups from a
         * playlist; only DELETE requests are accepted.
         */
        private static class pHTTPRequest_Handler_Action_RemoveFromPlaylist extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_RemoveFromPlaylist() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The method is checked before authentication, so a wrong method is refused even
                // for anonymous callers.
                if (!p_request.getMethod().equals("DELETE")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                // As when adding, the playlist is looked up in the document's library or, without
                // a document, in the group's library.
                pMediaLibrary i_library = p_document != null ? p_document.getMediaLibrary() : p_group.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                // Owner check for access-controlled playlists, admin role otherwise; the same rule
                // as the add action.
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_group, p_document, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                if (p_document != null) {
                    i_task = p_document.getMediaLibrary().removeFromGroup(p_document, i_playlist);
                } else if (p_group != null) {
                    // The group's whole object list is passed, unsorted and without the session
                    // filter, unlike the add path, which filters.
                    i_task = p_group.getMediaLibrary().removeFromGroup(p_group.getObjectList(), i_playlist);
                }
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Checks run in the same order as the document variant: DELETE method, authentication,
             * playlist id, then ownership or admin role.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                if (!p_request.getMethod().equals("DELETE")) {
                    return pHTTPMessage_Response.RESPONSE_METHOD_NOT_ALLOWED;
                }
                pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                String i_playlist_id = p_request.getQueryParameter("playlist-id");
                if (!pString.isValid(i_playlist_id)) {
                    return new pHTTPMessage_Response(200, "Error: Missing playlist-id parameter");
                }
                pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
                pMediaLibrary.pMediaDocumentGroup i_playlist = i_library.getMediaDocumentGroupByID("playlists.medias", i_playlist_id);
                if (i_playlist == null) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_404;
                }
                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);
                if (i_playlist instanceof pHasSimpleAccessControl) {
                    if (!pRegisteredUser.isOwner(i_playlist, i_session.getRegisteredUser())) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
                }
                i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
                if (i_reply != null) {
                    return i_reply;
                }
                return handleImpl(p_request, i_playlist, p_groupgroup, p_play);
            }

            private pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup i_playlist, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The documents of every group in the group of groups are removed from the
                // playlist, matching how they were added.
                ArrayList<Object> i_list = new ArrayList<>();
                // Only entries that are document groups are walked, and only documents inside them
                // are collected; the theater-view filter is not applied here.
                for (Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator())) {
                    if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup)) {
                        continue;
                    }
                    for (Object i_doc : ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup) i_group).getListComparator())) {
                        if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                            i_list.add(i_doc);
                        }
                    }
                }
                if (i_list.isEmpty()) {
                    return pHTTPRequest_Handler_View.returnJSON(p_request, null);
                }
                // The untyped array is passed straight to removeFromGroup in one task, so every
                // document is removed in a single call.
                pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().removeFromGroup(i_list.toArray(), i_playlist);
                return pHTTPRequest_Handler.handle(p_request, i_task);
            }
        }

        /**
         * Removes a document or a whole group from the library itself, with optional file deletion
         * for documents.
         */
        private static class pHTTPRequest_Handler_Action_Remove extends pHTTPRequest_Handler_Action {

            public pHTTPRequest_Handler_Action_Remove() {
                super();
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Authorization is the inherited admin-or-owner step; the removal itself is in the
                // handleImpl override below.
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }

            @Override
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // recycle defaults to true and is passed to every removal call in this method,
                // including the group one.
                boolean i_recycle = pHTTPMessage_RequestUtil.getBoolean(p_request, "recycle", true);
                if (p_document != null) {
                    // Even an authorized admin or owner gets 403 when the document itself refuses
                    // removal.
                    if (!p_document.userCanRemove()) {
                        return pHTTPMessage_Response.RESPONSE_403;
                    }
                    // delete-file and force both default to false. The third argument to remove is
                    // the constant false in every call here.
                    boolean i_delete = pHTTPMessage_RequestUtil.getBoolean(p_request, "delete-file", false);
                    boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
                    // Example: force=true on a document whose file cannot be resolved still
                    // removes it; with force=false the same request falls through to the 404 at
                    // the end.
                    if (i_force) {
                        // forced: remove even when no file can be resolved
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
                        return pHTTPRequest_Handler.handle(p_request, i_task);
                    }
                    File i_file = p_document.getResolvedFile();
                    if (i_file != null) {
                        // there is a file - remove it from the library, deleting the file if requested
                        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().remove(p_document, i_delete, false, i_recycle);
                        return pHTTPRequest_Handler.handle(p_request, i_task);
                    }
                } else if (p_group != null) {
                    // Removing a group never deletes files: the delete flag is always false here,
                    // whatever delete-file says.
                    pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().remove(p_group, false, false, i_recycle);
                    return pHTTPRequest_Handler.handle(p_request, i_task);
                }
                // Reached when a non-forced document has no resolved file, or when neither a
                // document nor a group was given.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }
        }

        /**
         * Starts an asynchronous conversion of a document's file and, on request, reimports the
         * output when it finishes.
         */
        static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action {

            private static final String[] OPTIONS = new String[]{"width", "width-percent", "height", "height-percent"};

            public pHTTPRequest_Handler_Action_Convert() {
                super();
            }

            /**
             * Resolves where a conversion writes. A "name" parameter must match
             * PATTERN_PATHNAME_WITH_EXTENSION; a relative name is placed beside the input file,
             * and any name, relative or absolute, must end up inside the input's folder or an
             * exception is thrown. Without a name, the output sits in the input's folder and is
             * named from the input file's name and ".m4v".
             */
            protected static File getOutputFile(pHTTPMessage_Request p_request, File p_input_file) throws Exception {
                File i_out = null;
                // check if the output file name is valid
                String i_name = p_request.getQueryParameter("name");
                if (pString.isValid(i_name)) {
                    if (!pMediaLibraryHTTPViewer.PATTERN_PATHNAME_WITH_EXTENSION.matcher(i_name).matches()) {
                        throw new Exception("Invalid filename");
                    }
                    i_out = new File(i_name);
                    // An absolute name is kept as given here, but the containment check below
                    // still rejects it unless it lies inside the input's folder.
                    if (!i_out.isAbsolute()) {
                        i_out = new File(p_input_file.getParentFile(), i_name);
                    }
                    if (!isInsideFolder(p_input_file.getAbsoluteFile().getParentFile(), i_out)) {
                        throw new Exception("Invalid filename");
                    }
                } else {
                    i_out = new File(p_input_file.getParentFile(), pFilenameUtil.getNameNoExtension("", p_input_file, ".m4v").toString());
                }
                return i_out;
            }

            /**
             * Compares canonical paths, so ".." segments and symbolic links are resolved before
             * the prefix test. A null folder, such as the parent of a file given without one,
             * counts as not inside.
             */
            private static boolean isInsideFolder(File p_folder, File p_file) throws IOException {
                if (p_folder == null) {
                    return false;
                }
                String i_base = p_folder.getCanonicalPath();
                // The trailing separator stops sibling names from matching: with base "/media/a",
                // the file "/media/ab/x.m4v" would pass a plain prefix test, but "/media/a/"
                // rejects it while "/media/a/x.m4v" still matches.
                if (!i_base.endsWith(File.separator)) {
                    i_base = i_base.concat(File.separator);
                }
                return p_file.getCanonicalPath().startsWith(i_base);
            }

            /**
             * Returns null when import=false; otherwise a runnable to run after conversion that
             * reimports the produced file into the document's library. import defaults to true.
             */
            protected static Runnable getImportRunnable(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document, File i_file) {
                Runnable p_runnable = null;
                boolean i_import = pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true);
                if (i_import) {
                    // create runnable
                    p_runnable = new pSwingUtil.pRunnable(new Object[]{p_request, p_document, i_file}) {
                        @Override
                        public void run() {
                            pHTTPMessage_Request p_request = (pHTTPMessage_Request) this.getData()[0];
                            pMediaLibrary.pMediaDocument p_document = (pMediaLibrary.pMediaDocument) this.getData()[1];
                            File p_file_input = (File) this.getData()[2];
                            try {
                                // The output path is computed again from the same request and
                                // input file, so it names the same file the conversion was told to
                                // write.
                                pHTTPMessage_Response i_response = pHTTPRequest_Handler_Action_ReImport.reimport(p_request, p_document, pHTTPRequest_Handler_Action_Convert.getOutputFile(p_request, p_file_input), pMediaLibraryHTTPViewer.getMetadata(p_document));
                                // Stores the reimport reply and its x-status-id header as output
                                // data. If anything throws, the stack trace is printed and no
                                // output data is set.
                                this.setOutputData(new Object[]{i_response, i_response.getHeaderValue("x-status-id")});
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
                return p_runnable;
            }

            /**
             * Returns a response object, either a JSON reply or an error; the conversion itself
             * runs asynchronously in the conversion manager.
             */
            private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMetadata p_infile, Runnable p_runnable) throws Throwable {
                // Only metadata that is a file container has an input file to convert; anything
                // else, a null file, or a file missing on disk each yield a 404-coded JSON
                // message.
                if (!(p_infile instanceof pFileUtil.pFileContainer)) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                }
                File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
                if (i_file == null) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
                }
                if (!i_file.exists()) {
                    return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
                }
                // check if the output file exists
                File i_out = getOutputFile(p_request, i_file);
                // replace defaults to false, so an existing output file gives a conflict reply
                // unless the caller opts in to overwriting it.
                boolean i_replace = pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);
                if (i_out.exists() && !i_replace) {
                    return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;
                }
                try {
                    // Duration and dimension are copied from the input metadata onto the prepared
                    // conversion metadata before it is handed over.
                    pMetadata i_data = prepareConvertionMetadata(p_request, i_file);
                    i_data.setDuration(p_infile.getDuration());
                    i_data.setDimension(p_infile.getDimension());
                    // A null p_runnable, as when import=false, means no reimport follows the
                    // conversion; conversion errors go to the library's error event handler.
                    String i_id = pConversionManager.getDefaultInstance().convert(i_data, i_out, p_runnable, null, p_library.getErrorEventHandler());
                    if (i_id == null) {
                        return pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                    // The reply reports the job as asynchronous and gives its status id, which the
                    // client can use to follow the conversion.
                    return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_id, "\"}"));
                } catch (IllegalArgumentException ex) {
                    return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
                } catch (IllegalStateException ex) {
                    return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage()));
                }
            }
        }
    }
}
