package tv.selridor.ptools.util;

/**
 * An object that keeps named values, e.g. a task that keeps its status under "notify.status".
 */
public interface pHasValues {
    /**
     * @return the value of that name, or null
     */
    public Object getValue(CharSequence p_name);

    /**
     * Sets the value of that name (null removes it).
     *
     * @return the value it had before, or null
     */
    public Object putValue(String p_name, Object p_value);
}
