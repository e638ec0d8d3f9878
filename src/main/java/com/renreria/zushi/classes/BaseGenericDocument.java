/*
 * Parcelable subclass with no state of its own: both constructors defer to BaseInkSpaceDocument,
 * and CREATOR rebuilds instances from a Parcel through the private constructor.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.DocumentEntity;

/**
 * Last synced (base) version of a generic document.
 */
public class BaseGenericDocument extends BaseInkSpaceDocument {

    public BaseGenericDocument(DocumentEntity documentEntity) {
        super(documentEntity);
    }

    /**
     * Only CREATOR uses it; the superclass decides what is read.
     */
    private BaseGenericDocument(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android needs this field to unparcel the class; it gives back this subtype and not the base.
     */
    public static final Parcelable.Creator<BaseGenericDocument> CREATOR = new Parcelable.Creator<BaseGenericDocument>() {
        public BaseGenericDocument createFromParcel(Parcel in) {
            return new BaseGenericDocument(in);
        }

        public BaseGenericDocument[] newArray(int size) {
            return new BaseGenericDocument[size];
        }
    };
}
