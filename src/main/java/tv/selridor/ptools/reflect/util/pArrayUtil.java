/*
 * Array helpers; contains() scans the array with Objects.equals, so a null p_value matches a null
 * element.
 */
package tv.selridor.ptools.reflect.util;

import java.util.Objects;

/**
 * Helpers for arrays.
 */
public final class pArrayUtil {
    /**
     * @return whether p_array holds an element equal to p_value (false for a null array)
     */
    public static boolean contains(Object[] p_array, Object p_value) {
        if (p_array != null) {
            for (Object i_element : p_array) {
                if (Objects.equals(i_element, p_value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private pArrayUtil() {
    }
}
