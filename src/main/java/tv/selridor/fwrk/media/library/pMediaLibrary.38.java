/*
 * Defines the media library as a folder-backed framework object, along with the contract its
 * library items share and pMediaDocumentGroupGroup, a named list of document groups. A group-group
 * keeps its lasting state in its parent list's property store, keyed by its own ID: a
 * comma-separated "content" list of member IDs, an "updated" stamp and "metadata.added". getValue
 * falls back to those parent properties for any name not starting with "tmp.", so flags like the
 * private marker and owners are read from the parent. Default image files are built on first
 * request under the library folder and cached as values. Members are loaded on demand through the
 * library's onCustomLoad the first time getObjectList is called.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Comparator;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.swing.util.pSimpleSwingObject;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Optional counters hook; addElement and removeElement test whether the group-group itself
     * implements it before updating counters.
     */
    public static interface pHasHandler_Counters {

        public pHandler_Counters getHandlerCounters();
    }

    //<editor-fold defaultstate="collapsed" desc=" ======= MEDIA LIB - MEDIA ======= ">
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

        public Object getValue(CharSequence p_name);

        public Object putValue(String p_name, Object p_value);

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
     * A list of pMediaDocumentGroup items identified by a name, stored through its parent
     * pMediaDocumentGroupGroupList.
     */
    public static class pMediaDocumentGroupGroup
            extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object, pHasLastModified, pHasName {

        /**
         * Name given by setName and returned by getName; compareTo orders group-groups by it,
         * ignoring case.
         */
        private String m_key;
        /**
         * Owning list; getAdded, setProperty, getProperty, getListID and the add/remove paths call
         * it without a null check, so it must be set before those are used.
         */
        protected pMediaDocumentGroupGroupList m_parent;
        private pMediaDocumentGroupList m_docs;
        /**
         * -1 marks "not read yet"; getAdded loads it from the parent when it is zero or below.
         */
        private long m_added = -1;

        /**
         * Creates the metadata object on first call and returns the same instance afterwards.
         */
        public pSwingObject getMetaData() {
            if (m_data_metadata == null) {
                m_data_metadata = new pSimpleSwingObject();
            }
            return m_data_metadata;
        }

        @Override
        public void dispose() {

            super.dispose();
        }

        public boolean isPrivate() {
            // Read through getValue, so an unset value falls back to the parent property; defaults
            // to false when absent.
            return pBooleanUtil.convert(getValue("metadata.library.private"), false);
        }

        public String getOwners() {
            return pString.valueOf(getValue("metadata.library.owner"), null);
        }

        public boolean allowsDuplicates() {
            return false;
        }

        public Comparator<Object> getListComparator() {
            return null;
        }

        public Object[] getActions() {
            return null;
        }

        public pMediaDocumentGroupList getChildrenGroup() {
            return m_docs;
        }

        public pMediaLibrary getMediaLibrary() {
            if (m_parent != null) {
                return m_parent.getMediaLibrary();
            }

            return null;
        }

        public boolean userCanRemove() {
            return true;
        }

        public boolean userCanRename() {
            return false;
        }

        public boolean userCanSetMetadata() {
            // Metadata editing is refused only for the group-group named pMediaUtil.UNKNOWN.
            return !(pString.equals(getName(), pMediaUtil.UNKNOWN));
        }

        public boolean userCanPlay() {
            return true;
        }

        public String getName() {
            return m_key;
        }

        public String getDisplayName() {
            return pMediaLibrary.basename(getName());
        }

        /**
         * Under the change-support lock, reads "metadata.added" from the parent once; if the
         * stored value yields zero or less, it is read again on every later call.
         */
        public long getAdded() {
            synchronized (getChangeSupportLock()) {
                if (0 >= m_added) {
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                }

                return m_added;
            }
        }

        /**
         * Writes to the parent store, then, if the name has an entry in
         * pMediaDocument.COMPARABLE_STRING_IDS_MAP, also stores the comparable form of the value
         * as a local value under the mapped ID.
         */
        public void setProperty(CharSequence p_name, String p_value) {
            m_parent.setProperty(getID(), p_name, p_value);

            String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null) {
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public String getProperty(CharSequence p_name) {
            return getProperty(p_name, null);
        }

        public String getProperty(CharSequence p_name, String p_default) {
            String i_result = m_parent.getProperty(getID(), p_name);
            return ((i_result == null) ? p_default : i_result);
        }

        /**
         * Local values win; a missing one is looked up in the parent's properties unless the name
         * starts with "tmp.", which keeps temporary values purely in memory.
         */
        public Object getValue(CharSequence p_name) {
            Object i_result = super.getValue(p_name);
            if ((i_result == null) && (!pSubString.startsWith(p_name, "tmp."))) {
                return m_parent.getProperty(getID(), p_name);
            }

            return i_result;
        }

        @Override
        public String getType() {
            return "Media Document Group";
        }

        @Override
        public String getListID() {
            // The parent's type serves as list ID for image file names here and in
            // addElement/removeElement.
            return m_parent.getType();
        }

        @Override
        public File getDefaultBackdropFile() {
            // Same pattern for all five image kinds: the cached value is taken only if it is a
            // File (a parent property found by the getValue fallback is a String and is ignored),
            // else a file is built from the library folder and getImageName(kind folder, list ID,
            // ID) and cached. getMediaLibrary must return non-null here.
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("backdrop/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultImageFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.image");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("image/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultPosterFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("poster/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultScreenshotFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("screenshot/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File getDefaultBannerFile() {
            File i_file = null;
            synchronized (getChangeSupportLock()) {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = ((i_obj instanceof File) ? (File) i_obj : null);
                if (i_file == null) {
                    putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("banner/", getListID(), getID())).setRememberExists(true));
                }
            }

            return i_file;
        }

        @Override
        public File[] getDefaultImageFiles() {
            // Returned in a fixed order: backdrop, image, poster, screenshot, banner.
            return new File[]{getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile()};
        }

        @Override
        public File getDefaultThumbnailFile() {
            // The thumbnail is chosen by the parent list; with no parent there is none.
            if (m_parent != null) {
                return m_parent.getDefaultThumbnailFile(this);
            }

            return null;
        }

        public Object getParent() {
            return m_parent;
        }

        public boolean empty() {
            // True only when the list has no members.
            if (size() == 0) {
                return true;
            }

            return false;
        }

        @Override
        public int compareTo(pMediaDocumentGroupGroup p_object) {
            return getName().compareToIgnoreCase(p_object.getName());
        }
        /**
         * Bit index of the loading flag read by isLoading.
         */
        private static final int FLAGS_LOADING_INDEX = 0;

        public boolean isLoading() {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        /**
         * While loading, the group is only added in memory and counted with false; persistence and
         * the UI update are skipped, as the stored content is presumably being read back at that
         * point.
         */
        public void addElement(pMediaDocumentGroup p_group) {
            boolean i_loading = isLoading();
            pMediaDocumentGroup.reportUpdatedObject(p_group, this);
            super.addElement(p_group, i_loading);

            if (this instanceof pHasHandler_Counters) {
                ((pHasHandler_Counters) this).getHandlerCounters().add(p_group, !i_loading);
            }

            if (i_loading) {
                return;
            }

            // A member from a different list than m_docs is stored qualified as listID.ID, e.g.
            // group "g" from list "movies" becomes "movies.g".
            String i_id = p_group.getID();
            if (!p_group.getListID().equals(m_docs.getType())) {
                i_id = pStringUtil.concat(p_group.getListID(), ".", p_group.getID());
            }
            String i_content = m_parent.getProperty(getID(), "content", "");
            // Removing any existing occurrence before appending keeps each ID once and moves a
            // re-added one to the end: content "a,b" plus "a" gives "b" then "b,a".
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');
            // A comma is added only when something remains, so an empty content becomes just the
            // new ID without a leading separator.
            if (i_ncontent.length() > 0) {
                i_ncontent.append(',');
            }
            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString());

            //push list add to UI
            notityUpdatedInParentList();
        }

        public void notityUpdatedInParentList() {
            m_parent.getMedias().updated(this);
        }

        @Override
        public boolean removeElement(pMediaDocumentGroup i_doc) {
            // Persistence, counters and the UI update run only when the superclass actually
            // removed the group.
            boolean i_result = super.removeElement(i_doc);

            if (i_result) {
                pMediaDocumentGroup.reportUpdatedObject(i_doc, this);
                if (this instanceof pHasHandler_Counters) {
                    ((pHasHandler_Counters) this).getHandlerCounters().remove(i_doc);
                }

                // The ID is qualified the same way as in addElement so the stored entry can be
                // matched.
                String i_id = i_doc.getID();
                if (!i_doc.getListID().equals(m_docs.getType())) {
                    i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
                }
                String i_content = m_parent.getProperty(getID(), "content", "");
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);
                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                //push list remove to UI
                m_parent.m_medias.updated(this);
            }

            return i_result;
        }

        /**
         * Stores lastModified as a string under "updated" in the parent store when a parent is
         * set.
         */
        public void updated() {
            super.updated();
            if (m_parent != null) {
                m_parent.setProperty(getID(), "updated", pString.toString(lastModified()));
            }
        }

        /**
         * Group-groups report no nested children, and isChild is always false.
         */
        public pBaseSimpleList getChildren() {
            return null;
        }

        public boolean isChild(pMediaDocumentGroupGroup p_group) {
            return false;
        }

        public void setName(String p_name) {
            m_key = p_name;
        }

        @Override
        public Object[] getObjectList() {
            // On first access the library loads the members once; the loaded flag is set even when
            // no library is found, so the load is not retried.
            if (!customLoaded()) {
                pMediaLibrary i_lib = getMediaLibrary();
                if (i_lib != null) {
                    i_lib.onCustomLoad(this);
                }

                setCustomLoaded(true);
            }

            return super.getObjectList();
        }
    }
    //</editor-fold>
}
