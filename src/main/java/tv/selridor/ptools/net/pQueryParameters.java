/*
 * Ordered name/value pairs of a query, readable by name or by index from 0 to
 * getQueryParameterCount() - 1; a name may occur more than once.
 */
package tv.selridor.ptools.net;

/**
 * The parameters of a URL query ("a=1&b=2"), in their order, with decoded names and values.
 */
public interface pQueryParameters {
    /**
     * The value of the first parameter named p_name, or p_default when there is none.
     */
    public String getQueryParameter(String p_name, String p_default);

    public int getQueryParameterCount();

    public String getQueryParameterName(int p_index);

    public String getQueryParameterValue(int p_index);

    /**
     * Sets the parameter p_name to p_value (null removes it).
     */
    public void putValue(String p_name, String p_value);
}
