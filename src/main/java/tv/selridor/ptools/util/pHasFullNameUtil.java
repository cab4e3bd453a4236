/*
 * Provides a comparator that sorts objects by their full names with case ignored, for lists that
 * people read.
 */
package tv.selridor.ptools.util;

import java.util.Comparator;

import tv.selridor.ptools.data.pRegisteredObject;

/**
 * Orders objects by the full name that people see, e.g. the users on the login page.
 */
public class pHasFullNameUtil {
    /**
     * Ascending by full name, case ignored; objects other than registered objects by their text.
     */
    public static final Comparator<Object> COMPARATOR_ASCENDING = (p_object1, p_object2) -> {
        int i_cmp = String.CASE_INSENSITIVE_ORDER.compare(getFullName(p_object1), getFullName(p_object2));
        // Ties in case are broken by String.compareTo, so "anna" and "Anna" always come in the
        // same order, "Anna" first.
        return (i_cmp != 0) ? i_cmp : getFullName(p_object1).compareTo(getFullName(p_object2));
    };

    private pHasFullNameUtil() {
    }

    private static String getFullName(Object p_object) {
        String i_result = (p_object instanceof pRegisteredObject) ? ((pRegisteredObject) p_object).getFullName() : String.valueOf(p_object);
        // A missing full name sorts as "", before any other name.
        return (i_result != null) ? i_result : "";
    }
}
