/*
 * Supplies a media document's dimension and duration metadata lazily. A clone hands each request
 * to its clone root's metadata. Otherwise the value is parsed once from the parent data list's
 * properties for the document ID and cached through the base setters. The file is always the
 * document's resolved file.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pDuration;

class pMediaLibrary$pMediaDocument$24 extends pBaseMetadataImpl
  {
    /**
     * Document whose clone root, ID, parent data list and resolved file back every getter.
     */
    final pMediaLibrary.pMediaDocument document;

    pMediaLibrary$pMediaDocument$24(pMediaLibrary.pMediaDocument p_document)
      {
        this.document = p_document;
      }

    @Override
    public Dimension getDimension()
      {
        // A clone never caches locally and reads the root's metadata on every call, so values set
        // on the root show through.
        if( document.getCloneRoot() != null )
          return ((pMediaLibrary.pMediaDocument) document.getCloneRoot() ).getMetadata().getDimension();
        // Parses only while nothing is cached; a missing or invalid property leaves the value
        // null, so the lookup repeats on the next call.
        if( super.getDimension() == null )
          {
            final String i_dim = document.m_data_parent_list.getProperty(document.getID(), "metadata.dimension");
            if( pString.isValid(i_dim) == true )
              setDimension( pDimensionUtil.parse(i_dim) );
          }
        return super.getDimension();
      }

    @Override
    public pDuration getDuration()
      {
        if( document.getCloneRoot() != null )
          return ((pMediaLibrary.pMediaDocument) document.getCloneRoot() ).getMetadata().getDuration();
        if( super.getDuration() == null )
          {
            final String i_duration = document.m_data_parent_list.getProperty(document.getID(), "metadata.length");
            if( pString.isValid(i_duration) == true )
              setDuration( pDuration.getInstance(i_duration) );
          }
        return super.getDuration();
      }

    @Override
    public File getFile()
      { return document.getResolvedFile(); }
  }
