package tv.selridor.ptools.util;

/**
 * Marks an object whose name can be changed (whether a user may do so is the object's own
 * decision).
 */
public interface pCanRename {
}
