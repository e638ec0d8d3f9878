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
import java.util.HashSet;

/**
 * PreDrawListener that animates the items of the list from their previous bounds to the new layout,
 * fading in the item at the given position.
 */
public final class ListPreDrawAnimator implements ViewTreeObserver.OnPreDrawListener {

    public final ExtendedListView.LayoutStrategy host;
    public final ViewTreeObserver observer;
    public final HashMap<Long, Rect> oldBounds;
    public final int position;
    public final boolean useAlpha;

    public final HashMap<Long, BitmapDrawable> leftDrawables;
    public final HashMap<Long, BitmapDrawable> rightDrawables;

    /**
     * Instantiate PreDrawListener for animating the change in order of items in the list.
     * In order to animate the position change, the bounds stored before the relayout are used
     * after the items are laid out.
     * @param layoutStrategy associated layout strategy instance
     * @param observer observer this instance is attached to
     * @param position position of the item which fades in
     * @param oldBounds old bounds of the items, mapped by item id
     * @param useAlpha if true, the fading in item is also translated from its old offset
     * @param leftDrawables drawables of items at the anchor side, mapped by item id
     * @param rightDrawables drawables of items at the anchor limit side, mapped by item id
     */
    public ListPreDrawAnimator(ExtendedListView.LayoutStrategy layoutStrategy, ViewTreeObserver observer,
                               int position, HashMap<Long, Rect> oldBounds,
                               boolean useAlpha, HashMap<Long, BitmapDrawable> leftDrawables,
                               HashMap<Long, BitmapDrawable> rightDrawables) {
        this.host = layoutStrategy;
        this.observer = observer;
        this.position = position;
        this.oldBounds = oldBounds;
        this.useAlpha = useAlpha;
        this.leftDrawables = leftDrawables;
        this.rightDrawables = rightDrawables;
    }

    // strips the alpha and translation properties from the animator (and its child animators),
    // as those are animated separately.
    public static void stripAlphaAndTranslation(Animator animator) {
        if (animator instanceof AnimatorSet) {
            ArrayList<Animator> anims = ((AnimatorSet) animator).getChildAnimations();
            // Nested sets are handled recursively. Child animators that are neither a
            // ValueAnimator nor an AnimatorSet are left untouched.
            for (Animator child : anims) {
                if (child instanceof ValueAnimator) {
                    filterAlphaAndTranslation((ValueAnimator) child);
                } else if (child instanceof AnimatorSet) {
                    stripAlphaAndTranslation(child);
                }
            }
        } else if (animator instanceof ValueAnimator) {
            filterAlphaAndTranslation((ValueAnimator) animator);
        }
    }

    public static void filterAlphaAndTranslation(ValueAnimator valueAnimator) {
        // Rebuilds the holder array without the alpha and translationX holders, so translationY
        // and any other properties remain. An animator that had only those two ends up with an
        // empty array.
        ArrayList<PropertyValuesHolder> pvhs = new ArrayList<PropertyValuesHolder>();
        for (PropertyValuesHolder pvh : valueAnimator.getValues()) {
            if (!pvh.getPropertyName().equals(View.ALPHA.getName())
                    && !pvh.getPropertyName().equals(View.TRANSLATION_X.getName())) {
                pvhs.add(pvh);
            }
        }
        valueAnimator.setValues(pvhs.toArray(new PropertyValuesHolder[0]));
    }

