/*
 * Touch listener for the book preview that consumes every event. When the finger lifts, it either
 * leaves edit mode or commits the title once the controller is initialized.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.renreria.bamboopapertab.controller.BookPreviewController;

public final class ControllerTouchListener implements View.OnTouchListener {
  public final BookPreviewController controller;

  public ControllerTouchListener(BookPreviewController bookPreviewController) {
    this.controller = bookPreviewController;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent motionEvent) {
    boolean init;
    if (v != null) {
      // Stops the parent views from intercepting the rest of the gesture and moves focus to the
      // touched view.
      v.getParent().requestDisallowInterceptTouchEvent(true);
      v.requestFocusFromTouch();
    }
    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      BookPreviewController controller = this.controller;
      // Leaving edit mode resets the preview's spanCount to 1 and skips the commit for this lift.
      if (controller.editing) {
        controller.editing = false;
        controller.previewView.spanCount = 1;
      } else {

        // initialized is read while holding the controller's monitor.
        synchronized (controller) {
          init = controller.initialized;
        }
        if (init) {
          this.controller.commitTitle();
        }
      }
    }
    return true;
  }
}
