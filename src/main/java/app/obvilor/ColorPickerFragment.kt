/*
 * Shows one color picker page (HSV wheel, HSV sliders or palette) in a container and keeps the
 * title, buttons and bottom navigation in step with a shared ObviLorModel. Picker events are
 * forwarded unchanged to an ObviLorPresenter, which owns the model, the child fragment manager and
 * the callbacks. The order of calls matters: onAttach finds the host ColorPanel, and onCreate
 * builds the presenter from the arguments. onViewCreated then adds the first page, renders the
 * model and wires the click handlers. Each handler changes the model first and then re-renders it
 * through the presenter's view.
 */
package app.obvilor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.ObviLorModel
import com.renreria.uicomponents.colors.model.HsvColor
import app.colorpicker2.ColorPanel
import com.renreria.uicomponents.colors.model.PickerMode
import app.palette.ColorPaletteFragment
import androidx.appcompat.view.ContextThemeWrapper
import app.ui.colorpicker.BaseColorPickerFragment
import app.viewutils.visible

class ColorPickerFragment : Fragment(), ObviLorListener, ColorPaletteFragment.PaletteListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span and every use goes
     * through a safe call.
     */
    private var host: ColorPanel? = null
    /**
     * Read through the presenter's view as the target when the first page is added and when pages
     * are replaced.
     */
    val pickerContainerId = R.id.pickerContainer
    /**
     * Zero means no theme override; onCreateView wraps the inflater only for a nonzero value.
     */
    var theme: Int = 0
    /**
     * Assigned only in onCreate when the arguments hold a model, so onViewCreated,
     * onSaveInstanceState and onDetach rely on onCreate having succeeded.
     */
    lateinit var controller: ObviLorPresenter

    /**
     * Like the four overrides after it, this passes the event straight to the presenter.
     */
    override fun onPageChanged(page: Int) {
        controller.onPageChanged(page)
    }

    override fun onColorChanged(color: HsvColor) {
        controller.onColorChanged(color)
    }

    override fun onSlotEmptyChanged(index: Int, isEmpty: Boolean) {
        controller.onSlotEmptyChanged(index, isEmpty)
    }

    override fun onColorAssigned(index: Int, color: HsvColor) {
        controller.onColorAssigned(index, color)
    }

    override fun onSelectionCleared() {
        controller.onSelectionCleared()
    }

    // Only the reset button is toggled from here
    fun setButtonEnabled(enabled: Boolean) {
        // requireView throws when no view exists, so this works only between onCreateView and
        // onDestroyView.
        requireView().findViewById<AppCompatImageView>(R.id.resetButton)!!.isEnabled = enabled
    }
             
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes precedence, and the context is checked only when there is none.
        // A failed cast is rethrown with a message naming the object that lacks ColorPanel.
        host = if (parentFragment != null)
            try {
                parentFragment as ColorPanel
            } catch (e: ClassCastException) {
                throw ClassCastException("$parentFragment must implement ${ColorPanel::class.java.name}")
            }
        else
            try {
                this.context as ColorPanel
            } catch (e: ClassCastException) {
                throw ClassCastException("${this.context} must implement ${ColorPanel::class.java.name}")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must carry a ObviLorModel under "EXTRA_TOOLS_MODEL". Otherwise the throw
        // below fires and controller stays uninitialized.
        arguments?.let { safeArguments ->
            safeArguments.getParcelable<ObviLorModel>("EXTRA_TOOLS_MODEL")?.let { model ->
                theme = arguments?.getInt("EXTRA_THEME") ?: 0
                // A missing EXTRA_THEME makes getInt return 0, which means no theme. The return
                // skips the throw below.
                controller = ObviLorPresenter(this, model, childFragmentManager)
                return
            }
        }

        throw IllegalStateException("Creation of fragment should be made from newInstance method, not from default constructor !")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var localInflater = inflater
        if (theme != 0)
        // The cloned inflater resolves the layout's attributes against the given theme instead of
        // the host's.
        localInflater = inflater.cloneInContext(ContextThemeWrapper(inflater.context, theme))
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return localInflater.inflate(R.layout.fragment_color_picker, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        host = null
        // Clearing the callbacks stops the presenter from reaching the host's view after detach.
        controller.callbacks = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The model is saved under the same key that onCreate reads from the arguments.
        outState.putParcelable("EXTRA_TOOLS_MODEL", controller.model)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller.fragmentManager.beginTransaction().apply {
            // The first page comes from the model's current mode and color.
            add(controller.view.pickerContainerId, controller.createModePage(controller.model.currentToolState, controller.model.currentColor))
            commit()
        }
        controller.view.updateUi(controller.model)
        // Stays null if no host was attached.
        controller.callbacks = host?.getView2()

        requireView().findViewById<ImageButton>(R.id.changePickerButton)!!.setOnClickListener {
            controller.model.let { model ->
                if (model.currentToolState.isHsv) {
                    // The toggle acts only in HSV modes; in palette mode the click does nothing.
                    val topFragment = controller.topFragment as? BaseColorPickerFragment
                    // Wheel switches to sliders, and sliders switch back to wheel.
                    val modeToChangeTo = when (model.currentToolState) {
                        PickerMode.HSV_WHEEL -> PickerMode.HSV_SLIDERS
                        else -> PickerMode.HSV_WHEEL
                    }

                    // The new page starts from the top page's initialColor when that page is a
                    // BaseColorPickerFragment, otherwise from the model's color.
                    val fragment = controller.createModePage(modeToChangeTo, topFragment?.initialColor ?: model.currentColor)
                    controller.fragmentManager.beginTransaction().apply {
                        // The animation is chosen by the mode being left, which still holds here
                        // because the model is updated only after the transaction. Leaving sliders
                        // uses the pop variants, and the two zeros give no pop animations.
                        when(model.currentToolState) {
                            PickerMode.HSV_WHEEL -> setCustomAnimations(R.anim.vertical_enter, R.anim.vertical_exit, 0, 0)
                            PickerMode.HSV_SLIDERS -> setCustomAnimations(R.anim.vertical_enter_pop, R.anim.vertical_exit_pop, 0, 0)
                            else -> Unit
                        }
                        replace(controller.view.pickerContainerId, fragment)
                        commit()
                    }

                    // The change is recorded both as the current mode and as the last picker used,
                    // and the callbacks are told the new mode.
                    model.currentToolState = modeToChangeTo
                    model.lastSelectedPicker = model.currentToolState
                    controller.callbacks?.setPalette(model.currentToolState)
                    controller.view.updateUi(model)
                }
            }
        }

        // Back returns to the palette without writing the color.
        requireView().findViewById<AppCompatImageView>(R.id.backButton)!!.setOnClickListener {
            controller.showPalette(true)
        }

        requireView().findViewById<AppCompatImageView>(R.id.confirmButton)!!.setOnClickListener {
            // The color is stored in the last clicked palette slot and that slot is selected. For
            // example, if lastClickedItemInPalette is 3, paletteColors[3] becomes currentColor,
            // the selection becomes 3, and the callbacks get index 3 before the palette shows
            // again.
            controller.model.also { model ->
                model.paletteColors[model.lastClickedItemInPalette] = model.currentColor
                model.paletteSelectionIndex = model.lastClickedItemInPalette
                controller.callbacks?.setSelectedIndex(model.paletteSelectionIndex)
            }

            controller.showPalette(true)
        }

        requireView().findViewById<AppCompatImageView>(R.id.resetButton)!!.setOnClickListener {
            // Resetting is left entirely to the host.
            host?.refresh()
        }
    }

    fun updateUi(model:ObviLorModel) {
        // The safe call skips the title if the layout lacks it, while the other lookups use !! and
        // throw instead.
        requireView().findViewById<TextView>(R.id.pickerTitle)?.let { view ->
            view.text = resources.getString(
                when (model.currentToolState) {
                    PickerMode.HSV_WHEEL -> R.string.tools_title_color_wheel
                    PickerMode.HSV_SLIDERS -> R.string.tools_title_color_sliders
                    PickerMode.COLOR_PALETTE -> R.string.tools_title_color_palette
                }
            )
        }

        // The back, confirm and bottom navigation controls show only in HSV modes. Reset shows
        // only outside them, so the two sets never appear together. The bottom navigation keeps
        // its room on the palette: the popup takes the height of the page it opens on.
        val bottomVisibility = if (model.currentToolState.isHsv) View.VISIBLE else View.GONE
        val resetVisibility = if (!model.currentToolState.isHsv) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.backButton)!!.visible(bottomVisibility)
        requireView().findViewById<Group>(R.id.bottomNavigation)!!.visible(if (model.currentToolState.isHsv) View.VISIBLE else View.INVISIBLE)
        requireView().findViewById<AppCompatImageView>(R.id.confirmButton)!!.visible(bottomVisibility)
        requireView().findViewById<AppCompatImageView>(R.id.resetButton)!!.visible(resetVisibility)

        // Reset is only possible when the palette differs from its defaults
        requireView().findViewById<AppCompatImageView>(R.id.resetButton)!!.isEnabled = model.paletteColors.size != model.paletteDefaultColors.size || model.paletteColors.mapIndexed{index, color -> color == model.paletteDefaultColors[index] }.any { !it }

        // The button shows the mode a click switches to, so wheel mode shows the sliders icon;
        // palette mode leaves the icon unchanged.
        when(model.currentToolState) {
            PickerMode.HSV_WHEEL -> {
                requireView().findViewById<ImageButton>(R.id.changePickerButton)!!.setImageResource(R.drawable.btn_sliders_selector)
            }
            PickerMode.HSV_SLIDERS -> {
                requireView().findViewById<ImageButton>(R.id.changePickerButton)!!.setImageResource(R.drawable.btn_wheel_selector)
            }
            else -> {}
        }
    }
}
