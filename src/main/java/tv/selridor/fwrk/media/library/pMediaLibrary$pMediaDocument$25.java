/*
 * Runs the document's playingImpl with the first data element, cast to String, and true.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.swing.util.pSwingUtil;

class pMediaLibrary$pMediaDocument$25 extends pSwingUtil.pRunnable
  {
    final pMediaLibrary.pMediaDocument document;

    pMediaLibrary$pMediaDocument$25(final pMediaLibrary.pMediaDocument p_document, Object data)
      {
        super( data );
        this.document = p_document;
      }

    @Override
    public void run()
      { document.playingImpl( (String) getData()[0], true ); }
  }
