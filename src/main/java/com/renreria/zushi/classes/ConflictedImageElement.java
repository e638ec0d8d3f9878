/*
 * Adds nothing beyond its parent. Both the entity constructor and the private Parcel constructor
 * delegate entirely to the parent constructor.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Server version of a conflicted element holding an image.
 */
public class ConflictedImageElement extends ConflictedInkSpaceElement {

    public ConflictedImageElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private ConflictedImageElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this public static field when unparceling; it alone calls the private Parcel
     * constructor, and newArray sizes the arrays Android fills.
     */
    public static final Parcelable.Creator<ConflictedImageElement> CREATOR = new Parcelable.Creator<ConflictedImageElement>() {
        public ConflictedImageElement createFromParcel(Parcel in) {
            return new ConflictedImageElement(in);
        }

        public ConflictedImageElement[] newArray(int size) {
            return new ConflictedImageElement[size];
        }
    };
}
