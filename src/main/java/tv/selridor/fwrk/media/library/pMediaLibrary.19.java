package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	private class pHandler_SetMetadata {

		/**
		 * Being non-static, each runnable needs an enclosing handler instance, which itself needs
		 * an enclosing library.
		 */
		protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary {

		}

	}
}
