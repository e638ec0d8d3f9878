/*
 * Tests whether a point lies in a double-sided angular wedge around a movable center, opening
 * along the horizontal or vertical axis. The container gates the whole region by checking the
 * center, not the point. While the sector is inactive, any point passes once the center is
 * accepted.
 */
package com.renreria.bamboopapertab.gesture.region;

public class SectorRegion implements IRegion {


    private float centerX, centerY;
    private float angleCos;
    private IRegion container;
    private boolean horizontal;
    private boolean sectorRegionActive;

    private static final String TAG = "SectorRegion";

    private static final boolean DEBUG = false;

    public SectorRegion(IRegion container, float angle, boolean horizontal){
        this.container = container;
        this.horizontal = horizontal;
        // Stores the cosine of (pi minus angle) / 2. For example, an angle of 60 degrees gives
        // cos(60 degrees) = 0.5.
        angleCos = (float)Math.cos((float)(Math.PI - Math.toRadians(angle)) * 0.5f);
    }

    @Override
    public boolean contains(float x, float y) {
        // The container is tested with the center, so a center outside it rejects every point,
        // whatever the point's own position.
        if(container != null && !container.contains(centerX, centerY))
            return false;
        if(!sectorRegionActive){
            return true;
        }

        float xx = x - centerX;
        float yy = y - centerY;
        // Cosine of the direction from the center to the point. A point exactly at the center
        // gives 0/0 = NaN, so both comparisons below are false and that point is outside.
        float cos = xx / (float)Math.sqrt(xx * xx + yy * yy);

        // With angleCos 0.5, horizontal accepts directions within 60 degrees of the x axis on
        // either side. Vertical accepts directions within 30 degrees of the y axis.
        boolean result =  horizontal ? Math.abs(cos) > angleCos : Math.abs(cos) < angleCos;

        return result;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setSectorRegionActive(boolean active) {
        sectorRegionActive = active;
    }
}
