/*
 * Immutable export settings for page size, density and content scale, passed as a Parcelable and
 * compared by value.
 */
package com.renreria.bamboopapertab.bradalix

import android.os.Parcel
import android.os.Parcelable

class ContentExportParams(
    @JvmField val density: Float,
    @JvmField val contentScaleFactor: Float,
    @JvmField val pageWidth: Int,
    @JvmField val pageHeight: Int
) : Parcelable {

    override fun toString(): String {
        return "ContentExportParams(" +
                "pageWidth=${pageWidth}, pageHeight=$pageHeight, density=$density, contentScaleFactor=$contentScaleFactor)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as pageWidth, pageHeight, density, contentScaleFactor; createFromParcel must
        // read in exactly this order or values land in the wrong fields.
        parcel.writeInt(pageWidth)
        parcel.writeInt(pageHeight)
        parcel.writeFloat(density)
        parcel.writeFloat(contentScaleFactor)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentExportParams) return false

        if (pageWidth != other.pageWidth) return false
        if (pageHeight != other.pageHeight) return false
        // Float.compareTo is a total order, so NaN equals NaN and 0.0 differs from -0.0, matching
        // Float.hashCode below.
        if (density.compareTo(other.density) != 0) return false
        if (contentScaleFactor.compareTo(other.contentScaleFactor) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pageWidth
        // For width 2 and height 3 the value is 2*31+3=65 before the float hashes fold in.
        result = 31 * result + pageHeight
        result = 31 * result + density.hashCode()
        result = 31 * result + contentScaleFactor.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<ContentExportParams> {
        override fun createFromParcel(parcel: Parcel): ContentExportParams {
            // Kotlin evaluates named arguments in call-site order, so the reads follow the listing
            // below, not the constructor's parameter order.
            return ContentExportParams(
                pageWidth = parcel.readInt(),
                pageHeight = parcel.readInt(),
                density = parcel.readFloat(),
                contentScaleFactor = parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<ContentExportParams?> {
            return arrayOfNulls(size)
        }
    }
}
