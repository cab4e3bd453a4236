/*
 * Declares a media library as a framework folder object that also supports backup, images, simple
 * access control and last-modified tracking, and nests the contract its members share plus one
 * member kind, a document list.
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
	 * Common contract of every object held in a pMediaLibrary.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
	        pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();

		/**
		 * One check per action, so an object can allow one action and refuse another.
		 */
		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanSetMetadata();

		public boolean userCanPlay();

		public String getListID();

		@Override
		public File getDefaultThumbnailFile();

		/**
		 * Typed as Object, so the parent need not be a library.
		 */
		public Object getParent();

		public void notityUpdatedInParentList();

		/**
		 * Keys are read as CharSequence but written as String.
		 */
		public Object getValue(CharSequence key);

		public Object putValue(String key, Object value);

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
	 * A list of pMediaDocument entries that also meets the member contract, so it can sit in a
	 * library.
	 */
	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID,
	        pMediaLibrary_Object, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose {

		/**
		 * Declares no members, so all behaviour comes from the provider base bound to this group
		 * type.
		 */
		public static class DEFAULT_PROVIDER_STRING_LIST extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup> {

		}
	}
}
