/*
 * Imports a folder tree into the library's media lists and registers folders as picture-folder or
 * book entries. The folder handler skips library folders and filtered folders, imports BluRay or
 * DVD folders as single items when configuration enables it, passes each sorted child to addFile,
 * and then considers the folder itself. Picture-folder registration runs while holding the
 * library's monitor. It checks both media lists for duplicates across each path from
 * pFileUtil.extrapolateFileDrive, groups the entry by hierarchy name, and drops the parent's entry
 * when the parent no longer passes the picture filter.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.FilenameFilter;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pMapUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	/**
	 * Accepts every name except the artwork subfolder name, compared ignoring case.
	 */
	public static final FilenameFilter FILTER_PICTURE_FOLDER = new FilenameFilter() {
		@Override
		public boolean accept(File i_dir, String i_filename) {
			return !pString.equalsIgnoreCase(i_filename, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS);
		}
	};
	/**
	 * Adapts the File-based FILE_FILTER_LIBRARY_FOLDER to the FilenameFilter interface by
	 * rebuilding the child File from the directory and the name.
	 */
	public static final FilenameFilter FILTER_LIBRARY_FOLDER = new FilenameFilter() {
		@Override
		public boolean accept(File i_dir, String i_filename) {
			return pMediaLibrary.FILE_FILTER_LIBRARY_FOLDER.accept(new File(i_dir, i_filename));
		}
	};
	protected pMediaDocumentGroupList m_pictures_groups;
	/**
	 * Lists are keyed by names such as "pictures.medias" and "books.medias", and those entries are
	 * cast to pMediaDocumentList without a null check. Both keys must therefore be present before
	 * picture folders are imported.
	 */
	private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);
	pHandler_Update m_handler_update = new pHandler_Update();

	private class pHandler_AddFiles {

		private void addFolderImpl(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
			final String i_name = p_file.getName();
			// A folder that the library-folder filter accepts is never imported, and neither is
			// anything beneath it.
			if (pMediaLibrary.FILTER_LIBRARY_FOLDER.accept(p_file.getParentFile(), i_name)) {
				return;
			}
			if (!pMediaLibrary.FILTER_FOLDER.accept(p_file.getParentFile(), i_name)) {
				return;
			}
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("MediaLibrary", "Adding '", i_name, "' folder into library...");
			}
			p_transaction.getChangeSupport().firePropertyChange("notify.status", null, pStringUtil.concat("Adding '", i_name, "' file into library..."));
			// Null flags become DONT_ADD_PLAYLIST_FILES(null), so the recursion and the
			// picture-folder step below always receive a flags object from this path.
			if (p_flags == null) {
				p_flags = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
			}
			// Handle BluRay folder
			if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_BLURAY_ENABLED) && pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
				// The whole disc folder becomes one item carrying the disc metadata, and its
				// contents are not walked.
				addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_BLURAY, p_flags);
				return;
			}
			// Handle DVD folder
			if (pMediaLibraryConstants.getDefaultInstance().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_IMPORT_DVD_ENABLED) && pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
				addFileImpl(p_transaction, p_file, pMediaLibraryConstants.METADATA_DVD, p_flags);
				return;
			}
			// Sorted names give a stable import order. A null result, when the folder cannot be
			// listed, skips the children, but the folder itself is still considered at the end.
			final String[] i_files = pFilenameUtil.listSortedFileNames(p_file);
			if (i_files != null) {
				for (final String i_fname : i_files) {
					if (!pMediaLibrary.FILTER_FILE_NOPICTURE.accept(p_file, i_fname)) {
						continue;
					}
					final File i_file = new File(p_file, i_fname);
					if (i_file.isDirectory()) {
						addFile(p_transaction, i_file, p_metadata, p_flags);
					} else {
						addFile(p_transaction, i_file, p_metadata, p_flags);
					}
					// Abort is checked only after each child, so the current child finishes first.
					// Even after the break, the folder itself still goes through addPictureFolder.
					if (pThread.isAborted(p_transaction)) {
						break;
					}
				}
			}
			addPictureFolder(p_transaction, p_file, p_metadata, p_flags);
		}

		private void addPictureFolder(pRunnable_Add p_transaction, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags) {
			if (!canAddType("pictures.medias", p_flags)) {
				return;
			}
			final boolean i_info = pStaticTraceImpl.isInfoEnabled();
			// Book media are added with playlist files disabled, whatever the caller's flags
			// allow.
			final pFlags_AddFiles i_flags_noplaylist = pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES(p_flags);
			final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
			// Holding the library's monitor keeps the duplicate check and the list mutations
			// together, relative to other code that locks the library.
			synchronized (pMediaLibrary.this) {
				final pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("pictures.medias");
				final pMediaDocumentList i_list_books_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("books.medias");
				// On re-import, every path variant is removed from both lists first, and execution
				// then falls through so the folder is added again.
				if ((p_flags != null) && p_flags.reImportFiles()) {
					for (final File i_file : i_files) {
						if (i_list_pictures_medias.indexOf(i_file) != null) {
							i_list_pictures_medias.remove(p_transaction, i_file);
						}
						if (i_list_books_medias.indexOf(i_file) != null) {
							i_list_books_medias.remove(p_transaction, i_file);
						}
					}
				} else {
					if (i_info) {
						pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library...");
					}
					String i_id = null;
					// Otherwise the first match in either list, under any path variant, stops the
					// search, and any match means the folder is not imported again.
					for (final File i_file : i_files) {
						i_id = i_list_pictures_medias.indexOf(i_file);
						if (i_id != null) {
							break;
						}
						i_id = i_list_books_medias.indexOf(i_file);
						if (i_id != null) {
							break;
						}
					}
					if (i_info) {
						pStaticTraceImpl.info("MediaLibrary", "Searching '", p_file.getName(), "' file in library... Done.");
					}
					if (i_id != null) {
						if (i_info) {
							pStaticTraceImpl.info("MediaLibrary", "Do not re-import '", p_file.getName(), "' file into library.");
						}
						return;
					}
				}
				final String i_type = p_transaction.prepareStringMetaData(p_file, "metadata.type", p_metadata);
				// The folder continues only if its type is a picture-folder type or a book-media
				// type, or if the picture filter accepts it. For example, a folder with another
				// type and no pictures is logged and skipped.
				if (!pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForPictureFolders()) && !pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias()) && !pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file)) {
					if (i_info) {
						pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: ", i_type);
					}
					return;
				}
				// A folder that fails the picture filter is still added when empty-folder import
				// is flagged. Otherwise it is only logged as empty.
				if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file) || p_flags.m_flag_import_empty_folders) {
					if (pString.equalsIgnoreCase(i_type, pMediaLibraryConstants.getTypesForBookMedias())) {
						addFileImpl(p_transaction, p_file, p_metadata, i_flags_noplaylist);
					} else {
						if (i_info) {
							pStaticTraceImpl.info("MediaLibrary", "Adding '", p_file.getName(), "' file into library... Type: Picture Folder");
						}
						// The new document is cast to pPictures_PictureFolder to read its
						// hierarchy name. An empty name leaves it ungrouped.
						final pMediaDocument i_doc = i_list_pictures_medias.add(p_transaction, p_file, null, 0, p_metadata, "Picture Folder");
						final String i_path = ((pPictures_PictureFolder) i_doc).getHierarchyName();
						if (i_path.length() > 0) {
							final String i_name = p_file.getName();
							// With hierarchy "Trips" and folder "Rome", the first key is
							// "Trips\Rome". If no group has that key, a group keyed "Trips" is
							// recycled, or else created for the parent folder and cached in the
							// transaction.
							pGroupKey i_key = new pGroupKey(pMediaLibrary.this, pStringUtil.concat(i_path, "\\", i_name), "");
							// The sort name always comes from the full key, even when the document
							// lands in the fallback group.
							final String i_sort_name = i_key.getName();
							pMediaDocumentGroup i_group = pMediaLibrary.this.m_pictures_groups.get(i_key);
							if (i_group != null) {
								p_transaction.cacheNewPictureGroup(i_group);
								pMediaLibrary.this.m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
							} else {
								i_key = new pGroupKey(pMediaLibrary.this, i_path, "");
								i_group = pMediaLibrary.this.m_pictures_groups.getRecycled(i_key, p_file.getParentFile(), i_doc);
								if (i_group == null) {
									i_group = pMediaLibrary.this.m_pictures_groups.add(pMediaLibrary.this.m_pictures_groups.newGroup(i_key, null), p_file.getParentFile(), false);
									p_transaction.cacheNewPictureGroup(i_group);
								}
								pMediaLibrary.this.m_handler_update.moveToGroupImpl(p_transaction, i_doc, i_group);
							}
							// A library sort title is written only when no metadata sort title is
							// stored for the document.
							final String i_title_sort = i_doc.getParent().getProperty(i_doc.getID(), "metadata.title.sort");
							if (!pString.isValid(i_title_sort)) {
								i_doc.setProperty("metadata.library.title.sort", i_sort_name);
							}
							removeEmptyPictureFolder(p_transaction, p_file.getParentFile());
							if (i_info) {
								pStaticTraceImpl.info("MediaLibrary", "Moving '", i_name, "' file into Picture Folder group: ", i_group.getName());
							}
						}
						if ((p_flags != null) && p_flags.optimizePictureFolders()) {
							// mkdirs returns false when "=Thumbs" already exists, so optimization
							// runs only the first time. Failures are logged as warnings and do not
							// stop the import.
							if (new File(p_file, "=Thumbs").mkdirs()) {
								try {
									pPictures_PictureFolder.optimize(p_file, p_flags.optimizeScalePictureFolders(), true);
								} catch (final Throwable ex) {
									if (pStaticTraceImpl.isWarningEnabled()) {
										pStaticTraceImpl.warn("MediaLibrary", "Failed to optimize Picture Folder: ", p_file.getAbsolutePath(), ": ", ex.getMessage());
									}
								}
							}
						}
					}
				} else {
					if (i_info) {
						pStaticTraceImpl.info("MediaLibrary", "Not Adding '", p_file.getName(), "' file into library... Folder is empty...");
					}
				}
			}
		}

		/**
		 * Once a child has become a picture folder, the parent keeps its own pictures entry only
		 * if it still passes the picture filter. Otherwise every path variant of the parent is
		 * removed from the pictures list. The only call shown is made while the library monitor is
		 * held.
		 */
		private void removeEmptyPictureFolder(pRunnable_Add p_transaction, File p_file) {
			if (pMediaUtil.FILTER_PICTURE_FOLDER.accept(p_file)) {
				return;
			}
			final File[] i_files = pFileUtil.extrapolateFileDrive(p_file);
			final pMediaDocumentList i_list_pictures_medias = (pMediaDocumentList) pMediaLibrary.this.m_data_lists.get("pictures.medias");
			for (final File i_file : i_files) {
				if (i_list_pictures_medias.indexOf(i_file) != null) {
					i_list_pictures_medias.remove(p_transaction, i_file);
				}
			}
		}
	}
}
