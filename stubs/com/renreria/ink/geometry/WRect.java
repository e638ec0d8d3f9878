/*
 * Stand-in for the ink SDK's WRect (the maker's renderer, which can't be had): a rectangle that may
 * be empty (NaN), with union, used as dirty areas and clip rectangles.
 */
package com.renreria.ink.geometry;

import android.graphics.RectF;

import com.renreria.ink.NativeHandles;

public class WRect {

    public final long handle = NativeHandles.register(this);

    private float x = Float.NaN;
    private float y = Float.NaN;
    private float width = Float.NaN;
    private float height = Float.NaN;

    public WRect() {
    }

    public WRect(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(WRect rect) {
        set(rect.x, rect.y, rect.width, rect.height);
    }

    public void setNaN() {
        set(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public boolean isNaN() {
        return Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(width) || Float.isNaN(height);
    }

    /**
     * Grows this rectangle to hold the other one; an empty (NaN) rectangle adds nothing.
     */
    public void union(WRect rect) {
        if (rect == null || rect.isNaN()) {
            return;
        }
        if (isNaN()) {
            set(rect);
            return;
        }
        float left = Math.min(x, rect.x);
        float top = Math.min(y, rect.y);
        float right = Math.max(x + width, rect.x + rect.width);
        float bottom = Math.max(y + height, rect.y + rect.height);
        set(left, top, right - left, bottom - top);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public RectF toRectF() {
        return isNaN() ? new RectF() : new RectF(x, y, x + width, y + height);
    }
}
