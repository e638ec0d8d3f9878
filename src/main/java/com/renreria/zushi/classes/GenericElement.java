/*
 * Adds no behaviour to its parent. It comes from an element entity or from a Parcel, and both
 * constructors delegate everything to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Element of a document or page holding generic content.
 */
public class GenericElement extends InkSpaceElement {

    public GenericElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private GenericElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this public static field to unparcel the class; it is the only entry point to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<GenericElement> CREATOR = new Parcelable.Creator<GenericElement>() {
        public GenericElement createFromParcel(Parcel in) {
            return new GenericElement(in);
        }

        public GenericElement[] newArray(int size) {
            return new GenericElement[size];
        }
    };
}
