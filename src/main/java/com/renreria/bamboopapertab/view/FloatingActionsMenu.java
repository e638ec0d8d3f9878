/*
 * Lays out an add button plus a row or column of item views that slide out from it and fade in, or
 * slide back onto it and fade out. Item views come from an Adapter; every data change runs
 * refreshChildren, which removes all items, rebuilds the two animator sets and adds fresh views.
 * onMeasure and onLayout place items along the axis chosen by labelsPosition. Each onLayout pass
 * stores the offset between an item and the add button in that item's FloatingLayoutParams
 * animators and registers them in the shared sets. toggle and the add button's click handler then
 * start the expand or collapse set.
 */
package com.renreria.bamboopapertab.view;

import com.renreria.bamboopapertab.R;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;


public class FloatingActionsMenu extends ViewGroup
{
  /**
   * Declares no methods; the menu only stores the instance passed to setOnItemClickListener in a
   * public field.
   */
  public interface OnItemClickListener
  {
  }

  /**
   * Subclasses implement only onAnimationEnd, because the cancel, repeat and start callbacks are
   * final no-ops here.
   */
  public abstract class BaseAnimatorListener
          implements android.animation.Animator.AnimatorListener
  {

      @Override
      public final void onAnimationCancel(Animator animation)
      {
      }

      @Override
      public final void onAnimationRepeat(Animator animation)
      {
      }

      @Override
      public final void onAnimationStart(Animator animation)
      {
      }

  }

  /**
   * Rebuilds every item view when the adapter reports a change, since refreshChildren does not
   * diff.
   */
  private class AdapterDataObserver extends DataSetObserver
  {

      @Override
      public void onChanged()
      {
          super.onChanged();
          refreshChildren();
      }

  }

  /**
   * Toggles the menu first, then forwards the click to the optional external listener, so that
   * listener already sees the new expanded state.
   */
  private class AddButtonClickHandler
          implements android.view.View.OnClickListener
  {

      @Override
      public void onClick(View view)
      {
          synchronized (this)
          {
              toggle();
          }
          if (addButtonClickListener != null)
              addButtonClickListener.onClick(view);
          
      }

  }

  /**
   * Per-item animators stored with the child. Because checkLayoutParams accepts only this type,
   * every child added gets one, so the cast in onLayout holds.
   */
  public final class FloatingLayoutParams extends android.view.ViewGroup.LayoutParams {

      public boolean attached;
      public android.animation.ObjectAnimator collapseAlpha;
      public android.animation.ObjectAnimator collapseTranslation;
      public android.animation.ObjectAnimator expandAlpha;
      public android.animation.ObjectAnimator expandTranslation;

      public FloatingLayoutParams(android.view.ViewGroup.LayoutParams source){
          super(source);
          collapseTranslation = new android.animation.ObjectAnimator();
          expandTranslation = new android.animation.ObjectAnimator();
          collapseAlpha = new android.animation.ObjectAnimator();
          expandAlpha = new android.animation.ObjectAnimator();
          // The start and end values of the translation animators stay unset here; onLayout fills
          // them in once the item's position is known.
          expandAlpha.setInterpolator(FloatingActionsMenu.decelerateInterpolator);
          expandTranslation.setInterpolator(FloatingActionsMenu.overshootInterpolator);
          collapseAlpha.setInterpolator(FloatingActionsMenu.overshootInterpolator);
          collapseAlpha.setProperty(android.view.View.ALPHA);
          collapseAlpha.setFloatValues(new float[] {
                  1.0F, 0.0F
          });
          expandAlpha.setProperty(android.view.View.ALPHA);
          expandAlpha.setFloatValues(new float[] {
                  0.0F, 1.0F
          });
          // Reads the outer menu's labelsPosition: codes 0 and 1 animate TRANSLATION_Y, codes 2
          // and 3 animate TRANSLATION_X, and any other code leaves both translation animators
          // without a property.
          switch (labelsPosition)
          {
              default:
                  return;

              case 0:
              case 1:
                  expandTranslation.setProperty(android.view.View.TRANSLATION_Y);
                  collapseTranslation.setProperty(android.view.View.TRANSLATION_Y);
                  return;

              case 2:
              case 3:
                  break;
          }
          expandTranslation.setProperty(android.view.View.TRANSLATION_X);
          collapseTranslation.setProperty(android.view.View.TRANSLATION_X);
      }

