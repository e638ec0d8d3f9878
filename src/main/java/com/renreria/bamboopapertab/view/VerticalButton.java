/*
 * Button whose measuring and drawing go through a LayoutStrategy; the constructors install a
 * VerticalLayoutStrategy built from one boolean XML attribute. Layout is not overridden, so
 * positioning stays with Button, while the LayoutTarget methods let the strategy reach Button's
 * own measure, draw and layout steps and record a measured size.
 */
package com.renreria.bamboopapertab.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.renreria.bamboopapertab.ViewAttributes;
import com.renreria.bamboopapertab.layout.LayoutStrategy;
import com.renreria.bamboopapertab.layout.LayoutTarget;
import com.renreria.bamboopapertab.layout.VerticalLayoutStrategy;

@SuppressLint("WrongCall")
public class VerticalButton extends Button implements LayoutTarget<Button> {
  private LayoutStrategy<Button> layoutStrategy;

  public VerticalButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(attrs);
  }

  public VerticalButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(attrs);
  }

  private void applyAttributes(AttributeSet attrs) {
    TypedArray types = getContext().obtainStyledAttributes(attrs, ViewAttributes.StyleableAttributes.VerticalTextLayout);

    int attrCount = types.getIndexCount();

    // Defaults to false when the attribute is absent; the strategy receives the inverse, so an
    // absent attribute passes true.
    boolean rotate180 = false;
    for (int i = 0; i < attrCount; i++) {
      int attribute = types.getIndex(i);
      switch (attribute) {
      // Index 0 is the only attribute read; any other index is ignored.
      case 0:
        rotate180 = types.getBoolean(attribute, rotate180);
        break;
      }
    }
    types.recycle();

    setLayoutStrategy(new VerticalLayoutStrategy<Button>(!rotate180));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The constructors always set a strategy, so the Button path runs only after
    // setLayoutStrategy(null).
    if (layoutStrategy != null) layoutStrategy.measure(this, widthMeasureSpec, heightMeasureSpec);
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (layoutStrategy != null) layoutStrategy.draw(this, canvas);
    else super.onDraw(canvas);
  }

  public void setLayoutStrategy(LayoutStrategy<Button> layoutStrategy) {
    // Unlike CustomFrameLayout, this neither requests layout nor redraws, so a replacement shows
    // after the next measure and draw.
    this.layoutStrategy = layoutStrategy;
  }

  @Override
  public void setMeasuredDimensions(int w, int h) {
    setMeasuredDimension(w, h);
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
  public Button getView() {
    return this;
  }
}
