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

    private static HttpResponse<String> delete(String p_path, String p_sid) throws Exception {
        return send(request(p_path, p_sid).DELETE());
    }

    /** Opens the library folder p_folder; returns "/rose/&lt;its id&gt;/". */
    private static String open(File p_folder) throws Exception {
        assertEquals(200, get("/server?open-library&path=" + encode(p_folder.getAbsolutePath()), m_sid).statusCode());
        for (pMediaLibrary i_library : pMediaLibraryHTTPViewer.getMediaLibraries()) {
            if (i_library.getFolderAbsolutePath().equals(p_folder.getAbsolutePath())) {
                return "/rose/" + i_library.getID() + "/";
            }
        }
        throw new AssertionError(p_folder + " is not open");
    }

    /** Makes the user p_name, no admin (the first users made are: two others are made first), and signs it in. */
    private static String signIn(String p_name) throws Exception {
        for (String i_name : new String[] { p_name + ".a", p_name + ".b", p_name }) {
            get("/server?create-user&name=" + i_name, m_sid);
        }
        return cookie(post("/login", null, "username=" + p_name + "&password="));
    }

    @Test
    void opensRenamesSetsAndClosesASecondLibrary() throws Exception {
        File i_folder = folder("library2");
        String i_lib = open(i_folder), i_id = i_lib.split("/")[2], i_path = "\"path\":\"" + i_folder.getAbsolutePath() + "\"";
        Pattern i_running = Pattern.compile("\"id\":\"" + i_id + "\",\"name\":\"Second [^}]*\"state\":\"RUNNING\"");
        assertTrue(get("/server?get-libraries", m_sid).body().contains("\"id\":\"" + i_id + "\",\"name\":\"Media Library\""));

        get(i_lib + "library/?action=rename&name=" + encode("Second Library"), m_sid);
        assertTrue(i_running.matcher(get("/server?get-libraries", m_sid).body()).find());
        post(i_lib + "library/?action=set-properties", m_sid, "library_artwork_height=345");
        assertTrue(get(i_lib + "library/?action=get-properties&contents=values", m_sid).body().contains("\"library_artwork_height\",345"));
        assertTrue(get(i_lib + "library/?action=get-recents", m_sid).body().contains(i_path));
        assertTrue(get(i_lib + "library/?action=get-status", m_sid).body()
                .contains("\"id\":\"" + i_id + "\",\"folder\":\"" + i_folder.getAbsolutePath() + "\""));

        String i_owner = signIn("libowner"), i_other = signIn("libother");
        post(i_lib + "library/?action=set-owners", m_sid, "owners=libowner&library_private=true");
        assertTrue(get(i_lib + "library/?action=get-owners", m_sid).body().contains("{\"private\":true,\"owners\":\"libowner\""));
        assertEquals(200, get(i_lib, i_owner).statusCode());
        assertEquals(403, get(i_lib, i_other).statusCode());

        assertEquals(200, get(i_lib + "library/?action=close", m_sid).statusCode());
        String i_libraries = get("/server?get-libraries", m_sid).body();
        assertTrue(!i_libraries.contains(i_id) && i_libraries.contains(i_path + ",\"type\":\"folder\",\"delete_url\""), i_libraries);
        assertEquals(i_lib, open(i_folder), "a closed library opens again");
        assertTrue(i_running.matcher(get("/server?get-libraries", m_sid).body()).find());
        assertEquals(200, get(i_lib + "library/?action=close", m_sid).statusCode());

        assertEquals(200, delete("/server?delete-openlibrary-recent=&folder=" + encode(i_folder.getAbsolutePath()), m_sid).statusCode());
        assertTrue(!get("/server?get-libraries", m_sid).body().contains(i_path));
    }

    @Test
    void refusesToCloseTheLastOpenLibrary() throws Exception {
        assertEquals(200, get(open(folder("library3")) + "library/?action=close", m_sid).statusCode());
        assertEquals(400, get(m_lib + "library/?action=close", m_sid).statusCode());
        assertTrue(get("/server?get-libraries", m_sid).body().contains(m_lib.split("/")[2]));
    }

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

    @Test
    void showsTheLibraryListAlbumAndDocumentPagesAndSearches() throws Exception {
        File i_media = folder("pages");
        song(i_media, "a.mp3", "Pagesong Alpha", "Pagealbum");
        song(i_media, "b.mp3", "Pagesong Beta", "Pagealbum");
        String i_song = add(i_media, "music.medias", "Pagesong Alpha");
        String i_album = add(i_media, "music.albums", "Pagealbum");
        String i_beta = id(poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Pagesong Beta") != null), "Pagesong Beta");

        assertTrue(get(m_lib, m_sid).body().contains("<a href=\"" + m_lib + "music.medias/\">Songs</a>"));
        String i_list = get(m_lib + "music.medias/", m_sid).body();
        assertTrue(i_list.contains("<a href=\"" + i_song + "\">Pagesong Alpha</a>"), i_list);
        String i_page = get(i_album, m_sid).body();
        assertTrue(i_page.contains("<h1>Pagealbum</h1>") && i_page.contains(">Pagesong Alpha</a>") && i_page.contains(">Pagesong Beta</a>"), i_page);
        i_page = get(i_song, m_sid).body();
        assertTrue(i_page.contains("<h1>Pagesong Alpha</h1>") && i_page.contains("<dd>Some Artist</dd>") && i_page.contains("<dd>Pagealbum</dd>"), i_page);

        String i_found = get(m_lib + "music.medias/search?text=" + encode("pagesong"), m_sid).body();
        assertTrue(id(i_found, "Pagesong Alpha") != null && i_beta.equals(id(i_found, "Pagesong Beta")), i_found);
        i_found = get(m_lib + "music.medias/search?text=" + encode("pagesong beta"), m_sid).body();
        assertTrue(id(i_found, "Pagesong Beta") != null && id(i_found, "Pagesong Alpha") == null, i_found);
        assertEquals(1, get(m_lib + "music.medias/search?max=1&text=pagesong", m_sid).body().split("\"lid\":").length - 1);
    }

    // ------------------------------------------------------------------------------------------
    // 10. Metadata
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 11. Document files
    // ------------------------------------------------------------------------------------------

    // ------------------------------------------------------------------------------------------
    // 12. Access
    // ------------------------------------------------------------------------------------------

    @Test
    void aDeniedUserNoLongerSeesTheDocument() throws Exception {
        File i_media = folder("access");
        song(i_media, "a.mp3", "Accesssong", "Accessalbum");
        String i_song = add(i_media, "music.medias", "Accesssong");
        String i_user = signIn("accessuser");
        assertEquals(200, get(i_song, i_user).statusCode());
        assertTrue(id(get(m_lib + "music.medias/?format=json", i_user).body(), "Accesssong") != null);

        assertEquals(200, get(i_song + "?action=set-access&deny=accessuser", m_sid).statusCode());
        assertTrue(get(i_song + "?action=get-access", m_sid).body().contains("\"deny\":[\"accessuser\"]"));
        assertEquals(403, get(i_song, i_user).statusCode());
        assertEquals(null, id(get(m_lib + "music.medias/?format=json", i_user).body(), "Accesssong"));
        assertEquals(null, id(get(m_lib + "music.medias/search?text=accesssong", i_user).body(), "Accesssong"));
        assertEquals(403, get(i_song + "?action=set-access", i_user).statusCode(), "a user lifts no denial");

        get(i_song + "?action=set-access", m_sid);
        assertEquals(200, get(i_song, i_user).statusCode());
    }

    // ------------------------------------------------------------------------------------------
    // 13. Play counts
    // ------------------------------------------------------------------------------------------

    @Test
    void countsPlaysAndResetsThem() throws Exception {
        File i_media = folder("plays");
        song(i_media, "a.mp3", "Playsong", "Playalbum");
        String i_song = add(i_media, "music.medias", "Playsong");
        post(i_song + "?action=incr-play", m_sid, "");
        post(i_song + "?action=incr-play", m_sid, "");
        assertEquals(405, get(i_song + "?action=incr-play", m_sid).statusCode());
        post(i_song + "?action=play-update&time=1500.5", m_sid, "");
        String i_play = get(i_song + "?action=play&format=json", m_sid).body();
        assertTrue(i_play.contains("\"play_count\":2,\"play_time\":1500,\"play_date\":"), i_play);
        assertTrue(get(i_song + "?action=get-metadata", m_sid).body().contains("\"metadata_played_count\":\"admin:2\""));

        post(i_song + "?action=reset-play", m_sid, "");
        i_play = get(i_song + "?action=play&format=json", m_sid).body();
        assertTrue(!i_play.contains("\"play_count\"") && !i_play.contains("\"play_date\""), i_play);
    }

    // ------------------------------------------------------------------------------------------
    // 14. Playlists
    // ------------------------------------------------------------------------------------------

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
