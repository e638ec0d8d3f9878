/*
 * Groups the click, touch, back-intercept and shortcut callbacks that one preview handler
 * implements.
 */
package app.preview;

import android.view.View;

import app.ui2.BackInterceptor;

public interface PreviewTouchListener extends View.OnClickListener, View.OnTouchListener, BackInterceptor, ShortcutPredicate {}
