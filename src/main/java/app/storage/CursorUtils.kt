/*
 * Cursor and ContentValues extensions that store booleans as 0/1 shorts and Uris as nullable
 * strings, plus a pattern for coordinate pairs.
 */
package app.storage

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.util.regex.Pattern

object CursorUtils {

  /**
   * Matches "{x,y}" where each part is an integer or decimal, optionally negative, for example
   * "{-1.5,20}"; groups 1 and 2 capture x and y.
   */
  @JvmField val COORDINATE_PATTERN = Pattern.compile("\\{(-?\\d+\\.\\d+|-?\\d+),(-?\\d+\\.\\d+|-?\\d+)\\}")

  /**
   * Accepts only 0 or 1, so any other stored number throws instead of being read as true.
   */
  @JvmStatic fun Cursor.readBoolean(columnName: String): Boolean {
    return when (val value = getShort(getColumnIndex(columnName))) {
      1.toShort() -> true
      0.toShort() -> false
      else -> throw IllegalArgumentException("Illegal boolean value : $value")
    }
  }

  /**
   * A SQL NULL column yields null rather than a parsed empty Uri.
   */
  @JvmStatic fun Cursor.readUri(columnName: String): Uri? {
    val index = getColumnIndex(columnName)
    return if (getType(index) != Cursor.FIELD_TYPE_NULL) Uri.parse(getString(index)) else null
  }


  @JvmStatic fun ContentValues.putUri(key: String, value: Uri?) {
    if (value != null) {
      put(key, value.toString())
    } else {
      putNull(key)
    }
  }
}
