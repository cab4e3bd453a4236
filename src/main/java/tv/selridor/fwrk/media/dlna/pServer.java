/*
 * Runs a jUPnP service with its own HTTP transport and publishes a media server device through it.
 * start builds the service with a configuration whose stream server and client are the nested
 * classes here. createDevice needs a started service and registers a device, and stop shuts the
 * service down so start can run again; all three share m_upnp under the instance lock. Incoming
 * requests pass from pStreamServer's HttpServer to the jUPnP router with a pConnection for the
 * addresses, and outgoing ones go through pStreamClient.
 */
package tv.selridor.fwrk.media.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The DLNA server: a UPnP service (jUPnP) that announces a media server device whose
 * ContentDirectory service is pDirectoryService. The addresses to use may be given by the system
 * property "org.fourthline.cling.network.useAddresses" (or "org.jupnp.network.useAddresses").
 * The HTTP transport of jUPnP's default configuration needs a servlet container that a plain
 * program does not have, so the service uses the JDK's: its HTTP server for the descriptions and
 * control requests, HttpURLConnection for the requests it sends.
 */
public class pServer {
    public static final String PNAME_USE_ADDRESSES = "org.fourthline.cling.network.useAddresses";

    public static final String PNAME_JUPNP_USE_ADDRESSES = "org.jupnp.network.useAddresses";

    private UpnpService m_upnp;

