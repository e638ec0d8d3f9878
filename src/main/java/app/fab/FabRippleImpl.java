/*
 * Gives a floating action button a RippleDrawable background and per-state elevation. f builds a
 * stateful shape, optionally layered under a gradient border, and wraps it in a RippleDrawable
 * stored in both c and e; l later recolours that ripple in place. Elevation follows two paths: on
 * API 21, i sets elevation and translationZ directly from the view state, while on other levels j
 * installs a StateListAnimator keyed by the F to K state sets. e and n share one size test, so
 * padding is non-zero exactly when n reports true, and j then calls p.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Property;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renreria.bamboopapertab.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import compat.ColorCompat;
import ripple.RippleColors;
import shape.FabShapeDrawable;
import shape.ShapeAppearanceModel;

public final class FabRippleImpl extends com.google.android.material.floatingactionbutton.d_2 {

    public FabRippleImpl(FloatingActionButton view, FloatingActionButton.b_2 shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    /**
     * With y's this$0.l flag set the padding comes from super; otherwise it is zero unless f is
     * set and the size dimension is below k.
     */
    @Override
    public final void e(Rect rect) {
        if (((FloatingActionButton.b_2) y).this$0.l) {
            super.e(rect);
        } else if (!f || x.getSizeDimension() >= k) {
            rect.set(0, 0, 0, 0);
        } else {
            // Integer division splits the shortfall evenly: k = 48 and size 39 gives 9 / 2 = 4 on
            // every side.
            int minPadding = (k - x.getSizeDimension()) / 2;
            rect.set(minPadding, minPadding, minPadding, minPadding);
        }
    }

    /**
     * Reads the live elevation from x rather than returning a stored value.
     */
    @Override
    public final float d() {
        return x.getElevation();
    }

    @Override
    public final void g() {
    }

    @Override
    public final void h() {
        p();
    }

    /**
     * Only acts on API 21, where j installs no StateListAnimator; pressed takes priority over
     * focused or hovered, and a disabled button gets zero elevation and translationZ.
     */
    @Override
    public final void i(int[] stateSet) {
        if (Build.VERSION.SDK_INT == 21) {
            if (x.isEnabled()) {
                x.setElevation(h);
                if (x.isPressed()) {
                    x.setTranslationZ(j);
                } else if (x.isFocused() || x.isHovered()) {
                    x.setTranslationZ(i);
                } else {
                    x.setTranslationZ(0.0f);
                }
            } else {
                x.setElevation(0.0f);
                x.setTranslationZ(0.0f);
            }
        }
    }

    @Override
    public final void j(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        // Refreshing the drawable state makes i run again, so the new values take effect at once.
        if (Build.VERSION.SDK_INT == 21) {
            // If the API level is 21 we manually set the translationZ and elevation
            x.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate elevation and translationZ to our values when pressed
            stateListAnimator.addState(F, createElevationAnimator(elevation, pressedTranslationZ));
            // Same deal for when the view is focused or hovered
            stateListAnimator.addState(G, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(H, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(I, createElevationAnimator(elevation, hoveredFocusedTranslationZ));

            // Set the elevation at once, then animate translationZ back to 0
            AnimatorSet set = new AnimatorSet();
            // The animators run in sequence: elevation jumps in 0 ms, then translationZ moves over
            // 100 ms.
            List<Animator> animList = new ArrayList<>();
            animList.add(ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0));

            // On API 22 to 24 an extra 100 ms step toward the translationZ read when j runs comes
            // before the drop to 0, so the return takes 200 ms in total.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                View view = x;
                Property<View, Float> tzProp = View.TRANSLATION_Z;
                animList.add(ObjectAnimator.ofFloat(view, tzProp,
                        view.getTranslationZ()).setDuration(100L));
            }
            animList.add(ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, 0).setDuration(100L));
            set.playSequentially(animList.toArray(new Animator[0]));
            set.setInterpolator(E);
            stateListAnimator.addState(J, set);
            // K settles both elevation and translationZ at zero.
            stateListAnimator.addState(K, createElevationAnimator(0.0f, 0.0f));
            x.setStateListAnimator(stateListAnimator);
        }

        // The same test as e decides whether p must run again after the elevation values change.
        if (n()) {
            p();
        }
    }

    @Override
    public final void o() {
    }

    @Override
    public final void l(ColorStateList rippleColor) {
        // A ripple built by f is recoloured in place; any other background falls back to super.
        Drawable rippleDrawable = c;
        if (rippleDrawable instanceof RippleDrawable) {
            ((RippleDrawable) rippleDrawable).setColor(RippleColors.sanitize(rippleColor));
        } else {
            super.l(rippleColor);
        }
    }

    @Override
    public final boolean n() {
        return ((FloatingActionButton.b_2) y).this$0.l || (f && x.getSizeDimension() < k);
    }

    @Override
    public final void f(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode, ColorStateList rippleColor, int borderWidth) {

        // A fresh shape replaces b on every call; the tint mode is applied only when one is given,
        // so the drawable keeps its default otherwise.
        b = createStatefulShape();
        b.setTintList(backgroundTint);
        if (backgroundTintMode != null) {
            b.setTintMode(backgroundTintMode);
        }
        b.setContext(x.getContext());

        Drawable shapeDrawable;
        // The border layer is listed first, so LayerDrawable draws it beneath b.
        if (borderWidth > 0) {
            Context context = x.getContext();
            FabBorderDrawable borderDrawable = new FabBorderDrawable(Objects.requireNonNull(a));
            int topOuterColor = ColorCompat.getColor(context, R.color.design_fab_stroke_top_outer_color);
            int topInnerColor = ColorCompat.getColor(context, R.color.design_fab_stroke_top_inner_color);
            int endInnerColor = ColorCompat.getColor(context, R.color.design_fab_stroke_end_inner_color);
            int endOuterColor = ColorCompat.getColor(context, R.color.design_fab_stroke_end_outer_color);
            borderDrawable.topOuterStrokeColor = topOuterColor;
            borderDrawable.topInnerStrokeColor = topInnerColor;
            borderDrawable.endInnerStrokeColor = endInnerColor;
            borderDrawable.endOuterStrokeColor = endOuterColor;
            // The stroke is about a third wider than the border: width 3 gives 3 × 1.3333 ≈ 4.0.
            float width = borderWidth;
            if (borderDrawable.borderWidth != width) {
                borderDrawable.borderWidth = width;
                // the stroke is drawn wider than the nominal border width
                borderDrawable.paint.setStrokeWidth(width * 1.3333f);
                borderDrawable.dirty = true;
                borderDrawable.invalidateSelf();
            }
            // Resolves the tint for the border's current state, keeping the previous colour when
            // no state matches.
            if (backgroundTint != null) {
                borderDrawable.currentBorderTintColor =
                        backgroundTint.getColorForState(borderDrawable.getState(), borderDrawable.currentBorderTintColor);
            }
            borderDrawable.borderTint = backgroundTint;
            borderDrawable.dirty = true;
            borderDrawable.invalidateSelf();
            d = borderDrawable;
            Drawable[] layers = {d, b};
            shapeDrawable = new LayerDrawable(layers);
        } else {
            // Clearing d on the borderless path leaves no stale border from an earlier call.
            d = null;
            shapeDrawable = b;
        }

        // With a null mask the ripple is masked by the shape layers it wraps.
        RippleDrawable rippleDrawable =
                new RippleDrawable(RippleColors.sanitize(rippleColor), shapeDrawable, null);
        this.c = rippleDrawable;

        e = rippleDrawable;
    }

    /**
     * Both animators start together: elevation is set instantly while translationZ eases over 100
     * ms with interpolator E.
     */
    public final AnimatorSet createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0))
                .with(ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, translationZ).setDuration(100L));
        set.setInterpolator(E);
        return set;
    }

    public final FabShapeDrawable createStatefulShape() {
        // Throws NullPointerException when a is null, so a must be set before f runs.
        ShapeAppearanceModel shapeAppearanceModel = Objects.requireNonNull(a);
        return new StatefulShapeDrawable(shapeAppearanceModel);
    }

    public static final class StatefulShapeDrawable extends FabShapeDrawable {
        public StatefulShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
            super(shapeAppearanceModel);
        }

        @Override
        public final boolean isStateful() {
            // Reporting itself stateful makes the view pass state changes on, so the tint list set
            // in f can follow those states.
            return true;
        }
    }
}
