/*
 * Animates every cell of the grid, not the grid itself, to a new rotation on each rotate call.
 */
package com.renreria.bamboopapertab.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.Rotatable;
import com.renreria.bamboopapertab.orientation.Orientation;

public class RotatableGrid extends AdaptibleGrid implements Rotatable {
  @SuppressWarnings("unused")
  private static final String TAG = "RotatableGrid";

  /**
   * Target angle accumulated over all rotate calls; it may run ahead of the cells while an
   * animation is in progress.
   */
  private int rotation;

  public RotatableGrid(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void rotate(Orientation orientation, int rotationDegree) {
    // The angle is negated: rotate(..., 90) from 0 animates the cells to -90, and a second such
    // call moves the target to -180.
    rotationDegree = -rotationDegree;
    ValueAnimator rotateAnimation = new ValueAnimator();
    // Starts from child 0's current angle, so at least one cell must exist.
    rotateAnimation.setIntValues((int) getChildAt(0).getRotation(), rotation + rotationDegree);
    rotateAnimation.setDuration(getResources().getInteger(R.integer.rotation_animation_duration));
    rotateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int animationRotation = (Integer) animation.getAnimatedValue();
        for (int i = 0; i < getChildCount(); i++) {
          getChildAt(i).setRotation(animationRotation);
        }
      }
    });
    rotateAnimation.start();
    rotation += rotationDegree;
  }

  public int getCurrentRotation() {
    return (int) getChildAt(0).getRotation();
  }
}
