/*
 * Adds no state to its parent. An instance is made from an element entity or from a Parcel, and
 * the parent does all the work either way.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Element of a document or page holding ink strokes.
 */
public class InkElement extends InkSpaceElement {

    public InkElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private InkElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This public static field lets Android unparcel the class; it is the only caller of the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<InkElement> CREATOR = new Parcelable.Creator<InkElement>() {
        public InkElement createFromParcel(Parcel in) {
            return new InkElement(in);
        }

        public InkElement[] newArray(int size) {
            return new InkElement[size];
        }
    };
}
