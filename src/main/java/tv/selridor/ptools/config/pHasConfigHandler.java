/*
 * Gives access to the pConfigHandler that handles an object's settings.
 */
package tv.selridor.ptools.config;

/**
 * An object whose settings are handled by a pConfigHandler.
 */
public interface pHasConfigHandler {
    public pConfigHandler getConfigHandler();
}
