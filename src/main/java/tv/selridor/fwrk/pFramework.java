/*
 * Holds the one framework instance of the program, created on the first getDefaultInstance() call,
 * with the command line engine, a two-thread scheduled timer, the plug-in manager and the time the
 * instance was created. The reboot properties are loaded lazily: the first getRebootProperties()
 * call reads the file and deletes it, and every later call returns that cached result. exit()
 * works in two phases: a prepare call stops the plug-ins and then the timer once, and a final call
 * ends the process. toJSONString() reports the start date followed by the plug-ins' own JSON.
 */
package tv.selridor.fwrk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import tv.selridor.fwrk.plugin.pPluginManager;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.pStaticCmdLineTool;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The framework of the running program (one default instance): its values (putValue, getValue)
 * shared by all parts, its settings (the class settings file), its command line engine, its
 * default timer, its plug-ins, and the exit of the program.
 */
public class pFramework extends pFrameworkObject implements pString.pHasJSONString {
    /**
     * The file, in the configuration folder, that holds the properties handed to the program at
     * its next start after a reboot (for instance "media-library0", "media-library1" ... with the
     * library folders to open). It is read once and then deleted.
     */
    private static final String FILE_REBOOT_PROPERTIES = "reboot.properties";

    /**
     * The JVM initializes this holder class on the first getDefaultInstance() call and not before,
     * and class initialization runs once, so concurrent first callers still share a single
     * instance.
     */
    private static final class pHolder {
        static final pFramework INSTANCE = new pFramework();
    }

    private final pStaticCmdLineTool m_engine = new pStaticCmdLineTool();

    /**
     * A ScheduledThreadPoolExecutor keeps a fixed pool of its core size, so at most two timer jobs
     * run at the same time and the others wait their turn.
     */
    private final ScheduledThreadPoolExecutor m_timer = new ScheduledThreadPoolExecutor(2, new pThreadFactory("Framework Timer ", true));

    private final pPluginManager m_plugins = new pPluginManager();

    /**
     * Set when the instance is built, so it is the start time of the program as seen by the
     * framework; append() reports it as "started".
     */
    private final long m_date_started = System.currentTimeMillis();

    /**
     * Stays null when there was no reboot file or when loading it failed.
     */
    private Properties m_props_reboot;

    /**
     * Set on the first call whether or not the file exists, so a file that appears later in the
     * run is never read.
     */
    private boolean m_reboot_read;

    /**
     * Makes the stopping in exit() run only once, even when a prepare call and a final call both
     * arrive.
     */
    private boolean m_exit_prepared;

    private pFramework() {
        super("*");
        // Setting the name here makes toString() show "pFramework(Framework)" instead of the
        // placeholder id.
        setName("Framework");
        // Cancelled delayed jobs leave the queue at once instead of staying there until their
        // delay runs out.
        m_timer.setRemoveOnCancelPolicy(true);
    }

    public static pFramework getDefaultInstance() {
        return pHolder.INSTANCE;
    }

    /**
     * The command line engine: the program's usage, its arguments and its component properties.
     */
    public pStaticCmdLineTool getEngine() {
        return m_engine;
    }

    /**
     * The timer that runs the delayed and repeated jobs of the program, on daemon threads.
     */
    public ScheduledExecutorService getDefaultTimer() {
        return m_timer;
    }

    public pPluginManager getPluginManager() {
        return m_plugins;
    }

    /**
     * The properties handed to this start by a reboot (see FILE_REBOOT_PROPERTIES), or null when
     * the program was not rebooted.
     */
    public synchronized Properties getRebootProperties() {
        if (!m_reboot_read) {
            m_reboot_read = true;
            File i_file = new File(pConfigUtil.getConfFolder(), FILE_REBOOT_PROPERTIES);
            if (i_file.isFile()) {
                Properties i_props = new Properties();
                try (InputStream i_in = new FileInputStream(i_file)) {
                    i_props.load(i_in);
                    // Assigned only after load() returns, so a failed read leaves the properties
                    // null even if part of the file was parsed.
                    m_props_reboot = i_props;
                } catch (IOException ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("Framework", "Failed to read: ", i_file.getAbsolutePath(), ex);
                    }
                }
                // The file is deleted even after a failed read, so that a bad file is not read
                // again at the next start. A failed delete is only traced, and the same file will
                // then be found at the next start.
                if (!i_file.delete() && pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("Framework", "Failed to delete: ", i_file.getAbsolutePath());
                }
            }
        }
        return m_props_reboot;
    }

    /**
     * Ends the program. With p_prepare, only stops what the framework runs (its plug-ins and its
     * timer) so that the caller can stop its own services before the final call; without it,
     * does that if not done yet and ends the process with p_code.
     */
    public void exit(int p_code, boolean p_prepare) {
        // The check and the stopping happen under the lock, so two threads calling exit() together
        // stop the plug-ins and the timer only once. Plug-ins are stopped before shutdownNow(),
        // which interrupts running timer jobs and drops the waiting ones.
        synchronized (this) {
            if (!m_exit_prepared) {
                m_exit_prepared = true;
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info("Framework", "Exiting (", Integer.toString(p_code), ")...");
                }
                m_plugins.stopPlugins();
                m_timer.shutdownNow();
            }
        }
        // Runs outside the lock. For example, exit(1, true) followed by exit(1, false) stops
        // everything in the first call, and the second call only traces and ends the process.
        if (!p_prepare) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("Framework", "Exit: ", Integer.toString(p_code));
            }
            System.exit(p_code);
        }
    }

    @Override
    public String toJSONString() {
        // A new builder is made for each call, so the result reflects the plug-ins' state at the
        // time of the call.
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    /**
     * Adds the start date of the framework and its plug-ins.
     */
    @Override
    public void append(pJSONObjectBuilder p_builder) {
        p_builder.addDateMember("started", m_date_started);
        m_plugins.append(p_builder);
    }
}
