package app.pageutil

/**
 * The selected position of a list shown over several pages (-1 for none). select() goes through
 * updateSelectedIndex, which subclasses may extend.
 */
open class SelectedIndex {
    var selectedIndex: Int = -1

    val index: Int
        get() = selectedIndex

    fun select(index: Int) {
        updateSelectedIndex(index)
    }

    open fun updateSelectedIndex(index: Int) {
        selectedIndex = index
    }
}
