/*
 * Holder pairing a list of strokes with their bounding rectangle; the no-argument constructor
 * leaves both fields null.
 */
package app.storage;

import android.graphics.RectF;

import app.ink.StrokeInfo;

import java.util.List;

public final class PageData {
    public List<StrokeInfo> pages;
    public RectF bounds;

    public PageData() {
        this(null, null);
    }

    public PageData(List<StrokeInfo> pages, RectF bounds) {
        this.pages = pages;
        this.bounds = bounds;
    }
}
