/*
 * Replaces the glow edge effect with an offset that is never painted on the canvas but is passed
 * to a listener on each draw call. A pull sets the offset from the accumulated distance times
 * pullScale. A release animates it back to zero over 600 ms, and an absorb animates a
 * velocity-based offset before moving to release. draw advances this state machine, and its result
 * keeps RecyclerView redrawing until the state is idle.
 */
package app.preview

import android.content.Context
import android.graphics.Canvas
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.EdgeEffect
import kotlin.math.abs
import kotlin.math.min

class SpringEdgeEffect(context: Context, private val listener: SpringEdgeEffect.EdgeOffsetListener, private val edge: Int, private val pullScale: Float) : EdgeEffect(context) {

  private val interpolator = DecelerateInterpolator()

  private var pullDistance = 0f
  private var startTime: Long = 0L
  private var duration = 0f
  private var startOffset = 0f
  private var baseOffset = 0f
  private var currentOffset = 0f
  var state = STATE_IDLE

  override fun onPull(deltaDistance: Float, displacement: Float) {
    state = STATE_PULL
    startTime = AnimationUtils.currentAnimationTimeMillis()
    duration = RELEASE_DURATION_MS.toFloat()
    // Deltas add up until onRelease. Because start and base are equal, draw holds this offset
    // steady.
    pullDistance += deltaDistance
    val offset = pullDistance * pullScale
    baseOffset = offset
    startOffset = offset
    currentOffset = offset
  }

  override fun onRelease() {
    pullDistance = 0f
    // A release without an earlier pull leaves absorb and idle animations untouched.
    if (state != STATE_PULL) {
      return
    }
    state = STATE_RELEASE
    startOffset = currentOffset
    baseOffset = 0f
    startTime = AnimationUtils.currentAnimationTimeMillis()
    duration = RELEASE_DURATION_MS.toFloat()
  }

  override fun onAbsorb(velocity: Int) {
    state = STATE_ABSORB
    val clampedVelocity = abs(velocity).coerceIn(MIN_OFFSET_VELOCITY, MAX_ABSORB_VELOCITY)
    startTime = AnimationUtils.currentAnimationTimeMillis()
    // Duration serves as the millisecond divisor in draw. A velocity of -3000 clamps to 3000,
    // giving 60.15 ms and a start offset of about 0.5 times pullScale, from decelerating
    // (3000-100)/9900.
    duration = (0.02f * clampedVelocity.toFloat()) + 0.15f
    startOffset = interpolator.getInterpolation((clampedVelocity - MIN_OFFSET_VELOCITY) / (MAX_ABSORB_VELOCITY - MIN_OFFSET_VELOCITY).toFloat()) * pullScale
    baseOffset = 0f
  }

  override fun isFinished():Boolean  {
    return state == STATE_IDLE
  }

  override fun finish() {
    state = STATE_IDLE
  }

  override fun draw(canvas: Canvas): Boolean {
    // Progress is capped at 1. At 300 ms into a 600 ms release t is 0.5, which decelerates to 0.75
    // of the way from start to base.
    val t = min((AnimationUtils.currentAnimationTimeMillis() - startTime) / this.duration, 1.0f)
    val interpolation = interpolator.getInterpolation(t)
    currentOffset = startOffset + (baseOffset - startOffset) * interpolation
    var isFinished = false
    if (t >= 0.999f) {
      when (state) {
        STATE_RELEASE -> {
          state = STATE_IDLE
        }
        // When absorb ends, a 600 ms release phase starts from zero toward the offset reached.
        STATE_ABSORB -> {
          state = STATE_RELEASE
          startTime = AnimationUtils.currentAnimationTimeMillis()
          duration = RELEASE_DURATION_MS.toFloat()
          baseOffset = currentOffset
          startOffset = 0f
        }
        else -> if (state != STATE_PULL) {
          state = STATE_IDLE
        }
      }
    }

    listener.onOffset(currentOffset, edge)

    // A release that lands exactly on zero ends on this frame.
    if (state == STATE_RELEASE && currentOffset == 0f) {
      state = STATE_IDLE
      isFinished = true
    }

    // True while a pull or animation is active, and on the frame that finishes a release.
    return isFinished || (state == STATE_IDLE).not()
  }

  interface EdgeOffsetListener {
    fun onOffset(offset: Float, edge: Int)
  }

  companion object {
    private const val STATE_IDLE = 1
    private const val STATE_PULL = 2
    private const val STATE_ABSORB = 4
    private const val STATE_RELEASE = 3

    private const val MAX_ABSORB_VELOCITY = 10000
    private const val MIN_OFFSET_VELOCITY = 100
    private const val RELEASE_DURATION_MS = 600
  }

}
