/*
 * Models a media library folder and, nested in it, named groups of media documents. A group's
 * membership is stored as a comma-separated "content" property, which the parent group list keeps
 * under the group's ID. load() rebuilds the in-memory list from that property and writes back only
 * the entries it could resolve. Once loading is done, addElement and removeElement keep the
 * property in step, refresh handler counters, clear the cached rating and notify the parent list.
 * Reads fall back from in-memory values to stored properties. The rating listener registered by
 * load() is removed again by dispose().
 */
package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.data.pSingleDocumentPlaylist;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
    /**
     * Contract for objects held in the library's lists: user permissions, list and parent lookup,
     * a name-keyed value store, update notification and default image file locations.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
    {
        pMediaLibrary getMediaLibrary();
        boolean userCanRemove();
        boolean userCanRename();
        boolean userCanSetMetadata();
        boolean userCanPlay();
        String getListID();
        File getDefaultThumbnailFile();
        Object getParent();
        void notityUpdatedInParentList();
        Object getValue(CharSequence p_name);
        Object putValue(String p_name, Object p_value);
        void updated();
        File getDefaultBackdropFile();
        File getDefaultImageFile();
        File getDefaultPosterFile();
        File getDefaultScreenshotFile();
        File getDefaultBannerFile();
        File[] getDefaultImageFiles();
        String getType();
    }

    /**
     * A group of media documents identified by a pGroupKey. Its membership and metadata live as
     * properties in the parent pMediaDocumentGroupList under this group's ID, so the group itself
     * holds only cached values.
     */
    public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose
    {
        /**
         * Supplies the group's name and additional name. It is disposed and nulled in dispose(),
         * and getName(), setName() and getAdditionalName() dereference it, so those must not be
         * called after disposal.
         */
        private pGroupKey m_key;

        protected pMediaDocumentGroupList m_parent;

        /**
         * Document list used to resolve plain IDs in the content property; its type is the one
         * list ID that is stored without a prefix.
         */
        private pMediaDocumentList m_docs;
        /**
         * Cached added date; any value of zero or below makes getAdded() read the stored property
         * again.
         */
        private long m_added = -1;
        /**
         * Listener on the library's "metadata.rating" property, registered once by load() and
         * removed by dispose().
         */
        private PropertyChangeListener m_rating_listener;

        /**
         * The loading flag is set while load() runs so addElement skips persistence; the
         * custom-loaded flag records that onCustomLoad has already run for this group.
         */
        private static final int FLAGS_LOADING_INDEX = getNextFlagIndex();
        private static final int FLAGS_CUSTOM_LOADED_INDEX = getNextFlagIndex();

        /**
         * Parses the content property into documents. Example: "12,movies:7,x" adds document 12
         * from m_docs and document 7 from list "movies"; if "x" is not found it is warned about
         * and dropped, so "12,movies:7" is stored back.
         */
        private void loadImpl()
        {
            String i_others     = m_parent.getProperty(getID(), "content", "");
            StringBuilder i_ncontent = new StringBuilder();

            // Sizes the list from the token count up front so adding each entry does not regrow
            // it.
            ensureCapacity(pStringTrimTokenizer.countTokens(i_others, ','));

            int[] i_data = pStringTrimTokenizer.nextSubstringData();
            while (pStringTrimTokenizer.nextSubstring(i_others, ',', i_data))
            {
                pMediaDocument i_doc = null;

                // A ':' or '.' inside the entry marks a reference into another data list rather
                // than into m_docs.
                if (pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':') >= 1 || pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], '.') >= 1)
                {
                    // Entry refers to a document of another list: "<list>:<id>" or "<list>.<id>"
                    int i_pos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':');
                    // A colon wins; otherwise the last dot splits, so a list name may itself
                    // contain dots: "a.b.7" gives list "a.b" and ID "7".
                    if (i_pos < 0)
                    {
                        i_pos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
                    }

                    // An unknown list, or a list that is not a document list, leaves the document
                    // null and takes the warning branch.
                    pMediaLibrary_ObjectList i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_pos));

                    if (i_list instanceof pMediaDocumentList)
                    {
                        i_doc = ((pMediaDocumentList) i_list).get(i_others.substring(i_pos + 1, i_data[2]));
                    }
                }
                else
                {
                    i_doc = m_docs.get(i_others.substring(i_data[1], i_data[2]));
                }

                // Only resolved documents are added and re-recorded, which prunes stale IDs from
                // the stored content.
                if (i_doc != null)
                {
                    addElement(i_doc);

                    // The first group to load a document records its name as the document's
                    // creating group, unless a valid value is already stored.
                    String i_create_group = i_doc.getParent().getProperty(i_doc.getID(), "create.metadata.group");

                    if (!pString.isValid(i_create_group))
                    {
                        i_doc.setProperty("create.metadata.group", getName());
                    }

                    if (i_ncontent.length() > 0)
                    {
                        i_ncontent.append(',');
                    }

                    i_ncontent.append(i_others, i_data[1], i_data[2]);
                }
                else if (pStaticTraceImpl.isWarningEnabled())
                {
                    pStaticTraceImpl.warn("MediaLibrary", getListID(), ".", getName(), ": Could not find document id ", i_others.substring(i_data[1], i_data[2]));
                }
            }

            // Written back on every load, even when nothing was pruned.
            m_parent.setProperty(getID(), "content", i_ncontent.toString());
        }

        /**
         * Loading runs with the loading flag set, so the addElement calls made by loadImpl only
         * add in memory. The rating listener is created only when none exists, so repeated loads
         * do not register duplicates.
         */
        protected void load()
        {
            setInternalFlag(FLAGS_LOADING_INDEX, true);

            loadImpl();

            setInternalFlag(FLAGS_LOADING_INDEX, false);
            
            if (m_rating_listener == null)
            {
                m_rating_listener = new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent p_event)
                    {
                        pMediaDocumentGroup.this.updated();
                    }
                };
                // Any rating change anywhere in the library marks this group updated, which drops
                // its cached user ratings.
                getMediaLibrary().addPropertyChangeListener("metadata.rating", m_rating_listener);
            }
        }

        /**
         * Notifies the parent's media list, then fires "update.<name>" with this group as the new
         * value; for example, fireUpdate("content") fires "update.content".
         */
        public void fireUpdate(String p_name)
        {
            m_parent.m_medias.updated(this);

            getMediaLibrary().firePropertyChange("update.".concat(p_name), null, this);
        }

        @Override
        public void dispose()
        {
            // The listener is removed first so library rating events no longer reach a group that
            // is being torn down.
            if (m_rating_listener != null)
            {
                getMediaLibrary().removePropertyChangeListener("metadata.rating", m_rating_listener);
                m_rating_listener = null;
            }

            if (m_key != null)
            {
                m_key.dispose();
                m_key = null;
            }

            super.clear();
            super.dispose();
        }

        public String getName()
        {
            return m_key.getName();
        }

        public boolean isPrivate()
        {
            // getValue falls back to stored properties, so a persisted "metadata.library.private"
            // value is honoured; the default is not private.
            return pBooleanUtil.convert(getValue("metadata.library.private"), false); 
        }

        public String getOwners()
        {
            return pString.valueOf(getValue("metadata.library.owner"), null); 
        }

        public boolean isLoading()
        {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        public pMediaDocumentGroupList getParent()
        {
            return m_parent;
        }

        public pGroupKey getGroupKey()
        {
            return m_key;
        }

        public Object[] getActions()
        {
            return null;
        }

        public pMediaLibrary getMediaLibrary()
        {
            return m_parent.getMediaLibrary();
        }

        @Override
        public String toString()
        {
            // Produces text such as "Media Document Group: " followed by the group key's own text.
            return pStringUtil.concat(getType(), ": ", getGroupKey().toString());
        }

        public String getAdditionalName()
        {
            return m_key.m_additional;
        }

        protected pMediaDocumentGroupList getParentList()
        {
            return m_parent;
        }

        public boolean allowsDuplicates()
        {
            return false;
        }

        /**
         * Returns the resolved path only when it is an existing directory; a null input or any
         * other path yields null.
         */
        private File resolveFolderImpl(File i_tfile)
        {
            if (i_tfile == null)
            {
                return null;
            }

            File i_file = pFileUtil.resolveFile(i_tfile);

            if (i_file.exists() && i_file.isDirectory())
            {
                return i_file;
            }

            return null;
        }

        /**
         * Tries three candidates in order and returns the first existing directory: the group's
         * "file" property, "c:/<name>", and a lettered layout. For dirname "Films" and basename
         * "Alien", the lettered candidate is "c:/Films/=A/Alien".
         */
        public File resolveFolder()
        {
            File i_result = null;

            if ((i_result = resolveFolderImpl(getFile())) != null)
            {
                return i_result;
            }

            if ((i_result = resolveFolderImpl(new File("c:/".concat(getName())))) != null)
            {
                return i_result;
            }

            String i_basename = pFilenameUtil.basename(getName());

            if ((i_result = resolveFolderImpl(new File("c:/" + pFilenameUtil.dirname(getName()) + "/=" + i_basename.charAt(0) + "/" + i_basename))) != null)
            {
                return i_result;
            }

            return null;        
        }

        /**
         * Reads "metadata.length" of the first element through the default object provider;
         * pDuration.ZERO is returned when that element is not a document or the value is not a
         * pDuration.
         */
        protected pDuration getFirstDuration()
        {
            Object i_object = elementAt(0);

            if (i_object instanceof pMediaDocument)
            {
                Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(i_object);

                if (i_duration instanceof pDuration)
                {
                    return (pDuration) i_duration;
                }
            }

            return pDuration.ZERO;
        }

        public long getAdded()
        {
            // Parsed lazily under the change-support lock; a stored value that parses to zero or
            // below is read again on the next call.
            synchronized (getChangeSupportLock())
            {
                if (0 >= m_added)
                {
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                }

                return m_added;
            }
        }

        /**
         * Persists through the parent. If the name maps to a comparable-string ID, the comparable
         * form is also cached as a value under that ID.
         */
        public void setProperty(CharSequence p_name, String p_value)
        {
            m_parent.setProperty(getID(), p_name, p_value);

            String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null)
            {
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public final String getProperty(CharSequence p_name)
        {
            return m_parent.getProperty(getID(), p_name);
        }

        public final String getProperty(CharSequence p_name, String p_default)
        {
            String i_result = m_parent.getProperty(getID(), p_name);
            return (i_result == null ? p_default : i_result);
        }

        @Override
        public Object getValue(CharSequence p_name)
        {
            // In-memory values win. Names starting with "tmp." never fall back to stored
            // properties, so transient entries such as "tmp.transaction" stay memory-only.
            Object i_result = super.getValue(p_name);

            if (i_result == null && !pSubString.startsWith(p_name, "tmp."))
            {
                return getProperty(p_name);
            }

            return i_result;
        }

        /**
         * The ratings object is built from this group's "metadata.rating" string on first use and
         * cached under "ratings". clearUserRating() drops it, so the next call rebuilds it from
         * current data.
         */
        public int getUserRating(String p_user)
        {
            synchronized (getChangeSupportLock())
            {
                Object i_ratings = getValue("ratings");
                if (!(i_ratings instanceof pUserRatings))
                {
                    putValue("ratings", i_ratings = new pUserRatings(pStringProviders.getDefaultInstance("metadata.rating", false).toString(this), null));
                }

                return ((pUserRatings) i_ratings).get(p_user);
            }
        }

        final void clearUserRating()
        {
            synchronized (getChangeSupportLock())
            {
                putValue("ratings", null);
            }
        }

        public String getType()
        {
            return "Media Document Group";
        }

        /**
         * The list ID of a group is its parent list's type, and it is also used in the image file
         * names below.
         */
        public String getListID()
        {
            return m_parent.getType();
        }

        public File getDefaultThumbnailFile()
        {
            if (m_parent != null)
            {
                return m_parent.getDefaultThumbnailFile(this);
            }

            return null;
        }

        /**
         * The first call builds a file under the library folder, named by
         * getImageName("backdrop/", list ID, group ID), and caches it under
         * "internal.file.default.backdrop"; later calls return the cached file.
         */
        public File getDefaultBackdropFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("backdrop/", getListID(), getID())));
                }
            }

            return i_file;
        }

        /**
         * Same lazy caching as the backdrop, with the "image/" prefix and its own value key.
         */
        public File getDefaultImageFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.image");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("image/", getListID(), getID())));
                }
            }

            return i_file;
        }

        /**
         * Same lazy caching as the backdrop, with the "poster/" prefix.
         */
        public File getDefaultPosterFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("poster/", getListID(), getID())));
                }
            }

            return i_file;
        }

        /**
         * Same lazy caching as the backdrop, with the "screenshot/" prefix.
         */
        public File getDefaultScreenshotFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("screenshot/", getListID(), getID())));
                }
            }

            return i_file;
        }

        /**
         * Same lazy caching as the backdrop, with the "banner/" prefix.
         */
        public File getDefaultBannerFile()
        {
            File i_file = null;
            synchronized (getChangeSupportLock())
            {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = (i_obj instanceof File ? (File) i_obj : null);

                if (i_file == null)
                {
                    putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), getImageName("banner/", getListID(), getID())));
                }
            }

            return i_file;
        }

        public File[] getDefaultImageFiles()
        {
            // Order is backdrop, image, poster, screenshot, banner; each entry is created and
            // cached on first access.
            return new File[] {
                getDefaultBackdropFile(),
                getDefaultImageFile(),
                getDefaultPosterFile(),
                getDefaultScreenshotFile(),
                getDefaultBannerFile()
            };
        }

        public boolean userCanRemove()
        {
            return true;
        }

        public boolean userCanPlay()
        {
            return true;
        }

        public boolean userCanRename()
        {
            return false;
        }

        public boolean userCanSetMetadata()
        {
            // Metadata is editable except for the group whose name equals pMediaUtil.UNKNOWN.
            return !pString.equals(getName(), pMediaUtil.UNKNOWN);
        }

        /**
         * Returns null when there is no parent list, for "(Root)", and for names without a
         * backslash. Otherwise it looks up the group keyed by the name's dirname with an empty
         * additional name.
         */
        public pMediaDocumentGroup getParentGroup()
        {
            if (m_parent == null)
            {
                return null;
            }

            switch (getName())
            {
                case "(Root)":
                {
                    return null;
                }
            }

            if (getName().indexOf('\\') < 0)
            {
                return null;
            }

            return m_parent.get(new pGroupKey(m_parent.getMediaLibrary(), pMediaLibrary.dirname(getName()), ""));
        }

        /**
         * Walks up through getParentGroup and inserts each ancestor at index 0, so the list runs
         * from the top-most ancestor down to the direct parent; it is empty for a top-level group.
         */
        public List<pMediaDocumentGroup> getParents()
        {
            ArrayList<pMediaDocumentGroup> i_result = new ArrayList<pMediaDocumentGroup>();

            for (pMediaDocumentGroup i_parent = getParentGroup(); i_parent != null; i_parent = i_parent.getParentGroup())
            {
                i_result.add(0, i_parent);
            }

            return i_result;
        }

        public pPlaylist toPlaylist(Map<String, Object> p_options)
        {
            // One document gives a single-document playlist. Any other size, including zero, gives
            // a file-list playlist over getObjectList(), which may trigger the custom load.
            if(size() == 1)
            {
                return new pSingleDocumentPlaylist((pMediaDocument) elementAt(0));
            }
            else
            {
                return new pPlaylistFileListDocument(getObjectList());
            }
        }

        public pPlaylist toPartPlaylist(Map<String, Object> p_options)
        {
            return null;
        }

        /**
         * Compares names case-insensitively against groups or strings; any other type compares as
         * equal.
         */
        public int compareTo(Object p_object)
        {
            if (p_object instanceof pMediaDocumentGroup)
            {
                return getName().compareToIgnoreCase(((pMediaDocumentGroup) p_object).getName());
            }
            else if (p_object instanceof String)
            {
                return getName().compareToIgnoreCase((String) p_object);
            }
            else
            {
                return 0;
            }
        }

        public boolean isMainContainer()
        {
            return false;
        }

        public void addElement(pMediaDocument i_doc)
        {
            // Read before adding, so the whole call follows the mode in force when it began.
            boolean i_loading = isLoading();

            if (isMainContainer())
            {
                i_doc.putValue("container", this);
            }

            // The update is reported before the document joins the list.
            pMediaDocument.reportUpdatedObject(i_doc, this);

            // Passing the loading flag to the superclass and to the counters lets bulk loads skip
            // per-item work that normal adds perform.
            super.addElement(i_doc, i_loading);

            if (this instanceof pHasHandler_Counters)
            {
                ((pHasHandler_Counters) this).getHandlerCounters().add(i_doc, !i_loading);
            }

            // During load the content property is being rebuilt by loadImpl, so the persistence
            // steps below are skipped.
            if (i_loading)
            {
                return;
            }

            // IDs from a list other than m_docs get a "<list>." prefix, a form that loadImpl
            // parses back. For example, ID "9" from list "music" is stored as "music.9".
            String i_id = i_doc.getID();
            if (!i_doc.getListID().equals(m_docs.getType()))
            {
                i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
            }

            String i_content = m_parent.getProperty(getID(), "content", "");
            // Removing before appending moves an existing entry to the end instead of duplicating
            // it: adding "3" to "3,5" gives "5,3".
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');

            if (i_ncontent.length() > 0)
            {
                i_ncontent.append(',');
            }

            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString()); 

            // Clears the document's temporary data through the default string provider.
            pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(i_doc);

            clearUserRating();
            notityUpdatedInParentList();

            sort(i_doc);
        }

        private void sort(Object p_obj)
        {

        }

        public void notityUpdatedInParentList()
        {
            m_parent.getMedias().updated(this);
        }

        public boolean removeElement(pMediaDocument i_doc)
        {
            return removeElement(i_doc, -1);
        }

        /**
         * A non-negative index removes that position directly, so the caller must pass the index
         * of i_doc; a negative index removes by element.
         */
        public boolean removeElement(pMediaDocument i_doc, int i)
        {
            boolean i_result = false;

            if (i >= 0)
            {
                super.removeElementAt(i);
                i_result = true;
            }
            else
            {
                i_result = super.removeElement(i_doc);
            }

            // The follow-up steps run only when something was removed. They undo what addElement
            // did and, last of all, dispose the document, so callers must not reuse it afterwards.
            if (i_result)
            {
                if (isMainContainer())
                {
                    i_doc.putValue("container", null);
                }

                pMediaDocument.reportUpdatedObject(i_doc, this);

                if (this instanceof pHasHandler_Counters)
                {
                    ((pHasHandler_Counters) this).getHandlerCounters().remove(i_doc);
                }

                String i_id = i_doc.getID();
                if (!i_doc.getListID().equals(m_docs.getType()))
                {
                    i_id = pStringUtil.concat(i_doc.getListID(), ".", i_doc.getID());
                }

                String i_content = m_parent.getProperty(getID(), "content", "");
                // Strips the document's possibly prefixed ID from the stored content, mirroring
                // the form addElement wrote.
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);

                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                m_parent.getMedias().updated(this);
                clearUserRating();

                i_doc.dispose();
            }

            return i_result;
        }

        /**
         * Clears the cached ratings, runs the superclass update, then stores lastModified() as
         * "metadata.updated" through setProperty, which persists it in the parent.
         */
        public void updated()
        {
            clearUserRating();

            super.updated();

            setProperty("metadata.updated", pString.toString(lastModified()));
        }

        public pBaseSimpleList getChildren()
        {
            return null;
        }

        public boolean isChild(pMediaDocumentGroup p_group)
        {
            return false;
        }

        public void setName(String p_name)
        {
            m_key.setName(p_name);
        }

        public boolean isObjectListSorted()
        {
            return false;
        }

        @Override
        public Object[] getObjectList()
        {
            // Groups that have an external ID property trigger the library's custom load once. The
            // flag is set after onCustomLoad returns, and later calls return the list directly.
            if (m_parent.getProperty(getID(), pMediaUtil.EXT_MNAME_EXTERNAL_ID) != null && !getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX))
            {
                getMediaLibrary().onCustomLoad(this);

                setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, true);
            }

            return super.getObjectList();
        }

        /**
         * Finds the transaction attached under "tmp.transaction"; it yields null for a null group
         * or any other value type.
         */
        public static pRunnable_MediaLibrary getRunnableMediaLibrary(pMediaDocumentGroup p_doc)
        {
            if (p_doc == null)
            {
                return null;
            }

            Object i_obj = p_doc.getValue("tmp.transaction");

            if (i_obj instanceof pRunnable_MediaLibrary)
            {
                return (pRunnable_MediaLibrary) i_obj;
            }

            return null;
        }

        /**
         * The report methods do nothing unless the group carries a transaction; otherwise they
         * forward the group-of-groups to it.
         */
        public static void reportCreatedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportCreatedObject(p_group);
            }
        }

        public static void reportUpdatedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportUpdatedObject(p_group);
            }
        }

        public static void reportRemovedObject(pMediaDocumentGroup p_doc, pMediaDocumentGroupGroup p_group)
        {
            pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);

            if (i_runnable != null)
            {
                i_runnable.reportRemovedObject(p_group);
            }
        }

        public Comparator<? super Object> getListComparator()
        {
            return null;
        }

        /**
         * Built from the stored "file" property; null when that property is not a valid string.
         */
        public File getFile()
        {
            String i_file = m_parent.getProperty(getID(), "file");
            if (pString.isValid(i_file))
            {
                return new File(i_file);
            }

            return null;
        }

        /**
         * Returns the resolved file only when it exists, otherwise null.
         */
        public File getResolvedFile()
        {
            File i_file = getFile();
            if(i_file != null)
            {
                i_file = pFileUtil.resolveFile(i_file);

                if(i_file.exists())
                {
                    return i_file;
                }
            }
            
            return null;
        }
    }

    /**
     * Groups implementing this get per-handler counters that addElement and removeElement keep
     * current.
     */
    public interface pHasHandler_Counters
    {
        pHandler_Counters getHandlerCounters();
    }

    /**
     * Maps list IDs to the library's data lists, with CharSequence keys and an initial capacity of
     * 40; loadImpl resolves cross-list content entries through it.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence(40);

}
