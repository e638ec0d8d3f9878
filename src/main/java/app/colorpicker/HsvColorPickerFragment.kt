package app.colorpicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.colorpicker.BaseColorPickerFragment
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import kotlinx.android.synthetic.main.fragment_hsv_wheel_picker.*

class HsvColorPickerFragment : BaseColorPickerFragment() {

    // The wheel is the view that the base fragment animates.
    override fun getAnimatedView(): View {
        return colorWheelView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return androidx.navigation.fragment.b_2.n(this, inflater)
            .inflate(R.layout.fragment_hsv_wheel_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The wheel starts from a copy, so its edits do not write into mixedColor directly.
        colorWheelView.color = HsvColor.copy(mixedColor)
        colorWheelView.setColorChangedListener(this)

        // A reset in the mixture view moves the wheel and then notifies the listener, if one is
        // set.
        colorMixtureView.setMixedColorResetListener { hsvColor ->
            colorWheelView.color = hsvColor
            listener?.onColorChanged(hsvColor)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
