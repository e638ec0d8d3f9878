/*
 * Adds nothing to its parent. It is built from an element entity or restored from a Parcel, and
 * both constructors pass their argument straight through.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Server version of a conflicted element holding ink strokes.
 */
public class ConflictedInkElement extends ConflictedInkSpaceElement {

    public ConflictedInkElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private ConflictedInkElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android unparcels through this public static field, which is the only way the private Parcel
     * constructor gets called.
     */
    public static final Parcelable.Creator<ConflictedInkElement> CREATOR = new Parcelable.Creator<ConflictedInkElement>() {
        public ConflictedInkElement createFromParcel(Parcel in) {
            return new ConflictedInkElement(in);
        }

        public ConflictedInkElement[] newArray(int size) {
            return new ConflictedInkElement[size];
        }
    };
}
