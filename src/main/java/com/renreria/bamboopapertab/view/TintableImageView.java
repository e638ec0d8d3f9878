/*
 * Image view that recolours its image and its background from colour state lists, read from XML or
 * set in code. Each drawable-state change picks the colours matching the current state, applying
 * the image tint as a colour filter and the background tint through applyBackgroundTint; every
 * background setter reapplies the background tint.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renreria.bamboopapertab.ViewAttributes;

public class TintableImageView extends ImageView {
  private ColorStateList tintColor;
  private ColorStateList backgroundTintColor;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray attribs = context.obtainStyledAttributes(attrs, ViewAttributes.StyleableAttributes.TintableImageView, 0, 0);

    final int indexCount = attribs.length();

    for (int i = 0; i < indexCount; i++) {
      final int attr = attribs.getIndex(i);
      switch (attr) {
      // Attribute indices as read by getIndex: 0 sets enabled, 1 the background tint, 2 the image
      // tint.
      case 0:
        setEnabled(attribs.getBoolean(attr, true));
        break;
      case 1:
        backgroundTintColor = attribs.getColorStateList(attr);
        break;
      case 2:
        tintColor = attribs.getColorStateList(attr);
        break;
      }
    }

    attribs.recycle();

    // Needed because the superclass constructor may set the XML background before the tint field
    // is read, when applyBackgroundTint still returns early.
    applyBackgroundTint();
  }

  public void setTintColor(ColorStateList colorStateList) {
    // Only the background tint is reapplied here; the image takes the new colour at the next
    // drawable-state change.
    tintColor = colorStateList;
    applyBackgroundTint();
  }

  public void setBackgroundTintColor(int color) {
    backgroundTintColor = ColorStateList.valueOf(color);
    applyBackgroundTint();
  }

  public void setBackgroundTintColor(ColorStateList colorStateList) {
    backgroundTintColor = colorStateList;
    applyBackgroundTint();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (tintColor != null) {
      setColorFilter(null);
      // Falls back to the default colour when no entry matches the current state.
      int color = tintColor.getColorForState(getDrawableState(), tintColor.getDefaultColor());
      setColorFilter(color);
    }
    applyBackgroundTint();
  }

  @Override
  public void setBackground(Drawable background) {
    // Mutating gives this view its own drawable state, so the colour filter does not tint other
    // users of the same resource.
    if (background != null) background.mutate();
    super.setBackground(background);
    applyBackgroundTint();
  }

  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  public void setBackgroundDrawable(Drawable background) {
    if (background != null) background.mutate();
    super.setBackgroundDrawable(background);
    applyBackgroundTint();
  }

  @Override
  public void setBackgroundResource(int resid) {
    super.setBackgroundResource(resid);
    applyBackgroundTint();
  }

  private void applyBackgroundTint() {
    if (getBackground() == null || backgroundTintColor == null) return;
    int color = backgroundTintColor.getColorForState(getDrawableState(),
        backgroundTintColor.getDefaultColor());
    // SRC_IN keeps the background's shape and alpha and paints it in one solid colour.
    getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
}
