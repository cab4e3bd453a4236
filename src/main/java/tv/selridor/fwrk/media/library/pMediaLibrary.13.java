/*
 * Keeps a media library as a folder-backed object and fills its items with metadata found through
 * string providers. A runnable, serialized on the lookup handler's monitor, reads a target object
 * and a flag from its data. It collects web IDs and other string metadata into a map, writing each
 * value onto the target and its twins, then routes the map to the asyncUpdate overload for the
 * target's kind. Each overload re-fetches the object from the library and applies the map only if
 * the same instance is still stored, then picks images for the update handler to download, fires
 * change events and saves the library.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

/**
 * The lookup handler field below doubles as the lock that serializes metadata runs and their
 * updates.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	/*
	 * Looks up metadata and artwork for library items and applies the results
	 * to the item, its twins and the owning lists.
	 */
	private class pHandler_FindMetadata {

		/**
		 * Runs one lookup for the object in data slot 1 when the boolean in slot 2 is true. The
		 * whole run holds the lookup handler's monitor, so runs for one library never overlap, and
		 * the nested asyncUpdate calls re-enter that same lock.
		 */
		protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {

			@Override
			public void run() {
				synchronized (pMediaLibrary.this.m_handler_findMetadata) {
					if(pStaticTraceImpl.isInfoEnabled())pStaticTraceImpl.info("MediaLibrary", getTitle(),"...");
					try {
						Object i_obj = getData()[1];
						boolean i_find_data = (boolean) getData(2);
						int i_found = 0;
						HashMap<String, Object> i_metadata = null;
						List<pMediaDocument> i_twins = null;
						// When the flag is false, i_found stays 0 and i_twins stays null, so no
						// update branch runs and no twin loop is reached. The movie provider
						// checks and the completed status still happen.
						if (i_find_data) {
							// Only a pMediaDocument has twins; any other object gets the shared
							// empty list, so the twin loops in the lookups do nothing.
							i_twins = (i_obj instanceof pMediaDocument) ? ((pMediaDocument) i_obj).getTwins() : pMediaDocument.OBJECTS_EMPTY_LIST;
							i_metadata = new HashMap<>();
							// Temporary data is cleared both before and after the two lookups,
							// bracketing them.
							clearTempData(i_obj, i_twins);
							// The sum decides whether any update is applied. Because findWebIDS
							// counts each eligible ID type, the sum is above zero whenever at
							// least one such type exists, even if no value was found.
							i_found += findWebIDS(i_obj, i_metadata, i_twins);
							i_found += findMetadata(i_obj, i_metadata, i_twins);
							clearTempData(i_obj, i_twins);
						}
						if (i_found > 0) {
							// Seasons and movies are tested first and sent to the group overload,
							// so they never reach the pMediaDocument branch; only that branch also
							// pushes the map to each twin.
							if (i_obj instanceof pTVShows_Season) {
								asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMovies_Movie) {
								asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocument) {
								asyncUpdate((pMediaDocument) i_obj, i_metadata);
								for (pMediaDocument i_twin : i_twins)
									asyncUpdate(i_twin, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroup) {
								asyncUpdate((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroupGroup) {
								asyncUpdate((pMediaDocumentGroupGroup) i_obj, i_metadata);
							}
						}
						// Runs whether or not metadata was found, so a movie is offered to both
						// provider lookups on every run.
						if (i_obj instanceof pMovies_Movie) {
							findOnNetflix((pMovies_Movie) i_obj);
							findOnAmazonPrime((pMovies_Movie) i_obj);
						}
						pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
					} catch (
						Throwable ex) {
						// Any failure, including one from the update or save steps, is reported as
						// a failed status, and the throwable is kept as the runnable's output.
						ex.printStackTrace();
						pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
						setOutputData(new Object[] {
							ex
						});
					}
					if(pStaticTraceImpl.isInfoEnabled())pStaticTraceImpl.info("MediaLibrary", getTitle(), "... Done.");
				}
			}

			/**
			 * Counts every ID type that can be found on the internet and holds a String, whatever
			 * value the provider returns, so that the lookup is always applied and marked done.
			 * Only a valid value is written to the map, the object and every twin.
			 */
			private int findWebIDS(Object i_obj, HashMap<String, Object> i_metadata, List<pMediaDocument> i_twins) {
				int i_found = 0;
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.TYPES_ID) {
					if (i_type.canFindOnInternet() && i_type.getValueClass().equals(String.class)) {
						String i_aname = i_type.getAsyncID();
						// Each ID comes from the default string provider registered under the
						// type's async ID, applied to the object itself.
						String i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
						if (pString.isValid(i_value)) {
							i_metadata.put(i_aname, i_value);
							if (i_obj instanceof pMediaLibrary_Object)
								((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
							for (pMediaDocument i_twin : i_twins) {
								i_twin.putValue(i_aname, i_value);
							}
						}
						i_found++;
					}
				}
				return i_found;
			}

			/**
			 * Handles every String-valued type plus TIME, storing each valid result under the
			 * type's async ID in the map, on the object and on every twin. Only types that yield a
			 * valid value are counted. An exception for one type is printed and the loop moves on
			 * to the next type.
			 */
			private int findMetadata(Object i_obj, HashMap<String, Object> i_metadata, List<pMediaDocument> i_twins) {
				int i_found = 0;
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
					if (i_type.getValueClass().equals(String.class) || i_type == pMediaUtil.METADATA_TYPE.TIME) {
						try {
							String i_aname = i_type.getAsyncID();
							String i_value = null;
							// The switch table maps the type's ordinal to the case labels below:
							// cases 29 and 30 pick one value from a list, case 46 joins a list,
							// and the rest read a single string.
							switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()])
								{
									case 29:
									case 30: {
										List<String> i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(i_obj);
										i_value = null;
										if (i_values != null) {
											int i_len = i_values.size();
											// The first valid value is always taken. A later one
											// replaces it only if it is no longer than the current
											// choice and its score is strictly higher. For
											// "%%50Alpha Beta" then "%%80Alpha", the first is
											// taken with score 50; "Alpha" (5 chars, not longer
											// than 10, and 80 > 50) then replaces it. A later
											// unprefixed "Al" scores 100 and would win again.
											int i_score = 100;
											int i_max_score = 0;
											for (int i = 0; i < i_len; i++) {
												String i_avalue = i_values.get(i);
												i_avalue = pStringUtil.trim(i_avalue);
												if (pString.isValid(i_avalue)) {
													// values may carry a "%%NN" score prefix
													if (i_avalue.length() > 4 && i_avalue.charAt(0) == '%' && i_avalue.charAt(1) == '%') {
														// A prefixed value longer than four characters has
														// its score parsed from the prefix and the four
														// prefix characters dropped. An unprefixed value, or
														// one of four characters or fewer, scores 100 and is
														// kept whole.
														i_score = pIntegerUtil.parseInt(i_avalue, 2, 4, 10);
														i_avalue = i_avalue.substring(4);
													} else
														i_score = 100;
													if (i_value == null
														|| (i_avalue.length() <= i_value.length() && i_max_score < i_score)) {
														i_value = i_avalue;
														i_max_score = i_score;
													}
												}
											}
										}
										break;
									}
									case 46: {
										// Joins, in list order and with single spaces, every
										// trimmed value that passes pString.isValid; if none
										// passes, i_value stays null and nothing is stored for
										// this type.
										StringBuilder i_builder = new StringBuilder();
										List<String> i_values = pStringProviders.getDefaultInstance(i_aname, false).toStrings(i_obj);
										i_value = null;
										if (i_values != null) {
											int i_len = i_values.size();
											for (int i = 0; i < i_len; i++) {
												String i_avalue = i_values.get(i);
												i_avalue = pStringUtil.trim(i_avalue);
												if (pString.isValid(i_avalue)) {
													if (i_builder.length() > 0)
														i_builder.append(' ');
													i_builder.append(i_avalue);
												}
											}
											if (i_builder.length() > 0)
												i_value = i_builder.toString();
										}
										break;
									}
									case 88:
										i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
										break;
									default:
										i_value = pStringProviders.getDefaultInstance(i_aname, false).toString(i_obj);
										break;
								}
							// Only a valid value counts toward i_found; it is trimmed here because
							// the single-string cases return the provider's output as is.
							if (pString.isValid(i_value)) {
								i_value = pStringUtil.trim(i_value);
								i_metadata.put(i_aname, i_value);
								if (i_obj instanceof pMediaLibrary_Object)
									((pMediaLibrary_Object) i_obj).putValue(i_aname, i_value);
								for (pMediaDocument i_twin : i_twins) {
									i_twin.putValue(i_aname, i_value);
								}
								i_found++;
							}
						} catch (
							Throwable e) {
							e.printStackTrace();
						}
					}
				}
				return i_found;
			}

			/**
			 * Applies the map only when the library still holds this exact instance under its list
			 * and ID, so a document replaced or removed during the lookup is not written. The
			 * image download, timestamp, events and save below run either way.
			 */
			private void asyncUpdate(pMediaDocument p_doc, Map<String, Object> p_metadata) {
				synchronized (pMediaLibrary.this.m_handler_findMetadata) {
					String i_id = p_doc.getID();
					pMediaDocument i_doc = pMediaLibrary.this.getMediaDocumentByID(p_doc.getListID(), i_id);
					if (i_doc == p_doc) {
						for (String i_name : p_metadata.keySet()) {
							// Artwork goes through the parent list's artwork update. Every other
							// value is stored as a string property, null when the map value is
							// null, and a change event is fired for that key.
							if (i_name.equals("metadata.artwork")) {
								p_doc.m_data_parent_list.updateArkwork(p_doc, i_id, p_metadata.get(i_name));
							} else {
								String i_new = Objects.toString(p_metadata.get(i_name), null);
								p_doc.m_data_parent_list.setProperty(i_id, i_name, i_new);
								p_doc.firePropertyChange(i_name, null, null);
							}
						}
					}
					// A URI in the main language is preferred, otherwise the first comma-separated
					// entry is used, and it is resolved to a thumbnail URI before download.
					String i_img_uris = p_doc.m_data_parent_list.getProperty(i_id, "async.metadata.image.uris");
					if (pString.isValid(i_img_uris)) {
						String i_uri = pMediaLibrary.selectMainLangURI(p_doc, i_img_uris);
						if (i_uri == null)
							i_uri = pString.listSelect(i_img_uris, ",", 0);
						if (pString.isValid(i_uri)) {
							i_uri = pStringProviders.getDefaultInstance("resolve.thumbnail.async.metadata.image.uris", false).toString(i_uri);
							if (pString.isValid(i_uri)) {
								try {
									pMediaLibrary.this.m_handler_update.downloadImageImage(p_doc, new pImageURIDocument(new URI(i_uri)));
								} catch (
									URISyntaxException e) {
									pURISyntaxException.trace("MediaLibrary", e, i_uri);
								}
							}
						}
					}
					// Stamps the document with the current time in milliseconds, notifies its list
					// and saves the whole library, once per document; a document with twins
					// therefore triggers a save for each.
					p_doc.m_data_parent_list.setProperty(i_id, "metadata.asyncupdated", pString.toString(System.currentTimeMillis()));
					p_doc.firePropertyChange("properties.name", null, null);
					p_doc.m_data_parent_list.updated(p_doc);
					reportUpdatedObject(p_doc);
					pMediaLibrary.this.save();
				}
			}

			/**
			 * Groups are re-fetched by list ID and group key. i_updated tracks only non-artwork
			 * keys, so a map holding just artwork skips the first updated call, while the
			 * unconditional call after the downloads still happens.
			 */
			private void asyncUpdate(pMediaDocumentGroup p_group, Map<String, Object> p_metadata) {
				synchronized (pMediaLibrary.this.m_handler_findMetadata) {
					pMediaDocumentGroup i_group = pMediaLibrary.this.getMediaDocumentGroup(p_group.getListID(), p_group.getGroupKey());
					if (i_group == p_group) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet()) {
							if (i_name.equals("metadata.artwork")) {
								p_group.m_parent.updateArkwork(p_group, p_group.getID(), p_metadata.get(i_name));
							} else {
								String i_new = Objects.toString(p_metadata.get(i_name), null);
								p_group.m_parent.setProperty(p_group.getID(), i_name, i_new);
								p_group.firePropertyChange(i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated)
							p_group.updated();
					}
					// Backdrop and poster are attempted for every group, and a season also gets
					// its banner.
					downloadBackdrop(p_group);
					downloadPoster(p_group);
					if (p_group instanceof pTVShows_Season) {
						downloadSeasonBanner((pTVShows_Season) p_group);
					}
					p_group.updated();
					p_group.firePropertyChange("properties.name", null, null);
					p_group.m_parent.m_medias.updated(p_group);
					reportUpdatedObject(p_group);
					pMediaLibrary.this.save();
				}
			}

			/**
			 * Skips the lookup when the user property turns it off or the movie already has this
			 * provider key; otherwise the movie is handed to the provider class.
			 */
			private void findOnNetflix(pMovies_Movie p_group) {
				if (pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) == false)
					return;
				if (pMediaLibrary.this.hasProvider(p_group, "netflix"))
					return;
				pNetflixMedia.addMovie(p_group);
			}

			/**
			 * Same checks as the method above, for the second provider key and its own user
			 * property.
			 */
			private void findOnAmazonPrime(pMovies_Movie p_group) {
				if (pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) == false)
					return;
				if (pMediaLibrary.this.hasProvider(p_group, "amazon"))
					return;
				pAmazonPrimeMedia.addMovie(p_group);
			}

			/**
			 * Same flow for a group of groups, looked up by name; values become strings through
			 * pString.valueOf, and only artists and actors get an image download.
			 */
			private void asyncUpdate(pMediaDocumentGroupGroup p_ggroup, Map<String, Object> p_metadata) {
				synchronized (pMediaLibrary.this.m_handler_findMetadata) {
					pMediaDocumentGroupGroup i_group = pMediaLibrary.this.getMediaDocumentGroupGroup(p_ggroup.getListID(), p_ggroup.getName());
					if (i_group == p_ggroup) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet()) {
							if (i_name.equals("metadata.artwork")) {
								p_ggroup.m_parent.updateArkwork(p_ggroup, p_ggroup.getID(), p_metadata.get(i_name));
							} else {
								String i_new = pString.valueOf(p_metadata.get(i_name), null);
								p_ggroup.m_parent.setProperty(p_ggroup.getID(), i_name, i_new);
								p_ggroup.firePropertyChange(i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated)
							p_ggroup.updated();
					}
					downloadImage(p_ggroup);
					p_ggroup.m_parent.setProperty(p_ggroup.getID(), "metadata.asyncupdated", pString.toString(System.currentTimeMillis()));
					p_ggroup.firePropertyChange("properties.name", null, null);
					p_ggroup.m_parent.m_medias.updated(p_ggroup);
					reportUpdatedObject(p_ggroup);
					pMediaLibrary.this.save();
				}
			}

			/**
			 * With both a selected backdrop and a candidate list, each candidate is resolved and
			 * only the one equal to the selection is downloaded. Selection "X" with candidates
			 * resolving to "Y" then "X" downloads "X" and stops; no match downloads nothing. With
			 * only candidates, the first entry is resolved and downloaded; with only a selection,
			 * nothing happens.
			 */
			private void downloadBackdrop(pMediaLibrary_Object p_obj) {
				String i_sbackdrop_uris = pString.valueOf(p_obj.getValue("metadata.backdrop.uris"), null);
				String i_backdrop_uris = pString.valueOf(p_obj.getValue("async.metadata.backdrop.uris"), null);

				if (pString.isValid(i_sbackdrop_uris) && pString.isValid(i_backdrop_uris)) {
					// only download the backdrop that was already selected
					String i_token = null;
					String i_uri;
					int[] i_data = new int[1];
					while ((i_token = pStringTrimTokenizer.nextToken(i_backdrop_uris, ',', i_data)) != null) {
						i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
						if (pString.equals(i_uri, i_sbackdrop_uris)) {
							pMediaLibrary.this.m_handler_update.downloadBackdropImage(p_obj, i_uri);
							return;
						}
					}
				} else if (pString.isValid(i_backdrop_uris)) {
					i_backdrop_uris = pString.listSelect(i_backdrop_uris, ",", 0);
					if (pString.isValid(i_backdrop_uris)) {
						String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_backdrop_uris);
						if (pString.isValid(i_uri)) {
							pMediaLibrary.this.m_handler_update.downloadBackdropImage(p_obj, i_uri);
						}
					}
				}
			}

			/**
			 * Uses the first entry of the image URI list, resolved, as the artwork; other object
			 * types are ignored.
			 */
			private void downloadImage(pMediaLibrary_Object p_obj) {
				if (p_obj instanceof pMusic_Artist || p_obj instanceof pMovies_Actor) {
					String i_backdrop_uris = pString.valueOf(p_obj.getValue("async.metadata.image.uris"), null);
					if (pString.isValid(i_backdrop_uris)) {
						i_backdrop_uris = pString.listSelect(i_backdrop_uris, ",", 0);
						if (pString.isValid(i_backdrop_uris)) {
							String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_backdrop_uris);
							if (pString.isValid(i_uri)) {
								pMediaLibrary.this.m_handler_update.downloadArtworkImage(p_obj, i_uri);
							}
						}
					}
				}
			}

			/**
			 * Follows downloadBackdrop's rule, except that a season first uses its own poster list
			 * and falls back to the general one. Without a selection, a main-language URI is
			 * preferred over the first entry.
			 */
			private void downloadPoster(pMediaLibrary_Object p_obj) {
				String i_sposter_uris = pString.valueOf(p_obj.getValue("metadata.poster.uris"), null);
				String i_poster_uris = null;
				if (p_obj instanceof pTVShows_Season) {
					i_poster_uris = pString.valueOf(p_obj.getValue("async.metadata.season.poster.uris"), null);
				}
				if (!pString.isValid(i_poster_uris))
					i_poster_uris = pString.valueOf(p_obj.getValue("async.metadata.poster.uris"), null);
				if (pString.isValid(i_sposter_uris) && pString.isValid(i_poster_uris)) {
					String i_token = null;
					String i_uri;
					int[] i_data = new int[1];
					while ((i_token = pStringTrimTokenizer.nextToken(i_poster_uris, ',', i_data)) != null) {
						i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
						if (pString.equals(i_uri, i_sposter_uris)) {
							pMediaLibrary.this.m_handler_update.downloadPosterImage(p_obj, i_uri);
							return;
						}
					}
				} else if (pString.isValid(i_poster_uris)) {
					String i_uri = pMediaLibrary.selectMainLangURI(p_obj, i_poster_uris);
					if (i_uri == null)
						i_uri = pString.listSelect(i_poster_uris, ",", 0);
					if (pString.isValid(i_uri)) {
						i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_uri);
						if (pString.isValid(i_uri)) {
							pMediaLibrary.this.m_handler_update.downloadPosterImage(p_obj, i_uri);
						}
					}
				}
			}

			/**
			 * Same matching as downloadBackdrop, applied to the season banner lists.
			 */
			private void downloadSeasonBanner(pTVShows_Season p_season) {
				String i_sposter_uris = pString.valueOf(p_season.getValue("metadata.season.banner.uris"), null);
				String i_poster_uris = pString.valueOf(p_season.getValue("async.metadata.season.banner.uris"), null);

				if (pString.isValid(i_sposter_uris) && pString.isValid(i_poster_uris)) {
					String i_token = null;
					String i_uri;
					int[] i_data = new int[1];
					while ((i_token = pStringTrimTokenizer.nextToken(i_poster_uris, ',', i_data)) != null) {
						i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
						if (pString.equals(i_uri, i_sposter_uris)) {
							pMediaLibrary.this.m_handler_update.downloadBannerImage(p_season, i_uri);
							return;
						}
					}
				} else if (pString.isValid(i_poster_uris)) {
					// prefer a banner in one of the user's preferred languages
					String i_uri = null;
					// Preferred languages are tried in order and the first one with a matching URI
					// wins; then the main-language choice, then the first list entry.
					for (String i_lang : pLocaleUtil.getDefaultInstance().getPreferredLanguages(pMediaLibrary.this)) {
						if ((i_uri = pMediaLibrary.selectLangURI(i_poster_uris, i_lang)) != null)
							break;
					}
					if (i_uri == null)
						i_uri = pMediaLibrary.selectMainLangURI(p_season, i_poster_uris);
					if (i_uri == null)
						i_uri = pString.listSelect(i_poster_uris, ",", 0);
					if (pString.isValid(i_uri)) {
						i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_uri);
						if (pString.isValid(i_uri)) {
							pMediaLibrary.this.m_handler_update.downloadBannerImage(p_season, i_uri);
						}
					}
				}
			}

		}
	}

	/**
	 * Besides hosting the lookup runnable, this instance is the monitor shared by run and every
	 * asyncUpdate.
	 */
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();
	/**
	 * Performs the backdrop, poster, banner, artwork and image downloads requested by the lookup
	 * handler.
	 */
	pHandler_Update m_handler_update = new pHandler_Update();

	/**
	 * Contract for library items. The lookup code reads and writes their metadata through getValue
	 * and putValue, using the async IDs of metadata types and the image URI list keys.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

		pMediaLibrary getMediaLibrary();

		boolean userCanRemove();

		boolean userCanRename();

		boolean userCanSetMetadata();

		boolean userCanPlay();

		String getListID();

		File getDefaultThumbnailFile();

		Object getParent();

		void notityUpdatedInParentList();

		/**
		 * The download methods pass the result through pString.valueOf with a null default, so an
		 * absent key simply skips that image.
		 */
		Object getValue(CharSequence p_name);

		Object putValue(String p_name, Object p_value);

		void updated();

		File getDefaultBackdropFile();

		File getDefaultImageFile();

		File getDefaultPosterFile();

		File getDefaultScreenshotFile();

		File getDefaultBannerFile();

		File[] getDefaultImageFiles();

		String getType();
	}

}
