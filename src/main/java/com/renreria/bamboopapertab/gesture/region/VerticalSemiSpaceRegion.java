package com.renreria.bamboopapertab.gesture.region;

/**
 * Region of the screen in one of the two semi spaces divided by a horizontal line
 */
public class VerticalSemiSpaceRegion implements IRegion {

    private float y;
    private boolean lessThan;


    /**
     *
     * @param y y intercept of the horizontal line dividing the space in two
     * @param lessThan if set, this region contains all points with y < the yIntercept, else it contains all points with
     *                 y >= the y intercept
     */
    public VerticalSemiSpaceRegion(float y, boolean lessThan){
        this.y = y;
        this.lessThan = lessThan;
    }

    @Override
    public boolean contains(float x, float py) {
        // A point exactly on the line is in the lessThan = false half; the two halves never
        // overlap and together cover every point.
        return (py < y) == lessThan;
    }


}
