/*
 * Declares the media library as a framework folder object that also takes on the backup,
 * object-image, simple access control and last-modified contracts, with a private handler nesting
 * a runnable.
 */
package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;

@SuppressWarnings({ "unused" })
public class pMediaLibrary 
	extends pFrameworkObject_Folder
	implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	// Being a non-static inner class, each handler instance is bound to an enclosing pMediaLibrary
	// instance.
	private class pHandler_SetMetadata {
		/**
		 * Declares no members of its own, so its behaviour comes entirely from
		 * pRunnable_MediaLibrary.
		 */
		protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {
		}

		public pHandler_SetMetadata() {
		}
	}
}
