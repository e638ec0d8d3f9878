/*
 * Shows the text in a one-item QuickActionManager popup beside an anchor view, either after the
 * pointer rests over it for the long-press timeout or at once on long-click. Hover movement past a
 * slop hands the tooltip to ActiveSlot, which keeps one pending hover candidate and posts its
 * showRunnable. show then makes it the single shownTooltip, dismissing any other. A hideRunnable
 * closes it after a display time, and hover exit or the anchor's detach close it sooner.
 */
package app.preview

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityManager
import app.dialog.MenuItem2
import app.dialog.QuickActionManager
import app.util.ItemList
import com.renreria.bamboopapertab.R

class HoverTooltip(val anchor: View, content: String, val styleRes: Int = R.style.QuickActionMenu_Tooltip, longPress: Boolean = true) : View.OnLongClickListener, View.OnHoverListener, View.OnAttachStateChangeListener {

  val text : CharSequence = content

  object ActiveSlot {
    /**
     * Cancels the previous candidate's pending show, then schedules this one after the long-press
     * timeout; passing null only cancels.
     */
    fun setActive(tooltip: HoverTooltip?) {
      hoverCandidate?.anchor?.removeCallbacks(hoverCandidate?.showRunnable)
      hoverCandidate = tooltip
      tooltip?.apply {
        anchor.postDelayed(showRunnable, ViewConfiguration.getLongPressTimeout().toLong())
      }
    }
  }

  companion object {
    @JvmStatic private var hoverCandidate: HoverTooltip? = null
    @JvmStatic private var shownTooltip: HoverTooltip? = null
  }

  fun dismiss() {
    if (shownTooltip == this) {
      shownTooltip = null
      // The popup and the attach listener are torn down only while this tooltip is the one shown,
      // but the hide timer is cancelled in every case.
      if (popup.hasDialogs()) {
        popup.dismissAll()
        // Reset to a sentinel far from any position in the view, so the next hover move counts as
        // movement.
        lastX = Int.MAX_VALUE
        lastY = Int.MAX_VALUE
        anchor.removeOnAttachStateChangeListener(this)
      }
    }
    if (hoverCandidate == this) {
      ActiveSlot.setActive(null)
    }
    anchor.removeCallbacks(hideRunnable)
  }

  private val  showRunnable = Runnable {
    this.show(false)
  }

  fun show(fromLongPress: Boolean) {
    if (!anchor.isAttachedToWindow) {
      return
    }
    // Clearing the hover candidate stops a delayed show from reopening another tooltip over this
    // one.
    ActiveSlot.setActive(null)
    shownTooltip?.dismiss()
    shownTooltip = this
    this.fromLongPress = fromLongPress

    val item = MenuItem2(text.toString(), -1, null)
    popup.showAtView(anchor.id, anchor, ItemList<MenuItem2>(listOf(item)), styleRes, false)
    // Lets onViewDetachedFromWindow dismiss the popup when the anchor leaves its window.
    anchor.addOnAttachStateChangeListener(this)

    val systemUiVisibility = anchor.windowSystemUiVisibility
    val isSystemUiVisible = (systemUiVisibility and View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE
    // Long-press tooltips stay 2500 ms. Hover ones subtract the timeout already waited, so a 500
    // ms timeout gives 2500 ms with the low-profile flag set and 14500 ms without it.
    val displayTime : Long = if (fromLongPress) {
       2500L
    } else if (isSystemUiVisible) {
      3000L - ViewConfiguration.getLongPressTimeout()
    } else {
      15000L - ViewConfiguration.getLongPressTimeout()
    }

    anchor.removeCallbacks(hideRunnable)
    anchor.postDelayed(hideRunnable, displayTime)
  }

  private val popup = QuickActionManager(anchor.context)
  private val hideRunnable =  Runnable { this.dismiss()}

  /**
   * Runs after popup and hideRunnable exist, because initializers and init blocks execute in
   * declaration order.
   */
  init {
    anchor.setOnHoverListener(this)
    if (longPress) {
      anchor.setOnLongClickListener(this)
    }
  }

  private val hoverSlop = if (Build.VERSION.SDK_INT >= 28) ViewConfiguration.get(anchor.context).scaledHoverSlop else ViewConfiguration.get(anchor.context).scaledTouchSlop/2
  private var fromLongPress = false
  private var lastX = Int.MAX_VALUE
  private var lastY = Int.MAX_VALUE

  override fun onHover(v: View, event: MotionEvent): Boolean {
    // A long-press tooltip ignores hover events until it closes.
    if (popup.hasDialogs() && fromLongPress) {
      return false
    }
    val am = anchor.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Hover handling is skipped while touch exploration is on, and returning false never consumes
    // the event.
    if (!(am.isEnabled && am.isTouchExplorationEnabled)) {
      when (event.action) {
        MotionEvent.ACTION_HOVER_MOVE -> {
          if (anchor.isEnabled && !popup.hasDialogs()) {
            val eventX = event.x.toInt()
            val eventY = event.y.toInt()
            val moved = Math.abs(eventX - lastX) > hoverSlop || Math.abs(eventY - lastY) > hoverSlop
            if (moved) {
              lastX = eventX
              lastY = eventY
              HoverTooltip.ActiveSlot.setActive(this)
            }
          }
        }
        MotionEvent.ACTION_HOVER_EXIT -> {
          lastX = Int.MAX_VALUE
          lastY = Int.MAX_VALUE
          dismiss()
        }
      }
    }
    return false
  }

  override fun onLongClick(v: View): Boolean {
    lastX = v.width / 2
    lastY = v.height / 2
    show(true)
    return true
  }

  override fun onViewAttachedToWindow(v: View) { }
  /**
   * The anchor leaving its window closes the tooltip and cancels its timers.
   */
  override fun onViewDetachedFromWindow(v: View) { dismiss() }

}
