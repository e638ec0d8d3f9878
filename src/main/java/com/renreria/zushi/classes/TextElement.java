/*
 * Adds nothing beyond its parent. Its entity constructor and its Parcel constructor both forward
 * their argument unchanged to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Element of a document or page holding text.
 */
public class TextElement extends InkSpaceElement {

    public TextElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private TextElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android reads this public static field to unparcel the class; it is the only route to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<TextElement> CREATOR = new Parcelable.Creator<TextElement>() {
        public TextElement createFromParcel(Parcel in) {
            return new TextElement(in);
        }

        public TextElement[] newArray(int size) {
            return new TextElement[size];
        }
    };
}
