/*
 * Stand-in for the ink SDK's StrokePaint (the maker's renderer, which can't be had): colour, width,
 * alpha, start cap and brush with which a stroke is drawn. A NaN width or alpha means that each
 * point of the path carries its own. Every point but the first is drawn round, so the end cap is
 * not kept.
 */
package com.renreria.ink.rasterization;

import android.graphics.Color;

import com.renreria.ink.NativeHandles;

public class StrokePaint {

    public final long handle = NativeHandles.register(this);

    private int color = Color.BLACK;
    private float width = Float.NaN;
    private float alpha = 1f;
    private boolean startCap = true;
    private StrokeBrush strokeBrush;

    public void copy(StrokePaint paint) {
        this.color = paint.color;
        this.width = paint.width;
        this.alpha = paint.alpha;
        this.startCap = paint.startCap;
        this.strokeBrush = paint.strokeBrush;
    }

    public void setStrokeBrush(StrokeBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }

    public StrokeBrush getStrokeBrush() {
        return strokeBrush;
    }

    /**
     * Sets the colour's red, green and blue; the alpha stays.
     */
    public void setRGBColor(int color) {
        this.color = (this.color & 0xff000000) | (color & 0x00ffffff);
    }

    /**
     * Sets red, green and blue, and the alpha unless it is NaN (then the points carry it).
     */
    public void setRGBColorWithAlpha(int color, float alpha) {
        setRGBColor(color);
        setAlpha(alpha);
    }

    public int getColor() {
        return color;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (!Float.isNaN(alpha)) {
            int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
            this.color = (a << 24) | (color & 0x00ffffff);
        }
    }

    public float getAlphaAsFloat() {
        return alpha;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public void useVariableWidth() {
        this.width = Float.NaN;
    }

    public void useVariableAlpha() {
        this.alpha = Float.NaN;
    }

    public boolean hasVariableWidth() {
        return Float.isNaN(width);
    }

    public boolean hasVariableAlpha() {
        return Float.isNaN(alpha);
    }

    public void setRoundCaps(boolean startCap, boolean endCap) {
        this.startCap = startCap;
    }

    public boolean hasStartCap() {
        return startCap;
    }
}
