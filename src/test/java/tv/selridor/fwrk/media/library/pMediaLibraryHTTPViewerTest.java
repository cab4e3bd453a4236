/*
 * Starts the media library server once for the whole class, then exercises its HTTP interface the
 * way a browser or player would, asserting on status codes, headers and fragments of the returned
 * JSON or HTML. The @BeforeAll method points the conf, local and temp folders at a fresh temporary
 * folder, picks a free port, calls main with a library folder, and keeps two shared values: the
 * admin session that a cookie-less GET of /server opens for this machine, and the first library's
 * URL prefix. Requests go through request/send, which attach the session both as the SID cookie
 * and as the x-csrf-token header. add asks the library to add a file and then uses poll and id to
 * re-read a JSON list until the named object appears. The server, its users and its libraries stay
 * up across all tests, so each test uses its own folder, titles and user names and undoes the
 * settings it changes. Media files are generated by running ffmpeg, which must be on the path.
 */
package tv.selridor.fwrk.media.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

import tv.selridor.fwrk.media.dlna.pDirectoryService;
import tv.selridor.stubs.pProviderServiceStub;

/**
 * Starts the program as its users do (main with a library folder) on a free port, with its
 * folders in a temporary folder, and runs its jobs over HTTP, signed in from this machine (as the
 * admin) or on /login as a user that a test made. Each test makes its own media files.
 */
public class pMediaLibraryHTTPViewerTest {
    /**
     * Temporary root holding the conf, local and temp folders, the library folder and a media
     * folder in which folder() gives each test its own subfolder.
     */
    static File m_root;

    /**
     * The library folder given to main; tests look inside it for config.cfg,
     * data/playlists-medias.mlb and artwork/.
     */
    private static File m_library;

    /**
     * Port found free by binding a socket at setup; the server is told to listen on it through a
     * system property.
     */
    private static int m_port;

    /** The admin's session, that of this machine. */
    static String m_sid;

    /** "/rose/&lt;library id&gt;/". */
    static String m_lib;

    /**
     * One client shared by every helper. newHttpClient() sets no cookie handler and does not
     * follow redirects, so the session travels only in the headers that request() adds, and tests
     * see the 303 and 307 answers themselves.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Setup order matters: the folder properties and the port must be set before main runs, and
     * the admin session and library prefix can only be read once the server is up.
     */
    @BeforeAll
    static void start() throws Exception {
        m_root = Files.createTempDirectory("viewer-test").toFile();
        // These properties are set before main so that the server keeps its settings, local data
        // and temporary files under m_root instead of in the user's folders.
        System.setProperty("tv.selridor.conf.folder", new File(m_root, "conf").getPath());
        System.setProperty("tv.selridor.local.folder", new File(m_root, "local").getPath());
        System.setProperty("tv.selridor.temp.folder", new File(m_root, "temp").getPath());
        // Binding port 0 lets the operating system choose a free port; the try-with-resources
        // closes the socket right after, so the server can bind the same port.
        try (ServerSocket i_socket = new ServerSocket(0)) {
            m_port = i_socket.getLocalPort();
        }
        // The property key is used exactly as written; startsAndLetsThisMachineInAsAdmin checks
        // that getPort reports this value.
        System.setProperty("server.(*).port", Integer.toString(m_port));
        m_library = new File(m_root, "library");

        // The library folder does not exist yet; the first test expects main to create it with its
        // config.cfg.
        pMediaLibraryHTTPViewer.main(new String[] { m_library.getAbsolutePath() });
        // A GET of /server without a session, coming from this machine, is answered with a new SID
        // cookie; that session is the admin's and is used by every admin call.
        m_sid = cookie(get("/server", null));
        // Prefix of the first open library, e.g. "/rose/<id>/"; the trailing slash lets tests
        // append "library/?action=..." or "music.medias/?format=json" directly.
        m_lib = "/rose/" + pMediaLibraryHTTPViewer.getMediaLibraries().get(0).getID() + "/";
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    static HttpResponse<String> get(String p_path, String p_sid) throws Exception {
        // Sends a GET with the given session, or with no cookie and no token when p_sid is null.
        return send(request(p_path, p_sid).GET());
    }

    /** A POST of the form p_form ("name=value&..."; values already URL-encoded). */
    static HttpResponse<String> post(String p_path, String p_sid, String p_form) throws Exception {
        // The form body is sent exactly as given, so callers must URL-encode the values themselves
        // (several tests write "+" for spaces).
        return send(request(p_path, p_sid).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(p_form)));
    }

