/*
 * Writes and reads plain metadata values in the per-folder file that pMetadataConfig manages,
 * without its per-user handling of played-until values.
 */
package tv.selridor.fwrk.media.cfg;

import java.io.File;

import tv.selridor.ptools.util.pMapUtil;

/**
 * Plain metadata values of a file (a name and its text), kept where pMetadataConfig keeps them.
 */
public class pMetadataLiteConfig {
    private pMetadataLiteConfig() {
    }

    public static void setMetadata(File p_file, String p_name, String p_value) {
        pMetadataConfig.setMetadata(p_file, p_name, p_value);
    }

    /**
     * Keeps every value of p_metadata (as text).
     */
    public static void setMetadata(File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
        // All values go into one update. Null values are skipped rather than removed, and every
        // other value is written with toString.
        pMetadataConfig.update(p_file, i_props -> {
            for (int i = 0, i_len = p_metadata.size(); i < i_len; i++) {
                CharSequence i_name = p_metadata.getKey(i);
                Object i_value = p_metadata.get(i_name);
                if (i_value != null) {
                    i_props.setProperty(pMetadataConfig.getKey(p_file, i_name.toString()), i_value.toString());
                }
            }
        });
    }

    public static String getMetadata(File p_file, String p_name, String p_default) {
        String i_value = pMetadataConfig.read(p_file, pMetadataConfig.getKey(p_file, p_name));
        // A missing key and a missing config file both give p_default.
        return (i_value != null) ? i_value : p_default;
    }
}
