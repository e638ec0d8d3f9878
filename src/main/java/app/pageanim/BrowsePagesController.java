package app.pageanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.gesture.BasicGestureHandler;
import com.renreria.bamboopapertab.gesture.GestureListeners;
import com.renreria.bamboopapertab.gesture.region.BrowsePagesViewRegion;
import com.renreria.bamboopapertab.view.BrowsePagesContainer;

import app.listeners.BrowsePagesPresenter;

import app.preview.ProgressCallback;

import app.device.DeviceUtils;

import app.drawing.StrokeRenderer2.Orientation;

import observable.BoundedQueue;

/**
 * Reveals and dismisses the browse pages panel by dragging or tapping its paging view.
 */
public final class BrowsePagesController implements GestureListeners.BasicGestureListener {

  /**
   * Notified when the panel opens or closes
   */
  public interface HostCallback {
  }

  /**
   * Callback to notify changes about panel state
   */
  public HostCallback callback;

  /**
   * Last requested orientation
   */
  public Orientation orientation;

  /**
   * Dims the content beneath the panel while it is visible
   */
  public final ProgressCallback scrim;

  /**
   * Panel that slides in and out
   */
  public final BrowsePagesContainer container;

  /**
   * Slides the panel closed
   */
  public ObjectAnimator closeAnimator;

  /**
   * Slides the panel open
   */
  public ObjectAnimator openAnimator;

  /**
   * Updates the transition while an animation runs
   */
  public AnimationProgressListener updateListener;

  /**
   * Encapsulates clicked area logic
   */
  public BrowsePagesViewRegion viewRegion;

  /**
   * Whether the current gesture may still move the panel
   */
  public boolean dragging;

  /**
   * Bottom inset of the container
   */
  public int bottomInset;

  /**
   * Height of the parent
   */
  public int parentHeight;

  /**
   * Max panel translation (closed position)
   */
  public float maxTranslation;

  /**
   * Running animations: key 1 closes the panel, key 2 opens it
   */
  public SparseArray<ValueAnimator> animators = new SparseArray<>();

  /**
   * Fraction of the travel past which a released drag opens the panel
   */
  public final float snapFraction;

  /**
   * Animated closing, opening duration
   */
  public final int mockDuration;

  /**
   * Blocks dragging while set
   */
  public boolean transitioning;

  /**
   * Restores the paging view after a transition
   */
  public AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {
    // Clears the paging view's animation listener so it fires once per transition, then allows
    // dragging and input again.
    @Override
    public final void onAnimationEnd(Animator animation) {
      container.getPagingView().animate().setListener(null);
      transitioning = false;
      container.getPagingView().setEnabled(true);
    }
  };

  /**
   * Saves Y positions in order to record the direction of scrolling
   */
  public final BoundedQueue<Float> touchHistory;

  /**
   * Global bounds of the paging view
   */
  public final Rect pagingBounds;

  /**
   * Extra distance in pixels around the paging view in which a drag may start
   */
  public final int touchTolerance;

  /**
   * Toolbar toggle animation duration
   */
  public final int toolbarDuration;

  /**
   * Creates panel animations
   *
   * @param container where the animation is applied
   * @param scrim that dims the screen under the panel when it's visible
   * @param orientation configuration
   */
  public BrowsePagesController(BrowsePagesContainer container, ProgressOverlayController scrim, Orientation orientation) {
    this.container = container;

    // Tooltip for the closed state
    this.container.getPagingView().setTooltip(R.string.tooltip_creation_mode_show_page_browser);

    // The insets listener is installed only on EMUI devices.
    if (DeviceUtils.isEmui()) {
      this.container.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
    }

    // Resources
    Resources resources = container.getContext().getResources();

    // Content under panel
    this.scrim = scrim;

    // With base and pbase 1 the raw fraction is returned. For example, 30% gives 0.3.
    this.snapFraction = resources.getFraction(R.fraction.browse_pages_snap_fraction, 1, 1);
    this.mockDuration = resources.getInteger(R.integer.mock_animation_durations);
    this.toolbarDuration = resources.getInteger(R.integer.toobar_toggle_animation_duration);
    this.touchHistory = new BoundedQueue<>();
    this.touchTolerance = resources.getDimensionPixelSize(R.dimen.paging_view_touch_tolerance);
    this.pagingBounds = new Rect();

    this.transitioning = false;

    // Lay out for the initial orientation
    onOrientationChanged(false, orientation);
  }

