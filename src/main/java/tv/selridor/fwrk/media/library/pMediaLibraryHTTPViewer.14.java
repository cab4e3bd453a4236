/*
 * Play sessions for the media library HTTP viewer present the files to play as an indexed list. A
 * single-document session wraps one document; a default session wraps a playlist, holding entry 0
 * itself and each later entry as its own single-document sub-session, plus optional alternate
 * sessions per entry. pPlaySessionList indexes sessions both by ID, in an object cache, and by
 * document; removing a playlist session cascades to its sub and alternate sessions through
 * onremove. pBasePlaySession keeps the library ID, group, play URLs, per-play transcoders and a
 * last-modified time that validity changes refresh.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPRequestHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSmallHashMap;
import tv.selridor.swing.util.pSwingObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {
		/**
		 * A session is read as a list of files: index 0 is the session's own file, and
		 * getDocument, getSubSession and getAltSessions use the same indexes.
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
			pMediaLibrary.pMediaDocument getDocument(final int p_index);
			pPlaySession getSubSession(final int p_index);
			pMediaLibrary.pMediaDocument getFirstMediaDocument();
			pMediaLibrary.pMediaDocumentGroup getGroup();
			void onremove(final pPlaySessionList p_list);
			boolean firstOnly();
			pMediaTranscoder getMediaTranscoder(final String p_play_id);
			void setMediaTranscoder(final String p_play_id, final String p_orgplay_id,
					final pMediaTranscoder p_transcoder);
			void setHandler(final pHTTPRequestHandler p_handler);
			pHTTPRequestHandler getHandler();
			pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(final int p_index);
		}
		public static class pPlaySession_SingleDocument extends pBasePlaySession implements pPlaySession {
			/**
			 * Stores whether the resolved file was found at the last check; isValid reads it back.
			 */
			private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();
			private File m_data_file;
			private pMediaLibrary.pMediaDocument m_doc;

			public pPlaySession_SingleDocument(final String p_id, final String p_library_id,
					final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_doc) {
				super(p_id, p_library_id, p_group);
				m_doc = p_doc;
				// The file is resolved once here, and later checks test this resolved file rather
				// than resolving again.
				m_data_file = resolveFile(p_doc, p_doc.getFile());
				initFileList();
				// Only video documents get ended and update URLs; for other documents both stay
				// null.
				if (p_doc.getMetadata().hasVideo()) {
					initVideoURLs();
				}
			}
			@Override
			public void onremove(final pPlaySessionList p_list) {
			}
			/**
			 * The flag is set true first and cleared only when the file is missing, and updated()
			 * runs only when validity changes. For example, a session that was valid and whose
			 * file has vanished turns invalid and bumps lastModified; a still-valid session keeps
			 * its time.
			 */
			private void initFileList() {
				boolean i_old = isValid();
				setInternalFlag(FLAG_INDEX_VALID, true);
				// A file that does not exist still passes when pFileUtil.trust accepts it.
				if (m_data_file == null || !m_data_file.exists() && !pFileUtil.trust(m_data_file)) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ",
								m_data_file == null ? "null" : m_data_file.getAbsolutePath());
					}
					setInternalFlag(FLAG_INDEX_VALID, false);
					if (i_old) {
						updated();
					}
				} else if (!i_old) {
					updated();
				}
			}
			@Override
			public File getFirstFile() {
				return m_data_file;
			}
			@Override
			public void check() {
				initFileList();
			}
			@Override
			public boolean isValid() {
				return getInternalFlag(FLAG_INDEX_VALID);
			}
			@Override
			public boolean contains(final File e) {
				if(m_data_file != null && m_data_file.equals(e)) {
					return true;
				}
				return false;
			}
			@Override
			public int size() {
				return 1;
			}
			@Override
			public File get(final int i) {
				// Any index other than 0 yields null rather than an exception.
				return(i == 0 ? m_data_file : null);
			}
			@Override
			public pMediaLibrary.pMediaDocument getDocument(final int p_index) {
				return(p_index == 0 ? m_doc : null);
			}
			@Override
			public pPlaySession getSubSession(final int p_index) {
				return(p_index == 0 ? this : null);
			}
			@Override
			public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
				return m_doc;
			}
			@Override
			public boolean firstOnly() {
				return false;
			}
			@Override
			public pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(final int p_index) {
				return null;
			}
		}
		public static class pPlaySession_Default extends pBasePlaySession implements pPlaySession {
			private static int FLAG_INDEX_VALID = reserveInternalFlagIndex();
			private File m_data_file;
			/**
			 * Holds playlist entries 1 to n-1, shifted down by one, so entry i is at i - 1.
			 */
			private pPlaySession[] m_sub_sessions;
			/**
			 * Indexed like the playlist and created only when some entry has alternates; each slot
			 * is either null or a list of that entry's alternate sessions.
			 */
			private Object[] m_alt_sessions;
			private pPlaylist m_data_list;
			public pPlaySession_Default(final String p_id, final String p_library_id,
					final pHTTPUserSession p_data_session_user, final pMediaLibrary.pMediaDocumentGroup p_group,
					final pPlaylist p_list) {
				super(p_id, p_library_id, p_group);
				// Whether the content is video is judged from the first document alone, and that
				// choice then applies to every sub and alternate session.
				boolean i_video = ((pMediaLibrary.pMediaDocument)p_list.getFirstDocument()).getMetadata().hasVideo();
				if (i_video) {
					initVideoURLs();
				}
				// Must be assigned before the loop, because getDocument(i) in the loop reads this
				// playlist.
				m_data_list = p_list;
				m_data_file = resolveFile(p_list.getFirstDocument(), p_list.getFirstDocument().getFile());
				// Sized as playlist size minus one, so the playlist needs at least one entry.
				m_sub_sessions = new pPlaySession[p_list.size() - 1];
				for (int i = 0, i_alen, i_len = p_list.size(); i < i_len; ++ i) {
					pFileDocument i_sdoc = (pFileDocument)p_list.elementAt(i);
					i_alen = p_list.countAlt(i_sdoc);
					if (i > 0) {
						m_sub_sessions[i - 1] = new pPlaySession_SingleDocument(
								pHTTPRequest_Handler_Play.newID(), p_library_id, p_group, getDocument(i));
						// Sub-sessions report updates through the parent's play path with their
						// own position; for entry 2 that gives "/rose/<library>/play/<parent
						// id>/play-update?pos=2&time=${ms}".
						if (i_video) {
							((pPlaySession_SingleDocument)m_sub_sessions[i - 1]).setUpdateURL(
									pStringUtil.concat("/rose/", p_library_id, "/play/", getID(),
											"/play-update?pos=", pString.toString(i),
											"&time=${ms}"));
						}
						pHTTPRequest_Handler_Play.storeSession(m_sub_sessions[i - 1], p_data_session_user,
								m_sub_sessions[i - 1].getDocument(0));
					}
					if (i_alen > 0) {
						if (m_alt_sessions == null) {
							m_alt_sessions = new Object[p_list.size()];
						}
						// For entry i the sub-session already exists by this point, so its update
						// URL can be copied to the alternates.
						m_alt_sessions[i] = new pArrayListUtil.pLowMemoryArrayList<>(i_alen);
						for (int j = 0; j < i_alen; ++ j) {
							pMediaLibrary.pMediaDocument i_alt = (pMediaLibrary.pMediaDocument)p_list.getAlt(i_sdoc, j);
							pPlaySession i_ssession = new pPlaySession_SingleDocument(
									pHTTPRequest_Handler_Play.newID(), p_library_id, p_group, i_alt);
							// Alternates share the update URL of the entry they stand in for: the
							// parent's for entry 0, otherwise that entry's sub-session's.
							if (i_video) {
								((pPlaySession_SingleDocument)i_ssession).setUpdateURL(
										i == 0 ? getUpdateURL() : m_sub_sessions[i - 1].getUpdateURL());
							}
							pHTTPRequest_Handler_Play.storeSession(i_ssession, p_data_session_user, i_alt);
							((pArrayListUtil.pLowMemoryArrayList<pPlaySession>)m_alt_sessions[i]).add(i_ssession);
						}
					}
				}
				// Runs last, because the validity check walks the sub and alternate sessions built
				// above.
				initFileList();
			}
			/**
			 * Cascades a removal: each sub-session is removed with its document, then every
			 * alternate session, those of entry 0 included. It returns early when there is only
			 * the main entry.
			 */
			@Override
			public void onremove(final pPlaySessionList p_list) {
				if (this.size() <= 1) {
					return;
				}
				for (int i = 1; i < size(); ++ i) {
					p_list.remove(getSubSession(i), getDocument(i));
				}
				for (int i = 0; i < size(); ++ i) {
					pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alt_files = getAltSessions(i);
					if (i_alt_files == null || i_alt_files.size() <= 0) {
						continue;
					}
					for (int j = 0, i_alen = i_alt_files.size(); j < i_alen; ++ j) {
						p_list.remove(getAltSessions(i).get(j), getAltSessions(i).get(j).getFirstMediaDocument());
					}
				}
			}
			@Override
			public boolean firstOnly() {
				return m_data_list == null ? false : m_data_list.firstOnly();
			}
			/**
			 * Works like the single-document check, but also calls check() on every sub and
			 * alternate session, so any invalid one makes this session invalid. When the session
			 * was invalid before, lastModified is bumped whatever the new result.
			 */
			private void initFileList() {
				boolean i_old = isValid();
				setInternalFlag(FLAG_INDEX_VALID, true);
				File i_file;
				i_file = m_data_file;
				if (i_file == null || !i_file.exists() && !pFileUtil.trust(i_file)) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibraryHTTPViewer", "Cannot find document file: ",
								i_file == null ? "null" : i_file.getAbsolutePath());
					}
					setInternalFlag(FLAG_INDEX_VALID, false);
					if (i_old) {
						updated();
					}
				}
				for (int i = 0; i < m_sub_sessions.length; ++ i) {
					m_sub_sessions[i].check();
					if (!m_sub_sessions[i].isValid()) {
						setInternalFlag(FLAG_INDEX_VALID, false);
						if(i_old) {
							updated();
						}
					}
				}
				if(m_alt_sessions != null) {
					pArrayListUtil.pLowMemoryArrayList<pPlaySession> i_alts;
					for (int i = 0; i < m_alt_sessions.length; ++ i) {
						i_alts = getAltSessions(i);
						if (i_alts == null) {
							continue;
						}
						for (int j = 0, i_len2 = i_alts.size(); j < i_len2; ++ j) {
							final pPlaySession i_session = i_alts.get(j);
							i_session.check();
							if(!i_session.isValid()) {
								setInternalFlag(FLAG_INDEX_VALID, false);
								if(i_old) {
									updated();
								}
							}
						}
					}
				}
				if (!i_old) {
					updated();
				}
			}
			@Override
			public File getFirstFile() {
				return m_data_file;
			}
			@Override
			public void check() {
				initFileList();
			}
			/**
			 * A session is stale once its group produces a different playlist. The stored playlist
			 * is compared by identity with the group's full and part playlists, built with the
			 * playlist's "options" map when present; if neither matches, lastModified is bumped
			 * and false is returned.
			 */
			@Override
			public boolean isValid() {
				if(m_data_list != null) {
					pMediaLibrary.pMediaDocumentGroup i_group = this.getGroup();
					if(i_group != null) {
						Object i_options = m_data_list instanceof pSwingObject
								? ((pSwingObject)m_data_list).getValue("options") : null;
						if(m_data_list == i_group.toPlaylist(
								i_options instanceof Map ? (Map)i_options : null)) {
							return getInternalFlag(FLAG_INDEX_VALID);
						}
						if(m_data_list == i_group.toPartPlaylist(
								i_options instanceof Map ? (Map)i_options : null)) {
							return getInternalFlag(FLAG_INDEX_VALID);
						}
						updated();
						return false;
					}
				}
				return getInternalFlag(FLAG_INDEX_VALID);
			}
			@Override
			public boolean contains(final File e) {
				// Calls equals on the argument, so e must not be null.
				if (e.equals(m_data_file)) {
					return true;
				}
				for (int i = 1, i_len = size(); i < i_len; ++ i) {
					if (get(i).equals(e)) {
						return true;
					}
				}
				return false;
			}
			@Override
			public pArrayListUtil.pLowMemoryArrayList<pPlaySession> getAltSessions(final int p_index) {
				return m_alt_sessions != null
						? (pArrayListUtil.pLowMemoryArrayList<pPlaySession>)m_alt_sessions[p_index] : null;
			}
			@Override
			public pMediaLibrary.pMediaDocument getFirstMediaDocument() {
				return (pMediaLibrary.pMediaDocument)m_data_list.getFirstDocument();
			}
			@Override
			public int size() {
				return(m_sub_sessions.length + 1);
			}
			@Override
			public File get(final int i) {
				// Files after index 0 come from the matching sub-session's own file.
				return(i == 0 ? m_data_file : ((File)getSubSession(i).get(0)));
			}
			@Override
			public pMediaLibrary.pMediaDocument getDocument(final int p_index) {
				// Reads the playlist directly, so index 0 is the playlist's first document.
				return (pMediaLibrary.pMediaDocument)m_data_list.elementAt(p_index);
			}
			@Override
			public pPlaySession getSubSession(final int p_index) {
				return(p_index == 0 ? this : m_sub_sessions[p_index - 1]);
			}
		}
		/**
		 * Keeps two indexes over play sessions: the cache maps session ID to session, and the map
		 * links a document to the ID of its session.
		 */
		private static class pPlaySessionList implements pString.pHasJSONString {
			private static class pMyObjectCache extends pObjectCache {
				public pMyObjectCache(final String p_id, final String p_name) {
					super(p_id, p_name);
				}
				/**
				 * Only values that are media documents can be judged obsolete here; every other
				 * value is kept.
				 */
				protected boolean isObsolete(final pObjectCache.pObjectCacheNode i_node, final Object p_key) {
					Object i_odoc = i_node.getValue();
					if(i_odoc instanceof pMediaLibrary.pMediaDocument) {
						return ((pMediaLibrary.pMediaDocument)i_odoc).isObsolete();
					}
					return false;
				}
			}
			private pObjectCache m_data_sessions = new pMyObjectCache(
					"pMediaLibraryHTTPViewer.cache.play_sessions", "Media Library HTTP Viewer: Play Sessions");
			private HashMap<pMediaLibrary.pMediaDocument, String> m_data_session_ids = new HashMap<pMediaLibrary.pMediaDocument, String>();
			/**
			 * Collects keys first and removes them afterwards, so neither collection is changed
			 * while it is being iterated. Sessions are matched by library ID, and document links
			 * by their document's library.
			 */
			public void removeByLibraryID(final String p_library_id) {
				ArrayList<Object> i_to_remove = new ArrayList<Object>();
				for (Object i_id : m_data_sessions.keySet()) {
					pPlaySession i_session = (pPlaySession)m_data_sessions.get(i_id);
					if (i_session != null && i_session.getMediaLibraryID().equals(p_library_id)) {
						i_to_remove.add(i_id.toString());
					}
				}
				final int i_len = i_to_remove.size();
				for (int i = 0; i < i_len; ++ i) {
					m_data_sessions.remove(i_to_remove.get(i));
				}
				i_to_remove.clear();
				for (pMediaLibrary.pMediaDocument i_doc : m_data_session_ids.keySet()) {
					if (i_doc.getMediaLibrary().getID().equals(p_library_id)) {
						i_to_remove.add(i_doc);
					}
				}
				for (int i = 0, i_len2 = i_to_remove.size(); i < i_len2; ++ i) {
					m_data_session_ids.remove(i_to_remove.get(i));
				}
			}
			/**
			 * A second session for the same document replaces the document link, while the earlier
			 * session remains in the cache under its own ID.
			 */
			public void put(final pPlaySession p_session, final pMediaLibrary.pMediaDocument p_doc) {
				final String i_id = p_session.getID();
				m_data_sessions.put(i_id, p_session);
				if (p_doc != null) {
					m_data_session_ids.put(p_doc, i_id);
				}
			}
			/**
			 * Without a document, only a single-entry session drops the link for its first
			 * document. onremove runs last so a playlist session can cascade to its sub and
			 * alternate sessions.
			 */
			public void remove(final pPlaySession p_session, final pMediaLibrary.pMediaDocument p_doc) {
				m_data_sessions.remove(p_session.getID());
				if (p_doc != null) {
					m_data_session_ids.remove(p_doc);
				} else if (p_session.size() == 1) {
					m_data_session_ids.remove(p_session.getFirstMediaDocument());
				}
				p_session.onremove(this);
			}
			/**
			 * The obsolete array is passed through to the cache; the pObject.NULL sentinel or a
			 * value that is not a session gives null.
			 */
			public pPlaySession get(final String p_id, final Object[] i_obsolete) {
				Object i_ofile = m_data_sessions.get(p_id, i_obsolete);
				if(i_ofile == pObject.NULL || !(i_ofile instanceof pPlaySession)) {
					return null;
				} else {
					return (pPlaySession)i_ofile;
				}
			}
			/**
			 * A two-step lookup: document to ID, then ID to session. It returns null when the
			 * cached session is gone even though the document still maps to an ID.
			 */
			public pPlaySession get(final pMediaLibrary.pMediaDocument p_doc) {
				String i_id = m_data_session_ids.get(p_doc);
				if (i_id != null) {
					return get(i_id, null);
				}
				return null;
			}

			@Override
			public String toJSONString() {
				return m_data_sessions.toJSONString();
			}
			@Override
			public void append(pJSONObjectBuilder i_result) {
				m_data_sessions.append(i_result);
			}
		}
		/**
		 * Shared state for both session kinds; the last-modified time starts at construction and
		 * moves only through updated().
		 */
		public static class pBasePlaySession extends pDefaultHasID {
			private String m_data_library_id;
			private pSmallHashMap<String, pMediaTranscoder> m_data_transcoders;
			private pSmallHashMap<String, String> m_data_play_ids;
			private pMediaLibrary.pMediaDocumentGroup m_data_group;
			private pHTTPRequestHandler m_handler;
			private long m_lastmodified = System.currentTimeMillis();
			private String m_data_url;
			private String m_data_ended_url;
			private String m_data_update_url;
			public pBasePlaySession(final String p_id, final String p_library_id, final pMediaLibrary.pMediaDocumentGroup p_group) {
				super(p_id);
				m_data_library_id = p_library_id;
				m_data_group = p_group;
				{
					// The play URL is "/rose/<library id>/play/<id>"; setID rebuilds it, but the
					// ended and update URLs from initVideoURLs keep the ID they were built with.
					m_data_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID());
				}
			}
			protected void initVideoURLs() {
				m_data_ended_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID(), "/ended");
				m_data_update_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID(),
						"/play-update?pos=0&time=${ms}");
			}
			public pMediaLibrary.pMediaDocumentGroup getGroup() {
				return m_data_group;
			}

			/**
			 * For example, /media/a.mkv maps to
			 * /media/=Thumbs/tv.selridor.fwrk.media.transcode.pTranscoderManager.
			 */
			public static File getLocalTranscoder(final File p_file) {
				return new File(p_file.getParentFile(), "=Thumbs/"
						+ pTranscoderManager.class.getName());
			}
			/**
			 * Opens the transcoder manager stored in the folder's local transcoder folder, only
			 * when that folder exists, with purging switched off, and reports true when it holds a
			 * video transcoder for the file. An exception is printed and counts as not optimised.
			 */
			public static boolean isOptimised(final File p_file) {
				File i_local = getLocalTranscoder(p_file);
				if(i_local.exists()) {
					pTranscoderManager i_mgr = pTranscoderManager.getDefaultInstance(
							i_local, false, true);
					i_mgr.setPurgeEnabled(false);

					try {
						if (i_mgr.getVideoTranscoder(p_file, null, false) != null) {
							return true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return false;
			}
			/**
			 * Times pFileUtil.resolveFile and logs any resolution that takes over 5 ms when info
			 * tracing is on.
			 */
			public static File resolveFile(final pFileDocument p_doc, File p_file) {
				long i_now = System.currentTimeMillis();
				p_file = pFileUtil.resolveFile(p_file);
				long i_now2 = System.currentTimeMillis();
				if((i_now2 - i_now) > 5L && pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Resolving file: ", p_file.getAbsolutePath(),
							" ", pString.toString(i_now2 - i_now), "ms");
				}
				return p_file;
			}
			public void setHandler(final pHTTPRequestHandler p_handler) {
				m_handler = p_handler;
			}
			public pHTTPRequestHandler getHandler() {
				return m_handler;
			}
			public void setID(final String p_id) {
				changeID(p_id);
				{
					m_data_url = pStringUtil.concat("/rose/", m_data_library_id, "/play/", this.getID());
				}
			}
			public String getMediaLibraryID() {
				return m_data_library_id;
			}
			/**
			 * Looks the play ID up directly, then falls back to the alias map from original IDs.
			 * For example, after setMediaTranscoder("b", "a", t), getMediaTranscoder("a") finds no
			 * entry for "a", follows the alias to "b" and returns t.
			 */
			public synchronized pMediaTranscoder getMediaTranscoder(final String p_play_id) {
				if(m_data_transcoders == null) {
					return null;
				}
				pMediaTranscoder i_result = m_data_transcoders.get(p_play_id);
				if(i_result != null) {
					return i_result;
				}
				if(m_data_play_ids == null) {
					return null;
				}
				String i_id = m_data_play_ids.get(p_play_id);
				if(i_id != null) {
					return m_data_transcoders.get(i_id);
				}
				return null;
			}
			/**
			 * Both maps are created together on first store, so they are null or non-null
			 * together. A null transcoder removes the entry and the alias pointing to p_play_id.
			 * An alias is recorded only when the original ID differs from the play ID.
			 */
			public synchronized void setMediaTranscoder(final String p_play_id, final String p_orgplay_id,
					final pMediaTranscoder p_transcoder) {
				if (p_transcoder == null) {
					if(m_data_transcoders == null) {
						return;
					}
					m_data_play_ids.remove(m_data_play_ids.getKey(p_play_id));
					m_data_transcoders.remove(p_play_id);
				} else {
					if(m_data_transcoders == null) {
						m_data_transcoders = new pSmallHashMap<String, pMediaTranscoder>();
						m_data_play_ids = new pSmallHashMap<String, String>();
					}
					m_data_transcoders.put(p_play_id, p_transcoder);
					if(p_orgplay_id != null && !p_play_id.equals(p_orgplay_id)) {
						m_data_play_ids.put(p_orgplay_id, p_play_id);
					}
				}
			}
			public String getURL() {
				return m_data_url;
			}
			public String getEndedURL() {
				return m_data_ended_url;
			}
			public void setUpdateURL(final String p_url) {
				m_data_update_url = p_url;
			}
			public String getUpdateURL() {
				return m_data_update_url;
			}
			public long lastModified() {
				return m_lastmodified;
			}
			@Override
			public void updated() {
				m_lastmodified = System.currentTimeMillis();
			}
		}
	}
	static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {
		public static final String ANAME_DELETE_LIBRARY_RECENT = "delete-openlibrary-recent";
		/**
		 * Default folder for the archive file cache, under the configuration folder.
		 */
		private static File m_folder_default = new File(pConfigUtil.getConfFolder(), "archive-file-cache");

		/**
		 * Actions receive the request and the viewer and return the response. Any Throwable they
		 * raise goes to the caller.
		 */
		private static abstract class pHTTPRequest_Handler_Action {
			public pHTTPRequest_Handler_Action() {
			}
			public abstract pHTTPMessage_Response handle(final pHTTPMessage_Request p_request,
					final pMediaLibraryHTTPViewer p_data)
					throws Throwable;
		}
	}
}
