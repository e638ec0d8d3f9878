package com.renreria.bamboopapertab.gesture.region;

import android.graphics.Matrix;

import java.util.List;

import sprite.ImageSprite;

public class RotatingRectangularRegion implements IRegion
{

    private List<ImageSprite> imageSprites;
    private Matrix transformation;

    /**
     * Hit when any sprite reports a hit under the current transformation; no sprite list set, or
     * an empty one, means no hit.
     */
    @Override
    public boolean contains(float x, float y)
    {
        if(imageSprites == null)
            return false;
        for(ImageSprite s : imageSprites) {
            if(s.hitTest(x, y, transformation))
                return true;
        }
        return false;
    }

    /**
     * Held by reference, so later changes to the list change the hit-test.
     */
    public void setImageSprites(List<ImageSprite> sprites) {
        imageSprites = sprites;
    }

    public void setTransformation(Matrix matrix) {
        this.transformation = matrix;
    }

}
