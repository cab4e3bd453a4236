/*
 * Turns HTTP requests against a media library into metadata edits and access reports. The
 * SetMetadata action reads the edit values from the query string, or from a form-encoded POST
 * body, into one map. It checks authentication and roles, then starts a metadata-change task on a
 * document, a group, or a group of groups, and answers with either the task's status JSON or
 * pHTTPRequest_Handler.handle. The GetAccess action lists, as JSON, which registered users are in
 * the allow and deny filters for a group or document. Both actions share the static session
 * handler, which gives them users and sessions, and the per-library map of play handlers, which
 * SetMetadata uses to turn http artwork URLs into local files.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.util.pFilter_Allow;
import tv.selridor.fwrk.media.library.util.pFilter_Deny;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Starts as null and is dereferenced without a check by both actions, so it must be assigned
     * before any request reaches them; it supplies the user session, username and registered-user
     * manager.
     */
    static pHTTPRequest_Handler_UserSession m_data_server_handler_session = null;

    // SERVER HANDLERS
    private static HashMap<pMediaLibrary, pHTTPRequest_Handler_Play> m_data_server_handlers_play = new HashMap<>();

    /**
     * Holds the view-side actions that a media library request can be dispatched to.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {
        /**
         * Applies metadata changes requested over HTTP as media library tasks.
         */
        private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action {

            /**
             * Builds the change map: metadata parameters are looked up by underscore ID but stored
             * under the dotted ID. For example, the artwork parameter is read as
             * "metadata_artwork" and stored as "metadata.artwork". The save flag is always put in
             * and is read only from the query string, so a request with no other fields still
             * yields one entry.
             */
            private HashMap<String, Object> getValues(pHTTPMessage_Request p_request) {
                pHTTPMessageHeaderUtil.pContentType i_content = pHTTPMessageHeaderUtil.getHeader_ContentType(p_request);
                // Only a POST whose content type is application/x-www-form-urlencoded is read from
                // the body; any other method or content type, including a POST with another
                // content type, falls back to the query string.
                boolean i_post =
                        p_request.getMethod().equals("POST") && i_content != null &&
                        pString.equals(i_content.getMIMEType(), "application/x-www-form-urlencoded");
                HashMap<String, Object> i_values = new HashMap<>();

                // A missing parameter is left out of the map so that field stays unchanged; only
                // null is filtered here, so a present but empty value is still passed on.
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_key = i_type.getID();
                    String i_value = i_post ? p_request.getBody_QueryParameter(i_type.getUnderscoreID())
                            : p_request.getQueryParameter(i_type.getUnderscoreID());
                    if (i_value != null) {
                        i_values.put(i_key, i_value);
                    }
                }

                // A new filename is taken only when rename_file converts to true (missing counts
                // as false) and the name passes pString.isValid.
                if (pBooleanUtil.convertXMLvalue(
                        i_post ? p_request.getBody_QueryParameter("rename_file")
                                : p_request.getQueryParameter("rename_file"),
                        false)) {
                    String i_filename_new = i_post ? p_request.getBody_QueryParameter("filename_new")
                            : p_request.getQueryParameter("filename_new");
                    if (pString.isValid(i_filename_new)) {
                        i_values.put("filename_new", i_filename_new);
                    }
                }
                // artwork
                String i_id = "metadata.artwork".replace('.', '_');
                String i_artwork = i_post ? p_request.getBody_QueryParameter(i_id) : p_request.getQueryParameter(i_id);
                // When an artwork value is present, remove_artwork is never read, so a new image
                // wins over removal.
                if (i_artwork != null) {
                    File i_file = null;
                    // For an http URL, each play handler is asked in turn and the first non-null
                    // file wins; if none matches, or the value is not an http URL,
                    // getArtworkAsFile resolves it instead.
                    if (i_artwork.startsWith("http")) {
                        for (pHTTPRequest_Handler_Play i_handler_play : m_data_server_handlers_play.values()) {
                            if ((i_file = i_handler_play.getFile(p_request, i_artwork)) != null) {
                                break;
                            }
                        }
                    }
                    // Both branches pass the same 600 and end with a File or null; a null result
                    // leaves artwork out of the map.
                    i_file = (i_file != null) ? pHandler_ObjectImages.imageURItoFile(tv.selridor.ptools.util.pURLUtil.toURL(i_file).toString(), 600) : getArtworkAsFile(p_request, null, i_artwork, 600);
                    if (i_file != null) {
                        i_values.put("metadata.artwork", i_file);
                    }
                } else if (pBooleanUtil.convertXMLvalue(
                        i_post ? p_request.getBody_QueryParameter("remove_artwork")
                                : p_request.getQueryParameter("remove_artwork"),
                        false)) {
                    // pObject.NULL is put in as an explicit removal marker, unlike a missing key,
                    // which means no change.
                    i_values.put("metadata.artwork", pObject.NULL);
                }

                // save to file
                i_values.put(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName(),
                        pBooleanUtil.convertXMLvalue(p_request.getQueryParameter("savetofile"), false));

                // boolean values, listed as key / parameter pairs
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2) {
                    // MNAME_PRES is a flat list of pairs: the even index is the map key and the
                    // odd index is the parameter name. For [k0, p0, k1, p1], p0 is read and stored
                    // under k0. An odd-length array would fail on i + 1.
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    String i_value = i_post ? p_request.getBody_QueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1])
                            : p_request.getQueryParameter(pMediaLibraryConstants.MNAME_PRES[i + 1]);

                    if (pString.isValid(i_value)) {
                        i_values.put(i_key, pBooleanUtil.convertXMLvalue(i_value, false));
                    }
                }
                return i_values;
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Authentication is checked before anything else, so the status query below also
                // needs a valid login.
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }

                // A status request changes nothing and reports on the library of the document, or
                // of the group when no document is given.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false)) {
                    return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                HashMap<String, Object> i_values = null;
                // The document path takes precedence when both a document and a group are given.
                if (p_document != null) {
                    i_values = getValues(p_request);
                    String i_filename = pString.valueOf(i_values.get("filename_new"), null);
                    // The rename target comes from filename_new, but rename-replace is read only
                    // from the body via getBodyBoolean, unlike the other flags. A rename that the
                    // library refuses returns 409 before the role check.
                    File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
                    boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);
                    if (i_rename != null) {
                        if (!p_document.getMediaLibrary().canRenameFile(p_document, i_rename, i_replace)) {
                            return new pHTTPMessage_Response(409,
                                    "Error: File cannot be renamed into: " + i_filename);
                        }
                    }
                    // anything but a plain rating change needs the admin role
                    if (i_rename != null || i_values.size() != 2 || i_values.get("metadata.rating") == null) {
                        i_reply = checkAdminRole(p_request);
                        if (i_reply != null) {
                            return i_reply;
                        }
                    }

                    // The old file is captured before changeMetadata runs, so setFiles receives
                    // the pre-change path alongside the rename target.
                    File i_file_old = p_document.getFile();
                    i_task = p_document.getMediaLibrary().changeMetadata(i_session.getUsername(), p_document, i_values, i_rename,
                            i_replace, pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false));
                    i_task.setFiles(p_document, i_file_old, i_rename);
                    i_task.putValue("target", p_document);
                } else if (p_group != null) {
                    // Groups with simple access control need only the current user to be the
                    // owner; any other group needs the admin role. Both checks run before the
                    // values are read.
                    if (p_group instanceof pHasSimpleAccessControl) {
                        if (!pRegisteredUser.isOwner(p_group, i_session.getRegisteredUser())) {
                            return pHTTPMessage_Response.RESPONSE_403;
                        }
                    } else {
                        i_reply = checkAdminRole(p_request);
                        if (i_reply != null) {
                            return i_reply;
                        }
                    }

                    i_values = getValues(p_request);

                    boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);

                    boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);
                    // With children set, the change goes to the group's members: recursively by
                    // default, or only to its direct object list when recurse is false. Renaming
                    // never applies to children, since null and false are passed.
                    if (i_children) {
                        if (pHTTPMessage_RequestUtil.getBoolean(p_request, "recurse", true)) {
                            i_task = p_group.getMediaLibrary().changeMetadataRecursive(i_session.getUsername(), p_group, i_values, null, false, p_addvalues);
                        } else {
                            i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group.getObjectList(), i_values, null, false, p_addvalues);
                        }
                    } else {
                        // Without children, the group itself is edited, with the same rename
                        // validation and 409 refusal as the document path.
                        String i_filename = pString.valueOf(i_values.get("filename_new"), null);
                        File i_rename = pString.isValid(i_filename) ? new File(i_filename) : null;
                        boolean i_replace = pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "rename-replace", false);
                        if (i_rename != null) {
                            if (!p_group.getMediaLibrary().canRenameFile(p_group, i_rename, i_replace)) {
                                return new pHTTPMessage_Response(409,
                                        "Error: File cannot be renamed into: " + i_filename);
                            }
                        }

                        i_task = p_group.getMediaLibrary().changeMetadata(i_session.getUsername(), p_group, i_values, i_rename, i_replace, p_addvalues);
                    }

                    i_task.putValue("target", p_group);

                    // Rating changes on a group return at once through handle with the group,
                    // before the temp-file step and the sync check below.
                    if (i_values.containsKey("metadata.rating")) {
                        return pHTTPRequest_Handler.handle(p_request, i_task, p_group);
                    }
                }
                // Artwork produced as a pTempFile is handed to the task so it is deleted along
                // with it; values that are a plain File or pObject.NULL are not.
                if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
                    i_task.addFileToDelete((File) i_values.get("metadata.artwork"));
                }
                // The sync flag hands the task to pHTTPRequest_Handler.handle; otherwise the reply
                // is the task's status JSON.
                if (pHTTPMessage_RequestUtil.getBoolean(p_request, "sync", false)) {
                    return pHTTPRequest_Handler.handle(p_request, i_task, null);
                }
                return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                // Metadata changes are not offered for playlist targets, which get a JSON 404.
                return pHTTPRequest_Handler.RESPONSE_JSON_404;
            }

            /**
             * Groups of groups always need the admin role, whether the change applies to them or
             * to their children.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable {
                pHTTPMessage_Response i_reply = checkAuth(p_request);
                if (i_reply != null) {
                    return i_reply;
                }

                pHTTPUserSession i_session = m_data_server_handler_session.getUserSession(p_request);

                pMediaLibrary.pMediaLibrary_FutureTask i_task = null;
                HashMap<String, Object> i_values = null;
                if (p_groupgroup != null) {
                    i_reply = checkAdminRole(p_request);
                    if (i_reply != null) {
                        return i_reply;
                    }

                    i_values = getValues(p_request);

                    boolean p_addvalues = pHTTPMessage_RequestUtil.getBoolean(p_request, "add", false);

                    boolean i_children = pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false);
                    if (i_children) {
                        // Each member that is a document group gets its own changeMetadata task
                        // over its object list, and other members are skipped; i_task keeps only
                        // the last task started, which is the one passed on.
                        for (Object i_group : p_groupgroup.getObjectList()) {
                            if (i_group instanceof pMediaLibrary.pMediaDocumentGroup) {
                                i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), ((pMediaLibrary.pMediaDocumentGroup) i_group).getObjectList(), i_values, null, false, p_addvalues);
                            }
                        }
                    } else {
                        i_task = p_groupgroup.getMediaLibrary().changeMetadata(i_session.getUsername(), p_groupgroup, i_values, null, false, p_addvalues);
                    }
                }
                if (i_values != null && i_values.get("metadata.artwork") instanceof pTempFile) {
                    i_task.addFileToDelete((File) i_values.get("metadata.artwork"));
                }
                // Unlike the document and group path, this variant always answers through handle,
                // with no sync or status-only choice.
                return pHTTPRequest_Handler.handle(p_request, i_task, null);
            }
        }

        /**
         * Reports which users are allowed or denied access to a group or document.
         */
        private static class pHTTPRequest_Handler_Action_GetAccess extends pHTTPRequest_Handler_Action {
            public pHTTPRequest_Handler_Action_GetAccess() {
            }

            /**
             * Adds the user's name to the currently open JSON array if that user's allow filter
             * contains the target. The group is checked when given; otherwise the document is.
             */
            private void appendAllow(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
                if (p_group != null) {
                    pFilter_Allow i_filter = p_group.getMediaLibrary().getFilterAllow(i_user.getName());
                    if (i_filter.contains(p_group)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                } else if (p_document != null) {
                    pFilter_Allow i_filter = p_document.getMediaLibrary().getFilterAllow(i_user.getName());
                    if (i_filter.contains(p_document)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                }
            }

            /**
             * Same as appendAllow but against the user's deny filter, writing into whichever array
             * is open.
             */
            private void appendDeny(pJSONObjectBuilder i_result, pRegisteredUser i_user, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document) {
                if (p_group != null) {
                    pFilter_Deny i_filter = p_group.getMediaLibrary().getFilterDeny(i_user.getName());
                    if (i_filter.contains(p_group)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                } else if (p_document != null) {
                    pFilter_Deny i_filter = p_document.getMediaLibrary().getFilterDeny(i_user.getName());
                    if (i_filter.contains(p_document)) {
                        i_result.addArrayValue(i_user.getName());
                    }
                }
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // The permission check is left to the inherited handleAdminOrOwner rather than
                // done here.
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }

            @Override
            protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Produces an object with an "allow" array, a "deny" array and a "users" member;
                // each array is filled in the same order, registered users first and then the
                // directory service user.
                pJSONObjectBuilder i_result = new pJSONObjectBuilder();
                i_result.addArray("allow");
                // Every object in the registered list is cast to pRegisteredUser, so any other
                // type there would throw.
                for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
                    pRegisteredUser i_user = (pRegisteredUser) i_obj;
                    appendAllow(i_result, i_user, p_group, p_document);
                }
                // The directory service user is checked too, so its name can appear alongside the
                // registered users.
                appendAllow(i_result, pDirectoryService.getUser(), p_group, p_document);
                i_result.closeArray();

                i_result.addArray("deny");
                for (Object i_obj : m_data_server_handler_session.getRegisteredUserManager().getRegisteredObjects().getObjectList()) {
                    pRegisteredUser i_user = (pRegisteredUser) i_obj;
                    appendDeny(i_result, i_user, p_group, p_document);
                }
                appendDeny(i_result, pDirectoryService.getUser(), p_group, p_document);
                i_result.closeArray();

                // The user array is inserted as an already serialized JSON string, not as nested
                // builder calls.
                i_result.addJSONMember("users", pMediaLibraryHTTPViewer.getJSONUserArray().toString());

                return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group,
                    pMediaLibrary.pMediaDocument p_document, pPlaylist p_list) throws Throwable {
                // Playlist targets get a JSON reply with a null body rather than an error.
                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }

            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
                    pHTTPRequest_Handler_Play p_play) throws Throwable {
                // Groups of groups likewise get a JSON reply with a null body, with no
                // authentication or role check.
                return pHTTPRequest_Handler_View.returnJSON(p_request, null);
            }
        }
    }

}
