/*
 * Parcelable subclass with no state of its own: both constructors defer to BaseInkSpaceElement,
 * and CREATOR rebuilds instances from a Parcel through the private constructor.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Last synced (base) version of an element holding generic content.
 */
public class BaseGenericElement extends BaseInkSpaceElement {

    public BaseGenericElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    /**
     * Called only by CREATOR; the superclass reads the fields.
     */
    private BaseGenericElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Needed for unparceling; it makes a parcel come back as this subtype.
     */
    public static final Parcelable.Creator<BaseGenericElement> CREATOR = new Parcelable.Creator<BaseGenericElement>() {
        public BaseGenericElement createFromParcel(Parcel in) {
            return new BaseGenericElement(in);
        }

        public BaseGenericElement[] newArray(int size) {
            return new BaseGenericElement[size];
        }
    };
}
