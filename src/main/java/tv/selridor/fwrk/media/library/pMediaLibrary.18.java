/*
 * Applies a map of metadata values to a media document group group, skipping keys that are not
 * metadata types and, unless a user property forces it, values equal to the current one.
 * Multi-valued types are optionally merged with the existing value and de-duplicated. Each applied
 * value sets the property and fires a change event. The group is then reported to the runnable and
 * marked updated in its parent's media collection.
 */
package tv.selridor.fwrk.media.library;
import java.util.Map;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified

{

	private class pHandler_SetMetadata
	{
		protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary
		{
			protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_ggroup, Map<String, Object> p_values, boolean p_addvalues)
			{
				String p_value = null;
				pMediaUtil.METADATA_TYPE i_type = null;
				for (String i_pname : p_values.keySet())
				{
					i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
					if (i_type == null)
						continue;
					p_value = Objects.toString(p_values.get(i_pname), null);
					
					// When the forced property is true, equal values are still rewritten and their
					// events still fire.
					if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
					{
						String i_value = p_ggroup.getProperty(i_type.getLibraryName());
						if ((i_value != null) && (p_value != null) && i_value.equals(p_value))
							continue;
					}
					
					// Multi-valued metadata: optionally merge with the current value, then de-duplicate
					switch(i_type)
					{
						case AKA:
						case AUTHOR:
						case DIRECTOR:
						case GENRE:
						case KEYWORD:
						case WRITER:
							if (p_addvalues)
							{
								String i_ovalue = i_type.getProvider().toString(p_ggroup);
								if (pString.isValid(i_ovalue))
									p_value = new StringBuilder(i_ovalue).append('|').append(p_value).toString();
							}			
							String i_nvalue = pStringList.uniqTrim(p_value, '|', '|', pMediaUtil.UNKNOWN);
							p_value = pString.selectValid(i_nvalue.toString(), pMediaUtil.UNKNOWN);
							break;
						default:		break;				 
					}
					
					if (!i_type.getLibraryName().equals(i_type.getID()))
					{
						// The library-name copy gets UNKNOWN instead of an invalid value, while
						// the ID copy below keeps p_value as is, possibly null.
						if (pString.isValid(p_value))
							p_ggroup.setProperty(i_type.getLibraryName(), p_value);	
						else
							p_ggroup.setProperty(i_type.getLibraryName(), pMediaUtil.UNKNOWN);	
					}
					
					p_ggroup.setProperty(i_type.getID(), p_value);
					pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_ggroup);
				}
				if (p_runnable != null)
					p_runnable.reportUpdatedObject(p_ggroup);
				
				// This runs even when every key was skipped.
				p_ggroup.m_parent.m_medias.updated(p_ggroup);
			}
		}
	}
}
