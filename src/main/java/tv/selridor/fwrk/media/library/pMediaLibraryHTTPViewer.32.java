/*
 * Serves JSON actions for a media library's HTTP viewer. It saves a document's editable string
 * metadata, starts and polls optimization of MP4/M4V video files, lists image URIs for documents,
 * groups and groups of groups, and checks image-set form posts. Each action class overrides three
 * handle variants: document or group with a play handler, with a playlist, and group of groups.
 * Save and optimize check auth, then the admin role, then branch on the boolean "status" query
 * parameter: true polls an existing task by "statusid", false acts on the document. Image actions
 * resolve named object providers against the target and gather any pHasJSONString elements into a
 * JSON "images" array.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessageHeaderUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibraryHTTPViewer
extends pFrameworkObject
{

	/**
	 * Nested handler whose returnJSON helper every action below uses to wrap a JSON string, or
	 * null, into a response.
	 */
	static class pHTTPRequest_Handler_View
	extends pHTTPRequest_Handler
	{
		/**
		 * Writes a document's editable string metadata back through changeMetadata, and reports
		 * the status of a pMediaLibrary.pFutureTask_WithJSONStatus looked up by its "statusid".
		 */
		private static class pHTTPRequest_Handler_Action_SaveAsyncMetadata
		extends pHTTPRequest_Handler_Action
		{

			@SuppressWarnings("unused")
			public pHTTPRequest_Handler_Action_SaveAsyncMetadata()
			{
			    super();
			}

			/**
			 * Gives one of four replies: invalid-statusid when the id is missing or names no
			 * JSON-status task, the task's status JSON while it runs, a JSON 500 when it finished
			 * without success, and success JSON with a null body when it succeeded.
			 */
			public static pHTTPMessage_Response handleTaskStatus(pHTTPMessage_Request p_request, pMediaLibrary p_library)
			throws Throwable
			{
				// Retrieve the service return status...
				String i_id = p_request.getQueryParameter("statusid");
				if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pFutureTask<?> i_t = pFutureTask.getTask(i_id);
				// instanceof is also false for a null lookup result, so an unknown id falls into
				// the same invalid-statusid reply.
				if(!(i_t instanceof pMediaLibrary.pFutureTask_WithJSONStatus)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

				pMediaLibrary.pFutureTask_WithJSONStatus i_task = (pMediaLibrary.pFutureTask_WithJSONStatus) i_t;

				// if the task is not completed yed, return the json status...
				try
				{
					// A one-microsecond wait works as a near non-blocking completion probe: a
					// running task times out at once. Any other exception from get escapes this
					// catch and propagates, since the method throws Throwable.
					i_task.get(1L, TimeUnit.MICROSECONDS);
				}
				catch(TimeoutException ex) { return pHTTPRequest_Handler_View.returnJSON(p_request, i_task.getStatusJSON()); }

				// if the task was not successful, send an error back...
				if(!i_task.succeeded()) return pHTTPRequest_Handler.RESPONSE_JSON_500;

				// else, just confirm...
				return pHTTPRequest_Handler_View.returnJSON(p_request, null);
			}

			/**
			 * Returns a JSON 404 when the document has no resolved file. Otherwise it sends
			 * success JSON, whether or not any metadata qualified to be written.
			 */
			private pHTTPMessage_Response save(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document) throws Throwable
			{
				File i_file = p_document.getResolvedFile();
				if(i_file!= null)
				{
					ArrayList<String> i_metadata_to_save = null;
					for(pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues())
					{
						// Only writable, non-technical, String-valued metadata types are saved.
						// Each value is read from the string provider keyed by the type's async
						// ID, not by its plain ID.
						if(!i_type.isReadOnly() && !i_type.isTechnical() && (i_type.getValueClass().equals(String.class)))
						{
							String i_value = pStringProviders.getDefaultInstance(i_type.getAsyncID(), false).toString(p_document);
							// The list is allocated only when a type qualifies, so it stays null
							// when none do and changeMetadata is skipped.
							if(i_metadata_to_save == null) i_metadata_to_save = new ArrayList<String>();

							i_metadata_to_save.add(i_type.getID());
							i_metadata_to_save.add(i_value);
						}
					}

					// The array alternates ID and value. Two qualifying types A and B give {idA,
					// valueA, idB, valueB}.
					if(i_metadata_to_save!= null) p_document.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
					return pHTTPRequest_Handler_View.returnJSON(p_request, null);
				}

				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				// A non-null reply from either check ends handling at once. Auth is checked before
				// the admin role.
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null) return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null) return i_reply;

				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
				{
					// The library comes from the document when there is one, otherwise from the
					// group.
					return handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) ((p_document != null) ? p_document : p_group)).getMediaLibrary());
				}
				else
				{
					// The save branch needs a document; a group alone gets a 404.
					if(p_document != null) return save(p_request, p_document);
					else return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
			throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

		}

		/**
		 * Starts an optimization conversion for a document's video file and polls it later by the
		 * conversion ID that pConversionManager returns.
		 */
		private static class pHTTPRequest_Handler_Action_OptimizeFile
		extends pHTTPRequest_Handler_Action
		{

			@SuppressWarnings("unused")
			public pHTTPRequest_Handler_Action_OptimizeFile()
			{
			    super();
			}

			/**
			 * Acts only when the resolved file exists as a reference, the metadata reports video,
			 * and the extension is .mp4 or .m4v. Otherwise it returns a JSON 404. A String from
			 * handle is a conversion ID, wrapped as {"async": true, "statusid":"<id>"} so the
			 * client can poll with status=true.
			 */
			private pHTTPMessage_Response optimize(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocument p_document)
			throws Throwable
			{
				File i_file = p_document.getResolvedFile();
				if((i_file != null) &&
				   (p_document.getMetadata().hasVideo()) &&
				   (pFilenameUtil.extensionMatches(i_file, ".mp4") ||
				    pFilenameUtil.extensionMatches(i_file, ".m4v")))
				{
					if(pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Optmizing file: ", i_file.getAbsolutePath(), "...");

					Object i_response = handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata());
					if(i_response instanceof pHTTPMessage_Response) return (pHTTPMessage_Response) i_response;
					else return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_response.toString(), "\"}"));
				}
				else return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			/**
			 * Returns Object because it yields either an error response or the conversion ID
			 * String. The metadata must be a pFileUtil.pFileContainer whose file is non-null and
			 * exists. A null ID gives a JSON 500, and argument or state exceptions from optimize
			 * give 422 with the message prefixed by "Error: ".
			 */
			private Object handle(pHTTPMessage_Request p_request, pMediaLibrary p_library, pMetadata p_infile)
			throws Throwable
			{
				if(!(p_infile instanceof pFileUtil.pFileContainer)) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");

				File i_file = ((pFileUtil.pFileContainer) p_infile).getFile();
				if(i_file == null) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				if(!i_file.exists()) return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_file).toString());
				try
				{
					String i_id = pConversionManager.getDefaultInstance().optimize(p_infile, i_file, null, p_library.getErrorEventHandler());
					if(i_id!= null) return i_id;
					else return pHTTPRequest_Handler.RESPONSE_JSON_500;
				}
				catch(IllegalArgumentException ex) { return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage())); }
				catch(IllegalStateException ex) { return pHTTPRequest_Handler_View.returnJSON(422, "Error: ".concat(ex.getMessage())); }
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				pHTTPMessage_Response i_reply = pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply != null) return i_reply;

				i_reply = pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply != null) return i_reply;

				// The status branch asks the conversion manager by "statusid". While the
				// conversion is incomplete it returns the same async JSON, so the client keeps
				// polling.
				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false))
				{
					String i_id = p_request.getQueryParameter("statusid");
					if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;

					try
					{
						if(!pConversionManager.getDefaultInstance().isCompleted(i_id)) return pHTTPRequest_Handler_View.returnJSON(p_request, pStringUtil.concat("{\"async\":true,\"statusid\":\"", i_id, "\"}"));

						// Once the conversion is complete, an end runnable of type
						// pSwingUtil.pRunnable supplies the response as its output at index 0. Any
						// other runnable falls through to plain success JSON.
						Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);
						if(i_runnable_import instanceof pSwingUtil.pRunnable) return (pHTTPMessage_Response) ((pSwingUtil.pRunnable) i_runnable_import).getOutputData(0);
					}
					catch(pDesktop.pDesktopExecutionException ex) { return pHTTPRequest_Handler_View.returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex); }
					catch(pSwingUtil.pRunnable.pExecutionFailure ex) { return pHTTPRequest_Handler.RESPONSE_JSON_500; }

					return pHTTPRequest_Handler_View.returnJSON(p_request, null);
				}
				else
				{
					if(p_document != null) return optimize(p_request, p_document);
					else return pHTTPRequest_Handler.RESPONSE_JSON_404;
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
			throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

		}

		/**
		 * Builds an "images" array from one or more object-provider IDs. Each provider maps the
		 * target to a list, and only elements that can render themselves as JSON are appended.
		 */
		private static class pHTTPRequest_Handler_Action_GetImages
		extends pHTTPRequest_Handler_Action
		{
			private String[] m_image_ids;
			public pHTTPRequest_Handler_Action_GetImages(String p_id)
			{
			    super();
			    // A single ID is wrapped in a one-element array so both constructors feed the same
			    // loops.
			    m_image_ids = new String[]{ p_id };
			}
			public pHTTPRequest_Handler_Action_GetImages(String[] p_ids)
			{
			    super();
			    // Keeps the caller's array reference as given.
			    m_image_ids = p_ids;
			}
			public String[] getImageIDs() { return m_image_ids; }

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for(String i_id: m_image_ids)
				{
					// The document is preferred over the group as the provider input. Results that
					// are not a pSimpleList add nothing.
					Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject((p_document != null) ? p_document : p_group);
					if(i_list instanceof pSimpleList)
					{
						for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
					}
				}
				i_result.closeArray();
				return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pPlaylist p_list)
			throws Throwable { return pHTTPRequest_Handler_Play.play(p_request, p_group, p_document, p_list); }

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");
				for(String i_id: m_image_ids)
				{
					Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject(p_groupgroup);
					// Here any non-null provider result is cast to pSimpleList before its elements
					// are read.
					if(i_list!= null) for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
				}
				i_result.closeArray();
				return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
			}
		}

		private static class pHTTPRequest_Handler_Action_GetArtworkImages
		extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetArtworkImages() { super("metadata.images"); }
		}

		private static class pHTTPRequest_Handler_Action_GetBackdropImages
		extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetBackdropImages() { super("metadata.backdrops"); }
		}

		private static class pHTTPRequest_Handler_Action_GetAllArtworksImages
		extends pHTTPRequest_Handler_Action_GetImages
		{
			/**
			 * Uses the same provider IDs as the poster action, then appends URIs for files found
			 * in the group.
			 */
			public pHTTPRequest_Handler_Action_GetAllArtworksImages() { super(new String[] {"metadata.posters", "metadata.season.posters"}); }

			/**
			 * Adds the file's resource URL only when the file exists on disk.
			 */
			private void addFile(pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocument i_doc, File i_file)
			throws MalformedURLException
			{
				if(i_file.exists()) addFile(i_result, i_doc, pTheaterView.getResourceHTTPURL(i_doc, i_file));
			}

			/**
			 * Appends an object with a "uri" member built from "/rose/", the library ID,
			 * "/resources/" and the given URL. An invalid URL adds nothing.
			 */
			private void addFile(pJSONObjectBuilder i_result, pMediaLibrary.pMediaLibrary_Object i_doc, CharSequence i_url)
			throws MalformedURLException
			{
				if(pString.isValid(i_url))
				{
					i_result.addArrayObject();
					i_result.addMember("uri", "/rose/", i_doc.getMediaLibrary().getID(), "/resources/", i_url);
					i_result.closeObject();
				}
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");

				for(String i_id: getImageIDs())
				{
					Object i_list = pObjectProviders.getDefaultInstance(i_id).toObject((p_document != null) ? p_document : p_group);
					if(i_list instanceof pSimpleList)
					{
						for(Object i_obj : ((pSimpleList) i_list).getObjectList()) if(i_obj instanceof pString.pHasJSONString) i_result.addArrayObject((pString.pHasJSONString) i_obj);
					}
				}

				// Group files are added only when a group was given. A request for a lone document
				// gets provider images only.
				if(p_group != null) addFiles(i_result, p_group);

				i_result.closeArray();
				return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
			}

			/**
			 * Lists the thumbnail of each member group in the group of groups' comparator order.
			 * For an actor it also adds pictures from a matching models group.
			 */
			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, pHTTPRequest_Handler_Play p_play)
			throws Throwable
			{
				pJSONObjectBuilder i_result = new pJSONObjectBuilder();
				i_result.addArray("images");

				// Elements of a group of groups are treated as pMediaDocumentGroup instances.
				for(Object i_doc : p_groupgroup.getObjectList(p_groupgroup.getListComparator()))
				{
					addFile(i_result, (pMediaLibrary.pMediaDocumentGroup) i_doc, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocumentGroup) i_doc).getMediaLibrary(), (pMediaLibrary.pMediaDocumentGroup) i_doc));
				}

				if(p_groupgroup instanceof pMovies_Actor)
				{
					// Add associated pictures if needed...
					pMediaLibrary i_library = p_groupgroup.getMediaLibrary();
					// Model pictures are added only when the library enables listing them.
					if(pMediaLibraryUtil.listPicturesModelsEnabled(i_library))
					{
						// The models group is looked up under "pictures.models" by the actor's
						// name. A null result means no pictures are added.
						pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.models", ((pMovies_Actor) p_groupgroup).getName());
						if(i_group != null)
						{
							// The group's thumbnail is listed only if its default thumbnail file
							// exists; its documents and child groups are added regardless.
							if(i_group.getDefaultThumbnailFile().exists()) addFile(i_result, i_group, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), i_group.getMediaLibrary(), i_group));
							addFiles(i_result, i_group);
						}
					}
				}

				i_result.closeArray();
				return pHTTPRequest_Handler_View.returnJSON(p_request, i_result.toString());
			}


			/**
			 * For each document, in comparator order, adds its thumbnail URL, then its default
			 * screenshot and default image when they exist. Then it adds one thumbnail per child
			 * group, in list order.
			 */
			private void addFiles(pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group)
			throws MalformedURLException
			{
				for(Object i_doc : p_group.getObjectList(p_group.getListComparator()))
				{
					addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocument) i_doc).getMediaLibrary(), (pMediaLibrary.pMediaDocument) i_doc));
					addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, ((pMediaLibrary.pMediaDocument) i_doc).getDefaultScreenshotFile());
					addFile(i_result, (pMediaLibrary.pMediaDocument) i_doc, ((pMediaLibrary.pMediaDocument) i_doc).getDefaultImageFile());
				}

				// A group with no children returns null here, which is why the loop is guarded.
				pBaseSimpleList i_children = p_group.getChildren();
				if(i_children != null) for(Object i_ogroup : i_children.getObjectList()) addFile(i_result, (pMediaLibrary.pMediaDocumentGroup) i_ogroup, pTheaterView.getThumbnailHTTPURL(pMediaLibraryHTTPViewer.getHandler_Files(), ((pMediaLibrary.pMediaDocumentGroup) i_ogroup).getMediaLibrary(), (pMediaLibrary.pMediaDocumentGroup) i_ogroup));
			}
		}

		private static class pHTTPRequest_Handler_Action_GetPosterImages
		extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetPosterImages() { super(new String[] {"metadata.posters", "metadata.season.posters"}); }
		}

		private static class pHTTPRequest_Handler_Action_GetSeasonBannerImages
		extends pHTTPRequest_Handler_Action_GetImages
		{
			public pHTTPRequest_Handler_Action_GetSeasonBannerImages() { super("metadata.season.banners"); }
		}


		/**
		 * Holds the image type an image-set request targets. getURI reads the image URI that the
		 * request submits.
		 */
		private static class pHTTPRequest_Handler_Action_SetImage
		extends pHTTPRequest_Handler_Action
		{
			private pMediaLibrary.IMAGE_TYPE m_data_type;
			public pHTTPRequest_Handler_Action_SetImage(pMediaLibrary.IMAGE_TYPE p_type)
			{
			    super();
			    m_data_type = p_type;
			}
			public pMediaLibrary.IMAGE_TYPE getImageType() { return m_data_type; }

			/**
			 * Returns an error response if the request is not a form-encoded POST,
			 * otherwise the result of checking its "image-uri" parameter.
			 * @param p_request The request to process.
			 */
			protected Object getURI(pHTTPMessage_Request p_request)
			{
				// A non-null reply means the request failed the POST check, and that reply is
				// returned as is.
				pHTTPMessage_Response i_reply = pHTTPMessage_RequestUtil.checkPostMethod(p_request);
				if(i_reply!= null) return i_reply;

				// Both a missing Content-Type and one other than form URL encoding are answered
				// with a JSON 404.
				if(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request) == null) return pHTTPRequest_Handler.RESPONSE_JSON_404;
				if(!pString.equals(pHTTPMessageHeaderUtil.getHeader_ContentType(p_request).getMIMEType(), "application/x-www-form-urlencoded")) return pHTTPRequest_Handler.RESPONSE_JSON_404;

				// The false flag is passed through to checkURI as given.
				return checkURI(p_request, "image-uri", false);
			}

		}

	}

}
