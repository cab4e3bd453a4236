/*
 * Holds pMediaLibrary, a folder-backed framework object whose inner pRunnable_SetMetadata applies
 * a map of metadata values to either a single pMediaDocument or a pMediaDocumentGroup. Each
 * variant first writes the values into the library's own properties, reports the object once to
 * the calling runnable and fires property changes. It then optionally writes the values and
 * artwork into the media file or folder through pFileSetMetadata. The document variant goes on to
 * rename the file, re-import it when its media type changed, and refresh the track list when a
 * language key was given. The three handler fields are shared with those later steps: rename, add
 * files and artwork download.
 */
package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pTVShows_Seasons;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{

  // PUBLIC
  
  public static final String[] MNAME_UNCHANGED =
    new String[]
    { 
      "metadata.title",
      "metadata.year",
      "metadata.artist",
      "metadata.album",
      "metadata.track",
      "metadata.disc",
      "metadata.season",
      "metadata.tv.episode",
      "metadata.tv.episode.id",
      "metadata.show",
    };

  /**
   * Used by the document variant to re-import a file whose media type changed after the edit.
   */
  private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
  /**
   * Used by the document variant for the rename step that runs after metadata and artwork are
   * saved.
   */
  private pHandler_Rename m_handler_rename = new pHandler_Rename();
  /**
   * Package-visible; the group variant uses it to download artwork when neither branch stored it.
   */
  pHandler_Update m_handler_update = new pHandler_Update();

  private class pHandler_SetMetadata
  {
    protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary
    {
      /**
       * Document variant; p_runnable may be null, and every use except the rating step is guarded.
       * p_rename null means no rename, p_replace is passed to renameImpl, and p_addvalues makes
       * list types append to rather than replace the existing value.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable,
                                        pMediaDocument p_doc,
                                        Map<String,Object> p_values,
                                        File p_rename,
                                        boolean p_replace,
                                        boolean p_addvalues)
      {
        // debug
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"...");
        
        String i_pname;
        pMediaUtil.METADATA_TYPE i_type;
        String i_value
          = null;

        // Read before any change so the re-import check further down compares the file's new type
        // against the type the library held when the call began.
        String i_mtype
          = pStringProviders.getDefaultInstance("metadata.type",false).toString(p_doc);

        boolean i_updated
          = false;
        // Keeps reportUpdatedObject and the tmp.transaction marker to one call per invocation,
        // whichever of the two loops touches the document first.
        boolean i_report_done
          = false;

        // ---------------------------------------------------------------------
        // Metadata ...
        // ---------------------------------------------------------------------

        // metadata to save
        ArrayList<String> i_metadata_to_save
          = null;
        // for
        for (String i_pname_original : p_values.keySet())
        {
          // i_type
          i_type
            = pMediaUtil.METADATA_TYPE.getType(i_pname_original);
          // Keys with no METADATA_TYPE are ignored here; names listed in MNAME_PRES are picked up
          // by the second loop instead.
          if (i_type == null)
            continue;

          // debug
          if (pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug("MediaLibrary","Changing metadata for ",p_doc.toString(),"... ",i_pname_original,"...");

          // action at once
          i_value = Objects.toString(p_values.get(i_pname_original),null);
          // Ratings go to the per-user rating keyed by the runnable's user name, so they are
          // dropped without a runnable, and they never reach the saved-metadata list or the
          // property-change event.
          if (i_type == pMediaUtil.METADATA_TYPE.RATING)
          {
            if (p_runnable != null)
            {
              int i_ivalue = pUserRatings.toInteger(i_value);
              p_doc.setUserRating(p_runnable.getUserName(),i_ivalue);
              i_updated = true;
              if (! i_report_done)
              {
                i_report_done = true;
                if (p_runnable != null)
                  p_runnable.reportUpdatedObject(p_doc);
                p_doc.putValue("tmp.transaction",p_runnable);
              }
            }
            continue;
          }

          // prepare
          if (! pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
          {
            String i_value_old = p_doc.m_data_parent_list.getProperty(p_doc.getID(),i_type.getLibraryName());
            if ((i_value_old != null) && (i_value != null) && i_value_old.equals(i_value))
            {
              continue;
            }
          }
          // switch(type)
          switch(i_type)
          {
            case GENRES:
            case STYLES:
            case LABELS:
            case NETWORKS:
            case KEYWORDS:
            case FILES:
            {
              // Append mode joins old and new with a pipe, for example existing "Rock" plus "Jazz"
              // gives "Rock|Jazz" before normalization.
              if (p_addvalues)
              {
                String i_ovalue
                  = i_type.getProvider().toString(p_doc);
                if (pString.isValid(i_ovalue))
                  i_value = pStringUtil.concat(i_ovalue,"|",i_value);
              }
              else
              {
                // Without append mode, a value starting with "+ " still appends: old "Rock" and "+
                // Jazz" concatenate the whole old string, a "|" and the new text from index 2,
                // giving "Rock|Jazz".
                if ((i_value != null) && i_value.startsWith("+ "))
                {
                  String i_ovalue
                    = i_type.getProvider().toString(p_doc);
                  if (pString.isValid(i_ovalue))
                    i_value = pStringUtil.concat(i_ovalue,0,i_ovalue.length(),"|",0,1,i_value,2,i_value.length());
                }
              }
              // The pipe-separated list is passed through uniqTrim, and selectValid chooses
              // between that result and pMediaUtil.UNKNOWN.
              String i_nvalue
                = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
              i_value = pString.selectValid(i_nvalue.toString(),pMediaUtil.UNKNOWN);
              // no break;
            }
            // List types fall through into this case, so their normalized value is also matched
            // against the season pattern; a full match keeps only group 1.
            case TV_SEASON:
            {
              Matcher i_matcher
                = pTVShows_Seasons.PATTERN_SEASON.matcher(i_value);
              if (i_matcher.matches())
                i_value = i_matcher.group(1);
            }
            default:
            break;
          }

          // fix original ?
          if (! i_type.getLibraryName().equals(i_type.getID()))
          {
            if (pString.isValid(i_value))
              p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getLibraryName(),i_value);
            else
              p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getLibraryName(),pMediaUtil.UNKNOWN);
          }

          // notify
          if (! i_report_done)
          {
            i_report_done = true;
            if (p_runnable != null)
              p_runnable.reportUpdatedObject(p_doc);
            p_doc.putValue("tmp.transaction",p_runnable);
          }

          // prepare metadata to save
          p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_type.getID(),i_value);
          if (i_metadata_to_save == null)
            i_metadata_to_save = new ArrayList<String>();
          i_metadata_to_save.add(i_type.getID());
          i_metadata_to_save.add(i_value);

          // fire changes
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(),null,p_doc);

          // done
          i_updated = true;
        }
        // save metadata
        if (i_metadata_to_save != null)
          p_doc.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));

        // for
        for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
        {
          // pname
          i_pname = pMediaLibraryConstants.MNAME_PRES[i];

          // debug
          if (pStaticTraceImpl.isDebugEnabled())
            pStaticTraceImpl.debug("MediaLibrary","Changing metadata for ",p_doc.toString(),"... ",i_pname,"...");

          // update property
          i_value = Objects.toString(p_values.get(i_pname),null);
          // Only valid values are stored; these keys are not added to the saved-metadata list and
          // fire no property change.
          if (pString.isValid(i_value))
          {
            p_doc.m_data_parent_list.setProperty(p_doc.getID(),i_pname,i_value);
            if (! i_report_done)
            {
              i_report_done = true;
              if (p_runnable != null)
                p_runnable.reportUpdatedObject(p_doc);
              p_doc.putValue("tmp.transaction",p_runnable);
            }

            // done
            i_updated = true;
          }
        }

        // updated
        if (i_updated)
          p_doc.m_data_parent_list.m_medias.updated(p_doc);
        // The marker set while reporting is cleared here, so it is present only during the
        // property updates above.
        p_doc.putValue("tmp.transaction",null);
        
        // ---------------------------------------------------------------------
        // Update media object ...
        // ---------------------------------------------------------------------

        // debug
        if (pStaticTraceImpl.isInfoEnabled())
          pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Metadata done.");

        // resolve file
        File i_file
          = p_doc.getFile();
        i_file = pFileUtil.resolveFile(i_file);

        // File writing happens when the user property is on, when p_values carries the same
        // property name with a value that converts to true (a per-call override), or always for
        // picture folders and book media.
        if (pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties())
          ||
            pBooleanUtil.convert(p_values.get(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName()))
         ||
            (p_doc instanceof pPictures_PictureFolder)
         ||
            (p_doc instanceof pBooks_Media))
        {
          pFileSetMetadata i_service
            = null;

          // tracks ?
          if (i_updated)
          {
            // If the document names a separate tracks file, all values are written there and
            // i_file is repointed to it, so artwork saving, renaming and the type check below also
            // act on that file.
            String i_tracks_file
              = Objects.toString(p_doc.getValue("metadata.tracks.file"),null);
            if (pString.isValid(i_tracks_file))
            {
              i_file = new File(i_tracks_file);
              i_file = pFileUtil.resolveFile(i_file);
              i_service = pFileSetMetadata.newInstance(i_file);
              for (String i_pname_original : p_values.keySet())
                i_service.putValue(i_pname_original,p_values.get(i_pname_original));
              // debug
              if (pStaticTraceImpl.isInfoEnabled())
                pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save changes info file...");
              // save changes
              i_service.invoke();
              // debug
              if (pStaticTraceImpl.isInfoEnabled())
                pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save changes info file... Done.");
            }
          }

          // provider
          String i_provider
            = pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc);

          // embed info
          if ((i_updated || (p_values.containsKey("metadata.artwork")))
           && (! pString.equalsIgnoreCase(i_provider,"iTunes")))
          {
            // debug
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save info into file...");

            if (i_service != null)
            {
              i_service = pFileSetMetadata.newInstance(i_file);
              for (String i_pname_original : i_service.getValues().keySet())
              {
                // skip rating !
                if (! pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                if (i_pname_original.equals("metadata.rating"))
                  continue;
                // put value
                i_service.putValue(i_pname_original,i_service.getValues().get(i_pname_original));
              }
            }
            else
            {
              // All caller values are copied, except that metadata.rating is skipped unless the
              // rating-save configuration flag is true.
              i_service = pFileSetMetadata.newInstance(i_file);
              for (String i_pname_original : p_values.keySet())
              {
                // skip rating !
                if (! pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                if (i_pname_original.equals("metadata.rating"))
                  continue;
                // put value
                i_service.putValue(i_pname_original,p_values.get(i_pname_original));
              }
            }
            // Keys already put by the caller are left alone; the rest are filled from the
            // document's current values before the write is invoked.
            for (String i_key : MNAME_UNCHANGED)
            {
              if (i_service.contains(i_key))
                continue;
              i_service.putUnchangedValue(i_key,p_doc.getValue(i_key));
            }
            i_service.invoke();

            // debug
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Save info into file... Done.");
          }

          // store artwork
          if (p_values.containsKey("metadata.artwork"))
          {
            // artwork in file ?
            if ((i_service == null)
             || (i_service.getValues().containsKey("metadata.artwork")))
            {
              pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_file);
            }
            // update default artwork
            {
              p_doc.getParent().setDefaultThumbnailFile(p_doc,null);
              p_doc.m_data_parent_list.prepareArtwork(null,p_doc,p_doc,i_file,null,null);
            }
          }
        }
        else
        {
          // Without file writing, artwork is still saved when given; saveArtworkToMediaFile's
          // result decides whether the library stores it, and failures while storing are only
          // logged.
          File i_saved;
          // store artwork
          if (p_values.containsKey("metadata.artwork"))
          {
            // artwork saved to file ?
            i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_file);
            // update default artwork
            if (i_saved != null)
            try
            {
              p_doc.getParent().setDefaultThumbnailFile(p_doc,null);
              p_doc.m_data_parent_list.storeArtwork(p_doc,i_saved);
            }
            catch(Exception ex)
            {
              if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("MediaLibrary","Failed to store artwork: ",i_saved.getAbsolutePath(),ex);
            }
          }
        }

        // ---------------------------------------------------------------------
        // update file
        // ---------------------------------------------------------------------

        boolean i_check
          = p_values.containsKey("metadata.type");

        // rename after
        if (p_rename != null)
        {
          // debug
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Renaming file...");
          // rename
          if (pMediaLibrary.this.m_handler_rename.renameImpl(p_runnable,null,i_file,p_rename,p_replace))
            i_check = false;
          // debug
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Renaming file... Done.");
        }

        // re-add file if changed type
        if (i_check)
        {
          // A fresh pRunnable_Add is used only to read the type from the file; if it differs from
          // the type captured at the start, the file is added again with playlist files excluded,
          // its actions are passed on to the caller's runnable, and the method returns before the
          // track-list step.
          pRunnable_Add i_transaction
            = new pRunnable_Add(i_file,null);
          String i_ntype = i_transaction.prepareStringMetaData(i_file,"metadata.type",null);

          // media type changed: re-import the file
          if (! pString.equals(i_ntype,i_mtype))
          {

            // debug
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Re-importing file...");
            // re-add
            m_handler_addfiles.addFile(i_transaction,i_file,null,pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
            // append actions
            if (p_runnable != null)
            for (pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
              p_runnable.addAction(i_action);
            // debug
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Re-importing file... Done.");
            return;
          }
        }

        // ---------------------------------------------------------------------
        // update translations (if applicable)
        // ---------------------------------------------------------------------

        // if language metadata set - reload the track list
        if ((p_values.get("metadata.lang") != null)
         || (p_values.get("metadata.lang.subtitles") != null))
        {
          // debug
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Updating track list (async)...");
          pRunnable_UpdateMetadata i_tracks_runnable
            = new pRunnable_UpdateMetadata();
          i_tracks_runnable.
            updateDocument(p_doc,new String[] { "metadata.tracks" },true);

          // debug
          if (pStaticTraceImpl.isInfoEnabled())
            pStaticTraceImpl.info("MediaLibrary","Changing metadata for ",p_doc.toString(),"... Updating track list (async)... Done.");
        }

      }

      /**
       * Group variant: the same property flow without rename or re-import. It also fires an
       * "updated." plus type ID event carrying old and new values whenever they differ, with the
       * old value read from the type's provider before the change.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable,
                                        pMediaDocumentGroup p_group,
                                        Map<String,Object> p_values,
                                        boolean p_addvalues)
      {
        // ---------------------------------------------------------------------
        // Metadata ...
        // ---------------------------------------------------------------------

        boolean i_forced
          = pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties());

        String i_pname;
        pMediaUtil.METADATA_TYPE i_type;
        String i_value_old
          = null;
        String i_value_new
          = null;
        boolean i_report_done
          = false;

        // for
        for (String i_pname_original : p_values.keySet())
        {
          // i_type
          i_type
            = pMediaUtil.METADATA_TYPE.getType(i_pname_original);
          if (i_type == null)
            continue;

          // pname
          i_pname = i_type.getID();

          // get old value
          i_value_old = i_type.getProvider().toString(p_group);

          // action at once
          i_value_new = Objects.toString(p_values.get(i_pname_original),null);

          if (! i_forced)
          {
            // prepare
            String i_value_old_2 = p_group.getProperty(i_type.getLibraryName());
            if ((i_value_old_2 != null) && (i_value_new != null) && i_value_old_2.equals(i_value_new))
            {
              continue;
            }
          }
          // switch(type)
          switch(i_type)
          {
            case FILES:
            case KEYWORDS:
            case NETWORKS:
            case GENRES:
            case STYLES:
            case LABELS:
            {
              if (p_addvalues)
              {
                String i_ovalue
                  = i_type.getProvider().toString(p_group);
                if (pString.isValid(i_ovalue))
                  i_value_new = i_ovalue + "|" + i_value_new;
              }
              String i_nvalue
                = pStringList.uniqTrim(i_value_new,'|','|',pMediaUtil.UNKNOWN);
              i_value_new = pString.selectValid(i_nvalue.toString(),pMediaUtil.UNKNOWN);
            }
            default:
            break;
          }

          // fix original ?
          if (! i_type.getLibraryName().equals(i_type.getID()))
          {
            if (pString.isValid(i_value_new))
              p_group.setProperty(i_type.getLibraryName(),i_value_new);
            else
              p_group.setProperty(i_type.getLibraryName(),pMediaUtil.UNKNOWN);
          }

          // update property
          p_group.setProperty(i_pname,i_value_new);
          if (! i_report_done)
          {
            i_report_done = true;
            if (p_runnable != null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction",p_runnable);
          }
            
          // fire changes
          if (! pString.equals(i_value_old,i_value_new))
            pMediaLibrary.this.firePropertyChange("updated.".concat(i_type.getID()),null,new PropertyChangeEvent(p_group,i_type.getID(),i_value_old,i_value_new));
          
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(),null,p_group);
        }

        // for
        for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2)
        {
          // pname
          i_pname = pMediaLibraryConstants.MNAME_PRES[i];

          // As in the document version, a property that p_values has no value for stays.
          i_value_new = Objects.toString(p_values.get(i_pname),null);
          // Unlike the document variant, an empty but non-null string is still stored, because
          // only null is skipped here.
          if (i_value_new == null)
            continue;

          // get old value
          i_value_old = Objects.toString(p_group.getValue(i_pname),null);

          // update property
          p_group.setProperty(i_pname,i_value_new);
          if (! i_report_done)
          {
            i_report_done = true;
            if (p_runnable != null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction",p_runnable);
          }
        }

        // Notifies the media list unconditionally, even when every key was skipped.
        p_group.getParentList().m_medias.updated(p_group);

        // cleanup previous transactions
        p_group.putValue("tmp.transaction",null);

        // ---------------------------------------------------------------------
        // Update artwork, ...
        // ---------------------------------------------------------------------

        boolean i_artwork_done
          = false;

        // No per-call override exists here; only the user property or a picture or book group
        // enables folder writing.
        if (pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties())
          ||
            (p_group instanceof pPictures_Group)
         ||
            (p_group instanceof pBooks_Group))
        {
          File i_folder
            = p_group.resolveFolder();

          // When no folder can be resolved, nothing is written and artwork falls through to the
          // download step at the end.
          if (i_folder != null)
          {
            // Every caller value, including rating, is written to the folder with no unchanged-key
            // filling.
            pFileSetMetadata i_service
              = pFileSetMetadata.newInstance(i_folder);
            for (String i_pname_original : p_values.keySet())
              i_service.putValue(i_pname_original,p_values.get(i_pname_original));
            i_service.invoke();

            // store artwork
            if (p_values.containsKey("metadata.artwork"))
            {
              // artwork in file ?
              if (i_service.getValues().containsKey("metadata.artwork"))
              {
                pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_folder);
              }
              else
              {
                i_artwork_done = true;
              }
              // update default artwork
              p_group.getParentList().updateArtwork(p_group,i_folder);
              i_artwork_done = true;
            }

          }
        }
        else
        {
          // Artwork without folder writing counts as done only when a folder resolves and
          // saveArtworkToMediaFile returns a file.
          File i_saved;

          // store artwork
          if (p_values.containsKey("metadata.artwork"))
          {
            File i_folder
              = p_group.resolveFolder();
            if (i_folder != null)
            {
              // artwork saved to file ?
              i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values,i_folder);
              // update default artwork
              if (i_saved != null)
              {
                p_group.getParentList().updateArtwork(p_group,i_folder);
                i_artwork_done = true;
              }
            }
          }
        }

        // store artwork
        if (p_values.containsKey("metadata.artwork") && (! i_artwork_done))
        {
          Object i_file
            = p_values.get("metadata.artwork");
          if (i_file instanceof File)
          {
            m_handler_update.downloadArtworkImage(p_group,new pImageURIDocument(((File)i_file).toURI()));
          }
        }

      }

    }

  }

}
