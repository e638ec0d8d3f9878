/*
 * Horizontal band that holds every point whose y lies strictly between minY and maxY, at any x.
 * The no-argument form sets both bounds to 0, so it contains no point.
 */
package com.renreria.bamboopapertab.gesture.region;

public class VerticalRegion implements IRegion
{

    private float minY;
    private float maxY;

    public VerticalRegion()
    {
        this(0.0f, 0.0f);
    }

    public VerticalRegion(float minY, float maxY)
    {
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public boolean contains(float x, float y)
    {
        return y < maxY && y > minY;
    }

}
