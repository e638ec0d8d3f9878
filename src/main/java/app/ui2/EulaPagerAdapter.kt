package app.ui2

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.util.ArrayList

class EulaPagerAdapter(context: Context,
        fm: FragmentManager,
        lifecycle: Lifecycle,
        var pageCount: Int) : FragmentStateAdapter(fm, lifecycle) {
    var fragments: ArrayList<EulaFragment> = ArrayList()

    override fun getItemCount(): Int {
        return pageCount
    }

    /**
     * fragments must hold at least pageCount entries before paging, or the lookup throws.
     */
    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

}
