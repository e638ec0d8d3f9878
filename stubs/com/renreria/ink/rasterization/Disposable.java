/*
 * Stand-in for the ink SDK's Disposable (the maker's renderer, which can't be had): an object that
 * holds renderer resources and frees them once.
 */
package com.renreria.ink.rasterization;

public interface Disposable {

    void dispose();

    boolean isDisposed();
}
