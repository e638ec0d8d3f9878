/*
 * Wraps a dictionary whose TYPE entry must equal SUBTYPE_DICTIONARY_TYPE, rejecting any other with
 * IllegalArgumentException. Its string form appends the DESCRIPTION entry in parentheses.
 */
package pdf.dict;

import element.BaseElement;
import cos.CosDictionary;
import cos.PdfName;

/**
 * Dictionary that has a key/value for description of type.
 */
public final class SubtypeValidatedDictionary extends BaseElement
{
	public SubtypeValidatedDictionary( CosDictionary d )
	{
		super( d );
		if( !PdfName.SUBTYPE_DICTIONARY_TYPE.equals( d.getObject( PdfName.TYPE ) ) )
			throw new IllegalArgumentException( "Provided dictionary is not of type '" + PdfName.SUBTYPE_DICTIONARY_TYPE + "'" );
	}
	
	@Override
	public String toString()
	{
		return super.toString() + " (" + dictionary.getString( PdfName.DESCRIPTION ) + ")";
	}
}
