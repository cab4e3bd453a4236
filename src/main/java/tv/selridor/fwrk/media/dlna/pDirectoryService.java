/*
 * Serves a UPnP ContentDirectory through jupnp, turning the media libraries known to
 * pMediaLibraryHTTPViewer into DIDL-Lite listings. Object IDs are slash paths. The first part is a
 * library ID, the second a category or list token (which may carry a '#' page suffix), and the
 * third a group or document ID. browse splits the ID, and browseLibrary sends it to the group,
 * list and document builders, which fill a DIDLContent that returnResult serializes. Media and
 * icon URLs point at play sessions and resources on the viewer's HTTP server, all built from one
 * static host and one shared static user session. Song and video items are cached on their
 * document under '$tmp' keys tied to the play session ID, and lists longer than 64 entries are
 * split into letter or month folders.
 */
package tv.selridor.fwrk.media.dlna;

import java.awt.Dimension;
import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PhotoAlbum;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.MusicVideoClip;
import org.jupnp.support.model.item.Photo;
import org.jupnp.util.MimeType;
import org.w3c.dom.Document;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pBooks_Genre;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pBooks_Tag;
import tv.selridor.fwrk.media.library.data.pHomeVideos_Movie;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer;
import tv.selridor.fwrk.media.library.pTheaterView;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pTextIndexer;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUseEncoding;

//------------------------------------------------------------------------------
public class pDirectoryService extends AbstractContentDirectoryService {
	/**
	 * Tag passed to pStaticTraceImpl with each error this class logs, so DLNA failures can be
	 * picked out of the trace.
	 */
	public static final String TRACE_PREFIX = "DLNA";
	
