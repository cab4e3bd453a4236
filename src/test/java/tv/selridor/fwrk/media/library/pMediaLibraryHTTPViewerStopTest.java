/*
 * Starts the media library program from main with three library folders inside a temporary folder
 * and on a free port, then opens an admin session over HTTP. It asks the server to stop the
 * "media" plug-in and waits until the program lists no libraries and the library cache holds none
 * of their IDs. Last, it checks that the server no longer accepts connections.
 */
package tv.selridor.fwrk.media.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Stopping the media plug-in (as the shutdown does) closes every open library and stops the HTTP
 * server. It needs a program of its own, since it ends it.
 */
public class pMediaLibraryHTTPViewerStopTest {
    @Test
    void stoppingThePluginClosesTheLibrariesAndTheServer() throws Exception {
        File i_root = Files.createTempDirectory("viewer-stop-test").toFile();
        // The folder properties are set before main runs, so the program's configuration, local
        // data and temporary files all land under the test's own temporary folder.
        System.setProperty("tv.selridor.conf.folder", new File(i_root, "conf").getPath());
        System.setProperty("tv.selridor.local.folder", new File(i_root, "local").getPath());
        System.setProperty("tv.selridor.temp.folder", new File(i_root, "temp").getPath());
        int i_port;
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
        // program can bind that port itself.
        try (ServerSocket i_socket = new ServerSocket(0)) {
            i_port = i_socket.getLocalPort();
        }
        System.setProperty("server.(*).port", Integer.toString(i_port));
        String[] i_folders = { new File(i_root, "one").getPath(), new File(i_root, "two").getPath(), new File(i_root, "three").getPath() };
        pMediaLibraryHTTPViewer.main(i_folders);
        ArrayList<String> i_ids = new ArrayList<String>();
        // The IDs are collected before the stop, since the libraries are gone from the list
        // afterwards.
        for (pMediaLibrary i_library : pMediaLibraryHTTPViewer.getMediaLibraries()) {
            i_ids.add(i_library.getID());
        }
        assertEquals(i_folders.length, i_ids.size());

        HttpClient i_client = HttpClient.newHttpClient();
        // A GET of /server without a cookie opens a session whose ID comes back in Set-Cookie.
        HttpResponse<String> i_server = i_client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + i_port + "/server")).build(), HttpResponse.BodyHandlers.ofString());
        String i_cookie = i_server.headers().firstValue("Set-Cookie").orElse("");
        // Takes the text between "SID=" (four characters) and the first ';', e.g. "SID=abc;
        // Path=/" gives "abc".
        String i_sid = i_cookie.substring(4, i_cookie.indexOf(';'));
        // The SID goes both in the cookie and in the x-csrf-token header, which a changing request
        // needs.
        HttpRequest i_stop = HttpRequest.newBuilder(URI.create("http://localhost:" + i_port + "/server?stop-plugin&id=media"))
                .header("Cookie", "SID=" + i_sid).header("x-csrf-token", i_sid).build();
        try {
            i_client.send(i_stop, HttpResponse.BodyHandlers.ofString());
        } catch (IOException ex) {
            // the server may stop before it answers
        }

        // Waits at most 100 × 100 ms = 10 s for each condition before asserting it.
        for (int i = 0; i < 100 && !pMediaLibraryHTTPViewer.getMediaLibraries().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(pMediaLibraryHTTPViewer.getMediaLibraries().isEmpty());
        for (String i_id : i_ids) {
            for (int i = 0; i < 100 && pMediaLibrary.CACHE.getLibraryByID(i_id) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(pMediaLibrary.CACHE.getLibraryByID(i_id), "library " + i_id + " is closed");
        }
        HttpRequest i_login = HttpRequest.newBuilder(URI.create("http://localhost:" + i_port + "/login")).build();
        // With the server stopped the connection itself fails, so send throws IOException instead
        // of returning a status.
        assertThrows(IOException.class, () -> i_client.send(i_login, HttpResponse.BodyHandlers.ofString()));
    }
}
