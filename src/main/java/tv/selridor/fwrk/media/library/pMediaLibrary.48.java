/*
 * Keeps media libraries in two maps: an object cache keyed by folder that counts locks per owner,
 * and a map keyed by ID for lookup. put fills both, and unlock releases a lock in the cache and
 * drops the ID entry once no locks remain.
 */
package tv.selridor.fwrk.media.library;

import java.util.HashMap;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObjectCache;

public class pMediaLibrary extends pFrameworkObject_Folder
implements
    pHasBackup,
    pMediaLibrary_ObjectImages,
    pHasSimpleAccessControl,
    pHasLastModified
{  
  /////////////
  // helpers //
  /////////////

  public static interface pHasHandler_Counters
  {
    public pMediaLibrary.pHandler_Counters getHandlerCounters();
  }
  
  public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters
  {
  }
  
  public static class pMediaLibraryCache
  {
    /////////////
    // library //
    /////////////
    
    private final HashMap<String, pMediaLibrary> m_libraries = new HashMap<String, pMediaLibrary>();
    
    private final pObjectCache m_cache_libraries = new pObjectCache("0", "Media Libraries")
    {
    };
    
    /////////////
    // methods //
    /////////////
    
    private void put(pMediaLibrary p_library)
    {
      m_cache_libraries.put(p_library.getFolder(), p_library);
      m_libraries.put(p_library.getID(), p_library);
    }
    
    private int unlock(pMediaLibrary p_library, Object p_lock_owner)
    {
      // The returned value is the number of locks still held on this folder.
      int i_lock_count = m_cache_libraries.unlock(p_library.getFolder(), p_lock_owner);
      switch(i_lock_count)
      {
        // Only a count of zero removes the ID entry, so a library with two lock owners stays
        // findable by ID after one of them unlocks.
        case 0:
          m_libraries.remove(p_library.getID());
          break;
      }
      return(i_lock_count);
    }
    
    //////////////////////////
    // construction methods //
    //////////////////////////
    
    private pMediaLibraryCache()
    {
      m_cache_libraries.setRemoveObsoleteObjects(false);
      // Unlocked libraries leave the cache, matching unlock's removal of the ID entry.
      m_cache_libraries.setRemoveUnlockedObjects(true);
      
      // Publishes this cache in the shared default cache under the library class name.
      pObjectCache.getDefaultInstance().put(pMediaLibrary.class.getName(), m_cache_libraries);  
    }
    
    public pMediaLibrary getLibraryByID(String p_id)
    {
      // Returns null for an ID never put or removed by unlock.
      return(m_libraries.get(p_id));
    }
  }
}
