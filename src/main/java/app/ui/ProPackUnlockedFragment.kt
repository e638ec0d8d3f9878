/*
 * Shows a full-screen pro-pack-unlocked layout. The root view passes touches to TouchConsumer and
 * the button passes clicks to a sheet action listener. On a configuration change the fragment
 * detaches and reattaches itself in a new transaction, so onCreateView runs again and inflates the
 * layout for the new configuration.
 */
package app.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.conflicts.SheetActionClickListener
import app.pageanim.TouchConsumer
import com.renreria.bamboopapertab.R

open class ProPackUnlockedFragment : Fragment() {
    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val activity: FragmentActivity? = this.activity
        // Without a host activity there is no fragment manager, so the refresh is skipped.
        if (null != activity) {
            val supportFragmentManager: FragmentManager = activity.supportFragmentManager
            val backStackRecord = supportFragmentManager.beginTransaction()
            // Detaching and then attaching in one transaction destroys and rebuilds the view while
            // the fragment instance stays the same.
            backStackRecord.detach(this)
            backStackRecord.attach(this)
            backStackRecord.commit()
        }
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflate = inflater.inflate(R.layout.pro_pack_unlocked_with_renreria_one_screen, container, false)
        inflate.setOnTouchListener(TouchConsumer(1))
        // The !! means the layout must contain this button id; if it is missing, a
        // NullPointerException is thrown.
        inflate.findViewById<View>(R.id.pro_pack_unlocked_with_renreria_one_screen_button)!!
            .setOnClickListener(SheetActionClickListener(this, 2))
        return inflate
    }

    companion object {
        const val initialValue: Int = 0
    }
}