    @Override
    public boolean onPreDraw() {
        // Detached before doing any work so this listener handles only one pre-draw pass. Leaving
        // it attached would rebuild and restart all animations on every frame.
        observer.removeOnPreDrawListener(this);
        ArrayList<Animator> translateAnims = new ArrayList<Animator>();
        ArrayList<Animator> layoutAnims = new ArrayList<Animator>();

        // The target starts fully transparent. Its own animator below takes alpha from 0 to 1.
        View target = host.listView.getViewAt(position);
        target.setAlpha(0);
        int deltaCompensate = 0; // we need to wait till the target view is actually positioned just to know this.
        final int childCount = host.listView.getChildCount();
        final int targetIndex = host.listView.indexOfChild(target);

        boolean anchored = host.isAfterFirst(position);
        int anchor = host.firstPosition,
                lastAnchor = host.getLastPosition();

        // find the offset to compensate for moved position
        while (true) {
            long id = host.listView.adapter.getItemId(anchor);
            Rect anchorRect = oldBounds.get(id);
            if (anchorRect != null) {
                View anchorView = host.getChildAtPosition(anchor);
                if (anchorView != null) {
                    // This is the offset that new items before the target use. For example, an
                    // anchor item that was at left 300 and is now laid out at 100 gives
                    // deltaCompensate 200.
                    deltaCompensate = anchorRect.left - anchorView.getLeft();
                }
                break;
            }
            // The loop steps on from the anchor until it finds an item that has old bounds. It
            // also stops at the anchor limit or at -1, so it always ends; deltaCompensate stays 0
            // if no such item is found.
            anchor = host.getAdjacentPosition(anchor, false);
            if (anchor == lastAnchor || anchor == -1) {
                break;
            } // else do nothing
        }
        int lastDelta = 0,
                ldelta1 = 0,
                rdelta1 = 0,
                idelta = 0;
        // For every child, idelta becomes the starting translationX. The view is drawn at its old
        // offset and slides to 0.
        for (int i = 0; i < childCount; i++) {
            int pos = host.getPosition(i);
            View v = host.listView.getChildAt(i);
            long id = host.listView.adapter.getItemId(pos);
            Rect oldRect = oldBounds.get(id);
            if (oldRect != null) {
                // lastDelta is carried forward so that new items after the target reuse the shift
                // of the nearest earlier item that has old bounds.
                lastDelta = oldRect.left - v.getLeft();
                idelta = lastDelta;
            } else {
                // A new target slides in by one item width plus spacing, for example width 200 and
                // spacing 20 give 220. The value is negated when the layout direction is not 0.
                idelta = (v.getWidth() + host.listView.itemSpacing);
                if (v == target) {
                    if (host.getDirection() != 0) {
                        idelta = -idelta;
                    }
                } else
                if (i <= targetIndex) {
                    idelta = deltaCompensate;
                } else {
                    idelta = lastDelta;
                }
            }
            // ldelta1 and rdelta1 keep the negated shift of the anchor item and the anchor-limit
            // item. Drawables of items that left the list are offset by these values to follow
            // that end.
            if (pos == host.firstPosition) {
                ldelta1 = -idelta;
            } else if (pos == host.getLastPosition()) {
                rdelta1 = -idelta;
            }
            boolean targetView = v == target;

            // notice that the delta here is only relative to the other items
            if (host.listView.animateAppearing) {
                if (targetView) {
                    Animator moveAnimator = host.listView.selectionAnimator.host.getAnimator(1);
                    // The clone receives this view as its target, duration and interpolator,
                    // leaving the factory's instance as it was.
                    moveAnimator = moveAnimator.clone();
                    moveAnimator.setTarget(v);
                    moveAnimator.setInterpolator(host.listView.animationConfig.appearInterpolator);
                    moveAnimator.setDuration(host.listView.animationConfig.appearDuration);
                    // Alpha and translationX are driven by the ObjectAnimator built below.
                    // Stripping them here keeps two animators from writing the same properties.
                    stripAlphaAndTranslation(moveAnimator);
                    // An unanchored target starts after appearDelay. The other items have no delay
                    // and start moving at once.
                    if (!anchored) {
                        moveAnimator.setStartDelay(host.listView.animationConfig.appearDelay);
                    }
                    translateAnims.add(moveAnimator);
                } else if (pos == host.listView.nextSelectedPosition){
                    Animator moveAnimator = host.listView.selectionAnimator.host.getAnimator(2);
                    moveAnimator = moveAnimator.clone();
                    moveAnimator.setTarget(v);
                    // Reads the view's current property values now, so the animation starts from
                    // their state at this pre-draw.
                    moveAnimator.setupStartValues();
                    moveAnimator.setInterpolator(host.listView.animationConfig.moveInterpolator);
                    moveAnimator.setDuration(host.listView.animationConfig.moveDuration);
                    layoutAnims.add(moveAnimator);
                }
            }

            PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    idelta,
                    0);

            if (targetView) {
                PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
                // With useAlpha false only alpha is animated, and the target appears in place
                // without sliding.
                ObjectAnimator anim = useAlpha ? ObjectAnimator.ofPropertyValuesHolder(v, pvh, pvhAlpha) :
                        ObjectAnimator.ofPropertyValuesHolder(v, pvhAlpha);
                anim.setInterpolator(host.listView.animationConfig.appearInterpolator);
                anim.setDuration(host.listView.animationConfig.appearDuration);
                if (!anchored) {
                    anim.setStartDelay(host.listView.animationConfig.appearDelay);
                }
                translateAnims.add(anim);
            } else {
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, pvh);
                anim.setInterpolator(host.listView.animationConfig.moveInterpolator);
                anim.setDuration(host.listView.animationConfig.moveDuration);
                layoutAnims.add(anim);
            }

