/*
 * Builds AnchoredDialog popups, either around a caller's content view or as a menu built from an
 * ItemList, and stores each one in a map under an integer key so it can be queried or dismissed
 * later. Both build paths keep one order: configure the window, mark it not focusable, run a
 * caller-supplied show action, copy the host activity's system UI visibility onto the dialog, then
 * restore focusability and store the dialog. Placement is left to Function1 actions such as the
 * lambdas here, RectRangeAction or ShowAtPointAction.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.renreria.bamboopapertab.R
import app.util.ItemList
import observable.SparseValueIterable
import java.lang.ref.WeakReference

class QuickActionManager(context: Context) {
    /**
     * Held weakly so the manager does not keep the context alive; showDialog passes on a possibly
     * null value, while showMenuDialog returns early when it is gone.
     */
    val contextRef: WeakReference<Context>
    /**
     * Filled by both show paths under the caller's key; dismissAll clears it.
     */
    @JvmField val dialogs: SparseValueIterable<Dialog> = SparseValueIterable<Dialog>()
    @JvmField var itemClickListener: View.OnClickListener? = null
    /**
     * Read into a local when a dialog is built, so changing it later leaves dialogs already built
     * untouched.
     */
    @JvmField var dismissListener: QuickActionListener? = null

    init {
        this.contextRef = WeakReference(context)
    }

    /**
     * Showing dialogs are gathered first and dismissed only after the loop over the map ends;
     * dialogs no longer showing are dropped from the map without a dismiss call.
     */
    fun dismissAll() {
        val list2 = arrayListOf<Dialog>()
        for (next in this.dialogs) {
            if (next.isShowing) {
                list2.add(next)
            }
        }
        list2.forEach { it.dismiss() }
        this.dialogs.clear()
    }

    /**
     * False both for an unknown key and for a stored dialog that has since closed.
     */
    fun isShowing(key: Int): Boolean {
        val dialog = this.dialogs.get(key)
        return dialog != null && dialog.isShowing
    }

    /**
     * Counts stored entries whether or not those dialogs are still showing.
     */
    fun hasDialogs(): Boolean {
        return this.dialogs.size() > 0
    }

    fun showAnchored(key: Int, transition: Int, contentView: View, anchorView: View) {
        showDialog(key, contentView, transition) { quickActionDialog ->
            quickActionDialog.showAt(anchorView)
        }
    }

    /**
     * paintMode is the content view, and its own context creates the dialog, so this path still
     * builds a dialog when contextRef has been cleared.
     */
    fun showDialog(
        key: Int,
        paintMode: View,
        transition: Int,
        showAction: Function1<AnchoredDialog, Unit>
    ) {
        val listener = this.dismissListener
        val deliveryScheduler = AnchoredDialog(transition, paintMode.context)
        deliveryScheduler.setContentView(paintMode)
        deliveryScheduler.setOnDialogDismissListener2(listener)
        // 32 = FLAG_NOT_TOUCH_MODAL, 8 = FLAG_NOT_FOCUSABLE
        deliveryScheduler.window?.addFlags(32)
        val context = this.contextRef.get()
        val window = deliveryScheduler.window
        // The dialog stays not focusable while showAction runs.
        window?.setFlags(8, 8)
        showAction(deliveryScheduler)
        // With a null or non-activity context this finds no host window and copies nothing.
        copySystemUiFlags(deliveryScheduler, context)
        // Focusability returns only after the system UI flags have been copied.
        deliveryScheduler.window?.clearFlags(8)
        this.dialogs.put(key, deliveryScheduler)
    }

    /**
     * Turns view's screen position into a Rect: location (10, 20) with size 100x50 gives Rect(10,
     * 20, 110, 70); a null view gives a null rect. handlers becomes the dialog's constructor Int
     * and summariesMap the touch-modal switch.
     */
    fun <T : MenuItem2?> showAtView(
        key: Int,
        view: View?,
        cellList: ItemList<T>,
        handlers: Int,
        summariesMap: Boolean
    ) {
        val rect: Rect? =
            view?.let {
                val iArr = IntArray(2)
                it.getLocationOnScreen(iArr)
                Rect(iArr[0], iArr[1], iArr[0] + it.width, it.height + iArr[1])
            }
        showMenuDialog<T>(
            key = key,
            transition = cellList,
            paintMode = handlers,
            handlers = summariesMap,
            styleMap = { quickActionDialog ->
                quickActionDialog.showInBounds(rect, null) })
    }

    fun <T : MenuItem2?> showMenuDialog(
        key: Int,
        transition: ItemList<T>,
        paintMode: Int,
        handlers: Boolean,
        styleMap: Function1<AnchoredDialog, Unit>
    ) {
        // Nothing is shown or stored when the context has been collected.
        val context = this.contextRef.get() ?: return
        val listener = this.dismissListener
        val deliveryScheduler = AnchoredDialog(paintMode, context)
        // One listener instance serves every item and knows this manager, the dialog and its key.
        val buttonClickListener = ButtonClickListener(this, deliveryScheduler, key)
        val fileCenter = deliveryScheduler.context
        val typedValue = TypedValue()
        // With resolveRefs false, a TYPE_REFERENCE result holds a layout resource id; any other
        // type falls back to the default layout. The same TypedValue is reused for the item layout
        // lookup.
        fileCenter.theme.resolveAttribute(R.attr.listViewLayout, typedValue, false)
        val layoutId =
            if (typedValue.type == TypedValue.TYPE_REFERENCE) typedValue.data else R.layout.context_menu_holder
        fileCenter.theme.resolveAttribute(R.attr.listItemViewLayout, typedValue, false)
        val itemLayoutId =
            if (typedValue.type == TypedValue.TYPE_REFERENCE) typedValue.data else R.layout.context_menu_text_view
        val menuItemAdapter = MenuItemAdapter<MenuItem2>(fileCenter, itemLayoutId, transition)
        val cast = LayoutInflater.from(fileCenter).inflate(layoutId, null) as ViewGroup
        // Every item view is created up front and added straight to the container, not recycled by
        // a list view.
        for (i in 0 until menuItemAdapter.count) {
            val view = menuItemAdapter.getView(i, null, cast)
            cast.addView(view)
            view.setOnClickListener(buttonClickListener)
        }
        cast.isFocusable = true
        // setFocusedByDefault only exists from API 26, so older devices just get a focusable
        // container.
        if (Build.VERSION.SDK_INT >= 26) {
            cast.setFocusedByDefault(true)
        }
        deliveryScheduler.setCanceledOnTouchOutside(true)
        val window = deliveryScheduler.window
        // True makes the dialog touch modal; false lets outside touches pass to the window behind.
        if (handlers) {
            window?.clearFlags(32)
        } else {
            window?.addFlags(32)
        }
        deliveryScheduler.setContentView(cast)
        deliveryScheduler.setOnDialogDismissListener2(listener)
        // Same not-focusable, show, copy, restore order as in showDialog.
        deliveryScheduler.window?.setFlags(8, 8)
        styleMap(deliveryScheduler)
        copySystemUiFlags(deliveryScheduler, context)
        deliveryScheduler.window?.clearFlags(8)
        this.dialogs.put(key, deliveryScheduler)
    }

    companion object {
        /**
         * Activity is tested before ContextWrapper because an Activity is also a wrapper; other
         * wrappers are unwrapped through baseContext until an Activity or a non-wrapper is
         * reached.
         */
        fun findWindow(context: Context?): Window? {
            return when (context) {
                null -> null
                is Activity -> context.window
                is ContextWrapper -> findWindow(context.baseContext)
                else -> null
            }
        }

        /**
         * ORs the host's flags into the dialog's, so existing dialog flags stay: dialog 4 with
         * host 2 gives 6. Nothing changes unless both windows exist.
         */
        fun copySystemUiFlags(
            anchorStyleMap: Dialog,
            inDurationMap: Context?,
        ) {
            val window = anchorStyleMap.window
            val findWindow = findWindow(inDurationMap)
            if (window != null && findWindow != null) {
                val decorView = window.decorView
                decorView.systemUiVisibility =
                        decorView.systemUiVisibility or findWindow.decorView.systemUiVisibility
            }
        }
    }
}
