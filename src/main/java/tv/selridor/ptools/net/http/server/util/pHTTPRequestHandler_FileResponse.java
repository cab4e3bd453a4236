/*
 * Maps request paths to files and answers with them. handleImpl resolves the path with getFile
 * (prefix test, then containment in the root), lets resolveMissingFile stand in for a missing
 * file, checks isAccessible, and hands the file to handleImpl_File. That method either serves a
 * small file from the server-wide byte cache through the byte handler, or streams it through
 * pSimpleFileResponse, which handles If-Modified-Since and a single byte range. The _WithAliases
 * subclass adds access rights per file and per path pattern, and JSON descriptions of folders. The
 * static part maps file extensions to MIME types.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import tv.selridor.ptools.io.pFileBrowserImpl;
import tv.selridor.ptools.io.filter.pTrimmedRandomAccessFile;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.http.server.pAbstractHTTPRequestHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Serves a file, or the files of a folder below a URI prefix ("/resources/x/y.jpg" is
 * "&lt;folder&gt;/x/y.jpg"), with their MIME type, Last-Modified and If-Modified-Since, and byte
 * ranges (206); small files may be kept in memory. Also the table of MIME types by file extension.
 */
public class pHTTPRequestHandler_FileResponse extends pAbstractHTTPRequestHandler {
    private static final String TRACE_PREFIX = "HTTPServer";

    /**
     * Files larger than 1 MiB are always streamed from disk, even with the memory cache on.
     */
    private static final long MEMORY_CACHE_MAX_FILE = 1024L * 1024L;

    /**
     * Filled once by the static block and only read afterwards; its keys are lower-case extensions
     * with a leading dot.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // Entries come in pairs: a MIME type, then its space-separated extensions.
        String[] i_types = {
            "text/html", ".html .htm", "text/css", ".css", "text/plain", ".txt .log .nfo .ini .cfg .properties", "text/xml", ".xml .xsl",
            "text/csv", ".csv", "text/vtt", ".vtt", "text/x-ssa", ".ass .ssa", "application/x-subrip", ".srt", "text/calendar", ".ics",
            "application/javascript", ".js", "application/json", ".json .map", "application/pdf", ".pdf", "application/zip", ".zip .cbz",
            "application/x-rar-compressed", ".rar .cbr", "application/x-7z-compressed", ".7z", "application/gzip", ".gz", "application/x-tar", ".tar",
            "application/epub+zip", ".epub", "application/x-mobipocket-ebook", ".mobi", "application/vnd.ms-fontobject", ".eot",
            "application/x-mpegurl", ".m3u8", "audio/x-mpegurl", ".m3u", "audio/x-scpls", ".pls", "application/xspf+xml", ".xspf",
            "application/octet-stream", ".bin .exe .iso", "application/x-shockwave-flash", ".swf",
            "image/jpeg", ".jpg .jpeg .jpe", "image/png", ".png", "image/gif", ".gif", "image/bmp", ".bmp", "image/webp", ".webp",
            "image/svg+xml", ".svg", "image/x-icon", ".ico", "image/tiff", ".tif .tiff", "image/heic", ".heic", "image/avif", ".avif",
            "font/ttf", ".ttf", "font/otf", ".otf", "font/woff", ".woff", "font/woff2", ".woff2",
            "audio/mpeg", ".mp3 .mpga", "audio/mp4", ".m4a .m4b .aac", "audio/ogg", ".ogg .oga .opus", "audio/flac", ".flac", "audio/wav", ".wav",
            "audio/x-ms-wma", ".wma", "audio/aiff", ".aif .aiff", "audio/x-matroska", ".mka",
            "video/mp4", ".mp4 .m4v", "video/x-matroska", ".mkv", "video/webm", ".webm", "video/x-msvideo", ".avi", "video/quicktime", ".mov",
            "video/mpeg", ".mpg .mpeg .vob", "video/mp2t", ".ts .m2ts .mts", "video/x-ms-wmv", ".wmv", "video/x-flv", ".flv", "video/3gpp", ".3gp",
            "video/ogg", ".ogv", "application/x-bittorrent", ".torrent", "application/internet-shortcut", ".url .webloc"
        };
        // Steps by two over the type and extension pairs; an extension listed in two pairs keeps
        // the type of the later one.
        for (int i = 0; i < i_types.length; i += 2) {
            for (String i_ext : i_types[i + 1].split(" ")) {
                MIME_TYPES.put(i_ext, i_types[i]);
            }
        }
    }

    /**
     * What may be done with a file or folder: read it (serve it) and list it.
     */
    public static class pDefaultAccessRights {
        /**
         * Not served, not listed.
         */
        public static final pDefaultAccessRights DEFAULT_HIDE = new pDefaultAccessRights(false, false);

