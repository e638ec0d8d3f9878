/*
 * Declares one listener method that receives a dirty Rect and a StrokeState.
 */
package com.renreria.inkingengine.sdk;

import android.graphics.Rect;

public interface OnGraphicsWillBeUpdatedCallback {
    public void onGraphicsWillBeUpdated(Rect dirtyRect, StrokeState strokeState);
}
