/*
 * Serves JSON metadata views of media library entries over HTTP, where a nested action handler
 * builds one JSON object per request for a document, a document group or a group of groups. For
 * documents and groups, handleImpl gathers either raw and async metadata or per-user values, then
 * adds filename-based suggestions, parsed content ratings, the shared static JSON tables and file
 * details, and returns the text through returnUnprotectedJSON. The group-of-groups handle either
 * forwards to the first document found in its child groups or, after an admin role check, builds a
 * smaller object of the same shape. The static JSON fragments and the user country are computed
 * once and shared by every request.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Albums;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.io.pRelatedFile;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pHasName;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Country sent as user_country, taken from the JVM's user.country property and lower-cased, so
	 * "US" becomes "us"; it falls back to "us" when the property is unset.
	 */
	private static final String VALUE_USER_COUNTRY = System.getProperty("user.country", "us").toLowerCase();

	/**
	 * Prebuilt JSON fragments inserted verbatim with addJSONMember; JSON_MEDIA_TYPES goes with a
	 * document's own file and JSON_MEDIA_TYPES2 with a related file named by the "file" parameter.
	 */
	private static final StringBuilder JSON_CONTENT_RATINGS;

	private static final StringBuilder JSON_MEDIA_TYPES;

	private static final StringBuilder JSON_LANGS;

	private static final StringBuilder JSON_MEDIA_TYPES2;

	/**
	 * Session handler used to find the caller's session, whose username is passed to getJSONValues
	 * in the values mode.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{
			/**
			 * Both paths are made absolute and normalized so ".." segments collapse before
			 * startsWith compares whole path elements; a null base means the working directory.
			 * Example: base /media/a with file /media/a/../b/x normalizes to /media/b/x and
			 * returns false, and /media/ab is not inside /media/a.
			 */
			private static boolean isWithin(final File p_base, final File p_file)
			{
				final Path i_base = (p_base != null ? p_base : new File("")).toPath().toAbsolutePath().normalize();
				final Path i_path = p_file.toPath().toAbsolutePath().normalize();
				return i_path.startsWith(i_base);
			}

			@Override
			protected pHTTPMessage_Response handleImpl(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
					final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				// True selects per-user values through getJSONValues; false selects the document's
				// stored metadata.
				final boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
				final String i_file = p_request.getQueryParameter("file");
				pRelatedFile file = null;
				// The "file" parameter is only used with a document; the base is the document
				// itself when it is a directory, otherwise its parent folder, with the resolved
				// file preferred over the stored one.
				if (pString.isValid(i_file) && p_document != null)
				{
					File i_dfile = p_document.getResolvedFile();
					if (i_dfile == null)
					{
						i_dfile = p_document.getFile();
					}
					final File i_base = i_dfile.isDirectory() ? i_dfile : i_dfile.getParentFile();
					final File i_target = new File(i_base, i_file);
					// A requested name that escapes the base after normalization gets a JSON 404
					// before any output is built.
					if (!isWithin(i_base, i_target))
					{
						return pHTTPRequest_Handler.RESPONSE_JSON_404;
					}
					// The related file keeps a link to the document file it was found next to.
					file = new pRelatedFile(i_target, i_dfile);
				}
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				if (!i_values)
				{
					// The name comes from the document when it has one, otherwise from the group.
					if (p_document instanceof pHasName)
					{
						i_result.addMember("name", ((pHasName)p_document).getName());
					}
					else if (p_group instanceof pHasName)
					{
						i_result.addMember("name", ((pHasName)p_group).getName());
					}
					// Each metadata type is written under its underscore ID, first with the plain
					// value and then inside "async" with the async value; missing values become
					// "". The "async" object is added even with no document, and is then empty.
					for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
					{
						if (p_document == null)
						{
							continue;
						}
						i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getID()), "").trim());
					}
					i_result.addObject("async");
					for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
					{
						if (p_document == null)
						{
							continue;
						}
						i_result.addMember(i_type.getUnderscoreID(), pString.valueOf(p_document.getValue(i_type.getAsyncID()), "").trim());
					}
					i_result.closeObject();
				}
				else
				{
					// The session is used without a null check, so this mode assumes the request
					// belongs to a session.
					final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
					if (file != null)
					{
						getJSONValues(i_session.getUsername(), i_result, file, false);
					}
					else
					{
						getJSONValues(i_session.getUsername(), i_result, p_group, p_document, false);
					}
				}
				// Suggestions default to on and need a resolved document file; book, music and
				// movie guesses are all derived from that file.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "suggestions", true) && p_document != null)
				{
					final File i_dfile = p_document.getResolvedFile();
					if (i_dfile != null)
					{
						i_result.addObject("suggestions");
						i_result.addObject("book");
						i_result.addMember("author", pBooks_Media.getDefaultAuthor(i_dfile));
						i_result.addMember("title", pBooks_Media.getDefaultTitle(i_dfile));
						i_result.closeObject();
						i_result.addObject("music");
						i_result.addMember("album", pMusic_Song.getDefaultAlbum(i_dfile));
						final String i_aalbumartist = pMusic_Song.getDefaultAlbumArtist(i_dfile);
						if (pString.isValid(i_aalbumartist))
						{
							// The album artist string is split on the featured-artist separators;
							// two or more tokens give a JSON array, skipping empty tokens, while a
							// single name stays a plain string member.
							final pStringTokenizer i_st = new pStringTokenizer(i_aalbumartist, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
							i_st.rewind();
							if (i_st.countTokens() > 1)
							{
								i_result.addArray("albumArtist");
								while (i_st.hasMoreTokens())
								{
									final String i_artist = i_st.nextToken();
									if (!pString.isValid(i_artist))
									{
										continue;
									}
									i_result.addArrayValue(i_artist);
								}
								i_result.closeArray();
							}
							else
							{
								i_result.addMember("albumArtist", i_aalbumartist);
							}
						}
						final String i_aartist = pMusic_Song.getDefaultArtist(i_dfile);
						if (pString.isValid(i_aartist))
						{
							// Same split rule as the album artist, applied to the song artist.
							final pStringTokenizer i_st = new pStringTokenizer(i_aartist, pMusic_Albums.ARTIST_NAME_SEPARATORS_FT, true).safe();
							i_st.rewind();
							if (i_st.countTokens() > 1)
							{
								i_result.addArray("artist");
								while (i_st.hasMoreTokens())
								{
									final String i_artist = i_st.nextToken();
									if (!pString.isValid(i_artist))
									{
										continue;
									}
									i_result.addArrayValue(i_artist);
								}
								i_result.closeArray();
							}
							else
							{
								i_result.addMember("artist", i_aartist);
							}
						}
						i_result.addMember("title", pMusic_Song.getDefaultTitle(i_dfile));
						i_result.closeObject();
						i_result.addObject("movie");
						i_result.addMember("genre", pMovies_Media.getDefaultGenre(i_dfile));
						i_result.addMember("title", pMovies_Media.getDefaultTitle(i_dfile));
						i_result.addMember("year", pMovies_Media.getDefaultYear(i_dfile));
						i_result.closeObject();
						i_result.closeObject();
					}
				}
				// The single rating comes from the document, or from the group when there is no
				// document, so a request with neither would fail here; an unparseable rating is
				// left out.
				String i_content_rating = Objects.toString(p_document != null ? p_document.getValue("metadata.tv.content.rating") : p_group.getValue("metadata.tv.content.rating"), "").trim();
				if (pString.isValid(i_content_rating))
				{
					final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
					if (i_rating != null)
					{
						i_result.addObjectMember("content_rating", i_rating);
					}
				}
				// Async ratings form a ';' separated list; nextSubstring fills i_data with each
				// trimmed item's bounds, and elements 1 and 2 give getInstance the range to parse.
				i_content_rating = Objects.toString(p_document != null ? p_document.getValue("async.metadata.tv.content.rating") : p_group.getValue("async.metadata.tv.content.rating"), "").trim();
				if (pString.isValid(i_content_rating))
				{
					i_result.addArray("async_content_ratings");
					ArrayList<pContentRating> i_ratings = null;
					final int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data))
					{
						final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
						// Duplicates are dropped through the lazily created list, so "A;B;A"
						// yields two entries when both parse.
						if (i_rating != null && (i_ratings == null || !i_ratings.contains(i_rating)))
						{
							i_result.addArrayObject(i_rating);
							if (i_ratings == null)
							{
								i_ratings = new ArrayList<pContentRating>();
							}
							i_ratings.add(i_rating);
						}
					}
					i_result.closeArray();
				}
				// These optional sections default to on and are dropped only when the request sets
				// the parameter to false.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "content_ratings", true))
				{
					i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
				}
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "user_country", true))
				{
					i_result.addMember("user_country", VALUE_USER_COUNTRY);
				}
				// File details come from exactly one source: the related file if one was
				// requested, otherwise the document, otherwise the group.
				if (file != null)
				{
					i_result.addObject("file");
					pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(file, i_result, false, 0, false);
					i_result.closeObject();
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
					{
						addArtwork(i_result, file);
					}
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
					{
						i_result.addJSONMember("langs", JSON_LANGS);
					}
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
					{
						i_result.addJSONMember("types", JSON_MEDIA_TYPES2);
					}
				}
				else if (p_document != null)
				{
					// Artwork needs a resolved file, but the "file" object falls back to the
					// document's stored file.
					final File i_dfile = p_document.getResolvedFile();
					if (i_dfile != null)
					{
						if (pHTTPMessage_RequestUtil.getBoolean(p_request, "artwork", true))
						{
							addArtwork(i_result, i_dfile);
						}
					}
					i_result.addObject("file");
					pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON((i_dfile != null ? i_dfile : p_document.getFile()), i_result, false, 0, false);
					i_result.closeObject();
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "langs", true))
					{
						i_result.addJSONMember("langs", JSON_LANGS);
					}
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "types", true))
					{
						i_result.addJSONMember("types", JSON_MEDIA_TYPES);
					}
					// Only the document and group views carry added and lastModified dates.
					i_result.addDateMember("added", p_document.getAdded());
					i_result.addDateMember("lastModified", p_document.lastModified());
				}
				else if (p_group != null)
				{
					final File i_gfile = p_group.getResolvedFile();
					if (i_gfile != null)
					{
						i_result.addObject("file");
						pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(i_gfile, i_result, false, 0, false);
						i_result.closeObject();
					}
					// The per-document file list is opt-in; non-document children and documents
					// without a resolved file are skipped.
					if (pHTTPMessage_RequestUtil.getBoolean(p_request, "files", false))
					{
						i_result.addArray("files");
						for (final Object i_doc : p_group.getObjectList(p_group.getListComparator()))
						{
							if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
							{
								continue;
							}
							final File i_dfile = ((pMediaLibrary.pMediaDocument)i_doc).getResolvedFile();
							if (i_dfile != null)
							{
								i_result.addArrayObject();
								pMediaLibraryHTTPViewer.getHandler_Files().getFolderJSON(i_dfile, i_result, false, 0, false);
								i_result.closeObject();
							}
						}
						i_result.closeArray();
					}
					i_result.addDateMember("added", p_group.getAdded());
					i_result.addDateMember("lastModified", p_group.lastModified());
				}
				return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document,
					final pPlaylist p_list) throws Throwable
			{
				// Playlist requests have no metadata view and always get a JSON 404.
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play)
					throws Throwable
			{
				// With children=true the first document of the first child group that has one is
				// shown, and the loop returns on that first match; a JSON 404 follows when no
				// child group has a document.
				if (pHTTPMessage_RequestUtil.getBoolean(p_request, "children", false))
				{
					// Shows the metadata of the first document found in the child groups
					for (final Object i_group : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
					{
						if (!(i_group instanceof pMediaLibrary.pMediaDocumentGroup))
						{
							continue;
						}
						final Iterator i_docs = ((pMediaLibrary.pMediaDocumentGroup)i_group).getObjectList(((pMediaLibrary.pMediaDocumentGroup)i_group).getListComparator()).iterator();
						while (i_docs.hasNext())
						{
							final Object i_doc = i_docs.next();
							if (!(i_doc instanceof pMediaLibrary.pMediaDocument))
							{
								continue;
							}
							// Casting null to the play handler type picks the overload that takes
							// a play handler instead of the playlist one.
							return this.handle(p_request, (pMediaLibrary.pMediaDocumentGroup)i_group, (pMediaLibrary.pMediaDocument)i_doc, (pHTTPRequest_Handler_Play)null);
						}
					}
					return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
				// The admin check comes after the children branch, so only the direct
				// group-of-groups view requires it.
				final pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if (i_reply != null)
				{
					return i_reply;
				}
				final boolean i_values = p_request.queryParameterEquals("contents", "object", "values");
				final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				// In raw mode only the name is sent, since this view has no per-type metadata
				// loop.
				if (i_values)
				{
					final pHTTPUserSession i_session = pMediaLibraryHTTPViewer.m_data_server_handler_session.getUserSession(p_request);
					getJSONValues(i_session.getUsername(), i_result, p_groupgroup, false);
				}
				else if (p_groupgroup instanceof pHasName)
				{
					i_result.addMember("name", ((pHasName)p_groupgroup).getName());
				}
				String i_content_rating = Objects.toString(p_groupgroup.getValue("metadata.tv.content.rating"), "").trim();
				if (pString.isValid(i_content_rating))
				{
					final pContentRating i_rating = pContentRating.getInstance(i_content_rating);
					if (i_rating != null)
					{
						i_result.addObjectMember("content_rating", i_rating);
					}
				}
				// Same ';' list parsing and duplicate removal as in handleImpl.
				i_content_rating = Objects.toString(p_groupgroup.getValue("async.metadata.tv.content.rating"), "").trim();
				if (pString.isValid(i_content_rating))
				{
					i_result.addArray("async_content_ratings");
					ArrayList<pContentRating> i_ratings = null;
					final int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_content_rating, ';', i_data))
					{
						final pContentRating i_rating = pContentRating.getInstance(i_content_rating, i_data[1], i_data[2]);
						if (i_rating != null && (i_ratings == null || !i_ratings.contains(i_rating)))
						{
							i_result.addArrayObject(i_rating);
							if (i_ratings == null)
							{
								i_ratings = new ArrayList<pContentRating>();
							}
							i_ratings.add(i_rating);
						}
					}
					i_result.closeArray();
				}
				// Unlike handleImpl, the rating table and country are always included here, with
				// no request flags.
				i_result.addJSONMember("content_ratings", JSON_CONTENT_RATINGS);
				i_result.addMember("user_country", VALUE_USER_COUNTRY);
				i_result.addDateMember("added", p_groupgroup.getAdded());
				i_result.addDateMember("lastModified", p_groupgroup.lastModified());
				return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request, i_result.toString());
			}
		}
	}
}
