/*
 * Defines a media library as a framework folder, the contract its library objects share
 * (permission checks, key-value metadata, parent links, default image files), and a group of media
 * documents held as a simple list. A nested string provider turns a group into display text for
 * one metadata type. It first looks up a stored value under the parent provider's ID. Only when
 * that value is missing or not valid does it fall back to per-type rules, which either delegate to
 * a shared children provider, join the strings of the child objects, or yield an empty string.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
    
    /**
     * Library objects expose their metadata through getValue and putValue; the group provider
     * below reads a group's stored value with getValue, keyed by the parent provider's ID.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
        public          pMediaLibrary   getMediaLibrary();
        
        public          boolean         userCanRemove();
        public          boolean         userCanRename();
        public          boolean         userCanSetMetadata();
        public          boolean         userCanPlay();
        public          String          getListID();
        public          File            getDefaultThumbnailFile();
        public          Object          getParent();
        public          void            notityUpdatedInParentList();
        public          Object          getValue(CharSequence p_key);
        public          Object          putValue(String p_key, Object p_value);
                
        public          void            updated();

        public          File            getDefaultBackdropFile(); 
        public          File            getDefaultImageFile();
        public          File            getDefaultPosterFile();
        public          File            getDefaultScreenshotFile();
        public          File            getDefaultBannerFile();
        public          File[]          getDefaultImageFiles();
                
        
        public          String          getType();
    }
      
    public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose {
        /**
         * Built once from the factory and shared by every group; several fallback cases in
         * DEFAULT_PROVIDER delegate to it.
         */
        public final static pStringProviders.pStringProvider<pMediaDocumentGroup>      DEFAULT_PROVIDER_CHILDREN_VALID_STRING = pStringProviderFactory.STRING_PROVIDER.get(pStringProviderFactory.STRING_PROVIDER_TYPE.CHILDREN_VALID_STRING);
        
        /**
         * Each thread gets its own builder, so concurrent renderings never write into the same
         * buffer, and one thread reuses its builder across calls.
         */
        private static ThreadLocal<pListBuilder>    m_data_list_buidler = new ThreadLocal<pListBuilder>() {
            @Override
            protected pListBuilder initialValue() {
                return new pListBuilder();
            }
        };
                
        public static class DEFAULT_PROVIDER extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup> {
            public DEFAULT_PROVIDER(pMediaUtil.METADATA_TYPE p_type) {
                super(p_type);
            }
            
            // the cases are pMediaUtil.METADATA_TYPE ordinals
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_group) {
                String  i_svalue = null;
                // The key is the ID of the main provider driving this rendering, so one group can
                // hold a separate stored value for each provider.
                Object  i_value = p_group.getValue(p_parent.getID());
                
                // The assignment inside the condition keeps the stored text, but it is used only
                // when pString.isValid accepts it; otherwise the per-type fallback below applies.
                if ((i_value != null) && pString.isValid(i_svalue = i_value.toString())) {
                    switch(getType().ordinal()) {
                    // The type with ordinal 92 returns the stored text unchanged; every other type
                    // passes it through pMediaLibrary.basename.
                    case 92: return i_svalue;
                    default: return pMediaLibrary.basename(i_svalue);
                    }
                }
                
                switch(getType().ordinal()) {
                case 6:
                case 8:
                case 74:
                    return DEFAULT_PROVIDER_CHILDREN_VALID_STRING.toString(p_parent, p_group);
                case 97: {
                    pListBuilder i_list = m_data_list_buidler.get();

                    // The thread-local builder still holds the previous call's entries, so without
                    // this clear they would appear in this result.
                    i_list.clear();

                    for (Object i_obj : p_group.getObjectList()) {
                        // Each child is rendered by the same main provider that is rendering the
                        // group, so the joined text uses that provider's own rules.
                        i_list.add(((pStringProviders.pMainStringProvider<Object>)p_parent).toString(i_obj), null);
                    }

                    return i_list.toString(";");
                }
                case 101:
                case 102:
                case 111:
                    return DEFAULT_PROVIDER_CHILDREN_VALID_STRING.toString(p_parent, p_group);
                default:    
                    // Any other type with no valid stored value yields an empty string rather than
                    // null.
                    return "";
                }
            }
        }
    }
}
