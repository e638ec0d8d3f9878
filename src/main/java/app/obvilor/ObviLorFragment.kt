/*
 * Shows a color picker inside a bottom sheet and hands callbacks and refreshes to its host, which
 * is the parent fragment if there is one and otherwise the context. Either must implement
 * ObviLorHost. onCreate reads the model and visibility flags from the arguments. onViewCreated
 * passes the model and theme to a child ColorPickerFragment, and onActivityCreated fixes the
 * sheet's peek height. The arguments must hold both extras before the fragment is created.
 */
package app.obvilor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.renreria.bamboopapertab.R
import app.colorpicker2.ColorPickerView
import com.renreria.uicomponents.colors.callback.ObviLorHost
import com.renreria.uicomponents.colors.model.ObviLorModel
import app.base.BaseFragment
import kotlin.math.ceil

class ObviLorFragment : BaseFragment(), ObviLorHost {

    lateinit var model: ObviLorModel

    /**
     * Finds the host (parent fragment first, then context) and returns its callbacks; a failed
     * cast is rethrown with a message naming the object that lacks ObviLorHost.
     */
    override fun getCallbacks(): ColorPickerView? {
        val host = if (parentFragment != null) {
            try {
                parentFragment as ObviLorHost
            } catch (e: ClassCastException) {
                throw ClassCastException("$parentFragment must implement ${ObviLorHost::class.java.name}")
            }
        } else {
            try {
                context as ObviLorHost
            } catch (e: ClassCastException) {
                throw ClassCastException("$context must implement ${ObviLorHost::class.java.name}")
            }
        }
        return host.getCallbacks()
    }

    /**
     * Uses the same host lookup as getCallbacks and then forwards the refresh.
     */
    override fun refresh() {
        val host = if (parentFragment != null) {
            try {
                parentFragment as ObviLorHost
            } catch (e: ClassCastException) {
                throw ClassCastException("$parentFragment must implement ${ObviLorHost::class.java.name}")
            }
        } else {
            try {
                context as ObviLorHost
            } catch (e: ClassCastException) {
                throw ClassCastException("$context must implement ${ObviLorHost::class.java.name}")
            }
        }
        host.refresh()
    }

    /**
     * A host reset needs no action here.
     */
    override fun onHostReset() {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each safe cast gives null unless the parent view sits in a CoordinatorLayout with a
        // BottomSheetBehavior; with a null behavior the hide and peek settings below are skipped.
        val parentView = view?.parent as? View
        val params = parentView?.layoutParams as? CoordinatorLayout.LayoutParams
        val behavior = params?.behavior as? BottomSheetBehavior<View>

        // Keep the bottom sheet from being hidden
        behavior?.isHideable = false

        // Set peek height
        val multiplier = 2f
        // The peek height is two title heights plus two divider heights plus the container height.
        // For example, 24.5 px titles, 0.75 px dividers and a 150.25 px container give 49 + 1.5 +
        // 150.25 = 200.75, which ceil rounds up to 201 so no fraction of a pixel is cut off.
        val paletteTitleHeight = resources.getDimension(R.dimen.color_palette_title_height) * multiplier +
                resources.getDimension(R.dimen.divider_height) * multiplier
        val fragmentContainerHeight = resources.getDimension(R.dimen.color_tools_fragment_container_height)
        val height = paletteTitleHeight + fragmentContainerHeight

        behavior?.peekHeight = ceil(height).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = arguments?.getParcelable("EXTRA_TOOLS_MODEL")
                ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
        // getInt returns 0 for a missing key, so this throw fires only when the arguments bundle
        // itself is null.
        visibilityFlags = arguments
                ?.getInt("EXTRA_VISIBILITY_FLAGS")
                ?: throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_color_picker_bottom_sheet, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Uses the same keys onCreate reads, before super saves the rest of the state.
        outState.putParcelable("EXTRA_TOOLS_MODEL", model)
        outState.putInt("EXTRA_VISIBILITY_FLAGS", visibilityFlags)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragmentTransaction = childFragmentManager.beginTransaction()
        val theme = getTheme()
        val colorPickerFragment = ColorPickerFragment().apply {
            arguments = Bundle().apply {
                putParcelable("EXTRA_TOOLS_MODEL", model)
                putInt("EXTRA_THEME", theme)
            }
        }
        // replace swaps out any picker already in the container, so a recreated view holds one
        // child rather than a stack of them.
        fragmentTransaction.replace(R.id.picker_fragment_container, colorPickerFragment, null)
        fragmentTransaction.commit()
    }

}
