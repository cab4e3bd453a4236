/*
 * Defines the library folder type, the contract for objects held in a library, and pMediaDocument,
 * a file-backed library entry. pMediaDocument's static initializer registers a string or object
 * provider for each metadata type, plus several fixed keys. Generic lookups by key on a document
 * then read its stored properties, its parent list, or computed fields. Each document wraps its
 * own property maps in an inner pMetadata view and caches default image file locations under
 * internal keys. Several providers and notityUpdatedInParentList depend on m_data_parent_list
 * being set.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.library.data.pHandler_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURIUtil;

/**
 * Library folder that also offers backup, object images, simple access control and a last-modified
 * time; objects inside it reach it through getMediaLibrary().
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
  /**
   * Contract for anything stored in a library: permission checks, list and parent identity, a
   * key/value store, and one default image file per artwork kind.
   */
  public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
  {
    public pMediaLibrary getMediaLibrary();

    public boolean userCanRemove();

    public boolean userCanRename();
    
    public boolean userCanSetMetadata();
    
    public boolean userCanPlay();

    /**
     * pMediaDocument joins this with getID() to build image file names and its sequencing ID, so
     * it must stay stable while those files are in use.
     */
    public String getListID();

    public File getDefaultThumbnailFile();

    public Object getParent();

    /**
     * pMediaDocument's version passes itself to the parent list's m_medias.updated.
     */
    public void notityUpdatedInParentList();

    public Object getValue(CharSequence p_name);

    public Object putValue(String p_name, Object p_value);

    public void updated();

    public File getDefaultBackdropFile();

    public File getDefaultImageFile();

    public File getDefaultPosterFile();

    public File getDefaultScreenshotFile();

    public File getDefaultBannerFile();

    /**
     * pMediaDocument returns five files in fixed order: backdrop, image, poster, screenshot,
     * banner.
     */
    public File[] getDefaultImageFiles();

    public String getType();
  }

  /**
   * Media entry backed by one file; values live in the inherited property store, and the provider
   * registrations below let generic key lookups resolve against it.
   */
  public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pCloneable, pCloned, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID
  {
    /**
     * Title and sort-title types; their comparable forms are computed in the constructor through
     * COMPARABLE_STRING_IDS_MAP.
     */
    public final static pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS = new pMediaUtil.METADATA_TYPE[]
    { pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT };

    /**
     * Runs once when the class initializes, ahead of the later static block that fills
     * COMPARABLE_STRING_IDS_MAP. Each metadata type gets a provider registered for
     * pMediaDocument.class. A lookup of that type's key on a document then runs the provider
     * chosen below.
     */
    static
    {
      for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
      {
        String i_key = i_type.getID();
        // String-valued types get string providers; every other value class gets an object
        // provider in the else branch.
        if (i_type.getValueClass().equals(String.class))
        {
          pMediaUtil.pAbstractProvider_String<pMediaDocument> i_provider = null;
          switch(i_type)
          {
            // Reads the value stored under the parent provider's ID, with "none" as the fallback;
            // unlike the cases below, it does not need a parent list.
            case ALPHABETICAL:
              i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
              {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                  return pString.valueOf(p_doc.getValue(p_parent.getID()), "none");
                }
              };
              break;
            // Order: the stored canonical year if it is valid and not UNKNOWN. Otherwise a fixed
            // store label if the purchase-account provider yields a valid string. Otherwise
            // ALBUM_NAME_UNKNOWN. With no parent list the result is "".
            case YEAR:
              i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
              {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                  if (p_doc.m_data_parent_list != null)
                  {
                    String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                    if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                    String i_pac = pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(p_doc);
                    if (pString.isValid(i_pac))
                    {
                      return "iTunes";
                    }
                    return pMediaLibraryConstants.ALBUM_NAME_UNKNOWN;
                  }
                  return "";
                }
              };
              break;
            // Falls back to the "metadata.rating.library" property. That second value is only
            // checked for null and UNKNOWN, so an empty canonical string is returned as is.
            case RATING_TOMATO:
            {
              i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
              {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                  if (p_doc.m_data_parent_list != null)
                  {
                    String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                    if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                    i_result = getType().canonicalize(p_doc.getProperty("metadata.rating.library"));
                    if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                  }
                  return "";
                }
              };
            }
            break;
            // Same fallback pattern as the rating, using the "metadata.track.library" property.
            case TRACK_POSITION:
            {
              i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
              {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                  if (p_doc.m_data_parent_list != null)
                  {
                    String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                    if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                    i_result = getType().canonicalize(p_doc.getProperty("metadata.track.library"));
                    if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                  }
                  return "";
                }
              };
            }
            break;
            // Any other String-valued type returns its own stored canonical value, or "" when it
            // is missing, UNKNOWN, or there is no parent list.
            default:
            {
              i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(i_type)
              {
                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
                {
                  if (p_doc.m_data_parent_list != null)
                  {
                    String i_result = getType().canonicalize(p_doc.getProperty(getType().getID()));
                    if (pString.isValid(i_result) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
                    {
                      return i_result;
                    }
                  }
                  return "";
                }
              };
            }
            break;
          }

          if (i_provider != null)
          {
            i_type.getProvider().addStringProvider(pMediaDocument.class, i_provider);

            // When a type's library name differs from its ID, the library-name key also gets the
            // default string provider, so either key resolves for a document.
            if (i_type.getLibraryName().equals(i_key) == false)
            {
              // add secondary
              pStringProviders.getDefaultInstance(i_type.getLibraryName(), false).addStringProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_STRING);
            }
          }
        }
        else
        {
          pObjectProviders.pObjectProvider<pMediaDocument> i_provider = null;
          switch(i_type)
          {
            // Returns the pObject.NULL sentinel instead of null when the metadata has no duration.
            case DURATION:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  pDuration i_result = p_object.getMetadata().getDuration();
                  if (i_result != null)
                  {
                    return i_result;
                  }
                  return pObject.NULL;
                }
              };
              break;
            // Returns the dimension as is, which may be null, unlike the duration and last-play
            // cases.
            case DIMENSION:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  return p_object.getMetadata().getDimension();
                }
              };
              break;
            case ADDED:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  return p_object.getAdded();
                }
              };
              break;
            case POSITION:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  return p_object.getPosition();
                }
              };
              break;
            // Passes null to getPlayLastDate and maps a null result to pObject.NULL.
            case PLAY_LASTDATE:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  Date i_result = p_object.getPlayLastDate(null);
                  if (i_result != null)
                  {
                    return i_result;
                  }
                  return pObject.NULL;
                }
              };
              break;
            case PLAY_COUNT:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  return p_object.getPlayCount(null);
                }
              };
              break;
            // Every non-String type without its own case resolves to pObject.NULL for documents.
            default:
              i_provider = new pObjectProviders.pObjectProvider<pMediaDocument>()
              {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
                {
                  return pObject.NULL;
                }
              };
              break;
          }
          i_type.getObjectProvider().addObjectProvider(pMediaDocument.class, i_provider);
        }
      }


      // Names in MNAME_NOTYPE have no metadata type, so they only get the default string provider.
      for (String i_name : pMediaUtil.MNAME_NOTYPE)
      {
        pStringProviders.getDefaultInstance(i_name, false).addStringProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_STRING);
      }


      // Localized description: looks up, on the parent list, the property keyed by this document's
      // ID and "<type ID>.<language>". With type ID X and default language "fr", the key is
      // "X.fr". Returns null, not "", when nothing matches.
      pMediaUtil.pAbstractProvider_String<pMediaDocument> i_provider = new pMediaUtil.pAbstractProvider_String<pMediaLibrary.pMediaDocument>(pMediaUtil.METADATA_TYPE.DESCRIPTION)
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_doc)
        {
          if (p_doc.m_data_parent_list != null)
          {
            Locale i_locale = Locale.getDefault();
            String i_lang = i_locale.getLanguage();
            if (i_lang != null)
            {
              String i_result = p_doc.m_data_parent_list.getProperty(p_doc.getID(), pStringUtil.concat(getType().getID(), ".", i_lang));
              if ((i_result != null) && (i_result.equals(pMediaUtil.UNKNOWN) == false))
              {
                return i_result;
              }
            }
          }
          return null;
        }
      };

      pStringProviders.getDefaultInstance("metadata.description", false).addStringProvider(pMediaDocument.class, i_provider);

      pStringProviders.getDefaultInstance("metadata.name", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
        {
          return p_object.getName();
        }
      });

      pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocument.class, pMediaLibrary.pMediaDocument.DEFAULT_PROVIDER_IMAGE_FILE);

      // Goes through getArtworks, which creates and caches the image handler on first use.
      pObjectProviders.getDefaultInstance("metadata.artworks").addObjectProvider(pMediaDocument.class, new pObjectProviders.pObjectProvider<pMediaDocument>()
      {
        @Override
        public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocument p_object)
        {
          return p_object.getArtworks();
        }
      });

      pStringProviders.getDefaultInstance("properties.label.created", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
        {
          return "Added";
        }
      });

      pStringProviders.getDefaultInstance("properties.label.updated", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
        {
          return "Updated";
        }
      });

      pStringProviders.getDefaultInstance("properties.label.accessed", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
        {
          return "Played";
        }
      });

      // Converts the default thumbnail file to a URI string. Objects.toString turns a null file
      // into the text "null".
      pStringProviders.getDefaultInstance("metadata.thumbnail.uri", false).addStringProvider(pMediaDocument.class, new pStringProviders.pStringProvider<pMediaDocument>()
      {
        @Override
        public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocument p_object)
        {
          File i_file = p_object.getDefaultThumbnailFile();
          return Objects.toString(i_file != null ? pURIUtil.toURI(i_file) : null);
        }
      });
    }

    /**
     * Set at construction and refreshed by updated(); returned by lastModified().
     */
    private long m_lastModified = System.currentTimeMillis();
    /**
     * Parent list read by the providers above; while it is null they return "" or null, and
     * notityUpdatedInParentList cannot be used.
     */
    public pMediaDocumentList m_data_parent_list;
    /**
     * Adapter that exposes this document's own property maps as pMetadata; every lookup, write and
     * update signal is forwarded to the enclosing document.
     */
    private pBaseMetadataImpl m_data_metadata = new pBaseMetadataImpl()
    {
      @SuppressWarnings("unused")
      @Override
      protected pBaseMetadataImpl clone()
      {
        return null;
      }

      // Builds one MetadataID per document key; a null key array gives an empty result.
      @Override
      public pMediaUtil.MetadataID[] getIDs()
      {
        String[] i_ids = pMediaDocument.this.getKeys();
        pMediaUtil.MetadataID[] i_result = new pMediaUtil.MetadataID[i_ids != null ? i_ids.length : 0];
        for (int i = 0; i < i_result.length; i++)
        {
          i_result[i] = new pMediaUtil.MetadataID(i_ids[i]);
        }

        return i_result;
      }

      @Override
      public Object getValue(CharSequence p_id)
      {
        return pMediaDocument.this.getValue(p_id);
      }

      @Override
      public String getProperty(CharSequence p_id, String p_default)
      {
        return pMediaDocument.this.getProperty(p_id, p_default);
      }

      @Override
      protected Map<String, String> getPropsTemp()
      {
        return pMediaDocument.this.getPropsTemp();
      }

      @Override
      protected Map<String, String> getPropsVal()
      {
        return pMediaDocument.this.getPropsVal();
      }

      // Locks on the document instance, not on getDataLock(). The removal is recorded as a
      // "metadata" change carrying the removed value. Returns true only when a non-null value was
      // removed.
      @Override
      public boolean remove(String p_id)
      {
        Object i_value = null;
        synchronized (pMediaDocument.this)
        {
          i_value = pMediaDocument.this.getPropsValue().remove(p_id);
          getPropsChanged().add("metadata", this, pMetadata.KEY_METADATA, i_value);
        }
        return i_value != null;
      }

      @Override
      public Object putValue(int p_mode, String p_id, Object p_value)
      {
        return pMediaDocument.this.putValue(p_mode, p_id, p_value);
      }

      @Override
      protected HashMap<Object, HashMap<String, Object>> getCustomProps()
      {
        return pMediaDocument.this.getCustomProps();
      }

      @Override
      public void signalUpdate()
      {
        pMediaDocument.this.signalUpdate();
      }
    };

    /**
     * Maps each comparable type's ID to its comparison ID. When the library name differs, it also
     * maps the library name to the comparable library name. It is filled after the provider block
     * but before any instance can be built.
     */
    public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.pHashMap_CharSequence<String>();
    static
    {
      for (pMediaUtil.METADATA_TYPE i_type : COMPARABLE_STRING_IDS)
      {
        COMPARABLE_STRING_IDS_MAP.put(i_type.getID(), i_type.getCompID());
        if (i_type.getLibraryName().equals(i_type.getID()) == false)
        {
          COMPARABLE_STRING_IDS_MAP.put(i_type.getLibraryName(), i_type.getCompLibraryName());
        }
      }
    }

    /**
     * -1 means no added time recorded; clones report their clone root's value instead.
     */
    private long m_added = -1L;


    @Override
    public final long getAdded()
    {
      if (getCloneRoot() != null)
      {
        return ((pMediaDocument)getCloneRoot()).getAdded();
      }
      return m_added;
    }

    /**
     * The file object serves as the monitor for the default-file getters, so their
     * check-then-store of a cached file is atomic for callers locking on that same object.
     */
    private Object getDataLock()
    {
      return getFile();
    }

    /**
     * Convenience form that always runs video detection.
     */
    public pMediaDocument(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
    {
      this(p_parent, p_file, p_id, true);
    }

    public pMediaDocument(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id, boolean p_check_video)
    {
      super(p_id, p_file, null);

      // Both flags are written before the parent list is assigned.
      putValue("thumbnail.uri.resolve", true);
      putValue("file.resolve", true);

      m_data_parent_list = p_parent;

      // Tests movie files, URL files, DVD folders, then Blu-ray folders; the first match marks the
      // metadata as having video, and no match leaves it unchanged.
      if (p_check_video == true)
      {
        if (pMovieFileDocumentType.getDefaultInstance().accept(p_file))
        {
          getMetadata().setHasVideo(true);
        }
        else if (pURLFileDocumentType.getDefaultInstance().accept(p_file))
        {
          getMetadata().setHasVideo(true);
        }
        else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file))
        {
          getMetadata().setHasVideo(true);
        }
        else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file))
        {
          getMetadata().setHasVideo(true);
        }
      }

      // For each mapped key, the current value (possibly null) is turned into its comparable form
      // and stored under the mapped comparison key. For example, the title's comparable form goes
      // under its comparison ID.
      for (CharSequence i_key : COMPARABLE_STRING_IDS_MAP.keySet())
      {
        putValue(COMPARABLE_STRING_IDS_MAP.get(i_key), pMediaUtil.METADATA_TYPE.getComparableString(pString.valueOf(getValue(i_key), null)));
      }
    }

    /**
     * Mixes the list ID into getObject()'s hash, so the same object listed in two lists hashes
     * differently.
     */
    @Override
    public int hashCode()
    {
      return pCharSequenceUtil.hashCode(getObject().hashCode(), getListID());
    }

    /**
     * Library ID, list ID and document ID joined by dashes, e.g. "lib-movies-42".
     */
    @Override
    public String getSequencingID()
    {
      return pStringUtil.concat(getMediaLibrary().getID(), "-", getListID(), "-", getID());
    }

    /**
     * Falls back to the file's name when the "name" value is missing or not valid.
     */
    @Override
    public String getName()
    {
      String i_value = pString.valueOf(getValue("name"), null);
      if (pString.isValid(i_value) == false)
      {
        return getFile().getName();
      }
      return i_value;
    }

    /**
     * Only movie and TV-episode subclasses qualify; they do so when the purchase-account provider
     * yields a valid string.
     */
    public boolean isAppleStoreMovie()
    {
      if ((this instanceof pMovies_Media) || (this instanceof pTVShows_Episode))
      {
        return pString.isValid(pStringProviders.getDefaultInstance("metadata.purchase.account", false).toString(this));
      }
      return false;
    }


    /**
     * Disposes the cached image handler and clears its key before the superclass cleanup, so a
     * later getArtworks would build a fresh handler.
     */
    @Override
    public void dispose()
    {
      pHandler_ObjectImages i_handler = getImageHandler();
      if (i_handler != null)
      {
        i_handler.dispose();
      }
      putValue("internal.handler.images", null);
      super.dispose();
    }

    /**
     * Bumps the modification time and drops temporary values so later reads recompute them.
     */
    @Override
    public void updated()
    {
      m_lastModified = System.currentTimeMillis();

      clearTempValues();
    }

    /**
     * A missing or unconvertible value counts as not private.
     */
    public boolean isPrivate()
    {
      return pBooleanUtil.convert(getValue("metadata.library.private"), false);
    }

    public String getOwners()
    {
      return pString.valueOf(getValue("metadata.library.owner"), null);
    }

    public long lastModified()
    {
      return m_lastModified;
    }

    @Override
    public pMetadata getMetadata()
    {
      return m_data_metadata;
    }

    private pHandler_ObjectImages getImageHandler()
    {
      Object i_obj = getValue("internal.handler.images");
      return i_obj instanceof pHandler_ObjectImages ? (pHandler_ObjectImages)i_obj : null;
    }

    /**
     * Creates the image handler on first call and caches it under "internal.handler.images";
     * dispose() releases it.
     */
    private pSimpleList getArtworks()
    {
      pHandler_ObjectImages i_handler = getImageHandler();
      if (i_handler == null)
      {
        putValue("internal.handler.images", i_handler = new pHandler_ObjectImages(this));
      }
      return i_handler.getImages();
    }


    public boolean hasAudio()
    {
      return false;
    }

    public boolean hasMusic()
    {
      return false;
    }


    /**
     * Returns -1 when no position is stored or it cannot be converted; setPosition stores the
     * number as a string.
     */
    public int getPosition()
    {
      return pIntegerUtil.convert(getValue("internal.position") , -1);
    }

    public void setPosition(int p_position)
    {
      putValue("internal.position", pString.toString(p_position));
    }


    /**
     * Cached under an internal key. The first call builds a file in the library folder from
     * getImageName with "backdrop/", the list ID and the document ID. The getters below repeat
     * this with their own prefix and key.
     */
    @Override
    public File getDefaultBackdropFile()
    {
      File i_file = null;
      synchronized (getDataLock())
      {
        Object i_obj = getValue("internal.file.default.backdrop");
        i_file = i_obj instanceof File ? (File)i_obj : null;
        if (i_file == null)
        {
          putValue("internal.file.default.backdrop", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("backdrop/", getListID(), getID())));
        }
      }
      return i_file;
    }

    @Override
    public File getDefaultImageFile()
    {
      File i_file = null;
      synchronized (getDataLock())
      {
        Object i_obj = getValue("internal.file.default.image");
        i_file = i_obj instanceof File ? (File)i_obj : null;
        if (i_file == null)
        {
          putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("image/", getListID(), getID())));
        }
      }
      return i_file;
    }

    @Override
    public File getDefaultPosterFile()
    {
      File i_file = null;
      synchronized (getDataLock())
      {
        Object i_obj = getValue("internal.file.default.poster");
        i_file = i_obj instanceof File ? (File)i_obj : null;
        if (i_file == null)
        {
          putValue("internal.file.default.poster", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("poster/", getListID(), getID())));
        }
      }
      return i_file;
    }

    @Override
    public File getDefaultScreenshotFile()
    {
      File i_file = null;
      synchronized (getDataLock())
      {
        Object i_obj = getValue("internal.file.default.screenshot");
        i_file = i_obj instanceof File ? (File)i_obj : null;
        if (i_file == null)
        {
          putValue("internal.file.default.screenshot", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("screenshot/", getListID(), getID())));
        }
      }
      return i_file;
    }

    @Override
    public File getDefaultBannerFile()
    {
      File i_file = null;
      synchronized (getDataLock())
      {
        Object i_obj = getValue("internal.file.default.banner");
        i_file = i_obj instanceof File ? (File)i_obj : null;
        if (i_file == null)
        {
          putValue("internal.file.default.banner", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pMediaLibrary.getImageName("banner/", getListID(), getID())));
        }
      }
      return i_file;
    }

    /**
     * Calling this creates any of the five cached default files that do not exist yet.
     */
    @Override
    public File[] getDefaultImageFiles()
    {
      return new File[]
      { getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile() };
    }

    /**
     * Requires a non-null parent list; with a null list this throws NullPointerException.
     */
    @Override
    public void notityUpdatedInParentList()
    {
      m_data_parent_list.m_medias.updated(this);
    }
  }


}
