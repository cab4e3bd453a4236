package tv.selridor.fwrk.media.library;
import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

/**
 * Represents a media library.
 *
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {
    /**
     * An object belonging to a media library.
     *
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
            pHasName, pHasSimpleAccessControl, pHasID {

        /**
         * @return The media library of this document.
         */
        pMediaLibrary getMediaLibrary();

        /**
         * @return {@code true} if the current user can remove the document, {@code false} otherwise.
         */
        boolean userCanRemove();

        /**
         * @return {@code true} if the current user can rename the document, {@code false} otherwise.
         */
        boolean userCanRename();

        /**
         * @return {@code true} if the current user can set the metadata of the document, {@code false} otherwise.
         */
        boolean userCanSetMetadata();

        /**
         * @return {@code true} if the current user can play the document, {@code false} otherwise.
         */
        boolean userCanPlay();

        /**
         * @return The ID of the list of the document.
         */
        String getListID();

        @Override
        File getDefaultThumbnailFile();

        /**
         * Typed as Object, so callers must check and cast the result themselves.
         */
        Object getParent();

        void notityUpdatedInParentList();

        /**
         * Gets a value of this document.
         *
         * @param key
         * @return
         */
        Object getValue(CharSequence key);

        /**
         * Puts a value in this document.
         *
         * @param key
         * @param value
         * @return
         */
        Object putValue(String key, Object value);

        /**
         * The compiler checks that a superinterface declares updated(). Declared abstract here, it
         * must be implemented even if an inherited default exists.
         */
        @Override
        void updated();

        /**
         * The image accessors below are redeclared the same way. Removing one could let an
         * inherited default body apply to implementers.
         */
        @Override
        File getDefaultBackdropFile();

        @Override
        File getDefaultImageFile();

        @Override
        File getDefaultPosterFile();

        @Override
        File getDefaultScreenshotFile();

        @Override
        File getDefaultBannerFile();

        /**
         * Callers receive an array and must handle any length it has.
         */
        @Override
        File[] getDefaultImageFiles();

        /**
         * @return an ID representing the type of the document.
         */
        String getType();
    }

    /**
     * A document for a media library.
     *
     */
    public static class pMediaDocument extends pFileDocument
            implements pMediaLibrary_Object, pCloneable, pCloned, pHasMetadata, pHasLastModified, pHasAddedDate,
            pHasSequencingID {
    }
}
