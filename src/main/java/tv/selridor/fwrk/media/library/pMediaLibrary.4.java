/*
 * Runs a folder-based media library that keeps named lists of library objects and hands add,
 * remove, rename, group, metadata and play-count work to handler objects, each of which returns a
 * future task. Adding a web URL either re-imports it through a provider client or reads the page
 * for title, year, description, size, length and artwork. It then writes a shortcut file and adds
 * that file like any other. save writes every object list and stamps the save time. openLibrary
 * hands out one cached library per folder, opening and optionally loading it on first use and
 * locking it for each caller.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
   /**
    * Applied to a page title; on a whole match, group 1 becomes the title and group 2 becomes the
    * candidate year.
    */
   public static final Pattern PATTERN_URL_TITLE;

   /**
    * Applied after the first pattern to the possibly shortened title; on a whole match only group
    * 1 is kept.
    */
   public static final Pattern PATTERN_URL_TITLE2;

   /**
    * Object lists keyed by char sequence, created with capacity 40; save walks every value in this
    * map.
    */
   private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<>(40);

   /**
    * Cached answer of ignoreCase, only meaningful once m_ignoreCase_set is true.
    */
   private boolean m_ignoreCase = true;

   private boolean m_ignoreCase_set = false;

   /**
    * Shared cache of open libraries keyed by folder; openLibrary reads, fills and locks it while
    * holding the monitor of its m_cache_libraries map.
    */
   public static final pMediaLibraryCache CACHE;

   private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();

   private pHandler_Threads m_handler_threads = new pHandler_Threads(this);

   private pHandler_Remove m_handler_remove = new pHandler_Remove();

   private pHandler_Rename m_handler_rename = new pHandler_Rename();

   /**
    * Used by the delegating methods to throw an IllegalStateException when their handler field is
    * null.
    */
   private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");

   /**
    * Package-visible handler behind the group move, copy and removal methods and the play-count
    * methods.
    */
   pHandler_Update m_handler_update = new pHandler_Update();

   /**
    * Returns a task that completes the import, or null when any exception is caught along the way.
    */
   public pMediaLibrary_FutureTask add(final URL p_url, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, final pMediaDocument p_reuse_doc)
   {
      try
      {
         // check if the existing URL is actually a known URL and try validate
         if(p_metadata != null)
         {
            // The provider comes from the caller's metadata and falls back to the URL host; a
            // default client for it switches to re-import instead of page reading.
            String i_provider = pString.valueOf(p_metadata.get("metadata.provider"), null);
            if(!pString.isValid(i_provider))
               i_provider = p_url.getHost();                        
            
            pProviderClient i_client = pProviderClient.getDefaultInstance(i_provider, p_url.toString());
            if(i_client != null)
            {
               try
               {
                  String i_owner = null;
                  pMediaLibrary_FutureTask i_task = null;
                  if(p_reuse_doc != null)
                  {
                     // The owner is read before removal because the document's values are needed
                     // after it is gone; it stays null when no document is reused.
                     i_owner = pString.valueOf(p_reuse_doc.getValue("metadata.library.owner"), null);
                     // Removes the reused document without deleting its file, quietly and without
                     // recycling; a null task aborts the re-import.
                     i_task = remove(p_reuse_doc, false, false, false);
                     if(i_task == null)
                        throw new Exception("Removal of current URL failed");
   
                     // get blocks until removal finishes, and the re-add only starts once removal
                     // has reported success.
                     synchronized(i_task)
                     {
                        // wait for remove
                        i_task.get();                        
                     }
   
                     if(!i_task.succeeded())
                        throw new Exception("Removal of current URL failed");
                  }
                  
                  // add the URL Again
                  i_task = i_client.addDiscoveredMovieToLibrary(this, false, !this.isOwnerID(i_owner));
   
                  if(i_task != null)
                     return i_task;
   
                  // A null task from the client counts as failure and goes through the same
                  // logging as any other error.
                  throw new Exception("Unexpected Failure");
               }
               catch(final Throwable ex)
               {
                  // Logs and rethrows; the outer catch blocks print the exception and the method
                  // returns null.
                  if(pStaticTraceImpl.isErrorEnabled())
                     pStaticTraceImpl.error("MediaLibrary", "Failed to reimport ", i_provider, " URL: ", i_client.getURL(), ex);
                  
                  throw ex;
               }            
            }
         }

         // Page values go into i_metadata, and i_map joins the caller's map with it; i_map is what
         // the final add receives.
         HashMap<CharSequence, Object> i_metadata = new HashMap<>();
         pMapUtil.pReadOnlyMap<CharSequence, Object> i_map = new pMapUtil.pReadOnlyMap_pReadOnlyMap<>(p_metadata, new pMapUtil.pReadOnlyMap_Map<>(i_metadata));

         // Type defaults to "Movie", and only that type triggers page reading.
         String i_type = pString.selectValid((String)i_map.get("metadata.type"), "Movie");
         if("Movie".equals(i_type))
         {
            String i_value;
            pAPIClient i_client = new pDefaultAPIClient();
            // Fetches the page body as text; an empty or invalid body skips all page reading and
            // goes straight to writing the shortcut.
            String i_body = pAPIClient.pAPIResponse.toString(i_client.invoke(p_url.toString(), null, null, true, true));
            if(pString.isValid(i_body))
            {
               i_value = pString.valueOf(i_metadata.get("metadata.title"), null);
               String i_value2 = null;
               if(!pString.isValid(i_value))
               {
                  // Prefers the og:title meta property and falls back to the title element when it
                  // is missing.
                  CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:title", "content");
                  if(pString.isValid(v))
                  {
                     Matcher i_matcher = PATTERN_URL_TITLE.matcher(v);
                     if(i_matcher.matches())
                     {
                        v = i_matcher.group(1);
                        i_value2 = i_matcher.group(2);
                     }

                     i_matcher = PATTERN_URL_TITLE2.matcher(v);
                     if(i_matcher.matches())
                     {
                        v = i_matcher.group(1);
                     }

                     if(pString.isValid(v))
                     {
                        i_metadata.put("metadata.title", v.toString().trim());                        
                     }

                     // A year from the title pattern is stored only when no year is already
                     // present.
                     if(pString.isValid(i_value2) && !pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null)))
                     {
                        i_metadata.put("metadata.year", i_value2.trim());
                     }
                  }
                  else
                  {
                     // Same title and year handling as the og:title branch, applied to the title
                     // element's text.
                     v = pHTMLUtil.getElementValue(i_body, 0, "title");
                     Matcher i_matcher = PATTERN_URL_TITLE.matcher(v);
                     if(i_matcher.matches())
                     {
                        v = i_matcher.group(1);
                        i_value2 = i_matcher.group(2);
                     }

                     i_matcher = PATTERN_URL_TITLE2.matcher(v);
                     if(i_matcher.matches())
                     {
                        v = i_matcher.group(1);
                     }

                     if(pString.isValid(v))
                     {
                        i_metadata.put("metadata.title", v.toString().trim());                        
                     }

                     if(pString.isValid(i_value2) && !pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null)))
                     {
                        i_metadata.put("metadata.year", i_value2.trim());
                     }
                  }
               }



               // Description comes from the og:description meta property when none is set yet.
               i_value = pString.valueOf(i_metadata.get("metadata.description"), null);
               if(!pString.isValid(i_value))
               {
                  CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content");
                  if(pString.isValid(v))
                  {
                     i_value = v.toString();
                     // For descriptions starting with this fixed prefix, everything up to and
                     // including the first period is dropped: "Prefix. A heist film" becomes "A
                     // heist film". A period at index 0 or no period keeps the text whole.
                     if(i_value.startsWith("TalkTalk TV"))
                     {
                        int i_pos = i_value.indexOf('.');
                        if(i_pos > 0)
                           i_value = i_value.substring(i_pos+1).trim();
                     }
                  }

                  if(pString.isValid(i_value))
                     i_metadata.put("metadata.description", i_value);
               }

               i_value = Objects.toString(i_metadata.get("metadata.dimension"), null);
               if(!pString.isValid(i_value))
               {
                  // Both og:video:width and og:video:height must be present and parse as base-10
                  // integers.
                  CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:width", "content");
                  if(pString.isValid(v))
                  {
                     CharSequence v2 = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:height", "content");
                     if(pString.isValid(v2))
                     {
                        try
                        {
                           // Width "1280" and height "720" store the Dimension text
                           // "java.awt.Dimension[width=1280,height=720]"; a parse failure leaves
                           // the dimension unset.
                           Dimension i_dim = new Dimension(pIntegerUtil.parseInt(v, 0, v.length(), 10), pIntegerUtil.parseInt(v2, 0, v2.length(), 10));
                           i_metadata.put("metadata.dimension", i_dim.toString());
                        }
                        catch(NumberFormatException ex)
                        {
                        }
                     }
                  }
               }

               i_value = Objects.toString(i_metadata.get("metadata.length"), null);
               if(!pString.isValid(i_value))
               {                  
                  CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:duration", "content");
                  if(pString.isValid(v))
                  {
                     try
                     {
                        // The og:duration value is scaled by 1000, so "5400" becomes 5400000
                        // before it goes to pDuration.
                        i_metadata.put("metadata.length", pDuration.getInstance(pIntegerUtil.parseInt(v, 0, v.length(), 10) * 1000));
                     }
                     catch(NumberFormatException ex)
                     {
                     }
                  }
               }

               // Checked again so the element with class "duration" is used only when the meta
               // property gave no length.
               i_value = Objects.toString(i_metadata.get("metadata.length"), null);
               if(!pString.isValid(i_value))
               {
                  CharSequence i_duration = pHTMLUtil.getElementValueByAttribute(i_body, 0, "class", "duration");
                  if(pString.isValid(i_duration))
                     i_metadata.put("metadata.length", pDuration.getInstance(i_duration));
               }

               // Artwork is taken from og:image only when the provider metadata equals "youtube",
               // ignoring case.
               if(pString.equalsIgnoreCase(pString.valueOf(i_metadata.get("metadata.provider"), null), "youtube"))
               {
                  i_value = Objects.toString(i_metadata.get("metadata.artwork"), null);
                  if(!pString.isValid(i_value))
                  {                  
                     CharSequence v = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:image", "content");
                     if(pString.isValid(v))
                     {
                        try
                        {
                           // The image link is stored as a URI; a malformed link prints its
                           // exception and leaves artwork unset.
                           i_metadata.put("metadata.artwork", new URI(v.toString()));
                        }
                        catch(Throwable ex)
                        {
                           ex.printStackTrace();
                        }
                     }
                  }
               }
            }
         }


         // prepare file for storage in the library
         File i_file_url = null;
         // A reused document keeps its resolved file, so the shortcut below overwrites that file
         // in place.
         if(p_reuse_doc != null)
            i_file_url = p_reuse_doc.getResolvedFile();

         // A new file is needed only when no reused file was resolved.
         if(i_file_url == null)
         {  
            // Title and year prefer page values, then the caller's metadata, then an empty string.
            String i_title = pString.selectValid(pString.valueOf(i_metadata.get("metadata.title"), null), pString.valueOf(p_metadata.get("metadata.title"), null), "");
            String i_year = pString.selectValid(pString.valueOf(i_metadata.get("metadata.year"), null), pString.valueOf(p_metadata.get("metadata.year"), null), "");

            String i_provider = (String)i_metadata.get("metadata.provider");
            if(pString.isValid(i_title))
            {
               // Turns the title into a filename with '-' as the replacement character, then
               // appends " (year)" when a year is known, for example "Heat (1995)".
               i_title = pFilenameUtil.toFilename(i_title, pStringUtil.trimStart(i_title), pStringUtil.trimEnd(i_title), '-');

               if(pString.isValid(i_year))
                  i_title += " (" + i_year.trim() + ")";

               // A valid title leads to prepareMovieURLFile choosing the path from the URL,
               // combined metadata and type.
               i_file_url = prepareMovieURLFile(p_url, i_map, null, i_type);
            }
            else
            {
               // the temp file only provides a unique name
               File i_temp = File.createTempFile("url", ".url");
               // Without a title the file goes under medias/<type>s/ with the temp file's name;
               // type "Movie" gives a path like medias/Movies/url123.url inside the library
               // folder.
               i_file_url = new File(getFolder(), pStringUtil.concat("medias/", i_type, "s/", i_temp.getName()));
            }
         }

         // create URL Shortcut
         pUnix.createFileFolder(i_file_url);
         // Writes a "[url]" section with a URL= line, then records the type as file metadata
         // before the file is added.
         pUnix.writeTextFile("[url]\nURL=", p_url.toString(), i_file_url);

         pMetadataLiteConfig.setMetadata(i_file_url, "metadata.type", i_type);

         // Hands the shortcut file to the file-based add with the combined map and no flags,
         // returning that task.
         return add(i_file_url, i_map, null);
      }
      catch(IOException ex)
      {
         ex.printStackTrace();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Treats a null or missing file as already deleted (true); errors from the file utility are
    * logged and give false.
    */
   private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) 
   {
      if(p_file == null)
         return true;

      else if(!p_file.exists())
         return true;

      try
      {
         return tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
      }
      catch(Throwable ex)
      {
         if(pStaticTraceImpl.isErrorEnabled())
            pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_file.getAbsolutePath(), ex);

         return false;
      }
   }

   public pMediaLibrary_FutureTask add(File p_file)
   {
      return add(p_file, null, null);
   }

   /**
    * A null file returns null; otherwise the add runs through pRunnable_Add with the given flags,
    * and execute returns its task.
    */
   public pMediaLibrary_FutureTask add(File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
   {
      if(p_file == null)
         return null;

      pRunnable_Add i_runnable = new pRunnable_Add(p_file, p_metadata);
      i_runnable.setFlags(p_flags);
      return i_runnable.execute();
   }

   /**
    * List form of the file add; a null list returns null, while the list's contents are left to
    * pRunnable_Add.
    */
   public pMediaLibrary_FutureTask add(List<File> p_files, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, pFlags_AddFiles p_flags)
   {
      if(p_files == null)
         return null;

      pRunnable_Add i_runnable = new pRunnable_Add(p_files, p_metadata);
      i_runnable.setFlags(p_flags);
      return i_runnable.execute();
   }

   /**
    * Delegates to the remove handler; p_delete, p_verbose and p_recycle pass through unchanged.
    */
   public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle)
   {
      return m_handler_remove.remove(p_object, p_delete, p_verbose, p_recycle);
   }

   public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle)
   {
      return m_handler_remove.remove(p_objects, p_delete, p_verbose, p_recycle);
   }

   /**
    * Delegates to the rename handler, which decides how p_replace treats an existing p_new.
    */
   public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace)
   {
      return m_handler_rename.renameParentFolder(p_group, p_old, p_new, p_replace);
   }

   /**
    * Like the other delegating methods below, calls the handler when its field is set; otherwise
    * the state handler throws, and the trailing null is reached only if it returns.
    */
   public pMediaLibrary_FutureTask moveToGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.moveToGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }
   
   public pMediaLibrary_FutureTask moveToGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.moveToGroupGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }
   
   public pMediaLibrary_FutureTask copyToGroup(final Object m_target, pMediaDocumentGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.copyToGroup(m_target, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask copyToGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.copyToGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask removeFromGroup(final Object m_target, pMediaDocumentGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.removeFromGroup(m_target, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask removeFromGroup(final Object[] m_targets, pMediaDocumentGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.removeFromGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }
   
   public pMediaLibrary_FutureTask copyToGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.copyToGroupGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }
   
   public pMediaLibrary_FutureTask removeFromGroupGroup(final Object[] m_targets, pMediaDocumentGroupGroup p_group)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.removeFromGroupGroup(m_targets, p_group);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   /**
    * Metadata edits go through the metadata handler, with p_type selecting the field that gains
    * the values.
    */
   public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values)
   {
      if(m_handler_setMetadata != null)
      {
         return m_handler_setMetadata.addValueToMetadata(m_targets, p_type, p_values);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values)
   {
      if(m_handler_setMetadata != null)
      {
         return m_handler_setMetadata.removeValueFromMetadata(m_targets, p_type, p_values);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   /**
    * Passes the user name, optional rename target and the replace and add-values switches straight
    * to the metadata handler.
    */
   public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
   {
      if(m_handler_setMetadata != null)
      {
         return m_handler_setMetadata.changeMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
   {
      if(m_handler_setMetadata != null)
      {
         return m_handler_setMetadata.changeMetadata(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   /**
    * Applies one set of metadata values across a group through the metadata handler's recursive
    * call.
    */
   public pMediaLibrary_FutureTask changeMetadataRecursive(String p_username, pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
   {
      if(m_handler_setMetadata != null)
      {
         return m_handler_setMetadata.changeMetadataRecursive(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   /**
    * Play-count updates use the same update handler as the group moves.
    */
   public pMediaLibrary_FutureTask markAsPlayed(final Object[] p_objects)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.markAsPlayed(p_objects);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   public pMediaLibrary_FutureTask resetPlays(final Object[] p_objects)
   {
      if(m_handler_update != null)
      {
         return m_handler_update.resetPlays(p_objects);
      }
      
      m_handler_state.throwIllegalStateException();
      
      return null;
   }

   /**
    * Synchronized on the library, so only one save runs at a time; every list is saved before the
    * save date is written to the user properties.
    */
   public synchronized void save()
   {
      boolean i_info = pStaticTraceImpl.isInfoEnabled();

      if(i_info)
         pStaticTraceImpl.info("MediaLibrary", "Saving...");

      for(pMediaLibrary_ObjectList i_list : m_data_lists.values())
         i_list.save();

      // set last save date
      pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.setValue(getUserProperties(), null, System.currentTimeMillis());

      if(i_info)
         pStaticTraceImpl.info("MediaLibrary", "Saving... Done."); 
   }

   /**
    * Runs save on the library's thread handler and reports the result through "notify.status"
    * property change events.
    */
   private void asyncSave()
   {
      pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(null)
      {
         @Override
         public void run()
         {
            try
            {              
               pMediaLibrary.this.save();

               pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
            catch(Throwable ex)
            {
               // Any failure is printed and reported as "Library update failed." instead of being
               // thrown from the worker.
               ex.printStackTrace();
               pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
            }
         }
      };

      i_runnable.setTitle("Save...");
      m_handler_threads.start(i_runnable, 3);               
   }

   /**
    * The first call reads the setting from the user and component properties and caches it; later
    * calls return the cached value.
    */
   public boolean ignoreCase()
   {
      if(!m_ignoreCase_set)
      {
         m_ignoreCase = pMediaLibraryConstants.PROP_LIBRARY_IGNORECASE.getBoolean(getUserProperties(), getComponentProperties());
         m_ignoreCase_set = true;
      }

      return m_ignoreCase;
   }

   /**
    * A null library gives null; otherwise this reopens by the library's folder, so the cached
    * instance for that folder is returned.
    */
   public static pMediaLibrary openLibrary(final pMediaLibrary p_library, final Object p_lock_owner, boolean p_load) throws Throwable
   {
      if(p_library == null)
         return null;

      return openLibrary(p_library.getFolder(), p_lock_owner, p_load);
   }

   public static pMediaLibrary openLibrary(final File p_folder, final Object p_lock_owner, boolean p_load) throws Throwable
   {
      // Lookup, open, cache insert, optional load and lock all happen under the cache map's
      // monitor, so two callers cannot open the same folder twice.
      synchronized(CACHE.m_cache_libraries)
      {
         pMediaLibrary i_library = (pMediaLibrary)CACHE.m_cache_libraries.get(p_folder);
         if(i_library == null)
         {
            // A null result from openLibraryImpl means the folder could not be locked and is
            // thrown as an exception.
            i_library = openLibraryImpl(p_folder, p_lock_owner);
            if(i_library == null)
               throw new Exception("Failed to lock folder...");

            CACHE.put(i_library);

            // Loading happens only on first open; a library already in the cache is not reloaded
            // even when p_load is true.
            if(p_load)
               i_library.load();
         }

         // Every call, hit or miss, records a lock on the folder for p_lock_owner.
         CACHE.m_cache_libraries.lock(p_folder, p_lock_owner);

         if(pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug("MediaLibrary", "Cache: ", CACHE.m_cache_libraries.toString());

         return i_library;
      }      
   }

}
