/*
 * Stand-in for the ink SDK's StrokeBrush (the maker's renderer, which can't be had): the base of
 * the brushes that a StrokePaint draws with. Its handle names it for the code that answers the
 * native calls.
 */
package com.renreria.ink.rasterization;

import com.renreria.ink.NativeHandles;

public abstract class StrokeBrush implements Disposable {

    public final long handle = NativeHandles.register(this);

    private boolean disposed;

    @Override
    public void dispose() {
        if (disposed) {
            throw new DisposableException("The brush has been already disposed.");
        }
        NativeHandles.release(handle);
        disposed = true;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }
}
