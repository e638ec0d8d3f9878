/*
 * Adds no fields or logic of its own. The entity constructor and the Parcel constructor each
 * delegate entirely to the parent, which holds all the state.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.ElementEntity;

/**
 * Last synced (base) version of an element holding text.
 */
public class BaseTextElement extends BaseInkSpaceElement {

    public BaseTextElement(ElementEntity elementEntity) {
        super(elementEntity);
    }

    private BaseTextElement(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field when unparceling; it calls the private Parcel
     * constructor, which nothing else can reach.
     */
    public static final Parcelable.Creator<BaseTextElement> CREATOR = new Parcelable.Creator<BaseTextElement>() {
        public BaseTextElement createFromParcel(Parcel in) {
            return new BaseTextElement(in);
        }

        public BaseTextElement[] newArray(int size) {
            return new BaseTextElement[size];
        }
    };
}
