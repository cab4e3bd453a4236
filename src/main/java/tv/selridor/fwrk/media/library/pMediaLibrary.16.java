/*
 * Manages a media library kept in a folder: it stores images for library objects, applies metadata
 * changes and renames files on disk. Setting an image resolves the object's image file for the
 * type, replaces it (or deletes it when no image is given), compresses it and builds thumbnail
 * folders. It then records the original URI in metadata and, for most types, copies the image to
 * child objects. Metadata and rename work is wrapped in runnables that save the library and fire a
 * "notify.status" property change when they finish. Renames go through the shared remove and
 * add-files handlers, so the old entries leave the library and the renamed file is added back.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Thread handler that runs the library's background runnables; it gets this library at
	 * construction.
	 */
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
	private pHandler_Remove m_handler_remove = new pHandler_Remove();
	
	/**
	 * Contract for anything held in the library (documents and groups), combining rename,
	 * change-support, image, name, access-control and ID behaviour with per-user permission checks
	 * and default image file locations.
	 */
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();
		public boolean userCanRemove();
		public boolean userCanRename();
		public boolean userCanSetMetadata();
		public boolean userCanPlay();
		public String getListID();
		public File getDefaultThumbnailFile();
		public Object getParent();
		public void notityUpdatedInParentList();
		public Object getValue(CharSequence p_key);
		public Object putValue(String p_key, Object p_value);
		public void updated();
		public File getDefaultBackdropFile();
		public File getDefaultImageFile();
		public File getDefaultPosterFile();
		public File getDefaultScreenshotFile();
		public File getDefaultBannerFile();
		public File[] getDefaultImageFiles();
		public String getType();
	}
	
	private class pHandler_SetImage {
		
		public pHandler_SetImage(){
			super();
		}
		
		/**
		 * Convenience form that reads the children-images setting from the user properties and
		 * always allows the metadata change.
		 */
		public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final pImageURIDocument p_image_doc, final String p_uri_org) {
			return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
		}
		
		public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final pImageURIDocument p_image_doc, final String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {
			
			// Kept only for the trace message; the download works from the document itself.
			final String i_uri = p_image_doc != null ? p_image_doc.getURI().toString() : null;
			
			String i_v = null;
			if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Change ",p_type.getName()," for: ",p_object.toString(),": ",pExceptionUtil.safe(i_uri));
			
			// A null result means the download or delete failed, so neither metadata nor children
			// are touched.
			if((i_v = downloadImage(p_type, p_object, p_image_doc)) != null){
				// The original URI, not the local file, is stored under the type's URI metadata
				// key; types with no such key skip this step.
				if(p_change_metadata && p_type.getMNAME_URIS() != null) pMediaLibrary.this.changeMetadata(p_username, p_object, Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org), null, false, false);
				// banners and artworks are not copied to children
				if(p_image_doc != null && p_save_to_children_files) switch(p_type){
				case BANNER:
				case ARTWORK:
					 break;
				default:
					pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
					break;
				}
				return i_v;
			}else{
				return null;
			}
		}
		
		public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final File p_image_doc, final String p_uri_org) {
			return setImage(p_type, p_username, p_object, p_image_doc, p_uri_org, pMediaLibraryConstants.PROP_LIBRARY_SAVE_CHILDREN_IMAGES_ENABLED.getBoolean(getUserProperties()), true);
		}
		
		/**
		 * Same flow as the URI-document variant, but the original URI is written to metadata only
		 * when it is a "data:" URI.
		 */
		public String setImage(final IMAGE_TYPE p_type, final String p_username, final pMediaLibrary_Object p_object, final File p_image_doc, final String p_uri_org, boolean p_save_to_children_files, boolean p_change_metadata) {

			String i_v = null;
			if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary","Change ",p_type.getName()," for: ",p_object.toString(),": ",(p_image_doc != null ? p_image_doc.getAbsolutePath() : "null"));
			
			if((i_v = downloadImage(p_type, p_object, p_image_doc)) != null){
				if(p_uri_org != null && p_uri_org.startsWith("data:") && p_change_metadata && p_type.getMNAME_URIS() != null) pMediaLibrary.this.changeMetadata(p_username, p_object, Collections.singletonMap(p_type.getMNAME_URIS(), (Object)p_uri_org), null, false, false);
				// banners and artworks are not copied to children
				if(p_image_doc != null && p_save_to_children_files) switch(p_type){
				case BANNER:
				case ARTWORK:
					 break;
				default:
					pHandler_ObjectImages.copyImageToChildren(p_type, p_object);
					break;
				}
				return i_v;
			}else{
				return null;
			}
		}
		
		/**
		 * Options passed to the desktop download: the image is checked, the target is re-dated but
		 * not renamed, the location is not used, and a backup file for the target is supplied.
		 */
		private Map<String,Object> getDownloadImageOptions(final File p_file) {
			final HashMap<String, Object> i_options = new HashMap<String,Object>(6);
			i_options.put("backup.file", getBackupFile(p_file));
			i_options.put(pDesktop.DOWNLOAD_OPTION_CHECK_IMAGE.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_REDATE_TARGET.getName(), true);
			i_options.put(pDesktop.DOWNLOAD_OPTION_RENAME_TARGET.getName(), false);
			i_options.put("user.properties", getUserProperties());
			i_options.put(pDesktop.DOWNLOAD_OPTION_USE_LOCATION.getName(), false);
			return i_options;
		}
		
		/**
		 * Any throwable from the delete is logged and reported as false, so callers treat it like
		 * a failed download.
		 */
		private boolean deleteImage(File p_target) {
			try {
				return delete(p_target, false, false);
			} catch (Throwable ex) {
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to delete file: ",p_target.getAbsolutePath(),ex);
				return false;
			}
		}
		
		// the version is the file's last modification time
		private String updateVersion(IMAGE_TYPE p_type, pMediaLibrary_ObjectImages p_artist, File p_file) {
			String i_v;
			// For a file that does not exist, lastModified gives 0, so the version would be "0".
			i_v = pString.toString(p_file.lastModified());
			return i_v;
		}
		
		/**
		 * Works out the target from the type and object, then deletes it for a null document or
		 * downloads into it otherwise; returns the version string on success and null on failure.
		 */
		public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final pImageURIDocument p_img_doc) {
			File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
			boolean i_result = false;
			if(p_img_doc == null){
				i_result = deleteImage(i_target);
			}else{
				try {
					// The download may return a different file than the one asked for, so the
					// returned file replaces the target and is the one versioned and resized.
					i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
				} catch (Exception ex) {
					// Download exceptions are logged and end as a null return.
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to download image",ex);
				}
			}
			if(i_result){
				final String i_v = updateVersion(p_type, p_artist, i_target);
				// Resizing is skipped after a deletion because there is no new image to process.
				if(p_img_doc != null) resize(p_type, i_target);
				return i_v;
			}else{
				return null;
			}
		}
		
		/**
		 * Same as the document variant, but the source is given as a URI string.
		 */
		public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final String p_img_uri) {
			File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
			boolean i_result = false;
			if(p_img_uri == null){
				i_result = deleteImage(i_target);
			}else{
				try {
					i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_uri, i_target, getDownloadImageOptions(i_target))) != null;
				} catch (Exception ex) {
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to download image",ex);
				}
			}
			if(i_result){
				final String i_v = updateVersion(p_type, p_artist, i_target);
				if(p_img_uri != null) resize(p_type, i_target);
				return i_v;
			}else{
				return null;
			}
		}
		
		/**
		 * Unlike the other two variants, exceptions thrown by the desktop download are not caught
		 * here and reach the caller.
		 */
		public String downloadImage(final IMAGE_TYPE p_type, final pMediaLibrary_ObjectImages p_artist, final File p_img_doc) {
			File i_target = pMediaLibrary.getSourceFile(p_type, p_artist);
			boolean i_result = false;
			if(p_img_doc == null){
				i_result = deleteImage(i_target);
			}else{
				i_result = (i_target = pDesktop.getDefaultInstance().downloadImage(p_artist, p_img_doc, i_target, getDownloadImageOptions(i_target))) != null;
			}
			if(i_result){
				final String i_v = updateVersion(p_type, p_artist, i_target);
				if(p_img_doc != null) resize(p_type, i_target);
				return i_v;
			}else{
				return null;
			}
		}
		
		/**
		 * Every image is first compressed in place (source and destination are the same file);
		 * only backdrops and posters then get thumbnail handling.
		 */
		private void resize(IMAGE_TYPE p_type, final File p_file) {
			pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file, p_file));
			switch(p_type){
			case BACKDROP:
				resize(p_file, true);
				break;
			case POSTER:
				resize(p_file, false);
				break;
			default:
				break;	
			}
		}
		
		private void resize(final File p_file, final boolean p_scale) {
			// A missing file is ignored rather than reported.
			if(!p_file.exists()) return;
			// For a folder, only direct children that are regular files without an extension are
			// processed. Subfolders are not visited, since their names are treated as having no
			// extension but they fail the isFile check.
			if(p_file.isDirectory()){
				final File[] i_files = p_file.listFiles();
				if(i_files != null) for(File i_file : i_files){
					if(pFilenameUtil.getExtension(i_file.getName()) == null && i_file.isFile()) resize(i_file, p_scale);
				}
				return;
			}
			if(p_scale){
				// Backdrops get one thumbnail folder for each configured scaling size, beside the
				// image.
				for(pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES){
					(new File(p_file.getParentFile(), i_size.getThumbFolderName())).mkdirs();
				}
			}else{
				// Posters get a single "=Thumbs" folder beside the image.
				if(!p_file.isDirectory()) (new File(p_file.getParentFile(), "=Thumbs")).mkdirs();
			}
			try {
				// Failures while creating the scaled files are logged and not propagated, so the
				// image itself stays set.
				tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(p_file);
			} catch (Throwable ex) {
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to create scaled files for: ",p_file.getAbsolutePath(),ex);
			}
		}
	}
	
	private class pHandler_SetMetadata {
		/**
		 * Carries its arguments in the data array, in the order target, values, rename file,
		 * replace flag, add-values flag, and unpacks them by position in run.
		 */
		protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary {
			public pRunnable_SetMetadata(String p_username, Object m_target, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
				super(p_username, m_target, new Object[]{m_target, p_values, p_rename, p_replace, p_addvalues});
				// The title, built from the target's string form, labels the task.
				setTitle("Change metadata for ".concat(m_target.toString()));
			}
			 
			public void run() {
				try {
					Object i_doc = getData()[0];
					final Map<String,Object> p_values = (Map<String,Object>) getData()[1];
					final File p_rename = (File) getData()[2];
					final boolean p_replace = (Boolean) getData(3);
					final boolean p_addvalues = (Boolean) getData()[4];
					
					// A null target skips the change but the library is still saved and success is
					// still reported.
					if(i_doc != null){
						// The handling is chosen by the runtime type: documents accept the rename
						// file and replace flag, groups and groups of groups only take values and
						// the add-values flag.
						if(i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument) i_doc, p_values, p_rename, p_replace, p_addvalues); 
						if(i_doc instanceof pMediaDocumentGroup) changeMetadataImpl(this, (pMediaDocumentGroup) i_doc, p_values, p_addvalues);
						if(i_doc instanceof pMediaDocumentGroupGroup) changeMetadataImpl(this, (pMediaDocumentGroupGroup) i_doc, p_values, p_addvalues);
					}
					
					// Saving after the change persists it; the completed status fires only if both
					// the change and the save did not throw.
					pMediaLibrary.this.save();
					
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (Throwable ex) {
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to set metadata...",ex);
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
		}
	}
	
	private class pHandler_Rename {
		private class pRunnable_Rename extends pRunnable_MediaLibrary {

			public pRunnable_Rename(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
				// No username is passed, and the data array holds group, old file, new file and
				// replace flag in that order.
				super(null, p_group, new Object[]{p_group, p_old, p_new, p_replace});
				setTitle(pStringUtil.concat("Rename ", p_old.getAbsolutePath(), " into ", p_new.getName()));
			}

			public void run() {
				try {
					final pMediaDocumentGroup p_group = (pMediaDocumentGroup) getData()[0];
					final File p_old = (File) getData()[1];
					final File p_new = (File) getData()[2];
					final boolean p_replace = (Boolean) getData(3);
					final pRunnable_Rename i_runnable = this;
					
					// The library is saved only when the rename succeeded, but the completed
					// status is fired either way unless something threw.
					if(pHandler_Rename.this.renameImpl(i_runnable, p_group, p_old, p_new, p_replace)) pMediaLibrary.this.save();
					
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (Throwable ex) {
					if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to rename file...",ex);
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
			
		}
		
		/**
		 * Runs the rename in the background and returns the future task for it.
		 */
		public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, final File p_old, final File p_new, final boolean p_replace){
			final pRunnable_Rename i_runnable = new pRunnable_Rename(p_group, p_old, p_new, p_replace);
			return m_handler_threads.start(i_runnable, 3);
		}
		
		public boolean canRenameFile(final pMediaDocument p_doc, File p_rename, final boolean p_replace) {
			// Only a document with a resolved file can be renamed; otherwise the answer is false.
			File i_file = p_doc.getResolvedFile();
			if(i_file != null){
				return canRenameFile(i_file, p_rename, p_replace);
			}
			return false;
		}
		
		/**
		 * The group's file is resolved first and must exist on disk before the rename check is
		 * made.
		 */
		public boolean canRenameFile(final pMediaDocumentGroup p_group, File p_rename, final boolean p_replace) {
			File i_file = p_group.getFile();
			if(i_file == null) return false;
			i_file = pFileUtil.resolveFile(i_file);
			if(i_file.exists()){
				return canRenameFile(i_file, p_rename, p_replace);
			}else{
				return false;
			}
		}
		
		public boolean canRenameFile(final File i_file, File p_rename, final boolean p_replace) {
			// A relative target keeps only its name and is placed in the source's folder, e.g.
			// source /media/a.mkv and target "b.mkv" gives /media/b.mkv.
			if(!p_rename.isAbsolute()) p_rename = new File(i_file.getParentFile(),p_rename.getName());
			// Renaming to the same file is allowed; a different existing target is refused unless
			// replacing is allowed.
			if(!i_file.equals(p_rename) && p_rename.exists() && !p_replace){
				if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Target file already exists: ",p_rename.getAbsolutePath());
				return false;
			}
			return true;
		}
		
		private boolean renameImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocumentGroup p_group, File i_file, File p_rename, final boolean p_replace) {
			// Resolves a relative target against the source's folder, the same way the check does.
			if(!p_rename.isAbsolute()) p_rename = new File(i_file.getParentFile(),p_rename.getName());
			final String i_old_path = i_file.getAbsolutePath();
			final String i_new_path = p_rename.getAbsolutePath();
			
			// A rename onto the same path is rejected as a no-op before any disk work.
			if(p_rename.equals(i_file) && i_file.getAbsolutePath().equals(i_new_path)){
				if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Target file is same as document: ",i_new_path);
				return false;
			}
			if(!canRenameFile(i_file, p_rename, p_replace)) return false;
			
			final String i_context = pStringUtil.concat("Renaming file '",i_old_path,"' into '",i_new_path,"'...");
			if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary",i_context);
			try {
				// The file list is taken before the rename, because afterwards the old paths no
				// longer exist and their library entries could not be found.
				List<File> i_ofiles = tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().getFiles(i_file,true);
				// Creates the folder the target will live in, so a rename into a new folder can
				// succeed.
				pUnix.createFileFolder(p_rename);
				if(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().rename(i_file,p_rename,true,false)){
					// Drops the entries for the old paths from the library.
					m_handler_remove.removeImpl(p_runnable, i_ofiles, false, false, true);
					// A group left with no members after removal is removed too.
					if(p_group != null && p_group.size() == 0) m_handler_remove.removeImpl(p_runnable, p_group, false, false, true);
					if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibrary",i_context," Done.");
					// The renamed file is added back as a new entry, leaving out playlist files.
					final pRunnable_Add i_transaction = new pRunnable_Add(p_rename, null);
					m_handler_addfiles.addFile(i_transaction, p_rename, null, pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
					
					// The add's actions are copied onto the calling runnable so they are reported
					// as part of the rename task.
					if (p_runnable != null) {
						for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
							p_runnable.addAction(i_action);
					}
					return true;
				}else{
					// A rename that returns false is recorded as an error without an exception and
					// ends with a false result.
					getErrorEventHandler().addError(null, i_context, null);
					if(pStaticTraceImpl.isWarningEnabled()) pStaticTraceImpl.warn("MediaLibrary","Failed to rename file '",i_old_path,"' into '",i_new_path,"'");
				}
			} catch (Throwable ex) {
				// Exceptions are recorded with the rename context and also give a false result, so
				// callers skip the save.
				getErrorEventHandler().addError(ex, i_context, null);
				if(pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("MediaLibrary","Failed to rename file '",i_old_path,"' into '",i_new_path,"'",ex);
			}
			return false;
		}
	}
	
}
