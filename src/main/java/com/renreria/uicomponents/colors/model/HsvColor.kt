/*
 * Holds a mutable colour as hue, saturation and value, converts it to a packed colour int, and
 * writes it to and reads it from a Parcel as three floats.
 */
package com.renreria.uicomponents.colors.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

data class HsvColor(
  var hue: Float,
  var saturation: Float,
  var value: Float
) : Parcelable {

  /**
   * All three components are zero, which HSVToColor turns into opaque black.
   */
  constructor() : this(0F, 0F, 0F)

  companion object CREATOR : Parcelable.Creator<HsvColor> {
    override fun createFromParcel(parcel: Parcel): HsvColor {
      // The values are read back as hue, saturation and value, the same order writeToParcel uses.
      return HsvColor(
          parcel.readFloat(),
          parcel.readFloat(),
          parcel.readFloat()
      )
    }

    override fun newArray(size: Int): Array<HsvColor?> {
      return arrayOfNulls(size)
    }

    /** A new colour with the same hue, saturation and value. */
    @JvmStatic
    fun copy(color: HsvColor): HsvColor = HsvColor(color.hue, color.saturation, color.value)
  }

  /**
   * HSVToColor expects hue in 0..360 and saturation and value in 0..1, and it returns a fully
   * opaque colour.
   */
  fun toColor(): Int = Color.HSVToColor(floatArrayOf(hue, saturation, value))

  /**
   * For example, a colour of (120, 0.5, 1) becomes "120.0,0.5,1.0".
   */
  override fun toString(): String = "$hue,$saturation,$value"

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeFloat(hue)
    parcel.writeFloat(saturation)
    parcel.writeFloat(value)
  }

  override fun describeContents(): Int {
    return 0
  }
}
