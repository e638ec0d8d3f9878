package com.renreria.uicomponents.common

import android.os.Parcelable

/**
 * Common base interface for [Parcelable] classes.
 */
interface KParcelable : Parcelable
