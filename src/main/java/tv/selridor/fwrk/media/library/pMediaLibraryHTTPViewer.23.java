/*
 * HTTP action handlers for a media library viewer. The convert action checks inputs and outputs,
 * starts a conversion through the default pConversionManager and can import the results when it
 * ends. Other actions rename a media item's parent folder, start a metadata search and build
 * metadata JSON. Each handler that acts first calls checkAuth, then branches on whether a
 * document, a group or neither was supplied. Conversion answers with either an error response or a
 * status id, which is wrapped as {"async":true,"statusid":...}. Clients poll with status=true and
 * that statusid until the conversion, and any import attached to it, has finished.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pConversionManager;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	/**
	 * Read only when a convert request carries play_url, to find the caller's user session. It is
	 * dereferenced without a null check, so it has to be assigned before such a request arrives.
	 */
	static pHTTPRequest_Handler_UserSession m_data_server_handler_session;
	
	//WEB SERVER TYPES
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{

		static class pHTTPRequest_Handler_Action_Convert extends pHTTPRequest_Handler_Action
		{
			/**
			 * Query parameters copied into the conversion metadata under the same key. They are
			 * copied whether or not the request supplies them.
			 */
			private static final String[] OPTIONS=new String[]{"width","width-percent","height","height-percent"};

			/**
			 * Returns either a ready pHTTPMessage_Response for a failure or the String id of a
			 * started conversion into the single file i_out. Callers tell the two apart with
			 * instanceof. The first input check answers "No input file exists" only when none
			 * exists. The second names the first missing input, so with three inputs where only
			 * the middle one is missing, the reply names that middle file. An existing output
			 * gives a bare conflict unless replace=true.
			 */
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final File i_out, final Runnable p_runnable)  throws Throwable
			{

				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				File i_efile;
				if((i_efile=pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_efile).toString());

				final boolean i_replace=pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);

				if(i_out.exists()&&!i_replace) return pHTTPRequest_Handler.RESPONSE_JSON_CONFLICT;

				try {
					// A null id means the conversion was not started and becomes a 500. Argument
					// or state errors from the manager become 422 with the exception message.
					final String i_id=pConversionManager.getDefaultInstance().convert(p_infiles, i_out, p_runnable, p_library.getErrorEventHandler());
					if(i_id!=null) return i_id;
					return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
				catch(final IllegalArgumentException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
				catch(final IllegalStateException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
			}
			
			/**
			 * Same contract as the single-output variant, but with one output per input. Without
			 * replace=true, the conflict reply names the first output file that already exists,
			 * rather than a generic conflict.
			 */
			private Object handle(final pHTTPMessage_Request p_request, final pMediaLibrary p_library, final List<pMetadata> p_infiles, final List<File> p_outfiles, final Runnable p_runnable) throws Throwable
			{
				if(pFileUtil.getFirstExistentFile(p_infiles)==null)
					return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), "No input file exists");
				File i_efile;
				if((i_efile=pFileUtil.getFirstNonExistentFile(p_infiles))!=null)
					return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_404.getCode(), pFilenameUtil.getName("Input file does not exist: ", i_efile).toString());

				final boolean i_replace=pHTTPMessage_RequestUtil.getBoolean(p_request, "replace", false);

				if(!i_replace&&(i_efile=pFileUtil.getFirstExistentFile(p_outfiles))!=null)
					return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_CONFLICT.getCode(), pFilenameUtil.getName("Output file already exists: ", i_efile).toString());

				try {
					final String i_id=pConversionManager.getDefaultInstance().convert(p_infiles, p_outfiles, p_runnable, p_library.getErrorEventHandler());
					if(i_id!=null) return i_id;
					return pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
				catch(final IllegalArgumentException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
				catch(final IllegalStateException ex) { return pHTTPRequest_Handler.returnJSON(422, "Error: ".concat(ex.getMessage())); }
			}

			/**
			 * Converts one document, which needs a resolved file, otherwise 404. An import
			 * runnable built for that file runs when the conversion ends. A String id result is
			 * returned to the client as async JSON so it can poll.
			 */
			private pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument p_document) throws Throwable
			{
				final File i_file;
				Object i_response;

				if(p_document!=null&&(i_file=p_document.getResolvedFile())!=null)
					{
					if((i_response=handle(p_request, p_document.getMediaLibrary(), p_document.getMetadata(), getImportRunnable(p_request, p_document, i_file)))instanceof pHTTPMessage_Response)
					return (pHTTPMessage_Response)i_response;
					else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"", i_response.toString(),"\"}"));
					}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
			
			/**
			 * Entry point for a convert request on a document or a group. status=true turns the
			 * call into a poll for an earlier conversion and never starts a new one.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply!=null) return i_reply;

				// A poll without a valid statusid is answered with the invalid-statusid JSON
				// before the manager is asked anything.
				final boolean i_status=pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);

				if(i_status)
				{
					final String i_id=p_request.getQueryParameter("statusid");
					if(!pString.isValid(i_id)) return pHTTPRequest_Handler.RESPONSE_JSON_INVALID_STATUSID_PARAM;
					try {
						// While the conversion is running, the same id is echoed back so the
						// client keeps polling.
						if(!pConversionManager.getDefaultInstance().isCompleted(i_id))
							return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\":true,\"statusid\":\"",i_id,"\"}"));
						// The runnable attached at start is fetched back once conversion
						// completes. Output slot 1 is where the import runnables in this class
						// store a failure response.
						Runnable i_runnable_import = pConversionManager.getDefaultInstance().getConversionEndRunnable(i_id);	
						if(i_runnable_import instanceof pSwingUtil.pRunnable)
							{
							Object i_status_id=((pSwingUtil.pRunnable)i_runnable_import).getOutputData(1);
							// A non-null slot 1 is turned into a string and handed to
							// handleTaskStatus against the library of the document, or of the
							// group when no document is given. A null slot answers with
							// returnJSON(request, null).
							if(i_status_id!=null)
								return pHTTPRequest_Handler.handleTaskStatus(p_request, pString.valueOf(i_status_id, null), ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
							}
						}
					catch(final pDesktop.pDesktopExecutionException ex) { return pHTTPRequest_Handler.returnJSON(pHTTPMessage_Response.RESPONSE_500.getCode(), ex); }
					catch(final pSwingUtil.pRunnable.pExecutionFailure ex) { return pHTTPRequest_Handler.RESPONSE_JSON_500; }
					return pHTTPRequest_Handler.returnJSON(p_request, null);
					}
				if(p_document!=null)
					{
					// With play_url, the conversion source is a file inside the caller's play
					// session rather than the document's own file.
					String i_play_url=p_request.getQueryParameter("play_url");
					if(pString.isValid(i_play_url))
						{
						pHTTPUserSession i_session=m_data_server_handler_session.getUserSession(p_request);
						pHTTPRequest_Handler_Play.pPlaySession i_play_session=pMediaLibraryHTTPViewer.getPlaySession(null, p_document, i_session);
						// These two checks return null instead of a response when there is no play
						// session or it has no first file.
						if(i_play_session==null) return null;
						if(i_play_session.getFirstFile()==null) return null;
						// Decoding happens after basename, so separators hidden as %2F reappear
						// and are caught below. For example, ".../a%2F..%2Fb" yields "a%2F..%2Fb",
						// decodes to "a/../b" and is rejected. "." and ".." are rejected too, so
						// the name stays a direct child of the session folder.
						final String i_source_name=pURLDecoder.decode(pFilenameUtil.basename(i_play_url),"UTF-8");
						if(i_source_name==null||i_source_name.indexOf('/')>=0||i_source_name.indexOf('\\')>=0||".".equals(i_source_name)||"..".equals(i_source_name))
							return new pHTTPMessage_Response(200,"Error: Invalid play_url parameter");
						File i_source=new File(i_play_session.getFirstFile(),i_source_name);
						if(!i_source.exists()) return new pHTTPMessage_Response(200,"Error: Source file does not exist");
						if(!i_source.isFile()) return new pHTTPMessage_Response(200,"Error: Source file is not a file");
						if(i_source.getParentFile()==null) return new pHTTPMessage_Response(200,"Error: Source file parent does not exist");
						pMetadata i_data=prepareConvertionMetadata(p_request,i_source);
						// The built metadata is converted with no import runnable. Any
						// non-response result is answered with returnJSON(request, null) rather
						// than with the conversion id.
						Object i_response = handle(p_request, p_document.getMediaLibrary(), i_data, null);
						if(i_response instanceof pHTTPMessage_Response)
							return (pHTTPMessage_Response)i_response;
						return pHTTPRequest_Handler.returnJSON(p_request, null);
					}
					// Without play_url the whole document is converted and imported.
					return handle(p_request, p_document);
			    }
				else if(p_group!=null)
				{
					pMediaLibrary.pMediaDocument i_first_doc=null;
					final Object[] i_objs=p_group.getObjectList();
					// A group holding exactly one object that is a document is handled like that
					// document alone.
					if(i_objs.length==1&&i_objs[0] instanceof pMediaLibrary.pMediaDocument)
					{
						return handle(p_request, (pMediaLibrary.pMediaDocument) i_objs[0]);
					}
					else
					{
						// Only document entries are collected. i_first_doc is the first document
						// in the group's own order, taken before sorting, so it may not head the
						// sorted list.
						final ArrayList<pMetadata> i_files=new ArrayList<pMetadata>(i_objs.length);
						for(final Object i_obj : i_objs)
							if(i_obj instanceof pMediaLibrary.pMediaDocument)
							{
								if(i_first_doc==null) i_first_doc=(pMediaLibrary.pMediaDocument) i_obj;
								i_files.add(((pMediaLibrary.pMediaDocument) i_obj).getMetadata());
							}

						// A group with no documents falls through to 404.
						if(i_files.size()>0)
						{
							Collections.sort(i_files, pFilenameUtil.COMPARATOR_FILEOBJECT);
							// The output path comes from the first document's file and the
							// request, and is shared by both modes.
							final File i_out=getOutputFile(p_request, i_first_doc.getResolvedFile());


							// batch=true converts each input to its own file. Otherwise every
							// input is concatenated into i_out.
							if(pHTTPMessage_RequestUtil.getBoolean(p_request, "batch", false))
								return handleBatch(p_request, i_first_doc, i_files, i_out);

							return handleConcat(p_request, i_first_doc, i_files, i_out);
						}
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			/**
			 * Builds conversion metadata for one source file from request flags. start and end are
			 * copied only when selecttime=true.
			 */
			private static pMetadata prepareConvertionMetadata(pHTTPMessage_Request p_request, File i_source)
			{
				pMetadata i_data=new pMetadataAndFile(i_source);
				if(pHTTPMessage_RequestUtil.getBoolean(p_request,"selecttime",false))
				{
					i_data.put("start",p_request.getQueryParameter("start"));
					i_data.put("end",p_request.getQueryParameter("end"));
				}
				// The rotate flags are checked in order and each overwrites the last. With
				// rotate-1 and rotate-22 both true, "rotate" ends up as "22".
				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-1", false)) i_data.put("rotate","1");
				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-2", false)) i_data.put("rotate","2");
				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "rotate-22", false)) i_data.put("rotate","22");
				if(pHTTPMessage_RequestUtil.getBoolean(p_request,"backup",false))i_data.put("backup","1");
				for(String i_option : OPTIONS)

					i_data.put(i_option, p_request.getQueryParameter(i_option));
				return i_data;
			}

			/**
			 * Derives one output per input: same directory, the input's base name, plus the
			 * extension taken from i_out's name. Given i_out "clip.mp4" and input "/v/a.avi", the
			 * output is "/v/a" followed by that extension. Every input metadata must be a
			 * pFileContainer or the cast throws.
			 */
			private pHTTPMessage_Response handleBatch(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> p_infiles, final File i_out) throws Throwable 
			{
				final int i_len=p_infiles.size();
				final String i_ext=pFilenameUtil.getExtension(i_out.getName());
				final ArrayList<File> i_outfiles=new ArrayList<File>(i_len);
				for(int i=0;i<i_len;++i)
					{
					File i_in = ((pFileUtil.pFileContainer) p_infiles.get(i)).getFile();
					i_outfiles.add(new File(i_in.getParentFile(), pFilenameUtil.removeExtension(i_in.getName()) + i_ext));
					}

				Runnable p_runnable=null;

				// import defaults to true. With import=false no runnable is passed and converted
				// files are left unimported.
				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true))
					p_runnable=new pSwingUtil.pRunnable(new Object[]{p_request, i_first_doc, p_infiles, i_outfiles})
						{
						@Override
						public void run()
						{
							// Request, first document, inputs and outputs travel in the runnable's
							// input data array. Slot order 0 to 3 must match the array built
							// above.
							Object[] i_data=(Object[])getInputData();
							final pHTTPMessage_Request request = (pHTTPMessage_Request) i_data[0];
							final pHTTPMessage_Response RESPONSE_JSON_ERROR = pHTTPRequest_Handler.returnJSON(500, "Internal error");
							final pMediaLibrary.pMediaDocument p_document=(pMediaLibrary.pMediaDocument)i_data[1];
							final List<pMetadata> p_infiles=(List<pMetadata>) i_data[2];
							final List<File> i_outfiles=(List<File>) i_data[3];

							final int i_len=p_infiles.size();
							// Each try covers one index, so a failure is recorded and the loop
							// goes on with the next file.
							for(int i=0;i<i_len;++i)
								try {
									final File i_out_fo=i_outfiles.get(i);

									final pMetadata i_data_in = p_infiles.get(i);
									final File i_file = ((pFileUtil.pFileContainer) i_data_in).getFile();

									// Output and input are the same path when the input already
									// had the target extension. That index is reported as a file
									// collision and skipped instead of imported.
									if(i_out_fo.equals(i_file))
									{
										pMediaLibraryNotification.addFileCollision(p_document.getMediaLibrary(), request, i_data_in, "Media import collision", pFilenameUtil.getPath("File ", i_file, " cannot be imported from: ", p_document, "\nDestination file already exists: ", i_out_fo, "\ntask: ").toString());
										continue;
									}

									// Every output is imported under the first document's parent,
									// whichever document it came from. A non-200 reply is kept in
									// slot 1, so a later failure overwrites an earlier one.
									final pHTTPMessage_Response message=pHTTPRequest_Handler.importMedia(p_document.getMediaLibrary(), p_request, i_out_fo, p_document, true, p_document.getParent(), -1, true);
									if(message.getCode()!=200) setOutputData(1, message); 
									}
								catch(pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException ex)
								{
									pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, ex, 
										"Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
									// Slot 0 is set to FALSE and slot 1 holds a generic 500
									// response. Slot 1 is what the status poll reads back.
									setOutputData(0, Boolean.FALSE);
									setOutputData(1, RESPONSE_JSON_ERROR);
								} catch(IOException ex) {
									pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, ex, 
										"Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
									setOutputData(0, Boolean.FALSE);
									setOutputData(1, RESPONSE_JSON_ERROR);
								} 

						}
					};

					// Inputs and outputs pair by index in the multi-output handle.
					final Object i_response=handle(p_request, i_first_doc.getMediaLibrary(), p_infiles, i_outfiles, p_runnable);

					if(i_response instanceof pHTTPMessage_Response)
						return (pHTTPMessage_Response)i_response;
					else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",i_response.toString(),"\"}"));
			}

			/**
			 * Concatenates all inputs into i_out and optionally imports that single result under
			 * the first document's parent.
			 */
			private pHTTPMessage_Response handleConcat(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocument i_first_doc, final List<pMetadata> i_files, final File i_out) throws Throwable
			{
				Runnable p_runnable=null;

				if(pHTTPMessage_RequestUtil.getBoolean(p_request, "import", true))
					p_runnable=new pSwingUtil.pRunnable(new Object[]{p_request, i_first_doc, i_out})
					{
					@Override
					public void run()
					{
						// Slots 0 to 2 carry request, first document and output file, in the order
						// of the array above.
						final Object[] data=(Object[])getInputData();
						final pHTTPMessage_Request request = (pHTTPMessage_Request) data[0];
						final pHTTPMessage_Response RESPONSE_JSON_INTERNAL_ERROR=pHTTPRequest_Handler.returnJSON(500, "Internal error");
						final pMediaLibrary.pMediaDocument p_document=(pMediaLibrary.pMediaDocument) data[1];
						final File i_out_fo = (File) data[2];
						try { 
							final pHTTPMessage_Response message=pHTTPRequest_Handler.importMedia(p_document.getMediaLibrary(), request, i_out_fo, p_document, true, p_document.getParent(), -1, true);
							// The failure response is stored in slot 1 for the status poll, and
							// slot 0 is not touched. The exception paths below also set slot 0 to
							// FALSE.
							if(message.getCode()!=200) setOutputData(1, message); 
							} 
						catch (pMediaLibrary.pMediaLibrary_FutureTaskImpossibleCreationException e) 
						{
							pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, e, 
								"Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
							setOutputData(0, Boolean.FALSE);
							setOutputData(1, RESPONSE_JSON_INTERNAL_ERROR);
						} catch (IOException e) {
							pMediaLibraryNotification.addError(p_document.getMediaLibrary(), request, e, 
									"Media import error", pFilenameUtil.getPath("File ", p_document, " cannot be imported. task: ").toString());
								setOutputData(0, Boolean.FALSE);
								setOutputData(1, RESPONSE_JSON_INTERNAL_ERROR);
						}
					}
					};

					final Object i_response=handle(p_request, i_first_doc.getMediaLibrary(), i_files, i_out, p_runnable);

					if(i_response instanceof pHTTPMessage_Response)
						return (pHTTPMessage_Response)i_response;
					else return pHTTPRequest_Handler.returnJSON(p_request, pStringUtil.concat("{\"async\": true, \"statusid\":\"",i_response.toString(),"\"}"));
			}

			/**
			 * Playlists cannot be converted, so the answer is 404.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}


			/**
			 * Groups of groups are not converted either, so the answer is 404.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}
		}

		/**
		 * Renames the folder that contains a document's or group's resolved file. Both auth and
		 * the admin role are required.
		 */
		private static class pHTTPRequest_Handler_Action_RenameParentFolder extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_RenameParentFolder()
			{
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply!=null) return i_reply;
				i_reply=pMediaLibraryHTTPViewer.checkAdminRole(p_request);
				if(i_reply!=null) return i_reply;
				
				final boolean i_status=pHTTPMessage_RequestUtil.getBoolean(p_request, "status", false);

				// status=true only reports task status for the item's library and renames nothing.
				if(i_status) return pHTTPRequest_Handler.handleTaskStatus(p_request, ((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary());
				if(p_document!=null||p_group!=null)
				{
					final String i_name=p_request.getQueryParameter("name");
					// The name has to pass three checks: it is valid, it has no separators, and
					// toFilename leaves it unchanged. For example, a name that toFilename rewrites
					// because of a forbidden character is refused.
					if(!pString.isValid(i_name)) return new pHTTPMessage_Response(200, "Error: Missing or invalid name parameter"); 
					if(i_name.indexOf('/')>=0||i_name.indexOf('\\')>=0) return new pHTTPMessage_Response(200,"Error: Invalid name parameter: contains / or \\");
					if(!i_name.equals(pFilenameUtil.toFilename(i_name))) return new pHTTPMessage_Response(200,"Error: Invalid name parameter: contains invalid characters");

					File i_file=p_document!=null?p_document.getResolvedFile():p_group.getResolvedFile();
					// The folder renamed is the file's parent, and it must itself have a parent,
					// because the new folder is created as its sibling.
					if(i_file!=null&&(i_file=i_file.getParentFile())!=null&&i_file.getParentFile()!=null)
					{
						final File i_new=new File(i_file.getParentFile(),i_name);
						// Conflict is returned only when the target exists and already is this
						// folder, for example renaming "/m/Show" to "Show". Any other existing
						// target goes to renameParentFolder with the rename-replace flag.
						if(i_new.exists()&&i_file.getName().equals(i_name)) //Conflict when the folder already has the requested name
							return pHTTPMessage_Response.RESPONSE_CONFLICT;
						// p_group is passed even when a document was given, so it may be null
						// here. The reply is the task's status JSON, which the client polls with
						// status=true.
						final pMediaLibrary.pMediaLibrary_FutureTask i_task=((pMediaLibrary.pMediaLibrary_Object) (p_document != null ? p_document : p_group)).getMediaLibrary().renameParentFolder(p_group, i_file, i_new, pHTTPMessage_RequestUtil.getBoolean(p_request, "rename-replace", false));
						return pHTTPRequest_Handler.returnJSON(p_request,i_task.getStatusJSON());
					}
				}
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}		

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_404;
			}



		}

		/**
		 * Starts a metadata search on a document, group or group of groups and answers with its
		 * task state.
		 */
		private static class pHTTPRequest_Handler_Action_FindMetadata extends pHTTPRequest_Handler_Action
		{

			public pHTTPRequest_Handler_Action_FindMetadata()
			{
			}

			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply!=null) return i_reply;

				pMediaLibrary.pMediaLibrary_FutureTask i_task=null;
				if(p_document!=null)
				{
					i_task = p_document.getMediaLibrary().findMetadata(null, p_document, true);					
				}
				else if(p_group!=null)
				{
					i_task = p_group.getMediaLibrary().findMetadata(null, p_group, true);
				}

				// Single-item and group searches get priority 10. With neither present, a null
				// task is passed on to handle.
				if(i_task != null) i_task.setPriority(10);

				return pHTTPRequest_Handler.handle(p_request, i_task);
			}


			/**
			 * Playlist requests answer 500 rather than 404.
			 */
			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroup p_group, final pMediaLibrary.pMediaDocument p_document, final pPlaylist p_list) throws Throwable
			{
				return pHTTPRequest_Handler.RESPONSE_JSON_500;
			}


			@Override
			public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, final pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				final pHTTPMessage_Response i_reply=pMediaLibraryHTTPViewer.checkAuth(p_request);
				if(i_reply!=null) return i_reply;

				// Searches under a group of groups are not raised to priority 10.
				final pMediaLibrary.pMediaLibrary_FutureTask i_task = p_groupgroup.getMediaLibrary().findMetadata(null, p_groupgroup, true);
				return pHTTPRequest_Handler.handle(p_request, i_task);
			}


		}

		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{
			/**
			 * Additional library metadata keys, each listed once in dotted form.
			 */
			private static final String[] MEDIA_OTHER_KEYS = new String[]{
				"metadata.library.owner",
				"metadata.library.private",
				"metadata.library.title.sort",
				"create.metadata.group"
			};
			
			private static final String JSON_SEE_METADATA_DESCRIPTION="{\"see\":\"metadata_description\"}";


			/**
			 * Each key appears twice, dotted and with dots replaced by underscores. For example,
			 * "metadata.orientation.exif" also appears as "metadata_orientation_exif", so either
			 * spelling matches.
			 */
			public static final String[] OTHER_KEYS = new String[]{
			"metadata.orientation.exif",
			"metadata.orientation.exif".replace('.','_'),
			"metadata.right.usage.terms",
			"metadata.right.usage.terms".replace('.', '_')
			};

			public pHTTPRequest_Handler_Action_GetMetadata()
			{
			}

			/**
			 * Writes an "artworks" array holding one object whose uri is the image as a data URL.
			 * Each open call is paired with its close, so the builder is at the level it started
			 * at.
			 */
			private void addSingleArwork(pJSONObjectBuilder i_result, pImageDocument p_doc)
			{
				i_result.addArray("artworks");
				i_result.addArrayObject();
				i_result.addMember("uri", p_doc.toDataURL());
				i_result.closeObject();
				i_result.closeArray();
			}
		}
		
	}
	
	
	
}
