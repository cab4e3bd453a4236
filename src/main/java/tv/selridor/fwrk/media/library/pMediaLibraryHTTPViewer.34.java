/*
 * Serves JSON for a web image viewer: one action lists the images of a picture folder, a book or a
 * whole group of them, and another lets an admin change a document's metadata file. The listing
 * action gets a play session and the folder's file names. It then passes them to a per-thread
 * pFormat helper, which reads metadata.cfg files from the folder and its thumbnail folders. For
 * each image it writes the URI, MIME type, thumbnails, scaled copies, date, size and orientation.
 * Values missing from the property files are read from the image itself through the default
 * metadata providers.
 */
package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.util.Date;
import java.util.Properties;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Session handler shared by both actions to find the caller's user session; it must be
	 * assigned before any request reaches them.
	 */
	static pHTTPRequest_Handler_UserSession	m_data_server_handler_session;

static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
{
	private static class pHTTPRequest_Handler_Action_GetContents extends pHTTPRequest_Handler_Action
	{
		private static class pFormat
		{
			/**
			 * Filter that decides which listed names count as images; names it rejects produce no
			 * JSON entry at all.
			 */
			private static final pWebImageFileDocumentType		WEBIMAGE_FILETYPE	= pWebImageFileDocumentType.getDefaultInstance();

			/**
			 * Built on first use by getDateFormat_JSON and then reused, since each pFormat belongs
			 * to one thread.
			 */
			private pDateUtil.pDateTimeFormat_JSON	m_data_format_json;

			/**
			 * Output switches; with these defaults date, w, h and o are written, while size,
			 * lastModified, tags and reading orientation from the file itself stay off.
			 */
			private boolean	m_flag_date = true;
			private boolean	m_flag_width = true;
			private boolean	m_flag_height = true;
			private boolean	m_flag_orientation = true;
			private boolean	m_flag_verbose = false;
			private boolean	m_flag_orientation_from_file = false;
			private boolean	m_flag_tags = false;





			/**
			 * Lazily creates the JSON date format; this is not synchronized, which holds only
			 * because each thread gets its own pFormat from the ThreadLocal below.
			 */
			public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON()
			{
				if(m_data_format_json == null)
				{
					m_data_format_json = new pDateUtil.pDateTimeFormat_JSON();
				}

				return m_data_format_json;
			}





			/**
			 * Looks the MIME type up by the name's extension; when the extension index is zero or
			 * less, null is returned and the caller writes no mime member.
			 */
			public String getMimeType(String p_filename)
			{

				int i_start = pFilenameUtil.indexOfExtension(p_filename);

				if(i_start > 0)
				{
					return pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(p_filename,i_start,p_filename.length(),null);
				}

				return null;
			}





			/**
			 * Returns false on any exception instead of throwing, so one unreadable metadata file
			 * cannot stop the listing; the error goes to the library's handler (when a library is
			 * given) and to the trace log.
			 */
			private boolean loadProperties(pMediaLibrary p_library,Properties p_props,File p_file)
			{
				try
				{
					pPropertiesUtil.load(p_props,p_file);

					return true;
				}
				catch(Exception ex)
				{
					if(p_library != null)
					{
						p_library.getErrorEventHandler().addError(ex,"Failed to load property file: "+p_file.getAbsolutePath(),
							new Object[]{p_file});
					}

					if(pStaticTraceImpl.isErrorEnabled())
					{
						pStaticTraceImpl.error("MediaLibraryHTTPViewer","Failed to load property file: ",
							p_file.getAbsolutePath());
					}
				}

				return false;
			}





			/**
			 * Writes one array object per accepted image and returns true only when every accepted
			 * image got a date, so the caller can flag the list as dated; an empty name array
			 * returns false, while a non-empty array with no images in it returns true.
			 */
			public boolean appendFileList(pJSONObjectBuilder p_json,pMediaLibrary p_library,String p_prefix,File i_first_parent,String[] i_files)
			{
				if(i_files.length < 1)
				{
					return false;
				}

				boolean			i_result = false;

				// Thumbnail and scaled metadata are only looked for when the =Thumbs folder exists
				// next to the images.
				File			i_folder_thumb = new File(i_first_parent,"=Thumbs");
				boolean			i_exists_thumb = i_folder_thumb.exists();

				pProperties		i_props;
				pProperties		i_props_thumbs = null;
				pProperties[]	i_props_sizes_thumbs = null;
				pProperties[]	i_props_sizes = null;

				i_props = null;

				// metadata.cfg is loaded even if loading fails part-way, because loadProperties'
				// result is not checked here.
				File	i_metadata = new File(i_first_parent,"metadata.cfg");

				if(i_metadata.exists()) 
				{
					i_props = new pProperties();
					loadProperties(p_library,i_props,i_metadata);
				}

				if(i_exists_thumb)
				{
					i_metadata = new File(i_first_parent,pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);

					if(i_metadata.exists())
					{
						i_props_thumbs = new pProperties();
						loadProperties(p_library,i_props_thumbs,i_metadata);
					}

					// The two arrays run parallel to SCALING_SIZES: slot i holds either the size
					// folder's own metadata or, when that file is absent, its thumb metadata, and
					// stays null when neither loads.
					i_props_sizes = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];
					i_props_sizes_thumbs = new pProperties[pMediaLibraryConstants.SCALING_SIZES.length];

					int	 i = 0;

					for(pMediaLibraryConstants.pScalingSize	i_size : pMediaLibraryConstants.SCALING_SIZES)
					{
						pProperties i_props_1024 = null;

						i_props_sizes[i] = null;
						i_props_sizes_thumbs[i] = null;

						i_metadata = new File(i_first_parent,i_size.getThumbFolderMetadataCfgName());

						if(i_metadata.exists())
						{
							i_props_1024 = new pProperties();

							if(loadProperties(p_library,i_props_1024,i_metadata))
							{
								i_props_sizes[i] = i_props_1024;
							}
						}
						else
						{
							// The fallback file is only tried when the primary one does not exist,
							// not when it exists but fails to load.
							i_metadata = new File(i_first_parent,i_size.getThumbFolderThumbMetadataCfgName());

							if(i_metadata.exists())
							{
								i_props_1024 = new pProperties();

								if(loadProperties(p_library,i_props_1024,i_metadata))
								{
									i_props_sizes_thumbs[i] = i_props_1024;
								}
							}
						}

						i++;
					}
				}

				// Starts as true so that the &= below leaves it true only if every appendFile call
				// reports a date.
				i_result = true;

				for(String i_name : i_files)
				{
					if(WEBIMAGE_FILETYPE.accept(i_first_parent,i_name))
					{
						File	i_file = new File(i_first_parent,i_name);

						p_json.addArrayObject();
						// A thumbnail is always looked for here, and the result feeds the dated
						// flag through appendFile's return value.
						i_result &= appendFile(p_json,p_prefix,i_props,i_props_thumbs,i_file,i_name,i_first_parent,i_exists_thumb,true);

						// For each scaling size whose scaled file exists, one "scaled" entry is
						// written; sizes without a file are skipped, so the array can be shorter
						// than SCALING_SIZES.
						if(i_exists_thumb)
						{
							p_json.addArray("scaled");

							int	j = 0;

							for(pMediaLibraryConstants.pScalingSize	i_size : pMediaLibraryConstants.SCALING_SIZES)
							{
								String	i_prefix = i_size.getThumbFolderName();
								// With a null prefix the URI stays relative to the response's
								// baseurl; in the group case it is prefixed with the folder's play
								// URL.
								String i_url_prefix = p_prefix != null ? p_prefix+"/"+i_prefix : i_prefix;

								i_file = pMediaPlugin.getScaledFile(new File(i_first_parent,i_prefix),i_name);

								if(i_file.exists())
								{
									p_json.addArrayObject();
									appendScaled(p_json,i_url_prefix,i_props_sizes[j],i_props_sizes_thumbs[j],i_file,i_name);
									p_json.closeObject();
								}

								j++;
							}

							p_json.closeArray();
						}

						p_json.closeObject();
					}
				}

				return i_result;
			}





			/**
			 * Fills the open JSON object for one image and returns true only when a real date was
			 * written, since "-1" means none was found.
			 */
			private boolean appendFile(pJSONObjectBuilder p_json,String p_prefix,pProperties i_props,pProperties i_props_thumbs,
					File	i_file,String i_name,File	i_parent,boolean p_thumb,boolean p_get_orientation)
			{
				boolean		i_result = false;
				String		i_value = null;

				p_json.addMemberURLEncoded("uri",p_prefix,i_name);
				p_json.addMember("name",i_name);

				if(m_flag_verbose)
				{
					p_json.addMember("size",i_file.length());
				}

				// canWrite is only written when false, so its absence means the file is writable.
				if(!i_file.canWrite())
				{
					p_json.addMember("canWrite",false);
				}

				// JPEG is never written as mime; any other known type is.
				i_value = getMimeType(i_name);

				if(i_value != null)
				{
					switch(i_value)
					{
						case "image/jpeg":
						{
							break;
						}
						default:
						{
							p_json.addMember("mime",i_value);
							break;
						}
					}
				}

				// The thumbnail object reuses appendWidth and appendHeight with the thumbs
				// properties as the primary source, keyed by the original image name, and the
				// thumbnail file as the file to read.
				if(p_thumb)
				{
					File	i_thumb = pMediaPlugin.getThumbnailFile(i_parent,i_name);
					boolean i_exists = i_thumb.exists();

					if(i_exists)
					{
						String	i_tname = i_thumb.getName();

						p_json.addArray("thumbs");

						p_json.addArrayObject();
						p_json.addMemberURLEncoded("uri",p_prefix,"=Thumbs/",i_tname);

						i_value = pHTTPRequestHandler_FileResponse.getMimeType(i_tname,null);

						// The thumbnail's own type is looked up by its name and only written when
						// it isn't JPEG.
						if(!i_value.equals("image/jpeg"))
						{
							p_json.addMember("thumb_mime",i_value);
						}

						Dimension	i_dim = null;

						i_dim = appendWidth(p_json,i_props_thumbs,null,i_thumb,i_name,null);
						appendHeight(p_json,i_props_thumbs,null,i_thumb,i_name,i_dim);

						p_json.closeObject();

						p_json.closeArray();
					}
				}

				if(m_flag_verbose)
				{
					p_json.addMember("lastModified",i_file.lastModified());
				}


				// getDateTaken returns "-1" when no date is found anywhere; that sentinel
				// suppresses the member and leaves the result false.
				if(m_flag_date)
				{
					String	i_date = getDateTaken(i_file,i_name,i_props,i_props_thumbs);

					switch(i_date)
					{
						case "-1":
						{
							break;
						}
						default:
						{
							p_json.addMember("date",i_date);
							i_result = true;
							break;
						}
					}
				}

				// The Dimension returned by appendWidth is passed on so that appendHeight can
				// reuse a size already read from the file instead of reading it again.
				Dimension	i_dim = null;

				if(m_flag_width)
				{
					i_dim = appendWidth(p_json,i_props,i_props_thumbs,i_file,i_name,null);
				}

				if(m_flag_height)
				{
					appendHeight(p_json,i_props,i_props_thumbs,i_file,i_name,i_dim);
				}

				// Orientation "1", which getOrientation also returns when nothing is found, is
				// left out; any other value is written as "o".
				if(m_flag_orientation)
				{
					i_value = getOrientation(i_file,i_name,i_props,i_props_thumbs);

					switch(i_value)
					{
						case "1":
						{
							break;
						}
						default:
						{
							p_json.addMember("o",i_value);
						}
					}
				}

				if(m_flag_tags)
				{
					p_json.addMember("tags","");
				}

				return i_result;
			}





			/**
			 * Width comes from, in order: "(name).metadata.width" in the folder properties, then
			 * "(name).metadata.owidth" in the thumbs properties, then the passed Dimension, then
			 * the metadata.dimension provider reading the file, and otherwise -1.
			 */
			private Dimension appendWidth(pJSONObjectBuilder p_json,pProperties i_props,pProperties i_props_thumbs,
					File i_file,String i_name,Dimension i_dim)
			{
				String	i_value = null;

				if(i_props != null)
				{
					i_value = i_props.getProperty("(",i_name,").metadata.width",null);
				}

				if(!pString.isValid(i_value) && i_props_thumbs != null)
				{
					i_value = i_props_thumbs.getProperty("(",i_name,").metadata.owidth",null);
				}

				if(!pString.isValid(i_value))
				{
					if(i_dim != null)
					{
						p_json.addMember("w",(int)i_dim.getWidth());
						return i_dim;
					}

					// The Dimension is returned only when it came from a Dimension source. For
					// example, a file read giving 4000x3000 writes w 4000 and hands the Dimension
					// to appendHeight, which then writes h 3000 without a second read.
					if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
					{
						p_json.addMember("w",(int)i_dim.getWidth());
						return i_dim;
					}
				}

				if(!pString.isValid(i_value))
				{
					p_json.addMember("w",-1);
				}
				else
				{
					// A value that parses as a non-negative long is written as a number, e.g.
					// "1920" becomes 1920; anything else, such as "abc", is written unchanged as a
					// string.
					long	i_val = pLongUtil.parseLong(i_value,10,-1L);

					if(i_val >= 0L)
					{
						p_json.addMember("w",i_val);
					}
					else
					{
						p_json.addMember("w",i_value);
					}
				}

				// Returns null when the width came from properties, so the height lookup goes
				// through its own property chain.
				return null;
			}





			/**
			 * Mirrors appendWidth for height, using the metadata.height and metadata.oheight keys
			 * and the member "h".
			 */
			private Dimension appendHeight(pJSONObjectBuilder p_json,pProperties i_props,pProperties i_props_thumbs,
					File i_file,String i_name,Dimension i_dim)
			{
				String	i_value = null;

				if(i_props != null)
				{
					i_value = i_props.getProperty("(",i_name,").metadata.height",null);
				}

				if(!pString.isValid(i_value) && i_props_thumbs != null)
				{
					i_value = i_props_thumbs.getProperty("(",i_name,").metadata.oheight",null);
				}

				if(!pString.isValid(i_value))
				{
					if(i_dim != null)
					{
						p_json.addMember("h",(int)i_dim.getHeight());
						return i_dim;
					}

					if((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null)
					{
						p_json.addMember("h",(int)i_dim.getHeight());
						return i_dim;
					}
				}

				if(!pString.isValid(i_value))
				{
					p_json.addMember("h",-1);
				}
				else
				{
					long	i_val = pLongUtil.parseLong(i_value,10,-1L);

					if(i_val >= 0L)
					{
						p_json.addMember("h",i_val);
					}
					else
					{
						p_json.addMember("h",i_value);
					}
				}

				return null;
			}





			/**
			 * Like appendFile for a scaled copy, but without thumbnails, date or orientation; the
			 * size-specific property sets are the sources for w and h.
			 */
			private void appendScaled(pJSONObjectBuilder p_json,String p_prefix,pProperties i_props,pProperties i_props_thumbs,
					File i_file,String i_name)
			{
				String	i_value = null;

				p_json.addMemberURLEncoded("uri",p_prefix,i_name);
				p_json.addMember("name",i_name);

				if(m_flag_verbose)
				{
					p_json.addMember("size",i_file.length());
				}

				i_value = getMimeType(i_name);

				if(i_value != null)
				{
					switch(i_value)
					{
						case "image/jpeg":
						{
							break;
						}
						default:
						{
							p_json.addMember("mime",i_value);
							break;
						}
					}
				}

				if(m_flag_verbose)
				{
					p_json.addMember("lastModified",i_file.lastModified());
				}

				Dimension	i_dim = null;

				if(m_flag_width)
				{
					i_dim = appendWidth(p_json,i_props,i_props_thumbs,i_file,i_name,null);
				}

				if(m_flag_height)
				{
					appendHeight(p_json,i_props,i_props_thumbs,i_file,i_name,i_dim);
				}
			}





			/**
			 * The key uses the file name cut from its path at the basename index, e.g.
			 * "(a.jpg).metadata.orientation.exif". It checks the folder properties, then the
			 * thumbs properties, then, only when that flag is on, the file itself.
			 */
			public String getOrientation(File i_file,String i_name,pProperties i_props,pProperties i_props_thumbs)
			{
				String	i_path = i_file.getPath();
				int		i_pos = pFilenameUtil.indexOfBasename(i_path);
				String	i_value;

				i_value = i_props != null ? i_props.getProperty("(",i_path,i_pos,i_path.length(),").metadata.orientation.exif",null) : null;

				if(!pString.isValid(i_value))
				{
					i_value = i_props_thumbs != null ? i_props_thumbs.getProperty("(",i_path,i_pos,i_path.length(),").metadata.orientation.exif",null) : null;
				}

				if(!pString.isValid(i_value) && m_flag_orientation_from_file)
				{
					i_value = pStringProviders.getDefaultInstance("metadata.orientation.exif",false).toString(i_file);
				}

				// Defaults to "1" so that callers always get a value; appendFile treats it as the
				// one to leave out.
				if(!pString.isValid(i_value))
				{
					return "1";
				}

				return i_value;
			}





			/**
			 * Looks up release.date under the same basename key in the folder and thumbs
			 * properties. A value that parses is rewritten in JSON date form, and one that fails
			 * to parse is kept as it is.
			 */
			public String getDateTaken(File i_file,String i_name,pProperties i_props,pProperties i_props_thumbs)
			{
				String	i_path = i_file.getPath();
				int		i_pos = pFilenameUtil.indexOfBasename(i_path);
				String	i_value;

				i_value = i_props != null ? i_props.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;

				if(!pString.isValid(i_value))
				{
					i_value = i_props_thumbs != null ? i_props_thumbs.getProperty("(",i_path,i_pos,i_path.length(),").metadata.release.date",null) : null;
				}

				if(pString.isValid(i_value)) 
				{
					Date	i_date;

					i_date = getDateFormat_ImageMagik().parse(i_value);

					if(i_date != null)
					{
						i_value = getDateFormat_JSON().format(i_date);
					}
				}

				if(!pString.isValid(i_value))
				{
					// Unlike orientation, reading the date from the file is not controlled by a
					// flag and runs whenever neither property set has a date.
					i_value = pStringProviders.getDefaultInstance("metadata.release.date",false).toString(i_file);
				}

				if(!pString.isValid(i_value))
				{
					i_value = "-1";
				}

				return i_value;
			}
		}

//---------------------------------------------------------------------------------------------------------------------

		private static final ThreadLocal<pFormat>	m_data_format = new ThreadLocal<pFormat>()
		{
			// Gives every thread its own pFormat, kept between requests; the flags and
			// lazily-built format are therefore never shared across threads, and init is called
			// per request before use.
			@Override
			protected pFormat initialValue()
			{
				return new pFormat();
			}
		};

//---------------------------------------------------------------------------------------------------------------------

		public pHTTPRequest_Handler_Action_GetContents()
		{
		}





		/**
		 * Builds the image list for a single picture folder or book document, or for every such
		 * document in a group. Any other target gets an object with no members.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument i_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
		{
			pHTTPUserSession		i_session = m_data_server_handler_session.getUserSession(p_request);
			// the prefix keeps the JSON from being run as a script
			pJSONObjectBuilder	i_result = new pJSONObjectBuilder(65536,"while(1);");

			if(i_doc instanceof pPictures_PictureFolder || i_doc instanceof pBooks_Media)
			{
				pHTTPRequest_Handler_Play.pPlaySession	i_play_session;
				String[]		i_sfiles;

				// The play session supplies the folder's first file, whose parent is used as the
				// directory for every listed name.
				i_play_session = getPlaySession(null,i_doc,i_session);
				i_sfiles = getPictureFolderContent(p_request,i_doc,i_play_session);

				if(i_sfiles != null)
				{
					// A new play session URL becomes baseurl, and the image URIs below are written
					// relative to it.
					String				i_play_url = createPlaySession(null,i_doc,i_session);
					pFormat				i_format = m_data_format.get();

					i_format.init(p_request);

					i_result.addMember("baseurl",i_play_url,"/");
					i_result.addArray("images");

					// The return value is only used here; in the group branch it is ignored and no
					// dates member is written.
					boolean	i_dates = i_format.appendFileList(i_result,i_doc.getMediaLibrary(),
						null,i_play_session.getFirstFile(),i_sfiles);

					i_result.closeArray();

					if(i_dates)
					{
						i_result.addMember("dates",true);
					}
				}
				else
				{
					// A null content list is reported as exists false, with no images array.
					i_result.addMember("exists",false);
				}
			}
			else if(p_group != null)
			{
				// Group members that are neither picture folders nor books, or whose content is
				// null, add nothing, so the array may be empty.
				i_result.addArray("images");

				pFormat			i_format = null;

				for(Object i_doc2 : p_group.getObjectList(p_group.getListComparator()))
				{
					if(i_doc2 instanceof pPictures_PictureFolder || i_doc2 instanceof pBooks_Media)
					{
						pHTTPRequest_Handler_Play.pPlaySession	i_play_session = getPlaySession(null,(pMediaLibrary.pMediaDocument)i_doc2,i_session);
						String[]		i_sfiles = getPictureFolderContent(p_request,
											(pMediaLibrary.pMediaDocument)i_doc2,i_play_session);

						if(i_sfiles != null)
						{
							String				i_play_url = i_play_session.getURL();

							// The format is fetched and initialized once, on the first member with
							// content, and then shared by all later folders of the group.
							if(i_format == null)
							{
								i_format = m_data_format.get();
								i_format.init(p_request);
							}

							// Each folder's play URL plus "/" is the URI prefix, so entries from
							// different folders can sit in one array.
							i_format.appendFileList(i_result,p_group.getMediaLibrary(),i_play_url+"/",i_play_session.getFirstFile(),i_sfiles);
						}
					}
				}

				i_result.closeArray();
			}

			return pHTTPRequest_Handler_View.returnUnprotectedJSON(p_request,i_result);
		}





		/**
		 * Playlists and group groups have no image contents and just get the shared 200 JSON
		 * response.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument i_doc,pPlaylist p_playlist) throws Throwable
		{
			return pHTTPRequest_Handler.RESPONSE_JSON_200;
		}





		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
		{
			return pHTTPRequest_Handler.RESPONSE_JSON_200;
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static class pHTTPRequest_Handler_Action_SetFile extends pHTTPRequest_Handler_Action
	{
		public pHTTPRequest_Handler_Action_SetFile()
		{
		}





		/**
		 * Replaces a document's file through the library's changeMetadata task. The caller has to
		 * pass both the authentication check and the admin role check, in that order, and each
		 * check returns early with its own reply.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument i_doc,pHTTPRequest_Handler_Play p_play) throws Throwable
		{
			pHTTPMessage_Response	i_reply =  pMediaLibraryHTTPViewer.checkAuth(p_request);

			if(i_reply != null)
			{
				return i_reply;
			}

			i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);

			if(i_reply != null)
			{
				return i_reply;
			}

			pHTTPUserSession	i_session = m_data_server_handler_session.getUserSession(p_request);
			// Without a valid file parameter nothing is changed and a plain 200 JSON response is
			// returned.
			String				i_file = p_request.getQueryParameter("file");

			if(pString.isValid(i_file)) 
			{
				pMediaLibrary.pMediaLibrary_FutureTask		i_task;

				// The session's username is passed along with the document, the new File and the
				// rename-replace flag (false when absent). The resulting future task is turned
				// into the response by pHTTPRequest_Handler.handle.
				i_task = i_doc.getMediaLibrary().changeMetadata(i_session.getUsername(),
																new Object[]{i_doc},
																null,
																new File(i_file),
																pHTTPMessage_RequestUtil.getBoolean(p_request,"rename-replace",false),
																false);

				return pHTTPRequest_Handler.handle(p_request,i_task);
			}

			return pHTTPRequest_Handler.RESPONSE_JSON_200;
		}





		/**
		 * Setting a file on a playlist or group group is not supported, so these overloads return
		 * 404.
		 */
		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,pMediaLibrary.pMediaDocumentGroup p_group,
				pMediaLibrary.pMediaDocument i_doc,pPlaylist p_playlist) throws Throwable
		{
			return pHTTPRequest_Handler.RESPONSE_JSON_404;
		}





		@Override
		public pHTTPMessage_Response handle(pHTTPMessage_Request p_request,
				pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,pHTTPRequest_Handler_Play p_play) throws Throwable
		{
			return pHTTPRequest_Handler.RESPONSE_JSON_404;
		}
	}
}
}
