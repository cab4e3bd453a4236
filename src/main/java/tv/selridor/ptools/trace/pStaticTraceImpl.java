/*
 * Holds one shared pTraceImpl for the whole program and hands the level checks and the debug,
 * info, warn and error calls on to it. Its levels are set once, in the static block, from a system
 * property read when the class is first loaded; later changes go through getTracer().
 */
package tv.selridor.ptools.trace;

/**
 * The program's trace, written to System.err. Its level is set by the system property
 * "tv.selridor.trace.level": error, warning, info (the default) or debug; each level includes
 * those before it. Callers test a level before building a message:
 * {@code if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(prefix, parts...)}.
 */
public class pStaticTraceImpl {
    public static final String PNAME_TRACE_LEVEL = "tv.selridor.trace.level";

    private static final pTraceImpl TRACER = new pTraceImpl();

    static {
        // The value is trimmed and lowercased, so " Warning " is read as "warning", which gives
        // rank 1: error and warn on, info and debug off. Unknown values fall to rank 2, like info.
        String i_level = System.getProperty(PNAME_TRACE_LEVEL, "info").trim().toLowerCase();
        int i_rank;
        switch (i_level) {
            case "error":
                i_rank = 0;
                break;
            case "warn":
            case "warning":
                i_rank = 1;
                break;
            case "debug":
                i_rank = 3;
                break;
            default:
                i_rank = 2;
        }
        // All four levels are set explicitly, so the result does not depend on pTraceImpl's own
        // defaults; error is always on.
        TRACER.setLevel(pTraceImpl.LEVEL_ERROR, true);
        TRACER.setLevel(pTraceImpl.LEVEL_WARN, i_rank >= 1);
        TRACER.setLevel(pTraceImpl.LEVEL_INFO, i_rank >= 2);
        TRACER.setLevel(pTraceImpl.LEVEL_DEBUG, i_rank >= 3);
    }

    public static pTraceImpl getTracer() {
        return TRACER;
    }

    public static boolean isDebugEnabled() {
        return TRACER.isDebugEnabled();
    }

    public static boolean isInfoEnabled() {
        return TRACER.isInfoEnabled();
    }

    public static boolean isWarningEnabled() {
        return TRACER.isWarningEnabled();
    }

    public static boolean isErrorEnabled() {
        return TRACER.isErrorEnabled();
    }

    public static void debug(String p_prefix, Object... p_parts) {
        TRACER.debug(p_prefix, p_parts);
    }

    public static void info(String p_prefix, Object... p_parts) {
        TRACER.info(p_prefix, p_parts);
    }

    public static void warn(String p_prefix, Object... p_parts) {
        TRACER.warn(p_prefix, p_parts);
    }

    public static void error(String p_prefix, Object... p_parts) {
        TRACER.error(p_prefix, p_parts);
    }
}
