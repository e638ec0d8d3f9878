/*
 * Positions, scales and rotates the book container between a full-screen cover scale and the
 * book's saved position, and plays the slide and zoom animations. The constructor reads the screen
 * size, durations, the saved position and a scale from the bundle, then calls configure, which
 * inverts the input transformation and fixes center from bookSize plus the saved offset.
 * updateScale and getRotationDegrees turn the screen size, cover size and inverted matrix into the
 * cover's scale and angle, which animateOpen, animateClose and applyInitialTransform all read.
 * animateOpen slides the container and then zooms it, ending in ReturnToLibraryListener;
 * animateClose runs only the reverse zoom with the caller's listener.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.renreria.bamboopapertab.R;

import app.device.DisplayUtils;
import animation.easing.EaseFunction;
import animation.easing.EaseType;
import animation.easing.Interpolators;
import listeners.ScreenConfiguration;
import app.drawing.StrokeRenderer2.Orientation;

/**
 * Animates the transition of the book cover view.
 */

public final class BookTransitionAnimator {

	/**
	 * Configuration size set by configure; half of it plus offset gives center.
	 */
	public Point bookSize = new Point();
	/**
	 * The size of the screen
	 */
	public Point screenSize;
	/**
	 * Durations in milliseconds, read from integer resources.
	 */
	public long slideDuration;
	public long zoomDuration;
	public Animator slideAnimator;
	public Animator zoomAnimator;
	/**
	 * Inverse of config.inputTransformation; its rotation and scale parts drive the cover's angle
	 * and scale.
	 */
	public Matrix inverseMatrix;
	public Orientation orientation;
	/**
	 * The center point of the destination view
	 */
	public PointF center = new PointF();
	/**
	 * Final scale of the opening zoom, read from the bundle with 1 as the default.
	 */
	public float scale = 1f;
	/**
	 * Scale values for the cover view
	 */
	public PointF coverScale = new PointF(1f, 1f);
	/**
	 * Saved book position minus the configuration center; configure adds it back to half of
	 * bookSize.
	 */
	public PointF offset = new PointF();

	public BookTransitionAnimator(Context context, Bundle bundle, ScreenConfiguration config) {
		screenSize = new Point();
		DisplayUtils.loadSavedSize(context, screenSize);
		slideDuration = context.getResources().getInteger(R.integer.book_cover_slide_animation_duration);
		zoomDuration = context.getResources().getInteger(R.integer.book_zoom_animation_duration);
		inverseMatrix = new Matrix();
		float cx = 0.5f * config.width;
		float cy = 0.5f * config.height;
		float x = bundle.getFloat("com.renreria.bamboopapertab.bookPositionLeft", cx);
		float y = bundle.getFloat("com.renreria.bamboopapertab.bookPositionTop", cy);
		// Without saved coordinates the book defaults to the center, so offset is 0 and center
		// equals half the size.
		offset.x = x - cx;
		offset.y = y - cy;

		scale = bundle.getFloat("icom.renreria.bamboopapertab.libraryActivityRotation", scale);

		configure(config);
	}

	/**
	 * Compute the rotation angle of the book
	 * @return The angle in degrees
	 */
	public final float getRotationDegrees() {
		float[] values = new float[9];
		inverseMatrix.getValues(values);
		// For a 90 degree rotation MSCALE_X is 0 and MSKEW_X is −1, so −atan2(−1, 0) is π/2, which
		// times the degrees-per-radian factor rounds to 90.
		double radians = (float) -Math.atan2((double)values[1], (double)values[0]);
		return Math.round(radians * 57.29577951308232);
	}

	public final void updateScale(View container) {
		// Compute the scale values for the book cover view
		// during the opening transition
		final float EPSILON = 0.005f; // A little overlap with screen, so we don't see 1px lines
		// The cover view must already be laid out, because its width and height are used as
		// divisors.
		View coverView = container.findViewById(R.id.book_item_cover_image);
		int width = coverView.getWidth();
		int height = coverView.getHeight();

		// A 1600 by 1000 screen with a 400 by 250 cover gives 4.005 on both axes before the matrix
		// factor.
		coverScale.x = screenSize.x / (float)width + EPSILON;
		coverScale.y = screenSize.y / (float)height + EPSILON;

		float[] values = new float[9];
		inverseMatrix.getValues(values);

		float xx = values[Matrix.MSCALE_X];
		float yx = values[Matrix.MSKEW_Y];
		float xy = values[Matrix.MSKEW_X];
		float yy = values[Matrix.MSCALE_Y];

		// The lengths of the matrix's two columns are its scale along x and y whatever the
		// rotation; a pure rotation gives 1 for both.
		float sx = (float)Math.sqrt(xx * xx + yx * yx);
		float sy = (float)Math.sqrt(xy * xy + yy * yy);

		coverScale.x *= sx;
		coverScale.y *= sy;
	}

	public final float getHorizontalOffset(View view) {
		// Nonzero only for the two portrait orientations: the negated current X translation minus
		// the screen width.
		return (orientation == Orientation.REVERSE_PORTRAIT || orientation == Orientation.PORTRAIT) ?
				-view.getTranslationX() - screenSize.x : 0f;
	}

	public final float getVerticalOffset(View view) {
		// Nonzero only for the two landscape orientations: the current Y translation plus
		// screenSize.x.
		return (orientation == Orientation.REVERSE_LANDSCAPE || orientation == Orientation.LANDSCAPE) ?
				view.getTranslationY() + screenSize.x : 0f;
	}

