package app.util

/** The length rounded to whole pixels. */
fun Float.toPixels(): Int = Math.round(this)
