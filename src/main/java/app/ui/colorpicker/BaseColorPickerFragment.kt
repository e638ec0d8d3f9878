/*
 * Base for color-picker fragments built around one ColorMixtureView that shows a starting and a
 * mixed HSV color. onCreate reads both colors from the fragment arguments, falling back to white,
 * and onViewCreated pushes them into the view. Each subclass layout must therefore contain
 * R.id.colorMixtureView. onColorChanged updates the view and forwards the color to a listener that
 * onAttach resolves and onDetach clears. While an enter animation runs, the subclass's animated
 * view is disabled.
 */
package app.ui.colorpicker

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import app.obvilor.ObviLorListener
import com.renreria.bamboopapertab.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.picker.ColorMixtureView

abstract class BaseColorPickerFragment : Fragment(), ObviLorListener {
    /**
     * Set in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var colorMixtureView: ColorMixtureView

    // The listener we're attached to.
    var listener: ObviLorListener? = null

    /**
     * White converts to hue 0, saturation 0 and value 1. This default holds only until onCreate
     * reads the arguments.
     */
    var initialColor = FloatArray(3).let {
        Color.colorToHSV(Color.WHITE, it)
        HsvColor(it[0], it[1], it[2])
    }
    var mixedColor = FloatArray(3).let {
        Color.colorToHSV(Color.WHITE, it)
        HsvColor(it[0], it[1], it[2])
    }

    /**
     * Must only run after onViewCreated, because colorMixtureView is used before the listener.
     */
    override fun onColorChanged(color: HsvColor) {
        colorMixtureView.mixedColor = color
        listener?.onColorChanged(color)
    }

    abstract fun getAnimatedView(): View?

    @CallSuper
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment takes precedence over the host. Whichever is used must implement
        // ObviLorListener, or attaching fails with a ClassCastException that names it.
        listener = if (parentFragment != null) {
            try {
                parentFragment as ObviLorListener
            } catch (e: ClassCastException) {
                throw ClassCastException("$parentFragment must implement ${ObviLorListener::class.java.name}")
            }
        } else {
            try {
                this.context as ObviLorListener
            } catch (e: ClassCastException) {
                throw ClassCastException("${this.context} must implement ${ObviLorListener::class.java.name}")
            }
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument bundle or missing key falls back to white.
        initialColor = arguments?.getParcelable("INITIAL_COLOR_EXTRA") ?: FloatArray(3).let {
            Color.colorToHSV(Color.WHITE, it)
            HsvColor(it[0], it[1], it[2])
        }
        mixedColor = arguments?.getParcelable("MIXED_COLOR_EXTRA") ?: FloatArray(3).let {
            Color.colorToHSV(Color.WHITE, it)
            HsvColor(it[0], it[1], it[2])
        }
    }

    @CallSuper
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Only enter transitions with a real animation resource get the listener. Exit transitions
        // and a resource id of 0 use the default behavior.
        if (enter && nextAnim != 0) {
            val animation = AnimationUtils.loadAnimation(activity, nextAnim)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Input on the view stays blocked until onAnimationEnd enables it again.
                    getAnimatedView()?.isEnabled = false
                }

                override fun onAnimationEnd(animation: Animation) {
                    getAnimatedView()?.isEnabled = true
                }

                override fun onAnimationRepeat(animation: Animation) = Unit
            })
            return animation
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    @CallSuper
    override fun onDetach() {
        super.onDetach()
        // Drops the reference so that a detached fragment no longer reports colors to its old
        // host.
        this.listener = null
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! fails with a NullPointerException if the layout lacks this view.
        colorMixtureView = view.findViewById<ColorMixtureView>(R.id.colorMixtureView)!!
        colorMixtureView.initialColor = initialColor
        colorMixtureView.mixedColor = mixedColor
    }

    /**
     * Hook for subclasses, called after the base view teardown. It does nothing by default.
     */
    @CallSuper
    open fun onColorViewDestroyed() {
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        onColorViewDestroyed()
    }
}
