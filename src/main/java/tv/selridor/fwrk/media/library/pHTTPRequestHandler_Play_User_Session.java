/*
 * Routes a play request to the play session whose id is in its path, searching every session of
 * the same user name. getHandler finds the play session and its library, then gets that library's
 * play handler and wraps it in a one-off handler. handle runs that wrapper, or returns null when
 * nothing matched.
 */
package tv.selridor.fwrk.media.library;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;

/**
 * Plays the play sessions of a user from any session of that user: a request for
 * ".../play/&lt;id&gt;/..." that the play handler of the request's own session does not know is
 * answered with the play session &lt;id&gt; that another session of the same user opened (another
 * device, or a player that signs in by itself). Kept by the user session handler, where the play
 * handler looks it up (findUserSessionHandler).
 */
public class pHTTPRequestHandler_Play_User_Session extends pHTTPRequestHandler {
    /**
     * Greedy .* makes the last "/play/" segment count: "/a/play/abc/index.m3u8" gives id "abc" and
     * rest "/index.m3u8", ".../play/abc" gives rest null, and "/play/x/play/y" gives id "y".
     */
    private static final Pattern PATTERN_PLAY = Pattern.compile(".*/play/([^/]+)(/.*)?");

    /**
     * The argument "id" is the play session id of the request's path; any other argument is
     * found as pHTTPRequestHandler finds it.
     */
    @Override
    public String getArgument(pHTTPMessage_Request p_request, String p_name) {
        // Other names, a null request, or a path without a /play/ segment fall back to the base
        // lookup.
        if ("id".equals(p_name) && p_request != null) {
            Matcher i_matcher = PATTERN_PLAY.matcher(p_request.getPath());
            if (i_matcher.matches()) {
                return i_matcher.group(1);
            }
        }
        return super.getArgument(p_request, p_name);
    }

    /**
     * The handler that plays the play session of p_request, found among the sessions of the
     * request's user, or null.
     */
    public pHTTPRequestHandler getHandler(pHTTPMessage_Request p_request) {
        pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
        final String i_id = getArgument(p_request, "id");
        // With no user session for the request or no id in its path, there is nothing to play.
        if (i_session == null || i_id == null) {
            return null;
        }
        // Each session of the user is asked in turn, and the first one holding a play session with
        // this id wins.
        for (pHTTPUserSession i_user_session : pMediaLibraryHTTPViewer.m_data_server_handler_session.getSessionsByName(i_session.getUsername())) {
            final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.getSession(i_user_session, i_id);
            if (i_play_session == null) {
                continue;
            }
            for (pMediaLibrary i_library : pMediaLibraryHTTPViewer.getMediaLibraries()) {
                // The play session records its library only by id, so the libraries are scanned
                // for a matching getID().
                if (i_library.getID().equals(i_play_session.getMediaLibraryID())) {
                    final pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play i_play = pMediaLibraryHTTPViewer.getPlayHandler(i_library);
                    if (i_play == null) {
                        // A library without a play handler ends the whole search with null, even
                        // when a later session holds the same id.
                        return null;
                    }
                    return new pHTTPRequestHandler() {
                        @Override
                        public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
                            // The path is matched again for the request the wrapper receives; what
                            // follows the id, or null, goes to the play handler together with the
                            // id and play session captured above.
                            Matcher i_matcher = PATTERN_PLAY.matcher(p_request.getPath());
                            return i_play.handle(p_request, i_id, i_play_session, i_matcher.matches() ? i_matcher.group(2) : null);
                        }
                    };
                }
            }
        }
        return null;
    }

    @Override
    public pHTTPMessage_Response handle(pHTTPMessage_Request p_request) throws Throwable {
        pHTTPRequestHandler i_handler = getHandler(p_request);
        // Null when getHandler found no play session for this request.
        return (i_handler != null) ? i_handler.handle(p_request) : null;
    }
}
