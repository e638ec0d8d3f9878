/*
 * Click listener that has the book preview controller commit its title on every click of the
 * attached view.
 */
package app.listeners;

import android.view.View;

import com.renreria.bamboopapertab.controller.BookPreviewController;

public final class ControllerClickListener implements View.OnClickListener {
  public final BookPreviewController controller;

  public ControllerClickListener(BookPreviewController bookPreviewController) {
    this.controller = bookPreviewController;
  }

  @Override
  public final void onClick(View view) {
    this.controller.commitTitle();
  }
}
