/*
 * Shows the HSV wheel picker inside the shared color picker base fragment. The wheel is seeded
 * from the mixed color and kept in step when the mixture is reset.
 */
package app.colorpicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.colorpicker.BaseColorPickerFragment
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.wheel.HsvWheelPickerView

class HsvColorPickerFragment : BaseColorPickerFragment() {

    /**
     * requireView throws if this is called before onCreateView or after the view is destroyed.
     */
    override fun getAnimatedView(): View {
        return requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater
            .inflate(R.layout.fragment_hsv_wheel_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The wheel starts from mixedColor and reports its changes to this fragment as its
        // listener.
        requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView)!!.color = HsvColor.copy(mixedColor)
        requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView)!!.colorChangedListener = this

        // On a reset, the wheel is set to the reset color, and the listener, when present, is told
        // of it.
        colorMixtureView.mixedColorResetListener = { hsvColor ->
            requireView().findViewById<HsvWheelPickerView>(R.id.colorWheelView)!!.color = hsvColor
            listener?.onColorChanged(hsvColor)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
