/*
 * Declares the single test that decides whether an object passes a filter.
 */
package tv.selridor.ptools.util;

/**
 * Tells which objects are kept, e.g. the objects a user may see.
 */
public interface pFilter {
    public boolean accept(Object p_object);
}
