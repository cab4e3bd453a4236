/*
 * A media library folder whose nested list tracks documents by id and by backing file. At load,
 * the list reads numbered property slots, one per document, each with a "file" property, and
 * builds a file index where one file maps to a single document or to an array of documents. It
 * also restores each document's playback fragment from its properties. Artwork storing records
 * which document owns a source image, which others share it, and a session value keyed by list and
 * document id. Removal undoes each of these steps for a document.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	/**
	 * Reached by every list through getMediaLibrary(); remove() drops documents from it.
	 */
	private pHandler_FindMetadata	m_handler_findMetadata=new pHandler_FindMetadata();
	/**
	 * prepareBackdrop and preparePoster pass found images to downloadImage on this handler.
	 */
	private pHandler_SetImage		m_handler_setImage=new pHandler_SetImage();

	public interface pHasHandler_Counters{
		pHandler_Counters   getHandlerCounters();
	}
	/**
	 * Holds one list's documents; load() must run before get, search or remove, since it creates
	 * both maps.
	 */
	public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters{
		private pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument>	m_medias;	
		/**
		 * A value is a pMediaDocument, or a pMediaDocument[] once several documents point at the
		 * same file.
		 */
		private HashMap<File,  Object>	m_medias_index;
		/**
		 * Number of numbered slots, read from PROP_LIST_INDEX_MAX; slot ids run from "0" to this
		 * value minus one.
		 */
		private int						m_medias_max_index=0;
		/**
		 * Returns false only when the document has no default thumbnail file. If another document
		 * already owns this source path, this document joins that owner's shares list. Otherwise
		 * the image is either referred to by path or copied into the thumbnail.
		 */
		private boolean storeArtFile(pMediaDocument p_document,File i_art, boolean p_refer_enabled)throws pIOException, pFileNotFoundException, IOException{	
			final pBaseStringBuilder 						i_sb=new pBaseStringBuilder();
			final String									i_id=getProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").id"),null);
			final String									i_shares_id;
			final String									i_sharing;
			// Example: art.(path).id is "3" and the document is "5"; with shares "3", shares
			// becomes "3,5" and document 5 gets metadata.artwork.id "3".
			if(i_id !=null && !pString.equals(i_id,p_document.getID())){/*	Shared	*/
				i_shares_id=pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").shares");
				i_sharing  =getProperty(i_shares_id,null,"");
				setProperty(i_shares_id,null,pStringUtil.concat(i_sharing,",",p_document.getID()));
				setProperty(p_document.getID(),"metadata.artwork.id",i_id);
				p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),pString.toString(i_art.lastModified()));
				return true;
			}else{
				// Also reached when this document already owns the path, so the artwork is stored
				// again.
				final File	i_artf	=getDefaultThumbnailFile(p_document.getID());
				if(i_artf!=null){
					// Referring by path needs a non-temporary thumbnail, the caller's consent and
					// the list's config flag; the thumbnail copy is then deleted.
					if(!(i_artf instanceof pTempFile) && p_refer_enabled && getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED,getID())){
						/*	Refer to the artwork by its path instead of copying it	*/
						setProperty(p_document.getID(),"metadata.artwork",i_art.getAbsolutePath()); 
						// The session time records the source artwork's modification time, not
						// the thumbnail's.
						final String i_uid=pString.toString(i_art.lastModified());
						getMediaLibrary().delete(i_artf,false,false);
						p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),i_uid);
						return true;
					}
					// The parent folder is created first so the copy has somewhere to land.
					pUnix.createFileFolder(i_artf);	
					pUnix.copyFile(i_art,i_artf);
					// The thumbnail gets the current time, while the session value below keeps the
					// source image's time.
					i_artf.setLastModified(System.currentTimeMillis());
					// A failed backup is only logged; the artwork still counts as stored and true
					// is returned.
					try{ 
						File i_backup=getMediaLibrary().getBackupFile(i_artf);
						if(i_backup!=null && pUnix.testFileExists(i_artf))pUnix.copyFile(i_artf,i_backup); 
					}catch(Exception ex){
						if(pStaticTraceImpl.isWarningEnabled())pStaticTraceImpl.warn("MediaLibrary","Failed to save backup for file: ",i_artf.getAbsolutePath(),ex.getMessage());
					}
					// These four properties make this document the owner: its own artwork id, the
					// path's owner, a shares list reset to just this id, and the reverse mapping
					// from id to path.
					setProperty(p_document.getID(),"metadata.artwork.id",p_document.getID());
					setProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").id"),null,p_document.getID());
					setProperty(pBaseStringBuilder.append(i_sb,"art.(",i_art.getAbsolutePath(),").shares"),null,p_document.getID());
					setProperty(pBaseStringBuilder.append(i_sb,"art.",p_document.getID()),null,i_art.getAbsolutePath());
					p_document.getMediaLibrary().putValue(pBaseStringBuilder.append(i_sb,"session_t_",p_document.getListID(),"_",p_document.getID()),pString.toString(i_art.lastModified()));
					return true;
				}else
					return false;
			}	
		}
		/**
		 * Looks in the "=Html" folder beside the media file, first for a BD_ name derived from the
		 * media file's name without its extension, then for BD_ALL.jpg. If neither exists, the
		 * document's default backdrop file is deleted.
		 */
		private void   prepareBackdrop(pRunnable_Add p_transaction, pMediaDocument p_doc,File p_file){
			
			final File  i_parent=p_file.getParentFile();	
			File i_bd=new File(i_parent,pFilenameUtil.getNameNoExtension("=Html/BD_",p_file,".jpg").toString());
			if(i_bd.exists()){
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP,p_doc,i_bd);
			}else{
				i_bd=new File(i_parent,"=Html/BD_ALL.jpg");
				if(i_bd.exists()){
					p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP,p_doc,i_bd);
				}else{
					getMediaLibrary().delete(p_doc.getDefaultBackdropFile(),false,false);
				}
			}
		}
		/**
		 * Same search as prepareBackdrop, using PS_ names for the poster.
		 */
		private void   preparePoster(pRunnable_Add p_transaction, pMediaDocument p_doc,File p_file){
			final File  i_parent=p_file.getParentFile();	
			File i_bd=new File(i_parent,pFilenameUtil.getNameNoExtension("=Html/PS_",p_file,".jpg").toString());
			if(i_bd.exists()){
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER,p_doc,i_bd);
			}else{
				i_bd=new File(i_parent,"=Html/PS_ALL.jpg");
				if(i_bd.exists()){
					p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER,p_doc,i_bd);
				}else{
					getMediaLibrary().delete(p_doc.getDefaultPosterFile(),false,false);
				}
			}
		}
		/**
		 * Only for regular files with video that are not .url files. A screenshot goes to a
		 * temporary JPEG and is re-saved at 600 before being set as the IMAGE with URI "capture".
		 * Any failure is logged and leaves the image unchanged.
		 */
		private void   prepareImage(pRunnable_Add p_transaction, pMediaDocument i_doc,File p_file){
			if(p_file.isFile() &&  i_doc.getMetadata().hasVideo()){
				if(!pFilenameUtil.extensionMatches(p_file,".url")){
					try{
						final	pTempFile	i_thumb=pFileUtil.createTempFile("scc",".jpg");
						pTranscoderManager.screenshot(p_file,-1L,i_thumb,i_doc.getMetadata().getDuration(),i_doc.getFragment());
						if(i_thumb.exists()){
							pMediaPlugin.saveToJPEG(i_thumb,i_thumb,i_thumb,600);
							i_doc.getMediaLibrary().setImage(IMAGE_TYPE.IMAGE,null,i_doc,i_thumb,"capture",false,false);
							i_doc.setProperty(IMAGE_TYPE.IMAGE.getMNAME_URIS(),"capture");			
						}
					}catch(Exception ex){
						if(pStaticTraceImpl.isErrorEnabled())pStaticTraceImpl.error("MediaLibrary","Failed to prepare image from ",p_file.getAbsolutePath(),ex);
					}
				}
			}
		}
		public pMediaDocument	get(String p_id){
			return m_medias.get(p_id);
		}
		/**
		 * Returns null when several documents share the file, because the index then holds an
		 * array.
		 */
		public pMediaDocument	get(File p_file){
			final Object 	i_doc=m_medias_index.get(p_file);
			if(i_doc instanceof pMediaDocument){
				return((pMediaDocument)i_doc);
			}else{
				return null;
			}
		}
		/**
		 * Both lists are reused and cleared when given. The match list is refilled for each field
		 * in MNAME_SEARCH. Each match's user object is turned into an id string and added once, in
		 * order of first hit.
		 */
		public List<String> search(pString.pTextMatch p_text,pString.pTextMatch p_textb,List<String> i_result,List<pString.pTextMatch.pMatch> p_matches){
			if(i_result==null){
				i_result=new ArrayList<String>();
			}else{
				i_result.clear();
			}
			for(final String i_id:pMediaLibraryConstants.MNAME_SEARCH){
				if(p_matches==null){
					p_matches=new ArrayList<>();
				}else{
					p_matches.clear();
				}
				final List<pString.pTextMatch.pMatch> 	i_matches=m_medias_storage.search(i_id,p_text,p_textb,p_matches);
				if(i_matches!=null){
					final int i_len=i_matches.size();
					for(int i=0;i<i_len;i++){
						final pString.pTextMatch.pMatch i_match=i_matches.get(i);
						final String					i_skey =Objects.toString(i_match.getUserObject(),null);
						if(!i_result.contains(i_skey))
							i_result.add(i_skey);
					}
				}
			}
			return i_result;
		}

		private void load(){
			if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",getType()," into library...");
			m_medias_max_index=pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),null));
			// Disposes a document when its entry is finalized by the list.
			m_medias =new pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument>(m_medias_max_index){
				void finalize(j_list_item p_item){
					super.finalize(p_item);
					p_item.value().dispose();
				}
			};
			// The file index must be rebuilt together with m_medias so both refer to the same
			// documents.
			m_medias_index=new HashMap<File, Object>(m_medias_max_index);	
			int n=0;
			for(int i=0;i<m_medias_max_index;i++){
				final 	pMediaDocument						i_doc;
				final 	String								i_id    =pString.toString(i);
				final 	String								i_file  =getProperty(i_id,"file");
				if(i_file!=null){
					// A "#" prefix marks a slot freed by remove(); such slots and invalid paths
					// are recorded as deleted ids instead of loaded.
					if(!i_file.startsWith("#") && pString.isValid(i_file) ){	
						if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",i_file," into library...");	
						final File i_afile=new pFileUtil.pFile(i_file);
						i_doc  = createNewDocument(i_afile,i_id);
						i_doc.m_data_parent_list=pMediaDocumentList.this;
						// Loaded documents get an added time of 0.
						i_doc.setAdded(0L);
						m_medias.put(i_doc.getID(), i_doc);
						Object					i_obj;
						i_obj=m_medias_index.get(i_afile);
						if(i_obj==null){
							m_medias_index.put(i_afile,i_doc);
						}else{
							/*	Several documents share the same file	*/
							pMediaDocument[]	i_docs; 
							// A second document turns the entry into a two-element array.
							if(i_obj instanceof pMediaDocument){
								i_docs    =new pMediaDocument[]{(pMediaDocument)i_obj,i_doc};	
								m_medias_index.put(i_afile,i_docs);
							}
							// Further documents copy the array into one longer by one; a third
							// document gives a three-element array with it last.
							if(i_obj instanceof pMediaDocument[]){
								i_docs    =new pMediaDocument[((pMediaDocument[])i_obj).length+1];	
								for(int j=0;j<((pMediaDocument[])i_obj).length;j++){
									i_docs[j]=((pMediaDocument[])i_obj)[j];
								}
								i_docs[i_docs.length-1]=i_doc;
								m_medias_index.put(i_afile,i_docs);
							}
						}
						// Counters are updated per document as it loads; updated() is signalled
						// once after the whole loop.
						getHandlerCounters().add(i_doc,true);
						loadDocumentPositionFragment(i_doc);
						n++;
					}else{
						addDeletedId(i_id);
					}
				}
			}
			updated();
			if(pStaticTraceImpl.isDebugEnabled())pStaticTraceImpl.debug("MediaLibrary","Loading ",getType()," into library... (",pString.toString(n)," document(s)) Done.");	
		}
		/**
		 * Start and stop are applied only when both exist, parsed as positive base-10 longs; a bad
		 * number skips them. Each supported named position is then parsed as an int into the same
		 * fragment object. A fragment created by a failed start/stop parse is still set if any
		 * named position parses.
		 */
		private void   loadDocumentPositionFragment(pMediaDocument i_doc){
			pFragmentPosition	i_position=null;
			String  		 	i_start = getProperty(i_doc.getID(),"start-time");		
			String  			i_end  	= getProperty(i_doc.getID(),"stop-time");
			if(i_start!=null && i_end!=null){
				try{
					if(i_position==null)i_position=new pFragmentPosition();
					i_position.setStartPosition(pLongUtil.parsePositiveLong(i_start,0,i_start.length(),10));
					i_position.setEndPosition(pLongUtil.parsePositiveLong(i_end,0,i_end.length(),10));
					i_doc.setFragment(i_position);
				}catch(NumberFormatException ex){
					/*if ignored, the fragment will not be set */
				}
			}
			for(final String i_name:pFragmentPosition.getSupportedPositionNames()){
				final String i_value=getProperty(i_doc.getID(),i_name);
				if(pString.isValid(i_value)){
					try{
						if(i_position==null)i_position=new pFragmentPosition();
						i_position.setPosition(i_name,Integer.parseInt(i_value));
						i_doc.setFragment(i_position);
					}catch(NumberFormatException e){
						/*if ignored, the extended position will not be set */
					}
				}
			}
		}
		/**
		 * Writes only when the fragment is a pFragmentPosition; any other fragment leaves stored
		 * properties as they are.
		 */
		private void   saveDocumentPositionFragment(pMediaDocument i_doc){
			final Object i_fragment=i_doc.getFragment();
			if(i_fragment instanceof pFragmentPosition){
				final pFragmentPosition i_position=((pFragmentPosition)i_fragment);
				setProperty(i_doc.getID(),"start-time",pString.toString(i_position.getStartPosition()));
				setProperty(i_doc.getID(),"stop-time",pString.toString(i_position.getEndPosition()));
				for(final String i_name:i_position.getPositionNames()){
					setProperty(i_doc.getID(),i_name,pString.toString(i_position.getPosition(i_name)));
				}
			}else{
				/*no actions	*/
			}	
		}
		/**
		 * Clears every supported position name, not just those the document had, so nothing stale
		 * is read by loadDocumentPositionFragment.
		 */
		private void   removeDocumentPositionFragment(pMediaDocument i_doc){
			setProperty(i_doc.getID(),"start-time",null);
			setProperty(i_doc.getID(),"stop-time",null);
			for(final String i_name:pFragmentPosition.getSupportedPositionNames()){
				setProperty(i_doc.getID(),i_name,null);
			}
		}
		/**
		 * The runnable is told before membership is checked. A document not in the list comes back
		 * unchanged with no cleanup.
		 */
		private pMediaDocument remove(pRunnable_MediaLibrary p_runnable,pMediaDocument p_doc){
			if(p_doc==null)return null;
			final String					i_mid	=p_doc.getID();
			if(i_mid==null) return null;
			if(p_runnable!=null)p_runnable.reportRemovedObject(p_doc);
			final pMediaDocument 	 		i_doc	=m_medias.remove(i_mid);		
			if(i_doc!=null){
				p_doc.setObsolete();
				getMediaLibrary().m_handler_findMetadata.remove(i_doc);
				final File i_file=p_doc.getFile();	
				if(i_file!=null){
					// This drops the whole index entry for the file, including an array shared
					// with other documents.
					m_medias_index.remove(i_file);
					// The slot keeps its path with a "#" prefix, so the next load() treats it as
					// deleted.
					setProperty(i_mid,"file","#"+i_file.getAbsolutePath());	
				}
				getHandlerCounters().remove(p_doc);
				removeDocumentPositionFragment(i_doc);
				addDeletedId(i_mid);
				// The thumbnail reference is cleared before the image files are deleted.
				setDefaultThumbnailFile(p_doc,null);		
				for(final File i_afile:i_doc.getDefaultImageFiles()){
					getMediaLibrary().delete(i_afile,false,false);
				}
				setProperty(i_mid,"metadata.artwork",null);
				setProperty(i_mid,"metadata.title.sort",null);
				// A null value clears the session entry set by storeArtFile.
				p_doc.getMediaLibrary().putValue(pStringUtil.concat("session_t_",p_doc.getListID(),"_",p_doc.getID()),null);
				p_doc.dispose();
				updated();
				return p_doc;
			}else{
				return p_doc;
			}
		}
		/**
		 * Returns the removed document when one document uses the file. When several share it,
		 * each is removed from the array read before the loop, and null is returned.
		 */
		public pMediaDocument	remove	(pRunnable_MediaLibrary p_runnable,File p_file){
			if(p_file==null)
				return null;
			Object i_obj=m_medias_index.get(p_file);	
			if(i_obj instanceof pMediaDocument){
				return remove(p_runnable,((pMediaDocument)i_obj));
			}else
			if(i_obj instanceof pMediaDocument[]){
				for(final pMediaDocument i_doc:((pMediaDocument[])i_obj)){
					remove(p_runnable,i_doc);
				}
				return null;
			}else{
				return null;
			}
		}
	}

}