            // Removing handled ids leaves in oldBounds only the items that are no longer children.
            // The next loop handles those.
            oldBounds.remove(id);
            leftDrawables.remove(id);
            rightDrawables.remove(id);
        }

        // also, the rectangles for positions which have disappeared from the ViewList: their bounds will
        // have to move outside of the viewport.
        HashSet<Long> lefts = new HashSet<Long>();
        // Copied into a set because oldBounds is changed while iterating. Iterating its key set
        // directly would throw ConcurrentModificationException.
        lefts.addAll(oldBounds.keySet());

        for (Long id : lefts) {
            Rect old = oldBounds.get(id);
            Rect n = new Rect(old);

            // A left drawable follows ldelta1, otherwise a right drawable follows rdelta1. An id
            // found in neither map gets no animation and is only dropped.
            BitmapDrawable d = leftDrawables.get(id);
            if (d != null) {
                d.setBounds(old);
                n.offset(ldelta1, 0);
            } else {
                d = rightDrawables.get(id);
                if (d != null) {
                    d.setBounds(old);
                    n.offset(rdelta1, 0);
                }
            }
            if (d != null) {
                Animator move = ExtendedListView.LayoutStrategy.createBoundsAnimator(host.listView, d, old, n);
                // Drawables stay in movingDrawables while they animate, and the list is cleared
                // when the set ends.
                host.rightDrawables.add(d);
                move.setInterpolator(host.listView.animationConfig.moveInterpolator);
                move.setDuration(host.listView.animationConfig.moveDuration);
                layoutAnims.add(move);

                leftDrawables.remove(id);
                rightDrawables.remove(id);
            }
            oldBounds.remove(id);
        }
        // Input stays disabled until onAnimationEnd re-enables it.
        host.listView.setEnabled(false);
        ExtendedListView.DataChangeAnimationListener listener = host.listView.dataChangeListener;
        if (listener != null) {
            listener.onAnimationRepeat();
        }
        layoutAnims.addAll(translateAnims);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(layoutAnims);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                host.rightDrawables.clear();
                host.listView.invalidate();
                host.dataValid = false;
                host.listView.setEnabled(true); // re-enable
                ExtendedListView.DataChangeAnimationListener listener = host.listView.dataChangeListener;
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }
        });
        set.start();
        // Cleared after start. The animators keep their own Rect and drawable references.
        oldBounds.clear();
        leftDrawables.clear();
        rightDrawables.clear();
        return true;

    }
}
