/*
 * Reports a failed library job in two places: the static trace, when its level is on, and the
 * library's error event handler. Both public methods build the handler's object array through
 * getObjects, so errors and file collisions carry the same user and request address.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Tells the users of a library about a job of theirs that failed: the error is traced and kept
 * in the library's error list (the "errors" that the web pages list and dismiss), with the user
 * and the address of the request that started the job.
 */
public class pMediaLibraryNotification {
    private pMediaLibraryNotification() {
    }

    /**
     * Records p_error, met while doing p_title (e.g. "Media import error"); p_message tells what
     * was done.
     */
    public static void addError(pMediaLibrary p_library, pHTTPMessage_Request p_request, Throwable p_error, String p_title, String p_message) {
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary", p_title, ": ", p_message, p_error);
        }
        p_library.getErrorEventHandler().addError(p_error, p_title, getObjects(p_request, p_message, null));
    }

    /**
     * Records that the file of p_data was not written because its destination
     * already exists.
     */
    public static void addFileCollision(pMediaLibrary p_library, pHTTPMessage_Request p_request, pMetadata p_data, String p_title, String p_message) {
        if (pStaticTraceImpl.isWarningEnabled()) {
            pStaticTraceImpl.warn("MediaLibrary", p_title, ": ", p_message);
        }
        Object i_file = (p_data != null) ? p_data.getFile() : null;
        // The collision is wrapped in a pIOException that carries the message, so the handler gets
        // a Throwable as it does for any other error.
        p_library.getErrorEventHandler().addError(new pIOException(p_message), p_title, getObjects(p_request, p_message, i_file));
    }

    /**
     * The objects of an error: the message, the file (when there is one), the user and the
     * address of the request.
     */
    private static Object[] getObjects(pHTTPMessage_Request p_request, String p_message, Object p_file) {
        // A null request, or a "session" value that is not a pHTTPUserSession, leaves the user
        // null; the error is still recorded.
        Object i_session = (p_request != null) ? p_request.getValue("session") : null;
        String i_user = (i_session instanceof pHTTPUserSession) ? ((pHTTPUserSession) i_session).getUsername() : null;
        String i_address = (p_request != null) ? p_request.getRemoteHost() : null;
        // The file goes second only when there is one, so the array has four entries with a file
        // and three without, e.g. { message, user, address }.
        return (p_file != null) ? new Object[] { p_message, p_file, i_user, i_address } : new Object[] { p_message, i_user, i_address };
    }
}
