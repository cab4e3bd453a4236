/*
 * Serves HTTP actions on a media library. Nested action handlers each receive a request plus the
 * resolved media document, document group, group of groups or playlist, and each returns a
 * response. The image actions first check authorization and then that the request is a POST. They
 * then either capture a video frame at a millisecond offset or turn an image URI from the request
 * body into a local file, hand the image to the library, and delete the temporary file
 * asynchronously. The read-only actions report a resolved file path, a group's trailer URIs or the
 * URL inside an internet shortcut file, and answer 404 when their target is absent. In the image
 * and file actions, a non-null document is handled in preference to a group.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Collections;
import java.util.Map;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_FutureTask;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TextResponse;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pDateUtil.pDateFormat;
import tv.selridor.ptools.util.pDateUtil.pDateTimeFormat_JSON;
import tv.selridor.ptools.util.pFileUtil;

/**
 * Outer framework object whose nested classes below carry all of the request handling; it adds no
 * fields or methods of its own.
 */
public class pMediaLibraryHTTPViewer
	extends
		pFrameworkObject
{


	/**
	 * Holds the action handlers as nested classes. Each action with handle methods covers a
	 * document or group with a play handler, a playlist, and a group of groups, each through its
	 * own overload.
	 */
	static class pHTTPRequest_Handler_View
	    extends
		    pHTTPRequest_Handler
	{


		/**
		 * Sets or clears one kind of image, chosen at construction, on a document, a group or a
		 * group of groups. Playlist requests answer 404.
		 */
		private static class pHTTPRequest_Handler_Action_SetImage
		    extends
			    pHTTPRequest_Handler_Action
		{


			/**
			 * Image kind passed to every setImage call; its getMaxHeight also bounds the height of
			 * artwork fetched from a URI.
			 */
			private pMediaLibrary.IMAGE_TYPE m_data_type;


            public pHTTPRequest_Handler_Action_SetImage(
                    final pMediaLibrary.IMAGE_TYPE p_type_in
            )
            {
                super();
                m_data_type = p_type_in;
            }


            /** Checks the image URI parameter <CODE>p_param_name</CODE> of the request.
             * @param p_request the request.
             * @param p_param_name the name of the parameter.
             * @param p_ignore_missing whether a missing parameter is accepted.
             * @return the URI if it is valid, <CODE>null</CODE> if the parameter is missing and
             * <CODE>p_ignore_missing</CODE> is set, or an error response otherwise.
             */
			public static
			    Object
			checkURI(
					final pHTTPMessage_Request p_request
					, final String p_param_name
					, final boolean p_ignore_missing
			)
			{
				final Object ret;
				final String i_uri = p_request.getBody_QueryParameter(p_param_name);
				if(
						(i_uri == null)
						&& p_ignore_missing
				)
				{
					ret = null;
				} else if(i_uri == null) {
					// Errors are sent with status 200 and a plain text body beginning with
					// "Error:", so a caller must inspect the text rather than the status code.
					return new pHTTPMessage_Response(200, "Error: Missing parameter: ".concat(p_param_name));
				} else if( ! pString.isValid(i_uri) ) {
                    return new pHTTPMessage_Response(200, "Error: Invalid parameter: ".concat(p_param_name));
				} else {
				    // the literal "null" clears the image
				    switch(i_uri) {
							case "null":
								ret = i_uri;
								break;
						default:
							// Any value other than the literal "null" must pass
							// pImageURIDocument.accept. For example, "null" is returned without
							// that check, while a string the accept call rejects gives the
							// invalid-parameter response.
							if( pImageURIDocument.accept(i_uri) ) {
								ret = i_uri;
							} else {
							    return new pHTTPMessage_Response(200, "Error: Invalid parameter: ".concat(p_param_name));
							}
					}
				}
				return ret;
			}


			@Override
			public pHTTPMessage_Response handle(
					final pHTTPMessage_Request p_request
					, final pMediaDocumentGroup p_group
                    , final pMediaDocument p_mediadocument
					, final pHTTPRequest_Handler_Play p_play
			)
				throws
    				    Throwable
			{
				// Authorization is checked before the POST check. Either failure response is
				// returned unchanged before any parameter is read.
				pHTTPMessage_Response ret = checkAuth(p_request);
				if( ret != null ) {
					return ret;
				}
				ret = checkPost(p_request);
				if( ret != null ) {
					return ret;
				}

				final String i_v;
				// With capture set in the body, a frame is grabbed from the document's own media
				// file instead of reading an image URI. The ms body parameter gives the offset in
				// milliseconds.
				if( pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false) ) {
				    // A missing ms falls back to -1, so it is rejected together with any negative
				    // offset; an offset of 0 is accepted.
				    final long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
			        if( i_ms < 0 ) {
			            return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
			        }
			        // Every failure on the capture path ends at the 404 below: no document, file
			        // not resolved, no screenshot written, or setImage returning null. Only a
			        // non-null setImage result is returned, and it becomes the response body.
			        if( p_mediadocument != null ) {
                        File i_file = p_mediadocument.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if( i_file != null ) {
                            // The screenshot is written to a fresh .jpg temp file. That file is
                            // wrapped as an image URI document and stored with the source label
                            // "capture".
                            final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);
                            if( i_thumb.exists() ) {
                                try {
                                    String i_v2 = p_mediadocument.getMediaLibrary().setImage(m_data_type, null, p_mediadocument, new pImageURIDocument(i_thumb.toURI()), "capture");
                                    if( i_v2 != null ) {
                                        return new pHTTPMessage_Response(i_v2);
                                    }
                                } finally {
                                    // Runs once setImage has returned or thrown, whatever its
                                    // result, so the screenshot is queued for asynchronous
                                    // deletion in either case.
                                    if( i_thumb instanceof pTempFile ) {
                                        pFileUtil.asyncDelete(i_thumb);
                                    }
                                }
                            }
                        }
			        }
					ret = RESPONSE_JSON_404;
				} else {
					// getURI yields either the URI string or a ready error response; the error
					// response is passed back unchanged by the cast further down.
					final Object i_uri = getURI(p_request);
					if( i_uri instanceof String ) {
						// saveToChildren is read from the query string, not the body, and only the
						// group branch below uses it.
						final String i_copy_to_children_file = p_request.getQueryParameter("saveToChildren");
						if( p_mediadocument != null ) {
							// The literal "null" clears the image: setImage receives a null file
							// and a null source.
							if( i_uri.equals("null") ) {
                                i_v = p_mediadocument.getMediaLibrary().setImage(m_data_type, (String) null, p_mediadocument, ((File) null), (String) null);
								if( i_v != null ) {
								    ret = new pHTTPMessage_Response(i_v);
								} else {
								    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
								}
							} else {
								// The URI is turned into a local file no taller than the image
								// kind's maximum height. A null file, like a null setImage result,
								// answers 500.
								final File i_artf = getArtworkAsFile(p_request, p_mediadocument.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
								if( i_artf != null ) {
									try {
									    i_v = p_mediadocument.getMediaLibrary().setImage(m_data_type, null, p_mediadocument, i_artf, (String) i_uri);
									    if( i_v != null ) {
									        ret = new pHTTPMessage_Response(i_v);
									    } else {
									        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
									    }
									} finally {
										if( i_artf instanceof pTempFile ) {
											pFileUtil.asyncDelete(i_artf);
										}
									}
								} else {
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
								}
							}
						} else if( p_group != null ) {
							if( i_uri.equals("null") ) {
                                i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, p_group, ((File) null), (String) null);
								if( i_v != null ) {
								    ret = new pHTTPMessage_Response(i_v);
								} else {
								    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
								}
							} else {
								final File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
								if( i_artf != null ) {
									try {
    									// Without saveToChildren, the plain setImage is used. With
    									// it, the value is parsed as an XML boolean defaulting to
    									// false and passed along with an extra true flag. For
    									// example, saveToChildren=true and saveToChildren=false
    									// both take the longer call, differing only in that parsed
    									// flag.
    									if( ! pString.isValid(i_copy_to_children_file) ) {
    										i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
    										if( i_v != null ) {
    										    ret = new pHTTPMessage_Response(i_v);
    										} else {
    							                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
    										}
    									} else {
    										i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri, pBooleanUtil.convertXMLvalue(i_copy_to_children_file, false), true);
    										if( i_v != null ) {
    										    ret = new pHTTPMessage_Response(i_v);
    										} else {
    							                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
    										}
    									}
									} finally {
										if( i_artf instanceof pTempFile ) {
											pFileUtil.asyncDelete(i_artf);
										}
									}
								} else {
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
								}
							}
						} else {
							ret = RESPONSE_JSON_404;
						}
					} else {
						ret = (pHTTPMessage_Response) i_uri;
					}
				}
				return ret;
			}


			@Override
			public pHTTPMessage_Response handle(
					final pHTTPMessage_Request p_request
					, final pMediaDocumentGroup p_group
					, final pMediaDocument p_mediadocument
					, final pPlaylist p_list
			)
				throws
					Throwable
			{
				// Always answers 404 for playlists, before any authorization or POST check.
				return RESPONSE_JSON_404;
			}


			@Override
			public pHTTPMessage_Response handle(
					final pHTTPMessage_Request p_request
					, final pMediaDocumentGroupGroup p_group
					, final pHTTPRequest_Handler_Play p_play
			)
				throws
					Throwable
			{
				pHTTPMessage_Response ret = checkAuth(p_request);
				if( ret != null ) {
					return ret;
				}
				ret = checkPost(p_request);
				if( ret != null ) {
					return ret;
				}

				// Same checks and URI handling as for a single group, but with no capture mode and
				// no saveToChildren. A null group answers 500 here rather than 404, and success is
				// sent through a text response handler instead of a plain response.
				final String i_v;

				final Object i_uri = getURI(p_request);
				if( i_uri instanceof String ) {
					if( p_group != null ) {
						if( i_uri.equals("null") ) {
                            i_v = p_group.getMediaLibrary().setImage(m_data_type, (String) null, p_group, ((File) null), (String) null);
                            if( i_v != null ) {
                                ret = new pHTTPMessage_Response(i_v);
                            } else {
                                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                            }
						} else {
							final File i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, m_data_type.getMaxHeight());
							if( i_artf != null ) {
								try {
								    i_v = p_group.getMediaLibrary().setImage(m_data_type, null, p_group, i_artf, (String) i_uri);
									if( i_v != null ) {
										// Returning from inside try still runs the finally block,
										// so the temp file is queued for deletion before this
										// response is returned.
										return new pHTTPRequestHandler_TextResponse(i_v).handle(p_request);
									}
									ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
								} finally {
									if( i_artf instanceof pTempFile ) {
										pFileUtil.asyncDelete(i_artf);
									}
								}
							} else {
                                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
							}
						}
					} else {
						ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
					}
				} else {
					ret = (pHTTPMessage_Response) i_uri;
				}
				return ret;
			}


		}


		/**
		 * Artwork variant that fixes the image kind to ARTWORK. For documents and groups it stores
		 * the image through a metadata change task instead of setImage. The playlist and
		 * group-of-groups overloads are inherited unchanged.
		 */
		private static class pHTTPRequest_Handler_Action_SetArtworkImage
		    extends
		        pHTTPRequest_Handler_Action_SetImage
		{


		    public pHTTPRequest_Handler_Action_SetArtworkImage() {
		        super(pMediaLibrary.IMAGE_TYPE.ARTWORK);
		    }


            @Override
            public pHTTPMessage_Response handle(
                    final pHTTPMessage_Request p_request
                    , final pMediaDocumentGroup p_group
                    , final pMediaDocument p_document
                    , final pHTTPRequest_Handler_Play p_play
            )
                    throws Throwable
            {
                pHTTPMessage_Response ret = checkAuth(p_request);
                if( ret != null ) {
                    return ret;
                }
                ret = checkPost(p_request);
                if( ret != null ) {
                    return ret;
                }

                // Unlike the parent, a screenshot file of zero length counts as a failure (500),
                // and an unresolved media file answers 404.
                if( pHTTPMessage_RequestUtil.getBodyBoolean(p_request, "capture", false) ) {
                    final long i_ms = pLongUtil.convert(p_request.getBody_QueryParameter("ms"), -1L);
                    if( i_ms < 0 ) {
                        return new pHTTPMessage_Response(200, "Error: Invalid ms parameter");
                    }
                    if( p_document != null ) {
                        File i_file = p_document.getFile();
                        i_file = pFileUtil.resolveFile(i_file);
                        if( i_file != null ) {
                            final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
                            pTranscoderManager.screenshot(i_file, i_ms, i_thumb, null, null);
                            if( (i_thumb.exists())
                                    && (i_thumb.length() > 0)
                            ) {
                                // Before the screenshot is stored, it is re-encoded as JPEG at the
                                // library's configured artwork height. The same temp file is
                                // passed for all three file arguments.
                                final int i_height = p_document.getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
                                pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
                                return handleTask(p_request, i_thumb, p_document);
                            }
                            ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                        } else {
                            ret = RESPONSE_JSON_404;
                        }
                    } else {
                        ret = RESPONSE_JSON_404;
                    }
                } else {
                    final Object i_uri = getURI(p_request);
                    if( i_uri instanceof String ) {
                        if(
                                (p_document != null)
                        ) {
                            // The height limit here comes from getImageType() rather than the
                            // field. The temp file is then handed to handleTask, which takes over
                            // its deletion.
                            final pTempFile i_artf = getArtworkAsFile(p_request, p_document.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                            if( i_artf != null ) {
                                ret = handleTask(p_request, i_artf, p_document);
                            } else {
                                ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                            }
                        } else {
                            if(
                                    (p_group != null)
                            ) {
                                final pTempFile i_artf = getArtworkAsFile(p_request, p_group.getMediaLibrary(), (String) i_uri, getImageType().getMaxHeight());
                                if( i_artf != null ) {
                                    // The argument order selects the group overload of handleTask,
                                    // (request, group, file), rather than the document one,
                                    // (request, file, document).
                                    ret = handleTask(p_request, p_group, i_artf);
                                } else {
                                    ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                                }
                            } else {
                                ret = RESPONSE_JSON_404;
                            }
                        }
                    } else {
                        ret = (pHTTPMessage_Response) i_uri;
                    }
                }
                return ret;
            }


            /**
             * Stores the file under the single key metadata.artwork through changeMetadata and
             * blocks on the task via pHTTPRequest_Handler.wait. On success it answers with the
             * artwork version and the thumbnail URL joined by '|'; for example, version 3 and URL
             * /thumb/7 give "3|/thumb/7". A failed task gives 500.
             */
            private
            pHTTPMessage_Response
            handleTask(
                    final pHTTPMessage_Request p_request,
                    final pMediaDocumentGroup p_group,
                    final pTempFile i_artf
            )
                    throws Throwable
            {
                pHTTPMessage_Response ret = null;
                try {
                    final Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", i_artf);
                    final pMediaLibrary_FutureTask i_task = p_group.getMediaLibrary().changeMetadata(null, p_group, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if( i_task.succeeded() ) {
                        pHTTPRequest_Handler_View.toJSON(p_request, p_group, null);
                        ret = new pHTTPRequestHandler_TextResponse(new StringBuilder().append(p_group.getMediaLibrary().getArworkVersion(p_group)).append('|').append(pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_group.getMediaLibrary(), p_group)).toString()).handle(p_request);
                    } else {
                        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                } finally {
                    // The temp file is queued for deletion in every outcome, including an
                    // exception thrown while the task runs or is awaited.
                    if( i_artf instanceof pTempFile ) {
                        pFileUtil.asyncDelete(i_artf);
                    }
                }
                return ret;
            }


            /**
             * Document counterpart of the group handleTask, with the same steps and the same
             * "version|URL" reply. Its file parameter comes before the document, which keeps the
             * two overloads distinct.
             */
            private
            pHTTPMessage_Response
            handleTask(
                    final pHTTPMessage_Request p_request
                    , final pTempFile i_thumb
                    , final pMediaDocument p_document
            )
                throws
                    Throwable
            {
                final pHTTPMessage_Response ret;
                try {
                    final Map<String, Object> i_values = Collections.singletonMap("metadata.artwork", i_thumb);
                    final pMediaLibrary_FutureTask i_task = p_document.getMediaLibrary().changeMetadata(null, p_document, i_values, null, false, false);
                    pHTTPRequest_Handler.wait(p_request, i_task);
                    if( i_task.succeeded() ) {
                    	pHTTPRequest_Handler_View.toJSON(p_request, p_document, null);
                    	ret = new pHTTPRequestHandler_TextResponse(new StringBuilder().append(p_document.getMediaLibrary().getArworkVersion(p_document)).append('|').append(pTheaterView.getThumbnailHTTPURL(getHandler_Files(), p_document.getMediaLibrary(), p_document)).toString()).handle(p_request);
                    } else {
                        ret = pHTTPRequest_Handler.RESPONSE_JSON_500;
                    }
                } finally {
                    if( i_thumb instanceof pTempFile ) {
                        pFileUtil.asyncDelete(i_thumb);
                    }
                }
                return ret;
            }


		}


			/**
			 * Reports the absolute path of the resolved file as a JSON object with a single "file"
			 * member.
			 */
			private static class pHTTPRequest_Handler_Action_GetFile
			    extends
			        pHTTPRequest_Handler_Action
			{


                public pHTTPRequest_Handler_Action_GetFile() {
                    super();
                }


				@Override
				public pHTTPMessage_Response handle(
				        final pHTTPMessage_Request	p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				 p_mediadocument
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
	                // A document takes precedence. If one is given but has no resolved file, the
	                // group is not tried and the answer is 404.
	                if( p_mediadocument != null ) {
	                    final File i_file = p_mediadocument.getResolvedFile();
	                    if( i_file != null ) {
                    		final StringBuilder i_result = new StringBuilder("{\"file\":\"");
                    		// The path is appended through pJSON.appendJSON so that it forms valid
                    		// content inside the surrounding quotes.
                    		pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                    		i_result.append("\"}");
                    		return returnJSON(p_request, i_result.toString());
	                    }
	                } else if( p_group != null ) {
	                    final File i_file = p_group.getResolvedFile();
	                    if( i_file != null ) {
                    		final StringBuilder i_result = new StringBuilder("{\"file\":\"");
                    		pJSON.appendJSON(i_result, i_file.getAbsolutePath());
                    		i_result.append("\"}");
                    		return returnJSON(p_request, i_result.toString());
	                    }
	                }
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
				        final pHTTPMessage_Request	p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				p_document
						, final pPlaylist					p_list
				)
					throws
							Throwable
				{
					// Only documents and groups have a file to report, so playlist and
					// group-of-groups calls answer 404.
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
				        final pHTTPMessage_Request			p_request
						, final pMediaDocumentGroupGroup	p_groupgroup
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
					return RESPONSE_JSON_404;
				}


			}


			/**
			 * Answers for groups only, with a JSON object whose "uris" member holds the trailer
			 * URI text.
			 */
			private static class pHTTPRequest_Handler_Action_GetTrailers
			    extends
			        pHTTPRequest_Handler_Action
			{


                public pHTTPRequest_Handler_Action_GetTrailers() {
                    super();
                }


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request		p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				 p_mediadocument
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
					if( p_group != null ) {
						// force is passed to canFindMetadata. When that call refuses, the reply is
						// still a normal JSON answer with an empty uris value, not an error.
						final boolean i_force = pHTTPMessage_RequestUtil.getBoolean(p_request, "force", false);
						String i_trailers = null;
						if( p_group.getMediaLibrary().canFindMetadata(p_group, i_force) ) {
							// The trailers come from the default string provider registered under
							// the key async.current.metadata.trailer.uris, evaluated for this
							// group.
							i_trailers = pStringProviders.getDefaultInstance("async.current.".concat("metadata.trailer.uris")).toString(p_group);
						}
						final StringBuilder i_result = new StringBuilder("{\"uris\":\"");
						// A null or invalid provider result also leaves uris empty, giving
						// {"uris":""}.
						if( pString.isValid(i_trailers) ) {
							pJSON.appendJSON(i_result, i_trailers);
						}
						i_result.append("\"}");
						return returnJSON(p_request, i_result.toString());
					}
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request		p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				p_document
						, final pPlaylist					p_list
				)
					throws
							Throwable
				{
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request		p_request
						, final pMediaDocumentGroupGroup	p_groupgroup
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
					return RESPONSE_JSON_404;
				}


			}


			/**
			 * Returns, as plain UTF-8 text, the URL stored in a document's internet shortcut file.
			 */
			private static class pHTTPRequest_Handler_Action_GetURL
			    extends
			        pHTTPRequest_Handler_Action
			{


                public pHTTPRequest_Handler_Action_GetURL() {
                    super();
                }


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request		p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				 p_mediadocument
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
	                if( p_mediadocument != null ) {
	                    final File i_file = p_mediadocument.getResolvedFile();
	                    // Only a resolved file accepted by the URL file document type qualifies.
	                    // Anything else, and any request with just a group, answers 404.
	                    if(
	                            (i_file != null)
	                            && pURLFileDocumentType.getDefaultInstance().accept(i_file)
	                    ) {
                    		final String i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file).toString();
                    		// The text response is built with the current time, and a
                    		// cache-control value of no-cache is attached for status 200 replies.
                    		final pHTTPRequestHandler_TextResponse i_result = new pHTTPRequestHandler_TextResponse("text/plain; charset=\"UTF-8\"", i_url, System.currentTimeMillis());
                    		i_result.setHeaderValue(200, pHTTPMessage.LHEADER_NAME_CACHE_CONTROL.toString(), "no-cache");
	                        return i_result.handle(p_request);
	                    }
	                }
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request		p_request
						, final pMediaDocumentGroup			p_group
						, final pMediaDocument				p_document
						, final pPlaylist					p_list
				)
					throws
							Throwable
				{
					return RESPONSE_JSON_404;
				}


				@Override
				public pHTTPMessage_Response handle(
						final pHTTPMessage_Request			p_request
						, final pMediaDocumentGroupGroup	p_groupgroup
						, final pHTTPRequest_Handler_Play	p_play
				)
					throws
							Throwable
				{
					return RESPONSE_JSON_404;
				}


			}


			/**
			 * Holds the per-request output format used by the contents action.
			 */
			private static class pHTTPRequest_Handler_Action_GetContents
			    extends
			        pHTTPRequest_Handler_Action
			{


				/**
				 * Output options for one request. The field defaults apply until init overwrites
				 * all seven flags from request parameters.
				 */
				private static class pFormat {


    			    /**
    			     * Web image file type shared by every format instance, fetched once when the
    			     * class is initialized.
    			     */
    			    private static final pWebImageFileDocumentType WEBIMAGE_FILETYPE = pWebImageFileDocumentType.getDefaultInstance();
					private pDateFormat m_data_format_imm;
					private pDateTimeFormat_JSON m_data_format_json;
					/**
					 * These defaults apply before init. init reapplies the same defaults when a
					 * parameter is absent, except m_flag_orientation_from_file, which starts false
					 * but becomes true when get_orientation is absent.
					 */
					private boolean
							m_flag_date = true
							, m_flag_width = true
							, m_flag_height = true
							, m_flag_orientation = true
							, m_flag_verbose = false
							, m_flag_orientation_from_file = false
							, m_flag_tags = false
					;


					public pFormat() {
						super();
					}


					public void init(final pHTTPMessage_Request p_request) {
						m_flag_date = pHTTPMessage_RequestUtil.getBoolean(p_request, "date", true);
						m_flag_width = pHTTPMessage_RequestUtil.getBoolean(p_request, "width", true);
						m_flag_height = pHTTPMessage_RequestUtil.getBoolean(p_request, "height", true);
						m_flag_orientation = pHTTPMessage_RequestUtil.getBoolean(p_request, "orientation", true);
						m_flag_tags = pHTTPMessage_RequestUtil.getBoolean(p_request, "tags", false);
						m_flag_verbose = pHTTPMessage_RequestUtil.getBoolean(p_request, "verbose", false);
						// The get_orientation parameter feeds m_flag_orientation_from_file, not
						// m_flag_orientation, and defaults to true.
						m_flag_orientation_from_file = pHTTPMessage_RequestUtil.getBoolean(p_request, "get_orientation", true);
					}


					public pDateFormat getDateFormat_ImageMagik() {
						// Created on the first call and reused by this instance afterwards. The
						// pattern separates year, month and day with colons rather than dashes.
						if( m_data_format_imm == null ) {
							m_data_format_imm = new pDateFormat("yyyy:MM:dd HH:mm:ss");
						}
						return m_data_format_imm;
					}


				}


			}


		}


}
