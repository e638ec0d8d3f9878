package com.renreria.ink.rasterization;

/**
 * {@code DirectBrush} describes direct representation of stroke.
 */

public class DirectBrush extends StrokeBrush {

	private BlendMode blendingMode;
	private boolean gradientAntialiazingEnabled;

	/**
	 * Creates new {@code DirectBrush}.
	 */
	public DirectBrush() {
		// Sets up the native brush; the field below must hold the same antialiasing value sent
		// here, since the getter never asks the native side.
		nativeSetShapeFillMethodEnabled(handle);
		nativeSetRobustModeEnabled(handle, false);
		nativeSetGradientAntialiazingEnabled(handle, true);
		this.gradientAntialiazingEnabled = true;
	}

	/**
	 * @return Current {@link BlendMode} of this {@code DirectBrush}.
	 */
	public BlendMode getBlendingMode() {
		// Null until setBlendingMode is first called, because the constructor sends no blend mode.
		return blendingMode;
	}

	/**
	 * Sets the new {@link BlendMode} of this {@code DirectBrush}.
	 *
	 * @param blendingMode New {@code BlendMode}.
	 */
	public void setBlendingMode(BlendMode blendingMode) {
		// blendingMode must not be null, as its value is passed to the native brush.
		this.blendingMode = blendingMode;
		nativeSetBlendMode(handle, blendingMode.getValue());
	}

	/**
	 * Enable/disable gradient antialiazing for this {@code DirectBrush}.
	 *
	 * @param enabled If {@code true}, gradient antialiazing mode is enabled.
	 */
	public void setGradientAntialiazingEnabled(final boolean enabled) {
		// The getter reads only this field, so both updates must stay together.
		this.gradientAntialiazingEnabled = enabled;
		nativeSetGradientAntialiazingEnabled(handle, enabled);
	}

	/**
	 * @return {@code true} if gradient antialiazing mode is enabled, otherwise returns {@code false}.
	 */
	public boolean isGradientAntialiazingEnabled() {
		return gradientAntialiazingEnabled;
	}

	private native void nativeSetShapeFillMethodEnabled(final long brushHandle);
	private native void nativeSetRobustModeEnabled(final long brushHandle, final boolean enabled);
	private native void nativeSetGradientAntialiazingEnabled(final long brushHandle, final boolean enable);
	private native void nativeSetBlendMode(final long brushHandle, final byte blendMode);
}
