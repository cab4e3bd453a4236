/*
 * Represents a media library folder backed by a simple DB, with picture groups and handlers for
 * threads, file adding and updates. Background work runs as future tasks whose JSON status carries
 * the task ID, and whose actions and values are read from the wrapped runnable. pRunnable_Add
 * takes a File, a File array or a List of files and passes each one to the add-files handler.
 * Then, while holding the library's monitor, it folds each new one-document picture group into its
 * parent group, saves, and fires a status change. pMediaLibrary_ObjectList keeps per-ID properties
 * in a DB table named by its type. It builds artwork paths under the library folder from numeric
 * IDs, grouped into folders by thousands.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.db.pSimpleDB;
import tv.selridor.fwrk.db.pSimpleDBException;
import tv.selridor.fwrk.db.pSimpleDBTable;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {
	/**
	 * Picture groups looked up by pGroupKey; pRunnable_Add reads and removes entries here only
	 * while holding the library's monitor.
	 */
	protected pMediaDocumentGroupList m_pictures_groups;
	/**
	 * Built with this library; execute() on an add runnable goes through it to get a tracking
	 * future task.
	 */
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
	/**
	 * Must be set before any pMediaLibrary_ObjectList is built, because its constructor reads a
	 * table from here; if that read throws, the list is left without storage.
	 */
	private pSimpleDB m_data_db;
	/**
	 * Package-visible so pRunnable_Add can call moveToGroupImpl when folding single-document
	 * groups.
	 */
	pHandler_Update m_handler_update = new pHandler_Update();

	public static class pFutureTask_WithJSONStatus extends pFutureTask<Boolean> {
		private String m_status_json;

		public pFutureTask_WithJSONStatus(pSwingUtil.pRunnable p_runnable, Boolean p_value) {
			super(p_runnable, p_value);
			// Built once from the task ID, e.g. {"async":true,"statusid":"<id>"}, so the text
			// stays fixed for the task's life.
			m_status_json = pStringUtil.concat("{\"async\":true,\"statusid\":\"", getID(), "\"}");
		}

		/**
		 * Only a Throwable in output slot 0 counts as failure; null or any other value reports
		 * success, including before the runnable has produced output.
		 */
		public boolean succeeded() {
			Object i_output = ((pSwingUtil.pRunnable) getRunnable()).getOutputData(0);
			if (i_output != null) {
				if ((i_output instanceof Throwable)) {
					return false;
				}
			}
			return true;
		}

		public String getStatusJSON() {
			return m_status_json;
		}
	}

	/**
	 * Wraps a pHandler_Threads_Runnable and forwards sequencing ID, title and values to the inner
	 * runnable, returning null where that runnable lacks the interface.
	 */
	public static class pMediaLibrary_FutureTask extends pFutureTask_WithJSONStatus implements pHasSequencingID,
			pHasTitle, pHasValues {
		private pSwingUtil.pRunnable m_data_runnable_root;
		private pMediaDocument m_document;
		private File m_file_old;
		private File m_rename;
		private ArrayList<File> m_files_to_delete;
		private String m_data_taskid;
		private String m_data_seqid;

		/**
		 * One change made by a task: an ACTION_* code plus the affected object; getActions reads a
		 * list of these from the runnable's output.
		 */
		public static class pAction {
			public static final int ACTION_CREATED = 0;
			public static final int ACTION_UPDATED = 1;
			public static final int ACTION_REMOVED = 2;
			private int m_data_action;
			private Object m_data_target;

			{
				// Defaults to ACTION_CREATED, but the only constructor always overwrites it.
				m_data_action = 0;
			}

			public pAction(int p_action, Object p_target) {
				m_data_action = p_action;
				m_data_target = p_target;
			}

			public int getAction() {
				return m_data_action;
			}

			public Object getTarget() {
				return m_data_target;
			}
		}

		public pMediaLibrary_FutureTask(pHandler_Threads.pHandler_Threads_Runnable p_runnable) {
			super(p_runnable, Boolean.valueOf(true));
			m_data_runnable_root = p_runnable.m_runnable;
			if ((m_data_runnable_root instanceof pHasSequencingID)) {
				// Read once here, so a later change to the runnable's sequencing ID is not seen by
				// getSequencingID.
				m_data_seqid = ((pHasSequencingID) m_data_runnable_root).getSequencingID();
			}
			// Taken from the wrapper runnable's "taskid" value, with null passed as the fallback.
			m_data_taskid = pString.valueOf(p_runnable.getValue("taskid"), null);
		}

		public String getSequencingID() {
			return m_data_seqid;
		}

		public String getTitle() {
			return (m_data_runnable_root instanceof pHasTitle) ? ((pHasTitle) m_data_runnable_root).getTitle() : null;
		}

		public Object getValue(CharSequence p_key) {
			return (m_data_runnable_root instanceof pHasValues) ? ((pHasValues) m_data_runnable_root).getValue(p_key)
					: null;
		}

		/**
		 * When the root runnable holds no values, the put is dropped and null is returned.
		 */
		public Object putValue(String p_key, Object p_value) {
			if ((m_data_runnable_root instanceof pHasValues)) {
				return ((pHasValues) m_data_runnable_root).putValue(p_key, p_value);
			}
			return null;
		}

		/**
		 * Output slot 0 is returned only when it is a List; uses the root runnable, so it must be
		 * called before clear() nulls it.
		 */
		public List<pAction> getActions() {
			Object i_out = m_data_runnable_root.getOutputData(0);
			return (i_out instanceof List) ? (List) i_out : null;
		}

		public pMediaLibrary getMediaLibrary() {
			// The library comes from the wrapper runnable, not from the document set by setFiles.
			return ((pHandler_Threads.pHandler_Threads_Runnable) getRunnable()).m_library;
		}

		/**
		 * Records the document and its old and renamed files so getNewDocumentMID can later find
		 * where the document ended up.
		 */
		public void setFiles(pMediaDocument p_document, File i_file_old, File i_rename) {
			m_document = p_document;
			m_file_old = i_file_old;
			m_rename = i_rename;
		}

		/**
		 * Looks up the document at the renamed file, or at the old file when there is no rename.
		 * It returns "listID/ID" when the found document differs by identity, list ID or ID. For
		 * example, a match in list "3" with ID "42" gives "3/42". It returns null when nothing
		 * changed, nothing was found, or setFiles was not called.
		 */
		public String getNewDocumentMID() {
			if ((m_document == null) || (m_file_old == null)) {
				return null;
			}
			pMediaDocument i_new = null;
			if (m_rename != null) {
				i_new = m_document.getMediaLibrary().getMediaDocument(this.m_rename);
			} else {
				i_new = m_document.getMediaLibrary().getMediaDocument(m_file_old);
			}
			if (i_new != null) {
				if (i_new != m_document) {
					return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
				}
				if (!i_new.getListID().equals(m_document.getListID())) {
					return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
				}
				if (!i_new.getID().equals(m_document.getID())) {
					return pStringUtil.concat(i_new.getListID(), "/", i_new.getID());
				}
			}
			return null;
		}

		public void addFileToDelete(File p_file) {
			// Lazy creation and adding happen under the task's monitor, the same one clear()
			// holds.
			synchronized (this) {
				if (m_files_to_delete == null) {
					m_files_to_delete = new ArrayList();
				}
				m_files_to_delete.add(p_file);
			}
		}

		/**
		 * Deletes queued files asynchronously, drops the root runnable, removes the task ID from
		 * the registry and disposes. All of this happens under the monitor, so no file can be
		 * queued halfway through.
		 */
		public void clear() {
			synchronized (this) {
				if (m_files_to_delete != null) {
					int i_len = m_files_to_delete.size();
					for (int i = 0; i < i_len; i++) {
						pFileUtil.asyncDelete((File) m_files_to_delete.get(i));
					}
					m_files_to_delete.clear();
				}
				m_data_runnable_root = null;
				pFutureTask.removeTask(getID());
				dispose();
			}
		}

		public String getTaskID() {
			return m_data_taskid;
		}
	}

	public class pRunnable_Add extends pMediaLibrary.pRunnable_MediaLibrary {
		/**
		 * Controls whether image metadata is read, taken from the library config at construction;
		 * cleared after all files are added.
		 */
		private pMetadataConfig m_config = new pMetadataConfig();

		/**
		 * Groups registered through cacheNewPictureGroup while files are added; they are examined
		 * and then emptied at the end of run.
		 */
		private ArrayList<pMediaDocumentGroup> m_new_picture_groups = new ArrayList();

		/**
		 * setFlags turns null back into this default.
		 */
		private pFlags_AddFiles m_flags = pFlags_AddFiles.ADD_PLAYLIST_FILES;
		private String m_data_provider;

		public pRunnable_Add(Object p_data, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
			// The data array holds the payload at index 0 and the metadata at index 1, which is
			// where run reads them.
			super(null, p_data, new Object[] { p_data, p_metadata });
			if (p_data != null) {
				// A list of two files gives a title like "Add a, b"; any other payload uses its
				// toString.
				setTitle(pStringUtil.concat(new Object[] { "Add ", (p_data instanceof List) ? pString.toString((List) p_data, ", ")
						: p_data.toString() }));
			}
			m_config.setReadImageMetadata(pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_READ_IMAGE_METADATA_ENABLED));
		}

		public void setFlags(pFlags_AddFiles p_flags) {
			m_flags = ((p_flags == null) ? pFlags_AddFiles.ADD_PLAYLIST_FILES : p_flags);
		}

		public String getProvider() {
			return m_data_provider;
		}

		public void setProvider(String p_provider) {
			m_data_provider = p_provider;
		}

		public void run() {
			long i_start = System.currentTimeMillis();
			try {
				Object i_obj = getData()[0];
				// Metadata is used only when the second slot is a pReadOnlyMap; anything else
				// becomes null.
				pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata = (getData().length > 1) && ((getData()[1] instanceof pMapUtil.pReadOnlyMap)) ? (pMapUtil.pReadOnlyMap) getData()[1]
						: null;
				// The three payload shapes are tested independently; a single File runs without an
				// abort check.
				if ((i_obj instanceof File)) {
					m_handler_addfiles.addFile(this, (File) i_obj, i_metadata, m_flags);
				}
				if ((i_obj instanceof File[])) {
					File[] files;
					int length = (files = (File[]) i_obj).length;
					for (int i = 0; i < length; i++) {
						File i_file = files[i];
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
						// Abort is checked after each file, so the current file always finishes
						// before the loop stops.
						if (pThread.isAborted(this)) {
							break;
						}
					}
				}
				if ((i_obj instanceof List)) {
					Iterator iterator = ((List) i_obj).iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						// Each element is cast to File; a non-File element throws and ends the run
						// through the outer catch with "Library update failed."
						File i_file = (File) iterator.next();
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
					} while (!pThread.isAborted(this));
				}
				m_config.clear();
				// Locks the library because m_pictures_groups is shared with other code paths.
				synchronized (pMediaLibrary.this) {
					// A new picture group holding a single document is folded into its parent group
					for (pMediaDocumentGroup i_group : m_new_picture_groups) {
						// A group is folded when it holds exactly one document and no child
						// groups, and both its dirname and basename are non-empty. The parent
						// group keyed by the dirname must exist, and the document's name must
						// equal the basename. The document then moves to the parent and the
						// emptied group is removed.
						if ((i_group.size() == 1) && (i_group.getChildren().size() == 0)) {
							String i_parent_name = pMediaLibrary.dirname(i_group.getName());
							String i_doc_name = pMediaLibrary.basename(i_group.getName());
							if ((i_parent_name.length() > 0) && (i_doc_name.length() > 0)) {
								pMediaDocument i_doc = (pMediaDocument) i_group.elementAt(0);
								pGroupKey i_key = new pGroupKey(pMediaLibrary.this, i_parent_name, "");
								pMediaDocumentGroup i_parent = (pMediaDocumentGroup) m_pictures_groups.get(i_key);
								if ((i_parent != null) && (i_doc != null) && (i_doc.getName().equals(i_doc_name))) {
									m_handler_update.moveToGroupImpl(this, i_doc, i_parent);
									m_pictures_groups.remove(this, i_group);
								}
							}
						}
					}
				}
				// Emptied so a later run of this runnable does not re-examine groups it already
				// handled.
				m_new_picture_groups.clear();
				// Saving and the completed status happen only when nothing threw; any Throwable is
				// printed and reported as a failed update instead.
				pMediaLibrary.this.save();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			} catch (Throwable ex) {
				ex.printStackTrace();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
			}
			// The elapsed time is measured and logged whether the run succeeded or failed.
			long i_end = System.currentTimeMillis();
			if (pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info("MediaLibrary", new Object[] { "Library update completed (in ",
						pString.toString(i_end - i_start), "ms)." });
			}
		}

		public pMediaLibrary_FutureTask execute() {
			// Hands this runnable to the thread handler, which returns the future task tracking
			// it.
			return m_handler_threads.start(this, 3);
		}

		public void cacheNewPictureGroup(pMediaDocumentGroup i_group) {
			// Called while files are being added; the list is not synchronized, so it relies on
			// being filled from this runnable's own run.
			m_new_picture_groups.add(i_group);
		}
	}

	/**
	 * Common contract for library objects: access rights, naming, parent lookup, values and the
	 * default artwork files.
	 */
	public abstract interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
			pHasName, pHasSimpleAccessControl, pHasID {
		public abstract pMediaLibrary getMediaLibrary();

		public abstract boolean userCanRemove();

		public abstract boolean userCanRename();

		public abstract boolean userCanSetMetadata();

		public abstract boolean userCanPlay();

		public abstract String getListID();

		public abstract File getDefaultThumbnailFile();

		public abstract Object getParent();

		public abstract void notityUpdatedInParentList();

		public abstract Object getValue(CharSequence p_name);

		public abstract Object putValue(String p_name, Object p_value);

		public abstract void updated();
		
		public abstract File getDefaultBackdropFile();
		public abstract File getDefaultImageFile();
		public abstract File getDefaultPosterFile();
		public abstract File getDefaultScreenshotFile();
		public abstract File getDefaultBannerFile();

		public abstract File[] getDefaultImageFiles();

		public abstract String getType();
	}

	/**
	 * A typed list of library objects whose per-ID properties live in the DB table named by the
	 * type. It also tracks a last-modified time and the IDs of deleted entries.
	 */
	public static abstract class pMediaLibrary_ObjectList extends pChangeSupportHost implements pHasLastModified {
		protected pSimpleDBTable m_medias_storage;
		private long m_date_lastModified = 0L;
		private pMediaLibrary m_library;
		private ArrayList<String> m_deleted_ids;
		private String m_type;

		public pMediaLibrary_ObjectList(String p_type, pMediaLibrary p_library) {
			super(p_type);
			m_type = p_type;
			m_library = p_library;
			try {
				// On any failure the exception is printed, storage stays null, property reads
				// return null, and writes do nothing.
				m_medias_storage = m_library.m_data_db.getTable(p_type);
				m_date_lastModified = m_medias_storage.lastModified();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Only drops the library reference; clear() also drops the storage.
		 */
		public void dispose() {
			m_library = null;
		}

		public abstract Comparator<Object> getListComparator();

		public void clear() {
			m_library = null;
			m_medias_storage = null;
		}

		public String getType() {
			return m_type;
		}

		public pMediaLibrary getMediaLibrary() {
			return m_library;
		}

		public abstract pSimpleList getList();

		public File getDefaultThumbnailFile(pHasID p_doc) {
			return getDefaultThumbnailFile(p_doc.getID());
		}

		/**
		 * Follows the metadata.artwork.id redirect recursively while it names a different ID, then
		 * builds artwork/<type>/<id/1000>/<id>.jpg. For example, "12345" gives
		 * artwork/<type>/12/12345.jpg. A non-numeric ID throws NumberFormatException.
		 */
		public File getDefaultThumbnailFile(String p_id) {
			String i_id = getProperty(p_id, "metadata.artwork.id");
			if ((pString.isValid(i_id)) && (!i_id.equals(p_id))) {
				return getDefaultThumbnailFile(i_id);
			}
			int i_mid = Integer.parseInt(p_id, 10);
			pBaseStringBuilder i_result = new pBaseStringBuilder(32);
			i_result.append("artwork/");
			i_result.append(getType());
			i_result.append('/');
			i_result.append(i_mid / 1000);
			i_result.append('/');
			i_result.append(p_id);
			i_result.append(".jpg");
			// Needs the library, so it fails once dispose() or clear() has nulled it.
			return new pFileUtil.pFile(this.getMediaLibrary().getFolder(), i_result.toString()).setRememberExists(true);
		}

		public void setDefaultThumbnailFile(pHasID p_doc, File p_file) {
			setDefaultThumbnailFile(p_doc.getID(), p_file);
		}

		/**
		 * Only a null file triggers work: the default artwork is released, and shared artwork is
		 * deleted only when no other ID still uses it.
		 */
		public void setDefaultThumbnailFile(String p_id, File p_file) {
			File i_file;
			if (p_file == null) {
				String i_id = getProperty(p_id, "metadata.artwork.id");
				if (pString.isValid(i_id)) {
					String i_artid = "art.".concat(i_id);
					String i_file_absolute_path = getProperty(i_artid, null);
					// If the artwork record is gone, only the stale links are cleared and no file
					// is deleted.
					if (i_file_absolute_path == null) {
						setProperty(i_artid, null, null);
						setProperty(p_id, "metadata.artwork.id", null);
						return;
					} else {
						// The shares property holds a comma-separated list of the IDs using this
						// artwork file.
						String i_shared_propname = pStringUtil.concat("art.(", new File(i_file_absolute_path).getAbsolutePath(), ").shares");
						String i_shares = getProperty(i_shared_propname, null);

						StringBuilder i_builder = new StringBuilder();
						String i_token = null;
						// Carries the tokenizer's state between calls.
						int[] i_data = new int[1];
						while ((i_token = pStringTrimTokenizer.nextToken(i_shares, ',', i_data)) != null) {
							if (!i_token.equals(p_id)) {
								if (i_builder.length() > 0) {
									i_builder.append(',');
								}
								i_builder.append(i_token);
							}
						}
						// If other IDs remain, e.g. shares "5,7" with p_id "5" leaving "7", only
						// the trimmed list is written back and the file is kept.
						if (i_builder.length() >= 1) {
							setProperty(i_shared_propname, null, i_builder.toString());
							return;
						}
						setProperty(i_artid, null, null);
						setProperty(i_shared_propname, null, null);
						setProperty(pStringUtil.concat("art.(", new File(i_file_absolute_path).getAbsolutePath(), ").id"), null, null);
						setProperty(p_id, "metadata.artwork.id", null);
						// The last user is gone, so the artwork ID replaces p_id and the shared
						// file itself is deleted below.
						p_id = i_id;
					}
				}
				i_file = new File(getMediaLibrary().getFolder(), getArtworkFilename(p_id, false));

				getMediaLibrary().delete(i_file, false, false);
			}
		}

		public File getUserThumbnailFile(pHasID p_doc) {
			return getUserThumbnailFile(p_doc.getID());
		}

		/**
		 * The "u" suffix, e.g. artwork/<type>/12/12345u.jpg, keeps the user file apart from the
		 * default one.
		 */
		public File getUserThumbnailFile(String p_id) {
			return new File(getMediaLibrary().getFolder(), getArtworkFilename(p_id, true));
		}

		/**
		 * Same layout as the default thumbnail path but without the redirect lookup; the ID must
		 * parse as a decimal int.
		 */
		private String getArtworkFilename(String p_id, boolean p_user) {
			int i_mid = Integer.parseInt(p_id, 10);
			pBaseStringBuilder i_result = new pBaseStringBuilder(32);
			i_result.append("artwork/");
			i_result.append(getType());
			i_result.append('/');
			i_result.append(i_mid / 1000);
			i_result.append('/');
			i_result.append(p_id);
			if (p_user) {
				i_result.append("u");
			}
			i_result.append(".jpg");
			return i_result.toString();
		}

		public void setUserThumbnailFile(pHasID p_doc, File p_file) {
			setUserThumbnailFile(p_doc, p_doc.getID(), p_file);
		}

		/**
		 * Null deletes an existing user thumbnail. A readable regular file is copied in, with
		 * folders created and the file time stamped. Any other file is ignored, and copy errors
		 * are only logged.
		 */
		public void setUserThumbnailFile(pHasID p_doc, String p_id, File p_file) {
			if (p_file == null) {
				File i_file = getUserThumbnailFile(p_id);
				if ((i_file != null) && (i_file.exists())) {
					getMediaLibrary().delete(i_file, false, false);
				}
			} else if ((p_file != null) && (p_file.exists()) && (p_file.canRead()) && (p_file.isFile())) {
				try {
					File i_artf = getUserThumbnailFile(p_id);
					pUnix.createFileFolder(i_artf);
					pUnix.copyFile(p_file, i_artf);
					i_artf.setLastModified(System.currentTimeMillis());
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", new Object[] { "Error setting user thumbnail (id:", p_id, "): ",
								p_file.getAbsolutePath(), ex });
					}
				}
			}
		}

		/**
		 * A byte[] is written to the default thumbnail path. A URI replaces thumbnail.uris with a
		 * comma-prefixed value. An InputStream is copied and closed if the copy fails. An existing
		 * File is copied and time-stamped. Every other type is ignored.
		 */
		public void updateArkwork(Object p_object, String p_id, Object i_art) {
			try {
				if ((i_art instanceof byte[])) {
					File i_artf = getDefaultThumbnailFile(p_id);
					if (i_artf != null) {
						pUnix.createFileFolder(i_artf);
						pUnix.writeFile((byte[]) i_art, i_artf);
					}
				}
				if ((i_art instanceof URI)) {
					setProperty(p_id, "thumbnail.uris", "," + i_art.toString());
				} else if ((i_art instanceof InputStream)) {
					try {
						File i_artf = getDefaultThumbnailFile(p_id);
						if (i_artf != null) {
							pUnix.createFileFolder(i_artf);
							pUnix.copyFile((InputStream) i_art, i_artf);
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
						try {
							((InputStream) i_art).close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if ((i_art instanceof File)) {
					if (pUnix.testFileExists((File) i_art)) {
						File i_artf = getDefaultThumbnailFile(p_id);
						if (i_artf != null) {
							pUnix.createFileFolder(i_artf);
							pUnix.copyFile((File) i_art, i_artf);
							i_artf.setLastModified(System.currentTimeMillis());
						}
					}
				}
			} catch (Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to update artwork: ", i_art.toString(), ex });
				}
			}
		}

		/**
		 * The list is created lazily and never holds the same ID twice.
		 */
		protected void addDeletedId(String p_id) {
			if (m_deleted_ids == null) {
				m_deleted_ids = new ArrayList(1);
			}
			if (!m_deleted_ids.contains(p_id)) {
				m_deleted_ids.add(p_id);
			}
		}

		protected void removeDeletedId(String p_id) {
			if (m_deleted_ids != null) {
				m_deleted_ids.remove(p_id);
			}
		}

		/**
		 * Returns the shared empty array when nothing has been deleted.
		 */
		protected String[] getDeletedIds() {
			if (m_deleted_ids != null) {
				return (String[]) m_deleted_ids.toArray(pString.STRINGS_EMPTY_ARRAY);
			}
			return pString.STRINGS_EMPTY_ARRAY;
		}

		/**
		 * Returns null when storage is missing or the DB read throws; the error is logged.
		 */
		public String getProperty(String p_id, CharSequence p_name) {
			try {
				if (m_medias_storage == null) {
					return null;
				}
				return m_medias_storage.getProperty(p_id, p_name);
			} catch (pSimpleDBException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to read property from DB: ", p_id, "/", p_name, ex });
				}
			}
			return null;
		}

		/**
		 * With no storage or a DB error this returns null, not p_default.
		 */
		public String getProperty(String p_id, CharSequence p_name, String p_default) {
			try {
				if (m_medias_storage == null) {
					return null;
				}
				return m_medias_storage.getProperty(p_id, p_name, p_default);
			} catch (pSimpleDBException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to read property from DB: ", p_id, "/", p_name, "/", p_default,
							ex });
				}
			}
			return null;
		}

		public void setProperty(String p_id, CharSequence p_name, String p_value) {
			try {
				if (m_medias_storage != null) {
					m_medias_storage.setProperty(p_id, p_name, p_value);
				}
			} catch (pSimpleDBException ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", new Object[] { "Failed to write property from DB: ", p_id, "/", p_name, "/", p_value,
							ex });
				}
			}
		}

		/**
		 * Synchronized so saves of one list do not overlap; a missing storage or a save error is
		 * only logged.
		 */
		public synchronized void save() {
			if (pStaticTraceImpl.isDebugEnabled()) {
				pStaticTraceImpl.debug("MediaLibrary", new Object[] { "Saving ", m_type, "..." });
			}
			try {
				m_medias_storage.save();
			} catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error("MediaLibrary", new Object[] { "Error saving ", m_type, "...", ex });
				}
			}
		}

		/**
		 * Returns null at this level; there is no root group here.
		 */
		public pMediaDocumentGroup getRootGroup() {
			return null;
		}

		public pMediaDocumentGroupGroup getRootGroupGroup() {
			return null;
		}

		public long lastModified() {
			return m_date_lastModified;
		}

		/**
		 * Stamps the current time; lastModified starts from the table's own time until this is
		 * called.
		 */
		public final void updated() {
			m_date_lastModified = System.currentTimeMillis();
		}
	}
}
