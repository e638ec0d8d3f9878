package pdf.dict;

import element.BaseElement;
import cos.CosDictionary;
import cos.PdfName;

/**
 * Dictionary that has a key/value for description of type.
 */
public final class TypeValidatedDictionary extends BaseElement
{
	public TypeValidatedDictionary( CosDictionary d )
	{
		super( d );
		// Rejects any dictionary whose Type entry is not the type dictionary type.
		if( !d.getObject( PdfName.TYPE ).equals( PdfName.TYPE_DICTIONARY_TYPE ) )
			throw new IllegalArgumentException( "Provided dictionary is not of type '" + PdfName.TYPE_DICTIONARY_TYPE + "'" );
	}
}