	public final void animateOpen(View container, TransitionOwner owner) {
		// Compute scale for the book cover (opening transition)
		updateScale(container);

		// Apply initial transform (before opening animations start)
		applyInitialTransform(container);

		// Create the slide animation
		PropertyValuesHolder translation = null;

		// The slide starts from an offset chosen by the orientation's ordinal and ends at the
		// current translation; ordinals 1 and 3 use the vertical offset with opposite signs, 2 and
		// the default the horizontal offset with opposite signs.
		switch (orientation.ordinal()) {
			case 1:
			{
				float dy = getVerticalOffset(container);
				translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy, container.getTranslationY());
				break;
			}
			case 2:
			{
				float dx = getHorizontalOffset(container);
				translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -dx, container.getTranslationX());
				break;
			}
			case 3:
			{
				float dy = getVerticalOffset(container);
				translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -dy, container.getTranslationY());
				break;
			}
			default:
			{
				float dx = getHorizontalOffset(container);
				translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx, container.getTranslationX());
				break;
			}
		}

		slideAnimator = ObjectAnimator.ofPropertyValuesHolder(container, translation);
		slideAnimator.setDuration(slideDuration);
		slideAnimator.setInterpolator(Interpolators.getInterpolator(EaseType.IN, EaseFunction.QUADRATIC));
		// When the slide ends, the owner's drawing surface is hidden.
		slideAnimator.addListener(new HideDrawingSurfaceListener(owner));

		// Create the zoom animation
		float dx = container.getTranslationX(), cx = center.x - 0.5f * bookSize.x + dx;
		// Since configure sets center to half of bookSize plus offset, each target is the current
		// translation plus offset: a book saved at offset (100, 0) ends 100 px further right.
		float dy = container.getTranslationY(), cy = center.y - 0.5f * bookSize.y + dy;
		translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx, cx);
		PropertyValuesHolder translation2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy, cy);

		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, coverScale.x, scale);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, coverScale.y, scale);

		float angle = getRotationDegrees();
		// applyInitialTransform set the rotation to this angle, so subtracting it brings the zoom
		// to 0 degrees.
		PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION,
				container.getRotation(), container.getRotation() - angle);

		zoomAnimator = ObjectAnimator.ofPropertyValuesHolder(container, scaleX, scaleY,
				translation, translation2, rotation);
		zoomAnimator.setDuration(zoomDuration);
		// The end of the zoom finishes the activity through ReturnToLibraryListener.
		zoomAnimator.addListener(new ReturnToLibraryListener(owner));
		zoomAnimator.setInterpolator(Interpolators.getInterpolator(EaseType.OUT, EaseFunction.QUADRATIC));

		// Start the slide animation
		// and then start the zoom animation when the first animation ends
		AnimatorSet animatorSet = new AnimatorSet();
		// The zoom starts only after the slide has ended.
		animatorSet.playSequentially(slideAnimator, zoomAnimator);
		animatorSet.start();
	}

	public final void animateClose(final View container, Animator.AnimatorListener listener) {

		// The container is centered on center first, so the translations read below include that
		// placement.
		container.setX(center.x - 0.5f * container.getWidth());
		container.setY(center.y - 0.5f * container.getHeight());

		updateScale(container);

		// Create the zoom-out animation
		float dx = container.getTranslationX(), cx = dx - (center.x - 0.5f * bookSize.x);
		// Each target is the current translation minus offset, the reverse of animateOpen's zoom.
		float dy = container.getTranslationY(), cy = dy - (center.y - 0.5f * bookSize.y);
		PropertyValuesHolder translation = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx, cx);
		PropertyValuesHolder translation2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy, cy);

		// The scale runs from the saved scale back to the full-screen coverScale.
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, scale, coverScale.x);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, coverScale.y);

		float angle = getRotationDegrees();

		PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION,
				container.getRotation(), container.getRotation() + angle);

		zoomAnimator = ObjectAnimator.ofPropertyValuesHolder(container, scaleX, scaleY,
				translation, translation2, rotation);
		zoomAnimator.setInterpolator(Interpolators.getInterpolator(EaseType.IN, EaseFunction.QUADRATIC));
		zoomAnimator.setDuration(zoomDuration);
		// The caller's listener receives the end of the zoom; no slide runs here, so slideAnimator
		// is left as it was.
		zoomAnimator.addListener(listener);

		// Start the animation
		zoomAnimator.start();
	}

	public final void applyInitialTransform(View view) {
		// setX and setY center the view on center; subtracting offset from the translation then
		// puts it back on the configuration center before the full-screen scale and rotation
		// apply.
		view.setX(center.x - 0.5f * view.getWidth());
		view.setY(center.y - 0.5f * view.getHeight());
		view.setTranslationX(view.getTranslationX() - (center.x - 0.5f * bookSize.x));
		view.setTranslationY(view.getTranslationY() - (center.y - 0.5f * bookSize.y));
		view.setScaleX(coverScale.x);
		view.setScaleY(coverScale.y);
		view.setRotation(getRotationDegrees());
	}

	public final void configure(ScreenConfiguration config) {
		// Sets orientation, bookSize and center, which every animation reads; the constructor
		// calls it, and calling it again applies a new configuration.
		config.inputTransformation.invert(inverseMatrix);
		orientation = config.orientation;
		bookSize = new Point(config.width, config.height);
		center.x = 0.5f * bookSize.x + offset.x;
		center.y = 0.5f * bookSize.y + offset.y;
	}

	public interface TransitionCallback {
		void onOpenFinished();
		void onCloseFinished();
	}

	/**
	 * Listeners in this package cast an owner to CreationModeController.CoverAnimationListener, so
	 * animateOpen must receive one.
	 */
	public interface TransitionOwner {
	}
}
