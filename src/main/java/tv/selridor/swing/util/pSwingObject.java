package tv.selridor.swing.util;

import tv.selridor.ptools.util.pHasValues;

/**
 * An object of the user interface layer that keeps named values (e.g. the metadata of a group).
 */
public interface pSwingObject extends pHasValues {
}
