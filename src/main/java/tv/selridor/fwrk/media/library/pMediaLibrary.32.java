/*
 * Declares a media library built on a framework folder object, plus the contract its entries
 * follow: each entry reports its owning library, per-action user permissions, a list identifier, a
 * parent, keyed values and default image files. A document group is a simple Swing list of media
 * documents that is itself an entry.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Entries combine renaming, change notification, naming, access control and an ID with the
	 * image-file lookups that the library itself also offers.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();
		public boolean userCanRemove();
		public boolean userCanRename();
		public boolean userCanSetMetadata();
		public boolean userCanPlay();
		public String getListID();
		@Override
		public abstract File getDefaultThumbnailFile();
		public Object getParent();
		public void notityUpdatedInParentList();
		/**
		 * Lookups accept any CharSequence as key, while putValue requires a String.
		 */
		public Object getValue(CharSequence key);
		public Object putValue(String key, Object value);
		@Override
		public abstract void updated();
		@Override
		public abstract File getDefaultBackdropFile();
		@Override
		public abstract File getDefaultImageFile();
		@Override
		public abstract File getDefaultPosterFile();
		@Override
		public abstract File getDefaultScreenshotFile();
		@Override
		public abstract File getDefaultBannerFile();
		@Override
		public abstract File[] getDefaultImageFiles();
		public String getType();
	}

	/**
	 * Being Comparable<Object>, its compareTo receives any Object, so it must cope with arguments
	 * that are not groups.
	 */
	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose {

	}
}
