/*
 * Immutable value carrying page and thumbnail sizes plus density for content generation; it
 * travels as a Parcelable, and equals and hashCode cover all five fields.
 */
package com.renreria.bamboopapertab.bradalix

import android.os.Parcel
import android.os.Parcelable

class ContentGenerationParams(
    @JvmField val pageWidth: Int,
    @JvmField val pageHeight: Int,
    @JvmField val thumbnailWidth: Int,
    @JvmField val thumbnailHeight: Int,
    @JvmField val density: Float
) : Parcelable {

    override fun toString(): String {
        return "ContentGenerationParams(" +
                "pageWidth=${pageWidth}, pageHeight=$pageHeight, thumbnailWidth=$thumbnailWidth, thumbnailHeight=$thumbnailHeight, density=$density" +
                ")"
    }

    /**
     * Four ints then one float; createFromParcel reads them back in this same sequence, so any
     * reordering must change both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pageWidth)
        parcel.writeInt(pageHeight)
        parcel.writeInt(thumbnailWidth)
        parcel.writeInt(thumbnailHeight)
        parcel.writeFloat(density)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContentGenerationParams) return false

        if (pageWidth != other.pageWidth) return false
        if (pageHeight != other.pageHeight) return false
        if (thumbnailWidth != other.thumbnailWidth) return false
        if (thumbnailHeight != other.thumbnailHeight) return false
        // compareTo gives a total order for floats: two NaN densities are equal, while 0.0 and
        // -0.0 are not, consistent with density.hashCode().
        if (density.compareTo(other.density) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 then adds the next field; widths 10 and 20 give 10*31+20=330
        // before the thumbnail sizes and density follow.
        var result = pageWidth
        result = 31 * result + pageHeight
        result = 31 * result + thumbnailWidth
        result = 31 * result + thumbnailHeight
        result = 31 * result + density.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<ContentGenerationParams> {
        override fun createFromParcel(parcel: Parcel): ContentGenerationParams {
            // Named arguments are evaluated in the order written here, which matches the write
            // order.
            return ContentGenerationParams(
                pageWidth = parcel.readInt(),
                pageHeight = parcel.readInt(),
                thumbnailWidth = parcel.readInt(),
                thumbnailHeight = parcel.readInt(),
                density = parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<ContentGenerationParams?> {
            return arrayOfNulls(size)
        }
    }
}
