/*
 * Builds the app's brush selection once and caches it. It reads the tool color array and parses
 * the tool definition XML chosen by a device check. It then loads the brushes named in the basic
 * toolset file and in the tool set's own file into one shared map keyed by program handle.
 */
package app.brush.config;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.renreria.bamboopapertab.R;

import java.util.ArrayList;

import app.device.DeviceUtils;
import app.device.ResourceUtils;
import app.ink.BrushSelection;

public final class ToolsetLoader
{
	public Context context;
	public BrushSelection toolset;

	public ToolsetLoader( Context context )
	{
		// Only the application context is kept, so the cached selection does not hold the caller's
		// context.
		this.context = context.getApplicationContext();
	}
	
	public BrushSelection getToolset()
	{
		if( toolset == null )
		{
			Resources resources = context.getResources();

			int toolSetResourceId;

			TypedArray toolColors;
			int[] toToolColors;
			Object lock = ResourceUtils.lock;
			toolColors = resources.obtainTypedArray( R.array.tool_colors );
			toToolColors = new int[toolColors.length()];
			for( int i=0; i<toolColors.length(); ++i )
			{
				toToolColors[i] = toolColors.getColor( i, 0 );
			}
			toolColors.recycle();


			if (DeviceUtils.isHuaweiChina())
				toolSetResourceId = DeviceUtils.isHuaweiChina() ? R.xml.huawei_tool_definitions : -1;
			else
				toolSetResourceId = R.xml.tool_definitions;

			// get basic toolset description
			ToolSetParser toolSetParser = new ToolSetParser();
			ToolSet toolSet = (ToolSet) toolSetParser.parseResource( toolSetResourceId, context );
			
			try
			{
				ToolBrush solidColorToolBrush = new ToolBrush( new SolidColorBrushSpec() );

				SparseArray<ToolBrush> brushes = new SparseArray<ToolBrush>();
				// The solid color brush is stored under its program handle, -1.
				brushes.put( solidColorToolBrush.spec.programHandle, solidColorToolBrush );

				// load basic toolset brushes
				String basicToolsetFile = context.getResources().getString(R.string.inking_basic_toolset);
				BrushSelection toolSelection = null;
				ArrayList basicTools = BrushConfigLoader.loadBrushes( context, basicToolsetFile, brushes );
				ArrayList createdToolSet = BrushConfigLoader.loadBrushes( context, toolSet.toolsFile, brushes );
				
				// Tools from the tool set's file come first, with the basic tools appended after
				// them.
				createdToolSet.addAll( basicTools );
				toolSelection = new BrushSelection( createdToolSet, brushes, toolSet );
				this.toolset = toolSelection;
			}
			catch( BrushConfigLoader.BrushConfigException e )
			{
				// A broken brush configuration is rethrown unchecked, and toolset stays null, so
				// the next call tries again.
				throw new RuntimeException( e );
			}


		}
		return toolset;
	}
}
