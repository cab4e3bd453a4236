/*
 * Keeps a media library as a folder object that holds its item lists in a map keyed by list ID and
 * runs background work through a shared thread handler. The metadata handler checks the global and
 * per-list settings before working. Its asynchronous form turns supported item types into tasks
 * queued at a computed priority; its synchronous form clears temporary data, then asks a string
 * provider for one key. The remove handler wraps items in tasks queued at priority 3. Each task
 * removes its items, recursing through lists and groups, optionally deletes files from disk, then
 * saves the library and fires a status event.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Groups;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_Groups;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pReflect;

/**
 * Library root that also offers backup, object images, simple access control and a last-modified
 * value; its item lists live in m_data_lists and its background tasks go through
 * m_handler_threads.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl,
                                                                       pHasLastModified {
	/**
	 * Contract every library item meets: a link back to its library and parent, user permission
	 * checks, the ID of the list that holds it, default image files, and a keyed value store read
	 * by CharSequence and written by String.
	 */
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl,
	                                                    pHasID {
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanSetMetadata();

		public boolean userCanPlay();

		public String getListID();

		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		public Object getValue(CharSequence p_key);

		public Object putValue(String p_key, Object p_value);

		@Override
		public void updated();

		@Override
		public File getDefaultBackdropFile();

		@Override
		public File getDefaultImageFile();

		@Override
		public File getDefaultPosterFile();

		@Override
		public File getDefaultScreenshotFile();

		@Override
		public File getDefaultBannerFile();

		@Override
		public File[] getDefaultImageFiles();

		public String getType();
	}

	/**
	 * Schedules and cancels metadata lookups for library items, gated by user properties and
	 * per-list configuration.
	 */
	private class pHandler_FindMetadata {
		/**
		 * Builds an ID of the form "findmetadata.<library ID>.<list ID>.<item ID>", so the same
		 * item in another library or list gets a different ID.
		 */
		private String createTaskID(pMediaLibrary_Object p_target) {
			return pStringUtil.concat("findmetadata.", p_target.getMediaLibrary().getID(), ".", p_target.getListID(), ".", p_target.getID());
		}

		/**
		 * Checks run in order and the first match wins: document groups get 1, group-of-groups 2,
		 * everything else 0.
		 */
		public int getExecutePriority(Object i_obj) {
			if (i_obj instanceof pMediaDocumentGroup) {
				return 1;
			}
			if (i_obj instanceof pMediaDocumentGroupGroup) {
				return 2;
			}
			return 0;
		}

		/**
		 * Runs on the caller's thread and returns the provider's string for p_key, or null when
		 * p_object is null or automatic lookup is disabled for its list.
		 */
		public String findMetadata(pMediaLibrary_Object p_object, String p_key) {
			if (p_object == null) {
				return null;
			}
			String i_listID = p_object.getListID();
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "...");
			}
			// Passes false, so this path always obeys the enabled settings and is never treated as
			// a user request.
			if (!canFindMetadata(i_listID, false)) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), ": ", p_key, "... Nothing to do.");
				}
				return null;
			}
			// Clear
			pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(p_object);
			// Result
			return pStringProviders.getDefaultInstance(p_key, false).toString(p_object);
		}

		/**
		 * A user request (p_user true) skips both checks and always returns true; an automatic
		 * request needs the library-wide flag in the user properties and the per-list flag in the
		 * config handler.
		 */
		public boolean canFindMetadata(String i_listID, boolean p_user) {
			if ((!p_user) && (!pMediaLibraryConstants.PROP_LIBRARY_FIND_METADATA_ENABLED.getBoolean(getUserProperties()))) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled");
				}
				return false;
			}
			if (((!p_user) && (!getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_FIND_METADATA_ENABLED, i_listID)))) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.debug("MediaLibrary", "Find metadata is disabled for list: ", i_listID);
				}
				return false;
			}
			return true;
		}

		/**
		 * Returns the queued task, or null for a null item, a blocked lookup, or a type not listed
		 * below; p_find_data is passed on to the task unchanged.
		 */
		public pMediaLibrary_FutureTask findMetadata(Component p_component, pMediaLibrary_Object p_object, boolean p_user, boolean p_find_data) {
			if (p_object == null) {
				return null;
			}
			String i_listID = p_object.getListID();
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "...");
			}
			if (!canFindMetadata(i_listID, p_user)) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
				}
				return null;
			}
			pRunnable_FindMetadata i_task = null;
			// Each supported type gets its own task with the shared priority from
			// getExecutePriority and a type-specific last argument (-1, -2 or -3) passed to the
			// thread handler.
			if (p_object instanceof pMusic_Album) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -2);
			}
			if (p_object instanceof pMovies_Actor) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -2);
			}
			if (p_object instanceof pMovies_Movie) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
			}
			if (p_object instanceof pMovies_Media) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -3);
			}
			if (p_object instanceof pMusic_Artist) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
			}
			if (p_object instanceof pTVShows_Season) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -1);
			}
			if (p_object instanceof pTVShows_Episode) {
				i_task = new pRunnable_FindMetadata(p_component, p_object, p_find_data);
				return m_handler_threads.start(i_task, getExecutePriority(p_object), -3);
			}
			// Reached when none of the listed types matched, so such items are logged and not
			// scheduled.
			if (i_task == null) {
				if (pStaticTraceImpl.isDebugEnabled()) {
					pStaticTraceImpl.debug("MediaLibrary", "Find metadata for ", p_object.toString(), "... Nothing to do.");
				}
				return null;
			}
			return m_handler_threads.start(i_task, getExecutePriority(p_object));
		}

		/**
		 * Cancels by rebuilding the ID from createTaskID and the same priority rule used when
		 * scheduling.
		 */
		public void remove(pMediaLibrary_Object p_object) {
			m_handler_threads.remove(createTaskID(p_object), getExecutePriority(p_object));
		}
	}

	/**
	 * Runs item removals as background tasks and, when asked, deletes the matching files from
	 * disk.
	 */
	private class pHandler_Remove {
		/**
		 * Absolute path of the library's "library" subfolder plus a trailing separator; the
		 * separator makes the prefix test in removeImpl match only paths inside that folder, so a
		 * sibling such as ".../library2/x" does not match.
		 */
		private String m_folder_library_path;

		private pHandler_Remove() {
			this.m_folder_library_path = new File(getFolder(), "library").getAbsolutePath() + System.getProperty("file.separator");
		}

		private class pRunnable_Remove extends pRunnable_MediaLibrary {
			/**
			 * Data slots are fixed: 0 the item, 1 delete, 2 verbose, 3 recycle; run reads them by
			 * these indexes, so the order here must not change.
			 */
			public pRunnable_Remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
				super(null, p_object, new Object[] {
				                                    p_object, p_delete, p_verbose, p_recycle
				});
			}

			@Override
			public void run() {
				try {
					boolean i_delete = (Boolean) getData()[1];
					boolean i_verbose = (Boolean) getData(2);
					boolean i_recycle = (Boolean) getData(3);
					pHandler_Remove.this.removeImpl(this, getData()[0], i_delete, i_verbose, i_recycle);
					// The library is saved only after the whole removal succeeds; any Throwable
					// skips the save and fires a "Library update failed." status instead.
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to remove item...", ex);
					}
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
		}

		private class pRunnable_RemoveMultiple extends pRunnable_MediaLibrary {
			public pRunnable_RemoveMultiple(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
				super(null, null, new Object[] {
				                                p_objects, p_delete, p_verbose, p_recycle
				});
			}

			@Override
			public void run() {
				try {
					boolean i_delete = (Boolean) getData()[1];
					boolean i_verbose = (Boolean) getData(2);
					boolean i_recycle = (Boolean) getData(3);
					// Null entries are skipped; an exception on one item stops the loop, so later
					// items stay and nothing is saved.
					for (Object i_object : (Object[]) getData()[0]) {
						if (i_object != null) {
							pHandler_Remove.this.removeImpl(this, i_object, i_delete, i_verbose, i_recycle);
						}
					}
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to remove items...", ex);
					}
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
		}

		public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
			if (p_object == null) {
				return null;
			}
			pRunnable_MediaLibrary i_runnable = new pRunnable_Remove(p_object, p_delete, p_verbose, p_recycle);
			i_runnable.setTitle("Remove " + p_object.toString());
			// Priority 3 for removals, above the 0 to 2 used for metadata lookups.
			return m_handler_threads.start(i_runnable, 3);
		}

		public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
			if (p_objects == null) {
				return null;
			}
			// Returns null when the array holds fewer than one Object instance, e.g. an empty
			// array, so no empty task is queued.
			if (pReflect.countInstancesOf(p_objects, Object.class) < 1) {
				return null;
			}
			pRunnable_RemoveMultiple i_runnable = new pRunnable_RemoveMultiple(p_objects, p_delete, p_verbose, p_recycle);
			i_runnable.setTitle("Remove " + pString.toString(p_objects));
			return m_handler_threads.start(i_runnable, 3);
		}

		@SuppressWarnings("unchecked")
		private void removeImpl(pRunnable_MediaLibrary i_runnable, Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
			// The List, File and document checks are separate ifs rather than an else chain, so
			// one object matching more than one type is handled by each branch that matches.
			if (p_object instanceof List<?>) {
				for (Object i_file : (List<Object>) p_object) {
					removeImpl(i_runnable, i_file, p_delete, p_verbose, p_recycle);
				}
			}
			if (p_object instanceof File) {
				removeImpl(i_runnable, (File) p_object, null, p_delete, false, p_verbose, p_recycle);
			}
			if (p_object instanceof pMediaDocument) {
				// A document passes both its file and its resolved file, so a directory can be
				// walked through the resolved location.
				removeImpl(i_runnable, ((pMediaDocument) p_object).getFile(), ((pMediaDocument) p_object).getResolvedFile(), p_delete, false,
				        p_verbose, p_recycle);
			}
			if (p_object instanceof pPictures_Group) {
				// Picture groups are dropped only from m_pictures_groups; their children are not
				// walked here.
				m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
			} else if (p_object instanceof pPlaylists_Playlist) {
				boolean i_info = pStaticTraceImpl.isInfoEnabled();
				if (i_info) {
					pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...");
				}
				pMediaDocumentGroupList i_list = (pMediaDocumentGroupList) m_data_lists.get("playlists.medias");
				i_list.remove(i_runnable, (pPlaylists_Playlist) p_object);
				if (i_info) {
					pStaticTraceImpl.info("MediaLibrary", "Removing '", ((pPlaylists_Playlist) p_object).getName(), "' playlist from library...", " Done.");
				}
			} else if (p_object instanceof pMediaDocumentGroup) {
				pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_object;
				Object[] i_children = i_group.getObjectList();
				if (i_children != null) {
					for (Object i_child : i_children) {
						removeImpl(i_runnable, i_child, p_delete, p_verbose, p_recycle);
					}
				}
				// The group is removed from its parent list only if that list still maps its key,
				// which avoids removing a group that is already gone.
				if (i_group.getParentList().get(i_group.m_key) != null) {
					i_group.getParentList().remove(i_runnable, i_group);
				}
				if (((pMediaDocumentGroup) p_object).getListID().equals("pictures.groups")) {
					m_pictures_groups.remove(i_runnable, (pMediaDocumentGroup) p_object);
				}
			}
		}

		/**
		 * Synchronized on the handler, so file removals from concurrent tasks run one at a time.
		 * p_forceDelete lets children of a removed directory be deleted from disk even when no
		 * list indexed them.
		 */
		private synchronized void removeImpl(pRunnable_MediaLibrary p_runnable, File p_file, File p_rfile, boolean p_delete, boolean p_forceDelete,
		                                     boolean p_verbose, boolean p_recycle) {
			String i_path = p_file.getAbsolutePath();
			boolean i_info = pStaticTraceImpl.isInfoEnabled();
			if (i_info) {
				pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...");
			}
			// For directories the resolved file wins when it is a directory; each child is removed
			// recursively with no resolved file and force delete on.
			if (((p_rfile != null) && (p_rfile.isDirectory())) || (p_file.isDirectory())) {
				File i_parent = (p_rfile != null ? p_rfile : p_file);
				String[] i_children = i_parent.list();
				if (i_children != null) {
					for (String i_file : i_children) {
						removeImpl(p_runnable, new File(i_parent, i_file), null, p_delete, true, p_verbose, p_recycle);
					}
				}
			}
			boolean i_removed = false;
			// Every drive variant of the path is checked against every list, so an entry stored
			// under another form of the same path is still found.
			File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
			for (Iterator<pMediaLibrary_ObjectList> i = m_data_lists.values().iterator(); i.hasNext();) {
				pMediaLibrary_ObjectList i_list = i.next();
				if (i_list instanceof pMediaDocumentList) {
					for (File i_file : i_files) {
						String i_mid = ((pMediaDocumentList) i_list).indexOf(i_file);
						if (i_mid != null) {
							// Only a removal from a document list sets i_removed; dropping empty
							// groups below does not, so on its own it never leads to a disk
							// delete.
							if (((pMediaDocumentList) i_list).remove(p_runnable, i_file) != null) {
								i_removed = true;
							}
						}
					}
				} else if (i_list instanceof pPictures_Groups) {
					// Only empty picture groups (size 0 or less) whose file equals a path variant
					// qualify; they are collected first and removed afterwards, so the list is not
					// changed during the scan.
					ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
					for (Object i_obj : i_list.getList().getObjectList()) {
						if ((i_obj instanceof pPictures_Group) && (((pPictures_Group) i_obj).size() <= 0) && (((pPictures_Group) i_obj).getFile() != null)) {
							for (File i_file : i_files) {
								if (((pPictures_Group) i_obj).getFile().equals(i_file)) {
									i_toremove.add((pMediaDocumentGroup) i_obj);
								}
							}
						}
					}
					int i_len = i_toremove.size();
					for (int i_count = 0; i_count < i_len; i_count++) {
						(((pPictures_Groups) i_list)).remove(p_runnable, i_toremove.get(i_count));
					}
				} else if (i_list instanceof pBooks_Groups) {
					// Same rule as the picture groups, applied to empty book groups.
					ArrayList<pMediaDocumentGroup> i_toremove = new ArrayList<pMediaDocumentGroup>();
					for (Object i_obj : i_list.getList().getObjectList()) {
						if ((i_obj instanceof pBooks_Group) && (((pBooks_Group) i_obj).size() <= 0) && (((pBooks_Group) i_obj).getFile() != null)) {
							for (File i_file : i_files) {
								if (((pBooks_Group) i_obj).getFile().equals(i_file)) {
									i_toremove.add((pMediaDocumentGroup) i_obj);
								}
							}
						}
					}
					int i_len = i_toremove.size();
					for (int i_count = 0; i_count < i_len; i_count++) {
						(((pBooks_Groups) i_list)).remove(p_runnable, i_toremove.get(i_count));
					}
				}
			}
			if (i_info) {
				pStaticTraceImpl.info("MediaLibrary", "Removing '", i_path, "' file from library...", " Done.");
			}
			// Disk deletion needs p_delete plus either force or a removed document entry. Example:
			// a file inside the library folder that was indexed is deleted, then its parent folder
			// is passed to pUnix.delete.
			if ((p_delete) && ((p_forceDelete) || (i_removed))) {
				for (File i_file : i_files) {
					if (i_file.exists()) {
						delete(i_file, p_verbose, p_recycle);
						if (i_path.startsWith(this.m_folder_library_path)) {
							pUnix.delete(i_file.getParentFile());
						}
					}
				}
			}
		}

		/**
		 * Returns true only when the framework file utility reports success; every outcome is
		 * logged and added to the history as a "Deleting ... file..." entry with " Done." or "
		 * Failed...", and an exception is caught and recorded with its message.
		 */
		private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
			boolean i_info = pStaticTraceImpl.isInfoEnabled();
			String i_path = p_file.getAbsolutePath();
			String i_context = pStringUtil.concat("Deleting '", i_path, "' file...");
			if (i_info) {
				pStaticTraceImpl.info("MediaLibrary", i_context);
			}
			addToHistory(null, i_context);
			try {
				if (tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle)) {
					if (i_info) {
						pStaticTraceImpl.info("MediaLibrary", i_context, " Done.");
					}
					addToHistory(null, i_context.concat(" Done."));
					return true;
				}
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", i_context, " Failed...", ex);
				}
				addToHistory(null, pStringUtil.concat("MediaLibrary", ": ", i_context + " Failed..." + ex.getMessage()));
				return false;
			}
			if (i_info) {
				pStaticTraceImpl.info("MediaLibrary", i_context, " Failed...");
			}
			addToHistory(null, i_context.concat(" Failed..."));
			return false;
		}
	}

	/**
	 * Item lists keyed by list ID, such as "playlists.medias", with an initial capacity of 40; the
	 * remove handler scans all of them.
	 */
	private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);
	/**
	 * One thread handler per library, shared by the metadata and remove handlers.
	 */
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	/**
	 * Group list for pictures that removal updates directly, besides the list map.
	 */
	protected pMediaDocumentGroupList m_pictures_groups;
}
