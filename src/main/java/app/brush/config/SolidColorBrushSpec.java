/*
 * Supplies a solid color brush with gradient antialiasing turned on, built with program handle -1,
 * which ToolsetLoader uses as the brush's key in its map.
 */
package app.brush.config;

import android.content.Context;

import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokeBrush;

import app.render.shaders.GlProgram;

/**
 * Stores configuration for solid color brush.
 */
public final class SolidColorBrushSpec extends GlProgram
{
	public SolidColorBrushSpec()
	{
		super( -1 );
	}
	
	@Override
	public StrokeBrush createBrush( Context context )
	{
		SolidColorBrush b = new SolidColorBrush();
		b.setGradientAntialiazingEnabled(true);
		return b;
	}
}
