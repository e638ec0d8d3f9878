/*
 * Wraps another region and reports its complement: a point is inside exactly when the wrapped
 * region rejects it.
 */
package com.renreria.bamboopapertab.gesture.region;

public class NegatedRegion implements IRegion {

    private IRegion regionToNegate;

    public NegatedRegion(IRegion region) {
        regionToNegate = region;
    }

    public boolean contains(float x, float y)
    {
        return !regionToNegate.contains(x, y);
    }

    @Override
    public String toString() {
        return "Negate region : " + regionToNegate.toString();
    }

}
