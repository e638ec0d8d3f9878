/*
 * Adds no state of its own. Its entity constructor and its Parcel constructor both leave all the
 * work to the parent constructor.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Server version of a conflicted element holding text.
 */
public class ConflictedTextElement extends ConflictedInkSpaceElement {

    public ConflictedTextElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private ConflictedTextElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this public static field to unparcel the class; it is the sole caller of the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<ConflictedTextElement> CREATOR = new Parcelable.Creator<ConflictedTextElement>() {
        public ConflictedTextElement createFromParcel(Parcel in) {
            return new ConflictedTextElement(in);
        }

        public ConflictedTextElement[] newArray(int size) {
            return new ConflictedTextElement[size];
        }
    };
}
