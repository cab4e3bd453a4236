/*
 * Serves XML files from a data folder over HTTP on the loopback address for the provider clients,
 * in place of the online services. Every GET gets the same fixed file each time, chosen only by
 * its raw path and query; other methods get 405, and an absent file or a path outside the folder
 * gets 404.
 */
package tv.selridor.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not part of the program: replaces the online streaming services (Netflix, Amazon Prime
 * Video, BBC iPlayer, Crunchyroll) that the clients of tv.selridor.fwrk.media.library.provider
 * ask, which can't be reached here. Point a provider's address setting (provider.netflix.url,
 * provider.amazon.url, provider.iplayer.url, provider.crunchyroll.url) at
 * http://127.0.0.1:PORT/SERVICE.
 * <p>
 * It answers each GET with the file of its data folder that the request names, as XML: the path,
 * then the query as sent (URL-encoded), then ".xml"; without a query, the path then ".xml". So
 * GET /netflix/movies?list=all answers DATA/netflix/movies/list=all.xml, and
 * GET /netflix/movie?url=https%3A%2F%2Fwww.netflix.com%2Ftitle%2F1 answers
 * DATA/netflix/movie/url=https%3A%2F%2Fwww.netflix.com%2Ftitle%2F1.xml. A missing file answers 404.
 * <p>
 * Start: java stubs/tv/selridor/stubs/pProviderServiceStub.java DATA_FOLDER [PORT] (Java's
 * single-file launch, from a checkout; 0 or none: a free port; the address is printed), or new
 * pProviderServiceStub(folder, port) in a test.
 */
public class pProviderServiceStub {
    private final File m_folder;

    private final HttpServer m_server;

    /**
     * Serves p_folder on the loopback address, port p_port (0: a free port).
     */
    public pProviderServiceStub(File p_folder, int p_port) throws IOException {
        m_folder = p_folder.getCanonicalFile();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange p_exchange) throws IOException {
        try {
            if (!"GET".equals(p_exchange.getRequestMethod())) {
                p_exchange.sendResponseHeaders(405, -1);
                return;
            }
            File i_file = getFile(p_exchange.getRequestURI());
            if (i_file == null || !i_file.isFile()) {
                p_exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] i_body = Files.readAllBytes(i_file.toPath());
            p_exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            p_exchange.sendResponseHeaders(200, i_body.length);
            try (OutputStream i_out = p_exchange.getResponseBody()) {
                i_out.write(i_body);
            }
        } finally {
            p_exchange.close();
        }
    }

    /**
     * The file that p_uri names, or null when it would lie outside the data folder.
     */
    private File getFile(URI p_uri) throws IOException {
        String i_query = p_uri.getRawQuery();
        String i_name = p_uri.getRawPath() + ((i_query != null) ? "/" + i_query : "") + ".xml";
        File i_file = new File(m_folder, i_name).getCanonicalFile();
        return i_file.getPath().startsWith(m_folder.getPath() + File.separator) ? i_file : null;
    }

    public static void main(String[] p_args) throws IOException {
        if (p_args.length < 1) {
            System.err.println("Usage: java tv.selridor.stubs.pProviderServiceStub DATA_FOLDER [PORT]");
            System.exit(2);
        }
        pProviderServiceStub i_stub = new pProviderServiceStub(new File(p_args[0]), (p_args.length > 1) ? Integer.parseInt(p_args[1]) : 0);
        System.out.println("http://127.0.0.1:" + i_stub.getPort() + "/");
    }
}
