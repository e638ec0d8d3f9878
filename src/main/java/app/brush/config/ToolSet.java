/*
 * Holds the tool configuration read from an XML resource. This covers groups in the order their
 * tags closed, every tool definition under a packed index and group key, the default group and
 * definition indexes, the eraser tool and the brush resource file name. ToolSetParser fills the
 * public fields, and getDefaultDefinitions later picks one definition per group.
 */
package app.brush.config;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;

import observable.FlagUtils;
import observable.SparseValueIterable;

/**
 * Tool set keeps information about all tool groups, tool definitions and default selected tool.
 * It also refers to a file listing the brush resources to load.
 *
 */
public final class ToolSet
{
	public final ArrayList<ToolGroup> groups = new ArrayList<ToolGroup>();
	
	static
	{
		int halfHighBit = FlagUtils.highBit/2;
	}
	
	public int defaultGroupIndex;
	public int defaultDefinitionIndex;
	
	public int eraserToolId;
	
	/**
	 * Filename of the brush resources used to create the brushes.
	 */
	public String toolsFile;
	
	public final SparseValueIterable<ToolDefinition> definitions = new SparseValueIterable<ToolSet.ToolDefinition>();
	public final static ToolDefinitionComparator definitionComparator = new ToolDefinitionComparator();
	public final static ToolGroupComparator groupComparator = new ToolGroupComparator();
	
	/**
	 * Key in definitions of the tool marked as eraser, or zero if none was marked.
	 */
	public int defaultToolKey;

	public static final class ToolDefinition
	{
		public final int groupIndex;
		public final int index;
		public final int resId;
		public final int toolId;
		
		public ToolDefinition(int toolId, int group, int index, int resId)
		{
			this.groupIndex = group;
			this.index = index;
			this.resId = resId;
			this.toolId = toolId;
		}
	}
	
	public static final class ToolGroup
	{
		public final int toolGroupId;
		public final int resId;
		public final String name;
		public final int index;
		
		public ArrayList<ToolDefinition> definitions;
		
		public ToolGroup( int toolGroupId, int index, int resId, String name )
		{
			this.toolGroupId = toolGroupId;
			this.index = index;
			this.name = name;
			this.resId = resId;
			definitions = new ArrayList<ToolDefinition>();
		}
	}
	
	/**
	 * Orders definitions by ascending index, with null sorting before any non-null value.
	 */
	public static final class ToolDefinitionComparator implements Comparator<ToolDefinition>
	{
		@Override
		public int compare(ToolDefinition lhs, ToolDefinition rhs)
		{
			if( lhs==null && rhs==null )
				return 0;
			else if( lhs==null )
				return -1;
			else if( rhs==null )
				return 1;
				
			return lhs.index - rhs.index;
		}
	}
	
	public static final class ToolGroupComparator implements Comparator<ToolGroup>
	{
		@Override
		public int compare(ToolGroup lhs, ToolGroup rhs)
		{
			if( lhs==null && rhs==null )
				return 0;
			else if( lhs==null )
				return -1;
			else if( rhs==null )
				return 1;
				
			return lhs.index - rhs.index;
		}
	}

	/**
	 * Maps each group's index to its definition whose index equals defaultDefinitionIndex. The
	 * same index is searched in every group, and a group without a match gets a null entry. For
	 * example, with defaultDefinitionIndex 1, a group at index 2 holding definitions 0 and 1 maps
	 * 2 to definition 1.
	 */
	public SparseArray<ToolDefinition> getDefaultDefinitions()
	{
		SparseArray<ToolDefinition> defaultDefinitions = new SparseArray<ToolSet.ToolDefinition>( groups.size() );
		for( ToolGroup group : groups )
		{
			ToolDefinition defaultDefinition = null;
			for( ToolDefinition def : group.definitions )
			{
				if( def.index == defaultDefinitionIndex )
				{
					defaultDefinition = def;
					break;
				}
			}

			defaultDefinitions.put( group.index, defaultDefinition );
		}

		return defaultDefinitions;
	}
}
