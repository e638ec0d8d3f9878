/*
 * Hands measuring, layout and drawing of a frame layout to a pluggable LayoutStrategy, falling
 * back to normal FrameLayout behaviour while none is set. The strategy receives this view and can
 * call back into the default methods and setMeasuredDimensions to reach the superclass steps it
 * does not replace.
 */
package com.renreria.bamboopapertab.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renreria.bamboopapertab.layout.LayoutStrategy;
import com.renreria.bamboopapertab.layout.LayoutTarget;

/**
 * Lint's WrongCall check is silenced because the default methods call super.onMeasure, onLayout
 * and onDraw directly.
 */
@SuppressLint("WrongCall")
public class CustomFrameLayout extends FrameLayout implements LayoutTarget<CustomFrameLayout> {
  private LayoutStrategy<CustomFrameLayout> layoutStrategy;

  public CustomFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLayoutStrategy(LayoutStrategy<CustomFrameLayout> layoutStrategy) {
    // Requesting layout and a redraw makes a newly set or cleared strategy take effect at once.
    this.layoutStrategy = layoutStrategy;
    requestLayout();
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (layoutStrategy != null) layoutStrategy.measure(this, widthMeasureSpec, heightMeasureSpec);
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (layoutStrategy != null) layoutStrategy.layout(this, changed, left, top, right, bottom);
    else super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (layoutStrategy != null) layoutStrategy.draw(this, canvas);
    else super.onDraw(canvas);
  }

  @Override
  public void setMeasuredDimensions(int w, int h) {
    // setMeasuredDimension is protected and final, so this public wrapper is how a strategy in
    // another class records the size.
    super.setMeasuredDimension(w, h);
  }

  @Override
  public void defaultDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  @Override
  public void defaultMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void defaultLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  public CustomFrameLayout getView() {
    return this;
  }
}
