package tv.selridor.fwrk.media.library;

import java.io.File;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;

/**
 * Viewer of the media library over HTTP. It holds the request handlers as nested classes, such as
 * the play handler, which also defines the play session contract those handlers rely on.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	// #########################################################
	// ############### HANDLERS ###############################
	// #########################################################

	/**
	 * handler for play requests
	 */
	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {
		/**
		 * session interface for the play server
		 */
		public interface pPlaySession extends pHasID, pListUtil.pListIterator<File>, pHasLastModified {
			/**
			 * get the ML id that this session belongs to
			 *
			 * @return the id of the ML that this play session belongs to
			 */
			String getMediaLibraryID();

			/**
			 * make sure the requested piece is there
			 */
			void check();

			/**
			 * is the session still a valid one/in a good shape
			 *
			 * @return true if good/valid
			 */
			boolean isValid();

			/**
			 * set the new SID of this session (does not matter if the new id is current one)
			 *
			 * @param i new sid
			 */
			void setID(String i);

			/**
			 * the main url this file is trying to play from
			 *
			 * @return the main url
			 */
			String getURL();

			/**
			 * the url to ping when/if the playback ended/stopped
			 *
			 * @return the url to ping to reset the player
			 */
			String getEndedURL();

			/**
			 * the url used to update media state (master/all) ajax
			 *
			 * @return the url to use to update playback state in ajax mode
			 */
			String getUpdateURL();

			/**
			 * get first served file from this session
			 *
			 * @return first served file
			 */
			File getFirstFile();

			/**
			 * get main media document served
			 *
			 * @param i index (0 based)
			 *
			 * @return the media document served at i
			 */
			pMediaLibrary.pMediaDocument getDocument(int i);


			/**
			 * a SUB session (to get resources out of)
			 *
			 * @param i sub session index
			 *
			 * @return the sub session to get resources from
			 */
			pPlaySession getSubSession(int i);

			/**
			 * first media document in the serve list
			 *
			 * @return the document of the main event
			 */
			pMediaLibrary.pMediaDocument getFirstMediaDocument();

			/**
			 * the group being watched
			 *
			 * @return the group being watched
			 */
			pMediaLibrary.pMediaDocumentGroup getGroup();

			/**
			 * get called when session is removed from list of available stuff
			 *
			 * @param i list of play sessions
			 */
			void onremove(pPlaySessionList i);

			/**
			 * first document is enough
			 *
			 * @return true if the session will play only the first doc
			 */
			boolean firstOnly();

			/**
			 * get a transcoder
			 *
			 * @param i_trans transcoder
			 *
			 * @return the transcoder
			 */
			pMediaTranscoder getMediaTranscoder(String i_trans);

			/**
			 * set a transcoder
			 *
			 * @param i_trans transcoder id
			 * @param i_profile transcoder profile
			 * @param i_trans_obj transcoder obj
			 */
			void setMediaTranscoder(String i_trans, String i_profile, pMediaTranscoder i_trans_obj);

			/**
			 * set the original handler that created this session
			 *
			 * @param i_origin_handler the handler that created this session
			 */
			void setHandler(pHTTPRequestHandler i_origin_handler);

			/**
			 * get the original handler
			 *
			 * @return the handler that created this session
			 */
			pHTTPRequestHandler getHandler();

			/**
			 * duplicate this session for transcoding changes
			 *
			 * @param i_max maximum number of alternate sessions
			 *
			 * @return in case the original session needs to be modified, returns a new session for further config
			 */
			pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(int i_max);
		}

		// #########################################################
		// ############### MISC ###################################
		// #########################################################

		/**
		 * build the json reply for a play session
		 */
		private static String json(pHTTPMessage_Request p_request, pHTTPUserSession i_session_user, pPlaySession i_ssession) throws pUnsupportedEncodingException {
			// A new builder is made on every call, so no state is shared between replies; its
			// toString() output is the whole reply string.
			pJSONObjectBuilder i_result = new pJSONObjectBuilder();

			// The sid comes from getID at call time. Because setID can replace a session's id, the
			// reply always carries the id current when it is built, so a client should use this
			// value rather than one it held earlier.
			i_result.addMember("sid", i_ssession.getID());

			// The reply describes only the session's group, its first media document and its first
			// served file, even when the session serves several documents or has sub sessions;
			// everything past the sid is filled in by playJSON from these values.
			playJSON(i_result, p_request, i_session_user, i_ssession, i_ssession.getGroup(), i_ssession.getFirstMediaDocument(), i_ssession.getFirstFile());

			// return
			return i_result.toString();
		}
	}
}
