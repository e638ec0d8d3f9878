/*
 * Runs a two-pass relayout animation for an ExtendedListView. The first pre-draw pass records each
 * child's bounds keyed by adapter item id, asks for a relayout and cancels the stale frame; a
 * second pre-draw listener then runs once the new layout exists. That pass places each drawable
 * from the drawables map over the view now at its adjusted position and animates it, then offsets
 * every child by translationX to its old spot, or one item slot away for entering items, and
 * animates it back to zero. All animators play together in one AnimatorSet while the list is
 * disabled; the end listener clears host.leftDrawables, marks host.dataValid false and re-enables
 * the list.
 */
package com.renreria.bamboopapertab.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PreDraw Listener which relayouts the list and animates the items into their new positions,
 * fading out the drawables of the previous items.
 */
public final class LayoutAnimationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Observer this listener was registered on; it is removed first so the work runs once.
     */
    public final ViewTreeObserver observer;
    public final ExtendedListView.LayoutStrategy host;
    /**
     * Bitmaps of the previous items keyed by adapter position, not item id; each key is adjusted
     * before being looked up as a view.
     */
    public final HashMap<Integer, BitmapDrawable> drawables;
    /**
     * originX is compared with the list's left edge after relayout, and the difference shifts
     * every drawable rect and child translation; anchorPosition only decides, through
     * host.isAfterFirst, whether the moves wait for appearDelay.
     */
    public final int originX,
            anchorPosition;


    public LayoutAnimationPreDrawListener(ExtendedListView.LayoutStrategy host, ViewTreeObserver observer,
                                          int originX, HashMap<Integer, BitmapDrawable> drawables, int anchorPosition) {
        this.host = host;
        this.observer = observer;
        this.originX = originX;
        this.drawables = drawables;
        this.anchorPosition = anchorPosition;
    }

    @Override
    public boolean onPreDraw() {
        // Removed before anything else, so the relayout requested below does not run this pass
        // again.
        observer.removeOnPreDrawListener(this);
        final int childCount = host.listView.getChildCount();
        // freeze children: original bounds
        final HashMap<Long, Rect> oldBounds = new HashMap<Long, Rect>();
        for (int i = 0; i < childCount; i++) {
            View child = host.listView.getChildAt(i);
            // Child index is mapped to an adapter position and then to an item id, so a child can
            // be matched to its old bounds even if its position changes.
            int pos = host.getPosition(i);
            long id = host.listView.adapter.getItemId(pos);

            Rect r = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            oldBounds.put(id, r);
        }

        // now layout back and prepare for animations in a new pre-draw pass
        host.listView.dataChanged = true;
        // With dataChanged set, the relayout places children at their new positions before the
        // inner listener's pass.
        host.listView.requestLayout();

        final ViewTreeObserver treeObserver = host.listView.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Single-use: the listener detaches itself so later frames are drawn normally.
                treeObserver.removeOnPreDrawListener(this);
                ArrayList<Animator> anims = new ArrayList<Animator>(),
                        alphaAnims = new ArrayList<Animator>();
                // we have both start and end bounds here.
                int delta = originX - host.listView.getLeft();
                View target = host.listView.getViewAt(host.listView.selectedPosition);

                final int childCount = host.listView.getChildCount();
                host.leftDrawables.clear();
                // for each drawable, create fading and moving animations where necessary
                Rect work = new Rect();
                // If no drawable lands on a live child this stays -1, so every i >= check below
                // matches all children and every i <= check matches none.
                int targetChildIndex = -1;
                // Only mode 2 adds the sliding bounds animation; other modes keep drawables in
                // place.
                boolean moveAnimation = host.listView.animationConfig.mode == 2;
                boolean lr = host.getDirection() == 0;
                final boolean isScrollingUp = host.isFirstChild(),
                              isScrollingDown = host.isLastChild();
                int firstPos = host.getFirstPosition();
                int lastPos = host.getLastPosition();

                for (final Integer id : drawables.keySet()) {
                    int pos = id.intValue();
                    // The drawable's position is adjusted to the item that now holds it. Example:
                    // key 5 with an adapter count of 5 (positions 0 to 4) and no scroll-up flag is
                    // clamped to 4; with the scroll-up flag the key 5 becomes 4 by decrement
                    // instead.
                    if (firstPos < lastPos) {
                        if (isScrollingUp) {
                            pos--;
                        } else {
                            if (pos < host.listView.adapter.getCount()) {
                                // do nothing
                            } else {
                                pos = host.listView.adapter.getCount() - 1;
                            }
                        }
                    } else {
                        if (!isScrollingDown) {
                            if (pos < host.listView.adapter.getCount()) {
                                // do nothing
                            } else {
                                pos = host.listView.adapter.getCount() - 1;
                            }
                        } else {
                            pos--;
                        }
                    }
                    // ensuring new bounds available here
                    View v = host.listView.getViewAt(pos);
                    // A position with no laid-out child gets no animation and is not added to
                    // host.leftDrawables.
                    if (v != null) {
                        // With several drawables, the index kept is from whichever key the HashMap
                        // yields last.
                        targetChildIndex = host.listView.indexOfChild(v);
                        work.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        work.offset(delta, 0);
                        int w = work.right - work.left;
                        // One item slot. Example: width 200 and itemSpacing 16 give 216, so the
                        // destination is one slot right when the direction is 0 and one slot left
                        // otherwise.
                        int itemDelta = w + host.listView.itemSpacing;
                        final BitmapDrawable d = drawables.get(id);
                        if (d != null) {
                            final Rect destination = new Rect(work);
                            // prepare destination next to the Bitmap, in the sliding direction.
                            d.setBounds(work);
                            if (lr) {
                                destination.offset(itemDelta, 0);
                            } else {
                                destination.offset(-itemDelta, 0);
                            }

                            // create the fading animation
                            ObjectAnimator anim = ObjectAnimator.ofObject(d, "alpha",
                                    ExtendedListView.LayoutStrategy.INT_EVALUATOR, 255, 0);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    d.setAlpha((Integer)animation.getAnimatedValue());
                                    host.listView.invalidate(work);
                                }
                            });
                            // This animator on d, timed with the appear interpolator and duration,
                            // joins the final set.
                            Animator move = ExtendedListView.LayoutStrategy.createAlphaAnimator(d, host.listView);
                            move.setInterpolator(host.listView.animationConfig.appearInterpolator);
                            move.setDuration(host.listView.animationConfig.appearDuration);
                            alphaAnims.add(move);
                            if (moveAnimation) {
                                // Slides the drawable from its current rect to the destination one
                                // slot away.
                                move = ExtendedListView.LayoutStrategy.createBoundsAnimator(host.listView, d, work, destination);
                                move.setInterpolator(host.listView.animationConfig.appearInterpolator);
                                move.setDuration(host.listView.animationConfig.appearDuration);
                                alphaAnims.add(move);
                            }
                            // Kept in host.leftDrawables until the set ends; the end listener
                            // clears the list.
                            host.leftDrawables.add(d);
                        }
                    }
                }

                int idelta = 0;

                // lrBefore tells which side entering children come from; left defaults to the
                // opposite side.
                boolean lrBefore = host.getDirection() == 0;
                boolean doAnimate = host.isAfterFirst(anchorPosition);
                for (int i = 0; i < childCount; i++) {
                    int pos = host.getPosition(i);
                    View v = host.listView.getChildAt(i);
                    boolean left = !lrBefore;
                    long id = host.listView.adapter.getItemId(pos);
                    // Null when the item had no child before the relayout, so it is treated as
                    // entering.
                    Rect oldRect = oldBounds.get(id);

                    // Children on one side of targetChildIndex, chosen by layout order and scroll
                    // flags, lose their old rect and enter from a full slot away; for the
                    // scroll-up and scroll-down cases the entering side flips to lrBefore.
                    if (firstPos < lastPos) {
                        if (isScrollingUp) {
                            if (i <= targetChildIndex) {
                                oldRect = null;
                                left = lrBefore;
                            }
                        } else if (i >= targetChildIndex) {
                            oldRect = null;
                        }
                    } else {
                        if (isScrollingDown) {
                            if (i >= targetChildIndex) {
                                oldRect = null;
                                left = lrBefore;
                            } else {
                                // do nothing
                            }
                        } else if (i <= targetChildIndex) {
                            oldRect = null;
                        }
                    }

                    int cl = v.getLeft();
                    int idelta1;
                    // Existing item: offset to its old left. Example: old left 300, new left 100
                    // and delta 0 give 200, so the child starts at 300 and slides to 100.
                    if (oldRect != null) {
                        idelta1 = (oldRect.left - cl);
                    } else {
                        // Entering item: one slot away, e.g. 200 + 16 = 216, negated to -216 when
                        // it enters from the left.
                        idelta1 = (v.getWidth()) + host.listView.itemSpacing;
                        if (left) {
                            idelta1 = -idelta1;
                        }
                    }
                    // delta is added so the whole list's shift is also undone at the start.
                    idelta = delta + idelta1;
                    // set attributes
                    v.setTranslationX(idelta);
                    // notice that the delta here is only relative to the other items
                    Animator moveAnimator = ObjectAnimator.ofPropertyValuesHolder(v,
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, (float) idelta, 0));
                    moveAnimator.setDuration(host.listView.animationConfig.moveDuration);
                    moveAnimator.setInterpolator(host.listView.animationConfig.moveInterpolator);
                    // When host.isAfterFirst(anchorPosition) is false, moves wait appearDelay
                    // before starting.
                    if (!doAnimate) {
                        moveAnimator.setStartDelay(host.listView.animationConfig.appearDelay);
                    }
                    anims.add(moveAnimator);

                    boolean targetView = v == target;

                    // so, add 'change animations'
                    if (host.listView.animateAppearing && targetView) {
                        Animator changeAnim = host.listView.selectionAnimator.host.getAnimator(1);
                        // Cloned so retargeting does not change the shared animator held by
                        // selectionAnimator.
                        changeAnim = (Animator)changeAnim.clone();
                        changeAnim.setTarget(v);

                        // The clone is stripped with stripAlphaAndTranslation, then given the same
                        // timing as the move animators.
                        ExtendedListView.LayoutStrategy.stripAlphaAndTranslation(changeAnim);
                        changeAnim.setDuration(host.listView.animationConfig.moveDuration);
                        changeAnim.setInterpolator(host.listView.animationConfig.moveInterpolator);
                        if (!doAnimate) {
                            changeAnim.setStartDelay(host.listView.animationConfig.appearDelay);
                        }
                        anims.add(changeAnim);
                    }

                    // Entries left after this loop belong to items no longer laid out; the map is
                    // cleared once the set starts.
                    oldBounds.remove(id);
                }

                // Input is disabled while animating; the end listener re-enables it.
                host.listView.setEnabled(false);
                ExtendedListView.DataChangeAnimationListener listener = host.listView.dataChangeListener;
                if (listener != null) {
                    // The data change listener, if set, is told through onAnimationCancel before
                    // the set starts.
                    listener.onAnimationCancel();
                }

                // Drawable animators and child moves run together in one set, so both finish on
                // the same end callback.
                alphaAnims.addAll(anims);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(alphaAnims);

                set.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        host.leftDrawables.clear();
                        host.listView.invalidate();
                        // Clearing dataValid makes the host treat its layout data as stale after
                        // the animation.
                        host.dataValid = false;
                        host.listView.setEnabled(true); // re-enable
                        ExtendedListView.DataChangeAnimationListener listener = host.listView.dataChangeListener;
                        if (listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                });
                set.start();
                oldBounds.clear();
                // Lets this frame draw, already showing the starting translations set above.
                return true;
            }
        });

        // Returning false cancels the current draw, so the frame with the old layout is not shown
        // before the relayout.
        return false;
    }
}
