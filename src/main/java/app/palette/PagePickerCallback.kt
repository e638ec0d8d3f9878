/*
 * Forwards each newly selected pager page index to the fragment's current listener, if one is
 * attached.
 */
package app.palette

import androidx.viewpager2.widget.ViewPager2

class PagePickerCallback(private val fragment: ColorPaletteFragment) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        fragment.listener?.onPageChanged(position)
    }
}
