/*
 * Defines the media library folder object and, inside it, a group of document groups that the
 * library's lists are built from. A group-of-groups is a list of pMediaDocumentGroup items. Its
 * constructor reads a comma-separated "content" property from the parent list and resolves each
 * entry either in its own document list or, through the library's m_data_lists map, in another
 * list. A large static block registers string and object providers per metadata key, so generic
 * display and sorting code can ask a group for a value. The providers answer either from the
 * group's own stored values or by combining the answers for its children.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary
extends pFrameworkObject_Folder
implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
    /**
     * Maps list IDs to the library's object lists. Group constructors look up "list:id" and
     * "list.id" content entries here, so a list must be registered before groups that refer to it
     * are built.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(40);

    /**
     * Contract for every item a library list holds: ownership (library, parent, list ID), per-user
     * permission checks, default image files and a key/value metadata store read by the providers
     * below.
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {        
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
        public Object getValue(CharSequence p_name);
        public Object putValue(String p_name, Object p_value);
        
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
     * A named group whose elements are document groups. Its metadata values are either stored on
     * itself or derived from those children by the providers registered in the static block below.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object, pHasLastModified, pHasName {
        protected final static pMediaUtil.pProvider_SimpleList_String2 PROVIDER_SIMPLELIST_GROUPGROUP = new pMediaUtil.pProvider_SimpleList_String2();
        /**
         * The key passed to the constructor, used with the parent list to derive a new ID when
         * none is given.
         */
        private String m_key;
        protected pMediaDocumentGroupGroupList m_parent;
        private pMediaDocumentGroupList m_docs;
        private long m_added = -1l;
        /**
         * Every provider constant below is assigned exactly once in the static block that follows,
         * before the metadata-type loop registers some of them.
         */
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_EMPTY_STRING;
        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_OBJECT_PROVIDER_EMPTY_STRING;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_NAME;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_DISPLAY_NAME;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_STRING_SHORT_NAME;
        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE;
        public final static pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN;
        public final static pStringProviders.pStringProvider<pMediaDocumentGroupGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN;
        static {            
            // Default rendering of a group anywhere no key-specific provider applies: its display
            // name.
            pStringProviders.getDefaultInstance().addStringProvider(pMediaDocumentGroupGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            });
            // Sums the children's counts. Each child is rendered through the calling provider, and
            // values that are null or are not base-10 integers are skipped. For example, children
            // rendering "3", "x" and "4" give "7", and no children give "0".
            final pStringProviders.pStringProvider<pMediaDocumentGroupGroup> i_provider = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    long i_total = 0l;
                    for (Object i_obj: p_object.values()) {
                        String i_value = p_parent.toString(i_obj);
                        if (i_value != null) {
                            try {
                                // Each value is parsed as an int, then widened, so the running
                                // total is a long even though each child value must fit in an int.
                                i_total += (long)Integer.parseInt(i_value, 10);
                            }
                            catch (NumberFormatException e) {
                                continue;
                            }
                        }
                    }
                    return pString.toString(i_total);
                }
            };
            // The same summing provider serves every count key listed, so a group reports the
            // total of its children for each media kind.
            for (String i_key: new String[] { "metadata.book.count", "metadata.episode.count", "metadata.image.count", "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count", "metadata.playlist.count", "metadata.songs.count", "metadata.track.count", "metadata.video.count" }) {
                pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_provider);
            }
            pStringProviders.getDefaultInstance("metadata.title", false).addStringProvider(pMediaDocumentGroupGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            });
            // Returns the group's own stored value under the calling provider's ID, with "" as the
            // fallback, and never consults the children.
            DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return pString.valueOf(p_object.getValue(p_parent.getID()), "");
                }
            };
            DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                   return "";
                }
            };
            DEFAULT_OBJECT_PROVIDER_EMPTY_STRING = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                   return "";
                }
            };
            // Prefers the group's own value. Otherwise it returns the first child, in values()
            // order, whose rendering is non-null, and returns null if there is none.
            DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                   String i_result = pString.valueOf(p_object.getValue(p_provider.getID()), null);
                   if(i_result != null) {
                       return i_result;
                   }
                   if(p_object.size() > 0) {
                       for(Object i_obj: p_object.values()) {
                           if((i_result = p_provider.toString(i_obj)) != null) {
                               return i_result;
                           }
                           
                       }
                   }
                   return null;
                }
            };
            DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getName();
                }
            };
            DEFAULT_PROVIDER_STRING_DISPLAY_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getDisplayName();
                }
            };
            DEFAULT_PROVIDER_STRING_SHORT_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return basename(p_object.getName());
                }
            };
            DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return getThumbnailFile(p_object);
                }
            };
            // Same fallback order as the string version: the group's own thumbnail first, then the
            // first child that yields a non-null object.
            DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    Object i_img = getThumbnailFile(p_object);
                    if(i_img != null) {
                        return i_img;
                    }
                    if(p_object.size() > 0) {
                        for(Object i_obj: p_object.values()) {
                            if((i_img = p_parent.toObject(i_obj)) != null) {
                                return i_img;
                            }
                        }
                    }
                    return null;
                }
            };
            // Logical OR. The result is "true" if the group's own value converts to true or any
            // child's rendering does, and "false" for a group with no children and no true value
            // of its own.
            DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                    if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
                        return "true";
                    }
                    if(p_object.size() > 0) {
                        for(Object i_obj: p_object.values()) {
                            if(pBooleanUtil.convert(p_provider.toString(i_obj))) {
                                return "true";
                            }
                        }
                        return "false";
                    }
                    return "false";
                }
            };
            // Logical AND over the children, unless the group's own value is already true. For
            // example, children "true" and "false" give "false", while children "true" and "true"
            // give "true". A group with no children and no true value of its own gives "false",
            // not "true".
            DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroupGroup>() {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroupGroup p_object) {
                    if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) {
                        return "true";
                    }
                    if(p_object.size() > 0) {
                        boolean i_result = true;
                        for(Object i_obj: p_object.values()) {
                            i_result &= pBooleanUtil.convert(p_provider.toString(i_obj));
                        }
                        if (i_result) {
                            return "true";
                        }
                        return "false";
                    }
                    return "false";
                }
            };
            // Each thread gets its own reusable builder, so concurrent rendering on different
            // threads never shares or clears another thread's list.
            m_data_list_buidler = new ThreadLocal<pListBuilder>() {
                @Override
                protected pListBuilder initialValue() {
                    return new pListBuilder();
                }
            };
            // Registers one provider per metadata type. A few types get special handling, and the
            // rest are chosen by value class in the default branch.
            for(pMediaUtil.METADATA_TYPE i_type: pMediaUtil.METADATA_TYPE.allvalues()) {
                String i_key = i_type.getID();
                // case labels are the switch-table indices of the metadata types
                switch($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                // This branch answers with the group's added time as an object.
                case 4:
                    pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                        @Override
                        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            return p_object.getAdded();
                        }
                    });
                    break;
                // This branch uses the AND-over-children boolean provider.
                case 5:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
                    break;
                case 6:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, pMediaUtil.DEFAULT_PROVIDER_ADVISORY_SIMPLELIST);
                    break;
                // This branch wraps lastModified() in a Date, so the value is an object rather
                // than a string.
                case 83:
                    pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                        @Override
                        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            return new Date(p_object.lastModified());
                        }
                    });
                    break;
                case 98:
                    pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, new pMediaUtil.pAbstractProvider_String<pMediaDocumentGroupGroup>(i_type) {
                        @Override
                        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                            // The builder is cleared before use because it is reused across calls
                            // on the same thread. It then collects each child's rendering in
                            // getObjectList() order.
                            pListBuilder i_list = m_data_list_buidler.get();
                            i_list.clear();
                            for(Object i_obj: p_object.getObjectList()) {
                                i_list.add(p_parent.toString(i_obj), null);
                            }
                            // insert("min") is called only when at least one child value was
                            // added. For two children rendering "a" and "b", the builder holds
                            // those values plus the inserted "min", and all are joined with ";".
                            if(i_list.size() > 0) {
                                i_list.insert("min");
                            }
                            return i_list.toString(";");
                        }
                    });
                    break;
                default:
                    // String-valued types get string providers. Any other value class gets an
                    // object provider that always returns "".
                    if(i_type.getValueClass().equals(String.class)) {
                        // Listable types use a list provider built for that type. It is registered
                        // under both the type ID and the library name when the two differ, so
                        // lookups by either key reach the same instance.
                        if(i_type.canBeListed()) {
                            final DEFAULT_PROVIDER_STRING_LIST i_list_provider = new DEFAULT_PROVIDER_STRING_LIST(i_type);
                            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, i_list_provider);
                            if(!i_type.getLibraryName().equals(i_key)) {
                                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, i_list_provider);
                            }
                        }
                        else {
                            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
                            if(!i_type.getLibraryName().equals(i_key)) {
                                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
                            }
                        }
                    }
                    else {
                        pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_OBJECT_PROVIDER_EMPTY_STRING);                        
                    }
                    break;
                }
            }
            // The name key returns the raw name, unlike most keys, which read stored values.
            pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING_NAME);
            // Each name in MNAME_NOTYPE reads the group's own stored value under that name.
            for(String i_name: pMediaUtil.MNAME_NOTYPE) {
                pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_STRING);
            }

            pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroupGroup.class, DEFAULT_PROVIDER_THUMBNAIL_FILE);
            // Images come from a handler created on first request, so groups that are never asked
            // for images never allocate one.
            pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pMediaDocumentGroupGroup.class, new pObjectProviders.pObjectProvider<pMediaDocumentGroupGroup>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                    return p_object.getImages();
                }
            });
        }

        /**
         * Declared without an initializer, so the value assigned in the earlier static block is
         * kept.
         */
        private static ThreadLocal<pListBuilder> m_data_list_buidler;
        private pHandler_ObjectImages m_handler_images;        
        private final static int FLAGS_LOADING_INDEX;
        private final static int FLAGS_CUSTOM_LOADED_INDEX;
        private static int[] $SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE;
        static {
            // Two flag indices are reserved once for the whole class. Every instance stores its
            // loading and custom-loaded state at these same positions.
            FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
            FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
        }
        private void setLoading(boolean v) {
            setInternalFlag(FLAGS_LOADING_INDEX, v);
        }

        private boolean customLoaded() {
            return getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX);
        }

        private void setCustomLoaded(boolean v) {
            setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, v);
        }

        /**
         * The handler is bound to this group and to the "metadata.image.uris" key. Later calls
         * reuse the same handler and its image list.
         */
        private pSimpleList getImages() {
            if(m_handler_images == null) {
                m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
            }
            return m_handler_images.getImages();
        }
        
        public pMediaDocumentGroupGroup(pMediaDocumentGroupGroupList p_list, pMediaDocumentGroupList p_docs, String p_key, String p_id) {
            // With a null ID, a fresh ID is requested from the parent list for p_key. Otherwise
            // the given ID is kept.
            super((p_id == null)?pString.toString(p_list.getNextID(p_key)):p_id);            
            // The group stays marked as loading while its children are read from the content
            // property, and the mark is cleared once they are all added.
            setLoading(true);
            putValue("thumbnail.uri.resolve","true");
            m_parent = p_list;
            m_docs = p_docs;
            m_key = p_key;
            // Seeds the added date from the parent list's lastModified() when the stored value
            // reads as zero or less. The updated date below is seeded the same way, so both always
            // carry a positive time after construction.
            if(0l >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"))) {
                m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
            }
            if(0l >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated"))) {
                m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));
            }
            // "content" holds comma-separated child references and defaults to "". The capacity
            // counts every comma token, including entries that later fail to resolve or are
            // duplicates.
            final String i_others = m_parent.getProperty(getID(), "content", "");
            ensureCapacity(pStringTokenizer.countTokens(i_others, ','));
            pMediaDocumentGroup i_doc;
            // From their use below, positions 1 and 2 of this reused array hold the start and end
            // of the current trimmed token.
            final int[] i_data = pStringTrimTokenizer.nextSubstringData();
            int i_cpos, i_dpos;
            pMediaLibrary_ObjectList i_list;
            while(pStringTrimTokenizer.nextSubstring(i_others, ',', i_data)) {
                i_doc = null;
                i_cpos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], ':');
                i_dpos = pCharSequenceUtil.indexOf(i_others, i_data[1], i_data[2], '.');
                // A token with neither ':' nor '.' at index 1 or later is a plain ID in this
                // group's own document list.
                if (i_cpos < 1 && i_dpos < 1) {
                    i_doc = m_docs.getByID(i_others.substring(i_data[1], i_data[2]));
                }
                else {
                    // With no ':', the last '.' splits list ID from document ID. For example,
                    // "movies:12" looks up "12" in list "movies", and "a.b.7" looks up "7" in list
                    // "a.b".
                    if (i_cpos < 0) {
                        i_cpos = pStringUtil.lastIndexOf(i_others, i_data[1], i_data[2], '.');
                    }
                    i_list = getMediaLibrary().m_data_lists.get(i_others.substring(i_data[1], i_cpos));
                    // References to missing lists, to lists that are not document-group lists, or
                    // to unknown IDs resolve to null and are silently dropped.
                    if(i_list instanceof pMediaDocumentGroupList) {
                        i_doc = ((pMediaDocumentGroupList)i_list).getByID(i_others.substring(i_cpos + 1, i_data[2]));
                    }
                }
                // Duplicate references add the child only once.
                if(i_doc != null && ! contains(i_doc)) {
                    addElement(i_doc);
                }
            }
            setLoading(false);
            // Once loading is over, each comparable-string ID from the map stores a normalized
            // copy of the group's value under the matching key. This keeps sorting consistent with
            // how documents are compared.
            for(CharSequence i_key: pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet()) {
                putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
            }
        }
    }
}
