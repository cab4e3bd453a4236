/*
 * Holds the media library, a folder-backed framework object, together with the contract its items
 * follow and the document group type. pMediaDocumentGroup is a simple list of pMediaDocument
 * entries, keyed by a pGroupKey and owned by a pMediaDocumentGroupList. When that class loads, it
 * registers string and object providers for groups in the shared pStringProviders and
 * pObjectProviders default instances, so a metadata lookup by key resolves for a group. Many of
 * those providers try the group's own value first and then fall back to its children. A group's
 * constructor takes an ID, seeds added and updated dates in the parent list, optionally loads, and
 * then caches comparable strings.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.swing.util.pSimpleSwingObject;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

/**
 * A folder-based framework object that also supports backup, object images, simple access control
 * and last-modified tracking.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified
{

  /**
   * Contract shared by objects held in the library: renaming, change support, images, naming,
   * access control, IDs, user permissions and a name-to-value store.
   */
  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName,
	  pHasSimpleAccessControl, pHasID
  {
	public pMediaLibrary getMediaLibrary();

	public boolean userCanRemove();

	public boolean userCanRename();

	public boolean userCanSetMetadata();

	public boolean userCanPlay();

	/**
	 * The list ID becomes a folder name under "info/" when a group writes its metadata file in
	 * changeMetadata.
	 */
	public String getListID();

	public File getDefaultThumbnailFile();

	public Object getParent();

	public void notityUpdatedInParentList();

	/**
	 * The string providers below call this with the provider's ID as the key, so the keys in this
	 * store are metadata keys.
	 */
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
   * A named group of media documents that can stand in for a library object; its metadata is read
   * through the providers registered in the static block.
   */
  public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID,
	  pMediaLibrary_Object, Comparable<Object>, pHasLastModified, pHasName, pObject.pCanDispose
        {
    public static final pMediaDocumentGroup[] OBJECT_EMPTY_ARRAY = new pMediaDocumentGroup[0];
    /**
     * Playlist option flags: local defaults to true, iOS and web default to false.
     */
    public static final pBooleanProperty PLAYLIST_OPTION_LOCAL = new pBooleanProperty("local", true);
    public static final pBooleanProperty PLAYLIST_OPTION_IOS = new pBooleanProperty("ios", false);
    public static final pBooleanProperty PLAYLIST_OPTION_WEB = new pBooleanProperty("web", false);
    public static final pProperty PLAYLIST_OPTION_PARAM_EPISODE = new pBooleanProperty("param.episode", false);

    protected static final pMediaUtil.pProvider_SimpleList_String2 PROVIDER_SIMPLELIST_GROUP = new pMediaUtil.pProvider_SimpleList_String2();

    /**
     * Filled in the static block below to hold preset option values for iOS and web playlists,
     * keyed by the option names.
     */
    public static HashMap<String, Object> PLAYLIST_OPTIONS_IOS = new HashMap();
    public static HashMap<String, Object> PLAYLIST_OPTIONS_WEB = new HashMap();

    private pGroupKey m_key;

    /**
     * Owning group list; it supplies generated IDs and stores the per-group added and updated
     * dates.
     */
    protected pMediaDocumentGroupList m_parent;

    private pMediaDocumentList m_docs;

    /**
     * Starts at -1L until something else sets it.
     */
    private long m_added = -1L;

    /**
     * The iOS preset turns on both ios and web and turns off local; the web preset turns on web
     * and turns off local and leaves ios unset.
     */
    static
    {
      PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_IOS.getName(), Boolean.TRUE);
      PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(), Boolean.TRUE);
      PLAYLIST_OPTIONS_IOS.put(pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(), Boolean.FALSE);

      PLAYLIST_OPTIONS_WEB.put(pMediaDocumentGroup.PLAYLIST_OPTION_WEB.getName(), Boolean.TRUE);
      PLAYLIST_OPTIONS_WEB.put(pMediaDocumentGroup.PLAYLIST_OPTION_LOCAL.getName(), Boolean.FALSE);
    }

    /**
     * Reads the group's own value stored under the provider's ID and falls back to "" when none is
     * stored.
     */
    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_GETVALUE = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        return pString.valueOf(p_object.getValue(p_provider.getID()), "");
      }
    };

    /**
     * Tries the group's own value first, then the first child whose main-provider string is valid,
     * and gives null if neither exists. Example: a group with no value whose children give "" and
     * "Drama" yields "Drama".
     */
    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_WITH_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        String i_str = DEFAULT_PROVIDER_STRING_GETVALUE.toString(p_provider, p_object);
        if(pString.isValid(i_str)) return i_str;

        if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if(pString.isValid(i_str = ((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return i_str;
        return null;
      }
    };

    /**
     * Skips the group's own value and uses only its children, giving "" rather than null when no
     * child has a valid string.
     */
    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_CHILDREN_VALID_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        String i_str;
        if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if(pString.isValid(i_str = ((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return i_str;
        return "";
      }
    };

    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_EMPTY_STRING = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        return "";
      }
    };

    /**
     * OR semantics: "true" when the group's own value converts to true, or when any child's string
     * does.
     */
    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_FIRST_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
        if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if(pBooleanUtil.convert(((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return "true";
        return "false";
      }
    };

    /**
     * AND semantics over children: the group's own true value wins; otherwise "true" needs every
     * child to be true. Children true and false give "false", and an empty group with no own value
     * gives "false".
     */
    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        if(pBooleanUtil.convert(p_object.getValue(p_provider.getID()))) return "true";
        if(p_object.size() > 0)
        {
          for(Object i_obj : p_object.getObjectList()) if(!pBooleanUtil.convert(((pStringProviders.pMainStringProvider)p_provider).toString(i_obj))) return "false";
          return "true";
        }
        return "false";
      }
    };

    /**
     * Takes the first non-null object any child yields through the main provider, or null.
     */
    public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_OBJECT_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_provider, pMediaDocumentGroup p_object)
      {
        Object i_result = null;
        if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if((i_result = ((pObjectProviders.pMainObjectProvider)p_provider).toObject(i_obj)) != null) return i_result;
        return null;
      }
    };

    public static final pStringProviders.pStringProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_STRING_NAME = new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
      @Override
      public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
      {
        return p_object.getName();
      }
    };

    public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
      {
        return pMediaLibrary.getThumbnailFile(p_object);
      }
    };

    /**
     * The group's own thumbnail comes first; when it has none, the first child thumbnail the
     * parent provider resolves is used.
     */
    public static final pObjectProviders.pObjectProvider<pMediaDocumentGroup> DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN = new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
      @Override
      public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
      {
        Object i_img;
        if((i_img = pMediaLibrary.getThumbnailFile(p_object)) != null) return i_img;
        if(p_object.size() > 0) for(Object i_obj : p_object.getObjectList()) if((i_img = ((pObjectProviders.pMainObjectProvider)p_parent).toObject(i_obj)) != null) return i_img;
        return null;
      }
    };

    /**
     * Each thread lazily gets its own pListBuilder, so builders are never shared between threads.
     */
    private static ThreadLocal<pListBuilder> m_data_list_buidler = new ThreadLocal<pListBuilder>() {
      @Override
      protected pListBuilder initialValue()
      {
        return new pListBuilder();
      }
    };

    /**
     * Both flag indices are assigned by reserveInternalFlagIndex at the end of the static block.
     */
    private static final int FLAGS_LOADING_INDEX;

    private static final int FLAGS_CUSTOM_LOADED_INDEX;

    /**
     * Registers providers for every metadata type and for several fixed keys; it runs once, when
     * the class loads.
     */
    static
    {
      for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
      {
        String i_key = i_type.getID();
        // cases are the positions of the types in the declaration order of pMediaUtil.METADATA_TYPE
        switch(i_type.ordinal())
        {
          // This type resolves to the group's added value as an object.
          case 3:
            pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class,
                new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
                  @Override
                  public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
                  {
                    return p_object.getAdded();
                  }
                });
            break;
          // For this type a group counts as true only by its own value or by all of its children.
          case 4:
            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class,
                DEFAULT_PROVIDER_BOOLEAN_AND_CHILDREN);
            break;
          case 5:
            pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class,
                pMediaUtil.DEFAULT_PROVIDER_ADVISORY_SIMPLELIST);
            break;
          // This type resolves to a Date built from the group's lastModified time.
          case 82:
            pObjectProviders.getDefaultInstance(i_key).addObjectProvider(pMediaDocumentGroup.class,
                new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
                  @Override
                  public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
                  {
                    return new Date(p_object.lastModified());
                  }
                });
            break;
          // Types not listed above get a provider only when their value class is String; listable
          // types use the list variant.
          default:
            if(i_type.getValueClass().equals(String.class))
            {
              pStringProviders.pStringProvider<pMediaDocumentGroup> i_sprovider = i_type.canBeListed()
                  ? new DEFAULT_PROVIDER_STRING_LIST(i_type) : new DEFAULT_PROVIDER(i_type);
              pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroup.class, i_sprovider);
              // Registering under the library name as well lets both keys find the same provider
              // instance.
              if(!i_type.getLibraryName().equals(i_key))
                pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(
                    pMediaDocumentGroup.class, i_sprovider);
            }
            break;
        }
      }

      pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocumentGroup.class,
          DEFAULT_PROVIDER_STRING_NAME);
      pObjectProviders.getDefaultInstance("metadata.parents").addObjectProvider(pMediaDocumentGroup.class,
          new pObjectProviders.pObjectProvider<pMediaDocumentGroup>() {
            @Override
            public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
              return p_object.getParents();
            }
          });

      // These item properties and untyped metadata names are answered straight from the group's
      // stored values.
      for(String i_prop : pMediaLibraryConstants.PROPS_ITEM)
        pStringProviders.getDefaultInstance(i_prop, false).addStringProvider(pMediaDocumentGroup.class,
            DEFAULT_PROVIDER_STRING_GETVALUE);

      for(String i_name : pMediaUtil.MNAME_NOTYPE)
        pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocumentGroup.class,
            DEFAULT_PROVIDER_STRING_GETVALUE);

      // This uses the variant without the children fallback, so a group without its own thumbnail
      // resolves to null here.
      pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocumentGroup.class,
          DEFAULT_PROVIDER_THUMBNAIL_FILE);

      pStringProviders.getDefaultInstance("properties.content.summary", false).addStringProvider(
          pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
              return pMediaLibrary.contentSummary(p_object);
            }
          });
      // The created, updated and accessed labels are fixed strings for groups: "Added", "Updated"
      // and "Played".
      pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(
          pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
              return "Added";
            }
          });
      pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(
          pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
              return "Updated";
            }
          });
      pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(
          pMediaDocumentGroup.class, new pStringProviders.pStringProvider<pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroup p_object)
            {
              return "Played";
            }
          });

      // Two separate calls give the loading flag and the custom-loaded flag their own indices.
      FLAGS_LOADING_INDEX = reserveInternalFlagIndex();
      FLAGS_CUSTOM_LOADED_INDEX = reserveInternalFlagIndex();
    }

    /**
     * Same as the full constructor with loading turned on.
     */
    public pMediaDocumentGroup(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key, String p_id)
    {
      this(p_list, p_docs, p_key, p_id, true);
    }

    public pMediaDocumentGroup(pMediaDocumentGroupList p_list, pMediaDocumentList p_docs, pGroupKey p_key,
	    String p_id, boolean p_load)
    {
      // With a null p_id the ID comes from the parent list's next ID for the key, so p_list must
      // not be null in that case.
      super(p_id == null ? pString.toString(p_list.getNextID(p_key)) : p_id);
      putValue("thumbnail.uri.resolve", "true");

      m_parent = p_list;
      m_docs = p_docs;
      m_key = p_key;

      // Without a parent the group skips date seeding, loading and the comparable-string cache.
      if(m_parent == null) return;
      Date i_date = null;
      // A stored added date of zero or less is replaced by the parent's lastModified time; the
      // updated date below follows the same rule.
      if((long)0L >= pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added")))
	m_parent.setProperty(getID(), "metadata.added", pString.toString(m_parent.lastModified()));
      if((long)0L >= pMediaLibraryConstants.PROP_LIST_ITEM_UPDATED_DATE.getLong(m_parent.getProperty(getID(), "metadata.updated")))
	m_parent.setProperty(getID(), "metadata.updated", pString.toString(m_parent.lastModified()));

      // Loading runs after the dates are seeded and before the comparable strings are built.
      if(p_load) load();

      // For each comparable key, the comparable form of the current value (null when absent) is
      // stored under the mapped ID, so these values reflect whatever load put in.
      for(CharSequence i_key : pMediaDocument.COMPARABLE_STRING_IDS_MAP.keySet())
	putValue(pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString
	    .valueOf(getValue(i_key), null)));

    }

    /**
     * Writes the given values to a metadata config file for this group and then signals an update.
     */
    public void changeMetadata(String[] p_values)
    {
      // Example: list ID "tv" and name "My Show" give the path info/tv/ followed by the filename
      // form of "my show", under the library folder.
      File i_file = new File(getMediaLibrary().getFolder(), "info/" + getListID() + '/'
	  + pFilenameUtil.toFilename(getName().toLowerCase()));
      // A failure is printed and reported to the library's error handler together with the group
      // and file, and updated() still runs afterwards.
      try
      {
        pMetadataConfig.setMetadata(i_file, p_values);
      } catch(Throwable ex)
      {
        ex.printStackTrace();
        getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg",
            new Object[] { this, i_file });
      }
      updated();
    }

    /**
     * Created on the first call and the same object returned after that.
     */
    public pSwingObject getMetaData()
    {
      return m_data_metadata == null ? (m_data_metadata = new pSimpleSwingObject()) : m_data_metadata;
    }
  }

}
