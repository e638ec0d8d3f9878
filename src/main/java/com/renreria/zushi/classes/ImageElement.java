/*
 * Adds nothing to its parent. Both constructors, one from an element entity and one from a Parcel,
 * hand their argument straight to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Element of a document or page holding an image.
 */
public class ImageElement extends InkSpaceElement {

    public ImageElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private ImageElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field to unparcel the class; only it can call the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<ImageElement> CREATOR = new Parcelable.Creator<ImageElement>() {
        public ImageElement createFromParcel(Parcel in) {
            return new ImageElement(in);
        }

        public ImageElement[] newArray(int size) {
            return new ImageElement[size];
        }
    };
}