      /**
       * Called on every layout pass, so the targets are set again each time. The sets get these
       * animators only once per params instance, which keeps repeated layouts from adding
       * duplicates. The collapse set gets the fade-out plus expandTranslation, which moves the
       * item onto the add button. The expand set gets the fade-in plus collapseTranslation, which
       * moves it back to its laid-out spot.
       */
      public final void attachView(View view)
      {
          collapseAlpha.setTarget(view);
          expandTranslation.setTarget(view);
          expandAlpha.setTarget(view);
          collapseTranslation.setTarget(view);
          if (!attached)
          {
              collapseAnimatorSet.play(collapseAlpha);
              collapseAnimatorSet.play(expandTranslation);
              expandAnimatorSet.play(expandAlpha);
              expandAnimatorSet.play(collapseTranslation);
              attached = true;
          }
      }

  }

    /**
     * Values of labelsPosition, which also fix the axis and direction in which items spread from
     * the add button.
     */
    private static final int LABELS_ON_TOP_SIDE = 0;
    private static final int LABELS_ON_BOTTOM_SIDE = 1;
    private static final int LABELS_ON_LEFT_SIDE = 2;
    private static final int LABELS_ON_RIGHT_SIDE = 3;

    public int addButtonLayoutId;
    public View          addButton;
    public OnClickListener addButtonClickListener;
    public OnItemClickListener onItemClickListener;
    public final AdapterDataObserver adapterObserver;
    public int collapseAnimatorId;
    public android.animation.AnimatorSet collapseAnimatorSet;
    public int expandAnimatorId;
    public android.animation.AnimatorSet expandAnimatorSet;
    public final AddButtonClickHandler addButtonClickHandler;
    public boolean expanded;
    public HorizontalScrollView scrollView;
    public int labelsPosition;
    public boolean modal;
    /**
     * Widest child from the last vertical measure pass; onLayout uses it to centre the column
     * against the right edge.
     */
    public int maxChildWidth;
    /**
     * Tallest child from the last horizontal measure pass; onLayout uses it to centre the row
     * against the bottom edge.
     */
    public int maxChildHeight;
    public int spacing;
    public boolean pendingCollapse;
    public Adapter adapter;

    public static android.view.animation.DecelerateInterpolator decelerateInterpolator;
    public static android.view.animation.DecelerateInterpolator overshootInterpolator;
    /**
     * Number of children that measure and layout walk. It is updated after inflation and after
     * each refresh, including the add button.
     */
    public int visibleChildCount;

  static {
      // Both are decelerate curves; the one with factor 3 slows down more sharply and is used for
      // the outward slide and the fade-out.
      overshootInterpolator = new DecelerateInterpolator(3.0F);
      decelerateInterpolator = new DecelerateInterpolator();
  }

  /**
   * All three constructors build the same 300 ms animator sets and click handler before reading
   * attributes; this one has no XML, so every attribute takes its default.
   */
  public FloatingActionsMenu(Context context1)
  {
      super(context1);
      adapterObserver = new AdapterDataObserver();
      collapseAnimatorSet = new AnimatorSet().setDuration(300L);
      expandAnimatorSet = new AnimatorSet().setDuration(300L);
      pendingCollapse = false;
      addButtonClickHandler = new AddButtonClickHandler();
      initAttributes(context1, ((AttributeSet) (null)));
  }

    /**
     * Returns the set that matches the current state: the expand set while expanded, otherwise the
     * collapse set.
     */
    public static Animator animatorOf(final FloatingActionsMenu menu) {
        return menu.getCurrentAnimator();
    }

    private Animator getCurrentAnimator()
  {
      if (expanded)
          return expandAnimatorSet;
      else
          return collapseAnimatorSet;
  }

