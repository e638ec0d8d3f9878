/*
 * A mutable pair of ints, a displayed-stroke count and index, with getters, setters, a text form
 * and a copy constructor; both values start at zero.
 */
package com.renreria.inkingengine.sdk;

public class StrokeState {
    private int displayedStrokesCount;
    private int displayedStrokesIndex;

    public StrokeState()
    {
        displayedStrokesCount = 0;
        displayedStrokesIndex = 0;
    }

    public int getDisplayedStrokesCount() {
        return displayedStrokesCount;
    }

    public int getDisplayedStrokesIndex() {
        return displayedStrokesIndex;
    }

    public void setDisplayedStrokesCount(int displayedStrokesCount) {
        this.displayedStrokesCount = displayedStrokesCount;
    }

    public void setDisplayedStrokesIndex(int displayedStrokesIndex) {
        this.displayedStrokesIndex = displayedStrokesIndex;
    }

    @Override
    public String toString() {
        // For a count of 3 and an index of 1 this yields "Strokes Count: 3, Index: 1".
        return "Strokes Count: " + displayedStrokesCount + ", Index: " + displayedStrokesIndex;
    }

    //Copy constructor
    public StrokeState(StrokeState strokeState)
    {
        // Copies both values through the getters, so later changes to either object do not affect
        // the other; a null argument throws NullPointerException.
        this.displayedStrokesCount = strokeState.getDisplayedStrokesCount();
        this.displayedStrokesIndex = strokeState.getDisplayedStrokesIndex();
    }
}
