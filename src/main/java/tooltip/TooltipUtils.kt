package tooltip

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import app.password.LinkAction
import app.password.LinkSpan

/**
 * View helpers shared by the screens.
 */
object TooltipUtils {

    /** Shows the string as the view's tooltip on long press or hover; a layout without the view has none. */
    @JvmStatic
    fun setTooltip(view: View?, textRes: Int) {
        if (view == null) return
        TooltipCompat.setTooltipText(view, view.context.getString(textRes))
    }

    /** Shows the string, formatted with the keyboard shortcut, as the view's tooltip; a layout without the view has none. */
    @JvmStatic
    fun setTooltip(view: View?, textRes: Int, shortcut: String) {
        if (view == null) return
        TooltipCompat.setTooltipText(view, view.context.getString(textRes, shortcut))
    }

    /** Shows the text as the view's tooltip; the platform draws it in its own style, not styleRes. */
    @JvmStatic
    fun setTooltip(view: View, text: CharSequence?, styleRes: Int) {
        TooltipCompat.setTooltipText(view, text)
    }

    /**
     * The counter stored under key, or initial when none is stored yet; each read counts one down
     * until it reaches 0, and a negative counter (done) stays as it is.
     */
    @JvmStatic
    fun readCount(prefs: android.content.SharedPreferences, key: String, initial: Int): Int {
        val count = prefs.getInt(key, initial)
        if (count > 0) {
            prefs.edit().putInt(key, count - 1).apply()
        }
        return count
    }

    /** Shows text followed by the action's label as a link that runs the action. */
    @JvmStatic
    fun setClickableText(textView: TextView, text: String, action: LinkAction) {
        setLink(textView, "$text ${action.label}", action)
    }

    /** Shows the format with the action's label put in its place, as a link that runs the action. */
    @JvmStatic
    fun setClickableFormattedText(textView: TextView, format: String, action: LinkAction) {
        setLink(textView, String.format(format, action.label), action)
    }

    private fun setLink(textView: TextView, text: String, action: LinkAction) {
        val start = text.lastIndexOf(action.label)
        val spannable = SpannableString(text)
        spannable.setSpan(LinkSpan(action), start, start + action.label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannable
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
