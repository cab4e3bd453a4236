/*
 * Passes the default to pProperty as the text "true" or "false".
 */
package tv.selridor.ptools.util;

/**
 * A named boolean property with a default value.
 */
public class pBooleanProperty extends pProperty {
    public pBooleanProperty(String p_name, boolean p_default) {
        super(p_name, Boolean.toString(p_default));
    }
}
