package tv.selridor.fwrk.media.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

import tv.selridor.fwrk.media.dlna.pDirectoryService;

/**
 * Starts the program as its users do (main with a library folder) on a free port, with its
 * folders in a temporary folder, and runs its jobs over HTTP, signed in from this machine (as the
 * admin) or on /login as a user that a test made. Each test makes its own media files.
 */
public class pMediaLibraryHTTPViewerTest {
    static File m_root;

    private static File m_library;

    private static int m_port;

    /** The admin's session, that of this machine. */
    static String m_sid;

    /** "/rose/&lt;library id&gt;/". */
    static String m_lib;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        m_root = Files.createTempDirectory("viewer-test").toFile();
        System.setProperty("tv.selridor.conf.folder", new File(m_root, "conf").getPath());
        System.setProperty("tv.selridor.local.folder", new File(m_root, "local").getPath());
        System.setProperty("tv.selridor.temp.folder", new File(m_root, "temp").getPath());
        try (ServerSocket i_socket = new ServerSocket(0)) {
            m_port = i_socket.getLocalPort();
        }
        System.setProperty("server.(*).port", Integer.toString(m_port));
        m_library = new File(m_root, "library");

        pMediaLibraryHTTPViewer.main(new String[] { m_library.getAbsolutePath() });
        m_sid = cookie(get("/server", null));
        m_lib = "/rose/" + pMediaLibraryHTTPViewer.getMediaLibraries().get(0).getID() + "/";
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    static HttpResponse<String> get(String p_path, String p_sid) throws Exception {
        return send(request(p_path, p_sid).GET());
    }

