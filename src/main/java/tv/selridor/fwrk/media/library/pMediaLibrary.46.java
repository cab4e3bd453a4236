/*
 * Fills a media document's library properties from its metadata and keeps its artwork file up to
 * date. prepareMetaData works out a provider and an artist name first, then walks every
 * METADATA_TYPE through a chain of fallbacks: transaction metadata, parsed iTunMOVI plist data,
 * object providers and document defaults. It then adds subtitle track entries, created values, HD
 * flags, a year and plist keys before calling prepareArtwork. rescanMetaData redoes only the types
 * named in the given map. Every value is stored with setProperty under the document ID. Artwork
 * goes through storeArtwork or storeArtFile, and images can also be fetched through the library's
 * update handler.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.util.pMD5;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.xml.pXmlUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	/**
	 * Update handler that nested lists reach through getMediaLibrary() to download artwork and
	 * screenshot images for a document.
	 */
	pHandler_Update m_handler_update = new pHandler_Update();

	/***********************************************************************************************
	 * methods
	 **********************************************************************************************/

	/**********************************************************************************************/
	public interface pHasHandler_Counters
	{
		public pHandler_Counters getHandlerCounters();
	}

	/**********************************************************************************************/
	public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters
	{
		/**
		 * Order matters here: the provider is put on the transaction before the type loop, because
		 * one switch case reads it back with getProvider(). The artist name is worked out before
		 * the loop too, because another case uses it as a fallback.
		 */
		private void prepareMetaData( pRunnable_Add p_transaction
				                    , pMediaLibrary.pMediaDocument p_document
				                    , int p_mid
				                    , Object p_doc
                                    , File p_file
                                    , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata )
		{
			// 1. Unknown values

			String i_purchase_account = p_transaction.prepareStringMetaData( p_doc, "metadata.purchase.account", p_metadata );

    		String i_provider = p_transaction.prepareStringMetaData( p_doc, "metadata.provider", p_metadata );

    		// A purchase account with no provider marks the item as iTunes-bought. Shortcut-file
    		// hosts below can still override this.
    		if ( !pString.isValid( i_provider ) && pString.isValid( i_purchase_account ) )
    		{
    			i_provider = "iTunes";
    		}

    		if ( pURLFileDocumentType.getDefaultInstance().accept( p_file ) )
    		{
    			URL i_url = pURLUtil.getInternetShortcutFileURL( p_file );

    			if ( i_url.getHost().indexOf( ".youtube." ) > 0 || i_url.getHost().endsWith( ".youtu.be" ) )
    			{
    				i_provider = "youtube";
    			}

    			// This host must match exactly; other subdomains of the same site leave the
    			// provider unchanged.
    			if ( i_url.getHost().equals( "www.talktalktvstore.co.uk" ) )
    			{
    				i_provider = "TalkTalk TVStore";
    			}
    		}

    		p_transaction.setProvider( i_provider );

    		// a. getting artist for unsorted

    		String i_artist_name = null;

			// Artist fallback chain: the raw map value, then the string provider for the file,
			// then the document default, then UNKNOWN. After the last step the name is always
			// valid.
			if ( p_metadata != null )
			{
    			Object i_val = p_metadata.get( "metadata.artist" );
				i_artist_name = ( i_val != null ) ? i_val.toString() : null;
			}

			if ( !pString.isValid( i_artist_name ) )
			{
				i_artist_name = pStringProviders.getDefaultInstance( "metadata.artist", false ).toString( p_file );
			}

			if ( !pString.isValid( i_artist_name ) )
			{
				i_artist_name = p_document.getDefaultStringValue( pMediaUtil.METADATA_TYPE.ARTIST, p_file );
			}

			if ( !pString.isValid( i_artist_name ) )
			{
				i_artist_name = pMediaUtil.UNKNOWN;
			}

    		// b. getting author names

			Object i_author_name = p_transaction.prepareObjectMetaData( p_doc, "metadata.author", p_metadata );

			// When the author resolves to a folder, the folder itself is kept on the document
			// before the variable is cut down to the folder name.
			if ( i_author_name instanceof File )
			{
				p_document.putValue( "metadata.author.folder", i_author_name );

				i_author_name = ((File) i_author_name).getName();
			}

    		// c. getting models names

			Object i_models_name = p_transaction.prepareObjectMetaData( p_doc, "metadata.models", p_metadata );

			// Models given as a folder are kept as a File value and then replaced by the absolute
			// path, not the bare name as with the author.
			if ( i_models_name instanceof File )
			{
				p_document.putValue( "metadata.models.folder", i_models_name );

				i_models_name = ((File) i_models_name).getAbsolutePath();
			}

    		// d. getting iTunMOVI data

			String i_xml = p_transaction.prepareStringMetaData( p_doc, "metadata.iTunMOVI", p_metadata );

			piTunesMetadataPlist i_plist = null;

			// A parse failure is only logged. i_plist stays null, so the plist fallback in the
			// loop and the iTunes property copy near the end are both skipped.
			if ( pString.isValid( i_xml ) )
			{
				try
				{
					i_plist = new piTunesMetadataPlist( pXmlUtil.readString( i_xml ) );
				}
				catch ( Exception ex )
				{
					if ( pStaticTraceImpl.isErrorEnabled() )
					{
						pStaticTraceImpl.error( "MediaLibrary", "Failed to parse iTunesMovie data", ex );
					}
				}
			}

    		// 2. Update of the property values

			for ( pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues() )
			{
	    		String i_value = null;

	    		String i_name = i_type.getID();

				// String-valued types try the transaction metadata first (canonicalized), then the
				// plist, then the document default. Whichever wins is then trimmed.
				if ( i_type.getValueClass().equals( String.class ) )
				{
					// Values that are read as a String

					i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata ) );

					// The iTunes data is used next.

					if ( !pString.isValid( i_value ) )
					{
						if ( i_plist != null )
						{
							i_value = i_plist.getMetadata().getString( i_name );
						}
					}

					///////////////////////////////////////////////////////////////////////////////////////
					// Falling back to the default value

					if ( !pString.isValid( i_value ) )
					{
						i_value = p_document.getDefaultStringValue( i_type, p_file );
					}

					i_value = pStringUtil.trim( i_value );
				}
				else
				{
					// Non-string types take the raw map value first. Only if that is null is the
					// object provider asked about p_doc. A pDuration is turned into its full
					// string form, and a still-null result falls back to canonicalized string
					// metadata.
					Object i_val = null;

					if ( p_metadata != null )
					{
						i_val = p_metadata.get( i_name );

						i_value = Objects.toString( i_val, null );
					}

					if ( i_val == null )
					{
						i_val = pObjectProviders.getDefaultInstance( i_name ).toObject( p_doc );

						if ( i_val instanceof pDuration )
						{
							i_value = pDuration.toFullString( ((pDuration) i_val).getMilliseconds() ).toString();
						}
						else
						{
							i_value = Objects.toString( i_val, null );
						}
					}

					if ( i_val == null )
					{
						i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata ) );
					}
				}

				// Type specific defaults, selected by the METADATA_TYPE ordinal

				switch ( i_type.ordinal() )
				{
				case 6:

					if ( !pString.isValid( i_value ) )
					{
						i_value = pMediaUtil.UNKNOWN;
					}

					break;

				case 9:

					if ( !pString.isValid( i_value ) )
					{
						i_value = i_artist_name;
					}

					break;

				case 12:

					if ( !pString.isValid( i_value ) )
					{
						// Besides defaulting this value, this case also overwrites i_artist_name
						// with UNKNOWN, which affects any later use of the artist name in this
						// loop.
						i_value = i_artist_name = pMediaUtil.UNKNOWN;
					}

					break;

				case 68:

					// This type always takes the provider chosen above, replacing anything read
					// from metadata.
					i_value = p_transaction.getProvider();

					break;

				case 88:

					// Outside picture folders an empty value becomes the file name. A regular file
					// such as clip.mp4 has its extension removed; a folder keeps its full name.
					if ( !pString.isValid( i_value ) && !( p_document instanceof pPictures_PictureFolder ) )
					{
						i_value = p_file.getName();

						if ( p_file.isFile() )
						{
							i_value = pFilenameUtil.removeExtension( i_value );
						}
					}

					break;

				case 121:

					// The default title is used only when the movie helper finds a default part
					// for the file.
					if ( !pString.isValid( i_value ) && pMovies_Media.getDefaultPart( p_file ) != null )
					{
						i_value = pMovies_Media.getDefaultTitle( p_file );
					}

					break;

				default:
					break;
				}

				// The value is stored even when null, so an earlier value for this name on the
				// same document ID is replaced.
				setProperty( p_document.getID(), i_name, i_value );

		    	// Getting the UI names

				if ( !i_type.persists() && !i_type.getLibraryName().equals( i_type.getID() ) )
				{
					i_value = ( pString.isValid( i_value ) ) ? i_value : pMediaUtil.UNKNOWN;

					setProperty( p_document.getID(), i_type.getLibraryName(), i_value );
				}
			}

			// 3. Additional values

	    	for ( String i_name : pMediaUtil.MNAME_NOTYPE )
	    	{
	    		String i_value = p_transaction.prepareStringMetaData( p_doc, i_name, p_metadata );

	    		// For the tracks entry, each subtitle file in the same folder as the media file is
	    		// appended to the existing track string.
	    		if ( i_name.equals( "metadata.tracks" ) )
	    		{
	    			File i_parent = p_file.getParentFile(); // same folder checking all files

	    	    	pSubtitleFileDocumentType i_type = pSubtitleFileDocumentType.getDefaultInstance();

	    	    	// list() returns null when the folder cannot be read; that case and an empty
	    	    	// folder leave the tracks value as read from metadata.
	    	    	String i_srts[] = i_parent.list();

		    		if ( i_srts != null && i_srts.length > 0 )
		    		{
		    			for ( String i_fname : i_srts )
		    			{
		    				if ( ((FilenameFilter) i_type).accept( i_parent, i_fname ) )
		    				{
		    					File i_srt = new File( i_parent, i_fname );

		    					String i_lang = pSubtitleFileDocumentType.getSubtitleFileLang( p_file, i_srt );

		    					String i_sname = pSubtitleFileDocumentType.getSubtitleFileName( p_file, i_srt );

		    					// A subtitle file needs at least a language or a name to be
		    					// listed; otherwise it is skipped.
		    					if ( pString.isValid( i_lang ) || pString.isValid( i_sname ) )
		    					{
			    			    	try
			    					{
			    			    		// id:srt<MD5>,type:s,name:<name>,lang:<lang>,f:<format>,filename:<file>

			    	    		    	pStringBuilder i_result = new pStringBuilder();

			    	    				// Entries are joined with '|'. For example, existing value
			    	    				// "a" plus one subtitle gives "a|id:srt…,type:s,name:…".
			    	    				// The value is reassigned each time, so several subtitles
			    	    				// chain one after another.
			    	    				if ( pString.isValid( i_value ) )
			    	    				{
			    	    					i_result.append( i_value );
			    	    					i_result.append( '|' );
			    	    				}

			    	    				// Generating the information if we have a lang code or name ( at least)

			    	    				String i_d = pString.selectValid( i_sname
			    	    						                        , pString.valueOf( pSubtitleFileDocumentType.getDefaultInstance().getValue( i_srt, "filetype" ), null )
			    	    						                        , "Subtitle File" );

			    						i_result.append( "id:srt" );
			    						// The id carries the file's MD5 checksum, so editing the
			    						// subtitle content changes its id.
			    						pMD5.appendMD5Checksum( i_result, i_srt );

			    	    				i_result.append( ",type:s" );

			    	    				i_result.append( ",name:" );
			    						i_result.append( i_d );

			    	    				if ( pString.isValid( i_lang ) )
			    	    				{
			    							i_result.append( ",lang:" );
			    							i_result.append( i_lang );
			    	    				}

			    						i_result.append( ",f:" );
			    	    				i_result.append( pString.selectValid( pString.valueOf( pSubtitleFileDocumentType.getDefaultInstance().getValue( i_srt, "metadata.format" ), null ), "" ) );

			    						i_result.append( ",filename:" );
			    						pFilenameUtil.appendName( i_result, null, i_srt, null );

			    	    				i_value = i_result.toString();
									}
			    	    			catch ( Exception ex )
									{
										// If building one entry fails, the string built so far is
										// dropped and i_value keeps its state from before that
										// subtitle.
										if ( pStaticTraceImpl.isWarningEnabled() )
										{
											pStaticTraceImpl.warn( "MediaLibrary", "Failed to generate MD5 checksum for file: ", i_srt.getAbsolutePath() );
										}
									}
		    					}
		    				}
		    			}
		    		}
	    		}

				setProperty( p_document.getID(), i_name, i_value );
	    	}

	    	// Calculation of values

	    	for ( String i_name : pMediaUtil.MNAMES_CREATE )
	    	{
	    		// Created values are stored as strings; a null object stays null.
	    		Object i_value = p_transaction.prepareObjectMetaData( p_doc, i_name, p_metadata );

    			setProperty( p_document.getID(), i_name, pString.valueOf( i_value, null ) );
	    	}

			// HDfication

    		Dimension i_dim = p_document.getMetadata().getDimension();
			// A height of 720 sets only the hd flag, while 1080 or more sets both flags. These
			// flags are only ever set here, never cleared.
			if ( i_dim != null && i_dim.height >= 720 )
			{
    			setProperty( p_document.getID(), "metadata.video.hd", "true" );
			}

			// FHDfication

			if ( i_dim != null && i_dim.height >= 1080 )
			{
    			setProperty( p_document.getID(), "metadata.video.fhd", "true" );
			}

			// Year sync.

    		String i_year = getProperty( p_document.getID(), "metadata.year" );
    		String i_release_date = getProperty( p_document.getID(), "metadata.release.date" );

    		// A year is derived only when none is stored. The text before the first '-' is used:
    		// "2010-05-01" gives "2010". A date with no dash, or a dash at index 0, leaves the
    		// year unset.
    		if ( i_year == null && i_release_date != null )
    		{
    			int i_pos = i_release_date.indexOf( '-' );

    			if ( i_pos > 0 )
    			{
	    			setProperty( p_document.getID(), "metadata.year", i_release_date.substring( 0, i_pos ) );
    			}
    		}

			// iTunes Properties

			if ( i_plist != null )
			{
				// These plist values are written last, so they overwrite same-named properties set
				// above. Keys with null values are skipped.
				for ( String i_key : i_plist.getMetadataSupportedKeys() )
				{
					String i_value = i_plist.getMetadata().getString( i_key );

					if ( i_value != null )
					{
						setProperty( p_document.getID(), i_key, i_value );
					}
				}
			}

			// artwork update

			prepareArtwork( p_transaction, p_document, p_doc, p_file, p_metadata, p_document.getMetadata().getDuration() );
		}

		/**************************************************************************************************/
		private void rescanMetaData( String p_trace_prefix
				                   , pRunnable_Add p_transaction
                                   , pMediaLibrary.pMediaDocument p_document
                                   , File p_file
                                   , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata )
		{
			// 2. Update of the property values

			for ( pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues() )
			{
	    		// Only types whose key maps to a non-null value in p_metadata are recomputed, so
	    		// p_metadata must not be null. Values are read from the file again with null
	    		// metadata rather than taken from the map.
	    		String i_value = null;

	    		String i_name = i_type.getID();

	    		if ( p_metadata.get( i_name ) != null )
	    		{
					if ( i_type.getValueClass().equals( String.class ) )
					{
						// Values that are read as a String

						i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_file, i_name, null ) );

						///////////////////////////////////////////////////////////////////////////////////////
						// Falling back to the default value

						if ( !pString.isValid( i_value ) )
						{
							i_value = p_document.getDefaultStringValue( i_type, p_file );
						}

						i_value = pStringUtil.trim( i_value );
					}
					else
					{
						// Because i_val starts as null, the object provider is always asked, here
						// about the document rather than the file.
						Object i_val = null;

						if ( i_val == null )
						{
							i_val = pObjectProviders.getDefaultInstance( i_name ).toObject( p_document );

							if ( i_val instanceof pDuration )
							{
								i_value = pDuration.toFullString( ((pDuration) i_val).getMilliseconds() ).toString();
							}
							else
							{
								i_value = Objects.toString( i_val, null );
							}
						}

						if ( i_val == null )
						{
							i_value = i_type.canonicalize( p_transaction.prepareStringMetaData( p_file, i_name, null ) );
						}
					}

					if ( pStaticTraceImpl.isInfoEnabled() )
					{
						pStaticTraceImpl.info( "MediaLibrary", p_trace_prefix, "Rescan file ", p_file.getAbsolutePath(),": ", i_name, ": ",i_value );
					}

					// Unlike prepareMetaData, no ordinal-based defaults are applied here, so a
					// rescanned value can stay empty.
					setProperty( p_document.getID(), i_name, i_value );

					///////////////////////////////////////////////

			    	// Getting the UI names

					if ( !i_type.persists() && !i_type.getLibraryName().equals( i_type.getID() ) )
					{
						i_value = ( pString.isValid( i_value ) ) ? i_value : pMediaUtil.UNKNOWN;

						setProperty( p_document.getID(), i_type.getLibraryName(), i_value );
					}
				}
			}

			// artwork update

			if ( p_metadata.get( "metadata.artwork" ) != null )
			{
				prepareArtwork( p_transaction, p_document, p_document, p_file, p_metadata, p_document.getMetadata().getDuration() );
			}
		}

		/**
		 * Update the document's artwork file from the given artwork object
		 *
		 * The operation fails if i_art is not one of byte[], java.io.InputStream or an existing java.io.File object.
		 *
		 * @param p_document the media document
		 * @param i_art      the given artwork
		 * @return true on success otherwise false
		 */
		public boolean storeArtwork( pMediaDocument p_document
				                   , Object i_art ) throws Exception
		{
			// The configured artwork height is used for the in-place JPEG conversion in both the
			// byte array and stream branches.
			int i_height = getMediaLibrary().getConfigHandler().getInteger( pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT );

			// i_art may be a byte[], an InputStream or a File

			if ( i_art instanceof byte[] )
			{
				// The bytes go to the document's default thumbnail file, whose folder is created
				// first. The file is then converted to JPEG in place and copied to a backup file
				// if the library provides one.
				File i_artf = getDefaultThumbnailFile( p_document.getID() );

				pUnix.createFileFolder( i_artf );

				pUnix.writeFile( (byte[]) i_art, i_artf );

				pMediaPlugin.saveToJPEG( i_artf, i_artf, i_artf, i_height );

				File i_backup = getMediaLibrary().getBackupFile( i_artf );

				if ( i_backup != null )
				{
					pUnix.copyFile( i_artf, i_backup );
				}

				// The last-modified time is set to now, and a fresh random UUID is stored under
				// "session_t_<listID>_<docID>". Each store therefore leaves a new value under that
				// key.
				i_artf.setLastModified( System.currentTimeMillis() );

				p_document.getMediaLibrary().putValue( pStringUtil.concat( "session_t_", p_document.getListID(), "_", p_document.getID() ), pUUIDUtil.toString( UUID.randomUUID() ) );

				return true;
			}

			if ( i_art instanceof InputStream )
			{
				try
				{
					File i_artf = getDefaultThumbnailFile( p_document.getID() );

					pUnix.createFileFolder( i_artf );

					pUnix.copyFile( (InputStream) i_art, i_artf );

					pMediaPlugin.saveToJPEG( i_artf, i_artf, i_artf, i_height );

					File i_backup = getMediaLibrary().getBackupFile( i_artf );

					if ( i_backup != null )
					{
						pUnix.copyFile( i_artf, i_backup );
					}

					i_artf.setLastModified( System.currentTimeMillis() );

					p_document.getMediaLibrary().putValue( pStringUtil.concat( "session_t_", p_document.getListID(), "_", p_document.getID() ), pUUIDUtil.toString( UUID.randomUUID() ) );

					return true;
				}
				catch ( Throwable ex )
				{
					ex.printStackTrace();

					try
					{
						( (InputStream) i_art ).close();
					}
					catch ( IOException ex1 )
					{
						ex1.printStackTrace();
					}

					return false;
				}
			}

			// A File is accepted only if it exists; null and any other type fall through to false.
			if ( i_art instanceof File && pUnix.testFileExists( (File) i_art ) )
			{
				return storeArtFile( p_document, (File) i_art );
			}

			return false;
		}

		/**************************************************************************************************/
		public boolean prepareArtwork( pRunnable_Add p_transaction
				                     , pMediaLibrary.pMediaDocument p_document
				                     , Object p_doc
                                     , File p_file
                                     , pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata
                                     , pDuration p_duration )
		{
			// The first source is the artwork object provider for p_file. Only when that artwork
			// is stored does the method return true; every later path ends in false even if it
			// stores artwork.
			int i_height = getMediaLibrary().getConfigHandler().getInteger( pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT );

    		Object i_art = null;

    		try
    		{
    			i_art = pObjectProviders.getDefaultInstance( "metadata.artwork" ).toObject( p_file );

    			if ( storeArtwork( p_document, i_art ) )
    			{
    				return true;
    			}

    			// Artwork metadata from the transaction

    			if ( p_transaction != null )
    			{
    				boolean i_done = false;

        			i_art = p_transaction.prepareObjectMetaData( p_doc, "metadata.artwork", p_metadata );

        			// A String artwork value is treated as a URI and downloaded. Because i_art is
        			// then not null, the sibling-file and Html-folder checks below are skipped.
        			if ( i_art instanceof String )
        			{
        				try
        				{
        					getMediaLibrary().m_handler_update.downloadArtworkImage( p_document, new pImageURIDocument( new URI( (String) i_art ) ) );

        					i_done = true;
        				}
        				catch ( Throwable ex )
        				{
        					ex.printStackTrace();
        				}
        			}

    				// Artwork next to the source document is tried first.

            		if ( i_art == null && p_doc instanceof File && ( i_art = pMediaLibrary.getArtworkFile( (File) p_doc ) ) != null )
        			{
        				storeArtFile( p_document, (File) i_art );

        				i_done = true;
        			}

            		// Artwork from the same folder as the given file aka p_file

    				if ( !i_done && p_file != null && ( i_art = pMediaLibrary.getArtworkFile( p_file ) ) != null )
        			{
        				storeArtFile( p_document, (File) i_art );

        				i_done = true;
        			}

        			// Fragment of Movie part tracks are in a subfolder, the artwork may be in Html folder.

            		if ( i_art == null && p_file != null && p_file.getParentFile() != null && p_file.getParentFile().getParentFile() != null && p_document instanceof pMovies_Media )
            		{
            			File i_parent = p_file.getParentFile();

            			File i_thumb = new File( i_parent.getParentFile(), pStringUtil.concat( "=Html/i-", i_parent.getName(), ".jpg" ) );

            			if ( i_thumb.exists() )
            			{
            				storeArtFile( p_document, i_thumb );

            				i_done = true;
            			}
    	    		}

    				// As a fall back - if no artwork is available - we will extract the artwork from the video file.

    				if ( !i_done && p_file != null && p_file.isFile() && p_document.getMetadata().hasVideo() && !pFilenameUtil.extensionMatches( p_file, ".url" ) )
        			{
    					pTempFile i_thumb = pFileUtil.createTempFile( "scc", ".jpg" );

        				pTranscoderManager.screenshot( p_file, -1L, i_thumb, p_duration, p_document.getFragment() );

        				if ( i_thumb.exists() )
        				{
        					pMediaPlugin.saveToJPEG( i_thumb, i_thumb, i_thumb, i_height );

        					// This is the only call here that passes false as the last argument of
        					// storeArtFile.
        					storeArtFile( p_document, i_thumb, false );

        					i_done = true;
        				}
        			}
    			}
    			else
    			{
    				// Without a transaction the artwork file is taken from the folder

					if ( p_file != null && ( i_art = pMediaLibrary.getArtworkFile( p_file ) ) != null )
        			{
        				storeArtFile( p_document, (File) i_art );
        			}
    			}
			}
    		catch ( Throwable ex )
			{
    			// A failure from any source stops the remaining artwork steps and is logged with
    			// the artwork value being handled. The screenshot step below still runs.
    			if ( pStaticTraceImpl.isErrorEnabled() )
    			{
    				pStaticTraceImpl.error( "MediaLibrary", "Failed to update artwork: ", ( i_art != null ) ? i_art.toString() : "null", ex );
    			}
			}

    		// screenshots

    		if ( p_file != null )
    		{
        		String i_fname = p_file.getName();

        		// A screenshot named after the full file name is looked for in the Html folder,
        		// e.g. a.mkv gives =Html/SC_a.mkv.jpg. If it exists, it is handed to the update
        		// handler.
        		File i_sc = new File( p_file.getParentFile(), pStringUtil.concat( "=Html/SC_", i_fname, ".jpg" ) );

        		if ( i_sc.exists() )
        		{
        			getMediaLibrary().m_handler_update.downloadImageImage( p_document, new pImageURIDocument( i_sc.toURI() ) );
        		}
    		}

    		return false;
		}

		/**************************************************************************************************/
		private boolean storeArtFile( pMediaDocument p_document, File i_art ) throws pIOException, pFileNotFoundException, IOException
		{
			// Passes true for the flag; the screenshot path in prepareArtwork is the one caller
			// here that passes false.
			return storeArtFile( p_document, i_art, true );
		}
	}

}
