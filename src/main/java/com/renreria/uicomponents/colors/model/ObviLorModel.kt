/*
 * Holds the colour picker's state: the current colour, the editable and default palettes, palette
 * paging and selection indices, and the current and last picker modes. It is parcelled field by
 * field, and createFromParcel must read the values in exactly the order writeToParcel writes them.
 */
package com.renreria.uicomponents.colors.model

import android.os.Parcel
import android.os.Parcelable

/**
 * paletteColors can be changed in place, while paletteDefaultColors is exposed only as a read-only
 * list.
 */
data class ObviLorModel constructor(
  var currentColor: HsvColor,
  var paletteColors: MutableList<HsvColor>,
  val paletteDefaultColors: List<HsvColor>,
  var palettePage: Int,
  var paletteSelectionIndex: Int,
  var lastClickedItemInPalette: Int,
  var currentToolState: PickerMode,
  var lastSelectedPicker: PickerMode
) : Parcelable {

  companion object CREATOR : Parcelable.Creator<ObviLorModel> {
    override fun createFromParcel(parcel: Parcel): ObviLorModel {
      // A missing palette list makes the !! throw a NullPointerException instead of producing a
      // model.
      return ObviLorModel(
          parcel.readParcelable<HsvColor>(HsvColor::class.java.classLoader) as HsvColor,
          parcel.createTypedArrayList(HsvColor.CREATOR)!!,
          parcel.createTypedArrayList(HsvColor.CREATOR)!!,
          parcel.readInt(),
          parcel.readInt(),
          parcel.readInt(),
          parcel.readInt().takeIf { it >= 0 }?.let { PickerMode.values()[it] }
              ?: PickerMode.COLOR_PALETTE,
          parcel.readInt().takeIf { it >= 0 }?.let { PickerMode.values()[it] }
              ?: PickerMode.HSV_WHEEL
      )
    }

    override fun newArray(size: Int): Array<ObviLorModel?> {
      return arrayOfNulls(size)
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeParcelable(currentColor, flags)
    parcel.writeTypedList(paletteColors)
    parcel.writeTypedList(paletteDefaultColors)
    parcel.writeInt(palettePage)
    parcel.writeInt(paletteSelectionIndex)
    parcel.writeInt(lastClickedItemInPalette)
    // Enums are stored by ordinal, so reordering the PickerMode constants changes the meaning of
    // data that has already been parcelled.
    parcel.writeInt(currentToolState.ordinal)
    parcel.writeInt(lastSelectedPicker.ordinal)
  }

  override fun describeContents(): Int {
    return 0
  }
}
