/*
 * Receives the index and option of a selected style preview item.
 */
package app.style.preview

import app.torvelia.StyleOption

interface SelectionListener<T : StyleOption> {
    fun onItemSelected(index: Int, selectedOption: StyleOption)
}
