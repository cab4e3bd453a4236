package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    private class pHandler_SetMetadata {

        private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
        }

        protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {

            public pRunnable_RemoveValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Targets, type and values are packed into one array in this order, so anything
                // reading them back must index them by these same positions.
                super(null, null, new Object[]{m_targets, p_type, p_values});
                // Only the targets appear in the title, so different removals on the same targets
                // share one title.
                setTitle("Change metadata for ".concat(pString.toString(m_targets)));
            }
        }
    }
}