  /**
   * Rebuilds the item views from scratch and keeps only the add button.
   */
  public final void refreshChildren()
  {
      synchronized (this)
      {
          View v;
      int l;

      // Walks backwards so that removing a view does not shift the indices still to be visited.
      l = getChildCount() - 1;
      for (; l >= 0; l--) {
          v = getChildAt(l);
          if (v != addButton)
              removeView(v);
      }

      // At this point only the add button remains, so the count is 1 with a button and 0 without.
      visibleChildCount = getChildCount();

      // Fresh sets drop the animators of the removed items; the add button's are loaded again.
      collapseAnimatorSet = new AnimatorSet().setDuration(300L);
      expandAnimatorSet = new AnimatorSet().setDuration(300L);
      if (addButton != null)
          setupAnimators();
      }

      // A null or empty adapter leaves just the add button. The item animators are then added
      // again by the next layout pass.
      if (adapter != null && !adapter.isEmpty())
      {
          // lock the menu while adding the adapter's views
          synchronized (this)
          {
              //add the items from adapter
              for (int i = 0; i < adapter.getCount(); i++)
              {
                  // Passes a null convertView, so the adapter builds a new view each time.
                  // Inserting at index i keeps every item ahead of the add button, which ends up
                  // last.
                  View convertView = adapter.getView(i, null, this);
                  //add to root layout
                  this.addView(convertView, i);
                  //add onclick listener

                  convertView.setOnClickListener(new LibraryTypeClickListener(this));

              }

              visibleChildCount = getChildCount();
          }

          // Triggers measure and layout, which compute positions and register the new items'
          // animators in the fresh sets.
          requestLayout();
      }
  }

  public final void initAttributes(Context context1, AttributeSet attributeset)
  {
      // Reads attributes by index: 3 is spacing (default 0), 4 is the labels position (default 2,
      // left side), 2 is the add button layout (default -1), 1 and 0 are the expand and collapse
      // animator resources, and 5 is modal (default false).
      TypedArray a = context1.obtainStyledAttributes(attributeset, R.styleable.FloatingActionsMenu, 0, 0);
      spacing = a.getDimensionPixelSize(3, 0);
      labelsPosition = a.getInt(4, 2);
      addButtonLayoutId = a.getResourceId(2, -1);
      expandAnimatorId = a.getResourceId(1, 0);
      collapseAnimatorId = a.getResourceId(0, 0);
      modal = a.getBoolean(5, false);
      a.recycle();
  }

  @Override
  public final boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
  {
      // A false result makes ViewGroup convert the params through
      // generateLayoutParams(LayoutParams), which wraps them in a FloatingLayoutParams.
      return p instanceof FloatingLayoutParams;
  }

  // set up the animators of the add button
  public final void setupAnimators()
  {
      // Loads new animator instances from the resource ids on every call, because the sets they
      // join may have just been replaced by refreshChildren.
      Animator collapseAnimator = AnimatorInflater.loadAnimator(getContext(), collapseAnimatorId);
      Animator expandAnimator = AnimatorInflater.loadAnimator(getContext(), expandAnimatorId);

      // set animators targets
      collapseAnimator.setTarget(addButton);
      expandAnimator.setTarget(addButton);

      // add animations
      expandAnimatorSet.play(expandAnimator);
      collapseAnimatorSet.play(collapseAnimator);
  }

    /**
     * Collapses the menu if it is expanded.
     */
    public final void collapse()
    {
        if (expanded)
        {
            toggle();
        }
    }

    /**
     * Switches state and starts the matching set after cancelling the opposite one, so a reversal
     * in mid-animation continues from the current values instead of both sets running.
     */
    public final void toggle()
    {
        if (expanded)
        {
            if (expanded)
            {
                expanded = false;
                expandAnimatorSet.cancel();
                collapseAnimatorSet.start();
            }

            if (scrollView != null)
            {
                // Posted so the scroll runs after the current frame's layout; it scrolls the
                // attached HorizontalScrollView fully to the right.
                scrollView.post(() -> scrollView.fullScroll(FOCUS_RIGHT));
            }
        }
        else
        {
            synchronized (this)
            {
                if (expanded == false)
                {
                    expanded = true;
                    // Expanding clears any pending collapse request.
                    pendingCollapse = false;

                    collapseAnimatorSet.cancel();

                    expandAnimatorSet.start();
                }
            }
        }
    }

