/*
 * Keeps the program's plug-ins in a map by id, in order of registration, and starts or stops each
 * with a trace line first. The map is guarded by the instance lock, but start() and stop() of the
 * plug-ins run outside it. stopPlugins() walks a copy of the registrations in reverse, and
 * append() writes them all into one JSON array.
 */
package tv.selridor.fwrk.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The plug-ins of the program, by id: they are registered as they are created, started and
 * stopped on request, and stopped when the program exits.
 */
public class pPluginManager {
    /**
     * Insertion order is what stopPlugins() reverses and append() lists; putting an id again
     * replaces the plug-in but keeps the id's first position.
     */
    private final LinkedHashMap<String, pPlugin> m_plugins = new LinkedHashMap<String, pPlugin>();

    /**
     * Registers p_plugin under its id (replacing a plug-in with the same id).
     */
    public synchronized void addPlugin(pPlugin p_plugin) {
        m_plugins.put(p_plugin.getID(), p_plugin);
    }

    /**
     * The plug-in with the id p_id, or null.
     */
    public synchronized pPlugin getPluginByID(String p_id) {
        return m_plugins.get(p_id);
    }

    public void startPlugin(pPlugin p_plugin) {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("PluginManager", "Starting plug-in: ", p_plugin.getID());
        }
        p_plugin.start();
    }

    public void stopPlugin(pPlugin p_plugin) {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("PluginManager", "Stopping plug-in: ", p_plugin.getID());
        }
        p_plugin.stop();
    }

    /**
     * Stops every running plug-in, the last registered first.
     */
    public void stopPlugins() {
        ArrayList<pPlugin> i_plugins;
        synchronized (this) {
            // The copy lets the plug-ins stop without the lock held, so other threads calling into
            // the manager meanwhile are not held up by slow stops.
            i_plugins = new ArrayList<pPlugin>(m_plugins.values());
        }
        for (int i = i_plugins.size() - 1; i >= 0; i--) {
            pPlugin i_plugin = i_plugins.get(i);
            if (i_plugin.canStop()) {
                stopPlugin(i_plugin);
            }
        }
    }

    /**
     * Adds the array "plugins" with each plug-in's id, name and state.
     */
    public synchronized void append(pJSONObjectBuilder p_builder) {
        p_builder.addArray("plugins");
        for (pPlugin i_plugin : m_plugins.values()) {
            i_plugin.append(p_builder);
        }
        p_builder.closeArray();
    }
}
