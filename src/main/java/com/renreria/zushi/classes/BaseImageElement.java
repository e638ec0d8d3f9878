/*
 * Adds no state or behaviour to its parent. It is built either from a stored element entity or
 * from a Parcel, and both constructors pass their argument straight to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Last synced (base) version of an element holding an image.
 */
public class BaseImageElement extends BaseInkSpaceElement {

    public BaseImageElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private BaseImageElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field to unparcel the class; it is the only route to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<BaseImageElement> CREATOR = new Parcelable.Creator<BaseImageElement>() {
        public BaseImageElement createFromParcel(Parcel in) {
            return new BaseImageElement(in);
        }

        public BaseImageElement[] newArray(int size) {
            return new BaseImageElement[size];
        }
    };
}
