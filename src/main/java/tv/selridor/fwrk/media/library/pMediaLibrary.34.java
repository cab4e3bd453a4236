/*
 * Declares the media library, a folder-based framework object that also takes part in backup,
 * image lookup, simple access control and last-modified tracking. Its nested interface sets the
 * contract that library entries expose, and the nested group class is a simple Swing list of media
 * documents that is itself such an entry.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {
	/**
	 * Entries report their owning library and parent, answer per-action user permissions, and name
	 * default image files for roles such as poster, banner or backdrop.
	 */
	public static interface pMediaLibrary_Object extends pCanRename,
			pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName,
			pHasSimpleAccessControl, pHasID {

		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanSetMetadata();

		public boolean userCanPlay();

		public String getListID();

		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		/**
		 * Metadata is read with any CharSequence key but written only with a String key.
		 */
		public Object getValue(CharSequence key);

		public Object putValue(String key, Object metadata);

		public void updated();

		public File getDefaultBackdropFile();

		public File getDefaultImageFile();

		public File getDefaultPosterFile();

		public File getDefaultScreenshotFile();

		public File getDefaultBannerFile();

		public File[] getDefaultImageFiles();

		public String getType();

	}

	/**
	 * Because it is both a document list and a library object, a group can be named, renamed and
	 * disposed like other entries; Comparable<Object> lets it compare against any object type.
	 */
	public static class pMediaDocumentGroup extends
			pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID,
			pMediaLibrary_Object, Comparable<Object>, pHasLastModified,
			pHasName,pObject.pCanDispose {

		/**
		 * Default provider of groups, built on the string-based provider base in the media
		 * utilities, with its type fixed to this group class.
		 */
		public static class DEFAULT_PROVIDER extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup>{

		}
	}

}
