/*
 * Builds, once when the class loads, a read-only map from provider type to a string provider for
 * groups. The one provider walks a group's children in order and asks the parent provider for each
 * child's text. It stops at the first valid text.
 */
package tv.selridor.fwrk.media.library;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

/**
 * The string providers that the groups of a library share, by type.
 */
public class pStringProviderFactory {
    public static enum STRING_PROVIDER_TYPE {
        /**
         * The first valid string that the registry gives for one of the group's documents, or ""
         * when none has one, e.g. the artist of an album taken from its songs.
         */
        CHILDREN_VALID_STRING
    }

    /**
     * Keyed by enum in an EnumMap and wrapped read-only, so callers share it but cannot add or
     * replace providers.
     */
    public static final Map<STRING_PROVIDER_TYPE, pStringProviders.pStringProvider<pMediaLibrary.pMediaDocumentGroup>> STRING_PROVIDER;

    static {
        EnumMap<STRING_PROVIDER_TYPE, pStringProviders.pStringProvider<pMediaLibrary.pMediaDocumentGroup>> i_providers
            = new EnumMap<STRING_PROVIDER_TYPE, pStringProviders.pStringProvider<pMediaLibrary.pMediaDocumentGroup>>(STRING_PROVIDER_TYPE.class);
        i_providers.put(STRING_PROVIDER_TYPE.CHILDREN_VALID_STRING, new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocumentGroup>() {
            @Override
            public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaLibrary.pMediaDocumentGroup p_group) {
                for (Object i_child : p_group.getObjectList()) {
                    String i_result = p_parent.toString(i_child);
                    if (pString.isValid(i_result)) {
                        return i_result;
                    }
                }
                // An empty group, or one where no child gives valid text, yields the empty string,
                // never null.
                return "";
            }
        });
        // Wrapping after the put means the map is complete before any caller can read it.
        STRING_PROVIDER = Collections.unmodifiableMap(i_providers);
    }

    private pStringProviderFactory() {
    }
}
