/*
 * Static platform facts; the OS test runs once, at class load, and a missing "os.name" counts as
 * not Windows.
 */
package tv.selridor.ptools.runtime;

/**
 * Facts about the running platform, and the program's exit codes.
 */
public class pRuntime {
    public static final int EXIT_CODE_SUCCESS = 0;

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    public static boolean isWindows() {
        return WINDOWS;
    }
}