  /**
   * Computes layout factors
   *
   * @param opened if panel must be opened
   */
  public static void updateLayout(BrowsePagesController controller, boolean opened) {
    // Reads measured sizes, so this must run after a layout pass; see OrientationLayoutTask.
    controller.bottomInset = controller.container.getBottomInset();

    // Total height of the parent
    controller.parentHeight = ((ViewGroup)controller.container.getParent()).getMeasuredHeight();

    // How much taller the container is than its paging view
    int displacement = controller.container.getMeasuredHeight() - controller.container.getPagingView().getMeasuredHeight();

    // Whether the closed position moved
    boolean current = (displacement - controller.bottomInset != controller.maxTranslation);

    // Closed position leaves only the paging view visible
    controller.maxTranslation = displacement - controller.bottomInset;

    // Create animators bound to the current size
    controller.openAnimator = ObjectAnimator.ofFloat(controller.container, View.TRANSLATION_Y, controller.maxTranslation, -controller.bottomInset);
    // These animators are templates only. Each run clones them, so their fixed end values are kept
    // until the next layout.
    controller.closeAnimator = ObjectAnimator.ofFloat(controller.container, View.TRANSLATION_Y, -controller.bottomInset, controller.maxTranslation);

    // Start from the closed position
    controller.setPanelOffset(controller.maxTranslation);

    // Show the paging view hidden by onOrientationChanged; endListener allows dragging again
    controller.container.getPagingView().animate().alpha(1.0f).setListener(controller.endListener);

    if (opened) {
      controller.animateOpen();
    } else if (current) {
      // Relayout only when the closed position moved and no open animation follows.
      controller.container.requestLayout();
    }
  }

  /**
   * Records a raw Y position when it moved at least 2 px from the last recorded one
   *
   * @param depth point
   */
  public final void recordRawY(float depth) {
    // Moves under 2 px are dropped, so jitter does not change the direction read in onDragEnd.
    if (touchHistory.isEmpty() || Math.abs(depth - touchHistory.peek()) >= 2.0f) {
      touchHistory.offer(depth);
    }
  }

  /**
   * Provides paging view region
   *
   * @return new or existing one
   */
  public final BrowsePagesViewRegion getViewRegion() {
    if (viewRegion == null) {
      viewRegion = new BrowsePagesViewRegion(container);
    }
    return viewRegion;
  }

  /**
   * Slides down panel
   */
  public final void animateClose() {
    // No more drag for current motion
    dragging = false;

    // Animate while the panel is visible or still opening
    if (isPanelVisible()
        || (animators.get(2) != null && animators.get(2).isRunning())) {
      int duration = mockDuration;

      // setupStartValues after cancelAnimators reads the translation where the cancelled animation
      // stopped, so closing starts from there.
      ValueAnimator animator = closeAnimator.clone();

      // Cancel running animations
      cancelAnimators(false);

      // Start from current state
      animator.setupStartValues();

      // Create animated closing
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.setDuration(duration);
      // Animations stored under key 1 are read back by animateClose only through cancelAnimators.
      animator.addListener(new ShowEndListener(this));

      // Update scrim status
      if (updateListener == null) {
        updateListener = new AnimationProgressListener(this);
      }

      animator.addUpdateListener(updateListener);

      // Store on going animations
      animators.put(1, animator);

      // Do not enable user actions
      container.setEnabled(false);

      // Start animation
      animator.start();
    } else {
      // Already hidden
      onClosed();
    }
  }

  /**
   * @return true if panel is still visible
   */
  public final boolean isPanelVisible() {
    // Height 0 means not yet laid out and counts as hidden. Any translation above the closed
    // position counts as visible.
    return container.getHeight() > 0 && container.getTranslationY() < maxTranslation;
  }

  /**
   * Applies the closed state
   */
  public final void onClosed() {
    // Apply visibility
    container.setPanelVisible(false);

    // Tooltip for the closed state
    container.getPagingView().setTooltip(R.string.tooltip_creation_mode_show_page_browser);

    container.updateFocusLinks(false);

    if (callback != null) {
      // The callback must be a BrowsePagesPresenter; any other type throws ClassCastException
      // here.
      BrowsePagesPresenter presenter = (BrowsePagesPresenter) callback;
      presenter.browsePagesContainer.setEnabled(false);
      presenter.controller.bookEditView.setPageNavigationEnabled(true);
      View pagingView = presenter.browsePagesContainer.getPagingView();
      // setNextClusterForwardId exists only from API 26.
      int sdk = Build.VERSION.SDK_INT;
      // Drop keyboard cluster navigation links
      if (sdk >= 26) {
        pagingView.setNextClusterForwardId(-1);
      }
      View toolsView = presenter.controller.bookEditView.getToolsView();
      if (sdk >= 26) {
        toolsView.setNextClusterForwardId(-1);
      }
    }
  }

