/*
 * Adds nothing to its parent. It is created from an element entity or restored from a Parcel, and
 * the parent constructor does all the work in both cases.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Last synced (base) version of an element holding ink strokes.
 */
public class BaseInkElement extends BaseInkSpaceElement {

    public BaseInkElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private BaseInkElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this public static field to unparcel the class; the private Parcel constructor
     * is reachable only through it.
     */
    public static final Parcelable.Creator<BaseInkElement> CREATOR = new Parcelable.Creator<BaseInkElement>() {
        public BaseInkElement createFromParcel(Parcel in) {
            return new BaseInkElement(in);
        }

        public BaseInkElement[] newArray(int size) {
            return new BaseInkElement[size];
        }
    };
}
