/*
 * Callback that receives the bound book preview with its orientation, plus saved state on restore
 * and on save.
 */
package app.ui;

import android.os.Bundle;

import app.preview.StylePreviewPanel;

public interface BookPreferencesCallback {
    void onBookUpdated(StylePreviewPanel bookModel, int orientation);

    void onRestoreState(Bundle savedState);

    void onSaveState(Bundle savedState);
}
