/*
 * Declares a media library as a folder-backed framework object that also takes part in backup,
 * default images, simple access control and last-modified tracking. It nests the contract for
 * items held in a library and a list type for groups of document groups. Items link back to their
 * library and a parent and carry key-value data.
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
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Any library item must report its owning library, its parent and a list ID, which is declared
     * apart from the ID it gets from pHasID.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,  pHasName, pHasSimpleAccessControl, pHasID {
        
        public pMediaLibrary getMediaLibrary();
        
        public boolean userCanRemove();
        public boolean userCanRename();
        public boolean userCanSetMetadata();
        public boolean userCanPlay();
        
        
        public String getListID();

        @Override
        public File getDefaultThumbnailFile();

        public Object getParent();
                
        public void notityUpdatedInParentList();
        /**
         * The key is read as a CharSequence here but written as a String in putValue, so String
         * keys suit both.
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
     * Holds pMediaDocumentGroup entries and is itself a library item, comparable only with its own
     * kind.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object, pHasLastModified, pHasName {
        
    }
    
}
