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

    init {
        // One page per tab, in tab order: the privacy policy only when its tab is shown, then the
        // terms of use.
        if (pageCount > 1) fragments.add(EulaFragment.newInstance(EulaFragment.EulaType.PRIVACY_POLICY))
        fragments.add(EulaFragment.newInstance(EulaFragment.EulaType.TERMS_OF_USE))
    }

    override fun getItemCount(): Int {
        return pageCount
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

}
