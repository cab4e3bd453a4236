/*
 * Groups the books that share one tag and orders them by title through the title metadata
 * comparator. The constructor passes its list, books, key and id straight to the base group.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;

/**
 * The books with one tag. Its books are listed by title.
 */
public class pBooks_Tag extends pMediaLibrary.pMediaDocumentGroup {
    public pBooks_Tag(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs,
            pMediaLibrary.pGroupKey p_key, String p_id) {
        super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public Comparator<? super Object> getListComparator() {
        return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
    }
}
