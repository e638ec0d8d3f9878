/*
 * Hit-tests a point against a list of textured quads under one shared transformation matrix, and
 * the point is inside when any quad reports a hit. The sprite list and the matrix are both set
 * from outside. While no list is set, no point is inside.
 */
package com.renreria.bamboopapertab.gesture.region;

import android.graphics.Matrix;

import java.util.List;

import app.render.gl.TexturedQuad;

public class RotatingRectangularRegion implements IRegion
{

    private List<TexturedQuad> imageSprites;
    private Matrix transformation;

    @Override
    public boolean contains(float x, float y)
    {
        if(imageSprites == null)
            return false;
        for(TexturedQuad s : imageSprites) {
            // The search stops at the first quad that hits.
            if(s.hitTest(x, y, transformation))
                return true;
        }
        return false;
    }

    public void setImageSprites(List<TexturedQuad> sprites) {
        imageSprites = sprites;
    }

    public void setTransformation(Matrix matrix) {
        this.transformation = matrix;
    }

}
