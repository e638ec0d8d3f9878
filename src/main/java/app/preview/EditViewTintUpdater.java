/*
 * Applies one set of tints to an edit view's tools, page navigation buttons and page browser, as a
 * Runnable holding every value captured at construction. The primary tint serves both the tools
 * and the navigation buttons. The secondary, tertiary and accent tints go only to the tools, and
 * the light colour flag goes only to the page browser container.
 */
package app.preview;

import android.content.res.ColorStateList;

import com.renreria.bamboopapertab.view.BookEditView;

public final class EditViewTintUpdater implements Runnable {

    public final BookEditView editView;
    public final ColorStateList primaryTint;
    public final ColorStateList secondaryTint;
    public final ColorStateList tertiaryTint;
    public final ColorStateList accentTint;
    public final boolean useLightColor;

    @Override
    public final void run() {
        this.editView.toolsView.applyTint(this.primaryTint, this.secondaryTint, this.tertiaryTint, this.accentTint);
        this.editView.pageNavigationView.setButtonTint(this.primaryTint);
        this.editView.browsePagesContainer.setUseLightColor(this.useLightColor);
    }

    public EditViewTintUpdater(BookEditView editView, ColorStateList primaryTint, ColorStateList secondaryTint, ColorStateList tertiaryTint, ColorStateList accentTint, boolean useLightColor) {
        this.editView = editView;
        this.primaryTint = primaryTint;
        this.secondaryTint = secondaryTint;
        this.tertiaryTint = tertiaryTint;
        this.accentTint = accentTint;
        this.useLightColor = useLightColor;
    }
}