    /**
     * Builds a request to p_path on this server; p_path must start with "/" and may carry a query
     * string.
     */
    private static HttpRequest.Builder request(String p_path, String p_sid) {
        // The absolute URL is built from the port chosen at setup; tests that receive absolute
        // URLs (redirect locations, resource URLs) pass only their path part here.
        HttpRequest.Builder i_request = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + p_path));
        if (p_sid != null) {
            // The same session id goes out as cookie and as x-csrf-token;
            // refusesAChangeWithoutTheCsrfToken shows that a changing request carrying only the
            // cookie is answered 403.
            i_request.header("Cookie", "SID=" + p_sid).header("x-csrf-token", p_sid);
        }
        return i_request;
    }

    private static HttpResponse<String> send(HttpRequest.Builder p_request) throws Exception {
        // Reads the body as a string; binary content goes through bytesOf instead.
        return CLIENT.send(p_request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The session cookie that p_response sets. */
    static String cookie(HttpResponse<String> p_response) {
        // A missing Set-Cookie header becomes "" so that the next assertion fails with a readable
        // message rather than an exception from Optional.
        String i_cookie = p_response.headers().firstValue("Set-Cookie").orElse("");
        assertTrue(i_cookie.startsWith("SID="), i_cookie);
        // Takes the text between "SID=" and the first ';', e.g. "SID=abc123; Path=/" gives
        // "abc123".
        return i_cookie.substring(4, i_cookie.indexOf(';'));
    }

    static String encode(String p_value) {
        // URLEncoder turns a space into '+', which the server's query and form decoding is
        // expected to read back as a space.
        return URLEncoder.encode(p_value, StandardCharsets.UTF_8);
    }

    /** GETs p_path (as the admin) until its body passes p_test, for at most 20 s; returns the body. */
    static String poll(String p_path, Predicate<String> p_test) throws Exception {
        // Starts from "" so that the returned body is defined even before the first answer.
        String i_body = "";
        // 100 tries with a 200 ms pause give the 20 s limit stated above.
        for (int i = 0; i < 100; i++) {
            i_body = get(p_path, m_sid).body();
            if (p_test.test(i_body)) {
                return i_body;
            }
            Thread.sleep(200);
        }
        // After the last try the last body is returned even though it failed p_test, so the
        // caller's assertion can print it.
        return i_body;
    }

    /** The id of the object named p_name in the JSON of a list of the library (null: none). */
    static String id(String p_list_json, String p_name) {
        // Matches an object that starts with the members id, lid, library_id and name in that
        // order and takes the id; the quoted name must be followed by a closing quote, so
        // "Pagesong Alpha" does not match "Pagesong Alpha 2". Pattern.quote keeps regex characters
        // in titles literal.
        Matcher i_matcher = Pattern.compile("\\{\"id\":\"([^\"]*)\",\"lid\":\"[^\"]*\",\"library_id\":\"[^\"]*\",\"name\":\""
                + Pattern.quote(p_name) + "\"").matcher(p_list_json);
        // Only the first matching object is used; with two objects of the same name, the earlier
        // one in the list wins.
        return i_matcher.find() ? i_matcher.group(1) : null;
    }

    /** Adds p_path to the library and waits until the list p_list holds p_name; returns its URL. */
    static String add(File p_path, String p_list, String p_name) throws Exception {
        // add-file answers at once with a "statusid", meaning the file is read by a background
        // task; the list is polled next for the result.
        assertTrue(get(m_lib + "library/?action=add-file&path=" + encode(p_path.getAbsolutePath()), m_sid).body().contains("\"statusid\""));
        // poll repeats the request until id finds p_name, then id runs again on the returned body,
        // which is still null if the 20 s ran out.
        String i_id = id(poll(m_lib + p_list + "/?format=json", p_body -> id(p_body, p_name) != null), p_name);
        assertNotNull(i_id, p_name + " in " + p_list);
        // The document URL is the list path plus the object's id, e.g.
        // "/rose/<lib>/music.medias/<id>".
        return m_lib + p_list + "/" + i_id;
    }

    /** A new folder of media files for one test. */
    static File folder(String p_name) {
        // Every test passes a different name, so files made by one test do not end up in the
        // folder another test adds to the library.
        File i_folder = new File(m_root, "media/" + p_name);
        // mkdirs is a no-op when the folder exists, so folder("x") can be called more than once
        // for the same x.
        i_folder.mkdirs();
        return i_folder;
    }

    /**
     * Runs ffmpeg with the given arguments and fails the test if it exits with anything but 0.
     */
    static void ffmpeg(String... p_args) throws Exception {
        // -y overwrites an existing output file without asking, which
        // copiesReimportsAndRenamesTheFolderOfADocument needs when it rewrites a song in place;
        // -loglevel error keeps the output to real errors.
        ArrayList<String> i_command = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        i_command.addAll(Arrays.asList(p_args));
        // inheritIO lets ffmpeg's messages appear in the test output, and waitFor blocks until the
        // file is fully written.
        assertEquals(0, new ProcessBuilder(i_command).inheritIO().start().waitFor());
    }

    /** A one-second song with tags. */
    static File song(File p_folder, String p_name, String p_title, String p_album) throws Exception {
        File i_file = new File(p_folder, p_name);
        // A one-second sine tone from the lavfi source; the artist is always "Some Artist" and the
        // genre "Rock", which later tests rely on (song page, artist list, DLNA album title "Some
        // Artist - Dlna Album"). The container comes from the file extension.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-metadata", "title=" + p_title, "-metadata", "artist=Some Artist",
                "-metadata", "album=" + p_album, "-metadata", "genre=Rock", i_file.getPath());
        return i_file;
    }

    /** A video of p_seconds seconds with sound. */
    static File video(File p_folder, String p_name, int p_seconds) throws Exception {
        File i_file = new File(p_folder, p_name);
        // Two lavfi inputs, a test picture and a sine tone of the same length; yuv420p keeps the
        // video playable by common players and -shortest ends the file with the shorter stream.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=" + p_seconds + ":size=320x240:rate=25", "-f", "lavfi", "-i",
                "sine=duration=" + p_seconds, "-pix_fmt", "yuv420p", "-shortest", i_file.getPath());
        return i_file;
    }

    /** A JPEG picture. */
    static File picture(File p_folder, String p_name) throws Exception {
        File i_file = new File(p_folder, p_name);
        // A single frame of the test picture, written as a JPEG because of the file extension.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", i_file.getPath());
        return i_file;
    }

    // ------------------------------------------------------------------------------------------
    // Start and sign-in from this machine
    // ------------------------------------------------------------------------------------------

    @Test
    void startsAndLetsThisMachineInAsAdmin() throws Exception {
        // The server must listen on the port taken from the property set in setup.
        assertEquals(m_port, pMediaLibraryHTTPViewer.getPort());
        // Starting main on a folder that did not exist creates a library there.
        assertTrue(new File(m_library, "config.cfg").isFile(), "the library is created in its folder");

        // Without a session /login answers its sign-in form, recognised by its form action.
        HttpResponse<String> i_login = get("/login", null);
        assertEquals(200, i_login.statusCode());
        assertTrue(i_login.body().contains("action=\"/login\""), i_login.body());

        // A GET of /server without a cookie from this machine is let in; the next request reuses
        // the cookie it sets.
        HttpResponse<String> i_server = get("/server", null);
        assertEquals(200, i_server.statusCode());
        assertTrue(i_server.body().contains("Media Library"), i_server.body());

        HttpResponse<String> i_libraries = get("/server?get-libraries", cookie(i_server));
        assertEquals(200, i_libraries.statusCode());
        // The library opened by main is reported as running.
        assertTrue(i_libraries.body().contains("\"state\":\"RUNNING\""), i_libraries.body());
    }

    // ------------------------------------------------------------------------------------------
    // Sign-in with /login, sessions
    // ------------------------------------------------------------------------------------------

    @Test
    void signsInOnLoginAndListsAndDeletesSessions() throws Exception {
        // New users start with an empty password, which the following sign-ins use.
        assertEquals(200, get("/server?create-user&name=login-user", m_sid).statusCode());

        // A wrong password is answered with the form again and no cookie.
        HttpResponse<String> i_refused = post("/login", null, "username=login-user&password=wrong");
        assertTrue(i_refused.headers().firstValue("Set-Cookie").isEmpty(), "a wrong password opens no session");
        assertTrue(i_refused.body().contains("action=\"/login\""), i_refused.body());
        // The admin account cannot be entered with an empty password, unlike the new user.
        assertTrue(post("/login", null, "username=admin&password=").headers().firstValue("Set-Cookie").isEmpty(), "the admin has a password");

        HttpResponse<String> i_login = post("/login", null, "username=login-user&password=");
        // A successful sign-in is answered 303 with a new session cookie.
        assertEquals(303, i_login.statusCode());
        String i_sid = cookie(i_login);
        // get-user with id=null returns the signed-in user's own values as a flat array of name
        // and value pairs.
        assertTrue(get("/server?get-user&id=null", i_sid).body().contains("[\"name\",\"login-user\","));

        String i_id = session("login-user");
        assertNotNull(i_id, "the session is listed");
        // delete-session refuses GET with 405; only the DELETE on the next line removes the
        // session.
        assertEquals(405, get("/server?delete-session&id=" + i_id, m_sid).statusCode());
        assertEquals(200, delete("/server?delete-session&id=" + i_id, m_sid).statusCode());
        assertEquals(null, session("login-user"), "the session is deleted");

        // Signs in again to get a fresh session, then logs it out.
        HttpResponse<String> i_logout = get("/logout", cookie(post("/login", null, "username=login-user&password=")));
        assertEquals(303, i_logout.statusCode());
        // Logout answers a Set-Cookie with an empty SID, which drops the cookie in a browser.
        assertTrue(i_logout.headers().firstValue("Set-Cookie").orElse("").startsWith("SID=;"), "the cookie is dropped");
        assertEquals(null, session("login-user"), "the session is closed");

        // The form body carries a raw space; login on the next line must accept "a secret" as the
        // password.
        assertEquals(200, post("/user-update?user=login-user", m_sid, "password=a secret").statusCode());
        assertEquals(303, post("/login", null, "username=login-user&password=a secret").statusCode());
        // Hex SHA-256 of the password; the user settings file must not contain it.
        String i_sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("a secret".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Files.readString(new File(m_root, "conf/tv.selridor.fwrk.media.library.pRegisteredUserManager.cfg").toPath()).contains(i_sha256),
                "the password is not kept as its plain SHA-256 hash");
    }

    @Test
    void refusesAChangeWithoutTheCsrfToken() throws Exception {
        // Target folder of a create-folder that is expected to be refused.
        File i_folder = new File(folder("csrf"), "made");
        // Built without request() on purpose: the Cookie header is sent but x-csrf-token is not.
        HttpRequest.Builder i_get = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + "/server?create-folder&path="
                + encode(i_folder.getAbsolutePath()))).header("Cookie", "SID=" + m_sid);
        assertEquals(403, send(i_get.GET()).statusCode());
        // A refused request must not have created the folder.
        assertTrue(!i_folder.exists());

        // The same check for a POST: cookie without token, so the proxy setting must not be saved.
        HttpRequest.Builder i_post = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + "/server?set-properties"))
                .header("Cookie", "SID=" + m_sid).header("Content-Type", "application/x-www-form-urlencoded");
        assertEquals(403, send(i_post.POST(HttpRequest.BodyPublishers.ofString("http_proxy_host=csrf.invalid"))).statusCode());
        // The refused value must not appear among the stored settings.
        assertTrue(!get("/server?get-properties&contents=values", m_sid).body().contains("csrf.invalid"));
    }

    /** The id of the session of the user p_name that /server?get-sessions lists (null: none). */
    private static String session(String p_name) throws Exception {
        // Expects each listed session to have id directly followed by name; the first session of
        // p_name is taken.
        Matcher i_matcher = Pattern.compile("\"id\":\"([^\"]*)\",\"name\":\"" + Pattern.quote(p_name) + "\"")
                .matcher(get("/server?get-sessions", m_sid).body());
        return i_matcher.find() ? i_matcher.group(1) : null;
    }

    /**
     * A DELETE without a body; the overload further down sends a form body.
     */
    private static HttpResponse<String> delete(String p_path, String p_sid) throws Exception {
        return send(request(p_path, p_sid).DELETE());
    }

    // ------------------------------------------------------------------------------------------
    // Users
    // ------------------------------------------------------------------------------------------

    @Test
    void createsListsLocksAndEnablesUsers() throws Exception {
        // fullname is URL-encoded because of its space.
        assertEquals(200, get("/server?create-user&name=users-a&fullname=" + encode("User A"), m_sid).statusCode());
        // A second user with the same name is answered 409 Conflict.
        assertEquals(409, get("/server?create-user&name=users-a", m_sid).statusCode());
        // The users list shows name, fullname and visible in that order; a new user is visible.
        assertTrue(get("/server?get-users", m_sid).body().contains("{\"name\":\"users-a\",\"fullname\":\"User A\",\"visible\":true,"));
        // A single user is answered as name and value pairs, unlike the objects of get-users.
        assertTrue(get("/server?get-user&id=users-a", m_sid).body().contains("[\"name\",\"users-a\",\"fullname\",\"User A\","));

        // Locking a user shows up in get-user as "visible" turning to the text "false".
        assertEquals(200, get("/server?lock-user&id=users-a&set=true", m_sid).statusCode());
        assertTrue(get("/server?get-user&id=users-a", m_sid).body().contains("\"visible\",\"false\""));
        assertEquals(200, get("/server?lock-user&id=users-a&set=false", m_sid).statusCode());

        // A disabled user gets no session cookie at sign-in; enabling again lets the same sign-in
        // through with 303.
        assertEquals(200, get("/server?enable-user&id=users-a&set=false", m_sid).statusCode());
        assertTrue(post("/login", null, "username=users-a&password=").headers().firstValue("Set-Cookie").isEmpty(), "disabled");
        assertEquals(200, get("/server?enable-user&id=users-a&set=true", m_sid).statusCode());
        assertEquals(303, post("/login", null, "username=users-a&password=").statusCode());
    }

    /**
     * Checks that locking ends existing sessions as well as refusing new sign-ins.
     */
    @Test
    void keepsALockedUserOut() throws Exception {
        assertEquals(200, get("/server?create-user&name=locked-user", m_sid).statusCode());
        // The user signs in before being locked, so a live session exists to be ended.
        String i_sid = cookie(post("/login", null, "username=locked-user&password="));
        assertEquals(200, get("/server?lock-user&id=locked-user&set=true", m_sid).statusCode());

        HttpResponse<String> i_refused = post("/login", null, "username=locked-user&password=");
        assertTrue(i_refused.headers().firstValue("Set-Cookie").isEmpty(), "a locked user opens no session");
        // The refusal page explains that the user may not sign in.
        assertTrue(i_refused.body().contains("may not sign in"), i_refused.body());

        get("/user", i_sid);
        // The GET of /user with the old session just before this line is what makes the server
        // drop it; the session list no longer holds it.
        assertEquals(null, session("locked-user"), "the session of a locked user ends at its next request");

        assertEquals(200, get("/server?lock-user&id=locked-user&set=false", m_sid).statusCode());
        // Unlocking restores normal sign-in.
        assertEquals(303, post("/login", null, "username=locked-user&password=").statusCode());
    }

    /**
     * Checks that a signed-in user who is not an admin cannot use admin actions and that the
     * refused action changed nothing.
     */
    @Test
    void refusesAdminActionsToANonAdmin() throws Exception {
        // Two users are made first so that plain-user, the third, is not among the first users
        // made, which become admins.
        for (String i_name : new String[] { "plain-user-1", "plain-user-2", "plain-user" }) {
            assertEquals(200, get("/server?create-user&name=" + i_name, m_sid).statusCode());
        }
        assertTrue(get("/server?get-users", m_sid).body().contains("{\"name\":\"plain-user\",\"fullname\":\"plain-user\",\"visible\":true,\"icon\""),
                "only the first users become admins");
        String i_sid = cookie(post("/login", null, "username=plain-user&password="));
        // A non-admin may still read its own values.
        assertTrue(get("/server?get-user&id=null", i_sid).body().contains("[\"name\",\"plain-user\","), "the user's own values");

        File i_folder = new File(folder("non-admin"), "made");
        // An admin-only action is refused with 403 and leaves no folder behind.
        assertEquals(403, get("/server?create-folder&path=" + encode(i_folder.getAbsolutePath()), i_sid).statusCode());
        assertTrue(!i_folder.exists());
        assertEquals(403, get("/server?get-sessions", i_sid).statusCode());
        assertEquals(403, get("/server?lock-user&id=plain-user-1&set=true", i_sid).statusCode());
        // The refused lock must not have changed plain-user-1, read back with the admin session.
        assertTrue(get("/server?get-user&id=plain-user-1", m_sid).body().contains("\"visible\",\"true\""));
    }

    // ------------------------------------------------------------------------------------------
    // The licence gate
    // ------------------------------------------------------------------------------------------

    @Test
    void showsThePurchaseViewWithoutALicence() throws Exception {
        // Text of the purchase view shown on /user and /device when no licence is present.
        String i_purchase = "This media library needs a licence.";
        assertTrue(get("/user", m_sid).body().contains(i_purchase));
        assertTrue(get("/device", m_sid).body().contains(i_purchase));

        // Refreshing the licence succeeds as a request but, with no ticket, the purchase view
        // stays.
        assertEquals(200, get("/server?refresh-license", m_sid).statusCode());
        assertTrue(get("/user", m_sid).body().contains(i_purchase), "no ticket, no licence");
    }

    // ------------------------------------------------------------------------------------------
    // Server settings and state
    // ------------------------------------------------------------------------------------------

    @Test
    void setsAndReadsServerSettingsAndState() throws Exception {
        // The settings are answered as name/value pairs; the current server name is captured so
        // the finally block can put it back.
        String i_values = get("/server?get-properties&contents=values", m_sid).body();
        Matcher i_name = Pattern.compile("\"name\",\"([^\"]*)\"").matcher(i_values);
        assertTrue(i_name.find(), i_values);
        // set-properties refuses GET with 405; changes must be posted.
        assertEquals(405, get("/server?set-properties&name=x", m_sid).statusCode());
        // try/finally puts the old name back even when an assertion fails, since the server is
        // shared by the other tests.
        try {
            assertEquals(200, post("/server?set-properties", m_sid, "name=" + encode("Settings Test")).statusCode());
            assertTrue(get("/server?get-properties&contents=values", m_sid).body().contains("\"name\",\"Settings Test\""));
            // The new value is written to the viewer's settings file under the key
            // "server.(*).name".
            assertTrue(Files.readString(new File(m_root, "conf/tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.cfg").toPath())
                    .contains("server.(*).name=Settings Test"), "saved in the settings file");
        } finally {
            post("/server?set-properties", m_sid, "name=" + encode(i_name.group(1)));
        }

        String i_status = get("/server?get-status", m_sid).body();
        // The status lists its plugins, the first with id "media".
        assertTrue(i_status.contains("\"plugins\":[{\"id\":\"media\""));
        String i_networks = get("/server?get-networks", m_sid).body();
        assertTrue(i_networks.contains("\"loopback\":true"));
        // both give the server's address as its address text
        Matcher i_address = Pattern.compile("\"nonssl_address\":\"[^\"]*\"").matcher(i_networks);
        // The nonssl_address member is copied whole from the networks answer and must appear
        // unchanged in the status answer.
        assertTrue(i_address.find() && i_status.contains(i_address.group()), i_status);
        assertTrue(get("/server?langs", m_sid).body().contains("\"en\""));
        // reclaim-memory and clear-cache only have to succeed; reclaim-memory also leaves the
        // trace checked below.
        assertEquals(200, get("/server?reclaim-memory", m_sid).statusCode());
        assertEquals(200, get("/server?clear-cache", m_sid).statusCode());

        // The log file of this run must hold the config folder set in setup and the trace of the
        // reclaim-memory request above.
        String i_log = get("/server?get-logfile", m_sid).body();
        assertTrue(i_log.contains("Config Folder: " + new File(m_root, "conf").getAbsolutePath()), "the trace of this run");
        assertTrue(i_log.contains("Server (admin): Reclaiming memory... Done."), "the trace of the request before");
    }

    // ------------------------------------------------------------------------------------------
    // Server files
    // ------------------------------------------------------------------------------------------

    @Test
    void createsRenamesAndDeletesServerFiles() throws Exception {
        File i_folder = folder("server-files");
        File i_made = new File(i_folder, "made");
        // The path is absolute and URL-encoded; the folder must exist afterwards.
        assertEquals(200, get("/server?create-folder&path=" + encode(i_made.getAbsolutePath()), m_sid).statusCode());
        assertTrue(i_made.isDirectory());
        // Creating an existing folder is answered 409.
        assertEquals(409, get("/server?create-folder&path=" + encode(i_made.getAbsolutePath()), m_sid).statusCode());

        File i_renamed = new File(i_folder, "renamed");
        // rename-file takes a new name, not a path, and keeps the file in its folder.
        assertEquals(200, get("/server?rename-file&path=" + encode(i_made.getAbsolutePath()) + "&name=renamed", m_sid).statusCode());
        assertTrue(i_renamed.isDirectory() && !i_made.exists());

        assertEquals(200, get("/server?delete-file&path=" + encode(i_renamed.getAbsolutePath()), m_sid).statusCode());
        assertTrue(!i_renamed.exists());
        // Deleting a path that no longer exists is answered 404.
        assertEquals(404, get("/server?delete-file&path=" + encode(i_renamed.getAbsolutePath()), m_sid).statusCode());
    }

    // ------------------------------------------------------------------------------------------
    // Libraries
    // ------------------------------------------------------------------------------------------

    /** Opens the library folder p_folder; returns "/rose/&lt;its id&gt;/". */
    private static String open(File p_folder) throws Exception {
        // Opens the folder as a library, then finds it among the open libraries by absolute path
        // to learn its id.
        assertEquals(200, get("/server?open-library&path=" + encode(p_folder.getAbsolutePath()), m_sid).statusCode());
        for (pMediaLibrary i_library : pMediaLibraryHTTPViewer.getMediaLibraries()) {
            if (i_library.getFolderAbsolutePath().equals(p_folder.getAbsolutePath())) {
                return "/rose/" + i_library.getID() + "/";
            }
        }
        // Reached when no open library has this folder, so the test fails with the folder in the
        // message.
        throw new AssertionError(p_folder + " is not open");
    }

    /** Makes the user p_name, no admin (the first users made are: two others are made first), and signs it in. */
    private static String signIn(String p_name) throws Exception {
        // Makes p_name.a and p_name.b before p_name so that p_name is not among the first users
        // made; the answers are not checked, so a user that already exists just gets 409. The user
        // signs in with the empty password of a new user.
        for (String i_name : new String[] { p_name + ".a", p_name + ".b", p_name }) {
            get("/server?create-user&name=" + i_name, m_sid);
        }
        return cookie(post("/login", null, "username=" + p_name + "&password="));
    }

    /** How many task threads the open libraries have. */
    private static long threads() {
        // Counts live threads named "Media Library" followed by digits; closing a library is
        // expected to lower this count.
        return Thread.getAllStackTraces().keySet().stream().filter(p_thread -> p_thread.getName().matches("Media Library \\d+")).count();
    }

    /**
     * Covers a second library from open to close: rename, settings, recents, status, owners and
     * privacy, close with its threads, reopen, and removal from the recents.
     */
    @Test
    void opensRenamesSetsAndClosesASecondLibrary() throws Exception {
        File i_folder = folder("library2");
        // split("/") of "/rose/<id>/" gives "", "rose", "<id>", so index 2 is the id; i_path is
        // the JSON text of the folder's path member.
        String i_lib = open(i_folder), i_id = i_lib.split("/")[2], i_path = "\"path\":\"" + i_folder.getAbsolutePath() + "\"";
        // Matches the library's own object: its id, a name starting with "Second" and, before the
        // object closes, the state RUNNING.
        Pattern i_running = Pattern.compile("\"id\":\"" + i_id + "\",\"name\":\"Second [^}]*\"state\":\"RUNNING\"");
        // A newly opened library is named "Media Library".
        assertTrue(get("/server?get-libraries", m_sid).body().contains("\"id\":\"" + i_id + "\",\"name\":\"Media Library\""));
        // A song is added with wait=true on the next line, so the library has run tasks and its
        // threads exist before they are counted.
        song(folder("library2-media"), "a.mp3", "Library2song", "Library2album");
        get(i_lib + "library/?action=add-file&wait=true&path=" + encode(folder("library2-media").getAbsolutePath()), m_sid);
        // Thread count while the library is open, compared after closing.
        long i_threads = threads();

        get(i_lib + "library/?action=rename&name=" + encode("Second Library"), m_sid);
        assertTrue(i_running.matcher(get("/server?get-libraries", m_sid).body()).find());
        // The posted value is read back as a number, not as text.
        post(i_lib + "library/?action=set-properties", m_sid, "library_artwork_height=345");
        assertTrue(get(i_lib + "library/?action=get-properties&contents=values", m_sid).body().contains("\"library_artwork_height\",345"));
        // The opened folder appears among the library's recent folders.
        assertTrue(get(i_lib + "library/?action=get-recents", m_sid).body().contains(i_path));
        assertTrue(get(i_lib + "library/?action=get-status", m_sid).body()
                .contains("\"id\":\"" + i_id + "\",\"folder\":\"" + i_folder.getAbsolutePath() + "\""));

        // Two separate non-admin users, one to be owner and one not.
        String i_owner = signIn("libowner"), i_other = signIn("libother");
        // A private library with an owner: the owner may open it, the other user is refused with
        // 403.
        post(i_lib + "library/?action=set-owners", m_sid, "owners=libowner&library_private=true");
        assertTrue(get(i_lib + "library/?action=get-owners", m_sid).body().contains("{\"private\":true,\"owners\":\"libowner\""));
        assertEquals(200, get(i_lib, i_owner).statusCode());
        assertEquals(403, get(i_lib, i_other).statusCode());

        // Closing the library must end its task threads; the loop waits up to 50 × 100 ms for the
        // count to drop below the earlier one.
        assertEquals(200, get(i_lib + "library/?action=close", m_sid).statusCode());
        for (int i = 0; i < 50 && threads() >= i_threads; i++) {
            Thread.sleep(100);
        }
        assertTrue(threads() < i_threads, "closing the library ends its task threads");
        String i_libraries = get("/server?get-libraries", m_sid).body();
        // A closed library is listed not by its id but as a recent folder with a delete_url.
        assertTrue(!i_libraries.contains(i_id) && i_libraries.contains(i_path + ",\"type\":\"folder\",\"delete_url\""), i_libraries);
        // Reopening the same folder gives the same id, so the same URL prefix.
        assertEquals(i_lib, open(i_folder), "a closed library opens again");
        assertTrue(i_running.matcher(get("/server?get-libraries", m_sid).body()).find());
        assertEquals(200, get(i_lib + "library/?action=close", m_sid).statusCode());

        // The recent entry is removed with a DELETE naming the folder; afterwards the path is gone
        // from the list.
        assertEquals(200, delete("/server?delete-openlibrary-recent=&folder=" + encode(i_folder.getAbsolutePath()), m_sid).statusCode());
        assertTrue(!get("/server?get-libraries", m_sid).body().contains(i_path));
    }

    /**
     * Adds a folder, a single file, a web page and a download through the library's add actions.
     */
    @Test
    void addsFoldersFilesPagesAndDownloads() throws Exception {
        File i_media = folder("add");
        video(i_media, "clip.mp4", 1);
        // A video with no title tag is listed under its file name without extension.
        assertNotNull(add(i_media, "movies.medias", "clip"));
        File i_song = song(folder("add-single"), "single.mp3", "Single", "Single Album");
        // A single file can be added, not only a folder.
        assertNotNull(add(i_song, "music.medias", "Single"));
        // a song without a year shows none
        assertTrue(get(m_lib + "music.medias/?format=json", m_sid).body().contains("\"title\":\"Single\",\"year\":\"\","));

        // a web page is filed as a movie under the title of the page
        String i_page = get("/login", null).body();
        // Title of the sign-in page as the list will show it: the HTML entity &#39; is turned back
        // into an apostrophe.
        String i_title = i_page.substring(i_page.indexOf("<title>") + 7, i_page.indexOf("</title>")).replace("&#39;", "'");
        // Adding this server's own /login page as a URL files it in the movies list under the page
        // title.
        assertTrue(get(m_lib + "library/?action=add-url&url=" + encode("http://localhost:" + m_port + "/login"), m_sid).statusCode() == 200);
        assertNotNull(id(poll(m_lib + "movies.medias/?format=json", p_body -> id(p_body, i_title) != null), i_title), i_title);

        // download-url fetches the address and answers its body, which must equal a direct GET of
        // /robots.txt.
        HttpResponse<String> i_download = get(m_lib + "library/?action=download-url&url=" + encode("http://localhost:" + m_port + "/robots.txt"), m_sid);
        assertEquals(200, i_download.statusCode());
        assertEquals(get("/robots.txt", null).body(), i_download.body());
    }

    @Test
    void listsTheErrorsOfAnAddUntilTheyAreDeleted() throws Exception {
        // A zero-byte .mp3 file makes the add fail and leave an error.
        File i_empty = new File(folder("add-broken"), "empty.mp3");
        assertTrue(i_empty.createNewFile());
        get(m_lib + "library/?action=add-file&path=" + encode(i_empty.getAbsolutePath()), m_sid);
        String i_path = i_empty.getAbsolutePath();
        // Waits until the errors list mentions the file's path.
        String i_errors = poll(m_lib + "library/?action=get-errors", p_body -> p_body.contains(i_path));
        // Takes the id of the error object whose text, before the object closes, reads "File is
        // empty:" followed by the path.
        Matcher i_error = Pattern.compile("\\{\"id\":\"([^\"]+)\"[^}]*File is empty: " + Pattern.quote(i_path)).matcher(i_errors);
        assertTrue(i_error.find(), i_errors);

        // Deleting the error removes it from the list; deleting it again is answered 404.
        assertEquals(200, get(m_lib + "library/?action=delete-error&id=" + i_error.group(1), m_sid).statusCode());
        assertTrue(!get(m_lib + "library/?action=get-errors", m_sid).body().contains(i_path));
        assertEquals(404, get(m_lib + "library/?action=delete-error&id=" + i_error.group(1), m_sid).statusCode());
    }


    // ------------------------------------------------------------------------------------------
    // Pages
    // ------------------------------------------------------------------------------------------

    @Test
    void showsTheLibraryListAlbumAndDocumentPagesAndSearches() throws Exception {
        // Two songs of one album, so the album page and searches have two entries to tell apart.
        File i_media = folder("pages");
        song(i_media, "a.mp3", "Pagesong Alpha", "Pagealbum");
        song(i_media, "b.mp3", "Pagesong Beta", "Pagealbum");
        String i_song = add(i_media, "music.medias", "Pagesong Alpha");
        String i_album = add(i_media, "music.albums", "Pagealbum");
        // The id of the second song, compared later with the one a search returns.
        String i_beta = id(poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Pagesong Beta") != null), "Pagesong Beta");

        // The library's start page links to its songs list.
        assertTrue(get(m_lib, m_sid).body().contains("<a href=\"" + m_lib + "music.medias/\">Songs</a>"));
        String i_list = get(m_lib + "music.medias/", m_sid).body();
        // The HTML list links each song to the URL that add returned.
        assertTrue(i_list.contains("<a href=\"" + i_song + "\">Pagesong Alpha</a>"), i_list);
        String i_page = get(i_album, m_sid).body();
        // The album page shows the album name as heading and both songs.
        assertTrue(i_page.contains("<h1>Pagealbum</h1>") && i_page.contains(">Pagesong Alpha</a>") && i_page.contains(">Pagesong Beta</a>"), i_page);
        i_page = get(i_song, m_sid).body();
        // The song page shows its title and, as dd entries, the artist and album from the tags.
        assertTrue(i_page.contains("<h1>Pagesong Alpha</h1>") && i_page.contains("<dd>Some Artist</dd>") && i_page.contains("<dd>Pagealbum</dd>"), i_page);

        // A lower-case search finds titles written with capitals; the Beta hit carries the same id
        // as in the list.
        String i_found = get(m_lib + "music.medias/search?text=" + encode("pagesong"), m_sid).body();
        assertTrue(id(i_found, "Pagesong Alpha") != null && i_beta.equals(id(i_found, "Pagesong Beta")), i_found);
        // Two words narrow the search to the one title that holds both.
        i_found = get(m_lib + "music.medias/search?text=" + encode("pagesong beta"), m_sid).body();
        assertTrue(id(i_found, "Pagesong Beta") != null && id(i_found, "Pagesong Alpha") == null, i_found);
        // With max=1 exactly one object comes back: one "lid": occurrence splits the body into two
        // parts, so 2 - 1 = 1.
        assertEquals(1, get(m_lib + "music.medias/search?max=1&text=pagesong", m_sid).body().split("\"lid\":").length - 1);
    }

    // ------------------------------------------------------------------------------------------
    // Metadata
    // ------------------------------------------------------------------------------------------

    @Test
    void changesTheMetadataAndTheFileOfADocument() throws Exception {
        // The song's parent folder is reused below for a second song and for the renamed file.
        File i_song = song(folder("metadata"), "tune.mp3", "Metadata Tune", "Metadata Album");
        String i_doc = add(i_song, "music.medias", "Metadata Tune");
        File i_lines = new File(i_song.getParentFile(), "lines.mp3");
        // The comment tag holds a line break; the check below is that the genre tag after it is
        // still read.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "-metadata", "title=Lines Tune", "-metadata", "comment=one\ntwo", "-metadata", "genre=Jazz", i_lines.getPath());
        assertTrue(get(add(i_lines, "music.medias", "Lines Tune") + "?action=get-metadata", m_sid).body().contains("\"metadata_genre\":\"Jazz\""), "a tag after a value of two lines is read");

        // set-metadata answers with a statusid because the change is applied by a background task;
        // '+' in the form stands for a space.
        assertTrue(post(i_doc + "?action=set-metadata", m_sid, "metadata_title=Retitled+Tune&metadata_comment=Set+by+a+test").body().contains("\"statusid\""));
        // Polls until the new title is stored, then expects both posted values.
        String i_values = poll(i_doc + "?action=get-metadata", p_body -> p_body.contains("\"metadata_title\":\"Retitled Tune\""));
        assertTrue(i_values.contains("\"metadata_title\":\"Retitled Tune\",") && i_values.contains("\"metadata_comment\":\"Set by a test\","), i_values);
        // The library list also shows the new title.
        assertNotNull(id(poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Retitled Tune") != null), "Retitled Tune"), "the list shows the new title");
        // a value that is already stored does not stop the others
        post(i_doc + "?action=set-metadata", m_sid, "metadata_title=Retitled+Tune&metadata_comment=Set+again");
        // Sending the already stored title again must not keep the new comment from being stored.
        assertTrue(poll(i_doc + "?action=get-metadata", p_body -> p_body.contains("\"metadata_comment\":\"Set again\"")).contains("\"metadata_comment\":\"Set again\""));

        // The suggested name is built from track, artist and title with the track as two digits
        // and the extension of filename_new: track 7 gives "07 - Some Artist - Retitled Tune.mp3".
        // The answer carries the "while(1);" prefix before the JSON.
        assertEquals("while(1);{\"filename\":\"07 - Some Artist - Retitled Tune.mp3\"}", post(i_doc + "?action=suggest-filename", m_sid,
                "metadata_type=Music&metadata_artist=Some+Artist&metadata_title=Retitled+Tune&metadata_track=7&filename_new=tune.mp3").body());

        // get-file answers the document's file as a one-member JSON object behind the same prefix.
        assertEquals("while(1);{\"file\":\"" + i_song.getAbsolutePath() + "\"}", get(i_doc + "?action=get-file", m_sid).body());
        File i_moved = new File(i_song.getParentFile(), "moved.mp3");
        // With wait=true the answer comes after the file has been renamed on disk.
        assertEquals(200, get(i_doc + "?action=set-file&wait=true&file=" + encode(i_moved.getAbsolutePath()), m_sid).statusCode());
        assertTrue(i_moved.isFile() && !i_song.exists(), "the file is renamed");
        // the renamed file is read again as a new document
        String i_list = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Metadata Tune") != null);
        // The moved file is found again under its tag title "Metadata Tune", and its document
        // points at the new path.
        assertEquals("while(1);{\"file\":\"" + i_moved.getAbsolutePath() + "\"}",
                get(m_lib + "music.medias/" + id(i_list, "Metadata Tune") + "?action=get-file", m_sid).body());

        // The port is taken from the server itself rather than from m_port.
        String i_url = "http://localhost:" + pMediaLibraryHTTPViewer.getPort() + "/login";
        // metadata_title given with add-url names the added page, and get-url answers the stored
        // URL as plain text.
        assertEquals(200, get(m_lib + "library/?action=add-url&metadata_title=" + encode("Metadata Link") + "&url=" + encode(i_url), m_sid).statusCode());
        i_list = poll(m_lib + "movies.medias/?format=json", p_body -> id(p_body, "Metadata Link") != null);
        assertEquals(i_url, get(m_lib + "movies.medias/" + id(i_list, "Metadata Link") + "?action=get-url", m_sid).body());
    }

    /**
     * A non-admin user may only rate: title changes, filename suggestions and file moves are
     * refused, while the rating is stored per user.
     */
    @Test
    void letsAUserRateADocumentButNotChangeIt() throws Exception {
        File i_song = song(folder("metadata-rules"), "rated.mp3", "Rated Tune", "Rated Album");
        String i_doc = add(i_song, "music.medias", "Rated Tune");
        String i_sid = signIn("metadata-user");

        // Each change reserved to admins is refused with 403.
        assertEquals(403, post(i_doc + "?action=set-metadata", i_sid, "metadata_title=Other+Title").statusCode());
        assertEquals(403, post(i_doc + "?action=suggest-filename", i_sid, "metadata_type=Music").statusCode());
        assertEquals(403, get(i_doc + "?action=set-file&file=" + encode(new File(i_song.getParentFile(), "other.mp3").getAbsolutePath()), i_sid).statusCode());
        // A rating is accepted from the user and applied by a background task.
        assertTrue(post(i_doc + "?action=set-metadata", i_sid, "metadata_rating=80").body().contains("\"statusid\""));

        // The rating is stored as "user:value", here "metadata-user:80".
        String i_values = poll(i_doc + "?action=get-metadata", p_body -> p_body.contains("\"metadata_rating\":\"metadata-user:80\""));
        assertTrue(i_values.contains("\"metadata_rating\":\"metadata-user:80\",") && i_values.contains("\"metadata_title\":\"Rated Tune\","), i_values);
        // None of the refused actions moved the file.
        assertTrue(i_song.isFile());
    }

    // ------------------------------------------------------------------------------------------
    // Document files
    // ------------------------------------------------------------------------------------------

    @Test
    void managesTheFilesOfAPictureFolder() throws Exception {
        // A folder of three pictures is added as one picture document named after the folder.
        File i_album = new File(folder("picture-files"), "Files Trip");
        i_album.mkdirs();
        for (String i_name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            picture(i_album, i_name);
        }
        File i_to = folder("picture-files-to");
        // The parent is added, so the document found is the "Files Trip" folder itself.
        String i_doc = add(i_album.getParentFile(), "pictures.medias", "Files Trip");
        // Items of the document are addressed by play_url, made of the contents' baseurl and the
        // file name.
        String i_url = jsonValue(get(i_doc + "?action=contents", m_sid).body(), "baseurl");
        // Target folder for copy and move.
        String i_to_param = "&to=" + encode(i_to.getAbsolutePath());

        // copy-item leaves the original in place.
        assertEquals(200, post(i_doc + "?action=copy-item" + i_to_param, m_sid, "play_url=" + encode(i_url + "a.jpg")).statusCode());
        assertTrue(new File(i_to, "a.jpg").isFile() && new File(i_album, "a.jpg").isFile(), "copied");
        // rename-item takes the new name in the query and needs an empty POST body.
        assertEquals(200, post(i_doc + "?action=rename-item&name=b2.jpg&play_url=" + encode(i_url + "b.jpg"), m_sid, "").statusCode());
        assertTrue(new File(i_album, "b2.jpg").isFile() && !new File(i_album, "b.jpg").exists(), "renamed");
        // move-item leaves no file at the old place.
        assertEquals(200, post(i_doc + "?action=move-item" + i_to_param, m_sid, "play_url=" + encode(i_url + "b2.jpg")).statusCode());
        assertTrue(new File(i_to, "b2.jpg").isFile() && !new File(i_album, "b2.jpg").exists(), "moved");
        // delete-item takes a DELETE with a form body; recycle=false deletes the file outright.
        assertEquals(200, delete(i_doc + "?action=delete-item&recycle=false", m_sid, "play_url=" + encode(i_url + "c.jpg")).statusCode());
        assertTrue(!new File(i_album, "c.jpg").exists(), "deleted");

        // A folder made inside the document's folder is also listed as its own picture document.
        assertEquals(200, post(i_doc + "?action=create-folder&name=" + encode("Files Sub"), m_sid, "").statusCode());
        assertTrue(new File(i_album, "Files Sub").isDirectory());
        assertNotNull(id(poll(m_lib + "pictures.medias/?format=json", p_body -> id(p_body, "Files Sub") != null), "Files Sub"));
        String i_contents = get(i_doc + "?action=contents", m_sid).body();
        // After the changes the contents list a.jpg first, and b.jpg and c.jpg (moved or deleted)
        // no longer appear.
        assertTrue(i_contents.contains("\"images\":[{\"uri\":\"a.jpg\",\"name\":\"a.jpg\"") && !i_contents.contains("b.jpg") && !i_contents.contains("c.jpg"), i_contents);
    }

    /**
     * Copies a song's file, re-reads a changed file with reimport, and renames the folder holding
     * it.
     */
    @Test
    void copiesReimportsAndRenamesTheFolderOfADocument() throws Exception {
        File i_folder = new File(folder("document-files"), "Files Album");
        i_folder.mkdirs();
        File i_song = song(i_folder, "track.mp3", "Files Track", "Files Album");
        String i_doc = add(i_song, "music.medias", "Files Track");
        File i_to = folder("document-files-to");

        assertEquals(200, get(i_doc + "?action=copy&to=" + encode(i_to.getAbsolutePath()), m_sid).statusCode());
        // The copy has the same size as the original.
        assertEquals(Files.size(i_song.toPath()), Files.size(new File(i_to, i_song.getName()).toPath()));

        // Rewrites the same file with a new title; ffmpeg's -y lets it overwrite.
        song(i_folder, i_song.getName(), "Files Track Again", "Files Album");
        // reimport answers a statusid and reads the file again in the background; the list then
        // shows the new title.
        assertTrue(get(i_doc + "?action=reimport", m_sid).body().contains("\"statusid\""));
        String i_list = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Files Track Again") != null);
        assertNotNull(id(i_list, "Files Track Again"), "the file is read again");

        // Where the file must end up once its parent folder is renamed.
        File i_renamed = new File(i_folder.getParentFile(), "Files Album Renamed/" + i_song.getName());
        // The document is looked up by its new title before its parent folder is renamed.
        assertTrue(get(m_lib + "music.medias/" + id(i_list, "Files Track Again") + "?action=rename-parent-folder&name=" + encode("Files Album Renamed"), m_sid)
                .body().contains("\"statusid\""));
        String i_file = "";
        // Up to 100 tries, 200 ms apart; on each try the document's id is read again from the list
        // before its file is asked for.
        for (int i = 0; i < 100 && !i_file.contains(i_renamed.getAbsolutePath()); i++) {
            Thread.sleep(200);
            i_file = get(m_lib + "music.medias/" + id(get(m_lib + "music.medias/?format=json", m_sid).body(), "Files Track Again") + "?action=get-file", m_sid).body();
        }
        // The document now points into the renamed folder and the old folder is gone.
        assertEquals("while(1);{\"file\":\"" + i_renamed.getAbsolutePath() + "\"}", i_file);
        assertTrue(!i_folder.exists());
    }

    /**
     * Checks that file actions keep their rules: the right HTTP method, names that stay inside the
     * folder, no overwriting of an existing folder, admins only.
     */
    @Test
    void refusesFileActionsAgainstTheirRules() throws Exception {
        File i_album = new File(folder("file-rules"), "Rules Trip");
        // A subfolder that already exists, for the create-folder conflict below.
        new File(i_album, "Rules Sub").mkdirs();
        File i_picture = picture(i_album, "p.jpg");
        String i_doc = add(i_album.getParentFile(), "pictures.medias", "Rules Trip");
        // The form body naming p.jpg, built the same way as in managesTheFilesOfAPictureFolder.
        String i_item = "play_url=" + encode(jsonValue(get(i_doc + "?action=contents", m_sid).body(), "baseurl") + "p.jpg");

        // delete-item refuses POST with 405.
        assertEquals(405, post(i_doc + "?action=delete-item", m_sid, i_item).statusCode(), "delete-item wants DELETE");
        // A new name with "../" is sent; its status is not checked, only that no file appears in
        // the parent folder.
        post(i_doc + "?action=rename-item&name=" + encode("../p.jpg") + "&" + i_item, m_sid, "");
        assertTrue(!new File(i_album.getParentFile(), "p.jpg").exists(), "a name does not leave the folder");
        // create-folder of an existing folder is answered 409.
        assertEquals(409, post(i_doc + "?action=create-folder&name=" + encode("Rules Sub"), m_sid, "").statusCode(), "the folder exists");
        // A non-admin is refused, and the picture stays.
        assertEquals(403, delete(i_doc + "?action=delete-item&recycle=false", signIn("files-user"), i_item).statusCode(), "not an admin");
        assertTrue(i_picture.isFile());
    }

    /** A DELETE of the form p_form. */
    private static HttpResponse<String> delete(String p_path, String p_sid, String p_form) throws Exception {
        // HttpRequest.Builder.DELETE() takes no body, so method("DELETE", ...) is used to send the
        // form.
        return send(request(p_path, p_sid).header("Content-Type", "application/x-www-form-urlencoded")
                .method("DELETE", HttpRequest.BodyPublishers.ofString(p_form)));
    }

    // ------------------------------------------------------------------------------------------
    // Access
    // ------------------------------------------------------------------------------------------

    @Test
    void aDeniedUserNoLongerSeesTheDocument() throws Exception {
        // A song visible to a user until the admin denies it, then visible again once the denial
        // is lifted.
        File i_media = folder("access");
        song(i_media, "a.mp3", "Accesssong", "Accessalbum");
        String i_song = add(i_media, "music.medias", "Accesssong");
        String i_user = signIn("accessuser");
        // Before the denial the user can open the song and find it in the list.
        assertEquals(200, get(i_song, i_user).statusCode());
        assertTrue(id(get(m_lib + "music.medias/?format=json", i_user).body(), "Accesssong") != null);

        // deny names the user in the query; get-access lists it under "deny".
        assertEquals(200, get(i_song + "?action=set-access&deny=accessuser", m_sid).statusCode());
        assertTrue(get(i_song + "?action=get-access", m_sid).body().contains("\"deny\":[\"accessuser\"]"));
        // Once denied, the song is refused with 403 and missing from both the list and the search
        // for that user.
        assertEquals(403, get(i_song, i_user).statusCode());
        assertEquals(null, id(get(m_lib + "music.medias/?format=json", i_user).body(), "Accesssong"));
        assertEquals(null, id(get(m_lib + "music.medias/search?text=accesssong", i_user).body(), "Accesssong"));
        // The denied user cannot change the access rules.
        assertEquals(403, get(i_song + "?action=set-access", i_user).statusCode(), "a user lifts no denial");

        get(i_song + "?action=set-access", m_sid);
        // The admin's set-access without deny, just above, lifts the denial.
        assertEquals(200, get(i_song, i_user).statusCode());

        // the user's list of denied documents stays the user's own when the admin edits it
        String i_list = URI.create(get(m_lib + "playlists.default/name:Deny?user=accessuser", m_sid).headers().firstValue("location").orElse("")).getPath();
        // The admin's request for the denied user's Deny list, just above, is answered with a
        // redirect whose path is kept; a second user must not open it, neither before nor after
        // the admin changes its metadata.
        String i_other = signIn("accessother");
        assertEquals(403, get(i_list, i_other).statusCode());
        post(i_list + "?action=set-metadata&wait=true", m_sid, "metadata_genre=Denied");
        assertEquals(403, get(i_list, i_other).statusCode());
    }

    // ------------------------------------------------------------------------------------------
    // Play counts
    // ------------------------------------------------------------------------------------------

    @Test
    void countsPlaysAndResetsThem() throws Exception {
        // Counts plays by POST, then resets them.
        File i_media = folder("plays");
        song(i_media, "a.mp3", "Playsong", "Playalbum");
        String i_song = add(i_media, "music.medias", "Playsong");
        post(i_song + "?action=incr-play", m_sid, "");
        post(i_song + "?action=incr-play", m_sid, "");
        // incr-play refuses GET with 405, so only the two POSTs above count.
        assertEquals(405, get(i_song + "?action=incr-play", m_sid).statusCode());
        // The fractional time 1500.5 is expected back as 1500.
        post(i_song + "?action=play-update&time=1500.5", m_sid, "");
        String i_play = get(i_song + "?action=play&format=json", m_sid).body();
        // play_count, play_time and play_date appear together in the play JSON.
        assertTrue(i_play.contains("\"play_count\":2,\"play_time\":1500,\"play_date\":"), i_play);
        // The count also shows in the metadata, per user: "admin:2".
        assertTrue(get(i_song + "?action=get-metadata", m_sid).body().contains("\"metadata_played_count\":\"admin:2\""));

        post(i_song + "?action=reset-play", m_sid, "");
        i_play = get(i_song + "?action=play&format=json", m_sid).body();
        // After reset-play neither the count nor the date is reported.
        assertTrue(!i_play.contains("\"play_count\"") && !i_play.contains("\"play_date\""), i_play);
    }

    // ------------------------------------------------------------------------------------------
    // Playlists
    // ------------------------------------------------------------------------------------------

    @Test
    void makesEditsAndSavesAPlaylist() throws Exception {
        // Two songs of one album and a video in one folder, for a playlist holding a movie and an
        // album.
        File i_media = folder("playlist");
        File i_one = song(i_media, "one.mp3", "Playlist One", "Playlist Album");
        song(i_media, "two.mp3", "Playlist Two", "Playlist Album");
        File i_video = video(i_media, "playlist-clip.mp4", 1);
        // Adding the folder adds all three files; the clip's URL is returned and the songs and
        // album are polled for next.
        String i_clip = add(i_media, "movies.medias", "playlist-clip");
        String i_songs = poll(m_lib + "music.medias/?format=json", p_body -> id(p_body, "Playlist One") != null && id(p_body, "Playlist Two") != null);
        String i_album = m_lib + "music.albums/" + id(poll(m_lib + "music.albums/?format=json", p_body -> id(p_body, "Playlist Album") != null), "Playlist Album");

        // A new playlist is created by name and found in the playlists list by that name.
        assertEquals(200, get(m_lib + "library/?action=create-playlist&name=" + encode("Test Mix"), m_sid).statusCode());
        String i_pid = id(get(m_lib + "playlists.medias/?format=json", m_sid).body(), "Test Mix");
        String i_list = m_lib + "playlists.medias/" + i_pid;
        // wait=true makes each add finish before the next request, so the clip is entered first
        // and the album second.
        assertEquals(200, get(i_clip + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, m_sid).statusCode());
        assertEquals(200, get(i_album + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, m_sid).statusCode());

        // the playlist files of a group, of a document and of the playlist
        String i_album_m3u = get(i_album + "?action=save-as-playlist-file", m_sid).body();
        // The album's playlist file holds one path per song ended by CRLF; split drops the
        // trailing empty part, so two songs give 2.
        assertEquals(2, i_album_m3u.split("\r\n").length, i_album_m3u);
        HttpResponse<String> i_one_m3u = get(m_lib + "music.medias/" + id(i_songs, "Playlist One") + "?action=save-as-playlist-file", m_sid);
        assertEquals(i_one.getAbsolutePath() + "\r\n", i_one_m3u.body());
        // The single song's playlist file is offered inline under the file name plus ".m3u".
        assertEquals("inline; filename=\"one.mp3.m3u\"", i_one_m3u.headers().firstValue("Content-Disposition").orElse(""));
        String i_clip_m3u = i_video.getAbsolutePath() + "\r\n";
        // The playlist's file lists the clip first, then the album's songs, in the order they were
        // added.
        assertEquals(i_clip_m3u + i_album_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());

        // The playlist holds three entries, clip, song, song; moving position 0 to 2 gives song,
        // song, clip.
        assertEquals(200, get(i_list + "?action=set-position&old=0&new=2", m_sid).statusCode());
        assertEquals(i_album_m3u + i_clip_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());
        // The playlists are saved in the library's data folder.
        String i_saved = Files.readString(new File(m_library, "data/playlists-medias.mlb").toPath());
        // Expects the playlist's line to start with its id, then a backslash and a 't' as written,
        // then content= with two song references and the clip's reference, e.g. "movies.medias/12"
        // stored as "movies.medias.12".
        assertTrue(Pattern.compile("(?m)^" + i_pid + "\\\\tcontent=music\\.medias\\.\\d+,music\\.medias\\.\\d+,"
                + Pattern.quote(i_clip.substring(m_lib.length()).replace('/', '.')) + "$").matcher(i_saved).find(), "the new order is saved: " + i_saved);

        // rename answers the new name as plain text, and the id stays the same.
        assertEquals("Test Mix Renamed", get(i_list + "?action=rename&name=" + encode("Test Mix Renamed"), m_sid).body());
        assertEquals(i_pid, id(get(m_lib + "playlists.medias/?format=json", m_sid).body(), "Test Mix Renamed"));

        // Removing the clip from the playlist does not remove it from the library.
        assertEquals(200, delete(i_clip + "?action=remove-from-playlist&wait=true&playlist-id=" + i_pid, m_sid, "").statusCode());
        assertEquals(i_album_m3u, get(i_list + "?action=save-as-playlist-file", m_sid).body());
        assertTrue(get(i_clip + "?action=get-file", m_sid).body().contains(i_video.getName()), "the video stays in the library");
        // Removing through the artist's page takes out every song of that artist, leaving the
        // playlist empty.
        String i_artist = m_lib + "music.artists/" + id(get(m_lib + "music.artists/?format=json", m_sid).body(), "Some Artist");
        assertEquals(200, delete(i_artist + "?action=remove-from-playlist&wait=true&playlist-id=" + i_pid, m_sid, "").statusCode());
        assertEquals("", get(i_list + "?action=save-as-playlist-file", m_sid).body(), "the songs of the artist are taken out");
    }

    /**
     * Playlists of a user: duplicate and reserved names, and only the owner may add to, remove
     * from or rename them.
     */
    @Test
    void keepsAPlaylistToItsOwner() throws Exception {
        File i_song = song(folder("playlist-rules"), "owned.mp3", "Owned Song", "Owned Album");
        String i_doc = add(i_song, "music.medias", "Owned Song");
        String i_owner = signIn("playlist-owner");
        String i_other = signIn("playlist-other");
        String i_create = m_lib + "library/?action=create-playlist&name=";

        assertEquals(200, get(i_create + encode("Owned Mix"), i_owner).statusCode());
        // A second playlist with the same name is refused with 409.
        assertEquals(409, get(i_create + encode("Owned Mix"), i_owner).statusCode(), "the same name twice");
        get(i_create + "Access", i_owner);
        String i_lists = get(m_lib + "playlists.medias/?format=json", i_owner).body();
        // The playlist named "Access", created just above, must not appear in the list.
        assertEquals(null, id(i_lists, "Access"), "a reserved name");
        String i_pid = id(i_lists, "Owned Mix");
        String i_list = m_lib + "playlists.medias/" + i_pid;

        // Another user may not add to this playlist.
        assertEquals(403, get(i_doc + "?action=add-to-playlist&playlist-id=" + i_pid, i_other).statusCode());
        assertEquals(200, get(i_doc + "?action=add-to-playlist&wait=true&playlist-id=" + i_pid, i_owner).statusCode());
        // remove-from-playlist refuses GET with 405.
        assertEquals(405, get(i_doc + "?action=remove-from-playlist&playlist-id=" + i_pid, i_owner).statusCode(), "remove wants DELETE");
        assertEquals(403, delete(i_doc + "?action=remove-from-playlist&playlist-id=" + i_pid, i_other, "").statusCode());
        assertEquals(403, get(i_list + "?action=rename&name=Taken", i_other).statusCode());
        // The owner's playlist file holds the added song's path.
        assertEquals(i_song.getAbsolutePath() + "\r\n", get(i_list + "?action=save-as-playlist-file", i_owner).body());

        // The owner asks for artwork from a file: URI of this machine.
        post(i_list + "?action=set-metadata", i_owner, "metadata_artwork=" + encode(picture(folder("playlist-rules-image"), "cover.jpg").toURI().toString()));
        File i_artwork = new File(m_library, "artwork/playlists.medias/" + i_pid);
        // No artwork must appear; the loop gives a background task up to 20 × 100 ms to write it
        // before the absence is asserted.
        for (int i = 0; i < 20 && !i_artwork.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!i_artwork.exists(), "an owner reads no image file of this machine");
    }

    // ------------------------------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------------------------------

    @Test
    void setsTheImagesOfDocumentsAndServesThem() throws Exception {
        // A song, a movie and a picture folder as the targets of the new image.
        File i_media = folder("images");
        String i_song = add(song(i_media, "imagetune.mp3", "Image Tune", "Image Album"), "music.medias", "Image Tune");
        String i_movie = add(video(i_media, "imageclip.mp4", 1), "movies.medias", "imageclip");
        File i_pictures = folder("images/imagepictures");
        String i_folder = add(picture(i_pictures, "first.jpg").getParentFile(), "pictures.medias", "imagepictures");
        File i_image = new File(folder("images-source"), "new.jpg");
        // A 72x40 red image; its size is what imageSize checks to tell the new image from any
        // other.
        ffmpeg("-f", "lavfi", "-i", "color=red:size=72x40", "-frames:v", "1", i_image.getPath());
        // The image is given by its file: URI in the image-uri form field.
        String i_uri = "image-uri=" + encode(i_image.toURI().toString());

        // set-artwork without wait=true: its task sets the image after the answer (here, once the
        // paused tasks resume), and still finds the image then
        String i_answer;
        get(m_lib + "library/?action=pause-threads", m_sid);
        // The tasks are paused around the request so that the answer is sent before the artwork
        // task runs; the finally below resumes them even if the request fails.
        try {
            i_answer = post(i_song + "?action=set-artwork", m_sid, i_uri).body();
            // Gives the paused library time before the tasks resume.
            Thread.sleep(500);
        } finally {
            get(m_lib + "library/?action=resume-threads", m_sid);
        }
        // The answer has the form "version|url"; the part after '|' is a path under the library's
        // resources.
        String i_url = m_lib + "resources/" + i_answer.substring(i_answer.indexOf('|') + 1);
        // Polls the served image for up to 100 × 200 ms until it has the new size.
        for (int i = 0; i < 100 && !"72x40".equals(imageSize(i_url)); i++) {
            Thread.sleep(200);
        }
        assertEquals("72x40", imageSize(i_url), i_answer);

        // The movie's id is the last segment of its URL.
        String i_id = i_movie.substring(i_movie.lastIndexOf('/') + 1);
        for (String i_type : new String[] { "backdrop", "poster" }) {
            // set-backdrop and set-poster answer only digits.
            assertTrue(post(i_movie + "?action=set-" + i_type, m_sid, i_uri).body().matches("\\d+"), i_type);
            // The image path groups ids by thousands: id 1234 gives
            // "resources/poster/movies.medias/1/1234.jpg", because 1234 / 1000 is 1 in integer
            // division.
            assertEquals("72x40", imageSize(m_lib + "resources/" + i_type + "/movies.medias/" + Integer.parseInt(i_id) / 1000 + "/" + i_id + ".jpg"), i_type);
        }
        // artworks answers a JSON object with an images array.
        assertTrue(get(i_movie + "?action=artworks", m_sid).body().contains("{\"images\":["));

        // add-picture writes the image into the picture folder under image-name.
        assertEquals(200, post(i_folder + "?action=add-picture", m_sid, i_uri + "&image-name=added.jpg").statusCode());
        assertTrue(new File(i_pictures, "added.jpg").isFile());
        String i_contents = get(i_folder + "?action=contents", m_sid).body();
        assertTrue(i_contents.contains("\"uri\":\"added.jpg\""), i_contents);
        // The added picture is served under the folder's baseurl.
        assertEquals("72x40", imageSize(jsonValue(i_contents, "baseurl") + "added.jpg"));
    }

    /**
     * set-artwork and add-picture refuse GET, non-images, reading local files for a non-admin, and
     * names that leave the folder.
     */
    @Test
    void refusesImagesNotPostedNotImagesOrOutsideTheFolder() throws Exception {
        File i_pictures = folder("images-refused/refusedpictures");
        String i_folder = add(picture(i_pictures, "first.jpg").getParentFile(), "pictures.medias", "refusedpictures");
        // A file: URI of a picture already in the folder.
        String i_uri = encode(new File(i_pictures, "first.jpg").toURI().toString());

        // set-artwork refuses GET with 405.
        assertEquals(405, get(i_folder + "?action=set-artwork&image-uri=" + i_uri, m_sid).statusCode());
        // not an image: the status line tells the error, the body is empty (no "version|url")
        HttpResponse<String> i_reply = post(i_folder + "?action=set-artwork", m_sid, "image-uri=" + encode("javascript:alert(1)"));
        // For a URI that is not an image, the body is empty.
        assertEquals("", i_reply.body());
        // A non-admin asking for a local file gets 500.
        assertEquals(500, post(i_folder + "?action=set-artwork", signIn("imageuser"), "image-uri=" + i_uri).statusCode(), "a user reads no file of this machine");

        // a picture named out of the folder is not written, and the answer names its parameter
        i_reply = post(i_folder + "?action=add-picture", m_sid, "image-uri0=" + i_uri + "&image-name0=../escaped.jpg");
        // The numbered fields let add-picture take several pictures; with the prefix removed, the
        // answer names the field whose picture was refused, and nothing is written outside the
        // folder.
        assertEquals("{\"error_params\":[\"image-uri0\"]}", i_reply.body().replace("while(1);", ""));
        assertTrue(!new File(i_pictures.getParentFile(), "escaped.jpg").exists());
    }

    /** The size ("WxH") of the image that p_path serves to the admin, null when none. */
    private static String imageSize(String p_path) throws Exception {
        // ImageIO.read answers null for bytes it cannot read as an image, so a not yet written
        // resource returns null here and the polling goes on.
        java.awt.image.BufferedImage i_image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytesOf(p_path, m_sid)));
        return i_image != null ? i_image.getWidth() + "x" + i_image.getHeight() : null;
    }

    /** The body of a GET of p_path as bytes. */
    private static byte[] bytesOf(String p_path, String p_sid) throws Exception {
        // Bytes rather than a string, so binary files compare exactly.
        return CLIENT.send(request(p_path, p_sid).GET().build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    // ------------------------------------------------------------------------------------------
    // Play
    // ------------------------------------------------------------------------------------------

    @Test
    void playsASongAndAMovieAndCountsThePlays() throws Exception {
        // A song and a movie go through the same play checks.
        File i_media = folder("play");
        File i_song = song(i_media, "playtune.mp3", "Play Tune", "Play Album");
        File i_movie = video(i_media, "playclip.mp4", 1);
        // Each row holds the file path, the list it lands in and its listed name.
        for (String[] i_doc : new String[][] { { i_song.getPath(), "music.medias", "Play Tune" }, { i_movie.getPath(), "movies.medias", "playclip" } }) {
            File i_file = new File(i_doc[0]);
            String i_url = add(i_file, i_doc[1], i_doc[2]);
            HttpResponse<String> i_play = get(i_url + "?action=play", m_sid);
            // play answers 307 Temporary Redirect to a play session URL.
            assertEquals(307, i_play.statusCode());
            String i_location = i_play.headers().firstValue("location").orElse("");
            assertTrue(i_location.endsWith("/play/" + jsonValue(get(i_url + "?action=play&format=json", m_sid).body(), "sid") + "/" + i_file.getName()), i_location);
            // The play URL serves the file byte for byte.
            assertTrue(Arrays.equals(Files.readAllBytes(i_file.toPath()), bytesOf(i_location, m_sid)), i_location);
            // the page that hands the file to a local player, with the options of the play
            String i_local = get(i_location + "?mode=local", m_sid).body();
            assertTrue(i_local.contains("m_mrl = [ \"file:///") && i_local.contains("m_mrl_options = [ \":audio-language=fr\" ];"), i_local);

            // The play session URL without the file name; play-incr and play-update are posted
            // under it.
            String i_session = i_location.substring(0, i_location.lastIndexOf('/'));
            assertEquals(200, post(i_session + "/play-incr", m_sid, "").statusCode());
            assertEquals(200, post(i_session + "/play-update?pos=0&time=700", m_sid, "").statusCode());
            String i_json = get(i_url + "?action=play&format=json", m_sid).body();
            // One play-incr and a play-update with time=700 give a count of 1 and a time of 700.
            assertTrue(i_json.contains("\"play_count\":1,\"play_time\":700,"), i_json);
        }
    }

    /**
     * Follows the HLS playlists of a four-second movie down to its first segment, then ends the
     * transcoding.
     */
    @Test
    void streamsAMovieAsHLS() throws Exception {
        int i_seconds = 4;
        File i_movie = video(folder("hls"), "hlsclip.mp4", i_seconds);
        String i_json = get(add(i_movie, "movies.medias", "hlsclip") + "?action=play&format=json", m_sid).body();
        // The play JSON gives a transcode URL ending in index.m3u8 with a query string.
        String i_index = jsonValue(i_json, "transcode");
        assertTrue(i_index.contains("/index.m3u8?"), i_json);
        // Base for the relative URLs in the playlists: everything up to the last '/'.
        String i_base = i_index.substring(0, i_index.lastIndexOf('/') + 1);

        HttpResponse<String> i_master = get(i_index, m_sid);
        assertEquals("application/x-mpegurl", i_master.headers().firstValue("content-type").orElse(""));
        // The last line of the master playlist is the relative URL of the media playlist.
        String[] i_lines = i_master.body().trim().split("\n");
        String i_playlist = get(i_base + i_lines[i_lines.length - 1], m_sid).body();
        // Each #EXTINF line gives a segment's duration, and the next line its URL.
        Matcher i_extinf = Pattern.compile("#EXTINF:([\\d.]+),.*\n(\\S+)").matcher(i_playlist);
        double i_duration = 0;
        ArrayList<String> i_segments = new ArrayList<String>();
        while (i_extinf.find()) {
            i_duration += Double.parseDouble(i_extinf.group(1));
            i_segments.add(i_extinf.group(2));
        }
        // The segment durations must add up to the movie's 4 s, within 0.5 s.
        assertEquals(i_seconds, i_duration, 0.5, i_playlist);
        byte[] i_segment = bytesOf(i_base + i_segments.get(0), m_sid);
        // MPEG-TS packets are 188 bytes and begin with the sync byte 0x47, so bytes 0 and 188
        // starting the first two packets show a transport stream.
        assertTrue(i_segment.length > 188 && i_segment[0] == 0x47 && i_segment[188] == 0x47, "an MPEG-TS segment");

        // the player tells that it has ended: its transcoding goes
        String i_ended = jsonValue(i_json, "ended");
        // The ended URL from the play JSON signals the end of playback; afterwards the
        // transcodings list no longer holds the movie.
        assertEquals(200, get(i_ended, m_sid).statusCode());
        assertTrue(!get("/server?get-transcodings", m_sid).body().contains(i_movie.getPath()));
    }

    /**
     * A play session belongs to the user who started it, and play-incr counts only when posted.
     */
    @Test
    void keepsPlaySessionsToTheirUserAndCountsOnlyOnPost() throws Exception {
        File i_song = song(folder("play-refused"), "refusedtune.mp3", "Refused Tune", "Refused Album");
        String i_url = add(i_song, "music.medias", "Refused Tune");
        String i_location = get(i_url + "?action=play", m_sid).headers().firstValue("location").orElse("");
        String i_session = i_location.substring(0, i_location.lastIndexOf('/'));

        // A GET of play-incr is refused with 405 and leaves no play_count.
        assertEquals(405, get(i_session + "/play-incr", m_sid).statusCode());
        assertTrue(!get(i_url + "?action=play&format=json", m_sid).body().contains("\"play_count\""));

        // another user's session has no such play session
        String i_other = signIn("playother16");
        // Another user is answered with an error status for both the file and play-incr, and still
        // no count exists.
        assertTrue(get(i_location, i_other).statusCode() >= 400);
        assertTrue(post(i_session + "/play-incr", i_other, "").statusCode() >= 400);
        assertTrue(!get(i_url + "?action=play&format=json", m_sid).body().contains("\"play_count\""));
    }

    /** The first string value of the member p_name in p_json (null: none). */
    private static String jsonValue(String p_json, String p_name) {
        // Finds the first member named p_name whose value is a JSON string; numbers and booleans
        // do not match.
        Matcher i_matcher = Pattern.compile("\"" + Pattern.quote(p_name) + "\":\"([^\"]*)\"").matcher(p_json);
        return i_matcher.find() ? i_matcher.group(1) : null;
    }

    // ------------------------------------------------------------------------------------------
    // Transcodings and conversions
    // ------------------------------------------------------------------------------------------

    @Test
    void listsAndRemovesTranscodings() throws Exception {
        // A four-second movie, long enough to be transcoded to HLS.
        File i_movie = video(folder("transcodings"), "transclip.mp4", 4);
        String i_url = add(i_movie, "movies.medias", "transclip");
        // The input member as the transcodings list writes it, with the movie's path.
        String i_path = "\"input\":\"" + i_movie.getPath() + "\"";

        // a player's HLS transcoding
        assertEquals(200, get(jsonValue(get(i_url + "?action=play&format=json", m_sid).body(), "transcode"), m_sid).statusCode());
        // The GET of the transcode URL just above started a transcoding, which is now listed.
        String i_id = transcodingID(get("/server?get-transcodings", m_sid).body(), i_path);
        assertNotNull(i_id);
        // remove-transcoding takes DELETE; a second DELETE is answered 404 and a GET 405.
        assertEquals(200, delete("/server?remove-transcoding&id=" + i_id, m_sid).statusCode());
        assertEquals(null, transcodingID(get("/server?get-transcodings", m_sid).body(), i_path));
        assertEquals(404, delete("/server?remove-transcoding&id=" + i_id, m_sid).statusCode());
        assertEquals(405, get("/server?remove-transcoding&id=" + i_id, m_sid).statusCode());

        // optimize keeps a static transcoding of the movie
        assertEquals(200, get(i_url + "?action=optimize", m_sid).statusCode());
        // After the optimize request just above, polls until a static transcoding of the movie
        // with an output member is listed and a completed entry appears.
        i_id = transcodingID(poll("/server?get-static-transcodings", p_body -> p_body.contains(i_path + ",\"output\"") && p_body.contains("\"completed\":true")), i_path);
        assertNotNull(i_id);
        // The static transcoding is removed by its id and is no longer listed.
        assertEquals(200, delete("/server?remove-static-transcoding&id=" + i_id, m_sid).statusCode());
        assertEquals(null, transcodingID(get("/server?get-static-transcodings", m_sid).body(), i_path));
    }

    @Test
    void convertsAndOptimizesFiles() throws Exception {
        File i_media = folder("conversions");
        File i_avi = new File(i_media, "convclip.avi");
        // An AVI input for convert-to-mp4.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", i_avi.getPath());
        File i_mp4 = video(i_media, "optclip.mp4", 1);
        // The check below relies on ffmpeg writing the moov index after the media data by default.
        assertTrue(moovAfterMdat(i_mp4), "ffmpeg writes the index last");

        // convert-to-mp4 answers with "async": true, and the conversion writes an .m4v file next
        // to the AVI.
        String i_reply = get(add(i_avi, "movies.medias", "convclip") + "?action=convert-to-mp4", m_sid).body();
        assertTrue(i_reply.contains("\"async\": true"), i_reply);
        File i_m4v = new File(i_media, "convclip.m4v");
        String i_conversion = "\"outputs\":[\"" + i_m4v.getPath() + "\"],\"completed\":true";
        assertTrue(poll("/server?get-media-conversions", p_body -> p_body.contains(i_conversion)).contains(i_conversion));
        // The converted file is not empty and has its index before its data.
        assertTrue(i_m4v.length() > 0 && !moovAfterMdat(i_m4v));

        String i_url = add(i_mp4, "movies.medias", "optclip");
        // optimize-file answers a statusid that is then polled for the end of the job.
        String i_status = jsonValue(get(i_url + "?action=optimize-file", m_sid).body(), "statusid");
        assertNotNull(i_status);
        // While the job runs the status answer mentions async; the finished job answers an empty
        // JSON object behind the prefix.
        assertEquals("while(1);{}", poll(i_url + "?action=optimize-file&status=true&statusid=" + i_status, p_body -> !p_body.contains("async")));
        // The conversion lists the same file as input and output, so the file is rewritten in
        // place.
        assertTrue(get("/server?get-media-conversions", m_sid).body().contains("\"inputs\":[\"" + i_mp4.getPath() + "\"],\"outputs\":[\"" + i_mp4.getPath() + "\"],\"completed\":true"));
        assertTrue(!moovAfterMdat(i_mp4), "the index is moved to the front");
    }

    /**
     * An existing output file is only replaced when replace=true is given.
     */
    @Test
    void convertsOverAnExistingFileOnlyWhenAsked() throws Exception {
        File i_media = folder("conversions-refused");
        File i_avi = new File(i_media, "keptclip.avi");
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=25", i_avi.getPath());
        File i_m4v = new File(i_media, "keptclip.m4v");
        // A one-byte file already sits where the conversion would write.
        Files.write(i_m4v.toPath(), new byte[] { 1 });
        String i_url = add(i_avi, "movies.medias", "keptclip");

        // Without replace the conversion is refused with 409 and the file keeps its single byte.
        assertEquals(409, get(i_url + "?action=convert-to-mp4", m_sid).statusCode());
        assertEquals(1, i_m4v.length());
        // With replace=true the conversion runs, and once completed the file is longer than one
        // byte.
        assertTrue(get(i_url + "?action=convert-to-mp4&replace=true", m_sid).body().contains("\"async\": true"));
        String i_conversion = "\"outputs\":[\"" + i_m4v.getPath() + "\"],\"completed\":true";
        poll("/server?get-media-conversions", p_body -> p_body.contains(i_conversion));
        assertTrue(i_m4v.length() > 1);
    }

    /** The id of the transcoding whose input member is p_input in p_json (null: none). */
    private static String transcodingID(String p_json, String p_input) {
        // Expects each transcoding object to have id, then type, then the input member given by
        // p_input.
        Matcher i_matcher = Pattern.compile("\"id\":\"([^\"]*)\",\"type\":\"[^\"]*\"," + Pattern.quote(p_input)).matcher(p_json);
        return i_matcher.find() ? i_matcher.group(1) : null;
    }

    /** Whether the MP4 file p_file holds its index (moov) after its data (mdat). */
    private static boolean moovAfterMdat(File p_file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string positions equal byte offsets of the box
        // names.
        String i_bytes = new String(Files.readAllBytes(p_file.toPath()), StandardCharsets.ISO_8859_1);
        // True when the first "moov" lies after the first "mdat"; with no "moov" indexOf gives -1
        // and the result is false.
        return i_bytes.indexOf("moov") > i_bytes.indexOf("mdat");
    }

    // ------------------------------------------------------------------------------------------
    // Downloads
    // ------------------------------------------------------------------------------------------

    @Test
    void downloadsADocumentOnceTheAdminAllowsIt() throws Exception {
        // Downloads are refused to a user until the admin sets canDownload, then served with the
        // file's name.
        File i_song = song(folder("downloads"), "downtune.mp3", "Down Tune", "Down Album");
        String i_url = add(i_song, "music.medias", "Down Tune");
        String i_user = signIn("downloader18");

        // Without the right the user is refused with 403.
        assertEquals(403, get(i_url + "?action=download", i_user).statusCode());
        post("/user-update?user=downloader18", m_sid, "canDownload=true");
        HttpResponse<byte[]> i_reply = CLIENT.send(request(i_url + "?action=download", i_user).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        // The download is offered inline with the file's own name.
        assertEquals("inline; filename=\"downtune.mp3\"", i_reply.headers().firstValue("content-disposition").orElse(""));
        assertTrue(Arrays.equals(Files.readAllBytes(i_song.toPath()), i_reply.body()));

        String i_text = "some text to download";
        // A data: URI holding base64 text; download-url answers the decoded text for a user with
        // the right.
        String i_data = "data:text/plain;base64," + java.util.Base64.getEncoder().encodeToString(i_text.getBytes(StandardCharsets.UTF_8));
        assertEquals(i_text, get(i_url + "?action=download-url&name=text.txt&url=" + encode(i_data), i_user).body());
        // The same user may not fetch an address of this server through download-url.
        assertEquals(403, get(i_url + "?action=download-url&url=" + encode("http://localhost:" + m_port + "/robots.txt"), i_user).statusCode(),
                "a user fetches no address of this machine");
    }

    // ------------------------------------------------------------------------------------------
    // Threads
    // ------------------------------------------------------------------------------------------

    @Test
    void pausesListsPurgesAndResumesTheLibraryTasks() throws Exception {
        // Three songs are queued while the library's tasks are paused, then purged, so none gets
        // into the library.
        File i_media = folder("threads");
        String[] i_titles = { "Purged One", "Purged Two", "Purged Three" };
        // Pausing first keeps the add-file tasks queued instead of running.
        assertEquals(200, get(m_lib + "library/?action=pause-threads", m_sid).statusCode());
        // The finally block resumes the tasks even if an assertion fails, so the shared library
        // keeps working for later tests.
        try {
            for (int i = 0; i < i_titles.length; i++) {
                get(m_lib + "library/?action=add-file&path=" + encode(song(i_media, "purged" + i + ".mp3", i_titles[i], "Purged").getAbsolutePath()), m_sid);
            }
            // The threads answer reports paused and names each queued file.
            String i_threads = get(m_lib + "library/?action=get-threads", m_sid).body();
            assertTrue(i_threads.contains("\"paused\":true"), i_threads);
            for (int i = 0; i < i_titles.length; i++) {
                assertTrue(i_threads.contains(new File(i_media, "purged" + i + ".mp3").getAbsolutePath()), i_threads);
            }
            // max cuts both lists
            String i_max = get(m_lib + "library/?action=get-threads&max=1", m_sid).body();
            // With max=1 the total still counts 3, while both lists hold one entry each; split
            // with -1 keeps trailing empty parts, so one occurrence gives exactly 2 parts.
            assertTrue(i_max.contains("\"total\":3") && i_max.split("\"title\":\"Add ", -1).length == 2 && i_max.split("\"id\":\"tasks\\.", -1).length == 2, i_max);

            // Purging empties the list of threads.
            assertEquals(200, get(m_lib + "library/?action=purge-threads", m_sid).statusCode());
            assertTrue(get(m_lib + "library/?action=get-threads", m_sid).body().contains("\"threads\":[]"));
        } finally {
            get(m_lib + "library/?action=resume-threads", m_sid);
        }
        // After the resume the tasks are reported as not paused.
        assertTrue(get(m_lib + "library/?action=get-threads", m_sid).body().contains("\"paused\":false"));
        // a task added after the resume runs, the purged ones (queued before it) do not
        assertNotNull(add(song(i_media, "kept.mp3", "Kept", "Purged"), "music.medias", "Kept"));
        String i_songs = get(m_lib + "music.medias/?format=json", m_sid).body();
        for (String i_title : i_titles) {
            assertEquals(null, id(i_songs, i_title), i_title);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Scheduled jobs and the online services
    // ------------------------------------------------------------------------------------------

    @Test
    void importsTheMoviesOfAServiceAndFindsAMovieThere() throws Exception {
        // Files of a stub provider, which answers a movie list and a title search from them.
        File i_data = folder("provider-data");
        // The list returned by the provider, with a single movie "Stub Film".
        write(new File(i_data, "netflix/movies/list=all.xml"), "<movies><movie url=\"https://www.netflix.com/title/70\" title=\"Stub Film\" year=\"2001\"/></movies>");
        // The search result for the title "found".
        write(new File(i_data, "netflix/search/title=found.xml"), "<movies><movie url=\"https://www.netflix.com/title/71\" title=\"found\" year=\"2011\"/></movies>");
        // The stub serves i_data; getPort tells where it listens.
        pProviderServiceStub i_stub = new pProviderServiceStub(i_data, 0);
        // Points the server's provider URL at the stub; the finally block clears it again.
        System.setProperty("provider.netflix.url", "http://127.0.0.1:" + i_stub.getPort() + "/netflix");
        try {
            // tasks.4 imports the catalogue of Netflix
            assertEquals(200, get(m_lib + "library/?action=start-autoadd-user-job&job-id=tasks.4", m_sid).statusCode());
            assertNotNull(id(poll(m_lib + "movies.medias/?format=json", p_body -> id(p_body, "Stub Film") != null), "Stub Film"));

            // finding metadata for a new movie looks it up by its name and imports the match
            assertEquals(200, post(m_lib + "library/?action=set-properties", m_sid, "library_find_on_netflix_enabled=true").statusCode());
            add(video(folder("provider-movie"), "found.mp4", 1), "movies.medias", "found");
            // Polls until "name":"found" occurs twice, the added file and the imported match: two
            // occurrences split the body into 3 parts.
            String i_movies = poll(m_lib + "movies.medias/?format=json", p_body -> p_body.split("\"name\":\"found\"", -1).length == 3);
            assertEquals(3, i_movies.split("\"name\":\"found\"", -1).length, i_movies);
        } finally {
            post(m_lib + "library/?action=set-properties", m_sid, "library_find_on_netflix_enabled=false");
            System.clearProperty("provider.netflix.url");
            i_stub.stop();
        }
    }

    /**
     * Writes p_text to p_file, creating its parent folders first.
     */
    private static void write(File p_file, String p_text) throws Exception {
        p_file.getParentFile().mkdirs();
        Files.writeString(p_file.toPath(), p_text);
    }

    // ------------------------------------------------------------------------------------------
    // DLNA
    // ------------------------------------------------------------------------------------------

    @Test
    void offersTheLibraryToDLNAClients() throws Exception {
        // A tagged song is added so the DLNA tree holds an album and an item.
        File i_song = song(folder("dlna"), "dlna.mp3", "Dlna Song", "Dlna Album");
        add(i_song, "music.medias", "Dlna Song");
        // The id of the first library, which is also the id of its container in the DLNA tree.
        String i_lib = pMediaLibraryHTTPViewer.getMediaLibraries().get(0).getID();
        // The root "0" lists the library as a container whose parent is "0".
        assertTrue(browse("0").contains("<container id=\"" + i_lib + "\" parentID=\"0\""));
        // The library contains a music container, which contains the albums container; their ids
        // are built from the library id.
        assertTrue(browse(i_lib).contains("<container id=\"" + i_lib + "/music\""));
        assertTrue(browse(i_lib + "/music").contains("<container id=\"" + i_lib + "/music.albums\""));
        // Albums are titled "artist - album".
        Matcher i_album = Pattern.compile("<container id=\"([^\"]+)\"[^>]*><dc:title>Some Artist - Dlna Album</dc:title>").matcher(browse(i_lib + "/music.albums"));
        assertTrue(i_album.find());

        // the album holds the song, which a client plays from the address of the item
        String i_items = browse(i_album.group(1));
        // The item of the song carries its play URL as the text of its res element.
        Matcher i_item = Pattern.compile("<item [^>]*><dc:title>Dlna Song</dc:title>.*<res [^>]*>([^<]+)</res></item>").matcher(i_items);
        assertTrue(i_item.find(), i_items);
        // The URL is fetched with no session, and the body must be the whole song.
        HttpResponse<byte[]> i_play = CLIENT.send(HttpRequest.newBuilder(URI.create(i_item.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, i_play.statusCode());
        assertEquals(i_song.length(), i_play.body().length);

        // a metadata browse answers the object itself
        String i_root = new pDirectoryService().browse("0", BrowseFlag.METADATA, "*", 0, 100, new SortCriterion[0]).getResult();
        assertTrue(i_root.contains("id=\"0\" parentID=\"-1\"") && !i_root.contains("id=\"" + i_lib + "\""), i_root);
        // A METADATA browse of the album reports one child and the album title.
        String i_meta = new pDirectoryService().browse(i_album.group(1), BrowseFlag.METADATA, "*", 0, 100, new SortCriterion[0]).getResult();
        assertTrue(i_meta.contains("childCount=\"1\" id=\"" + i_album.group(1) + "\"") && i_meta.contains("<dc:title>Some Artist - Dlna Album</dc:title>"), i_meta);
    }

    /**
     * Direct children of p_id, from index 0, at most 100, with every property ("*") and no sort
     * order; answers the result text.
     */
    private static String browse(String p_id) throws Exception {
        BrowseResult i_result = new pDirectoryService().browse(p_id, BrowseFlag.DIRECT_CHILDREN, "*", 0, 100, new SortCriterion[0]);
        return i_result.getResult();
    }
}
