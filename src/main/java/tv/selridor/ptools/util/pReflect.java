/*
 * Stateless static helpers around reflection. They load classes through the context loader, look
 * up constructors with access checks turned off, locate the JAR behind a class's code source, and
 * run two element-type checks over arrays.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Reflection helpers: loading classes by name, building objects through a chosen constructor,
 * finding the JAR file a class comes from, and checking the classes of array elements.
 */
public class pReflect {
    private pReflect() {
    }

    /**
     * The class named p_name, from the thread's context class loader when there is one.
     */
    public static Class<?> loadClass(String p_name) throws ClassNotFoundException {
        ClassLoader i_loader = Thread.currentThread().getContextClassLoader();
        // true initializes the class on loading; without a context loader, Class.forName uses the
        // caller's loader.
        return (i_loader != null) ? Class.forName(p_name, true, i_loader) : Class.forName(p_name);
    }

    /**
     * The constructor of p_class that takes p_types, made accessible even when it is not public.
     */
    public static <T> Constructor<T> getConstructor(Class<T> p_class, Class<?>[] p_types) throws NoSuchMethodException {
        // getDeclaredConstructor sees non-public constructors but not inherited ones; a missing
        // signature throws NoSuchMethodException.
        Constructor<T> i_result = p_class.getDeclaredConstructor(p_types);
        i_result.setAccessible(true);
        return i_result;
    }

    /**
     * A new p_class built by its constructor that takes p_types, given p_args.
     */
    public static <T> T newInstance(Class<T> p_class, Class<?>[] p_types, Object[] p_args) throws ReflectiveOperationException {
        // An exception thrown by the constructor itself arrives wrapped in
        // InvocationTargetException.
        return getConstructor(p_class, p_types).newInstance(p_args);
    }

    /**
     * The JAR file that p_class was loaded from, or null when it does not come from a JAR (a
     * folder of classes, say).
     */
    public static File getJARFile(Class<?> p_class) {
        CodeSource i_source = p_class.getProtectionDomain().getCodeSource();
        URL i_url = (i_source != null) ? i_source.getLocation() : null;
        // Only file: URLs can name a local file; any other scheme gives null.
        if (i_url == null || !"file".equals(i_url.getProtocol())) {
            return null;
        }
        try {
            // Going through the URI decodes escapes such as %20 in the path.
            File i_file = new File(i_url.toURI());
            // A folder of classes is a directory, not a file, and so gives null.
            return i_file.isFile() ? i_file : null;
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Whether every element of p_objects is a p_class (true for an empty array, false for null).
     */
    public static boolean isListOf(Object[] p_objects, Class<?> p_class) {
        if (p_objects == null) {
            return false;
        }
        for (Object i_object : p_objects) {
            // isInstance is false for null, so a null element makes the answer false.
            if (!p_class.isInstance(i_object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * How many elements of p_objects are a p_class; null elements are not.
     */
    public static int countInstancesOf(Object[] p_objects, Class<?> p_class) {
        int n = 0;
        if (p_objects != null) {
            for (Object i_object : p_objects) {
                if (p_class.isInstance(i_object)) {
                    n++;
                }
            }
        }
        return n;
    }
}
