/*
 * Tracks device rotation and passes each change to the rotation handlers of a BaseActivity.
 * Display events and OrientationTracker callbacks both feed applyRotation, which compares the
 * value against lastRotation. ON_START reads the display and registers the listener, and ON_STOP
 * unregisters it and disables the tracker.
 */
package com.renreria.bamboopapertab

import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.device.DeviceUtils
import app.device.NotificationHelper
import app.ui2.BaseActivity
import app.ui2.DisplayChangeListener
import orientation.OrientationChangeListener
import app.ui2.OrientationTracker
import app.ui2.RotationListener

class DeviceOrientationChangeTracker(
    private val context: Context,
    private val orientationObserver: OrientationChangeListener,
    private val rotationEnabled: Boolean
) : LifecycleObserver {

    private val displayListener = DisplayChangeListener(context, this::updateRotation)
    private val orientationListener = OrientationTracker(context, this::onOrientationChanged)
    /**
     * Starts at Int.MIN_VALUE so the first applyRotation call counts as a change unless the
     * converted value equals that.
     */
    var lastRotation: Int = Int.MIN_VALUE
        private set

    private fun updateRotation(display: Display) {
        orientationListener.disable()
        val currentMode = display.rotation
        // The orientation tracker comes back on only if rotation is enabled and the display showed
        // no change; after a real change it stays off until updateRotation runs again.
        if (!applyRotation(currentMode) && rotationEnabled) {
            orientationListener.enable()
        }
    }

    private fun onOrientationChanged(rotation: Int) {
        applyRotation(rotation)
    }

    // Notifies the observer's handlers when the rotation differs from the last one; returns whether it changed.
    fun applyRotation(surfaceRotation: Int): Boolean {
        val rotation = NotificationHelper.surfaceRotationToDegrees(surfaceRotation)
        val changed = rotation != lastRotation

        if (changed) {
            // Both casts assume the observer is a BaseActivity whose handlers are all
            // RotationListeners; otherwise a ClassCastException is thrown.
            val activity = orientationObserver as BaseActivity
            // On a device with the PC feature and a hardware keyboard showing, handlers are
            // skipped but lastRotation still advances, so that change is never delivered later.
            if (!(DeviceUtils.hasPcFeature(activity) &&
                        activity.resources.configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)) {
                activity.handlers.forEach {
                    (it as RotationListener).onModeChanged(rotation)
                }
            }
            lastRotation = rotation
        }

        return changed
    }

    fun refreshRotation() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        updateRotation(display)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun startTracking() {
        refreshRotation()
        val mgr = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        mgr.registerDisplayListener(displayListener, null)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopTracking() {
        val mgr = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        mgr.unregisterDisplayListener(displayListener)
        orientationListener.disable()
    }
}
