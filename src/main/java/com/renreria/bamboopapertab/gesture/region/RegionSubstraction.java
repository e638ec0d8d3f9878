/*
 * Holds the points of the containing region that are not in the subtracted one. The containing
 * test runs first, so the subtracted region is queried only for points already inside.
 */
package com.renreria.bamboopapertab.gesture.region;

public class RegionSubstraction implements IRegion
{

    private IRegion containingRegion;
    private IRegion substractedRegion;

    public RegionSubstraction(IRegion containingRegion, IRegion substractedRegion)
    {
        this.containingRegion = containingRegion;
        this.substractedRegion = substractedRegion;
    }

    public boolean contains(float x, float y)
    {
        return containingRegion.contains(x, y) && !substractedRegion.contains(x, y);
    }

}
