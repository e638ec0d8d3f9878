/*
 * Image button whose look comes from a drawable array named in its XML attributes. The drawables
 * are loaded once at construction into states, and currentState selects the one shown. setState
 * switches the image. performClick stores the next index as a string tag but leaves the image
 * alone.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import com.renreria.bamboopapertab.R;

import java.util.ArrayList;

public class StatefulButton extends AppCompatImageButton {

    public final ArrayList<Drawable> states = new ArrayList<Drawable>();

    public int currentState = 0;

    private int getNumberOfStates() {
        return states.size();
    }

    public StatefulButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadStates(attrs);
    }

    public StatefulButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStates(attrs);
    }

    /**
     * Reads the array of drawable ids, resolves each id to a drawable in array order and recycles
     * both TypedArrays, then shows the drawable at currentState, which is 0 at construction.
     */
    public final void loadStates(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StatefulButton, 0, 0);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0: {
                    int arrayId = a.getResourceId(attr, -1);
                    TypedArray icons = getContext().getResources().obtainTypedArray(arrayId);
                    int numberOfStates = icons.length();
                    int stateIds[] = new int[numberOfStates];
                    for (int j = 0; j < numberOfStates; j++) {
                        stateIds[j] = icons.getResourceId(j, 0);
                    }
                    icons.recycle();
                    for (int j = 0; j < stateIds.length; j++) {
                        int id = stateIds[j];
                        states.add(getResources().getDrawable(id));
                    }
                    break;
                }
            }
        }
        a.recycle();
        setImageDrawable(states.get(currentState));
    }

    public int getState() {
        return currentState;
    }

    @Override
    public final boolean performClick() {
        // Wraps around the list. With three states and currentState 2, the next state is 0 and the
        // tag becomes "0".
        int nextState = (currentState + 1) % getNumberOfStates();
        setTag("" + nextState);
        return super.performClick();
    }

    /**
     * nextState must be between 0 and one less than the number of states, because ArrayList.get
     * throws for any other index.
     */
    public void setState(int nextState) {
        currentState = nextState;
        setImageDrawable(states.get(currentState));
    }
}