        /**
         * Served, and listed with its contents.
         */
        public static final pDefaultAccessRights DEFAULT_FOLDER = new pDefaultAccessRights(true, true);

        private final boolean m_read;

        private final boolean m_list;

        public pDefaultAccessRights(boolean p_read, boolean p_list) {
            m_read = p_read;
            m_list = p_list;
        }

        public boolean canRead() {
            return m_read;
        }

        public boolean canList() {
            return m_list;
        }
    }

    /**
     * Sends one file as the answer to a request, whole or the byte range asked for.
     */
    public static class pSimpleFileResponse {
        /**
         * Only static methods; no instance is made.
         */
        private pSimpleFileResponse() {
        }

        /**
         * The answer with p_file (404 when it is no file) of type p_type (null: by its extension),
         * read through p_factory (null: as it is); honours If-Modified-Since and a single byte
         * range ("bytes=0-99", "bytes=100-", "bytes=-100").
         */
        public static pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File p_file, String p_type, pTrimmedRandomAccessFile.pFactory p_factory) throws IOException {
            return handleImpl(p_request, p_file, p_type, p_factory, false);
        }

        /**
         * p_ignore_if_modified_since lets handleImpl_File skip the conditional check when its
         * handler is set to ignore If-Modified-Since.
         */
        static pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File p_file, String p_type, pTrimmedRandomAccessFile.pFactory p_factory, boolean p_ignore_if_modified_since) throws IOException {
            // A null, missing or folder path gets a new response built from the shared 404
            // constant.
            if (p_file == null || !p_file.isFile()) {
                return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_404);
            }
            // An unknown extension falls back to application/octet-stream here, not to a handler's
            // default type.
            String i_type = (p_type != null) ? p_type : getMimeType(p_file, "application/octet-stream");
            long i_lastmodified = p_file.lastModified();
            // When the client's copy is current, the method ends here, before the file is opened.
            if (!p_ignore_if_modified_since && pHTTPMessageHeaderUtil.isNotModified(p_request, i_lastmodified)) {
                return pHTTPMessageHeaderUtil.notModified(i_lastmodified, i_type);
            }
            long i_length = p_file.length();
            long i_start = 0L;
            // The end is inclusive, so a 1000-byte file spans 0..999; an empty file gives -1 and,
            // with no Range header, an empty 200.
            long i_end = i_length - 1;
            pHTTPMessage_Response i_response;
            String i_range = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_RANGE);
            // Only a single "bytes=" range is honoured. A list with a comma, or another unit, gets
            // the whole file with 200.
            if (i_range != null && i_range.trim().startsWith("bytes=") && i_range.indexOf(',') < 0) {
                String i_spec = i_range.trim().substring("bytes=".length()).trim();
                int i_dash = i_spec.indexOf('-');
                try {
                    // A spec without a dash goes through the catch below to the 416 answer.
                    if (i_dash < 0) {
                        throw new NumberFormatException(i_spec);
                    }
                    if (i_dash == 0) {
                        // Suffix form: "bytes=-100" on a 1000-byte file starts at 900 and ends at
                        // 999; a suffix longer than the file starts at 0.
                        i_start = Math.max(0L, i_length - Long.parseLong(i_spec.substring(1).trim()));
                    } else {
                        // "bytes=100-" keeps the end at the last byte; "bytes=100-5000" on a
                        // 1000-byte file clips the end to 999.
                        i_start = Long.parseLong(i_spec.substring(0, i_dash).trim());
                        if (i_dash < i_spec.length() - 1) {
                            i_end = Math.min(i_end, Long.parseLong(i_spec.substring(i_dash + 1).trim()));
                        }
                    }
                } catch (NumberFormatException ex) {
                    // An unreadable number becomes a start of -1, which the check below answers
                    // with 416.
                    i_start = -1L;
                }
                if (i_start < 0L || i_start > i_end) {
                    i_response = new pHTTPMessage_Response(416, "Range Not Satisfiable");
                    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_RANGE, "bytes */" + i_length);
                    return i_response;
                }
                i_response = new pHTTPMessage_Response(206, "Partial Content");
                // For the suffix example above this is "bytes 900-999/1000".
                i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_RANGE, "bytes " + i_start + '-' + i_end + '/' + i_length);
            } else {
                i_response = new pHTTPMessage_Response(200, "OK");
            }
            // Opened with the factory when one is given, otherwise read-only. The file stays open
            // until the content stream is closed.
            final RandomAccessFile i_file = (p_factory != null) ? p_factory.open(p_file) : new RandomAccessFile(p_file, "r");
            i_file.seek(i_start);
            // The number of bytes in the range, 100 for 900..999; it is also passed as the content
            // length.
            final long i_count = i_end - i_start + 1;
            i_response.setContent(new InputStream() {
                // Bytes still to send; reads stop at this count even when the file goes on.
                private long m_left = i_count;

                @Override
                public int read() throws IOException {
                    if (m_left <= 0) {
                        return -1;
                    }
                    int c = i_file.read();
                    if (c >= 0) {
                        m_left--;
                    }
                    return c;
                }

                @Override
                public int read(byte[] p_bytes, int p_offset, int p_length) throws IOException {
                    if (m_left <= 0) {
                        return -1;
                    }
                    // Caps each read at what is left so the stream never reads past the end of the
                    // range; the cast is safe because the minimum is at most p_length.
                    int i_read = i_file.read(p_bytes, p_offset, (int) Math.min(p_length, m_left));
                    if (i_read > 0) {
                        m_left -= i_read;
                    }
                    return i_read;
                }

                @Override
                public void close() throws IOException {
                    // The file opened above is closed only here.
                    i_file.close();
                }
            }, i_count);
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_CONTENT_TYPE, i_type);
            // Range support is advertised on both full and partial answers.
            i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES, "bytes");
            pHTTPMessageHeaderUtil.setLastModified(i_response, i_lastmodified);
            return i_response;
        }
    }

    /**
     * Serves the files of a folder (or of the whole file system with setAllowAnyFile()), with
     * access rights for files and path patterns, and describes files as JSON.
     */
    public static class pHTTPRequestHandler_FileResponse_WithAliases extends pHTTPRequestHandler_FileResponse {
        /**
         * Exact rights, keyed by absolute file. The whole map is replaced (hence volatile) when it
         * is resized or disposed, and reads and writes take the instance lock.
         */
        private volatile Map<File, pDefaultAccessRights> m_rights_files = new HashMap<File, pDefaultAccessRights>();

        /**
         * Pairs of Pattern and rights, tried in the order they were added; the copy-on-write list
         * lets lookups iterate while other threads add.
         */
        private final CopyOnWriteArrayList<Object[]> m_rights_patterns = new CopyOnWriteArrayList<Object[]>();

        public pHTTPRequestHandler_FileResponse_WithAliases(File p_folder, String p_uri_prefix) {
            super(p_folder, p_uri_prefix);
        }

        /**
         * Sets the rights of the file or folder p_file.
         */
        public synchronized void addAccessRights(File p_file, pDefaultAccessRights p_rights) {
            // Keyed by absolute path, so relative and absolute forms of a file share one entry; a
            // second call for the same file replaces its rights.
            m_rights_files.put(p_file.getAbsoluteFile(), p_rights);
        }

        /**
         * Sets the rights of the files whose absolute path matches p_pattern (after those of
         * single files; the first pattern added wins).
         */
        public void addAccessRights(Pattern p_pattern, pDefaultAccessRights p_rights) {
            // Not synchronized, because the copy-on-write list already handles concurrent adds.
            m_rights_patterns.add(new Object[] { p_pattern, p_rights });
        }

        /**
         * Makes room for the rights of p_count files.
         */
        public synchronized void ensureAccessRightCapacity(int p_count) {
            // Sizes the new map for p_count entries at the default load factor of 0.75 (1000
            // entries give capacity 1334), so adding them causes no rehash. Existing entries are
            // copied into it.
            HashMap<File, pDefaultAccessRights> i_rights = new HashMap<File, pDefaultAccessRights>(Math.max(16, (int) (p_count / 0.75f) + 1));
            i_rights.putAll(m_rights_files);
            m_rights_files = i_rights;
        }

        /**
         * The rights of p_file, or null when none are set.
         */
        public synchronized pDefaultAccessRights getAccessRights(File p_file) {
            // An exact entry wins over any pattern. Patterns are tried only when there is no exact
            // entry, and the first pattern that matches decides.
            pDefaultAccessRights i_rights = m_rights_files.get(p_file.getAbsoluteFile());
            if (i_rights == null) {
                String i_path = p_file.getAbsolutePath();
                for (Object[] i_entry : m_rights_patterns) {
                    // matches() needs the whole absolute path to fit the pattern, not just a part
                    // of it.
                    if (((Pattern) i_entry[0]).matcher(i_path).matches()) {
                        return (pDefaultAccessRights) i_entry[1];
                    }
                }
            }
            return i_rights;
        }

        @Override
        protected boolean isAccessible(File p_file) {
            // Walks from the file up through each parent to the file system root. Any level whose
            // rights forbid reading hides everything below it, and levels with no rights set do
            // not block.
            for (File i_file = p_file.getAbsoluteFile(); i_file != null; i_file = i_file.getParentFile()) {
                pDefaultAccessRights i_rights = getAccessRights(i_file);
                if (i_rights != null && !i_rights.canRead()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Serves the files below the root of p_browser.
         */
        public void setFileBrowser(pFileBrowserImpl p_browser) {
            // Replaces the served folder with the root of p_browser.
            setRoot(p_browser.getRoot());
        }

        /**
         * Adds the members that describe p_file to the open object of p_json: "name", "path",
         * "url" (when this handler serves it), "folder", "hidden", "size", "mime" and
         * "lastModified"; with p_children, for a folder that may be listed, "files" with its
         * children (p_depth more levels below them, hidden files only with p_hidden).
         */
        public void getFolderJSON(File p_file, pJSONObjectBuilder p_json, boolean p_children, int p_depth, boolean p_hidden) {
            boolean i_folder = p_file.isDirectory();
            p_json.addMember("name", p_file.getName());
            p_json.addMember("path", p_file.getAbsolutePath());
            // The url member is left out for files outside the served folder and when the handler
            // has no prefix.
            String i_url = getURL(p_file);
            if (i_url != null) {
                p_json.addMember("url", i_url);
            }
            p_json.addMember("folder", i_folder);
            p_json.addMember("hidden", p_file.isHidden());
            if (!i_folder) {
                p_json.addMember("size", p_file.length());
                // Passes null as the mime value for an unknown extension.
                p_json.addMember("mime", getMimeType(p_file, null));
            }
            p_json.addDateMember("lastModified", p_file.lastModified());
            pDefaultAccessRights i_rights = getAccessRights(p_file);
            // Children are listed only when asked for, only for folders, and only when no rights
            // are set or the rights allow listing.
            if (p_children && i_folder && (i_rights == null || i_rights.canList())) {
                // listFiles returns null when the folder cannot be read; an empty "files" array is
                // still written then.
                File[] i_files = p_file.listFiles();
                p_json.addArray("files");
                if (i_files != null) {
                    // Sorts by File's natural order (by path name), so the listing order does not
                    // depend on the file system.
                    Arrays.sort(i_files);
                    for (File i_file : i_files) {
                        // Skips hidden children unless p_hidden is set, and any child denied
                        // reading at its own level or at a parent level.
                        if ((!p_hidden && i_file.isHidden()) || !isAccessible(i_file)) {
                            continue;
                        }
                        p_json.addArrayObject();
                        // Children get their own children only while p_depth is above 0. With
                        // p_depth 1, the children and their children are listed, and the
                        // grandchildren get no files member.
                        getFolderJSON(i_file, p_json, p_depth > 0, p_depth - 1, p_hidden);
                        p_json.closeObject();
                    }
                }
                p_json.closeArray();
            }
        }

        /**
         * The file that a request for p_uri is answered with, or null when its path is not this
         * handler's or names no file that may be served.
         */
        public File getReturnedFile(pURIAndQueryParameters p_uri) {
            // Escapes '+' as %2B first, so decoding keeps a literal plus instead of turning it
            // into a space.
            File i_file = getFile(pURLDecoder.decode(p_uri.getPath().replace("+", "%2B"), StandardCharsets.UTF_8));
            // Folders and missing files give null, as denied files do.
            return (i_file != null && i_file.isFile() && isAccessible(i_file)) ? i_file : null;
        }

        /**
         * Forgets the access rights.
         */
        public synchronized void dispose() {
            // Swaps in a new empty map instead of clearing the old one.
            m_rights_files = new HashMap<File, pDefaultAccessRights>();
            m_rights_patterns.clear();
        }
    }

    /**
     * The folder or single file being served; volatile so that a root set by setRoot is seen by
     * request threads.
     */
    private volatile File m_root;

    private final String m_uri_prefix;

    /**
     * A fixed type for every response, or null to choose by extension.
     */
    private final String m_type;

    /**
     * handleImpl_File uses this default for unknown extensions; pSimpleFileResponse on its own
     * uses application/octet-stream.
     */
    private volatile String m_type_default = "application/octet-stream";

    private volatile boolean m_memory_cache;

    private volatile boolean m_trace_not_found = true;

    private volatile boolean m_allow_any_file;

    private volatile boolean m_ignore_if_modified_since;

    /**
     * Serves the file p_file for any request.
     */
    public pHTTPRequestHandler_FileResponse(File p_file) {
        this(null, p_file, null);
    }

    /**
     * Serves the files of the folder p_file below p_uri_prefix (or, for a file or a null
     * prefix, p_file itself for any request).
     */
    public pHTTPRequestHandler_FileResponse(File p_file, String p_uri_prefix) {
        this(null, p_file, p_uri_prefix);
    }

    /**
     * As (p_file, p_uri_prefix), every file sent as p_type.
     */
    public pHTTPRequestHandler_FileResponse(String p_type, File p_file, String p_uri_prefix) {
        m_type = p_type;
        m_root = p_file;
        m_uri_prefix = p_uri_prefix;
        setPrefixURI(p_uri_prefix);
    }

    protected void setRoot(File p_root) {
        m_root = p_root;
    }

    /**
     * The URI prefix given, or null.
     */
    public String getURIPrefix() {
        return m_uri_prefix;
    }

    /**
     * With p_set, files of up to 1 MB are kept in memory (until they change).
     */
    public void setMemoryCache(boolean p_set) {
        m_memory_cache = p_set;
    }

    /**
     * The type of files whose extension is not known.
     */
    public void setDefaultMIMEType(String p_type) {
        m_type_default = p_type;
    }

    /**
     * With p_set (the default), a requested file that is missing is traced as a warning.
     */
    public void setTraceFileNotFound(boolean p_set) {
        m_trace_not_found = p_set;
    }

    /**
     * With p_set, files that lie outside the folder (through links) are served too.
     */
    public void setAllowAnyFile(boolean p_set) {
        m_allow_any_file = p_set;
    }

    /**
     * With p_set, files are sent whatever If-Modified-Since says.
     */
    public void setIgnoreIfModifiedSince(boolean p_set) {
        m_ignore_if_modified_since = p_set;
    }

    /**
     * The file that p_request asks for (it may be missing), or null when its path is not this
     * handler's.
     */
    protected File getFile(pHTTPMessage_Request p_request) {
        return getFile(p_request.getPath());
    }

    /**
     * The file for the decoded path p_path (it may be missing), or null when the path is not
     * this handler's.
     */
    protected File getFile(String p_path) {
        File i_root = m_root;
        // With no prefix, or when the root is a single file, every path maps to the root itself.
        if (m_uri_prefix == null || i_root.isFile()) {
            return i_root;
        }
        String i_path = p_path;
        // Paths that do not begin with the prefix are not this handler's.
        if (!i_path.startsWith(m_uri_prefix)) {
            return null;
        }
        // Strips the prefix and turns '/' into the platform separator: prefix "/resources/" and
        // path "/resources/x/y.jpg" give root/x/y.jpg.
        File i_file = new File(i_root, i_path.substring(m_uri_prefix.length()).replace('/', File.separatorChar));
        // Unless any file is allowed, the path, once ".." and links are resolved, must be the root
        // itself or lie below it; a path that resolves elsewhere gives null.
        if (!m_allow_any_file) {
            try {
                String i_base = i_root.getCanonicalPath();
                String i_canonical = i_file.getCanonicalPath();
                // A separator is appended before the prefix test, so a sibling such as /data2 does
                // not count as inside /data.
                if (!i_canonical.equals(i_base) && !i_canonical.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator)) {
                    return null;
                }
            } catch (IOException ex) {
                // A path that cannot be made canonical is treated as lying outside the root.
                return null;
            }
        }
        return i_file;
    }

    /**
     * The URL path of p_file when this handler serves it ("/resources/a%20b/c.jpg"), else null.
     */
    protected String getURL(File p_file) {
        File i_root = m_root;
        // There is no URL when every request gets the same file or when no root is set.
        if (m_uri_prefix == null || i_root == null) {
            return null;
        }
        String i_base = i_root.getAbsolutePath();
        String i_path = p_file.getAbsolutePath();
        // Adding the separator keeps a sibling folder that shares the root's name as a prefix from
        // counting as inside it.
        if (!i_base.endsWith(File.separator)) {
            i_base = i_base + File.separator;
        }
        if (!i_path.startsWith(i_base)) {
            return null;
        }
        StringBuilder i_result = new StringBuilder(m_uri_prefix);
        // Splits on the separator quoted as a literal, because a backslash is special in a regex.
        // Each name is encoded on its own, so the '/' between names stays.
        String[] i_parts = i_path.substring(i_base.length()).split(Pattern.quote(File.separator));
        for (int i = 0; i < i_parts.length; i++) {
            if (i > 0) {
                i_result.append('/');
            }
            // Turns any '+' from the encoder into %20, so a space in "a b" comes out as "a%20b".
            i_result.append(pURLEncoder.encode(i_parts[i], java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return i_result.toString();
    }

    /**
     * Whether p_file may be served (always, unless access rights say otherwise).
     */
    protected boolean isAccessible(File p_file) {
        return true;
    }

    /**
     * The file to serve in place of the missing p_file (p_file itself: none).
     */
    protected File resolveMissingFile(pHTTPMessage_Request p_request, File p_file) {
        // Subclasses may return another file; null or a missing file leads to the not-found
        // branch.
        return p_file;
    }

    @Override
    protected pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request) {
        File i_file = getFile(p_request);
        if (i_file == null) {
            // Returns null, not a 404, for paths that are not this handler's.
            return null;
        }
        if (!i_file.exists()) {
            i_file = resolveMissingFile(p_request, i_file);
            if (i_file == null || !i_file.exists()) {
                // Only the warning depends on the settings; the result is null either way.
                if (m_trace_not_found && pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "File not found: ", p_request.getPath());
                }
                return null;
            }
        }
        // Folders and denied files also give null.
        if (!i_file.isFile() || !isAccessible(i_file)) {
            return null;
        }
        return handleImpl_File(p_request, i_file, m_type);
    }

    /**
     * The answer with p_file of type p_type (null: the handler's type, else by its extension).
     */
    public pHTTPMessage_Response handleImpl(pHTTPMessage_Request p_request, File p_file, String p_type) {
        // A null p_type takes the handler's fixed type, and handleImpl_File falls back to the
        // extension when that is null too.
        return handleImpl_File(p_request, p_file, (p_type != null) ? p_type : m_type);
    }

    /**
     * The answer with p_file of type p_type (null: by its extension); a failure to read it is
     * thrown as UncheckedIOException.
     */
    protected pHTTPMessage_Response handleImpl_File(pHTTPMessage_Request p_request, File p_file, String p_type) {
        // Unknown extensions take the settable default type here.
        String i_type = (p_type != null) ? p_type : getMimeType(p_file, m_type_default);
        try {
            // The cache is used only when it is on, when there is no Range header (the byte
            // handler serves no ranges), and for regular files of at most 1 MiB.
            if (m_memory_cache && p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_RANGE) == null && p_file.isFile() && p_file.length() <= MEMORY_CACHE_MAX_FILE) {
                long i_lastmodified = p_file.lastModified();
                String i_key = p_file.getAbsolutePath();
                // The lookup passes the file's absolute path and its last-modified time; on a miss
                // the file is read and stored under that same path and time.
                byte[] i_bytes = pHTTPServer.getCachedContent(i_key, i_lastmodified);
                if (i_bytes == null) {
                    i_bytes = Files.readAllBytes(p_file.toPath());
                    pHTTPServer.putCachedContent(i_key, i_lastmodified, i_bytes);
                }
                // Passing 0 when If-Modified-Since is ignored turns off the 304 check, but it also
                // drops Last-Modified, which is set again below for a 200.
                pHTTPMessage_Response i_response = pHTTPRequestHandler_ByteResponse.handle(p_request, i_type, i_bytes, m_ignore_if_modified_since ? 0L : i_lastmodified);
                // A 304 already carries Last-Modified; Accept-Ranges is added only to full
                // answers.
                if (i_response.getCode() == 200) {
                    i_response.setHeaderValue(pHTTPMessage.LHEADER_NAME_ACCEPT_RANGES, "bytes");
                    pHTTPMessageHeaderUtil.setLastModified(i_response, i_lastmodified);
                }
                return i_response;
            }
            return pSimpleFileResponse.handleImpl(p_request, p_file, i_type, null, m_ignore_if_modified_since);
        } catch (IOException ex) {
            // handleImpl declares no IOException, so read failures are wrapped as unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    private static String lowerExtension(String p_name, int p_start, int p_end) {
        String i_ext = p_name.substring(p_start, p_end).toLowerCase(Locale.ROOT);
        // Adds a leading dot when it is missing: "MP4" becomes ".mp4", matching the table's keys.
        return i_ext.startsWith(".") ? i_ext : ".".concat(i_ext);
    }

    /**
     * The MIME type of the extension p_extension (".mp4" or "mp4"), or p_default.
     */
    public static String getMimeTypeByExtension(String p_extension, String p_default) {
        return getMimeTypeByExtension(p_extension, 0, p_extension.length(), p_default);
    }

    /**
     * The MIME type of the extension that stands at p_start to p_end of p_text, or p_default.
     */
    public static String getMimeTypeByExtension(String p_text, int p_start, int p_end, String p_default) {
        String i_type = MIME_TYPES.get(lowerExtension(p_text, p_start, p_end));
        return (i_type != null) ? i_type : p_default;
    }

    /**
     * The known extensions (".mp4").
     */
    public static Set<String> getMimeTypeExtensions() {
        // A read-only view of the table's keys.
        return Collections.unmodifiableSet(MIME_TYPES.keySet());
    }

    /**
     * The MIME type of the file name p_name by its extension, or p_default.
     */
    public static String getMimeType(String p_name, String p_default) {
        int i_dot = p_name.lastIndexOf('.');
        // A dot before the last '/' or '\\' belongs to a folder name, so "a.b/c" has no extension
        // and gets p_default.
        if (i_dot < 0 || i_dot < p_name.lastIndexOf('/') || i_dot < p_name.lastIndexOf('\\')) {
            return p_default;
        }
        // The extension keeps its dot: "Movie.MKV" looks up ".mkv" and gives video/x-matroska.
        return getMimeTypeByExtension(p_name, i_dot, p_name.length(), p_default);
    }

    /**
     * Only the file's name is used, not its path.
     */
    public static String getMimeType(File p_file, String p_default) {
        return getMimeType(p_file.getName(), p_default);
    }

    /**
     * The MIME type of p_file, "application/octet-stream" when its extension is not known.
     */
    public static String getMimeType(File p_file) {
        return getMimeType(p_file.getName(), "application/octet-stream");
    }
}