    /**
     * Starts the UPnP service.
     */
    public synchronized void start() {
        if (m_upnp != null) {
            return;
        }
        String i_addresses = System.getProperty(PNAME_USE_ADDRESSES);
        // The legacy property name is copied to the jUPnP one before the service is built, and
        // only when the jUPnP one is unset, so an explicit jUPnP value wins.
        if (i_addresses != null && System.getProperty(PNAME_JUPNP_USE_ADDRESSES) == null) {
            System.setProperty(PNAME_JUPNP_USE_ADDRESSES, i_addresses);
        }
        m_upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration() {
            @Override
            public StreamClient<?> createStreamClient() {
                // pStreamClientConfiguration overrides nothing, so timeouts and user agent come
                // from the AbstractStreamClientConfiguration defaults.
                return new pStreamClient(new pStreamClientConfiguration(getSyncProtocolExecutorService()));
            }

            @Override
            public StreamServer<?> createStreamServer(NetworkAddressFactory p_addresses) {
                // The port comes from jUPnP's network address factory. The port actually bound is
                // read back through getPort.
                return new pStreamServer(p_addresses.getStreamListenPort());
            }
        });
        m_upnp.startup();
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(pDirectoryService.TRACE_PREFIX, "UPnP service started");
        }
    }

    /**
     * Announces a media server device named p_name.
     */
    @SuppressWarnings("unchecked")
    public synchronized LocalDevice createDevice(String p_name) throws ValidationException {
        // The device goes into the running service's registry, so start must come first.
        if (m_upnp == null) {
            throw new IllegalStateException("The UPnP service is not started");
        }
        // Both services are bound from their annotations and given a default manager that creates
        // the service object for that class.
        LocalService<pDirectoryService> i_directory = new AnnotationLocalServiceBinder().read(pDirectoryService.class);
        i_directory.setManager(new DefaultServiceManager<pDirectoryService>(i_directory, pDirectoryService.class));
        LocalService<ConnectionManagerService> i_connections = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        i_connections.setManager(new DefaultServiceManager<ConnectionManagerService>(i_connections, ConnectionManagerService.class));

        // UDN.uniqueSystemIdentifier derives the id from p_name and the host, so the same name
        // gives the same identity on each run.
        LocalDevice i_device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(p_name)), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(p_name, new ManufacturerDetails("selridor"), new ModelDetails("Media Library", "Media library server", "1")),
                new LocalService[] { i_directory, i_connections });
        // Adding the device to the registry is what announces it on the network.
        m_upnp.getRegistry().addDevice(i_device);
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(pDirectoryService.TRACE_PREFIX, "Media server announced: ", p_name);
        }
        return i_device;
    }

    /**
     * Withdraws the devices and stops the UPnP service.
     */
    public synchronized void stop() {
        if (m_upnp == null) {
            return;
        }
        // Shutdown withdraws the registered devices before m_upnp is cleared, which lets a later
        // start build a fresh service.
        m_upnp.shutdown();
        m_upnp = null;
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(pDirectoryService.TRACE_PREFIX, "UPnP service stopped");
        }
    }

    /**
     * Answers the HTTP requests of UPnP clients with the JDK's HTTP server.
     */
    private static class pStreamServer implements StreamServer<StreamServerConfiguration> {
        private final StreamServerConfiguration m_configuration;

        private HttpServer m_server;

        pStreamServer(final int p_port) {
            m_configuration = new StreamServerConfiguration() {
                @Override
                public int getListenPort() {
                    return p_port;
                }
            };
        }

        @Override
        public synchronized void init(InetAddress p_address, final Router p_router) throws InitializationException {
            try {
                // Binds to the address and port that jUPnP passes. A backlog of 0 leaves the queue
                // length to the system.
                m_server = HttpServer.create(new InetSocketAddress(p_address, m_configuration.getListenPort()), 0);
                // Requests run on jUPnP's stream server executor rather than on the HttpServer
                // default thread.
                m_server.setExecutor(p_router.getConfiguration().getStreamServerExecutorService());
                // Every path goes to the router. The HttpExchangeUpnpStream subclass replaces only
                // createConnection, so that the request reports the exchange's addresses through
                // pConnection.
                m_server.createContext("/", p_exchange -> p_router.received(new HttpExchangeUpnpStream(p_router.getProtocolFactory(), p_exchange) {
                    @Override
                    protected Connection createConnection() {
                        return new pConnection(p_exchange);
                    }
                }));
            } catch (IOException ex) {
                // A bind failure becomes an InitializationException carrying the address and the
                // cause.
                throw new InitializationException("Could not start the HTTP server on " + p_address + ": " + ex, ex);
            }
        }

        @Override
        public synchronized int getPort() {
            // Reads the port actually bound, which differs from the configured one when that was
            // 0. init must have run first, since it sets m_server.
            return m_server.getAddress().getPort();
        }

        @Override
        public StreamServerConfiguration getConfiguration() {
            return m_configuration;
        }

        @Override
        public synchronized void run() {
            // The server accepts requests only from this call on, after init has bound it.
            m_server.start();
        }

        @Override
        public synchronized void stop() {
            if (m_server != null) {
                // Waits at most one second for running exchanges. A stop before init does nothing.
                m_server.stop(1);
            }
        }
    }

    /**
     * The connection of an HTTP request.
     */
    private static class pConnection implements Connection {
        private final HttpExchange m_exchange;

        pConnection(HttpExchange p_exchange) {
            m_exchange = p_exchange;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public InetAddress getRemoteAddress() {
            // Each address is null when the exchange has none.
            return (m_exchange.getRemoteAddress() != null) ? m_exchange.getRemoteAddress().getAddress() : null;
        }

        @Override
        public InetAddress getLocalAddress() {
            return (m_exchange.getLocalAddress() != null) ? m_exchange.getLocalAddress().getAddress() : null;
        }
    }

    /**
     * Exists only to pass the executor to the abstract base, which supplies the timeouts and the
     * user agent.
     */
    private static class pStreamClientConfiguration extends AbstractStreamClientConfiguration {
        pStreamClientConfiguration(ExecutorService p_executor) {
            super(p_executor);
        }
    }

    /**
     * Sends the HTTP requests of the UPnP service (event notifications, descriptions of other
     * devices) with HttpURLConnection.
     */
    private static class pStreamClient implements StreamClient<pStreamClientConfiguration> {
        private final pStreamClientConfiguration m_configuration;

        pStreamClient(pStreamClientConfiguration p_configuration) {
            m_configuration = p_configuration;
        }

        @Override
        public pStreamClientConfiguration getConfiguration() {
            return m_configuration;
        }

        @Override
        public StreamResponseMessage sendRequest(StreamRequestMessage p_request) throws InterruptedException {
            HttpURLConnection i_connection = null;
            try {
                i_connection = (HttpURLConnection) p_request.getOperation().getURI().toURL().openConnection();
                i_connection.setRequestMethod(p_request.getOperation().getHttpMethodName());
                // Timeouts are configured in seconds while HttpURLConnection takes milliseconds,
                // so 10 becomes 10000.
                i_connection.setConnectTimeout(m_configuration.getTimeoutSeconds() * 1000);
                i_connection.setReadTimeout(m_configuration.getTimeoutSeconds() * 1000);
                // Redirects are not followed, so a 3xx comes back to jUPnP as the response itself.
                i_connection.setInstanceFollowRedirects(false);
                i_connection.setRequestProperty("User-Agent",
                        m_configuration.getUserAgentValue(p_request.getUdaMajorVersion(), p_request.getUdaMinorVersion()));
                // Headers with several values are added one by one, so no value replaces another.
                for (Map.Entry<String, List<String>> i_header : p_request.getHeaders().entrySet()) {
                    for (String i_value : i_header.getValue()) {
                        i_connection.addRequestProperty(i_header.getKey(), i_value);
                    }
                }
                if (p_request.hasBody()) {
                    // String bodies are sent as UTF-8 bytes, and byte bodies as they are.
                    byte[] i_body = (p_request.getBodyType() == UpnpMessage.BodyType.STRING) ? p_request.getBodyString().getBytes("UTF-8")
                            : p_request.getBodyBytes();
                    i_connection.setDoOutput(true);
                    // Fixed-length streaming sends a Content-Length equal to the body size and
                    // writes without buffering the body again.
                    i_connection.setFixedLengthStreamingMode(i_body.length);
                    try (OutputStream i_out = i_connection.getOutputStream()) {
                        i_out.write(i_body);
                    }
                }
                // getResponseCode sends the request and reads the status. A missing reason phrase
                // becomes the text null through String.valueOf.
                int i_code = i_connection.getResponseCode();
                StreamResponseMessage i_response = new StreamResponseMessage(new UpnpResponse(i_code, String.valueOf(i_connection.getResponseMessage())));
                UpnpHeaders i_headers = new UpnpHeaders();
                for (Map.Entry<String, List<String>> i_header : i_connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key, which is left out
                    // of the headers.
                    if (i_header.getKey() != null) {
                        i_headers.put(i_header.getKey(), i_header.getValue());
                    }
                }
                i_response.setHeaders(i_headers);
                // Codes of 400 and above have their body on the error stream, because
                // getInputStream throws for them. That stream may be null when there is no body.
                InputStream i_in = (i_code < 400) ? i_connection.getInputStream() : i_connection.getErrorStream();
                if (i_in != null) {
                    ByteArrayOutputStream i_body = new ByteArrayOutputStream();
                    try (InputStream i_stream = i_in) {
                        i_stream.transferTo(i_body);
                    }
                    if (i_body.size() > 0) {
                        // A body with no content type or a text type is kept as characters, any
                        // other as bytes. An empty body leaves the response without one.
                        if (i_response.isContentTypeMissingOrText()) {
                            i_response.setBodyCharacters(i_body.toByteArray());
                        } else {
                            i_response.setBody(UpnpMessage.BodyType.BYTES, i_body.toByteArray());
                        }
                    }
                }
                return i_response;
            } catch (IOException ex) {
                // Any I/O failure, a timeout included, is traced and answered with null instead of
                // a response.
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn(pDirectoryService.TRACE_PREFIX, "HTTP request failed: ", p_request.getOperation().getURI(), ": ", ex.toString());
                }
                return null;
            } finally {
                if (i_connection != null) {
                    i_connection.disconnect();
                }
            }
        }

        @Override
        public void stop() {
            // each request closes its own connection
        }
    }
}
