/*
 * Declares a media library as a framework folder object that also supports backup, object images,
 * simple access control and last-modified tracking. It defines the contract that library objects
 * must meet, and a list of document groups that is itself such an object.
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
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
        implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Library objects combine renaming, change support, images, naming, access control and IDs,
     * and also report the actions a user may take, their default artwork files and a key-value
     * store.
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
            pHasName, pHasSimpleAccessControl, pHasID {

        public pMediaLibrary getMediaLibrary();

        public boolean userCanRemove();

        public boolean userCanRename();

        public boolean userCanSetMetadata();

        public boolean userCanPlay();

        public String getListID();

        public File getDefaultThumbnailFile();

        public Object getParent();

        public void notityUpdatedInParentList();

        public Object getValue(CharSequence key);

        public Object putValue(String key, Object object);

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
     * A list whose elements are document groups, comparable with other such lists and usable
     * wherever a library object is expected.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup>
            implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object,
            pHasLastModified, pHasName {

        /**
         * Declares no members of its own, so all its behaviour comes from the string provider
         * typed for these lists.
         */
        public static class DEFAULT_PROVIDER_STRING_LIST
                extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroupGroup> {
        }

    }

}
