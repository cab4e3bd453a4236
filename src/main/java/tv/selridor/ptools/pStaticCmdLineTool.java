/*
 * Holds a program's usage and component properties, and applies the usage to the command line.
 * parseArgs() delegates to pUsage.parseArgs(), then reports any errors by trace, optionally prints
 * the usage text on standard error and optionally exits with code 2.
 */
package tv.selridor.ptools;

import java.util.Collections;
import java.util.List;

import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;

/**
 * The command line engine of a program: its component properties, and its usage (pUsage) that the
 * command line is read against.
 */
public class pStaticCmdLineTool {
    /**
     * Component property: "true" prints the usage one line per argument.
     */
    public static final String PNAME_USAGE_COMPACT_CMDLINE = "usage.compact.cmdline";

    /**
     * The exit code after a wrong command line.
     */
    private static final int EXIT_CODE_USAGE = 2;

    private final pProperties m_props_component = new pProperties();

    private volatile pUsage m_usage;

    public pStaticCmdLineTool() {
    }

    public pProperties getComponentProperties() {
        return m_props_component;
    }

    public pUsage getUsageArgs() {
        return m_usage;
    }

    public void setUsageArgs(pUsage p_usage) {
        m_usage = p_usage;
    }

    /**
     * Reads p_args against the usage (see pUsage.parseArgs). On a wrong argument, traced as a
     * warning, the usage is printed when p_print_usage is set and the program exits when p_exit
     * is set.
     */
    public void parseArgs(String[] p_args, boolean p_print_usage, boolean p_exit) {
        // Read once into a local, so a concurrent setUsageArgs() cannot swap the usage halfway.
        pUsage i_usage = m_usage;
        // An empty command line is never an error, even when no usage is set.
        if ((p_args == null) || (p_args.length == 0)) {
            return;
        }
        // Without a usage, every argument is wrong, and they are reported together as one error.
        List<String> i_errors = (i_usage != null) ? i_usage.parseArgs(p_args)
                : Collections.singletonList("No arguments expected: " + String.join(" ", p_args));
        if (i_errors.isEmpty()) {
            return;
        }
        if (pStaticTraceImpl.isWarningEnabled()) {
            for (String i_error : i_errors) {
                pStaticTraceImpl.warn("CmdLine", i_error);
            }
        }
        if (p_print_usage && (i_usage != null)) {
            System.err.print("Usage:" + System.lineSeparator()
                    + i_usage.toUsageString("true".equalsIgnoreCase(m_props_component.getProperty(PNAME_USAGE_COMPACT_CMDLINE))));
        }
        if (p_exit) {
            System.exit(EXIT_CODE_USAGE);
        }
    }
}
