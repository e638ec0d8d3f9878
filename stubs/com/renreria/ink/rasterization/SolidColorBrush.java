/*
 * Stand-in for the ink SDK's SolidColorBrush (the maker's renderer, which can't be had): a brush
 * that fills the stroke's outline with the paint's colour.
 */
package com.renreria.ink.rasterization;

public class SolidColorBrush extends StrokeBrush {

    private boolean gradientAntialiazingEnabled;

    public void setGradientAntialiazingEnabled(boolean enabled) {
        this.gradientAntialiazingEnabled = enabled;
    }

    public boolean isGradientAntialiazingEnabled() {
        return gradientAntialiazingEnabled;
    }
}
