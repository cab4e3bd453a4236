/*
 * Declares the title that an object shows to users.
 */
package tv.selridor.ptools.util;

/**
 * An object with a title to show, e.g. a task in a task list.
 */
public interface pHasTitle {
    public String getTitle();
}
