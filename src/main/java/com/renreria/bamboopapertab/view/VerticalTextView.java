/*
 * Text view that reads one boolean XML attribute, builds a VerticalLayoutStrategy from it and
 * routes measuring and drawing through that strategy, keeping TextView's own layout. The
 * LayoutTarget methods expose TextView's default measure, draw and layout steps and its
 * measured-size setter so the strategy can reuse them.
 */
package com.renreria.bamboopapertab.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renreria.bamboopapertab.ViewAttributes;
import com.renreria.bamboopapertab.layout.LayoutStrategy;
import com.renreria.bamboopapertab.layout.LayoutTarget;
import com.renreria.bamboopapertab.layout.VerticalLayoutStrategy;

@SuppressLint("WrongCall")
public class VerticalTextView extends TextView implements LayoutTarget<TextView> {
  private LayoutStrategy<TextView> layoutStrategy;

  public VerticalTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(attrs);
  }

  private void applyAttributes(AttributeSet attrs) {
    TypedArray types = getContext().obtainStyledAttributes(attrs, ViewAttributes.StyleableAttributes.VerticalTextLayout);

    int attrCount = types.getIndexCount();

    // An absent attribute leaves this false, so the strategy is built with true.
    boolean rotate180 = false;
    for (int i = 0; i < attrCount; i++) {
      int attribute = types.getIndex(i);
      switch (attribute) {
      case 0:
        rotate180 = types.getBoolean(attribute, rotate180);
        break;
      }
    }
    types.recycle();

    // Set in the constructor, so the TextView fallback in onMeasure and onDraw runs only if null
    // is set later.
    setLayoutStrategy(new VerticalLayoutStrategy<TextView>(!rotate180));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (layoutStrategy != null) layoutStrategy.measure(this, widthMeasureSpec, heightMeasureSpec);
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (layoutStrategy != null) layoutStrategy.draw(this, canvas);
    else super.onDraw(canvas);
  }

  public void setLayoutStrategy(LayoutStrategy<TextView> layoutStrategy) {
    // Stores the strategy without requesting layout or a redraw; a new one applies from the next
    // pass.
    this.layoutStrategy = layoutStrategy;
  }

  @Override
  public void setMeasuredDimensions(int w, int h) {
    // Public because setMeasuredDimension is protected final and the strategy lives in another
    // class.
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
  public TextView getView() {
    return this;
  }
}
