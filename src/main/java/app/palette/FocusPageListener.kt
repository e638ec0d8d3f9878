/*
 * When focus moves to a view whose parent carries an Int under color_page_tag, scrolls the weakly
 * held pager to that page with animation; other focus changes are ignored.
 */
package app.palette

import android.view.View
import android.view.ViewTreeObserver
import androidx.viewpager2.widget.ViewPager2
import com.renreria.bamboopapertab.R
import java.lang.ref.WeakReference

class FocusPageListener(private var pagerRef : WeakReference<ViewPager2>) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        ((newFocus?.parent as? View)?.getTag(R.id.color_page_tag) as? Int)?.let { pageNumber ->
            pagerRef.get()?.setCurrentItem(pageNumber, true)
        }
    }
}
