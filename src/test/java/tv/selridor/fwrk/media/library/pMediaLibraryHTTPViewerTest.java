package tv.selridor.fwrk.media.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

import tv.selridor.fwrk.media.dlna.pDirectoryService;

/**
 * Starts the program as its users do (main with a library folder) on a free port, with its
 * folders in a temporary folder, and signs in from this machine.
 */
public class pMediaLibraryHTTPViewerTest {
    private static File m_library;

    private static int m_port;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Path i_root = Files.createTempDirectory("viewer-test");
        System.setProperty("tv.selridor.conf.folder", i_root.resolve("conf").toString());
        System.setProperty("tv.selridor.local.folder", i_root.resolve("local").toString());
        System.setProperty("tv.selridor.temp.folder", i_root.resolve("temp").toString());
        try (ServerSocket i_socket = new ServerSocket(0)) {
            m_port = i_socket.getLocalPort();
        }
        System.setProperty("server.(*).port", Integer.toString(m_port));
        m_library = i_root.resolve("library").toFile();

        pMediaLibraryHTTPViewer.main(new String[] { m_library.getAbsolutePath() });
    }

    private static HttpResponse<String> get(String p_path, String p_sid) throws Exception {
        HttpRequest.Builder i_request = HttpRequest.newBuilder(URI.create("http://localhost:" + m_port + p_path));
        if (p_sid != null) {
            i_request.header("Cookie", "SID=" + p_sid).header("x-csrf-token", p_sid);
        }
        return CLIENT.send(i_request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startsAndLetsThisMachineInAsAdmin() throws Exception {
        assertEquals(m_port, pMediaLibraryHTTPViewer.getPort());
        assertTrue(new File(m_library, "config.cfg").isFile(), "the library is created in its folder");

        HttpResponse<String> i_login = get("/login", null);
        assertEquals(200, i_login.statusCode());
        assertTrue(i_login.body().contains("action=\"/login\""), i_login.body());

        HttpResponse<String> i_server = get("/server", null);
        assertEquals(200, i_server.statusCode());
        String i_cookie = i_server.headers().firstValue("Set-Cookie").orElse("");
        assertTrue(i_cookie.startsWith("SID="), i_cookie);
        String i_sid = i_cookie.substring(4, i_cookie.indexOf(';'));
        assertTrue(i_server.body().contains("Media Library"), i_server.body());

        HttpResponse<String> i_libraries = get("/server?get-libraries", i_sid);
        assertEquals(200, i_libraries.statusCode());
        assertTrue(i_libraries.body().contains("\"state\":\"RUNNING\""), i_libraries.body());
    }

    @Test
    void addsAFileToItsList() throws Exception {
        File i_media = Files.createTempDirectory("viewer-test-media").toFile();
        Process i_ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", new File(i_media, "clip.mp4").getPath())
                .inheritIO().start();
        assertEquals(0, i_ffmpeg.waitFor());

        HttpResponse<String> i_server = get("/server", null);
        String i_cookie = i_server.headers().firstValue("Set-Cookie").orElse("");
        String i_sid = i_cookie.substring(4, i_cookie.indexOf(';'));
        String i_library = "/rose/" + pMediaLibraryHTTPViewer.getMediaLibraries().get(0).getID() + "/";

        HttpResponse<String> i_add = get(i_library + "library/?action=add-file&path=" + i_media.getAbsolutePath(), i_sid);
        assertTrue(i_add.body().contains("\"statusid\""), i_add.body());

        String i_list = "";
        for (int i = 0; i < 100 && !i_list.contains("clip"); i++) {
            Thread.sleep(200);
            i_list = get(i_library + "movies.medias/", i_sid).body();
        }
        assertTrue(i_list.contains("clip"), i_list);
    }

    @Test
    void offersTheLibraryToDLNAClients() throws Exception {
        BrowseResult i_root = new pDirectoryService().browse("0", BrowseFlag.DIRECT_CHILDREN, "*", 0, 10, new SortCriterion[0]);
        assertEquals(1, i_root.getCountLong());
        assertTrue(i_root.getResult().contains("<dc:title>Media Library</dc:title>"), i_root.getResult());
    }
}