    @Override
    public final android.view.ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // All three generateLayoutParams variants wrap the platform result, so items always carry
        // the per-child animators.
        return new FloatingLayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public final android.view.ViewGroup.LayoutParams generateLayoutParams(android.util.AttributeSet attributeset)
    {
        return new FloatingLayoutParams(super.generateLayoutParams(attributeset));
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public View getAddButton()
    {
        return addButton;
    }

    @Override
    public final void onFinishInflate()
    {
        super.onFinishInflate();
        if(addButton == null)
        {
            // The button is only inflated when setAddButton has not already supplied one;
            // inflating with attachToRoot false lets addView append it as the last child.
            addButton = LayoutInflater.from(getContext()).inflate(addButtonLayoutId, this, false);
            if(addButton != null)
            {
                setupAnimators();
                addButton.setOnClickListener(addButtonClickHandler);
                addView(addButton);
            }
        }
        // Moves the add button to the last index, after any views declared in XML, which is where
        // measure and layout expect it.
        bringChildToFront(addButton);
        visibleChildCount = getChildCount();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Vertical modes return inside their case. Horizontal modes break out and run the code
        // after the switch. Any other code lays out nothing.
        switch(labelsPosition)
        {
        case LABELS_ON_LEFT_SIDE:
        case LABELS_ON_RIGHT_SIDE:
            break;

        case LABELS_ON_TOP_SIDE:
        case LABELS_ON_BOTTOM_SIDE:
            // Top labels put the add button at the bottom and stack items upward. Example: height
            // 500, button 100, spacing 10 gives button y 400 and first nextY 390; an 80-high item
            // then sits at 310..390.
            boolean bootPositioning = labelsPosition == LABELS_ON_TOP_SIDE;
            int addButtonYOffset = bootPositioning ? b - t - addButton.getMeasuredHeight() : 0;
            int labelsXOffset = (r - l) - maxChildWidth;
            int addButtonXOffset = labelsXOffset + (maxChildWidth - addButton.getMeasuredWidth()) / 2;
            addButton.layout(addButtonXOffset, addButtonYOffset, addButton.getMeasuredWidth() + addButtonXOffset, addButton.getMeasuredHeight() + addButtonYOffset);
            // Bottom labels put the add button at y 0 and stack items downward, starting one
            // spacing below it.
            int nextY = bootPositioning ? addButtonYOffset - spacing : addButtonYOffset + addButton.getMeasuredHeight() + spacing;
            int i = visibleChildCount - 1;
            View child;

            for (; (i >= 0); i--)
            {
                child = getChildAt(i);

                if ((child != addButton) && (child.getVisibility() != GONE))
                {
                    int childXOffset = addButtonXOffset + (addButton.getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                    if (bootPositioning)
                        nextY -= child.getMeasuredHeight();
                    child.layout(childXOffset, nextY, childXOffset + child.getMeasuredWidth(), nextY + child.getMeasuredHeight());
                    // Collapsed items are shifted back onto the add button. In the example above
                    // the offset is 400 - 310 = 90, so the item overlaps the button while
                    // invisible.
                    child.setTranslationY(expanded ? 0.0F : addButtonYOffset - nextY);
                    child.setAlpha(expanded ? 1.0F : 0.0F);

                    FloatingLayoutParams lp = (FloatingLayoutParams) child.getLayoutParams();
                    // Stores the same offset as the animation endpoints, so the expand set moves
                    // from the button to 0 and the collapse set moves from 0 to the button.
                    lp.collapseTranslation.setFloatValues(addButtonYOffset - nextY, 0);
                    lp.expandTranslation.setFloatValues(0, addButtonYOffset - nextY);
                    lp.attachView(child);

                    nextY = bootPositioning ? nextY - spacing : nextY + child.getMeasuredHeight() + spacing;
                }
            }

            return;

        default:
            return;
        }

        // Left labels put the add button at the right edge and place items leftward; right labels
        // put it at x 0 and place items rightward.
        int addButtonXOffset = labelsPosition == LABELS_ON_LEFT_SIDE ? r - l - addButton.getMeasuredWidth() : 0;
        int labelsYOffset = (b - t) - maxChildHeight;
        // Centres the add button within a bottom band as tall as the tallest child.
        int addButtonYOffset = labelsYOffset + (maxChildHeight - addButton.getMeasuredHeight()) / 2;
        addButton.layout(addButtonXOffset, addButtonYOffset, addButton.getMeasuredWidth() + addButtonXOffset, addButton.getMeasuredHeight() + addButtonYOffset);

        int nextX = labelsPosition == LABELS_ON_LEFT_SIDE ? addButtonXOffset - spacing : addButtonXOffset + addButton.getMeasuredWidth() + spacing;

        int i = visibleChildCount - 1;
        View child;

        for (; (i >= 0); i--)
        {
            child = getChildAt(i);

            if ((child != addButton) && (child.getVisibility() != GONE))
            {
                int childYOffset = addButtonYOffset + (addButton.getMeasuredHeight() - child.getMeasuredHeight()) / 2;
                if (labelsPosition == LABELS_ON_LEFT_SIDE)
                    nextX -= child.getMeasuredWidth();
                child.layout(nextX, childYOffset, nextX + child.getMeasuredWidth(), childYOffset + child.getMeasuredHeight());

                child.setTranslationX(expanded ? 0.0F : addButtonXOffset - nextX);
                child.setAlpha(expanded ? 1.0F : 0.0F);
                FloatingLayoutParams lp = (FloatingLayoutParams) child.getLayoutParams();
                lp.collapseTranslation.setFloatValues(addButtonXOffset - nextX, 0);
                lp.expandTranslation.setFloatValues(0, addButtonXOffset - nextX);
                lp.attachView(child);

                nextX = labelsPosition == LABELS_ON_LEFT_SIDE ? nextX - spacing : nextX + child.getMeasuredWidth() + spacing;
            }
        }

    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are measured first so their sizes exist before they are summed.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        maxChildWidth = 0;
        maxChildHeight = 0;

        // Sums the children's sizes along the spread axis and keeps the largest size across it.
        // Example: vertical children 100, 80 and 80 give a height of 260 and a width equal to the
        // widest child.
        for (int i = 0; i < visibleChildCount; i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                switch (labelsPosition)
                {

                    case LABELS_ON_LEFT_SIDE:
                    case LABELS_ON_RIGHT_SIDE:
                        width += child.getMeasuredWidth();
                        maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
                        continue;

                    case LABELS_ON_TOP_SIDE:
                    case LABELS_ON_BOTTOM_SIDE:
                        maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
                        height += child.getMeasuredHeight();
                        continue;
                }
            }
        }

        boolean labelsAreOnLeftRight = labelsPosition == LABELS_ON_LEFT_SIDE || labelsPosition == LABELS_ON_RIGHT_SIDE;
        int initialXOffset = labelsAreOnLeftRight ? width : maxChildWidth;
        int initialYOffset = labelsAreOnLeftRight ? maxChildHeight : height;

        switch (labelsPosition)
        {

            case LABELS_ON_LEFT_SIDE:
            case LABELS_ON_RIGHT_SIDE:
                // Adds one spacing between each pair of children. In the vertical example, with
                // spacing 10, the height becomes 260 + 2 × 10 = 280.
                initialXOffset += spacing * (getChildCount() - 1);
                break;

            case LABELS_ON_TOP_SIDE:
            case LABELS_ON_BOTTOM_SIDE:
                initialYOffset += spacing * (getChildCount() - 1);
                break;
        }

        // Any other labelsPosition adds nothing, so the menu measures 0 by 0.
        setMeasuredDimension(initialXOffset, initialYOffset);
    }

    public void setAdapter(Adapter adapter)
    {
        // The previous adapter stops notifying this menu before the new one is registered. The new
        // adapter must be non-null because its registration method is called on it directly.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(adapterObserver);
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(adapterObserver);

        refreshChildren();
    }

    public void setAddButton(View addButton)
    {
        // Only stores the button and loads its animators into the current sets; it neither adds
        // the view as a child nor attaches the click handler.
        this.addButton = addButton;
        setupAnimators();
    }

    public void setAddButtonClickListener(OnClickListener listener)
    {
        addButtonClickListener = listener;
    }

    public void setModal(boolean modal)
    {
        this.modal = modal;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    public void setScrollView(HorizontalScrollView scrollView)
    {
        this.scrollView = scrollView;
    }

    @Override
    public final android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams layoutparams)
    {
        return new FloatingLayoutParams(super.generateLayoutParams(layoutparams));
    }

    public FloatingActionsMenu(Context context1, AttributeSet attributeset)
    {
        super(context1, attributeset);
        adapterObserver = new AdapterDataObserver();
        collapseAnimatorSet = new AnimatorSet().setDuration(300L);
        expandAnimatorSet = new AnimatorSet().setDuration(300L);
        pendingCollapse = false;
        addButtonClickHandler = new AddButtonClickHandler();
        initAttributes(context1, attributeset);
    }

    public FloatingActionsMenu(Context context1, AttributeSet attributeset, int i)
    {
        super(context1, attributeset, i);
        adapterObserver = new AdapterDataObserver();
        collapseAnimatorSet = new AnimatorSet().setDuration(300L);
        expandAnimatorSet = new AnimatorSet().setDuration(300L);
        pendingCollapse = false;
        addButtonClickHandler = new AddButtonClickHandler();

        initAttributes(context1, attributeset);
    }

}
