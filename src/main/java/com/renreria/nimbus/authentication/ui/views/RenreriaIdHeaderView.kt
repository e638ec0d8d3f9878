/*
 * Inflates a vertical header with a title and a subtitle, wraps its two text views in a
 * HeaderBinding, and fills them from XML attributes when the view is inflated from a layout. A
 * blank or missing subtitle hides the subtitle view.
 */
package com.renreria.nimbus.authentication.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.renreria.bamboopapertab.R
import app.ui.forms.HeaderBinding

class RenreriaIdHeaderView : LinearLayout {

  /**
   * Assigned once in the constructor, so it is ready as soon as the view exists.
   */
  lateinit var binding: HeaderBinding

  @JvmOverloads
  constructor(
      context: Context,
      attrs: AttributeSet? = null,
      defStyleAttrs: Int = 0
  ) : super(context, attrs, defStyleAttrs) {
    // Passing this as the root attaches the inflated children to this view, so the findViewById
    // calls below can find them.
    LayoutInflater.from(context).inflate(R.layout.renreria_id_header_layout, this)
    // Both views are required by the binding; a missing one is reported by its resource name
    val subtitle: TextView = findViewById<TextView>(R.id.signUpSubtitleTv)
        ?: throw NullPointerException(
            "Missing required view with ID: " + (resources.getResourceName(R.id.signUpSubtitleTv)))
    val title: TextView = findViewById<TextView>(R.id.signUpTitleTv)
        ?: throw NullPointerException(
            "Missing required view with ID: " + (resources.getResourceName(R.id.signUpTitleTv)))
    binding = HeaderBinding(
        this,
        subtitle,
        title
    )
    this.orientation = VERTICAL

    if (attrs != null) {
      // The attribute indices are positions in the RenreriaIdHeaderView styleable: index 1 holds
      // the title and index 0 holds the subtitle.
      val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RenreriaIdHeaderView, 0, 0)
      val titleString = typedArray.getString(1)
      binding.title.text = titleString
      val subtitleString = typedArray.getString(0)
      // For example, a subtitle of "  " or no subtitle at all sets the view to GONE, which removes
      // its space from the layout.
      if (subtitleString.isNullOrBlank()) binding.subtitle.visibility = View.GONE
      else binding.subtitle.text = subtitleString

      // Returns the typed array to the system, so it must not be read after this call.
      typedArray.recycle()
    }
  }
}