  /**
   * Applies the opened state
   */
  public final void onOpened() {
    // Tooltip for the opened state
    container.getPagingView().setTooltip(R.string.tooltip_creation_mode_hide_page_browser);

    container.updateFocusLinks(true);

    if (callback != null) {
      BrowsePagesPresenter presenter = (BrowsePagesPresenter) callback;
      presenter.browsePagesContainer.setEnabled(true);
      presenter.controller.bookEditView.setPageNavigationEnabled(false);
      View pagingView = presenter.browsePagesContainer.getPagingView();
      int sdk = Build.VERSION.SDK_INT;
      // Link keyboard cluster navigation between the panel and the toolbar
      if (sdk >= 26) {
        // The forward links form a cycle: panel to toolbar, toolbar to panel.
        pagingView.setNextClusterForwardId(R.id.page_toolbar_container);
      }
      View toolsView = presenter.controller.bookEditView.getToolsView();
      if (sdk >= 26) {
        toolsView.setNextClusterForwardId(R.id.browse_pages_container);
      }
    }
  }

  /**
   * Adapts the paging view padding and dims the background for a panel translation
   *
   * @param progress current translation of the panel
   */
  public final void updateTransition(float progress) {
    // The fraction is 0 when closed and 1 at translation 0. Assumes maxTranslation is nonzero.
    // Example: max 600, progress 150 gives 0.75, 25% padding and alpha 191 with scale 1.
    float fraction = (maxTranslation - progress) / maxTranslation;

    container.getPagingView().setBottomPaddingPercent((1.0f - fraction) * 100.0f);

    // Scrim alpha follows the open fraction
    if (isPanelVisible()) {
      ProgressOverlayController dimmer = (ProgressOverlayController) scrim;
      View scrimView = dimmer.pageOverlay;
      int alpha = (int) (fraction * 255.0f * dimmer.maxDimming);
      // The previous alpha is kept before it is overwritten.
      dimmer.previousDimAlpha = dimmer.dimAlpha;
      scrimView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
      dimmer.dimAlpha = alpha;
    }
  }

