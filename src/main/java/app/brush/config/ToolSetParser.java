/*
 * Builds a ToolSet by walking an XML pull parser event by event. The toolDefinitions tag gives the
 * brush file name and default indexes. Each toolGroup tag opens a group that collects the
 * toolDefinition tags inside it, and the group's end tag sorts and stores it. Every definition is
 * also stored in the set's flat map under a packed key, and any XML or I/O error yields null
 * instead of a partial set.
 */
package app.brush.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParserException;

import app.brush.config.ToolSet.ToolDefinition;
import app.brush.config.ToolSet.ToolGroup;

/**
 * Class that handles parsing of Tool set definition file (XML file ).
 *
 */
public final class ToolSetParser extends android.support.v4.media.ResourceParser
{
	@Override
	public Object parse( final Context context, final XmlResourceParser parser )
	{
		ToolSet toolSet = null;
        try
		{
            int eventType = parser.next();
            ToolGroup currentGroup = null;
            toolSet = new ToolSet();
            
			while( eventType != XmlResourceParser.END_DOCUMENT )
			{
				switch( eventType )
				{
				case XmlResourceParser.START_TAG:
				{
					if( parser.getName().equals( "toolDefinitions" ) )
					{
						toolSet.toolsFile = parser.getAttributeValue( null, "file" );
						// Missing default index attributes fall back to -1.
						int defaultToolGroupIndex = parser.getAttributeIntValue( null, "defaultToolGroupIndex", -1 );
						int defaultToolDefinitionIndex = parser.getAttributeIntValue( null, "defaultToolDefinitionIndex", -1 );
						
						toolSet.defaultGroupIndex = defaultToolGroupIndex;
						toolSet.defaultDefinitionIndex = defaultToolDefinitionIndex;
					}
					else if( parser.getName().equals( "toolGroup" ) )
					{
						int toolGroupId = parser.getAttributeResourceValue(null, "id", -1);
						int index = parser.getAttributeIntValue( null, "index", -1 );
						int nameResId = parser.getAttributeResourceValue(null, "name", -1 );
						String name = context.getResources().getString( nameResId );
						int resId = parser.getAttributeResourceValue(null, "resId", -1 );
						
						currentGroup = new ToolGroup( toolGroupId, index, resId, name );
					}
					else if( parser.getName().equals( "toolDefinition" ) )
					{
						int toolId = parser.getAttributeIntValue( null, "toolId", -1 );
						
						
						int index = parser.getAttributeIntValue( null, "index", -1 );
						
						int nameId = parser.getAttributeResourceValue( null, "name", 1 );
						String name = context.getString( nameId );
						
						int resId = parser.getAttributeResourceValue( null, "resId", -1 );
						int serializationIndex = parser.getAttributeIntValue( null, "serializationIndex", -1 );
						boolean isDefaultTool = parser.getAttributeBooleanValue(null, "eraser", false );
						
						int groupSerializationIndex = currentGroup!=null ? currentGroup.index : -1;
						ToolDefinition definition = new ToolDefinition(toolId, groupSerializationIndex, index, resId );
                        // The key packs the definition index above the low eight bits and the
                        // group index below them, with 0x80 used when there is no group. Index 2
                        // in group 1 gives 0x201, and index 3 outside any group gives 0x380.
                        int groupIndex = groupSerializationIndex == -1 ? 0x00000080 : groupSerializationIndex;
						int key = (index << 8) | groupIndex;
						toolSet.definitions.put(key, definition);
						
						// A definition flagged with the eraser attribute becomes both the eraser
						// tool and the default tool key; if several are flagged, the last one
						// wins.
						if( isDefaultTool )
						{
							toolSet.eraserToolId = toolId ;
							toolSet.defaultToolKey = key;
						}
						
						if( currentGroup != null )
							currentGroup.definitions.add( definition );
					}
					break;
				}
				
				case XmlResourceParser.END_TAG:
				{
					// Closing a group sorts its definitions by index and appends it to groups, so
					// groups keep document order.
					if( parser.getName().equals( "toolGroup" ) )
					{
						if( currentGroup.definitions != null )
						{
							// sort tool definitions in group according to index
							Collections.sort( currentGroup.definitions, ToolSet.definitionComparator );
						}

						toolSet.groups.add( currentGroup );
						currentGroup = null;
					}

					break;
				}
				}
				eventType = parser.next();
			}
		}
		catch( XmlPullParserException e )
		{
			// Parse errors discard the partly built set.
			toolSet = null;
			e.printStackTrace();
		}
		catch( IOException e )
		{
			toolSet = null;
			e.printStackTrace();
		}

		return toolSet;
	}
}