    /** A POST of the form p_form ("name=value&..."; values already URL-encoded). */
    static HttpResponse<String> post(String p_path, String p_sid, String p_form) throws Exception {
        return send(request(p_path, p_sid).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(p_form)));
    }

    private static HttpRequest.Builder request(String p_path, String p_sid) {
        HttpRequest.Builder i_request = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + p_path));
        if (p_sid != null) {
            i_request.header("Cookie", "SID=" + p_sid).header("x-csrf-token", p_sid);
        }
        return i_request;
    }

    private static HttpResponse<String> send(HttpRequest.Builder p_request) throws Exception {
        return CLIENT.send(p_request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The session cookie that p_response sets. */
    static String cookie(HttpResponse<String> p_response) {
        String i_cookie = p_response.headers().firstValue("Set-Cookie").orElse("");
        assertTrue(i_cookie.startsWith("SID="), i_cookie);
        return i_cookie.substring(4, i_cookie.indexOf(';'));
    }

    static String encode(String p_value) {
        return URLEncoder.encode(p_value, StandardCharsets.UTF_8);
    }

    /** GETs p_path (as the admin) until its body passes p_test, for at most 20 s; returns the body. */
    static String poll(String p_path, Predicate<String> p_test) throws Exception {
        String i_body = "";
        for (int i = 0; i < 100; i++) {
            i_body = get(p_path, m_sid).body();
            if (p_test.test(i_body)) {
                return i_body;
            }
            Thread.sleep(200);
        }
        return i_body;
    }

    /** The id of the object named p_name in the JSON of a list of the library (null: none). */
    static String id(String p_list_json, String p_name) {
        Matcher i_matcher = Pattern.compile("\\{\"id\":\"([^\"]*)\",\"lid\":\"[^\"]*\",\"library_id\":\"[^\"]*\",\"name\":\""
                + Pattern.quote(p_name) + "\"").matcher(p_list_json);
        return i_matcher.find() ? i_matcher.group(1) : null;
    }

    /** Adds p_path to the library and waits until the list p_list holds p_name; returns its URL. */
    static String add(File p_path, String p_list, String p_name) throws Exception {
        assertTrue(get(m_lib + "library/?action=add-file&path=" + encode(p_path.getAbsolutePath()), m_sid).body().contains("\"statusid\""));
        String i_id = id(poll(m_lib + p_list + "/?format=json", p_body -> id(p_body, p_name) != null), p_name);
        assertNotNull(i_id, p_name + " in " + p_list);
        return m_lib + p_list + "/" + i_id;
    }

    /** A new folder of media files for one test. */
    static File folder(String p_name) {
        File i_folder = new File(m_root, "media/" + p_name);
        i_folder.mkdirs();
        return i_folder;
    }

    static void ffmpeg(String... p_args) throws Exception {
        ArrayList<String> i_command = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        i_command.addAll(Arrays.asList(p_args));
        assertEquals(0, new ProcessBuilder(i_command).inheritIO().start().waitFor());
    }

    /** A one-second song with tags. */
    static File song(File p_folder, String p_name, String p_title, String p_album) throws Exception {
        File i_file = new File(p_folder, p_name);
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-metadata", "title=" + p_title, "-metadata", "artist=Some Artist",
                "-metadata", "album=" + p_album, "-metadata", "genre=Rock", i_file.getPath());
        return i_file;
    }

    /** A video of p_seconds seconds with sound. */
    static File video(File p_folder, String p_name, int p_seconds) throws Exception {
        File i_file = new File(p_folder, p_name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + p_seconds + ":size=320x240:rate=25", "-f", "lavfi", "-i",
                "sine=duration=" + p_seconds, "-pix_fmt", "yuv420p", "-shortest", i_file.getPath());
        return i_file;
    }

    /** A JPEG picture. */
    static File picture(File p_folder, String p_name) throws Exception {
        File i_file = new File(p_folder, p_name);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", i_file.getPath());
        return i_file;
    }

    // ------------------------------------------------------------------------------------------
    // 1. Start and sign-in from this machine
    // ------------------------------------------------------------------------------------------

    @Test
    void startsAndLetsThisMachineInAsAdmin() throws Exception {
        assertEquals(m_port, pMediaLibraryHTTPViewer.getPort());
        assertTrue(new File(m_library, "config.cfg").isFile(), "the library is created in its folder");

        HttpResponse<String> i_login = get("/login", null);
        assertEquals(200, i_login.statusCode());
        assertTrue(i_login.body().contains("action=\"/login\""), i_login.body());

        HttpResponse<String> i_server = get("/server", null);
        assertEquals(200, i_server.statusCode());
        assertTrue(i_server.body().contains("Media Library"), i_server.body());

        HttpResponse<String> i_libraries = get("/server?get-libraries", cookie(i_server));
        assertEquals(200, i_libraries.statusCode());
        assertTrue(i_libraries.body().contains("\"state\":\"RUNNING\""), i_libraries.body());
    }

    // ------------------------------------------------------------------------------------------
    // 2. Sign-in with /login, sessions
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 3. Users
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 4. The licence gate
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 5. Server settings and state
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 6. Server files
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 7. Libraries
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 8. Adding media
    // ------------------------------------------------------------------------------------------

    @Test
    void addsAFileToItsList() throws Exception {
        File i_media = folder("add");
        video(i_media, "clip.mp4", 1);
        assertNotNull(add(i_media, "movies.medias", "clip"));
    }


    // ------------------------------------------------------------------------------------------
    // 9. Pages
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 10. Metadata
    // ------------------------------------------------------------------------------------------

    @Test
    void changesTheMetadataAndTheFileOfADocument() throws Exception {
        File i_song = song(folder("metadata"), "tune.mp3", "Metadata Tune", "Metadata Album");
        String i_doc = add(i_song, "music.medias", "Metadata Tune");

        assertTrue(post(i_doc + "?action=set-metadata", m_sid, "metadata_title=Retitled+Tune&metadata_comment=Set+by+a+test").body().contains("\"statusid\""));
        String i_values = poll(i_doc + "?action=get-metadata", p_body -> p_body.contains("\"metadata_title\":\"Retitled Tune\""));
        assertTrue(i_values.contains("\"metadata_title\":\"Retitled Tune\",") && i_values.contains("\"metadata_comment\":\"Set by a test\","), i_values);
        assertNotNull(id(poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Retitled Tune") != null), "Retitled Tune"), "the list shows the new title");

        assertEquals("while(1);{\"filename\":\"07 - Some Artist - Retitled Tune.mp3\"}", post(i_doc + "?action=suggest-filename", m_sid,
                "metadata_type=Music&metadata_artist=Some+Artist&metadata_title=Retitled+Tune&metadata_track=7&filename_new=tune.mp3").body());

        assertEquals("while(1);{\"file\":\"" + i_song.getAbsolutePath() + "\"}", get(i_doc + "?action=get-file", m_sid).body());
        File i_moved = new File(i_song.getParentFile(), "moved.mp3");
        assertEquals(200, get(i_doc + "?action=set-file&wait=true&file=" + encode(i_moved.getAbsolutePath()), m_sid).statusCode());
        assertTrue(i_moved.isFile() && !i_song.exists(), "the file is renamed");
        // the renamed file is read again as a new document
        String i_list = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Metadata Tune") != null);
        assertEquals("while(1);{\"file\":\"" + i_moved.getAbsolutePath() + "\"}",
                get(m_lib + "music.medias/" + id(i_list, "Metadata Tune") + "?action=get-file", m_sid).body());

        String i_url = "http://localhost:" + pMediaLibraryHTTPViewer.getPort() + "/login";
        assertEquals(200, get(m_lib + "library/?action=add-url&metadata_title=" + encode("Metadata Link") + "&url=" + encode(i_url), m_sid).statusCode());
        i_list = poll(m_lib + "movies.medias/?format=json", p_body -> id(p_body, "Metadata Link") != null);
        assertEquals(i_url, get(m_lib + "movies.medias/" + id(i_list, "Metadata Link") + "?action=get-url", m_sid).body());
    }

    @Test
    void letsAUserRateADocumentButNotChangeIt() throws Exception {
        File i_song = song(folder("metadata-rules"), "rated.mp3", "Rated Tune", "Rated Album");
        String i_doc = add(i_song, "music.medias", "Rated Tune");
        String i_sid = plainUser("metadata-user");

        assertEquals(403, post(i_doc + "?action=set-metadata", i_sid, "metadata_title=Other+Title").statusCode());
        assertEquals(403, post(i_doc + "?action=suggest-filename", i_sid, "metadata_type=Music").statusCode());
        assertEquals(403, get(i_doc + "?action=set-file&file=" + encode(new File(i_song.getParentFile(), "other.mp3").getAbsolutePath()), i_sid).statusCode());
        assertTrue(post(i_doc + "?action=set-metadata", i_sid, "metadata_rating=80").body().contains("\"statusid\""));

        String i_values = poll(i_doc + "?action=get-metadata", p_body -> p_body.contains("\"metadata_rating\":\"metadata-user:80\""));
        assertTrue(i_values.contains("\"metadata_rating\":\"metadata-user:80\",") && i_values.contains("\"metadata_title\":\"Rated Tune\","), i_values);
        assertTrue(i_song.isFile());
    }

    /** Signs in a new user p_name that is no admin (made after two others: only the first users are admins); returns its session. */
    private static String plainUser(String p_name) throws Exception {
        for (String i_name : new String[] { p_name + "-1", p_name + "-2", p_name }) {
            assertEquals(200, get("/server?create-user&name=" + i_name, m_sid).statusCode());
        }
        return cookie(post("/login", null, "username=" + p_name + "&password="));
    }

    // ------------------------------------------------------------------------------------------
    // 11. Document files
    // ------------------------------------------------------------------------------------------

    @Test
    void managesTheFilesOfAPictureFolder() throws Exception {
        File i_album = new File(folder("picture-files"), "Files Trip");
        i_album.mkdirs();
        for (String i_name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            picture(i_album, i_name);
        }
        File i_to = folder("picture-files-to");
        String i_doc = add(i_album.getParentFile(), "pictures.medias", "Files Trip");
        String i_url = baseURL(i_doc);
        String i_to_param = "&to=" + encode(i_to.getAbsolutePath());

        assertEquals(200, post(i_doc + "?action=copy-item" + i_to_param, m_sid, "play_url=" + encode(i_url + "a.jpg")).statusCode());
        assertTrue(new File(i_to, "a.jpg").isFile() && new File(i_album, "a.jpg").isFile(), "copied");
        assertEquals(200, post(i_doc + "?action=rename-item&name=b2.jpg&play_url=" + encode(i_url + "b.jpg"), m_sid, "").statusCode());
        assertTrue(new File(i_album, "b2.jpg").isFile() && !new File(i_album, "b.jpg").exists(), "renamed");
        assertEquals(200, post(i_doc + "?action=move-item" + i_to_param, m_sid, "play_url=" + encode(i_url + "b2.jpg")).statusCode());
        assertTrue(new File(i_to, "b2.jpg").isFile() && !new File(i_album, "b2.jpg").exists(), "moved");
        assertEquals(200, delete(i_doc + "?action=delete-item&recycle=false", m_sid, "play_url=" + encode(i_url + "c.jpg")).statusCode());
        assertTrue(!new File(i_album, "c.jpg").exists(), "deleted");

        assertEquals(200, post(i_doc + "?action=create-folder&name=" + encode("Files Sub"), m_sid, "").statusCode());
        assertTrue(new File(i_album, "Files Sub").isDirectory());
        assertNotNull(id(poll(m_lib + "pictures.medias/?format=json", p_body -> id(p_body, "Files Sub") != null), "Files Sub"));
        String i_contents = get(i_doc + "?action=contents", m_sid).body();
        assertTrue(i_contents.contains("\"images\":[{\"uri\":\"a.jpg\",\"name\":\"a.jpg\"") && !i_contents.contains("b.jpg") && !i_contents.contains("c.jpg"), i_contents);
    }

    @Test
    void copiesReimportsAndRenamesTheFolderOfADocument() throws Exception {
        File i_folder = new File(folder("document-files"), "Files Album");
        i_folder.mkdirs();
        File i_song = song(i_folder, "track.mp3", "Files Track", "Files Album");
        String i_doc = add(i_song, "music.medias", "Files Track");
        File i_to = folder("document-files-to");

        assertEquals(200, get(i_doc + "?action=copy&to=" + encode(i_to.getAbsolutePath()), m_sid).statusCode());
        assertEquals(Files.size(i_song.toPath()), Files.size(new File(i_to, i_song.getName()).toPath()));

        song(i_folder, i_song.getName(), "Files Track Again", "Files Album");
        assertTrue(get(i_doc + "?action=reimport", m_sid).body().contains("\"statusid\""));
        String i_list = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Files Track Again") != null);
        assertNotNull(id(i_list, "Files Track Again"), "the file is read again");

        File i_renamed = new File(i_folder.getParentFile(), "Files Album Renamed/" + i_song.getName());
        assertTrue(get(m_lib + "music.medias/" + id(i_list, "Files Track Again") + "?action=rename-parent-folder&name=" + encode("Files Album Renamed"), m_sid)
                .body().contains("\"statusid\""));
        String i_file = "";
        for (int i = 0; i < 100 && !i_file.contains(i_renamed.getAbsolutePath()); i++) {
            Thread.sleep(200);
            i_file = get(m_lib + "music.medias/" + id(get(m_lib + "music.medias/?format=json", m_sid).body(), "Files Track Again") + "?action=get-file", m_sid).body();
        }
        assertEquals("while(1);{\"file\":\"" + i_renamed.getAbsolutePath() + "\"}", i_file);
        assertTrue(!i_folder.exists());
    }

    @Test
    void refusesFileActionsAgainstTheirRules() throws Exception {
        File i_album = new File(folder("file-rules"), "Rules Trip");
        new File(i_album, "Rules Sub").mkdirs();
        File i_picture = picture(i_album, "p.jpg");
        String i_doc = add(i_album.getParentFile(), "pictures.medias", "Rules Trip");
        String i_item = "play_url=" + encode(baseURL(i_doc) + "p.jpg");

        assertEquals(405, post(i_doc + "?action=delete-item", m_sid, i_item).statusCode(), "delete-item wants DELETE");
        post(i_doc + "?action=rename-item&name=" + encode("../p.jpg") + "&" + i_item, m_sid, "");
        assertTrue(!new File(i_album.getParentFile(), "p.jpg").exists(), "a name does not leave the folder");
        assertEquals(409, post(i_doc + "?action=create-folder&name=" + encode("Rules Sub"), m_sid, "").statusCode(), "the folder exists");
        assertEquals(403, delete(i_doc + "?action=delete-item&recycle=false", plainUser("files-user"), i_item).statusCode(), "not an admin");
        assertTrue(i_picture.isFile());
    }

    /** A DELETE of the form p_form. */
    private static HttpResponse<String> delete(String p_path, String p_sid, String p_form) throws Exception {
        return send(request(p_path, p_sid).header("Content-Type", "application/x-www-form-urlencoded")
                .method("DELETE", HttpRequest.BodyPublishers.ofString(p_form)));
    }

    /** The URL that the files of the picture folder p_doc are served under ("contents"). */
    private static String baseURL(String p_doc) throws Exception {
        String i_contents = get(p_doc + "?action=contents", m_sid).body();
        Matcher i_matcher = Pattern.compile("\"baseurl\":\"([^\"]*)\"").matcher(i_contents);
        assertTrue(i_matcher.find(), i_contents);
        return i_matcher.group(1);
    }

    // ------------------------------------------------------------------------------------------
    // 12. Access
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 13. Play counts
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 14. Playlists
    // ------------------------------------------------------------------------------------------

    @Test
    void makesEditsAndSavesAPlaylist() throws Exception {
        File i_media = folder("playlist");
        File i_one = song(i_media, "one.mp3", "Playlist One", "Playlist Album");
        song(i_media, "two.mp3", "Playlist Two", "Playlist Album");
        File i_video = video(i_media, "playlist-clip.mp4", 1);
        String i_clip = add(i_media, "movies.medias", "playlist-clip");
        String i_songs = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Playlist One") != null && id(p_body, "Playlist Two") != null);
        String i_album = m_lib + "music.albums/" + id(poll(m_lib + "music.albums/?format=json", p_body -> id(p_body, "Playlist Album") != null), "Playlist Album");

        assertEquals(200, get(m_lib + "library/?action=create-playlist&name=" + encode("Test Mix"), m_sid).statusCode());
        String i_pid = id(get(m_lib + "playlists.medias/?format=json", m_sid).body(), "Test Mix");
        String i_list = m_lib + "playlists.medias/" + i_pid;
        assertEquals(200, get(i_clip + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, m_sid).statusCode());
        assertEquals(200, get(i_album + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, m_sid).statusCode());

        // the playlist files of a group, of a document and of the playlist
        String i_album_m3u = get(i_album + "?action=save-as-playlist-file", m_sid).body();
        assertEquals(2, i_album_m3u.split("\r\n").length, i_album_m3u);
        HttpResponse<String> i_one_m3u = get(m_lib + "music.medias/" + id(i_songs, "Playlist One") + "?action=save-as-playlist-file", m_sid);
        assertEquals(i_one.getAbsolutePath() + "\r\n", i_one_m3u.body());
        assertEquals("inline; filename=\"one.mp3.m3u\"", i_one_m3u.headers().firstValue("Content-Disposition").orElse(""));
        String i_clip_m3u = i_video.getAbsolutePath() + "\r\n";
        assertEquals(i_clip_m3u + i_album_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());

        assertEquals(200, get(i_list + "?action=set-position&old=0&new=2", m_sid).statusCode());
        assertEquals(i_album_m3u + i_clip_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());

        assertEquals("Test Mix Renamed", get(i_list + "?action=rename&name=" + encode("Test Mix Renamed"), m_sid).body());
        assertEquals(i_pid, id(get(m_lib + "playlists.medias/?format=json", m_sid).body(), "Test Mix Renamed"));

        assertEquals(200, delete(i_clip + "?action=remove-from-playlist&wait=true&playlist-id=" + i_pid, m_sid, "").statusCode());
        assertEquals(i_album_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());
        assertTrue(get(i_clip + "?action=get-file", m_sid).body().contains(i_video.getName()), "the video stays in the library");
    }

    @Test
    void keepsAPlaylistToItsOwner() throws Exception {
        File i_song = song(folder("playlist-rules"), "owned.mp3", "Owned Song", "Owned Album");
        String i_doc = add(i_song, "music.medias", "Owned Song");
        String i_owner = plainUser("playlist-owner");
        String i_other = plainUser("playlist-other");
        String i_create = m_lib + "library/?action=create-playlist&name=";

        assertEquals(200, get(i_create + encode("Owned Mix"), i_owner).statusCode());
        assertEquals(409, get(i_create + encode("Owned Mix"), i_owner).statusCode(), "the same name twice");
        get(i_create + "Access", i_owner);
        String i_lists = get(m_lib + "playlists.medias/?format=json", i_owner).body();
        assertEquals(null, id(i_lists, "Access"), "a reserved name");
        String i_pid = id(i_lists, "Owned Mix");
        String i_list = m_lib + "playlists.medias/" + i_pid;

        assertEquals(403, get(i_doc + "?action=add-to-playlist&playlist-id=" + i_pid, i_other).statusCode());
        assertEquals(200, get(i_doc + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, i_owner).statusCode());
        assertEquals(405, get(i_doc + "?action=remove-from-playlist&playlist-id=" + i_pid, i_owner).statusCode(), "remove wants DELETE");
        assertEquals(403, delete(i_doc + "?action=remove-from-playlist&playlist-id=" + i_pid, i_other, "").statusCode());
        assertEquals(403, get(i_list + "?action=rename&name=Taken", i_other).statusCode());
        assertEquals(i_song.getAbsolutePath() + "\r\n", get(i_list + "?action=save-as-playlist-file", i_owner).body());
    }

    // ------------------------------------------------------------------------------------------
    // 15. Images
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 16. Play
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 17. Transcodings and conversions
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 18. Downloads
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 19. Threads
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 20. Scheduled jobs and the online services
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 21. DLNA
    // ------------------------------------------------------------------------------------------

    @Test
    void offersTheLibraryToDLNAClients() throws Exception {
        BrowseResult i_root = new pDirectoryService().browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 10, new SortCriterion[0]);
        assertEquals(1, i_root.getCountLong());
        assertTrue(i_root.getResult().contains("<dc:title>Media Library</dc:title>"), i_root.getResult());
    }
}
