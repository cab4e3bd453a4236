/*
 * Serves HTTP actions on media library items, with one nested handler class per action on a
 * document, a group or a group of groups. The reimport handlers check login and admin role, can
 * answer with the library's task status instead, and otherwise queue an add task on the media
 * library with reimport forced on, answering with that task's status as JSON. The rename handler
 * checks access through the inherited admin-or-owner path and renames only playlists. The reset,
 * count and play-position handlers require POST and a login, then look up the user through the
 * shared static session handler and update that user's play data on the document.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.pDuplicateNameException;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pMapUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Shared session handler for the ResetPlay, IncrPlay and PlayUpdate handlers, which call
	 * getUserSession on it to get the username. They read it without a null check, so it has to be
	 * assigned before any of those requests arrive.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	/**
	 * Holds the action handlers for viewed items. Each handler overrides three handle variants:
	 * document or group with a play parent, group of groups, and document or group with a
	 * playlist.
	 */
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		/**
		 * The reimport overloads are public static, so other handlers can queue a reimport without
		 * going through handle.
		 */
		static class pHTTPRequest_Handler_Action_ReImport extends
				pHTTPRequest_Handler_Action
		{
			/**
			 * Takes the metadata from the request and passes it to the metadata overload below.
			 */
			public static pHTTPMessage_Response reimport (
					final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocument p_document, final File i_file)
					throws Throwable
			{
				return reimport (p_request, p_document, i_file,
						pMediaLibraryHTTPViewer.getMetadata (p_request));
			}


			/**
			 * Takes the import flags from the request and always forces reimport on, whatever the
			 * request asked. It then ties the queued task to the document and its file, and
			 * replies with the task status plus the task ID.
			 */
			public static pHTTPMessage_Response reimport (
					final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocument p_document, final File i_file,
					final pMapUtil.pReadOnlyMap <CharSequence, Object> p_metadata)
					throws Throwable
			{
				final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
						.getImportFlags (p_request);

				i_flags.setReImportFiles (true);

				final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
						.getMediaLibrary ().add (i_file, p_metadata, i_flags);

				// The null third argument leaves that slot unset; only the document and the one
				// file are tied to the task.
				i_task.setFiles (p_document, i_file, null);

				// Unlike the group branches in handle, this reply passes the task ID along with
				// the status JSON.
				return returnJSON (p_request, i_task.getStatusJSON (),
						i_task.getID (), null);
			}


			/**
			 * Same steps as the single-file overload, but for a list of files and with metadata
			 * given by the caller. It never calls setFiles, so the task is not tied to the
			 * document.
			 */
			public static pHTTPMessage_Response reimport (
					final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocument p_document,
					final List <File> i_file,
					final pMapUtil.pReadOnlyMap <CharSequence, Object> p_metadata)
					throws Throwable
			{
				final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
						.getImportFlags (p_request);

				i_flags.setReImportFiles (true);

				final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
						.getMediaLibrary ().add (i_file, p_metadata, i_flags);

				return returnJSON (p_request, i_task.getStatusJSON (),
						i_task.getID (), null);
			}


			//ReImport a document or group
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				// Login is checked before the admin role, so an anonymous caller gets the login
				// reply and not the role reply. Any non-null reply ends the request.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth (p_request);

				if (i_reply != null)
					return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

				if (i_reply != null)
					return i_reply;

				// With status=true nothing is queued. The reply is the task status of the library
				// reached through the document, or through the group if the document is null. On
				// this path at least one of the two must be non-null, or the cast null is
				// dereferenced.
				if (pHTTPMessage_RequestUtil.getBoolean (p_request, "status", false))
					return pHTTPRequest_Handler.handleTaskStatus (p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary ());

				// A document whose file resolves is reimported on its own. If the document is null
				// or its file does not resolve, control falls through to the group.
				if (p_document != null)
				{
					final File i_file = p_document.getResolvedFile ();

					if (i_file != null)
						return reimport (p_request, p_document, i_file);
				}

				// A group with its own resolved file is re-added as that single file, using
				// metadata from the request.
				if (p_group != null)
				{
					final File i_file = p_group.getResolvedFile ();

					if (i_file != null)
					{
						final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
								.getImportFlags (p_request);

						i_flags.setReImportFiles (true);

						final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
								.getMediaLibrary ().add (i_file,
										pMediaLibraryHTTPViewer.getMetadata (p_request),
										i_flags);

						// No document is linked to the task here, only the group's file.
						i_task.setFiles (null, i_file, null);

						return returnJSON (p_request, i_task.getStatusJSON ());
					}

					final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
							.getImportFlags (p_request);

					i_flags.setReImportFiles (true);

					// Without a group file, collect the resolved file of each member document.
					// Values that are not documents, and documents whose file does not resolve,
					// are skipped. For example, a group of three documents with one unresolved
					// file gives a list of two. An empty list is still submitted.
					final ArrayList <File> i_files = new ArrayList <> (p_group.size ());

					for (final Object i_obj : p_group.values ())
						if (i_obj instanceof pMediaLibrary.pMediaDocument)
						{
							final File i_file2 = ((pMediaLibrary.pMediaDocument) i_obj)
									.getResolvedFile ();

							if (i_file2 != null)
								i_files.add (i_file2);
						}

					final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
							.getMediaLibrary ().add (i_files,
									pMediaLibraryHTTPViewer.getMetadata (p_request),
									i_flags);

					return returnJSON (p_request, i_task.getStatusJSON ());
				}

				// Reached when there is neither a document nor a group.
				return RESPONSE_JSON_404;
			}


			/**
			 * Reimport is not offered on a group of groups.
			 */
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			/**
			 * Reimport is not offered through a playlist.
			 */
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			public pHTTPRequest_Handler_Action_ReImport ()
			{
			}
		}


		/**
		 * Renames a group; only playlists get past the type check in handleImpl.
		 */
		private static class pHTTPRequest_Handler_Action_Rename extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				// The access decision is left to the inherited handleAdminOrOwner.
				return handleAdminOrOwner (p_request, p_group, p_document, p_parent);
			}


			@Override
			protected pHTTPMessage_Response handleImpl (
					final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				// A missing or invalid name returns status 200 with a plain-text error message in
				// the body, not an error status code.
				final String i_name = p_request.getQueryParameter ("name");

				if (!pString.isValid (i_name))
					return new pHTTPMessage_Response (200,
							"Error: Missing or invalid name parameter");

				// Only playlist groups can be renamed. Any other group, or a null group, ends in
				// 404. The group's own userCanRename check gives 403 before any rename is tried.
				if (p_group instanceof pPlaylists_Playlist)
				{
					//Playlists can be renamed
					if (!p_group.userCanRename ())
						return pHTTPMessage_Response.RESPONSE_403;

					try
					{
						// The library does the rename. A duplicate name maps to a conflict
						// response and an unauthorized error maps to 403; both are logged when
						// error tracing is on.
						p_group.getMediaLibrary ().renameGroup (p_group, i_name);
					}
					catch (final pDuplicateNameException ex)
					{
						if (pStaticTraceImpl.isErrorEnabled ())
							pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);

						return pHTTPMessage_Response.RESPONSE_CONFLICT;
					}
					catch (final pUnauthorizedException ex)
					{
						if (pStaticTraceImpl.isErrorEnabled ())
							pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Failed to rename group: ", ex);

						return pHTTPMessage_Response.RESPONSE_403;
					}

					// The body is the name read back from the group after the rename, sent as
					// UTF-8 plain text.
					final pHTTPMessage_Response i_response = new pHTTPMessage_Response (
							p_group.getName ());

					i_response.setHeaderValue (pHTTPMessage.LHEADER_NAME_CONTENT_TYPE.toString (),
							"text/plain; charset=\"UTF-8\"");

					return i_response;
				}

				return RESPONSE_JSON_404;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			public pHTTPRequest_Handler_Action_Rename ()
			{
			}
		}


		/**
		 * Re-adds the folders that hold a document or a group's documents, instead of the files
		 * themselves.
		 */
		private static class pHTTPRequest_Handler_Action_ReImportParentFolder extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				// Same guards as the reimport handler: login, then admin role, then the optional
				// status reply.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer
						.checkAuth (p_request);

				if (i_reply != null)
					return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAdminRole (p_request);

				if (i_reply != null)
					return i_reply;

				if (pHTTPMessage_RequestUtil.getBoolean (p_request, "status", false))
					return pHTTPRequest_Handler.handleTaskStatus (p_request,
							((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document
									: p_group)).getMediaLibrary ());

				// The document branch calls the one-argument add on the parent folder. Import
				// flags and metadata from the request are not applied, and reimport is not forced
				// here. If the file or its parent is null, control falls to the group branch.
				if (p_document != null)
				{
					final File i_file = p_document.getResolvedFile ();

					if (i_file != null)
					{
						final File i_parent = i_file.getParentFile ();

						if (i_parent != null)
						{
							final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_document
									.getMediaLibrary ().add (i_parent);

							return returnJSON (p_request, i_task.getStatusJSON ());
						}
					}
				}

				// For a group, the flags from the request are used with reimport forced on, and no
				// metadata is passed.
				if (p_group != null)
				{
					final pMediaLibrary.pFlags_AddFiles i_flags = pHTTPRequest_Handler_ViewLibrary
							.getImportFlags (p_request);

					i_flags.setReImportFiles (true);

					final ArrayList <File> i_files = new ArrayList <> (p_group.size ());

					for (final Object i_obj : p_group.values ())
						if (i_obj instanceof pMediaLibrary.pMediaDocument)
						{
							final File i_file = ((pMediaLibrary.pMediaDocument) i_obj)
									.getResolvedFile ();

							if (i_file != null)
							{
								final File i_parent = i_file.getParentFile ();

								// The contains check keeps each folder once. Documents at /a/x,
								// /a/y and /b/z give the list [/a, /b].
								if ((i_parent != null) && !i_files.contains (i_parent))
									i_files.add (i_parent);
							}
						}

					// If no member has a resolvable parent folder, nothing is queued and the reply
					// is 404.
					if (i_files.size () > 0)
					{
						final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_group
								.getMediaLibrary ().add (i_files, null, i_flags);

						return returnJSON (p_request, i_task.getStatusJSON ());
					}
				}

				return RESPONSE_JSON_404;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				return RESPONSE_JSON_404;
			}


			public pHTTPRequest_Handler_Action_ReImportParentFolder ()
			{
			}
		}


		/**
		 * Passes play requests to the matching static play overload of the play handler.
		 */
		private static class pHTTPRequest_Handler_Action_Play extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				return pHTTPRequest_Handler_Play.play (p_request, p_group, p_document,
						p_parent);
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				return pHTTPRequest_Handler_Play.play (p_request, p_group, p_document,
						p_playlist);
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				// For a group of groups this returns null, not a 404 response.
				return null;
			}


			public pHTTPRequest_Handler_Action_Play ()
			{
			}
		}


		/**
		 * Resets the plays of a document for the session user
		 */
		private static class pHTTPRequest_Handler_Action_ResetPlay extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				// The POST method is checked before login, so a wrong method is rejected even for
				// a logged-in user.
				pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
						.checkPostMethod (p_request);

				if (i_reply != null)
					return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

				if (i_reply != null)
					return i_reply;

				final pHTTPUserSession i_session = m_data_server_handler_session
						.getUserSession (p_request);

				// The document is dereferenced without a null check, so this action needs a
				// document.
				p_document.resetPlays (i_session.getUsername ());

				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				// The playlist and group-of-groups variants return null.
				return null;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return null;
			}


			public pHTTPRequest_Handler_Action_ResetPlay ()
			{
			}
		}


		/**
		 * Counts a play of a document for the session user
		 */
		private static class pHTTPRequest_Handler_Action_IncrPlay extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
						.checkPostMethod (p_request);

				if (i_reply != null)
					return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

				if (i_reply != null)
					return i_reply;

				final pHTTPUserSession i_session = m_data_server_handler_session
						.getUserSession (p_request);

				// Records one play for the user. The false flag is passed to playing as it stands.
				p_document.playing (i_session.getUsername (), false);

				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				return null;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return null;
			}


			public pHTTPRequest_Handler_Action_IncrPlay ()
			{
			}
		}


		/**
		 * Updates the play position of a document for the session user
		 */
		private static class pHTTPRequest_Handler_Action_PlayUpdate extends
				pHTTPRequest_Handler_Action
		{
			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_parent) throws Throwable
			{
				pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil
						.checkPostMethod (p_request);

				if (i_reply != null)
					return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAuth (p_request);

				if (i_reply != null)
					return i_reply;

				final pHTTPUserSession i_session = m_data_server_handler_session
						.getUserSession (p_request);

				// A missing time parameter defaults to "0", which stores position zero.
				final String i_time = p_request.getQueryParameter ("time", "0");

				try
				{
					//Only the whole part of the time is kept
					final int i_dot = i_time.indexOf ('.');
					final long i_ltime = pLongUtil.parsePositiveLong (i_time, 0,
							i_dot > 0 ? i_dot : i_time.length (), 10);

					if (pStaticTraceImpl.isDebugEnabled ())
						pStaticTraceImpl.debug ("MediaLibraryHTTPViewer", "Playing update: ", pString.toString (
								i_ltime));

					// Passes the whole-number position for this user with true as the last
					// argument; the PlayUpdate handler always passes true here.
					p_document.playingUpdated (i_session.getUsername (), i_ltime, true);
				}
				catch (final NumberFormatException ex)
				{
					// A time that does not parse is only logged. The handler still replies 200 and
					// no position is stored.
					if (pStaticTraceImpl.isErrorEnabled ())
						pStaticTraceImpl.error ("MediaLibraryHTTPViewer", "Invalid time parameter: ", i_time);
				}

				return pHTTPRequest_Handler.RESPONSE_JSON_200;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroup p_group,
					final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_playlist) throws Throwable
			{
				// The playlist and group-of-groups variants return null.
				return null;
			}


			@Override
			public pHTTPMessage_Response handle (final pHTTPMessage_Request p_request,
					final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return null;
			}


			public pHTTPRequest_Handler_Action_PlayUpdate ()
			{
			}
		}
	}
}
