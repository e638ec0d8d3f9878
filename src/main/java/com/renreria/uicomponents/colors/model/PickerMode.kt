package com.renreria.uicomponents.colors.model

/**
 * The page the colour tools show: the palette, the HSV wheel or the HSV sliders. Stored by
 * ordinal (ObviLorModel) and by name (ObviLorRepository), so the order and names must stay.
 */
enum class PickerMode {
    COLOR_PALETTE,
    HSV_WHEEL,
    HSV_SLIDERS;

    /** A picker page (wheel or sliders), as opposed to the palette. */
    val isHsv: Boolean
        get() = this != COLOR_PALETTE

    val isPaletteActive: Boolean
        get() = this == COLOR_PALETTE

    /** Only pickers are remembered as the last picker shown. */
    fun shouldPersist(): Boolean = isHsv
}

/** The repository's name for the picker state. */
typealias ObviLorState = PickerMode
