/*
 * Axis-aligned rectangle that works as a hit-test region, with contains and edge handling taken
 * from RectF. It can produce a band covering its vertical span at any x, or a region equal to
 * itself minus another region.
 */
package com.renreria.bamboopapertab.gesture.region;

import android.graphics.RectF;

public class RectangularRegion extends RectF implements IRegion
{

    public RectangularRegion()
    {
        super();
    }

    public RectangularRegion(float left, float top, float right, float bottom)
    {
        super(left, top, right, bottom);
    }

    public RectangularRegion(int left, int top, int right, int bottom)
    {
        super(left, top, right, bottom);
    }

    public RectangularRegion(RectF r)
    {
        super(r);
    }

    public VerticalRegion getVerticalSuperRegion(){
        // VerticalRegion excludes both ends, so points exactly on this rectangle's top or bottom
        // edge fall outside the band.
        return new VerticalRegion(this.top,this.bottom);
    }

    public IRegion substract(IRegion r)
    {
        return new RegionSubstraction(this, r);
    }

}
