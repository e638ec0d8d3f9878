/*
 * Adds no state to its parent. An instance comes either from an element entity or from a Parcel,
 * and each constructor forwards its argument unchanged to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Server version of a conflicted element holding generic content.
 */
public class ConflictedGenericElement extends ConflictedInkSpaceElement {

    public ConflictedGenericElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private ConflictedGenericElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This public static field is what Android uses to unparcel the class; it is the only route to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<ConflictedGenericElement> CREATOR = new Parcelable.Creator<ConflictedGenericElement>() {
        public ConflictedGenericElement createFromParcel(Parcel in) {
            return new ConflictedGenericElement(in);
        }

        public ConflictedGenericElement[] newArray(int size) {
            return new ConflictedGenericElement[size];
        }
    };
}
