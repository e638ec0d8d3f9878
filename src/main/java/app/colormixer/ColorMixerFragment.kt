package app.colormixer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ui.colorpicker.BaseColorPickerFragment
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.sliders.HsvSlidersView

/**
 * The colour tools page with hue, saturation and value sliders over the colour comparison.
 */
class ColorMixerFragment : BaseColorPickerFragment() {

    override fun getAnimatedView(): View? = view?.findViewById(R.id.hsvSlidersView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hsv_sliders_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sliders = view.findViewById<HsvSlidersView>(R.id.hsvSlidersView)!!
        // The sliders edit a copy, so mixedColor is only changed through the listener.
        sliders.color = HsvColor.copy(mixedColor)
        sliders.colorChangedListener = this
        colorMixtureView.mixedColorResetListener = { hsvColor ->
            sliders.color = hsvColor
            listener?.onColorChanged(hsvColor)
        }
    }
}
