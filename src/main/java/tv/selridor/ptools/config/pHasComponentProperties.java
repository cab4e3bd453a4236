/*
 * Lets an owner hand its component properties, the defaults of its settings, to an object that
 * accepts them.
 */
package tv.selridor.ptools.config;

import tv.selridor.ptools.util.pProperties;

/**
 * An object that takes the component properties (the defaults of its settings) of its owner.
 */
public interface pHasComponentProperties {
    public void setComponentProperties(pProperties p_props);
}
