package tv.selridor.fwrk.media.dlna;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The DLNA server: a UPnP service (jUPnP) that announces a media server device whose
 * ContentDirectory service is pDirectoryService. The addresses to use may be given by the system
 * property "org.fourthline.cling.network.useAddresses" (or "org.jupnp.network.useAddresses").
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
        if (i_addresses != null && System.getProperty(PNAME_JUPNP_USE_ADDRESSES) == null) {
            System.setProperty(PNAME_JUPNP_USE_ADDRESSES, i_addresses);
        }
        m_upnp = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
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
        if (m_upnp == null) {
            throw new IllegalStateException("The UPnP service is not started");
        }
        LocalService<pDirectoryService> i_directory = new AnnotationLocalServiceBinder().read(pDirectoryService.class);
        i_directory.setManager(new DefaultServiceManager<pDirectoryService>(i_directory, pDirectoryService.class));
        LocalService<ConnectionManagerService> i_connections = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        i_connections.setManager(new DefaultServiceManager<ConnectionManagerService>(i_connections, ConnectionManagerService.class));

        LocalDevice i_device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(p_name)), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(p_name, new ManufacturerDetails("selridor"), new ModelDetails("Media Library", "Media library server", "1")),
                new LocalService[] { i_directory, i_connections });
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
        m_upnp.shutdown();
        m_upnp = null;
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info(pDirectoryService.TRACE_PREFIX, "UPnP service stopped");
        }
    }
}