  /**
   * Changes dimensions and scroll interval
   *
   * @param animated if the panel is opened after the layout
   * @param orientation new device screen orientation
   */
  public final void onOrientationChanged(final boolean animated, final Orientation orientation) {
    // Drop current
    getViewRegion().reset();

    if (!transitioning) {
      // Hide the paging view
      transitioning = true;
      container.getPagingView().setEnabled(false);
      container.getPagingView().animate().setDuration(0L).alpha(0.0f);
    }

    // End running animations
    cancelAnimators(true);

    // Disable touch events
    container.setEnabled(false);

    // Hide
    container.setPanelVisible(false);

    // Previous orientation
    Orientation pre = this.orientation;

    // A flip by 180 degrees always needs a new layout
    boolean forced = (pre == Orientation.LANDSCAPE && orientation == Orientation.REVERSE_LANDSCAPE)
        || (pre == Orientation.REVERSE_LANDSCAPE && orientation == Orientation.LANDSCAPE)
        || (pre == Orientation.PORTRAIT && orientation == Orientation.REVERSE_PORTRAIT)
        || (pre == Orientation.REVERSE_PORTRAIT && orientation == Orientation.PORTRAIT);

    // Register for a post layout
    container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The listener stays registered until a layout shows a configuration orientation different
        // from the stored tag, or until the flip is forced.
        int screenOrientation = container.getResources().getConfiguration().orientation;
        if (forced
            || !Integer.valueOf(screenOrientation).equals(view.getTag(R.id.tag_orientation))) {
          view.removeOnLayoutChangeListener(this);
          // Deferred with post so the computation runs after this layout pass has finished.
          view.post(new OrientationLayoutTask(BrowsePagesController.this, animated));
          // The tag stops later layouts with the same orientation from rerunning the task.
          view.setTag(R.id.tag_orientation, Integer.valueOf(screenOrientation));
        }
      }
    });
    container.requestLayout();

    // Set last because the forced check needs the previous value. On the first call it is null,
    // and the empty tag still triggers the task.
    this.orientation = orientation;
  }

  /**
   * Translates the container vertically, clamped between the opened and closed positions
   *
   * @param py new translation
   */
  public final void setPanelOffset(float py) {
    // Clamp
    py = Math.max(-bottomInset, Math.min(py, maxTranslation));

    float previous = container.getTranslationY();

    // Apply
    container.setTranslationY(py);

    // If offset changed
    if (previous != py) {
      updateTransition(py);
    }
  }

  @Override
  public final boolean onDragStart(BasicGestureHandler handler) {
    // Ordinate
    float depth = handler.getCurrentRawY();

    if (dragging) {
      // Drag must start around the paging view
      container.getPagingView().getGlobalVisibleRect(pagingBounds);
      // Raw Y and the global rect are both in screen coordinates. The band extends touchTolerance
      // above and below the paging view.
      if (pagingBounds.top - touchTolerance < depth && depth < (pagingBounds.bottom + touchTolerance) && !transitioning) {
        container.setEnabled(false);
        recordRawY(depth);

        container.setPanelVisible(true);

        return true;
      }
    }
    return false;
  }

  @Override
  public final boolean onDrag(BasicGestureHandler handler) {
    if (dragging) {
      float depth = handler.getCurrentRawY();
      // r is the pointer's distance from the parent bottom. Example: height 1000, raw Y 900 gives
      // r 100, so offset = maxTranslation - 100.
      float r = parentHeight - depth;

      // Panel follows the pointer
      float offset = maxTranslation - r;

      setPanelOffset(offset);

      // Key info: current/previous delta
      recordRawY(depth);

      return true;
    }
    return false;
  }

  @Override
  public final boolean onDragEnd(BasicGestureHandler handler) {
    if (dragging) {
      float depth = handler.getCurrentRawY();

      // Pointer moved up since the last recorded position
      boolean up = depth < touchHistory.peek();

      if (up) {
        float ty = container.getTranslationY();

        // Opens past the snap fraction or on a fling. Example: max 600 and 0.3 open at translation
        // 420 or less.
        if (ty <= maxTranslation - (snapFraction * maxTranslation) || handler.isFling()) {
          animateOpen();
        } else {
          animateClose();
        }
      } else {
        animateClose();
      }

      // Always reset
      dragging = false;
      return true;
    }
    return false;
  }

  @Override
  public final boolean onDoubleTap(BasicGestureHandler handler) {
    return false;
  }

  @Override
  public final void onGestureInterrupted() {
  }

  @Override
  public final boolean onGestureDetectionTriggered(MotionEvent e) {
    // Gestures only act while the paging view is enabled
    dragging = container.getPagingView().isEnabled();
    return dragging;
  }

  @Override
  public final boolean onLongPressEnd(BasicGestureHandler handler) {
    return false;
  }

  @Override
  public final boolean onLongPressProgress(BasicGestureHandler handler) {
    return false;
  }

  @Override
  public final boolean onLongPressStart(BasicGestureHandler handler) {
    return false;
  }

  @Override
  public final boolean onSingleTapConfirmed(BasicGestureHandler handler) {
    if (!dragging) {
      return false;
    }

    // onSingleTapUp delegates here, so clearing the flag stops one gesture from toggling the panel
    // twice.
    dragging = false;

    float abscissa = handler.getCurrentX();
    float ordinate = handler.getCurrentY();
    boolean inPagingView = getViewRegion().isInPagingView(abscissa, ordinate);

    if (getViewRegion().contains(abscissa, ordinate)) {
      if (inPagingView) {
        // Tap on the paging view toggles the panel
        if (isPanelVisible()) {
          animateClose();
        } else {
          container.setPanelVisible(true);
          animateOpen();
        }

        return true;
      }
    } else {
      // Tap outside panel
      if (container.getTranslationY() == 0 || isPanelVisible()) {
        animateClose();
      }
      return true;
    }

    return false;
  }

  @Override
  public final boolean onSingleTapUp(BasicGestureHandler handler) {
    return onSingleTapConfirmed(handler);
  }

  /**
   * Slides up panel
   */
  public final void animateOpen() {
    // No more drag for current motion
    dragging = false;

    // Exactly 0 counts as open without animating, even when the open target is -bottomInset.
    if (container.getTranslationY() == 0) {
      // Already displayed
      onOpened();
    } else {
      int duration = mockDuration;

      container.setPanelVisible(true);
      cancelAnimators(false);

      // Animates view
      ValueAnimator animator = openAnimator.clone();
      animator.setupStartValues();

      // Create animated open
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.setDuration(duration);
      animator.addListener(new HideEndListener(this));

      // Update scrim status
      if (updateListener == null) {
        updateListener = new AnimationProgressListener(this);
      }

      animator.addUpdateListener(updateListener);

      // Store on going animations
      animators.put(2, animator);

      // Start animation
      animator.start();
    }
  }

  /**
   * Stop running animations
   *
   * @param end if true, drop the listeners and jump to the end; otherwise cancel
   */
  public final void cancelAnimators(boolean end) {
    for (int i = 0; i < animators.size(); i++) {
      ValueAnimator animator = (ValueAnimator) animators.valueAt(i);
      if (animator != null && animator.isRunning()) {
        if (end) {
          // Listeners are removed before end() so their end callbacks are skipped. cancel() keeps
          // them, and they receive both cancel and end.
          animator.removeAllListeners();
          animator.end();
        } else {
          animator.cancel();
        }
      }
    }
  }

}