	/**
	 * Protocol info for AAC audio in an MP4 container, chosen by createMusicTrack when the file's
	 * MIME type is audio/mp4. The profile strings in this group share the same DLNA.ORG_CI and
	 * DLNA.ORG_FLAGS fields and differ only in DLNA.ORG_PN. All of them are served by HTTP GET on
	 * any network ('*').
	 */
	private static final String PROFILE_AAC_ISO = "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_AAC_ISO = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"audio/mp4", 
				PROFILE_AAC_ISO);
	
	/**
	 * Full-size JPEG profile; createPhoto uses it for the main resource and for scaled copies
	 * whenever the MIME type is neither PNG nor GIF.
	 */
	private static final String PROFILE_JPEG_LRG = "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_JPEG_LRG = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"image/jpeg", 
				PROFILE_JPEG_LRG);

	/**
	 * Thumbnail profile, used only for a photo's '=Thumbs' resource and only when that thumbnail
	 * is neither PNG nor GIF.
	 */
	private static final String PROFILE_JPEG_TN = "DLNA.ORG_PN=JPEG_TN;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_JPEG_TN = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"image/jpeg", 
				PROFILE_JPEG_TN);

	/**
	 * Used for every PNG resource of a photo, thumbnails included, because no separate PNG
	 * thumbnail profile is defined here.
	 */
	private static final String PROFILE_PNG_LRG = "DLNA.ORG_PN=PNG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_PNG_LRG = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"image/png", 
				PROFILE_PNG_LRG);
	
	/**
	 * Used for every GIF resource of a photo, thumbnails included, the same way as the PNG
	 * profile.
	 */
	private static final String PROFILE_GIF_LRG = "DLNA.ORG_PN=GIF_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_GIF_LRG = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"image/gif", 
				PROFILE_GIF_LRG);

	/**
	 * Default audio profile in createMusicTrack. addSong builds its own protocol info from the
	 * resource's MIME type and reuses only the same profile text.
	 */
	private static final String PROFILE_MP3 = "DLNA.ORG_PN=MP3;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000";
	private static final ProtocolInfo PROTOCOLINFO_MP3 = 
		new ProtocolInfo(
				Protocol.HTTP_GET,
				"*", 
				"audio/mp3", 
				PROFILE_MP3);

	//--------------------------------------------------------------------------
	private static class pDIDLContent extends DIDLContent {
		/**
		 * DIDLContent that keeps only a window of what is added. This counter counts every
		 * container and item offered, whether kept or dropped, and the checks in the two add
		 * methods compare it against the window limits.
		 */
		private long m_data_added = 0L;
		private long m_data_firstResult;
		private long m_data_maxResults;
		
		/**
		 * Only firstResult and maxResults are stored; the browse flag, filter and sort criteria
		 * are accepted but not kept.
		 */
		public pDIDLContent(BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) {
			m_data_firstResult = firstResult;
			m_data_maxResults = maxResults;
		}
		
		//----------------------------------------------------------------------
		@Override
		public DIDLContent addContainer(Container container) {
			// An entry at 1-based position k is kept only when k - 1 > firstResult and k <=
			// maxResults, so maxResults caps the running total rather than the number kept.
			// Example: firstResult 2 and maxResults 5 drop adds 1 to 3, keep 4 and 5, and drop 6
			// onward while still counting them.
			m_data_added++;
			if (m_data_added - 1 <= m_data_firstResult) {
				return this;
			}
			if (m_data_added > m_data_maxResults) {
				return this;
			}
			
			return super.addContainer(container);
		}

		//----------------------------------------------------------------------
		@Override
		public DIDLContent addItem(Item item) {
			// Uses the same window and the same counter as addContainer, so containers and items
			// added in any mix take positions from one sequence.
			m_data_added++;
			if (m_data_added - 1 <= m_data_firstResult) {
				return this;
			}
			if (m_data_added > m_data_maxResults) {
				return this;
			}
			
			return super.addItem(item);
		}
	}

	//--------------------------------------------------------------------------
	private static class pDIDLParser extends DIDLParser {
		/**
		 * Serializes the DOM with a plain JAXP identity Transformer instead of the parent's
		 * writer. The XML declaration is dropped and the encoding set to UTF-8 only when
		 * omitProlog is set; otherwise the transformer's defaults apply. A transform failure
		 * propagates out of generate to the browse caller, which wraps it.
		 */
		@Override
		protected String documentToString(Document document, boolean omitProlog) throws Exception {
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			if (omitProlog) {
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			}

			StringWriter out = new StringWriter();

			// The whole document is written into memory, so the string grows with the number of
			// entries in the DIDL.
			transformer.transform(new DOMSource(document), new StreamResult(out));

			return out.toString();
		}
	}

	//--------------------------------------------------------------------------
	public pDirectoryService() {
	}
	//--------------------------------------------------------------------------
	public pDirectoryService(pMediaLibrary p_library) {
	}
	
	//--------------------------------------------------------------------------
	private String getHost() {
		// Host part of every media, resource and icon URL built here. It reads the static m_host,
		// which the static initializer replaces with localhost when the Wi-Fi address is not a
		// valid string.
		return m_host;
	}
	
	//--------------------------------------------------------------------------
	private BrowseResult returnResult(DIDLContent didl, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Counts containers and items as one list. A firstResult at or past that count yields an
		// empty DIDL-Lite document, serialized by the stock parser, with zero returned and zero
		// total. Otherwise pDIDLParser serializes the whole content and n is reported both as the
		// number returned and as the total matches. Example: 3 containers and 2 items give n 5;
		// firstResult 5 returns the empty result, and firstResult 2 still returns all 5 entries.
		int n = didl.getContainers().size() + didl.getItems().size();
		if (firstResult >= n) {
			return new BrowseResult(new DIDLParser().generate(EMPTY_DIDL), 0, 0);
		}
		
		return new BrowseResult(new pDIDLParser().generate(didl), n, n);
	}

	//--------------------------------------------------------------------------
	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
		// Entry point for every Browse action. Any Throwable is logged and rethrown as
		// CANNOT_PROCESS with the exception text. This includes a ContentDirectoryException from
		// one of the nested browse calls below, so a nested failure comes back wrapped once more.
		try {
			// A metadata browse answers the object itself: the root, else the entry that its parent
			// lists under this ID (the parent of a library is "0", of "<library>/music.albums" it is
			// "<library>/music", else the ID up to its last "/"), else the item of a song or video,
			// else a folder with its children's count.
			if (browseFlag == BrowseFlag.METADATA) {
				// Browsing the object's own children first gives the child count for a container
				// entry. returnResult does not limit the listing by maxResults, so the count
				// covers all children even though 0 is passed.
				BrowseResult i_children = browse(objectID, BrowseFlag.DIRECT_CHILDREN, filter, 0, 0, orderby);
				int i_pos = objectID.lastIndexOf('/');
				String[] i_ids = objectID.split("/");
				// Worked cases of the parent rule. 'L/music.albums' has two parts with a dot at
				// index 5 of the second, giving 'L/music'. 'L/music' has no dot and gives 'L'. 'L'
				// has no slash and gives '0'. 'L/music.albums/42' has three parts and gives
				// 'L/music.albums'. The root's own parent is '-1'.
				String i_parent = objectID.equals("0") ? "-1" : (i_pos < 0) ? "0"
						: (i_ids.length == 2 && i_ids[1].indexOf('.') > 0) ? i_ids[0] + "/" + i_ids[1].substring(0, i_ids[1].indexOf('.')) : objectID.substring(0, i_pos);
				DIDLContent didl = new DIDLContent();
				if (!objectID.equals("0")) {
					// The parent's listing is generated as XML and parsed back, so the entry
					// returned is exactly the one the parent shows, with the same title and
					// resources. When the parent's listing is split into letter folders, the
					// object is not among its direct children and the lookups below take over.
					DIDLContent i_siblings = new DIDLParser().parse(browse(i_parent, BrowseFlag.DIRECT_CHILDREN, filter, 0, 0, orderby).getResult());
					for (Container i_container: i_siblings.getContainers()) {
						if (i_container.getId().equals(objectID)) {
							// Only containers get the child count; a matching item is copied
							// exactly as parsed.
							i_container.setChildCount(i_children.getTotalMatches().getValue().intValue());
							didl.addContainer(i_container);
						}
					}
					for (Item i_item: i_siblings.getItems()) {
						if (i_item.getId().equals(objectID)) {
							didl.addItem(i_item);
						}
					}
				}
				// Fallback for three-part IDs that the parent listing did not contain: the
				// document is looked up directly by library, list and document ID. An unknown
				// library ID makes the lookup fail, and the outer catch reports the failure.
				pMediaLibrary.pMediaDocument i_doc = (didl.getCount() == 0 && i_ids.length == 3) ? pMediaLibraryHTTPViewer.getMediaLibraryByID(i_ids[0]).getMediaDocumentByID(i_ids[1], i_ids[2]) : null;
				if (i_doc instanceof pMusic_Song) {
					addSong(didl, i_doc, i_parent);
				}
				else if (i_doc != null && !(i_doc instanceof pPictures_PictureFolder) && !(i_doc instanceof pBooks_Media)) {
					addVideo(didl, i_doc, i_doc.getName(), i_parent);
				}
				if (didl.getCount() == 0) {
					// Last resort when nothing matched: a plain folder titled with the ID's last
					// path segment, or 'root' for '0', with the child count from the children
					// browse.
					didl.addContainer(new StorageFolder(objectID, i_parent, objectID.equals("0") ? "root" : objectID.substring(i_pos + 1), "Unknown", i_children.getTotalMatches().getValue().intValue(), null));
				}
				// firstResult is forced to 0 here so that the single metadata entry is never paged
				// away.
				return returnResult(didl, browseFlag, filter, 0, maxResults, orderby);
			}
			// The root lists one folder per library, using the bare library ID as the object ID,
			// so deeper requests start with that ID.
			if (objectID.equals("0")) {
				DIDLContent didl = new DIDLContent();
				for (pMediaLibrary i_lib: pMediaLibraryHTTPViewer.getMediaLibraries()) {
					// Libraries private to the shared DLNA session's registered user are hidden;
					// every DLNA client is checked as that one user.
					if (pRegisteredUser.isPrivate(i_lib, m_data_session.getRegisteredUser())) {
						continue;
					}
					didl.addContainer(new StorageFolder(i_lib.getID(), objectID, i_lib.getName(), "Unknown", null, null));
				}
				return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
			}
			
			// Shared cursor for the tokenizer: each nextToken call continues from where the
			// previous one stopped, so the three calls must stay in this order. Example:
			// 'L/pictures.groups/7#ALL' yields 'L', 'pictures.groups' and '7#ALL'. browseLibrary
			// treats a null list or ID token as absent.
			int[] i_data = new int[1];
			
			String i_lib = pStringTrimTokenizer.nextToken(objectID, '/', i_data);
			String i_lid = pStringTrimTokenizer.nextToken(objectID, '/', i_data);
			String i_id = pStringTrimTokenizer.nextToken(objectID, '/', i_data);
	
			return browseLibrary(objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
		}
		catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to browse DLNA directory", ex);
			}
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}
	
	//--------------------------------------------------------------------------
	private void addPictureFolders(DIDLContent didl, String objectID, String i_lib, String i_lid, String i_id, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Lists the picture groups of a library. If there is a root group, the union holds that
		// group's own entries followed by its child groups; if there is only a root group-group,
		// the same is done for it; otherwise the flat object list is used. Theater view filters
		// from the shared session are attached to the union. append then receives the list sorted
		// by the list's comparator and pages it by the '#' suffix in i_id. The i_lid argument is
		// not read.
		pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		pSimpleListUnion i_list = new pSimpleListUnion();
		pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("pictures.groups");
		pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("pictures.groups");
		pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("pictures.groups");
		if (i_group_root != null) {
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if (i_group_group_root != null) {
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else {
			i_list.getLists().addElement(i_olist.getList());
		}
		// Filters are attached to the union itself, which is why append gets a null pFilter here.
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		
		// i_id carries the page token. From browseLibrary it is the category token such as
		// 'pictures#ALL', or null for 'pictures.groups', in which case append reads any suffix
		// from objectID instead.
		append(didl, i_list.getObjectArrayList(m_library.getListComparator("pictures.groups")), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private void addBooks(DIDLContent didl, String objectID, String i_lib, String i_lid, String i_id, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Same union building and paging as addPictureFolders, over the 'books.groups' list.
		pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		pSimpleListUnion i_list = new pSimpleListUnion();
		pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("books.groups");
		pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("books.groups");
		pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("books.groups");
		if (i_group_root != null) {
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if (i_group_group_root != null) {
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else {
			i_list.getLists().addElement(i_olist.getList());
		}
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		
		append(didl, i_list.getObjectArrayList(m_library.getListComparator("books.groups")), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private void addPlaylists(DIDLContent didl, String objectID, String i_lib, String i_lid, String i_id, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Same union building and paging as addPictureFolders, over the 'playlists.groups' list.
		pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		pSimpleListUnion i_list = new pSimpleListUnion();
		pMediaLibrary.pMediaLibrary_ObjectList i_olist = m_library.getObjectList("playlists.groups");
		pMediaLibrary.pMediaDocumentGroup i_group_root = m_library.getRootGroup("playlists.groups");
		pMediaLibrary.pMediaDocumentGroupGroup i_group_group_root = m_library.getRootGroupGroup("playlists.groups");
		if (i_group_root != null) {
			i_list.getLists().addElement(i_group_root);
			i_list.getLists().addElement(i_group_root.getChildren());
		}
		else if (i_group_group_root != null) {
			i_list.getLists().addElement(i_group_group_root);
			i_list.getLists().addElement(i_group_group_root.getChildren());
		}
		else {
			i_list.getLists().addElement(i_olist.getList());
		}
		pTheaterView.addFilters(m_data_session, m_library, i_list);
		
		append(didl, i_list.getObjectArrayList(m_library.getListComparator("playlists.groups")), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	
	//--------------------------------------------------------------------------
	private void addList(DIDLContent didl, String i_lib, String i_lid, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Appends one named object list. A '#' suffix on the list token selects a letter or month
		// page. The suffix is cut off for the lookup, but the full token goes on to append or
		// appendHomeVideos. Example: 'movies.movies#ALL' looks up 'movies.movies' and pages on
		// 'ALL'. A list name the library does not know adds nothing.
		pMediaLibrary m_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		
		String i_flid = i_lid;
		int i_pos = i_lid.indexOf('#');
		// The check is i_pos > 0, so a token that begins with '#' is looked up unchanged.
		if (i_pos > 0) {
			i_lid = i_lid.substring(0, i_pos);
		}
		pMediaLibrary.pMediaLibrary_ObjectList i_list = m_library.getObjectList(i_lid);
		if (i_list != null) {
			// Home videos are paged by month rather than by first letter, and no theater view
			// filter is applied to them.
			if (i_lid.equals("homevideos.movies")) {
				appendHomeVideos(didl, i_list.getList().getObjectList(i_list.getListComparator()), i_flid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			else {
				// Other lists get the session's theater view filter; append applies it by removing
				// rejected entries from the list fetched here.
				append(didl, i_list.getList().getObjectList(i_list.getListComparator()), i_flid, pTheaterView.getFilter(m_data_session, m_library), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	private BrowseResult browseLibrary(String objectID, String i_lib, String i_lid, String i_id, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Dispatches on the list token. An absent token gives the enabled category folders. The
		// category names 'music', 'movies', 'tvshows', 'homevideos', 'pictures', 'playlists' and
		// 'books' give that category's entries and sub-folders. Any other token is taken as a list
		// ID: it is browsed whole, or, with a third token, as a group, a group-group or a
		// document, tried in that order. Inline list entries are added before a category's
		// sub-folder containers, and returnResult serializes the result.
		DIDLContent didl = new DIDLContent();
		String m_data_id = i_lib;
		pMediaLibrary i_library = pMediaLibraryHTTPViewer.getMediaLibraryByID(i_lib);
		// Each category folder appears only when its library configuration flag is on. Its ID is
		// '<library>/<category>', which the branches below handle.
		if (i_lid == null) {
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MUSIC_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/music", objectID, "Music", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/movies", objectID, "Movies", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_TVSHOWS_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/tvshows", objectID, "TV Shows", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/books", objectID, "Books", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/pictures", objectID, "Pictures", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_HOMEVIDEOS_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/homevideos", objectID, "Home Videos", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PLAYLISTS_MEDIAS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/playlists", objectID, "Playlists", "Unknown", null, null));
			}
		}
		else if (i_lid.equals("music")) {
			// Albums and Artists are always shown; only Genres depends on a configuration flag.
			didl.addContainer(new StorageFolder(m_data_id + "/" + "music.albums", objectID, "Albums", "Unknown", null, null));
			didl.addContainer(new StorageFolder(m_data_id + "/" + "music.artists", objectID, "Artists", "Unknown", null, null));
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MUSIC_GENRES_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "music.genres", objectID, "Genres", "Unknown", null, null));
			}
		}
		else if (i_lid.equals("movies")) {
			// The movie list is added inline, with 'L/movies.movies' as the parent and as the base
			// for letter-folder IDs, ahead of the Actors, Genres and Tags folders. Browsing one of
			// those letter folders reaches the final else branch, with that paged list token and
			// no third token, and addList pages on its suffix.
			addList(didl, i_lib, "movies.movies", m_data_id + "/" + "movies.movies", browseFlag, filter, firstResult, maxResults, orderby);
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_ACTORS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "movies.actors", objectID, "Actors", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_GENRES_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "movies.genres", objectID, "Genres", "Unknown", null, null));
			}
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_MOVIES_TAGS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "movies.tags", objectID, "Tags", "Unknown", null, null));
			}
		}
		else if (i_lid.equals("tvshows")) {
			// TV seasons are listed inline the same way, before the optional Genres folder.
			addList(didl, i_lib, "tvshows.seasons", m_data_id + "/" + "tvshows.seasons", browseFlag, filter, firstResult, maxResults, orderby);
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_TVSHOWS_GENRES_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "tvshows.genres", objectID, "Genres", "Unknown", null, null));
			}
		}
		else if (i_lid.equals("homevideos")) {
			// Home videos are listed inline and, past 64 entries, split into month folders by
			// appendHomeVideos.
			addList(didl, i_lib, "homevideos.movies", m_data_id + "/" + "homevideos.movies", browseFlag, filter, firstResult, maxResults, orderby);
			if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_HOMEVIDEOS_TAGS_ENABLED)) {
				didl.addContainer(new StorageFolder(m_data_id + "/" + "homevideos.tags", objectID, "Tags", "Unknown", null, null));
			}
		}
		else if (i_lid.equals("pictures") || i_lid.startsWith("pictures#")) {
			// The category token is passed in the i_id position, which is where the append inside
			// addPictureFolders looks for the page suffix.
			addPictureFolders(didl, objectID, i_lib, "pictures.groups", i_lid, browseFlag, filter, firstResult, maxResults, orderby);
			if (i_lid.equals("pictures")) {
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_AUTHORS_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "pictures.authors", objectID, "Authors", "Unknown", null, null));
				}
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_GENRES_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "pictures.genres", objectID, "Genres", "Unknown", null, null));
				}
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_MODELS_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "pictures.models", objectID, "Models", "Unknown", null, null));
				}
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_PICTURES_TAGS_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "pictures.tags", objectID, "Tags", "Unknown", null, null));
				}
			}
		}
		else if (i_lid.equals("playlists") || i_lid.startsWith("playlists#")) {
			// Playlists have no sub-folders; only the playlist groups are listed, paged by the
			// token's suffix.
			addPlaylists(didl, objectID, i_lib, "playlists.groups", i_lid, browseFlag, filter, firstResult, maxResults, orderby);
		}
		else if (i_lid.equals("books") || i_lid.startsWith("books#")) {
			// As with pictures, the token goes in the i_id position for paging, and the
			// sub-folders appear only on the unpaged 'books' view.
			addBooks(didl, objectID, i_lib, "books.groups", i_lid, browseFlag, filter, firstResult, maxResults, orderby);
			
			if (i_lid.equals("books")) {
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_AUTHORS_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "books.authors", objectID, "Authors", "Unknown", null, null));
				}
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_GENRES_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "books.genres", objectID, "Genres", "Unknown", null, null));
				}
				if (i_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_BOOKS_TAGS_ENABLED)) {
					didl.addContainer(new StorageFolder(m_data_id + "/" + "books.tags", objectID, "Tags", "Unknown", null, null));
				}
			}
		}
		else {
			// A bare list ID: the pictures and books group lists go through the root-group union,
			// and everything else goes through addList. A paged form such as 'pictures.groups#ALL'
			// fails the exact match and is paged by addList over the plain object list.
			if (i_id == null) {
				if (i_lid.equals("pictures.groups")) {
					addPictureFolders(didl, objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
				}
				else if (i_lid.equals("books.groups")) {
					addBooks(didl, objectID, i_lib, i_lid, i_id, browseFlag, filter, firstResult, maxResults, orderby);
				}
				else {
					addList(didl, i_lib, i_lid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
			}
			else {
				// The third token may carry a page suffix. The lookups use the ID before '#',
				// while the full i_fid is passed on to the group browsers so that their append can
				// page on it. Example: '7#ALL' looks up group '7' and lists all its entries.
				String i_fid = i_id;
				int i_pos = i_id.indexOf('#');
				if (i_pos > 0) {
					i_id = i_id.substring(0, i_pos);
				}
				
				pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroupByID(i_lid, i_id);
				if (i_group instanceof pMusic_Album) {
					for (Object i_obj: i_group.getObjectList(((pMusic_Album)i_group).getListComparator())) {
						if ((i_obj instanceof pMediaLibrary.pMediaDocument) && (i_obj instanceof pMusic_Song)) {
							addSong(didl, (pMediaLibrary.pMediaDocument)i_obj, objectID);
						}
					}
				}
				// Picture and book groups are document groups too, so they must be matched before
				// the general group case in order to get the union with their child groups.
				if (i_group instanceof pPictures_Group) {
					return browse((pPictures_Group)i_group, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if (i_group instanceof pBooks_Group) {
					return browse((pBooks_Group)i_group, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if (i_group != null) {
					return browse(i_group, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				
				// Group-groups are looked up only when no group in the list has this ID.
				pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = i_library.getMediaDocumentGroupGroupByID(i_lid, i_id);
				if (i_ggroup != null) {
					return browse(i_ggroup, i_lid, i_fid, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				
				// A document reached here is listed as photos only when it is a picture folder or
				// a book marked as one; any other document gives an empty listing.
				pMediaLibrary.pMediaDocument i_doc = i_library.getMediaDocumentByID(i_lid, i_id);
				if (i_doc instanceof pPictures_PictureFolder) {
					addContent(didl, null, (pPictures_PictureFolder)i_doc, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
				if (i_doc instanceof pBooks_Media) {
					addContent(didl, null, (pBooks_Media)i_doc, objectID, browseFlag, filter, firstResult, maxResults, orderby);
				}
			}
		}
		
		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}
	
	//--------------------------------------------------------------------------
	private boolean loadProperties(pMediaLibrary p_library, Properties p_props, File p_file) {
		// Loads a properties file. On an exception it reports the failure to the library's error
		// handler (when a library is given) and to the trace, then returns false. It returns true
		// only when the load completes without an exception.
		try {
			pPropertiesUtil.load(p_props, p_file);
		} catch (Exception ex) {
			if (p_library != null) {
				p_library.getErrorEventHandler().addError(ex, "Failed to load property file: " + p_file.getAbsolutePath(), p_file);
			}
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: " , p_file.getAbsolutePath());
			}
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------
	private void addContent(DIDLContent didl, PhotoAlbum i_album, pPictures_PictureFolder p_doc, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Turns the image files of a picture folder into Photo items. The play session supplies
		// the file names and the first file, which serves as the directory for the images,
		// metadata.cfg and '=Thumbs'. Width and height come from pImageMetadata, with -1 meaning
		// unknown. Photos go into i_album when one is given, else straight into didl. The browse
		// flag, filter and paging arguments are accepted but not used.
		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_doc, m_data_session);
		String[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(null, p_doc, i_play_session);
		// A missing or empty content listing adds nothing.
		if (i_sfiles == null || i_sfiles.length <= 0) {
			return;
		}
		
		pMediaPlugin.pImageMetadata i_img_metadata = new pMediaPlugin.pImageMetadata();
		
		// getFirstFile is used as a directory here: thumbnails, metadata and image files are all
		// resolved relative to it.
		File i_first_parent = i_play_session.getFirstFile();
		File i_folder_thumb = new File(i_first_parent, "=Thumbs");
		boolean i_exists_thumb = i_folder_thumb.exists();
		
		pProperties i_props_thumbs = null;
		pProperties i_props = null;
		
		// Per-folder metadata is optional; without the file, i_props stays null and the metadata
		// helpers receive null.
		File i_metadata = new File(i_first_parent, "metadata.cfg");
		if (i_metadata.exists()) {
			i_props = new pProperties();
			loadProperties(p_doc.getMediaLibrary(), i_props, i_metadata);
		}
		// Thumbnail metadata is read only when the '=Thumbs' folder exists. The file name comes
		// from FILE_THUMB_PREFIX_AND_METADATA, resolved against the same directory.
		if (i_exists_thumb) {
			i_metadata = new File(i_first_parent, pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);
			if (i_metadata.exists()) {
				i_props_thumbs = new pProperties();
				loadProperties(p_doc.getMediaLibrary(), i_props_thumbs, i_metadata);
			}
		}
		
		// The literal 'rose' in the play URL is replaced with the shared session's ID, as with the
		// other play URLs here. The URL is built once and reused for every photo in the folder.
		String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null, p_doc, m_data_session).replace("rose", m_data_session.getID());
		for (String i_name: i_sfiles) {
			// Entries that the web image file type rejects are skipped before any metadata is read
			// for them.
			if (!m_data_filetype.accept(i_first_parent, i_name)) {
				continue;
			}
			
			File i_file = new File(i_first_parent, i_name);
			int w = pIntegerUtil.convert(pMediaPlugin.pImageMetadata.getWidth(i_file, i_props, i_props_thumbs), -1);
			int h = pIntegerUtil.convert(pMediaPlugin.pImageMetadata.getHeight(i_file, i_props, i_props_thumbs), -1);
			Photo i_photo = createPhoto(i_file, i_name, i_first_parent, w, h, i_img_metadata.getDateTaken(i_file, i_name, i_props, i_props_thumbs), objectID, p_doc.getName(), i_play_url);
			if (i_photo != null) {
				if (i_album != null) {
					i_album.addItem(i_photo);
				}
				else {
					didl.addItem(i_photo);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	private void addContent(DIDLContent didl, PhotoAlbum i_album, pBooks_Media p_doc, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Works like the picture-folder variant, with three differences: it runs only for books
		// flagged metadata.picturefolder, it titles the album from the book's metadata.title, and
		// it uses its own width and height lookup.
		if (!pBooleanUtil.convert(p_doc.getValue("metadata.picturefolder"))) {
			return;
		}
		String i_title = pString.valueOf(p_doc.getValue("metadata.title"), null);
		
		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_play_session = pMediaLibraryHTTPViewer.getPlaySession(null, p_doc, m_data_session);
		String[] i_sfiles = pMediaLibraryHTTPViewer.getPictureFolderContent(null, p_doc, i_play_session);
		if (i_sfiles == null || i_sfiles.length <= 0) {
			return;
		}
		
		pMediaPlugin.pImageMetadata i_img_metadata = new pMediaPlugin.pImageMetadata();
		
		File i_first_parent = i_play_session.getFirstFile();
		File i_folder_thumb = new File(i_first_parent, "=Thumbs");
		boolean i_exists_thumb = i_folder_thumb.exists();
		
		pProperties i_props_thumbs = null;
		pProperties i_props = null;
		
		File i_metadata = new File(i_first_parent, "metadata.cfg");
		if (i_metadata.exists()) {
			i_props = new pProperties();
			loadProperties(p_doc.getMediaLibrary(), i_props, i_metadata);
		}
		if (i_exists_thumb) {
			i_metadata = new File(i_first_parent, pMediaPlugin.FILE_THUMB_PREFIX_AND_METADATA);
			if (i_metadata.exists()) {
				i_props_thumbs = new pProperties();
				loadProperties(p_doc.getMediaLibrary(), i_props_thumbs, i_metadata);
			}
		}
		
		String i_play_url = pMediaLibraryHTTPViewer.createPlaySession(null, p_doc, m_data_session).replace("rose", m_data_session.getID());
		for (String i_name: i_sfiles) {
			if (!m_data_filetype.accept(i_first_parent, i_name)) {
				continue;
			}
			
			File i_file = new File(i_first_parent, i_name);

			String i_value = null;
			String i_file_metadata_width_propname = null;
			String i_file_metadata_height_propname = null;
			Dimension i_dim = null;
			int w = -1;
			int h = -1;
			
			// Width lookup order: first the metadata.cfg key '(<name>).metadata.width', then the
			// thumbnail metadata key '(<name>).metadata.owidth', then the image's dimension from
			// the 'metadata.dimension' object provider. Both override key names are null here, so
			// the per-file key form is the one used. Example: for 'p1.jpg' the first key is
			// '(p1.jpg).metadata.width'.
			i_value = (i_props != null) ? i_props.getProperty((i_file_metadata_width_propname != null)? i_file_metadata_width_propname: "(" + i_name + ").metadata.width"): null;
			if (!pString.isValid(i_value)) {
				i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_name + ").metadata.owidth"): null;
			}
			// A value that is present but not an integer leaves w at -1, because the dimension
			// fallback runs only when no valid string was found.
			w = pIntegerUtil.convert(i_value, -1);
			if (!pString.isValid(i_value)) {
				if ((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null) {
					w = i_dim.width;
				}
			}
			
			// Height follows the same order; a dimension already read for the width is reused, so
			// the image is probed at most once per file.
			i_value = (i_props != null) ? i_props.getProperty((i_file_metadata_height_propname != null)? i_file_metadata_height_propname: "(" + i_name + ").metadata.height"): null;
			if (!pString.isValid(i_value)) {
				i_value = (i_props_thumbs != null) ? i_props_thumbs.getProperty("(" + i_name + ").metadata.oheight"): null;
			}
			h = pIntegerUtil.convert(i_value, -1);
			if (!pString.isValid(i_value)) {
				if (i_dim != null) {
					h = i_dim.height;
				}
				else {
					if ((i_dim = pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file))) != null) {
						h = i_dim.height;
					}
				}
			}
				
				
			Photo i_photo = createPhoto(i_file, i_name, i_first_parent, w, h, i_img_metadata.getDateTaken(i_file, i_name, i_props, i_props_thumbs), objectID, i_title, i_play_url);
			if (i_photo != null) {
				if (i_album != null) {
					i_album.addItem(i_photo);
				}
				else {
					didl.addItem(i_photo);
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------
	private BrowseResult browse(pMediaLibrary.pMediaDocumentGroup p_group, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Lists the contents of one document group. Any Throwable while building is logged and the
		// partial DIDL is still returned, so a failing entry cuts the listing short instead of
		// failing the Browse action.
		DIDLContent didl = new DIDLContent();
		
		try {
			// Season episodes come in ascending order and are deduplicated by episode number, with
			// the first one kept. The number text is normalized through parseInt, so '05' and '5'
			// count as the same. A non-numeric number is compared as raw text, and episodes with
			// no valid number are never deduplicated.
			if (p_group instanceof pTVShows_Season) {
				ArrayList<String> i_episode_numbers = new ArrayList<String>();
				for (Object i_object: p_group.getObjectList(pTVShows_Season.COMPARATOR_ASCENDING)) {
					if (i_object instanceof pTVShows_Episode) {
						pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
						String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_episode);
						if (pString.isValid(i_episode_number)) {
							try {
								int ep = Integer.parseInt(i_episode_number);
								i_episode_number = pString.toString(ep);
							} catch (NumberFormatException e) {
							}
							if (i_episode_numbers.contains(i_episode_number)) {
								continue;
							}
							i_episode_numbers.add(i_episode_number);
						}
						
						// Title forms: '3 - Pilot' with a number and a title, 'Pilot' with no
						// number, '3 - Episode 3' with a number but no title, and 'Episode' with
						// neither.
						StringBuilder i_title = new StringBuilder();
						int i_ep = pTVShows_Episode.getEpisodeNumber(i_episode);
						String i_name = pString.valueOf(i_episode.getValue("metadata.title"), null);
						if (i_ep > 0) {
							i_title.append(i_ep);
							i_title.append(" - ");
						}
						if (pString.isValid(i_name)) {
							i_title.append(i_name);
						}
						else {
							i_title.append("Episode");
							if (i_ep > 0) {
								i_title.append(' ');
								i_title.append(i_ep);
							}
						}
						addVideo(didl, i_episode, i_title.toString(), objectID);
					}
				}
			}
			else if (p_group instanceof pBooks_Author) {
				return browse(p_group.getObjectList(((pBooks_Author)p_group).getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			else if (p_group instanceof pBooks_Genre) {
				return browse(p_group.getObjectList(((pBooks_Genre)p_group).getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			else if (p_group instanceof pBooks_Tag) {
				return browse(p_group.getObjectList(((pBooks_Tag)p_group).getListComparator()), null, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			else {
				for (Object i_obj: p_group.getObjectList(p_group.getListComparator())) {
					if (!(i_obj instanceof pMediaLibrary.pMediaDocument)) {
						continue;
					}
					
					if (i_obj instanceof pMusic_Song) {
						addSong(didl, (pMediaLibrary.pMediaDocument)i_obj, objectID);
					}
					else if (i_obj instanceof pMovies_Media) {
						// Every file of a movie group gets the group's name as its title, so
						// several files of one movie show under the same name.
						addVideo(didl, (pMediaLibrary.pMediaDocument)i_obj, p_group.getName(), objectID);
					}
					else if (i_obj instanceof pTVShows_Episode) {
						StringBuilder i_title = new StringBuilder();
						int i_ep = pTVShows_Episode.getEpisodeNumber((pTVShows_Episode)i_obj);
						String i_name = pString.valueOf(((pTVShows_Episode)i_obj).getValue("metadata.title"), null);
						if (i_ep > 0) {
							i_title.append(i_ep);
							i_title.append(" - ");
						}
						if (pString.isValid(i_name)) {
							i_title.append(i_name);
						}
						else {
							i_title.append("Episode");
							if (i_ep > 0) {
								i_title.append(' ');
								i_title.append(i_ep);
							}
						}
						addVideo(didl, (pMediaLibrary.pMediaDocument)i_obj, i_title.toString(), objectID);
					}
					else if (i_obj instanceof pPictures_PictureFolder) {
						// Inside an ordinary group, picture folders and books are plain
						// StorageFolders, unlike the PhotoAlbum containers that add(Object)
						// creates for them.
						didl.addContainer(new StorageFolder(((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID() + "/" + ((pMediaLibrary.pMediaDocument)i_obj).getListID() + "/" + ((pMediaLibrary.pMediaDocument)i_obj).getID(), objectID, ((pMediaLibrary.pMediaDocument)i_obj).getName(), "Unknown", null, null));
					}
					else if (i_obj instanceof pBooks_Media) {
						didl.addContainer(new StorageFolder(((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID() + "/" + ((pMediaLibrary.pMediaDocument)i_obj).getListID() + "/" + ((pMediaLibrary.pMediaDocument)i_obj).getID(), objectID, ((pMediaLibrary.pMediaDocument)i_obj).getName(), "Unknown", null, null));
					}
				}
			}
		}
		catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to generate content for ", p_group.toString(), ex);
			}
		}
		
		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private BrowseResult browse(pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, String i_lid, String i_id, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Lists a group-group's members with the session's theater view filter, paged by the '#'
		// suffix in i_id; i_lid is not read.
		return browse(p_ggroup.getObjectList(p_ggroup.getListComparator()), i_id, pTheaterView.getFilter(m_data_session, p_ggroup.getMediaLibrary()), objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private BrowseResult browse(pPictures_Group p_group, String i_lid, String i_id, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Includes the group's child groups beside its own entries only when the library has a
		// root group for this list; otherwise only the group's own entries. Theater filters are
		// attached to the union, and the sorted array goes to the list browser with i_id as the
		// page token.
		pSimpleListUnion i_list = new pSimpleListUnion();
		pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
		if (i_group_root != null) {
			i_list.getLists().addElement(p_group);
			i_list.getLists().addElement(p_group.getChildren());
		}
		else {
			i_list.getLists().addElement(p_group);
		}
		pTheaterView.addFilters(m_data_session, p_group.getMediaLibrary(), i_list);
		
		return browse(i_list.getObjectArrayList(p_group.getListComparator()), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private BrowseResult browse(pBooks_Group p_group, String i_lid, String i_id, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Same union and paging as the picture-group variant, applied to book groups.
		pSimpleListUnion i_list = new pSimpleListUnion();
		pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
		if (i_group_root != null) {
			i_list.getLists().addElement(p_group);
			i_list.getLists().addElement(p_group.getChildren());
		}
		else {
			i_list.getLists().addElement(p_group);
		}
		pTheaterView.addFilters(m_data_session, p_group.getMediaLibrary(), i_list);
		
		return browse(i_list.getObjectArrayList(p_group.getListComparator()), i_id, null, objectID, browseFlag, filter, firstResult, maxResults, orderby);
	}
	//--------------------------------------------------------------------------
	private static final ArrayList<Photo> PHOTOS_EMPTY_LIST = new ArrayList<Photo>();
	/**
	 * Adds one list entry as a DIDL object. A movie or home video with exactly one file collapses
	 * into that file's video item; a movie is titled 'Name (year)' when a year is known. Otherwise
	 * groups and group-groups become containers through the public add overloads, and picture
	 * folders and picture-folder books become empty PhotoAlbum containers. Anything else,
	 * including a book without a picture folder, adds nothing.
	 */
	private void add(DIDLContent didl, Object i_object, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		List<Object> i_docs;
		String i_name, i_year;
		if (i_object instanceof pMovies_Movie) {
			i_docs = ((pMovies_Movie)i_object).getObjectList(((pMovies_Movie)i_object).getListComparator());
			if (i_docs.size() == 1) {
				i_name = ((pMovies_Movie)i_object).getName();
				i_year = pString.valueOf(((pMovies_Movie)i_object).getValue("metadata.year"), null);
				addVideo(didl, (pMediaLibrary.pMediaDocument)i_docs.get(0), pString.isValid(i_year)? i_name + " (" + i_year + ")": i_name, objectID);
				return;
			}
		}
		if (i_object instanceof pHomeVideos_Movie) {
			i_docs = ((pHomeVideos_Movie)i_object).getObjectList(((pHomeVideos_Movie)i_object).getListComparator());
			if (i_docs.size() == 1) {
				addVideo(didl, (pMediaLibrary.pMediaDocument)i_docs.get(0), ((pHomeVideos_Movie)i_object).getName(), objectID);
				return;
			}
		}
		// The cast makes the compiler pick the pMediaDocumentGroup overload, so a music album
		// listed here becomes a MusicAlbum with tracks, not the plain-folder pMusic_Album form.
		if (i_object instanceof pMediaLibrary.pMediaDocumentGroup) {
			add(didl, (pMediaLibrary.pMediaDocumentGroup)i_object, objectID);
		}
		else if (i_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
			add(didl, (pMediaLibrary.pMediaDocumentGroupGroup)i_object, objectID);
		}
		else if (i_object instanceof pPictures_PictureFolder) {
			// The album is created with the shared PHOTOS_EMPTY_LIST. Its photos are listed only
			// when the album's ID is browsed, which reaches addContent through browseLibrary's
			// document lookup.
			PhotoAlbum i_album = new PhotoAlbum(((pMediaLibrary.pMediaDocument)i_object).getMediaLibrary().getID() + "/" + ((pMediaLibrary.pMediaDocument)i_object).getListID() + "/" + ((pMediaLibrary.pMediaDocument)i_object).getID(), objectID, pFilenameUtil.basename(((pMediaLibrary.pMediaDocument)i_object).getName()), "Unknown", null, PHOTOS_EMPTY_LIST);
			didl.addContainer(i_album);
		}
		else if (i_object instanceof pBooks_Media) {
			if (pBooleanUtil.convert(((pBooks_Media)i_object).getValue("metadata.picturefolder"))) {
				String i_title = pString.valueOf(((pMediaLibrary.pMediaDocument)i_object).getValue("metadata.title"), null);
				
				PhotoAlbum i_album = new PhotoAlbum(((pMediaLibrary.pMediaDocument)i_object).getMediaLibrary().getID() + "/" + ((pMediaLibrary.pMediaDocument)i_object).getListID() + "/" + ((pMediaLibrary.pMediaDocument)i_object).getID(), objectID, i_title, "Unknown", null, PHOTOS_EMPTY_LIST);
				didl.addContainer(i_album);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	private BrowseResult browse(List<Object> i_list, String i_lid, pFilter p_filter, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// A null list gives an empty result; otherwise the entries are appended with the optional
		// filter and paging, and the DIDL is serialized.
		DIDLContent didl = new DIDLContent();
		if (i_list == null) {
			return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
		}
			
		append(didl, i_list, i_lid, p_filter, objectID, browseFlag, filter, firstResult, maxResults, orderby);
		
		return returnResult(didl, browseFlag, filter, firstResult, maxResults, orderby);
	}

	//--------------------------------------------------------------------------
	private void append(DIDLContent didl, List<Object> i_list, String i_lid, pFilter p_filter, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Adds list entries, either directly or through letter folders. When a filter is given, it
		// removes rejected entries from i_list in place, so the caller's list is changed. Up to 64
		// entries are added as they are. Beyond that, the token's '#' suffix selects a letter
		// page; with no suffix, one folder is emitted per first letter found, plus one for other
		// characters and an ALL folder. Once paging applies, every entry must implement pHasName.
		Object i_object;
		String i_fl;
		
		if (p_filter != null) {
			for (int i=0; i<i_list.size(); i++) {
				if (!p_filter.accept(i_list.get(i))) {
					// Stepping i back after a removal revisits the index that now holds the next
					// entry; without it, the entry right after each removed one would be skipped.
					i_list.remove(i);
					i--;
				}
			}
		}
		
		int i_len = i_list.size();
		// Exactly 64 entries are still listed flat; 65 or more trigger paging.
		if (i_len <= 64) {
			for (int i=0; i<i_len; i++) {
				add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			return;
		}

		// large lists are split into first-letter folders ("#A", "##", "#ALL")
		// Without a list token, the object ID carries any letter suffix.
		if (i_lid == null) {
			i_lid = objectID;
		}
		int i_pos = i_lid.indexOf('#');
		if (i_pos > 0) {
			// The suffix is matched as a substring of the first-letter string that pTextIndexer
			// gives for the name, and '#ALL' skips the test and lists every entry. Example: suffix
			// 'B' keeps an entry whose first-letter string contains 'B'.
			String l = i_lid.substring(i_pos + 1);
			for (int i=0; i<i_len; i++) {
				i_object = i_list.get(i);

				String i_name = ((pHasName)i_object).getName();
				// Picture and book names are compared by basename, so a leading folder path does
				// not decide the letter.
				if (i_object instanceof pPictures_PictureFolder || i_object instanceof pPictures_Group) {
					i_name = pFilenameUtil.basename(i_name);
				}
				if (i_object instanceof pBooks_Media || i_object instanceof pBooks_Group) {
					i_name = pFilenameUtil.basename(i_name);
				}
				if (!i_lid.endsWith("#ALL")) {
					i_fl = pTextIndexer.getDefaultInstance().firstLetter(i_name);
					if (i_fl.indexOf(l) < 0) {
						continue;
					}
				}
				add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			
			return;
		}

		// Slots 0 to 25 mark the letters A to Z, with lower case folded onto the same slot, and
		// slot 26 marks anything else. n counts the distinct slots set; reaching 27 ends the scan
		// of the current name's characters early.
		boolean[] letters = new boolean[27];
		char c;
		int n = 0;
		
		for (int i = 0; i < letters.length; i++) {
			letters[i] = false;
		}
		for (int i=0; i<i_len; i++) {
			i_object = i_list.get(i);
			String i_name = ((pHasName)i_object).getName();
			if (i_object instanceof pPictures_PictureFolder || i_object instanceof pPictures_Group) {
				i_name = pFilenameUtil.basename(i_name);
			}
			if (i_object instanceof pBooks_Media || i_object instanceof pBooks_Group) {
				i_name = pFilenameUtil.basename(i_name);
			}
			
			i_fl = pTextIndexer.getDefaultInstance().firstLetter(i_name);
			
			// Every character of the first-letter string marks a slot, so a multi-character result
			// can mark several slots.
			for (int j = 0; j < i_fl.length(); j++) {
				c = i_fl.charAt(j);
				
				if (c >= 'A' && c <= 'Z') {
					if (!letters[c - 'A']) {
						n++;
					}
					letters[c - 'A'] = true;
				}
				else if (c >= 'a' && c <= 'z') {
					if (!letters[c - 'a']) {
						n++;
					}
					letters[c - 'a'] = true;
				}
				else {
					if (!letters[26]) {
						n++;
					}
					letters[26] = true;
				}
				if (n == 27) {
					break;
				}
			}
		}
		
		// Example: names starting with 'b', 'B' and '7' give one B folder, then a '#' folder whose
		// ID ends in '##', then the ALL folder. Letter folders always come out in alphabetical
		// order.
		for (int i = 0; i < letters.length; i++) {
			if (!letters[i]) {
				continue;
			}
			if (i < 26) {
				// Folder IDs are objectID plus pTextIndexer.DASH_LETTERS[i], titled LETTERS[i];
				// browsing one comes back to this method carrying that suffix.
				didl.addContainer(new StorageFolder(objectID + pTextIndexer.DASH_LETTERS[i], objectID, pTextIndexer.LETTERS[i], "Unknown", null, null));
			}
		}
		if (letters[26]) {
			didl.addContainer(new StorageFolder(objectID + "##", objectID, "#", "Unknown", null, null));
		}
		// In paged mode the ALL folder is always emitted, even when no name started with a letter.
		didl.addContainer(new StorageFolder(objectID + "#ALL", objectID, "ALL", "Unknown", null, null));
	}

	//--------------------------------------------------------------------------
	private void appendHomeVideos(DIDLContent didl, List<Object> i_list, String i_lid, String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws Exception {
		// Pages home videos by month; up to 64 entries are added as they are. With a '#' suffix in
		// i_lid, '#ALL' adds every home video movie and any other suffix adds those whose month
		// string equals it; entries that are not home video movies appear on no page. With no
		// suffix, an ALL folder and one folder per distinct month are emitted, months sorted as
		// strings. No filter is applied here.
		Object i_object;
		String i_month;
		
		int i_len = i_list.size();
		if (i_len <= 64) {
			for (int i=0; i<i_len; i++) {
				add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
			}
			return;
		}

		// Unlike append, i_lid is read here with no fallback to objectID, so it must not be null
		// once the list has more than 64 entries.
		int i_pos = i_lid.indexOf('#');
		if (i_pos > 0) {
			String l = i_lid.substring(i_pos + 1);
			for (int i=0; i<i_len; i++) {
				i_object = i_list.get(i);
				if (i_object instanceof pHomeVideos_Movie) {
					// Movies without a month get the default month string passed in, so they all
					// share one page.
					i_month = ((pHomeVideos_Movie)i_object).getMonth("1970-01");
					if (i_lid.endsWith("#ALL")) {
						add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
						continue;
					}
					if (i_month.equals(l)) {
						add(didl, i_list.get(i), objectID, browseFlag, filter, firstResult, maxResults, orderby);
					}
				}
			}
			return;
		}

		ArrayList<String> i_months = new ArrayList<String>();
		for (int i=0; i<i_len; i++) {
			i_object = i_list.get(i);
			if (!(i_object instanceof pHomeVideos_Movie)) {
				continue;
			}
			
			i_month = ((pHomeVideos_Movie)i_object).getMonth("1970-01");
			// Empty month strings and repeats are left out of the folder list.
			if (!pString.isValid(i_month) || i_months.contains(i_month)) {
				continue;
			}
			
			i_months.add(i_month);
		}
		Collections.sort(i_months);
		
		// Folder IDs are objectID + '#' + month. Browsing one reaches addList with that token,
		// which strips the month for the lookup and passes the full token back here.
		didl.addContainer(new StorageFolder(objectID + "#ALL", objectID, "ALL", "Unknown", null, null));
		for (int i=0; i<i_months.size(); i++) {
			didl.addContainer(new StorageFolder(objectID + "#" + i_months.get(i), objectID, i_months.get(i), "Unknown", null, null));
		}
	}
	
	//--------------------------------------------------------------------------
	private void addVideo(DIDLContent didl, pMediaLibrary.pMediaDocument p_doc, String p_title, String objectID) {
		File i_file = p_doc.getResolvedFile();
		if (i_file == null || !i_file.exists()) {
			return;
		}
		
		String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(i_file);
		if (!i_mime.startsWith("video/")) {
			return;
		}

		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.createPlaySession(null, null, p_doc, m_data_session);
		if (i_session == null || !i_session.isValid()) {
			// Clearing the marker makes the next call with a valid session rebuild the item.
			p_doc.putValue("$tmp.didl", null);
			return;
		}

		// reuse the cached item while the play session is the same and the document is unchanged
		String i_session_id = Objects.toString(p_doc.getValue("$tmp.didl"), null);
		if (pString.isValid(i_session_id) && i_session_id.equals(i_session.getID())) {
			Object i_obj = p_doc.getValue("$tmp." + i_session_id);
			if (i_obj instanceof Item) {
				// The cached item is used only while its build time is not older than the
				// document's lastModified; a stale entry clears the marker and the item is
				// rebuilt.
				long i_datetime = pLongUtil.convert(p_doc.getValue("$tmp." + i_session_id + ".datetime"));
				if (i_datetime >= p_doc.lastModified()) {
					didl.addItem((Item)i_obj);
					return;
				}
				p_doc.putValue("$tmp.didl", null);
			}
		}
		
		String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
		
		// MIMES holds one prebuilt MimeType per MIME string the file handler knows; any other
		// string is parsed with MimeType.valueOf.
		MimeType i_mimeType = MIMES.get(i_mime);
		if (i_mimeType == null) {
			i_mimeType = MimeType.valueOf(i_mime);
		}
		
		Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
		String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
		// Res fields: the size of the session's first file; the duration as a pDuration full
		// string when the length provider returns a pDuration, else none; the bitrate parsed from
		// metadata.bitrate and rounded; and the play URL on this host and the viewer's port.
		Res i_res = new Res(
				i_mimeType,
				i_session.getFirstFile().length(), 
				(i_duration instanceof pDuration)? pDuration.toFullString(((pDuration)i_duration).getMilliseconds()).toString(): null,  
				Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
				"http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + i_session.getURL().replace("rose", m_data_session.getID()));
		// The profile text is the fixed MP4 one whatever the actual video type; the real MIME type
		// is kept as the content format.
		i_res.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET, "*", i_mime, "DLNA.ORG_PN=MP4;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000"));
		Dimension i_dim = p_doc.getMetadata().getDimension();
		if (i_dim != null) {
			i_res.setResolution(i_dim.width, i_dim.height);
		}
		
		Movie i_movie = new Movie(
				p_doc.getMediaLibrary().getID() + "/" + p_doc.getListID() + "/" + p_doc.getID(), 
				objectID, 
				p_title, 
				"Unknown",
				new Res[] { i_res });
		// Genres are stored as one '|'-separated property and split into separate values.
		i_movie.setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
		pBaseStringBuilder i_icon_url = new pBaseStringBuilder(64);
		i_icon_url.append("http://", getHost(), ":");
		i_icon_url.append(pMediaLibraryHTTPViewer.getPort());
		i_icon_url.append("/", m_data_session.getID(), "/");
		i_icon_url.append(p_doc.getMediaLibrary().getID(), "/resources/");
		pTheaterView.appendResourceHTTPURL(i_icon_url, p_doc, p_doc.getDefaultThumbnailFile());
		addIcon(p_doc, i_movie, i_icon_url.toString());
		
		didl.addItem(i_movie);
		
		// The cache values are written only after the item has been added, so a failure earlier
		// leaves no marker pointing at a half-built item.
		p_doc.putValue("$tmp." + i_session.getID() + ".datetime", pString.toString(System.currentTimeMillis()));
		p_doc.putValue("$tmp.didl", i_session.getID());
		p_doc.putValue("$tmp." + i_session.getID(), i_movie);
	}
	//--------------------------------------------------------------------------
	private MusicTrack createMusicTrack(pMediaLibrary.pMediaDocument p_doc, String objectID) {
		// Builds a MusicTrack for an album listing, or returns null for documents with video or
		// without a valid play session. A cached MusicTrack for the current session is returned
		// without the lastModified check that addSong does. A new track is cached under the same
		// keys but without a build time. The MIME type comes from the first file's name: audio/mp4
		// gets the AAC profile and any other type gets the MP3 one.
		boolean i_video = p_doc.getMetadata().hasVideo();
		if (i_video) {
			return null;
		}

		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.createPlaySession(null, null, p_doc, m_data_session);
		if (i_session == null || !i_session.isValid()) {
			p_doc.putValue("$tmp.didl", null);
			return null;
		}

		String i_session_id = Objects.toString(p_doc.getValue("$tmp.didl"), null);
		if (pString.isValid(i_session_id) && i_session_id.equals(i_session.getID())) {
			Object i_obj = p_doc.getValue("$tmp." + i_session_id);
			if (i_obj instanceof MusicTrack) {
				return (MusicTrack)i_obj;
			}
		}
		
		String i_name = i_session.getFirstFile().getName();
		String i_artist_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.artist");
		String i_album_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.album");
		String i_title = p_doc.getParent().getProperty(p_doc.getID(), "metadata.title");
		String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
		String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
		PersonWithRole artist = new PersonWithRole(i_artist_name, "Performer"); 
		MimeType i_mime = getMimeType(i_name);
		ProtocolInfo i_protocol_info = PROTOCOLINFO_MP3;
		if (i_mime.toString().equals("audio/mp4")) {
			i_protocol_info = PROTOCOLINFO_AAC_ISO;
		}
		
		Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
		Res i_res = new Res(
				i_mime, 
				i_session.getFirstFile().length(), 
				(i_duration instanceof pDuration)? pDuration.toFullString(((pDuration)i_duration).getMilliseconds()).toString(): null,  
				Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
				"http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + i_session.getURL().replace("rose", m_data_session.getID()));
		i_res.setProtocolInfo(i_protocol_info);

		MusicTrack i_track = new MusicTrack(
				p_doc.getMediaLibrary().getID() + "/" + p_doc.getListID() + "/" + p_doc.getID(), 
				objectID, 
				i_title, 
				i_artist_name, 
				i_album_name, 
				artist, 
				new Res[] { i_res });
		
		i_track.setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
		
		try {
			// A missing or non-numeric track number leaves the track number unset, since
			// Integer.parseInt also throws NumberFormatException for null.
			i_track.setOriginalTrackNumber(Integer.parseInt(p_doc.getParent().getProperty(p_doc.getID(), "metadata.track")));
		} catch (NumberFormatException e) {
		}
		
		addIcon(p_doc, i_track, "http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + "/" + m_data_session.getID() + "/" + p_doc.getMediaLibrary().getID() + "/resources/" + pTheaterView.getResourceHTTPURL(p_doc, p_doc.getDefaultThumbnailFile()));
		
		p_doc.putValue("$tmp.didl", i_session.getID());
		p_doc.putValue("$tmp." + i_session.getID(), i_track);
		
		return i_track;
	}
	//--------------------------------------------------------------------------
	private void addSong(DIDLContent didl, pMediaLibrary.pMediaDocument p_doc, String objectID) {
		// Adds a song as a MusicTrack or, when its metadata has video, as a MusicVideoClip. It
		// shares the '$tmp' cache with addVideo and createMusicTrack, applies the same
		// lastModified check as addVideo, and returns without adding anything when no valid play
		// session exists.
		pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.pPlaySession i_session = pMediaLibraryHTTPViewer.pHTTPRequest_Handler_Play.createPlaySession(null, null, p_doc, m_data_session);
		if (i_session == null || !i_session.isValid()) {
			p_doc.putValue("$tmp.didl", null);
			return;
		}

		String i_session_id = Objects.toString(p_doc.getValue("$tmp.didl"), null);
		if (pString.isValid(i_session_id) && i_session_id.equals(i_session.getID())) {
			Object i_obj = p_doc.getValue("$tmp." + i_session_id);
			// Any cached Item is accepted here, including one stored by createMusicTrack or
			// addVideo for the same document and session.
			if (i_obj instanceof Item) {
				long i_datetime = pLongUtil.convert(p_doc.getValue("$tmp." + i_session_id + ".datetime"));
				if (i_datetime >= p_doc.lastModified()) {
					didl.addItem((Item)i_obj);
					return;
				}
				p_doc.putValue("$tmp.didl", null);
			}
		}
		
		boolean i_video = p_doc.getMetadata().hasVideo();
		
		
		String i_artist_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.artist");
		String i_album_name = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.album");
		String i_title = p_doc.getParent().getProperty(p_doc.getID(), "metadata.title");
		String i_genres = p_doc.getParent().getProperty(p_doc.getID(), "metadata.library.genre");
		String i_brate = p_doc.getParent().getProperty(p_doc.getID(), "metadata.bitrate");
		PersonWithRole artist = new PersonWithRole(i_artist_name, "Performer"); 
		// The content type is fixed per kind, video/mp4 or audio/mpeg, rather than taken from the
		// file; audio URLs get '/play.mp3' appended to the session URL.
		MimeType mimeType = i_video? new MimeType("video", "mp4"): new MimeType("audio", "mpeg");
		
		Object i_duration = pObjectProviders.getDefaultInstance("metadata.length").toObject(p_doc);
		Res i_res = new Res(
				mimeType, 
				i_session.getFirstFile().length(), 
				(i_duration instanceof pDuration)? pDuration.toFullString(((pDuration)i_duration).getMilliseconds()).toString(): null,  
				Long.valueOf(Math.round(pMetadataUtil.parseMetadataBitRate(i_brate))),
				"http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + i_session.getURL().replace("rose", m_data_session.getID()) + (i_video? "": "/play.mp3"));
		// Both kinds reuse the MP3 profile text, with the chosen MIME type as the format.
		i_res.setProtocolInfo(new ProtocolInfo(Protocol.HTTP_GET, "*", mimeType.toString(), "DLNA.ORG_PN=MP3;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150000000000000000000000000000"));

		Item i_track = null;
		if (i_video) {
			Dimension i_dim = p_doc.getMetadata().getDimension();
			if (i_dim != null) {
				i_res.setResolution(i_dim.width, i_dim.height);
			}
			i_track = new MusicVideoClip(
					p_doc.getMediaLibrary().getID() + "/" + p_doc.getListID() + "/" + p_doc.getID(), 
					objectID, 
					i_title, 
					i_artist_name, 
					new Res[] { i_res });
			((MusicVideoClip)i_track).setAlbum(i_album_name);
			((MusicVideoClip)i_track).setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
		}
		else {
			i_track = new MusicTrack(
					p_doc.getMediaLibrary().getID() + "/" + p_doc.getListID() + "/" + p_doc.getID(), 
					objectID, 
					i_title, 
					i_artist_name, 
					i_album_name, 
					artist, 
					new Res[] { i_res });
			
			((MusicTrack)i_track).setGenres(pStringTrimTokenizer.splitToArray(i_genres, '|'));
			
			// A missing or non-numeric track number is ignored, as in createMusicTrack.
			try {
				((MusicTrack)i_track).setOriginalTrackNumber(Integer.parseInt(p_doc.getParent().getProperty(p_doc.getID(), "metadata.track")));
			} catch (NumberFormatException e) {
			}
		}
		
		addIcon(p_doc, i_track, "http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + "/" + m_data_session.getID() + "/" + p_doc.getMediaLibrary().getID() + "/resources/" + pTheaterView.getResourceHTTPURL(p_doc, p_doc.getDefaultThumbnailFile()));
		
		didl.addItem(i_track);
		
		p_doc.putValue("$tmp." + i_session.getID() + ".datetime", pString.toString(System.currentTimeMillis()));
		p_doc.putValue("$tmp.didl", i_session.getID());
		p_doc.putValue("$tmp." + i_session.getID(), i_track);
	}

	//--------------------------------------------------------------------------
	private static MimeType getMimeType(String p_filename) {
		// Maps a file name to a MimeType through the HTTP file handler's table, reusing the
		// instance cached in MIMES when there is one.
		String i_mime = pHTTPRequestHandler_FileResponse.getMimeType(p_filename, null);
		MimeType i_mimeType = MIMES.get(i_mime);
		return (i_mimeType != null)? i_mimeType: MimeType.valueOf(i_mime);
	}
	//--------------------------------------------------------------------------
	private Photo createPhoto(File i_file, String i_name, File i_parent, int w, int h, String p_date, String objectID, String p_album, String p_play_url) {
		// Builds a Photo with its full-size resource and, when a thumbnail exists, a thumbnail
		// resource, an icon and one resource per scaled copy found. Protocol info follows the MIME
		// type: PNG and GIF get their LRG profiles, anything else gets JPEG_LRG, or JPEG_TN for
		// the thumbnail. The photo ID is objectID plus '/' and the URL-encoded lower-case file
		// name. A Photo is returned in every case, never null.
		String i_turl;
		File i_sfile;
		Res i_res;
		Photo i_photo = null;
		Dimension i_dim = null;
		// Lower-casing before encoding gives the main URL and the ID the lower-case file name,
		// while the scaled copies below encode the name unchanged.
		String i_uname = pURLEncoder.encode(i_name.toLowerCase(), pUseEncoding.CHARSET_UTF_8);
		String i_name_noext = pFilenameUtil.removeExtension(i_name);
		MimeType i_mime = getMimeType(i_name);
		i_res = new Res(i_mime, new Long(i_file.length()), "http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + p_play_url + "/" + i_uname);
		ProtocolInfo i_protocol_info = PROTOCOLINFO_JPEG_LRG;
		if (i_mime.toString().equals("image/png")) {
			i_protocol_info = PROTOCOLINFO_PNG_LRG;
		}
		else if (i_mime.toString().equals("image/gif")) {
			i_protocol_info = PROTOCOLINFO_GIF_LRG;
		}
		i_res.setProtocolInfo(i_protocol_info);
		// -1 for either side means unknown, and then no resolution is set at all.
		if (w >= 0 && h >= 0) {
			i_res.setResolution(w, h);
		}
		
		i_photo = new Photo(objectID + "/" + i_uname, objectID, i_name_noext, "Unknown", null, new Res[] { i_res });
		// Only the first 10 characters of the date text are kept; a shorter valid text makes
		// substring throw, which fails the browse.
		if (pString.isValid(p_date) && !p_date.equals("-1")) {
			i_photo.setDate(p_date.substring(0, 10));
		}
		i_photo.setDescription(i_name_noext);
		
		// Scaled copies are looked for only when the thumbnail exists, because their loop sits
		// inside this branch.
		File i_thumb = pMediaPlugin.getThumbnailFile(i_parent, i_name);
		if (i_thumb.exists()) {
			String i_tname = i_thumb.getName();
			i_turl = "http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + p_play_url + "/" + "=Thumbs/" + pURLEncoder.encode(i_tname, pUseEncoding.CHARSET_UTF_8);
			i_mime = getMimeType(i_tname);
			i_protocol_info = PROTOCOLINFO_JPEG_TN;
			if (i_mime.toString().equals("image/png")) {
				i_protocol_info = PROTOCOLINFO_PNG_LRG;
			}
			else if (i_mime.toString().equals("image/gif")) {
				i_protocol_info = PROTOCOLINFO_GIF_LRG;
			}

			// The thumbnail's resolution is read from the thumbnail file itself, while the main
			// resource uses the w and h passed in.
			i_res = new Res(i_mime, new Long(i_thumb.length()), i_turl);
			i_res.setProtocolInfo(i_protocol_info);
			i_dim = pImageUtil.getImageDimension(i_thumb);
			if (i_dim != null) {
				i_res.setResolution(i_dim.width, i_dim.height);
			}
			i_photo.addResource(i_res);
			
			// A photo's icon and album art both point at its thumbnail URL.
			addIcon(i_file, i_photo, i_turl);
			
			for (pMediaLibraryConstants.pScalingSize i_size: pMediaLibraryConstants.SCALING_SIZES) {
				String i_prefix = i_size.getThumbFolderName();
				i_sfile = pMediaPlugin.getScaledFile(new File(i_file.getParentFile(), i_prefix), i_name);
				if (i_sfile.exists()) {
					// Scaled URL form: the play URL, '/', the size's thumb folder name and the
					// encoded original file name, with no separator between folder name and file
					// name.
					i_turl = "http://" + getHost() + ":" + pMediaLibraryHTTPViewer.getPort() + p_play_url + "/" + i_size.getThumbFolderName() + pURLEncoder.encode(i_name, pUseEncoding.CHARSET_UTF_8);
					i_mime = getMimeType(i_name);
					i_protocol_info = PROTOCOLINFO_JPEG_LRG;
					if (i_mime.toString().equals("image/png")) {
						i_protocol_info = PROTOCOLINFO_PNG_LRG;
					}
					else if (i_mime.toString().equals("image/gif")) {
						i_protocol_info = PROTOCOLINFO_GIF_LRG;
					}

					i_res = new Res(i_mime, new Long(i_sfile.length()), i_turl);
					i_res.setProtocolInfo(i_protocol_info);
					i_dim = pImageUtil.getImageDimension(i_sfile);
					if (i_dim != null) {
						i_res.setResolution(i_dim.width, i_dim.height);
					}
					i_photo.addResource(i_res);
				}
			}
		}
			
		return i_photo;
	}
	//--------------------------------------------------------------------------
	private void addIcon(Object p_src, Item i_item, String p_uri) {
		// Sets upnp:icon and upnp:albumArtURI to the same URI. A string that is not a valid URI is
		// logged together with p_src, and the item is left without icon properties.
		try {
			final URI i_uri = new URI(p_uri);
			
			i_item.addProperties(new DIDLObject.Property[] {
				new DIDLObject.Property.UPNP.ICON(i_uri),
				new DIDLObject.Property.UPNP.ALBUM_ART_URI(i_uri),
			});
		}
		catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to add icon to DIDL object: ", p_src.toString(), ex);
			}
		}
	}
	
	//--------------------------------------------------------------------------
	public void add(DIDLContent didl, pMediaLibrary.pMediaDocumentGroup p_group, String objectID) {
		// Adds one document group as a container with ID '<library>/<list>/<group>'. Music albums
		// become MusicAlbum containers holding their audio tracks, titled 'Artist - Album' when an
		// album artist is set. Picture and book groups use the basename of their name. TV seasons
		// append the season name, or else the additional name unless it is 'Season 0' in any
		// letter case. Other groups capitalize names in tag lists and use the basename for
		// playlists.
		if (p_group instanceof pMusic_Album) {
			ArrayList<MusicTrack> i_tracks = new ArrayList<MusicTrack>();
			
			for (Object i_obj: p_group.getObjectList(p_group.getListComparator())) {
				if (i_obj instanceof pMusic_Song) {
					MusicTrack i_track = createMusicTrack((pMusic_Song)i_obj, objectID);
					// createMusicTrack returns null for songs with video, so those are left out of
					// the album's track list.
					if (i_track != null) {
						i_tracks.add(i_track);
					}
				}
			}
			
			String i_album_artist = p_group.getAdditionalName();
			String i_name = pString.isValid(i_album_artist)? i_album_artist + " - " + p_group.getName(): p_group.getName();
			MusicAlbum i_album = new MusicAlbum(
					p_group.getMediaLibrary().getID() + "/" + p_group.getListID() + "/" + p_group.getID(),
					objectID,
					i_name,
					i_album_artist,
					null,
					i_tracks);
			didl.addContainer(i_album);
		}
		else if (p_group instanceof pPictures_Group) {
			Container i_folder = new StorageFolder(p_group.getMediaLibrary().getID() + "/" + p_group.getListID() + "/" + p_group.getID(), objectID, pFilenameUtil.basename(p_group.getName()), "Unknown", null, null);
			didl.addContainer(i_folder);
		}
		else if (p_group instanceof pBooks_Group) {
			Container i_folder = new StorageFolder(p_group.getMediaLibrary().getID() + "/" + p_group.getListID() + "/" + p_group.getID(), objectID, pFilenameUtil.basename(p_group.getName()), "Unknown", null, null);
			didl.addContainer(i_folder);
		}
		else if (p_group instanceof pTVShows_Season) {
			StringBuilder i_name = new StringBuilder(p_group.getName());
			String i_season = p_group.getAdditionalName();
			String i_sname = Objects.toString(p_group.getValue("metadata.tv.season.name"), null);
			if (pString.isValid(i_sname)) {
				i_name.append(" - ");
				i_name.append(i_sname);
			}
			else if (pString.isValid(i_season) && !i_season.equalsIgnoreCase("Season 0")) {
				i_name.append(" - ");
				i_name.append(i_season);
			}
			
			Container i_folder = new StorageFolder(p_group.getMediaLibrary().getID() + "/" + p_group.getListID() + "/" + p_group.getID(), objectID, i_name.toString(), "Unknown", null, null);
			didl.addContainer(i_folder);
		}
		else {
			String i_lid = p_group.getListID();
			String i_name = p_group.getName();
			if (i_lid.endsWith(".tags")) {
				i_name = pString.toCapitalized(i_name);
			}
			else if (i_lid.startsWith("playlists.")) {
				i_name = pFilenameUtil.basename(i_name);
			}
			Container i_folder = new StorageFolder(p_group.getMediaLibrary().getID() + "/" + i_lid + "/" + p_group.getID(), objectID, i_name, "Unknown", null, null);
			didl.addContainer(i_folder);
		}
	}

	//--------------------------------------------------------------------------
	public void add(DIDLContent didl, pMusic_Album p_group, String objectID) {
		// Plain-folder form of a music album; overload resolution picks it only when the
		// argument's static type is pMusic_Album.
		String i_album_artist = p_group.getAdditionalName();
		String i_name = pString.isValid(i_album_artist)? i_album_artist + " - " + p_group.getName(): p_group.getName();
		StorageFolder i_folder = new StorageFolder(p_group.getMediaLibrary().getID() + "/" + p_group.getListID() + "/" + p_group.getID(), objectID, i_name, "Unknown", null, null);
		didl.addContainer(i_folder);
	}

	//--------------------------------------------------------------------------
	public void add(DIDLContent didl, pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, String objectID) {
		// Group-group container; names in lists ending in '.tags' are capitalized, and all other
		// names are used as they are.
		String i_lid = p_ggroup.getListID();
		String i_name = p_ggroup.getName();
		if (i_lid.endsWith(".tags")) {
			i_name = pString.toCapitalized(i_name);
		}
		Container i_folder = new StorageFolder(p_ggroup.getMediaLibrary().getID() + "/" + p_ggroup.getListID() + "/" + p_ggroup.getID(), objectID, i_name, "Unknown", null, null);
		didl.addContainer(i_folder);
	}

	//--------------------------------------------------------------------------
	@Override
	public BrowseResult search(String containerId,
			String searchCriteria, String filter,
			long firstResult, long maxResults,
			SortCriterion[] orderBy) throws ContentDirectoryException {
		// Search is left entirely to the jupnp base implementation.
		return super.search(containerId, searchCriteria, filter, firstResult, maxResults, orderBy);
	}
	

	/**
	 * Key under which the song and video builders store the session ID of the cached item; the
	 * methods above spell out the same literal.
	 */
	private static final String NAME_TEMP_DIDL = "$tmp.didl";
	/**
	 * Shared empty content that returnResult serializes for out-of-range pages; it must stay
	 * empty.
	 */
	private static final DIDLContent EMPTY_DIDL = new DIDLContent();
	/**
	 * One registered user stands for every DLNA client: the privacy checks and all play sessions
	 * go through it.
	 */
	private static final pRegisteredUser m_data_user = new pRegisteredUser(null, "98796189-0c77-4c21-ab46-df60991bd3b7", "dlna", "DLNA Default Client");
	/**
	 * Session shared by all requests. Its ID replaces 'rose' in play URLs and is the first path
	 * segment of resource URLs. The static initializer registers it with the HTTP viewer.
	 */
	public static final pHTTPUserSession m_data_session = new pHTTPUserSession(m_data_user, -1);
	
	public static pRegisteredUser getUser() {
		return m_data_user;
	}

	
	/**
	 * Public and mutable. getHost reads it each time a URL is built, so a change affects only
	 * items built afterwards, not items already held in the '$tmp' cache.
	 */
	public static String m_host = pMediaLibraryHTTPViewer.getWifiHostAddress();
	
	
	/**
	 * Filled once by the static initializer with a MimeType for each known extension's MIME
	 * string, and only read after that.
	 */
	private static final HashMap<String, MimeType> MIMES = new HashMap<String, MimeType>();
	/**
	 * Decides which files of a picture folder become photos.
	 */
	private static final pWebImageFileDocumentType m_data_filetype = pWebImageFileDocumentType.getDefaultInstance();
	
	
	static {
		// Static fields initialize in textual order, so m_data_session already exists when it is
		// registered here.
		pMediaLibraryHTTPViewer.onCreateUserSession(null, m_data_session);

		// A failure while filling MIMES is printed and ignored; lookups then fall back to
		// MimeType.valueOf.
		try {
			String i_mime;
			for (CharSequence i_key: pHTTPRequestHandler_FileResponse.getMimeTypeExtensions()) {
				i_mime = pHTTPRequestHandler_FileResponse.getMimeTypeByExtension(i_key.toString(), null);
				if (i_mime == null) {
					continue;
				}
				
				MIMES.put(i_mime, MimeType.valueOf(i_mime));
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		// Falls back to localhost when no valid host address was found, so the URLs then name the
		// server's own loopback host.
		if (!pString.isValid(m_host)) {
			m_host = "localhost";
		}
	}
}
//------------------------------------------------------------------------------
