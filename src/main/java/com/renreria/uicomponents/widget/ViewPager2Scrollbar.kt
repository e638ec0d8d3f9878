/*
 * Draws a horizontal page indicator for a ViewPager2: an optional full-width track, with a thumb
 * one page-width wide placed at the pager's current page plus its scroll fraction. A page-change
 * callback registered in setViewPager feeds currentPage and pageOffset, redraws the view and
 * drives the fade animator, while a hover listener on the pager records whether the mouse is over
 * it. Touches either fake-drag the pager once the thumb is grabbed and moved past the touch slop,
 * or jump to the tapped page on release. The fade animates the view's alpha, but onSetAlpha claims
 * it as handled, so draw and onDraw apply that alpha to each drawable themselves. Until
 * setViewPager is called, onDraw draws only the background and onTouchEvent declines every event.
 */
package com.renreria.uicomponents.widget

import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.AbsSavedState
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import androidx.annotation.ColorInt
import androidx.viewpager2.widget.ViewPager2
import androidx.core.content.res.ResourcesCompat
import com.renreria.bamboopapertab.R
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A scrollbar for use with [ViewPager2].
 */
class ViewPager2Scrollbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.viewPagerScrollbarStyle
) : View(context, attrs, defStyle) {
    /**
     * Null until setViewPager; onDraw and onTouchEvent return early while it is null or has no
     * adapter.
     */
    protected var pager: ViewPager2? = null
    /**
     * Last state from onPageScrollStateChanged; onPageSelected acts only when it is idle, and
     * onPageScrolled starts no fade while it is dragging.
     */
    protected var scrollState: Int = 0

    /**
     * Page at the thumb's left edge; with pageOffset it gives the fractional position, e.g. 2 and
     * 0.25 draw the thumb at 2.25 page widths. It is the only value saved with the instance state.
     */
    protected var currentPage: Int = 0
    protected var pageOffset: Float = 0f
    /**
     * Latches to true once the thumb is pressed and the finger moves more than touchSlop; cleared
     * only on up or cancel, and while true a release does not jump to a page.
     */
    protected var dragging: Boolean = false
    /**
     * Set only when a down lands inside the thumb's bounds; it gates dragging and decides whether
     * the thumb takes the pressed state.
     */
    protected var thumbPressed: Boolean = false
    /**
     * Vertical insets set in onMeasure to center the shorter drawable; they keep their last values
     * (initially 0) when the height is measured EXACTLY.
     */
    protected var thumbOffset: Float = 0f
    protected var trackOffset: Float = 0f

    /**
     * Animates this view's alpha towards 0; startFadeAnimation captures the current alpha as the
     * start value, so a fade begins from wherever the view is.
     */
    protected val fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f)

    /** The current fade mode. */
    var visibilityMode: VisibilityMode = VisibilityMode.VISIBLE
        set(value) {
            // Returning on an unchanged mode keeps a pending fade from being cancelled or
            // restarted.
            if (value == field) {
                return
            }
            field = value

            // Cancelled first so that a fade already under way cannot hide the bar after switching
            // to VISIBLE.
            fadeAnimator.cancel()
            when (value) {
                // Show indefinitely.
                VisibilityMode.VISIBLE -> showImmediately()
                // Show then fade out.
                VisibilityMode.AUTO_HIDE -> {
                    showImmediately()
                    startFadeAnimation()
                }
                // Auto-hide like AUTO_HIDE, only if the mouse is hovering the view pager.
                VisibilityMode.HOVER_ONLY -> {
                    if (hovered) {
                        showImmediately()
                        startFadeAnimation()
                    } else {
                        // Not hovered: hidden at once with no animation.
                        alpha = 0f
                    }
                }
            }
        }

    /** The X-position of the last touch event. */
    private var lastTouchX: Float = -1f

    /** The ID of the pointer that performed the last down event. */
    private var activePointerId = -1

    /** The amount of time to wait before the fade animation starts. */
    var fadeDelay = 0

    /** The amount of time the fade animation lasts. */
    var fadeDuration = 0

    /** The drawable for the scrollbar thumb (indicator). */
    var thumb: Drawable
        private set

    /** The optional drawable for the scrollbar background (track). */
    var track: Drawable? = null
        private set

    /**
     * Paging touch slop in pixels from ViewConfiguration; horizontal movement must exceed it
     * before a thumb drag starts.
     */
    private val touchSlop: Int

    /** Whether the mouse cursor hovers the view pager. */
    private var hovered = false

    /**
     * Tints are kept so that drawables set later through setThumbDrawable or setTrackDrawable get
     * the same tint.
     */
    private var thumbTint: ColorStateList? = null
    private var trackTint: ColorStateList? = null

    /**
     * A fade past its start delay is left alone. One still waiting out its delay (started but not
     * running) is cancelled and restarted, so repeated calls push the fade to fadeDelay after the
     * last call.
     */
    private fun startFadeAnimation() {
        if (fadeAnimator.isRunning) {
            return
        }
        if (fadeAnimator.isStarted) {
            fadeAnimator.cancel()
        }

        fadeAnimator.interpolator = DecelerateInterpolator()
        fadeAnimator.startDelay = fadeDelay.toLong()
        fadeAnimator.duration = fadeDuration.toLong()
        // Reads the current alpha as the start value, e.g. 1 right after showImmediately.
        fadeAnimator.setupStartValues()
        fadeAnimator.start()
    }

    /**
     * The animator is cancelled first, or a running fade would overwrite alpha = 1 on its next
     * frame.
     */
    private fun showImmediately() {
        fadeAnimator.cancel()
        alpha = 1f
    }

    /**
     * Converts the 0..1 view alpha to the 0..255 drawable range, e.g. 0.5 gives 128, and applies
     * it to the background and, on API 23 and later, the foreground before the framework draws
     * them.
     */
    override fun draw(canvas: Canvas) {
        val alpha = (255 * alpha).roundToInt()

        background?.let { it.alpha = alpha }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground?.let { it.alpha = alpha }
        }

        super.draw(canvas)
    }

    private class FadeAnimatorListener : AnimatorListenerAdapter()

    init {
        fadeAnimator.addListener(FadeAnimatorListener())

        // Read custom attributes.
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.ViewPagerScrollbar, defStyle, 0
        )

        fadeDelay = a.getInteger(R.styleable.ViewPagerScrollbar_scrollbarFadeDelay, 1000)
        fadeDuration = a.getInteger(R.styleable.ViewPagerScrollbar_scrollbarFadeDuration, 250)

        /**
         * The mode is matched by its integer value, e.g. 1 gives AUTO_HIDE. Values matching no
         * mode, and a missing attribute (default 2), give HOVER_ONLY.
         */
        val mode = a.getInteger(R.styleable.ViewPagerScrollbar_scrollbarVisibilityMode, 2)
        this.visibilityMode =
            VisibilityMode.values().singleOrNull { it.value == mode } ?: VisibilityMode.HOVER_ONLY

        thumb = a.getDrawable(R.styleable.ViewPagerScrollbar_scrollbarThumb)
            ?: resources.getDrawable(R.drawable.scrollbar_thumb, context.theme)
        /**
         * When the attribute has a value, whatever getDrawable returns for it is used, null
         * included; only a missing attribute falls back to the bundled track.
         */
        track =
            if (a.hasValue(R.styleable.ViewPagerScrollbar_scrollbarTrack)) a.getDrawable(R.styleable.ViewPagerScrollbar_scrollbarTrack)
            else resources.getDrawable(R.drawable.scrollbar_track, context.theme)

        thumbTint = a.getColorStateList(R.styleable.ViewPagerScrollbar_scrollbarThumbTint)
            ?: ResourcesCompat.getColorStateList(
                resources, R.color.scrollbar_thumb, context.theme
            )
        /**
         * No fallback here: without the attribute the track tint list is null.
         */
        trackTint = a.getColorStateList(R.styleable.ViewPagerScrollbar_scrollbarTrackTint)

        /**
         * Jumping to the current state keeps the drawable from animating a state transition on its
         * first draw.
         */
        thumb.setTintList(thumbTint)
        thumb.jumpToCurrentState()
        invalidate()

        val track = this.track
        if (track != null) {
            track.setTintList(trackTint)
            track.jumpToCurrentState()
        }
        invalidate()

        /**
         * Recycled only after every attribute has been read.
         */
        a.recycle()

        val viewConfig = ViewConfiguration.get(context)
        touchSlop = viewConfig.scaledPagingTouchSlop
    }

    /**
     * Returning true makes the framework leave alpha to this view, which scales each drawable's
     * alpha in draw and onDraw.
     */
    override fun onSetAlpha(alpha: Int): Boolean {
        // The alpha is applied to the drawables while drawing.
        return true
    }

    /**
     * The track always takes the full drawable state. The thumb takes it unless the view is
     * pressed by a touch that began off the thumb, in which case it keeps its previous state.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        val state = drawableState

        track?.let { track ->
            if (track.isStateful) {
                if (track.setState(state)) {
                    invalidateDrawable(track)
                }
            }
        }

        thumb.let { thumb ->
            if (thumb.isStateful) {
                // True when state_pressed appears in the drawable state; framework attribute ids
                // are non-negative, so a found entry always passes the check.
                val isPressed = state.lastOrNull { it == android.R.attr.state_pressed }
                    ?.let { it >= 0 } ?: false
                // Only show the pressed state on the thumb when the thumb itself was touched.
                if ((!isPressed || thumbPressed) && thumb.setState(state)) {
                    invalidateDrawable(thumb)
                }
            }
        }
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        thumb.jumpToCurrentState()
        track?.jumpToCurrentState()
    }

    /**
     * Assumes the parcelable came from onSaveInstanceState below. Only the page comes back;
     * pageOffset stays as it is until the pager reports a scroll.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val customState = state as SavedState
        super.onRestoreInstanceState(customState.superState)

        this.currentPage = customState.scrollPosition
        requestLayout()
    }

    override fun onSaveInstanceState(): Parcelable {
        // EMPTY_STATE stands in when the superclass saves nothing, since SavedState needs a
        // non-null parent state.
        val superState = super.onSaveInstanceState() ?: AbsSavedState.EMPTY_STATE
        return SavedState(superState).apply {
            scrollPosition = currentPage
        }
    }

    override fun onDraw(canvas: Canvas) {
        val alpha = (255 * alpha).roundToInt()

        super.onDraw(canvas)

        val pager = pager ?: return
        val adapter = pager.adapter ?: return
        val count = adapter.itemCount
        if (count == 0) {
            return
        }
        // A page beyond the adapter's count, e.g. a restored index after items were removed, is
        // resynced from the pager and drawn on the next frame instead of off the track.
        if (currentPage >= count) {
            currentPage = pager.currentItem
            invalidate()

            return
        }

        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        val paddingTop = paddingTop
        val paddingBottom = paddingBottom

        // Each page gets an equal slice of the padded width, e.g. width 400, padding 10 on each
        // side and 4 pages give 95px.
        val pageWidth = (width - paddingLeft - paddingRight) / count.toFloat()

        // With page 1 and offset 0.5 this gives left 152.5 and right 247.5, which round to 153 and
        // 248 when bounds are set.
        val left = paddingLeft + (currentPage + pageOffset) * pageWidth
        val right = left + pageWidth

        val top = paddingTop
        val bottom = height - paddingBottom

        // Draw the scrollbar background (track).
        val track = this.track
        if (track != null) {
            // floor on the top inset and ceil on the bottom split an odd gap, e.g. an inset of 2.5
            // takes 2px from the top and 3px from the bottom.
            track.setBounds(
                paddingLeft,
                top + floor(trackOffset).toInt(),
                width - paddingRight,
                bottom - ceil(trackOffset).toInt()
            )

            // The view alpha is pushed into each drawable on every frame, because onSetAlpha
            // reported alpha as handled.
            track.alpha = alpha
            track.draw(canvas)
        }
        // Draw the scrollbar foreground (thumb).
        thumb.setBounds(
            left.roundToInt(),
            (top + floor(thumbOffset).toInt()),
            right.roundToInt(),
            (bottom - ceil(thumbOffset).toInt())
        )
        thumb.alpha = alpha
        thumb.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Determine the height from the scrollbar drawables, offsetting the smaller one to center it.
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // The height follows the taller intrinsic height, e.g. track 4 and thumb 10 give height 10
        // with trackOffset 3. Padding and an AT_MOST bound are not added or applied here.
        if (heightMode != MeasureSpec.EXACTLY) {
            val trackHeight = track?.intrinsicHeight ?: 0
            val thumbHeight = thumb.intrinsicHeight

            var height: Int
            if (trackHeight > thumbHeight) {
                height = trackHeight

                thumbOffset = (trackHeight - thumbHeight) / 2f
                trackOffset = 0f
            } else {
                height = thumbHeight

                trackOffset = (thumbHeight - trackHeight) / 2f
                thumbOffset = 0f
            }

            // Keeps the width from super.onMeasure and replaces only the height.
            setMeasuredDimension(measuredWidth, height)
        }
    }

    /**
     * Example of dragOffset: pager width 1080, 5 pages and scrollbar width 540 give 10, so 1px of
     * finger movement moves the pager 10px.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val pager = pager ?: return false
        val adapter = pager.adapter ?: return false
        val count = adapter.itemCount

        // Ratio between the pager's scroll range and the scrollbar's width.
        val dragOffset =
            (pager.width * count.toFloat()) / width.toFloat()

        val action = ev.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // In HOVER_ONLY a finger touching the hidden bar is declined, so the gesture is
                // not delivered to this view; mouse and stylus touches still reach it.
                if (alpha == 0f && visibilityMode == VisibilityMode.HOVER_ONLY &&
                    ev.getToolType(ev.actionIndex) == MotionEvent.TOOL_TYPE_FINGER
                ) {
                    return false
                }

                activePointerId = ev.getPointerId(ev.actionIndex)
                lastTouchX = ev.x

                // Make sure we have control of the scrollbar, even when its fading out.
                if (fadeAnimator.isStarted) {
                    fadeAnimator.cancel()
                    alpha = 1f
                }

                // Hit-tests against the bounds set during the last onDraw.
                if (thumb.bounds.contains(ev.x.roundToInt(), ev.y.roundToInt())) {
                    thumb.state = intArrayOf(android.R.attr.state_pressed)
                    thumbPressed = true
                }
                // Setting pressed refreshes the drawable state; drawableStateChanged lets the
                // thumb show it only when thumbPressed is set.
                isPressed = true
            }
            MotionEvent.ACTION_MOVE -> {
                val x = ev.getX(ev.findPointerIndex(activePointerId))
                // lastTouchX moves only while dragging, so before the slop is crossed dx is
                // measured from the down position.
                val dx = lastTouchX - x // horizontal movement difference

                if (!dragging) {
                    dragging = dx.absoluteValue > touchSlop && thumbPressed
                }
                if (dragging) {
                    lastTouchX = x
                    // Move the pager along with the thumb.
                    if (!pager.isFakeDragging && !pager.beginFakeDrag()) {
                        return true
                    }
                    pager.fakeDragBy(dx * dragOffset)
                }
            }
            // When the tracked pointer lifts, tracking switches to the other of the first two
            // pointers and lastTouchX resets to that pointer, so the next move does not jump.
            MotionEvent.ACTION_POINTER_UP -> {
                val index = ev.actionIndex
                if (ev.getPointerId(index) == activePointerId) {
                    val newIndex = if (index == 0) 1 else 0
                    activePointerId = ev.getPointerId(newIndex)
                    lastTouchX = ev.getX(newIndex)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // This runs on up whenever no drag took place.
                if (!dragging && action == MotionEvent.ACTION_UP) {
                    // Jump to the page under the touch position.
                    val stepWidth = width / count.toFloat()
                    // Integer division picks the tapped slice, e.g. width 400 and 4 pages give a
                    // step of 100, so x = 250 selects page 2. Padding is not subtracted here.
                    val target = (ev.x.roundToInt() / stepWidth.roundToInt())
                    pager.currentItem = target
                }
                // Ending the fake drag hands control back to the pager so it settles on a page.
                if (pager.isFakeDragging) {
                    pager.endFakeDrag()
                }

                dragging = false
                thumbPressed = false
                activePointerId = -1
                isPressed = false
            }
        }

        return true
    }

    /**
     * The stored thumb tint is applied to the new drawable before it is drawn.
     */
    fun setThumbDrawable(drawable: Drawable) {
        thumb = drawable
        drawable.setTintList(thumbTint)
        drawable.jumpToCurrentState()

        invalidate()
    }

    fun setTrackDrawable(drawable: Drawable?) {
        this.track = drawable

        drawable?.let {
            it.setTintList(trackTint)
            it.jumpToCurrentState()
        }

        invalidate()
    }

    /**
     * Kept in thumbTint so a thumb set later with setThumbDrawable gets the same colors.
     */
    fun setThumbColor(colorList: ColorStateList) {
        thumbTint = colorList

        thumb.apply {
            setTintList(colorList)
            jumpToCurrentState()
        }

        invalidate()
    }

    /**
     * A single color becomes a state list with the same color for every state.
     */
    fun setThumbColor(@ColorInt color: Int) {
        val colorList = ColorStateList.valueOf(color)
        setThumbColor(colorList)
    }

    /**
     * Kept in trackTint even when there is no track, so a track set later gets it.
     */
    fun setTrackColor(colorList: ColorStateList) {
        trackTint = colorList

        track?.let {
            it.setTintList(colorList)
            it.jumpToCurrentState()
        }
        invalidate()
    }

    fun setTrackColor(@ColorInt color: Int) {
        val colorList = ColorStateList.valueOf(color)
        setTrackColor(colorList)
    }

    private val pageChangeListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        override fun onPageSelected(position: Int) {
            // Acts only when the pager is idle, e.g. a non-smooth setCurrentItem; during scrolls,
            // onPageScrolled keeps the position current.
            if (scrollState == ViewPager2.SCROLL_STATE_IDLE) {
                currentPage = position
                pageOffset = 0f
                invalidate()
                if (visibilityMode != VisibilityMode.VISIBLE) {
                    startFadeAnimation()
                }
            }
        }

        // position is the page at the left of the visible area and positionOffset the fraction
        // scrolled past it, so the thumb tracks the pager continuously.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            currentPage = position
            pageOffset = positionOffset

            if (visibilityMode != VisibilityMode.VISIBLE) {
                // While the pager is off a page boundary, the bar is kept visible in AUTO_HIDE, or
                // in HOVER_ONLY while hovered. Otherwise a fade starts, except while the user is
                // dragging the pager.
                if (positionOffsetPixels > 0 && (visibilityMode == VisibilityMode.AUTO_HIDE || hovered)) {
                    showImmediately()
                } else {
                    if (scrollState != ViewPager2.SCROLL_STATE_DRAGGING) {
                        startFadeAnimation()
                    }
                }
            }

            invalidate()
        }
    }

    /**
     * Set the [ViewPager2] to associate this [ViewPager2Scrollbar] with.
     * @param viewPager the [ViewPager2] to attach to.
     */
    fun setViewPager(viewPager: ViewPager2) {
        if (pager == viewPager) {
            return
        }

        // Listeners on the previous pager are removed so it no longer updates this scrollbar.
        pager?.let { pager -> pager.unregisterOnPageChangeCallback(pageChangeListener) }

        pager?.setOnHoverListener(null)

        pager = viewPager
        viewPager.registerOnPageChangeCallback(pageChangeListener)
        invalidate()

        // Which listener is installed depends on the mode at this call; the visibilityMode setter
        // does not add or remove the hover listener.
        when (visibilityMode) {
            // Always shown, no fading.
            VisibilityMode.VISIBLE -> {
                alpha = 1f
            }

            // Hover and auto hide.
            VisibilityMode.AUTO_HIDE, VisibilityMode.HOVER_ONLY -> {
                // Show the scrollbar while hovering and fade it out afterwards.
                viewPager.setOnHoverListener(object : View.OnHoverListener {
                    // Enter marks the pager hovered, and each enter or move shows the bar and
                    // restarts the delayed fade. Exit clears the flag and starts the fade, and
                    // every hover event is consumed.
                    override fun onHover(v: View, event: MotionEvent): Boolean {
                        when (event.action) {
                            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                                if (event.action == MotionEvent.ACTION_HOVER_ENTER) {
                                    hovered = true
                                }
                                showImmediately()
                                startFadeAnimation()
                            }
                            MotionEvent.ACTION_HOVER_EXIT -> {
                                hovered = false
                                startFadeAnimation()
                            }
                        }

                        return true
                    }
                })
            }
        }
    }

    /** Defines the modes for fading the scrollbar. */
    enum class VisibilityMode(val value: Int) {
        /** Always visible. */
        VISIBLE(0),

        /** Automatically fade in and then out. */
        AUTO_HIDE(1),

        /** Automatically fade in and then out, only if the mouse is over the pager. */
        HOVER_ONLY(2)
    }

    /**
     * Holds only the current page index on top of the superclass's saved state.
     */
    class SavedState : BaseSavedState {
        var scrollPosition: Int = 0

        /**
         * Reads fields in the same order writeToParcel writes them, after the superclass data.
         */
        constructor(source: Parcel) : super(source) {
            scrollPosition = source.readInt()
        }

        constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(scrollPosition)
        }

        /**
         * The companion named CREATOR supplies the static creator the Parcelable mechanism looks
         * up.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(source: Parcel): SavedState {
                return SavedState(source);
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        const val defaultValue: Int = 0
    }
}
