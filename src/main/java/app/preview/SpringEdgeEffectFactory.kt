/*
 * Gives RecyclerView a SpringEdgeEffect for each requested direction. All share one pullScale and
 * report offsets, tagged with that direction, to one SpacingItemDecoration.
 */
package app.preview

import android.widget.EdgeEffect

import androidx.recyclerview.widget.RecyclerView

class SpringEdgeEffectFactory(private val pullScale: Float, listener: SpacingItemDecoration) : RecyclerView.EdgeEffectFactory() {

  private val listener: SpringEdgeEffect.EdgeOffsetListener = listener

  public override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
    return SpringEdgeEffect(view.context, listener, direction, pullScale)
  }

}
