/*
 * Animates the children of a horizontal list from their positions before a data change to their
 * new layout, running once just before the next draw. Old bounds, keyed by adapter item id, give
 * each visible child a starting translation that animates back to zero. Children with no old
 * bounds start at one of two edge offsets. Ids that are no longer on screen are drawn as bitmap
 * drawables that move away or fade in. Every animator plays together in one AnimatorSet while the
 * list is disabled, and the end callback re-enables it and clears the temporary drawables.
 */
package com.renreria.bamboopapertab.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ItemAnimationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final ExtendedListView.LayoutStrategy listHelper;

    public final ViewTreeObserver observer;
    public final int startOffset;
    /**
     * Item id to Rect before the change; entries are removed as they are handled, and the map is
     * cleared after the set starts.
     */
    public final HashMap oldBounds;
    public final boolean reversed;
    /**
     * Position used to choose the side for new items and to decide whether start delays are
     * skipped.
     */
    public final int anchorPosition;
    /**
     * When true, a new item after a known item starts one item width plus spacing past it, and the
     * item at distance 0 counts as after the anchor.
     */
    public final boolean fromRight;
    public final HashMap appearingDrawables;
    public final HashMap vanishingDrawables;

    public ItemAnimationPreDrawListener(ExtendedListView.LayoutStrategy listHelper, ViewTreeObserver observer, int startOffset,
                                        HashMap oldBounds, boolean reversed, int anchorPosition,
                                        boolean fromRight, HashMap appearingDrawables,
                                        HashMap vanishingDrawables) {
        this.listHelper = listHelper;
        this.observer = observer;
        this.startOffset = startOffset;
        this.oldBounds = oldBounds;
        this.reversed = reversed;
        this.anchorPosition = anchorPosition;
        this.fromRight = fromRight;
        this.appearingDrawables = appearingDrawables;
        this.vanishingDrawables = vanishingDrawables;
    }

    @Override
    public boolean onPreDraw() {
        // Unregistering first makes this run for a single frame only; returning true at the end
        // lets that frame draw.
        observer.removeOnPreDrawListener(this);

        List<Animator> animationList = new ArrayList<Animator>();
        List<Animator> list = new ArrayList<Animator>();

        // Added to every old x value so that old and new coordinates share one frame.
        int offset = startOffset - listHelper.listView.getLeft();

        // The count is read before fillTrailingEdge, so the loop below visits only the children
        // present before that call.
        int count = listHelper.listView.getChildCount();

        int position = listHelper.firstPosition;
        listHelper.fillTrailingEdge();
        // offset of the first position that had bounds before and still has a view
        int offset2;
        // Walks forward from firstPosition to the first id that has old bounds. If that id has a
        // child view, offset2 becomes its shift; otherwise, or if no such id exists, offset2 is 0.
        // Example: old left 300, offset 20 and current left 100 give 220; when reversed, with
        // width 150 and spacing 10, this becomes 60.
        while (true) {
            final long id = listHelper.listView.adapter.getItemId(position);
            Rect oldRect = (Rect) oldBounds.get(id);
            if (oldRect != null) {
                View itemView = listHelper.getChildAtPosition(position);
                if (itemView != null) {
                    offset2 = oldRect.left + offset - itemView.getLeft();
                    if (reversed) {
                        offset2 -= itemView.getWidth() + listHelper.listView.itemSpacing;
                    }
                    break;
                }
            } else {
                position = listHelper.getAdjacentPosition(position, false);
                if (position != -1) {
                    continue;
                }
            }
            offset2 = 0;
            break;
        }

        ExtendedListView listView = listHelper.listView;
        final View anchorView = listHelper.getChildAtPosition(listView.selectedPosition);
        // When the anchor lies after the last position, the move and mark animators start without
        // the start delay.
        boolean reducedAnimation = listHelper.isAfterLast(anchorPosition);

        // start offset of the last child that had bounds before
        int lastOffset = 0;
        for (int index = 0; index < count; index++) {
            final int i = listHelper.getPosition(index);
            final View v = listHelper.listView.getChildAt(index);
            final long id = listHelper.listView.adapter.getItemId(i);
            final Rect oldRect = (Rect) oldBounds.get(id);
            final int newLeft = v.getLeft();

            // Determines the startX value of view
            int startX;
            if (oldRect != null) {
                // get original startX value
                startX = oldRect.left - newLeft + offset;

                // lastOffset tracks the most recent known child, so a following new item can start
                // next to it.
                if (fromRight) {
                    lastOffset = startX + v.getWidth() + listHelper.listView.itemSpacing;
                } else {
                    lastOffset = startX;
                }

            } else {
                // The item had no bounds before; it starts either at the last known
                // child offset or at the offset of the first known position.
                int delta = listHelper.getDistance(i, anchorPosition);

                if (delta == 0) {
                    // for the item with delta = 0, fromRight decides the side
                    delta = fromRight ? 1 : -1;
                }

                if (delta > 0) {
                    startX = lastOffset + offset;
                } else {
                    startX = offset2 + offset;
                }
            }

            // Setting the translation before the animator starts stops the first frame from
            // flashing the final layout.
            v.setTranslationX(startX);

            // Slides the view from its start offset back to its laid out position.
            Animator first = ObjectAnimator.ofPropertyValuesHolder(
                    v, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startX, 0f));
            first.setInterpolator(listHelper.listView.animationConfig.moveInterpolator);
            first.setDuration(listHelper.listView.animationConfig.moveDuration);
            if (!reducedAnimation) {
                first.setStartDelay(listHelper.listView.animationConfig.moveStartDelay);
            }
            list.add(first);

            // the marked view also gets the marking animation
            boolean firstVisibleView = v == anchorView;
            if (listHelper.listView.selectionAnimationEnabled && firstVisibleView) {
                // A clone is used so the selection animator's own animation is not retargeted; it
                // is then retimed to match the move.
                Animator mark = listHelper.listView.selectionAnimator.host
                        .getAnimator(1)
                        .clone();
                mark.setTarget(v);
                ExtendedListView.LayoutStrategy.stripAlphaAndTranslation(mark);
                mark.setDuration(listHelper.listView.animationConfig.moveDuration);
                if (!reducedAnimation) {
                    mark.setStartDelay(listHelper.listView.animationConfig.moveStartDelay);
                }
                list.add(mark);
            }
            // Removing ids seen on screen leaves in oldBounds only items that have no child now,
            // and the loop below handles those.
            oldBounds.remove(id);
            appearingDrawables.remove(id);
            vanishingDrawables.remove(id);
        }

        // The keys are copied because the loop below removes entries from oldBounds while
        // iterating.
        Set<Long> keys = new HashSet<Long>();
        keys.addAll(oldBounds.keySet());

        // With mode 2, appearing drawables also slide by one item width while they fade.
        boolean reversedAppear = listHelper.listView.animationConfig.mode == 2;

        final View referenceView = listHelper.listView.getChildAt(0);
        // x position of the first child including its translation
        final float basicX = referenceView.getLeft() + referenceView.getTranslationX();
        for (Long id : keys) {
            Rect oldRect = (Rect) oldBounds.get(id);
            // This shifts the stored Rect itself into the same frame as the child start values.
            oldRect.offset(offset, 0);
            int width = oldRect.right - oldRect.left;
            int dx = width + listHelper.listView.itemSpacing;

            final BitmapDrawable drawable = (BitmapDrawable) vanishingDrawables.get(id);
            if (drawable != null) {
                drawable.setBounds(oldRect);
                Rect targetRect = new Rect(oldRect);
                // Drawables left of the first child move back by offset2 and the rest by
                // lastOffset. Example: left 50, basicX 120 and offset2 220 give a target left of
                // -170.
                targetRect.offset(-(oldRect.left < basicX ? offset2 : lastOffset), 0);

                Animator layoutAnimator = ExtendedListView.LayoutStrategy.createBoundsAnimator(listHelper.listView, drawable, oldRect, targetRect);
                layoutAnimator.setInterpolator(listHelper.listView.animationConfig.moveInterpolator);
                layoutAnimator.setDuration(listHelper.listView.animationConfig.moveDuration);
                if (!reducedAnimation) {
                    layoutAnimator.setStartDelay(listHelper.listView.animationConfig.moveStartDelay);
                }
                list.add(layoutAnimator);
                // Drawables stay in leftDrawables until the set ends, when the end callback clears
                // the list and invalidates.
                listHelper.leftDrawables.add(drawable);
                vanishingDrawables.remove(id);
            } else {
                final BitmapDrawable appearingDrawable = (BitmapDrawable) appearingDrawables.get(id);
                if (appearingDrawable != null) {
                    appearingDrawable.setBounds(oldRect);

                    Animator animator = ExtendedListView.LayoutStrategy.createAlphaAnimator(appearingDrawable, listHelper.listView);
                    // Appear animators go into animationList, which holds the front of the
                    // combined list passed to playTogether.
                    animationList.add(animator);
                    animator.setInterpolator(listHelper.listView.animationConfig.appearInterpolator);
                    animator.setDuration(listHelper.listView.animationConfig.appearDuration);

                    if (reversedAppear) {
                        // also moves the drawable by one item width
                        Rect animationTargetRect = new Rect(oldRect);

                        // Direction 0 slides right by dx, and any other direction slides left.
                        // Example: width 150 and spacing 10 give dx 160.
                        if (listHelper.getDirection() == 0) {
                            animationTargetRect.offset(dx, 0);
                        } else {
                            animationTargetRect.offset(-dx, 0);
                        }

                        Animator layoutAnimator = ExtendedListView.LayoutStrategy.createBoundsAnimator(listHelper.listView, appearingDrawable, oldRect, animationTargetRect);
                        layoutAnimator.setInterpolator(listHelper.listView.animationConfig.appearInterpolator);
                        layoutAnimator.setDuration(listHelper.listView.animationConfig.appearDuration);
                        animationList.add(layoutAnimator);
                    }
                    listHelper.leftDrawables.add(appearingDrawable);
                    appearingDrawables.remove(id);
                }
            }
            oldBounds.remove(id);
        }

        // The list stays disabled until onAnimationEnd re-enables it. The data-change listener is
        // told to cancel before the new set starts and hears onAnimationEnd when it finishes.
        listHelper.listView.setEnabled(false);
        ExtendedListView.DataChangeAnimationListener animationListener = listHelper.listView.dataChangeListener;
        if (animationListener != null) {
            animationListener.onAnimationCancel();
        }

        AnimatorSet set = new AnimatorSet();
        animationList.addAll(list);
        set.playTogether(animationList);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listHelper.leftDrawables.clear();
                listHelper.listView.invalidate();
                listHelper.dataValid = false;
                listHelper.listView.setEnabled(true);
                ExtendedListView.DataChangeAnimationListener animationListener =
                        listHelper.listView.dataChangeListener;
                if (animationListener != null) {
                    animationListener.onAnimationEnd();
                }
            }
        });
        set.start();
        // Clearing the maps after start is possible because the animators already hold their
        // drawables and rects.
        oldBounds.clear();
        appearingDrawables.clear();
        return true;
    }
}
