/*
 * Hit-test contract that every region type implements: contains reports whether a point lies
 * inside.
 */
package com.renreria.bamboopapertab.gesture.region;

public interface IRegion {
    public boolean contains(float x, float y);
}
