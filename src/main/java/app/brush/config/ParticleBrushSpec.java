/*
 * Holds the settings of a particle brush and turns them into a working brush. createBrush copies
 * the blend mode, rotation mode, scattering, spacing and fill randomization onto a new particle
 * brush. It then loads the main texture and the extra textures from the app's assets through
 * loadBitmap and hands them to the brush. The fields must be set before createBrush is called.
 */
package app.brush.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.ParticleBrush;
import com.renreria.ink.rasterization.RotationMode;
import com.renreria.ink.rasterization.StrokeBrush;

import java.io.IOException;
import java.io.InputStream;

import app.render.shaders.GlProgram;

/**
 * Stores particle brush configuration.
 */
public final class ParticleBrushSpec extends GlProgram
{
    /**
     * Enum defining blending mode.
     */
    public BlendMode blendMode;

    /**
     * Path to main particle texture.
     */
     public String texturePath;

    /**
     *  List of optional textures.
     */
    public String[] extraTexturePaths;

    /**
     * Spacing between two consecutive particles.
     */
    public float spacing;
    
    /**
     * Defines how much random particle may be from the stroke path.
     */
    public float scattering;

    /**
     * Defines rotation mode.
     */
    public RotationMode rotationMode;
    
    public boolean randomizeFill;
    
    public ParticleBrushSpec( int programHandle )
    {
        super( programHandle );
    }
    
    /**
     * Opens the asset at the given path and decodes it to a bitmap. A read failure is rethrown
     * unchecked, and any error while closing the stream is ignored.
     */
    public static Bitmap loadBitmap( Context context, String path )
    {
    	InputStream is = null;
		try
		{
			is = context.getAssets().open( path );
			return BitmapFactory.decodeStream(is);
		}
		catch( IOException ioe )
		{
			throw new RuntimeException(ioe);
		}
		finally 
		{
			try
			{
				is.close();
			}
			catch(Exception e)
			{
				
			}
		}
    }

    @Override
    public StrokeBrush createBrush( Context context )
    {
        ParticleBrush brush = new ParticleBrush();
        
		brush.setRandomizeFill( randomizeFill );
		brush.setRotationMode( rotationMode );
		brush.setScattering( scattering );
		brush.setSpacing( spacing );
		brush.setBlendingMode( blendMode );
        

		// load main texture
		Bitmap[] textures = new Bitmap[] { loadBitmap( context, texturePath ) };
		
        // load optional textures
		Bitmap extraTextures[] = new Bitmap[ extraTexturePaths.length ];
		// An empty extraTexturePaths array gives zero extra textures, but the array itself must
		// not be null.
		for( int i=0; i<extraTexturePaths.length; i++ )
			extraTextures[i] = loadBitmap( context, extraTexturePaths[i] ); 

		// The extra textures go first and the main texture second, and the size comes from the
		// main texture, so a 64 by 64 main bitmap passes 64 and 64.
		brush.allocateTextures( extraTextures, textures, textures[0].getWidth(), textures[0].getHeight() );
        return brush;
    }
}
