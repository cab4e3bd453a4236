/*
 * Declares pMediaLibrary as a pFrameworkObject_Folder with backup, object-image, access-control
 * and last-modified interfaces, plus a nested handler holding a bodiless runnable subclass.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	private class pHandler_FindMetadata {
		public pHandler_FindMetadata() {
		}
		/**
		 * Being a non-static inner class, each instance needs an enclosing pHandler_FindMetadata,
		 * which itself needs a pMediaLibrary.
		 */
		protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {
		}
	}
}
