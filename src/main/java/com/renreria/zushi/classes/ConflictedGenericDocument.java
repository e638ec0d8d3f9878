/*
 * Adds no fields or behaviour to its parent. Both of its constructors, one taking a document
 * entity and one taking a Parcel, simply forward their argument to the parent.
 */
package com.renreria.zushi.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.renreria.zushi.entity.DocumentEntity;

/**
 * Server version of a conflicted generic document.
 */
public class ConflictedGenericDocument extends ConflictedInkSpaceDocument {

    public ConflictedGenericDocument(DocumentEntity documentEntity) {
        super(documentEntity);
    }

    private ConflictedGenericDocument(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires this public static field to rebuild the object from a Parcel; it is the
     * only caller of the private Parcel constructor.
     */
    public static final Parcelable.Creator<ConflictedGenericDocument> CREATOR = new Parcelable.Creator<ConflictedGenericDocument>() {
        public ConflictedGenericDocument createFromParcel(Parcel in) {
            return new ConflictedGenericDocument(in);
        }

        public ConflictedGenericDocument[] newArray(int size) {
            return new ConflictedGenericDocument[size];
        }
    };
}
